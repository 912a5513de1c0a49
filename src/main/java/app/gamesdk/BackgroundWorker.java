package app.gamesdk;

/**
 * A worker whose run() goes on one background thread at a time.
 */
public abstract class BackgroundWorker implements Runnable {
    private Thread thread;

    /**
     * Starts a thread running run(), unless one is still running.
     */
    public synchronized void launch() {
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }
}
