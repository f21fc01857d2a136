// Stand-in for Forge 1.12.2's EventBus: keeps the registered listener objects.
package net.minecraftforge.fml.common.eventhandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) { if (!listeners.contains(target)) listeners.add(target); }
}
