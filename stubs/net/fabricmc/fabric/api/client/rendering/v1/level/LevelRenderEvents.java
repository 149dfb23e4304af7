/*
 * Stand-in for Fabric API's LevelRenderEvents (cannot be had here): hooks into drawing the
 * level. END_MAIN runs after the main level geometry each frame; BEFORE_BLOCK_OUTLINE runs before
 * the outline of the targeted block is drawn, which is drawn only if every hook returns true. The
 * host fires them each frame.
 */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.phys.HitResult;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<EndMain> END_MAIN = new Event<>(ls -> context -> { for (EndMain l : ls) l.endMain(context); });
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = new Event<>(ls -> (context, hit) -> {
        for (BeforeBlockOutline l : ls) if (!l.beforeBlockOutline(context, hit)) return false;
        return true;
    });

    public interface EndMain { void endMain(LevelRenderContext context); }
    public interface BeforeBlockOutline { boolean beforeBlockOutline(LevelRenderContext context, HitResult hitResult); }
}
