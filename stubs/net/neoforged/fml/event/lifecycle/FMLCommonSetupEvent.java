/* Stand-in for FML's FMLCommonSetupEvent (cannot be had here): posted on the mod bus after registration; work queued here runs when FML drains the queue. */
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public void enqueueWork(Runnable r) { work.add(r); }
    /** Runs the queued work in order. */
    public void runWork() { work.forEach(Runnable::run); }
}
