// Stand-in for Cobblemon's EventObservable: subscribers by priority, post() hands an event to each in order.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventObservable<T> {
    private record Subscription<T>(Priority priority, Consumer<T> handler) {}

    private final List<Subscription<T>> subscriptions = new CopyOnWriteArrayList<>();

    /**
     * Returns nothing, unlike Cobblemon's subscribe; handlers here cannot unsubscribe.
     */
    public synchronized void subscribe(Priority priority, Consumer<T> handler) {
        subscriptions.add(new Subscription<>(priority, handler));
        subscriptions.sort(Comparator.comparing(Subscription::priority));
    }

    /** Stand-in: Cobblemon's post(event) without the "then" callback. */
    public void post(T event) {
        for (Subscription<T> subscription : subscriptions) {
            subscription.handler().accept(event);
        }
    }
}
