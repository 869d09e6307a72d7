// Stand-in for Minecraft's ServerWorld (net.minecraft.class_3218): its entities are the server's players.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3218 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server) {
        this.server = server;
    }

    /** getEntityById(int), null when no such entity */
    public class_1297 method_8469(int id) {
        // Only players are found here.
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_5628() == id) {
                return player;
            }
        }
        return null;
    }
}
