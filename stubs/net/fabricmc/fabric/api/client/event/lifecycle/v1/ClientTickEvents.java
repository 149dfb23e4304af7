/* Stand-in for Fabric API's ClientTickEvents (cannot be had here): the end of each client tick; the host fires it after Minecraft.tick. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(ls -> client -> { for (EndTick l : ls) l.onEndTick(client); });

    public interface EndTick { void onEndTick(Minecraft client); }
}
