/* Stand-in for Minecraft's LayerDefinition (cannot be had here): a model tree with its texture size, baked into ModelParts (the size only maps cube faces, and no part has cubes here). */
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) { this.mesh = mesh; }

    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh);
    }

    /** A new tree of parts each time, in the poses they were defined with. */
    public ModelPart bakeRoot() { return mesh.getRoot().bake(); }
}
