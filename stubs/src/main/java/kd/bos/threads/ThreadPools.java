// Stand-in for the host platform's thread pools: tasks run at once in the caller's thread; executors are plain JDK ones.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        new ThreadPool(name).execute(task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }

    public static ExecutorService newCachedExecutorService(String name) {
        return Executors.newCachedThreadPool();
    }
}
