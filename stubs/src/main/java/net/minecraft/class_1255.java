// Stand-in for the game (Yarn: util.thread.ThreadExecutor), written from the mod's callers.
package net.minecraft;

/** Runs tasks on its own thread (the one that created it): at once when called there, else queued for method_5383. */
public class class_1255<R extends Runnable> implements java.util.concurrent.Executor {
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();

    public class_1255() {}

    public class_1255(java.lang.String name) {}

    public boolean method_18854() { return Thread.currentThread() == thread; } // isOnThread

    @Override
    public void execute(Runnable task) {
        if (method_18854()) task.run();
        else tasks.add(task);
    }

    public void method_40000(Runnable task) { execute(task); } // executeSync

    public java.util.concurrent.CompletableFuture<Void> method_20493(Runnable task) { // submit
        return java.util.concurrent.CompletableFuture.runAsync(task, this);
    }

    public boolean method_16075() { // runTask
        Runnable task = tasks.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    /** Runs every queued task (the owner calls this from its loop). */
    public void method_5383() { // runTasks
        while (method_16075()) {
        }
    }
}
