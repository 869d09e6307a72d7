// Stand-in for Minecraft's MinecraftServer, only what APS Battles and the stand-ins call: players, one world, a task queue.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final class_3218 overworld = new class_3218(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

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

    /** execute(Runnable): queued until runTasks */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** stand-in: runs queued tasks (also those queued meanwhile); the host calls it each tick */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
