// Stand-in for Minecraft's ThreadExecutor (net.minecraft.class_1255), which the server and the client extend: a task queue.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class class_1255 {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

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
