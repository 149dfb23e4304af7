/* Stand-in for Minecraft's HumanoidModel (cannot be had here): a model with a head (and hat), body, two arms and two legs, found by name under the root. */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        hat = head.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /** Declared here because hooks attach to the humanoid pose step itself. */
    @Override
    public void setupAnim(T state) { super.setupAnim(state); }
}
