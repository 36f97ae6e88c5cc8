/*
 * A linked first-in first-out queue of PendingPost nodes chained through their next field, with
 * head and tail guarded by the queue's own monitor. enqueue appends a post and wakes any thread
 * waiting in the timed poll; poll unlinks from the head and returns null when the queue is empty.
 */
package unnamed;

/**
 * First-in first-out list of posts, shared by the posting thread and the poster's worker.
 */
final class PendingPostQueue {
    private PendingPost head;
    private PendingPost tail;

    synchronized void enqueue(PendingPost pendingPost) {
        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else {
            head = tail = pendingPost;
        }
        notifyAll();
    }

    synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                // Clearing tail when the last node leaves keeps enqueue from linking onto a node
                // already removed.
                tail = null;
            }
        }
        return pendingPost;
    }

    /**
     * Waits up to maxMillisToWait for a post when the queue is empty.
     */
    synchronized PendingPost poll(int maxMillisToWait) throws InterruptedException {
        if (head == null) {
            wait(maxMillisToWait);
        }
        return poll();
    }
}
