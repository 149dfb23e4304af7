/* Stand-in for Fabric API's Event (cannot be had here): keeps listeners in the order they were registered; the invoker calls them all, combined as the event's holder says. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** combine turns the live listener list into one listener that calls them. */
    public Event(Function<List<T>, T> combine) { invoker = combine.apply(listeners); }

    public void register(T listener) { listeners.add(Objects.requireNonNull(listener, "listener")); }
    public T invoker() { return invoker; }
}
