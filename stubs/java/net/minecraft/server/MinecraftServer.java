// Stand-in for Minecraft's MinecraftServer, only what APS Battles and the stand-ins call: players, one world, a task queue.
package net.minecraft.server;

import net.minecraft.class_1255;
import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer extends class_1255 {
    private final class_3324 playerManager = new class_3324();
    private final class_3218 overworld = new class_3218(this);

    public MinecraftServer() {
    }

    /** getPlayerManager() */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getOverworld() */
    public class_3218 method_30002() {
        return overworld;
    }
}
