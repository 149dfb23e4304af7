/* Stand-in for Fabric API's HudElementRegistry (cannot be had here): the mods' HUD layers, drawn after the vanilla HUD in the order they were added; the host draws them each frame. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    /** Adds the layer on top of all others; an id already in use is refused. */
    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element already registered: " + id);
    }

    /** For the host: the layers by id, first added first, to draw one at a time. */
    public static Map<Identifier, HudElement> elements() { return java.util.Collections.unmodifiableMap(ELEMENTS); }
}
