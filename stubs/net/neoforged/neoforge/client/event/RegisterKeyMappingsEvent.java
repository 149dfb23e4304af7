/* Stand-in for NeoForge's RegisterKeyMappingsEvent (cannot be had here): collects the mods' key mappings. */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) { mappings.add(mapping); }
    public List<KeyMapping> mappings() { return mappings; }
}
