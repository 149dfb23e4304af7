/* Stand-in for Minecraft's EntityModel (cannot be had here): a tree of model parts posed from an entity's render state each frame, then drawn. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> {
    protected final ModelPart root;

    protected EntityModel(ModelPart root) { this.root = root; }

    /** Poses the parts for the state; here every part goes back to its baked pose. */
    public void setupAnim(S state) { root.resetPose(); }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int lightCoords, int overlayCoords, int color) {
        root.render(poseStack, consumer, lightCoords, overlayCoords, color);
    }
}
