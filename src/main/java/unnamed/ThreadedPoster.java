package unnamed;

import android.util.Log;

/**
 * Posts events in background.
 */
final class ThreadedPoster implements Runnable {

    private final PendingPostQueue queue;
    private final EventBus eventBus;

    private volatile boolean running;

    ThreadedPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        queue = new PendingPostQueue();
    }

    public void enqueue(Subscription subscription, Object event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            // running keeps at most one drain task, and it is set under the lock enqueue holds.
            if (!running) {
                running = true;
                eventBus.getExecutorService().execute(this);
            }
        }
    }

    @Override
    public void run() {
        boolean drained = false;
        try {
            while (true) {
                PendingPost pendingPost = queue.poll(1000);
                if (pendingPost == null) {
                    // Rechecking under the lock stops an enqueue from landing after the last empty
                    // poll while running still reads true.
                    synchronized (this) {
                        // Check again, this time in synchronized
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            running = false;
                            drained = true;
                            return;
                        }
                    }
                }
                eventBus.invokeSubscriber(pendingPost);
            }
        } catch (InterruptedException e) {
            Log.w("Event", Thread.currentThread().getName() + " was interruppted", e);
        } finally {
            // Clears the flag when a subscriber throws or the thread is interrupted; remaining
            // posts wait for the next enqueue to start a run. After a drain an enqueue may already
            // have started the next run, so its flag stays.
            if (!drained) {
                running = false;
            }
        }
    }

}
