/*
 * After the player model sets its angles, forces a bow-and-arrow arm pose while a phase-0 frame
 * has age 144 or more. It then eases from FugaPose's arm angles into that pose. The sleeves copy
 * the arm transforms so they follow.
 */
package net.synenor.mixin;

import net.synenor.client.FugaPose;
import net.synenor.client.FugaRenderer;
import net.minecraft.class_1309;
import net.minecraft.class_3532;
import net.minecraft.class_4896;
import net.minecraft.class_572;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public abstract class FugaVanillaBowMixin {
    /**
     * The frame is looked up with the partial tick recovered as time minus the entity's tick age,
     * clamped to 0..1. The arm-pose field holds the bow pose only during the invoker and
     * class_4896 calls and is restored in finally. The roll reset gives those calls a zero-roll
     * start. t runs from 0 at age 144 to 1 at age 190 and is smoothstepped, so age 167 gives 0.5.
     * lerp then yields FugaPose's angles at t=0 and the bow pose at t=1.
     */
    @Inject(method="method_17087(Lnet/minecraft/class_1309;FFFFF)V",at=@At("TAIL"))private void synenor$nativeBow(class_1309 entity,float walk,float stride,float time,float yaw,float pitch,CallbackInfo ci){var f=FugaRenderer.frameFor(entity.method_5628(),class_3532.method_15363(time-entity.field_6012,0,1));if(f==null||f.phase()!=0||f.age()<144)return;class_591<?>m=(class_591<?>)(Object)this;var old=m.field_3399;try{m.field_3399=class_572.class_573.field_3403;m.field_3401.field_3674=0;m.field_27433.field_3674=0;((FugaBowInvoker)m).synenor$vanillaLeftBow(entity);class_4896.method_32789(m.field_3401,m.field_27433,time);}finally{m.field_3399=old;}float t=class_3532.method_15363((float)(f.age()-144)/46f,0,1);t=t*t*(3-2*t);var r=FugaPose.arms(0,143,m.field_3398.field_3654,m.field_3398.field_3675);m.field_3401.field_3654=class_3532.method_16439(t,r.rightPitch(),m.field_3401.field_3654);m.field_3401.field_3675=class_3532.method_16439(t,r.rightYaw(),m.field_3401.field_3675);m.field_3401.field_3674=class_3532.method_16439(t,r.rightRoll(),m.field_3401.field_3674);m.field_27433.field_3654=class_3532.method_16439(t,r.leftPitch(),m.field_27433.field_3654);m.field_27433.field_3675=class_3532.method_16439(t,r.leftYaw(),m.field_27433.field_3675);m.field_27433.field_3674=class_3532.method_16439(t,r.leftRoll(),m.field_27433.field_3674);m.field_3486.method_17138(m.field_3401);m.field_3484.method_17138(m.field_27433);}
}
