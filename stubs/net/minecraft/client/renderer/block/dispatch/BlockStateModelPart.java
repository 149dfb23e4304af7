/* Stand-in for Minecraft's BlockStateModelPart (cannot be had here): one part of a block model: its quads on each face (culled when that face is hidden) and, for a null side, those never culled. */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

@FunctionalInterface
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction side);
}
