// Stand-in for Minecraft's ServerPlayerEntity (net.minecraft.class_3222), only what APS Battles and the stand-ins call.
package net.minecraft;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    /** stand-in: the player's operator permission level (0-4) */
    public volatile int permissionLevel;
    /** stand-in: delivers a payload (id "ns:path", bytes) to this player's client; null = no client connected */
    public volatile BiConsumer<String, byte[]> toClient;
    /** stand-in: true when the client registered a receiver for that payload id; null = none */
    public volatile Predicate<String> clientReceives;

    public class_3222(MinecraftServer server, UUID uuid, String name, int permissionLevel) {
        super(uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** getServer() */
    public MinecraftServer method_5682() {
        return server;
    }

    /** hasPermissionLevel(int) */
    public boolean method_5687(int level) {
        // Compares the stored level; the real player asks the server's operator list.
        return permissionLevel >= level;
    }

    /** getWorld() (ServerWorld) */
    public class_3218 method_37908() {
        return server.method_30002();
    }
}
