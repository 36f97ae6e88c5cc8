/*
 * Immutable pairing of a receiving object with the reflected Method to call on it for an event.
 */
package unnamed;

import java.lang.reflect.Method;

/**
 * A subscriber object and the method that receives its events.
 */
final class Subscription {
    final Object subscriber;
    final Method method;

    Subscription(Object subscriber, Method method) {
        this.subscriber = subscriber;
        this.method = method;
    }
}
