/* Stand-in for Minecraft's SpecialModelRenderer (cannot be had here): draws an item layer with code; the argument it draws from is taken out of the stack when the layer is set up. */
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    void submit(T argument, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                boolean hasFoil, int outlineColor);

    /** The corners of what it draws, in model space. */
    void getExtents(Consumer<Vector3fc> output);

    T extractArgument(ItemStack stack);
}
