// Stand-in for Forge EventBus 7's per-event EventBus.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    private EventBus() {}

    public static <T> EventBus<T> create(Class<T> eventType) { return new EventBus<>(); }

    public Consumer<T> addListener(Consumer<T> listener) {
        listeners.add(listener);
        return listener;
    }

    public void post(T event) { for (Consumer<T> l : listeners) l.accept(event); }
}
