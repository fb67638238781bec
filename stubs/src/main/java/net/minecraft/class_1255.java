// Stand-in for Minecraft's ThreadExecutor (Yarn net.minecraft.util.thread.ThreadExecutor): the base of the server
// and the client that runs tasks on their own thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_1255 implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;

    /** Marks the thread that runs the ticks; tasks sent from it run at once. */
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public boolean method_18854() {
        return thread == null || Thread.currentThread() == thread;
    }

    /** Runs now on the marked thread, otherwise queues for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs every queued task. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
