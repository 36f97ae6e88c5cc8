/*
 * Calls subscriber methods by reflection for the posters, and owns the cached thread pool they
 * submit work to.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The part of the event bus that AsyncPoster and ThreadedPoster use: the shared executor and the
 * call into a subscriber.
 */
class EventBus {

    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent posts never wait
     * for a fixed number of workers.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * A subscriber that throws is logged; the poster goes on with the next post.
     */
    void invokeSubscriber(PendingPost pendingPost) {
        Subscription subscription = pendingPost.subscription;
        try {
            subscription.method.invoke(subscription.subscriber, pendingPost.event);
        } catch (InvocationTargetException e) {
            TelveLiaLog.errorWithStack("Event", "Subscriber " + subscription.subscriber.getClass() + " threw an exception", e);
        } catch (IllegalAccessException e) {
            // An access failure is rethrown unchecked instead of being logged, unlike an exception
            // thrown inside the subscriber.
            throw new IllegalStateException("Unexpected exception", e);
        }
    }
}
