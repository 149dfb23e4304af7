/*
 * Stand-in for Minecraft's ItemStackRenderState (cannot be had here): an item stack as set
 * up for one draw: its layers, each with a local transform and the special renderer (with its
 * argument) that draws it. submit draws the layers in order.
 */
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

public class ItemStackRenderState {
    private final List<LayerRenderState> layers = new ArrayList<>();
    private boolean animated;

    /** Empties the state for the next stack. */
    public void clear() {
        layers.clear();
        animated = false;
    }

    /** Marks the stack's look as changing from frame to frame. */
    public void setAnimated() { animated = true; }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        for (LayerRenderState layer : layers) layer.submit(poseStack, collector, lightCoords, overlayCoords, outlineColor);
    }

    public static class LayerRenderState {
        private final Matrix4f localTransform = new Matrix4f();
        private boolean usesBlockLight = true;
        private Supplier<Vector3fc[]> extents = () -> new Vector3fc[0];
        private Submitter special;

        public void setUsesBlockLight(boolean usesBlockLight) { this.usesBlockLight = usesBlockLight; }
        public void setLocalTransform(Matrix4fc transform) { localTransform.set(transform); }
        public void setExtents(Supplier<Vector3fc[]> extents) { this.extents = extents; }

        /** Draws this layer with the renderer, from the argument it takes out of the stack now. */
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, ItemStack stack) {
            T argument = renderer.extractArgument(stack);
            special = (poseStack, collector, light, overlay, outline) ->
                    renderer.submit(argument, poseStack, collector, light, overlay, false, outline);
        }

        void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
            if (special == null) return;
            poseStack.pushPose();
            PoseStack.Pose pose = poseStack.last();
            pose.pose().mul(localTransform);
            Matrix3f normal = new Matrix3f(localTransform);
            if (Math.abs(normal.determinant()) > 1e-12f) pose.normal().mul(normal.invert().transpose());
            special.submit(poseStack, collector, lightCoords, overlayCoords, outlineColor);
            poseStack.popPose();
        }

        private interface Submitter {
            void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor);
        }
    }
}
