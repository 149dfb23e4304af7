/* Stand-in for Fabric API's KeyMappingHelper (cannot be had here): adds a mod's key mapping to the game's controls. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (REGISTERED.contains(mapping)) throw new IllegalArgumentException("Key mapping already registered: " + mapping);
        REGISTERED.add(mapping);
        return mapping;
    }

    /** For the host: the mods' key mappings, in the order they were added. */
    public static List<KeyMapping> registered() { return List.copyOf(REGISTERED); }
}
