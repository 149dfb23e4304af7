/* Stand-in for Minecraft's PlayerModel (cannot be had here): the humanoid model of a player (an avatar). */
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public PlayerModel(ModelPart root) { super(root); }

    /** Declared here because hooks attach to the player pose step itself. */
    @Override
    public void setupAnim(AvatarRenderState state) { super.setupAnim(state); }
}
