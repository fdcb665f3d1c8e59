// Stand-in for the platform class kd.bos.threads.ThreadPools: runs background tasks; here at once on the calling thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
