/* Stand-in for Minecraft's PartPose (cannot be had here): where a model part sits in its parent (offset in pixels) and how it is turned (radians) and scaled. */
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = offset(0, 0, 0);

    public static PartPose offset(float x, float y, float z) { return new PartPose(x, y, z, 0, 0, 0, 1, 1, 1); }
}
