/* Stand-in for Minecraft's MeshDefinition (cannot be had here): a model tree being defined, from its root part. */
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.ZERO);

    public MeshDefinition() {}

    public PartDefinition getRoot() { return root; }
}
