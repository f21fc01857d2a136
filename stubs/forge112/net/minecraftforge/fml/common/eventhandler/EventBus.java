// Stand-in for Forge 1.12.2's EventBus: keeps the registered listener objects and hands an event to their @SubscribeEvent methods by priority.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) { if (!listeners.contains(target)) listeners.add(target); }

    /** A cancelled event reaches no further handler; true when it ends cancelled. */
    public boolean post(Event event) {
        for (EventPriority priority : EventPriority.values())
            for (Object l : listeners)
                for (Method m : l.getClass().getMethods()) {
                    SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
                    // Once cancelled, no further handler runs here, unlike Forge, where
                    // receiveCanceled handlers still get the event.
                    if (s == null || s.priority() != priority || event.isCanceled() || !m.getParameterTypes()[0].isInstance(event)) continue;
                    try { m.invoke(l, event); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
                }
        return event.isCanceled();
    }
}
