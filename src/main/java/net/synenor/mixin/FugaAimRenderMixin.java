/*
 * Hooks the living-entity renderer so model drawing goes through FugaAimArms. While the aim rig is
 * available for an entity, it also turns the body by the gap between the body yaw and the entity's
 * yaw.
 */
package net.synenor.mixin;

import net.synenor.client.FugaAimRig;
import net.synenor.fabric.client.FugaAimArms;
import net.minecraft.class_1309;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_7833;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_922.class)
public abstract class FugaAimRenderMixin {
    /**
     * Every model render call inside method_4054 is routed to FugaAimArms.render, which draws the
     * model unchanged unless the entity is eligible.
     */
    @Redirect(method="method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",at=@At(value="INVOKE",target="Lnet/minecraft/class_583;method_2828(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V"))private void synenor$fugaAim(class_583<?> model,class_4587 s,class_4588 v,int l,int o,int c,class_1309 entity,float yaw,float partial,class_4587 model2,class_4597 consumers,int light){FugaAimArms.render(model,entity,partial,s,v,l,o,c);}
    /**
     * Runs at the end of transform setup and rotates about the positive y axis by the wrapped
     * difference between the yaw passed in and the entity's yaw at the partial tick. A yaw of 170
     * against an entity yaw of -170 gives -20 degrees rather than 340.
     */
    @Inject(method="method_4058",at=@At("TAIL"))private void synenor$aimFacing(class_1309 entity,class_4587 s,float time,float yaw,float partial,float scale,CallbackInfo ci){if(FugaAimRig.availableFor.test(entity.method_5628()))s.method_22907(class_7833.field_40716.rotationDegrees(class_3532.method_15393(yaw-entity.method_5705(partial))));}
}
