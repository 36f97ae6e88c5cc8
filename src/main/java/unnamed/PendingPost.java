/*
 * Pairs an event with the subscription that should receive it, plus a link field that the queue
 * uses to chain posts.
 */
package unnamed;

/**
 * One event waiting for its subscriber; PendingPostQueue links them through next.
 */
final class PendingPost {
    final Object event;
    final Subscription subscription;
    PendingPost next;

    private PendingPost(Object event, Subscription subscription) {
        this.event = event;
        this.subscription = subscription;
    }

    /**
     * Always allocates a new object, since there is no pool of used posts to draw from.
     */
    static PendingPost obtain(Subscription subscription, Object event) {
        return new PendingPost(event, subscription);
    }
}
