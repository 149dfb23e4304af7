/*
 * Stand-in for Minecraft's ModelPart (cannot be had here): one node of a model tree. It
 * keeps its pose (offset in pixels, rotation in radians, scale) and its named children; the pose
 * can be saved and put back. The cubes a part can carry are not modelled: the mod's layers give
 * every part an empty cube list, so render only walks the tree and writes no vertices of its own.
 */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    private final Map<String, ModelPart> children;
    private final PartPose initialPose;

    public ModelPart(Map<String, ModelPart> children, PartPose initialPose) {
        this.children = Map.copyOf(children);
        this.initialPose = initialPose;
        loadPose(initialPose);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public PartPose storePose() { return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale); }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    /** Puts this part and all below it back to the pose they were baked with. */
    public void resetPose() {
        loadPose(initialPose);
        children.values().forEach(ModelPart::resetPose);
    }

    /** Moves to the part's offset (16 pixels a block), then turns it Z, Y, X, then scales. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) poseStack.rotate(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) poseStack.scale(xScale, yScale, zScale);
    }

    /** Draws the part and its children in their poses; color is packed ARGB. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int lightCoords, int overlayCoords, int color) {
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (ModelPart child : children.values()) child.render(poseStack, consumer, lightCoords, overlayCoords, color);
        poseStack.popPose();
    }
}
