// Stand-in for the host platform's thread pool: runs each task at once in the calling thread.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {
    private static final Log LOG = LogFactory.getLog(ThreadPool.class);
    private final String name;

    public ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error(name + " task failed", e);
        }
    }
}
