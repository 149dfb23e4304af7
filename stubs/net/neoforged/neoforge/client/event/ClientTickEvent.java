/* Stand-in for NeoForge's ClientTickEvent (not served by any registry): posted around each client tick. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ClientTickEvent extends Event {
    /** After the client ticked. */
    public static class Post extends ClientTickEvent {}
}
