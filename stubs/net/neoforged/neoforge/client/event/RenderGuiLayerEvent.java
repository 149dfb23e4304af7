/* Stand-in for NeoForge's RenderGuiLayerEvent (cannot be had here): posted around the drawing of each HUD layer. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RenderGuiLayerEvent extends Event {
    private final Identifier name;
    private final GuiGraphicsExtractor graphics;
    private final DeltaTracker partialTick;

    public RenderGuiLayerEvent(Identifier name, GuiGraphicsExtractor graphics, DeltaTracker partialTick) {
        this.name = name;
        this.graphics = graphics;
        this.partialTick = partialTick;
    }

    public Identifier getName() { return name; }
    public GuiGraphicsExtractor getGuiGraphics() { return graphics; }
    public DeltaTracker getPartialTick() { return partialTick; }

    /** After the layer was drawn. */
    public static class Post extends RenderGuiLayerEvent {
        public Post(Identifier name, GuiGraphicsExtractor graphics, DeltaTracker partialTick) { super(name, graphics, partialTick); }
    }
}
