/*
 * Stand-in for Minecraft's ClientClockManager (cannot be had here): the client level's
 * world clocks. Each clock counts ticks at its rate from the first time it is asked for; an
 * update from the server sets its time and rate.
 */
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.clock.WorldClock;

public final class ClientClockManager {
    private final Map<WorldClock, ClientClockInstance> clocks = new HashMap<>();

    public ClientClockInstance getInstance(Holder<WorldClock> clock) {
        return clocks.computeIfAbsent(clock.value(), c -> new ClientClockInstance());
    }

    public void handleUpdates(long gameTime, Map<Holder<WorldClock>, ClockNetworkState> updates) {
        updates.forEach((clock, state) -> {
            ClientClockInstance inst = getInstance(clock);
            inst.ticks = state.totalTicks() + state.partialTick();
            inst.rate = state.rate();
        });
    }

    /** One game tick: every clock moves on by its rate. The client level calls it. */
    public void tick() {
        for (ClientClockInstance inst : clocks.values()) inst.ticks += inst.rate;
    }

    public static final class ClientClockInstance {
        private double ticks;
        private float rate = 1.0F;

        public long totalTicks() { return (long) Math.floor(ticks); }
        public float rate() { return rate; }
    }
}
