/*
 * Draws the god wand item in the skin the client config picks for its current skill slot, and
 * animates it from use charge, release recoil and the atomic sequence. The static tick, run once
 * per client tick, records the stack being charged; when use ends above 0.15 charge, it also
 * records that stack and the release game time. render later reads these fields to add a recoil
 * kick in first person. submit runs the private render pass against per-render-type vertex
 * collectors, then hands each collector to the SubmitNodeCollector in first-use order.
 * renderFloating is a separate path for the slot-7 wand: it flushes straight to geometry with a
 * fixed charge and colour.
 */
package net.synenor.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;

import net.synenor.SyneNorMod;
import net.synenor.client.AtomicRenderer;
import net.synenor.client.SilentGateRenderer;
import net.synenor.client.compat.ExtractedModelVertices;
import net.synenor.client.model.AlastorWandModel;
import net.synenor.client.model.AquaHeartiaModel;
import net.synenor.client.model.CommandStaffModel;
import net.synenor.client.model.SyneNorModel;
import net.synenor.client.model.ShadowBladeModel;
import net.synenor.client.model.SilentWitchModel;
import net.synenor.config.SyneNorConfig;
import net.synenor.config.WandSkin;
import net.synenor.item.SyneNorItem;
import net.synenor.skill.AtomicSequence;
import net.synenor.skill.SupernovaSequence;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class SyneNorItemRenderer {

    /**
     * One texture shared by every model's cutout and emissive parts; the command block sprites
     * below are looked up in the block atlas on each draw.
     */
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("synenor", "textures/item/eclipse_materials.png");
    private static final Identifier CMD_FRONT_SPRITE =
            Identifier.fromNamespaceAndPath("minecraft", "block/command_block_front");
    private static final Identifier CMD_SIDE_SPRITE =
            Identifier.fromNamespaceAndPath("minecraft", "block/command_block_side");

    /**
     * All six models are baked once in the constructor, so switching skins in the config needs no
     * rebuild.
     */
    private final SyneNorModel model;
    private final AquaHeartiaModel aquaHeartiaModel;
    private final ShadowBladeModel shadowBladeModel;
    private final SilentWitchModel silentWitchModel;
    private final CommandStaffModel commandStaffModel;
    private final AlastorWandModel alastorWandModel;

    // Latches the stack being charged and its last charge, so that a release
    // above the threshold plays a recoil kick keyed to the release tick.
    private static ItemStack chargingStack;
    /**
     * Compared by object identity in render, so only the exact stack that was released gets the
     * kick; it stays set until a world change, but recoil is zero 12 ticks after release anyway.
     */
    private static ItemStack releasedStack;
    /**
     * Kept after release, not reset, because render multiplies the recoil by it; the next charge
     * overwrites it.
     */
    private static float previousCharge;
    /**
     * Starts far in the past so that any age computed from it is at least 12 ticks and
     * releaseRecoil returns 0.
     */
    private static long releaseTick = -100;

    // Drop stale latches when the client changes worlds.
    private static ClientLevel trackedWorld;

    public static void tick(Minecraft client) {
        // Runs before the null-player return below, so leaving a world (level or player becomes
        // null) clears every latch.
        if (trackedWorld != client.level || client.player == null) {
            trackedWorld = client.level;
            releasedStack = null;
            chargingStack = null;
            previousCharge = 0;
            releaseTick = -100;
        }
        if (client.player == null || client.level == null) return;
        ItemStack active = client.player.getUseItem();
        // While the wand is in use, the charge is recomputed each tick from use ticks, so
        // previousCharge always holds the last charge seen before release.
        if (client.player.isUsingItem() && active.is(SyneNorMod.GOD_WAND_ITEM)) {
            chargingStack = active;
            previousCharge = chargeRatio(SyneNorItem.getSkillMode(active),
                    client.player.getTicksUsingItem());
        } else if (chargingStack != null) {
            // A light tap (charge 0.15 or less) ends charging without recoil; modes whose
            // chargeRatio is always 0 can never trigger it.
            if (previousCharge > 0.15f) {
                releasedStack = chargingStack;
                releaseTick = client.level.getGameTime();
            }
            chargingStack = null;
        }
    }

    // Damped spring kick after release; zero outside the first 12 ticks.
    public static float releaseRecoil(float ageTicks) {
        if (ageTicks < 0 || ageTicks >= 12) return 0f;
        // Curve age·e^(−0.65·age)·1.7: peaks near age 1.54 at about 0.96, is about 0.89 at age 1,
        // and falls to about 0.015 at age 11, so the cut at 12 drops only a near-zero tail.
        return (float) (ageTicks * Math.exp(-ageTicks * 0.65) * 1.7);
    }

    // Charge-ramped glow colour: blends from a shared idle tint toward the
    // per-slot colour as the charge rises.
    public static int coreColor(int slot, float charge) {
        // Slots with no case here, including 0, 6, 7, 8 and 10, fall to the default colour.
        int base = switch (slot) {
            case 1 -> 0xBE88FF;
            case 2 -> 0xFF6D31;
            case 3 -> 0x160D26;
            case 4 -> 0xFFF1C0;
            case 5 -> 0xD950FF;
            case 9 -> 0xEBC64E;
            default -> 0xFF2D55; // slot 0 and unknown slots
        };
        // The slot colour is already partly visible at rest (0.28) and fully
        // reached at full charge.
        // Example: charge 0 gives t = 0.28, charge 0.5 gives t = 0.64 and charge 1 gives t = 1;
        // charges outside 0..1 are clamped first.
        float t = 0.28F + Math.clamp(charge, 0f, 1f) * 0.72F;
        // Alpha is always forced to 0xFF; only the three colour channels are blended.
        int res = 0xFF000000;
        for (int shift : new int[]{16, 8, 0}) {
            // Per-channel linear blend from the rest colour to the slot colour: for slot 1 at
            // charge 0, red is 255 + (190 − 255)·0.28 = 236.8, rounded to 237.
            int rest = (0xFF2048 >> shift) & 0xFF;
            int c = (base >> shift) & 0xFF;
            res |= Math.round(rest + (c - rest) * t) << shift;
        }
        return res;
    }

    /**
     * Each model is built from its own textured model data, baked to a root part at construction
     * time.
     */
    public SyneNorItemRenderer() {
        this.model = new SyneNorModel(SyneNorModel.getTexturedModelData().bakeRoot());
        this.aquaHeartiaModel = new AquaHeartiaModel(AquaHeartiaModel.getTexturedModelData().bakeRoot());
        this.shadowBladeModel = new ShadowBladeModel(ShadowBladeModel.getTexturedModelData().bakeRoot());
        this.silentWitchModel = new SilentWitchModel(SilentWitchModel.getTexturedModelData().bakeRoot());
        this.commandStaffModel = new CommandStaffModel(CommandStaffModel.getTexturedModelData().bakeRoot());
        this.alastorWandModel = new AlastorWandModel(AlastorWandModel.getTexturedModelData().bakeRoot());
    }

    public void submit(ItemStack stack, ItemDisplayContext mode, PoseStack matrices, SubmitNodeCollector collector,
            int light, int overlay) {
        // LinkedHashMap keeps render types in the order the models first request them, and that
        // order is the order they are submitted below.
        Map<RenderType, ExtractedModelVertices> materials = new LinkedHashMap<>();
        // computeIfAbsent gives exactly one collector per render type. Models receive suppliers,
        // so an entry appears only when a model actually asks for that buffer.
        render(stack, mode, matrices, type -> materials.computeIfAbsent(type, ignored -> new ExtractedModelVertices()),
                light, overlay);
        materials.forEach((type, vertices) -> vertices.submit(collector, type));
    }

    public void render(ItemStack stack, ItemDisplayContext mode, PoseStack matrices, MultiBufferSource vertexConsumers,
                        int light, int overlay) {
        // The time used by the procedural animations is player ticks plus partial tick, and 0 plus
        // partial when there is no player.
        Minecraft client = Minecraft.getInstance();
        float tickDelta = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float time = (client.player != null ? client.player.tickCount : 0) + tickDelta;

        // The display-context checks below all return before pushPose, so an early exit never
        // leaves the pose stack unbalanced.
        int currentMode = SyneNorItem.getSkillMode(stack);

        // Bare fist hides the wand in hand, but keeps rendering it in GUI and
        // ground/fixed forms.
        if (SyneNorConfig.CLIENT.wandSkin == WandSkin.FIST
                && mode != ItemDisplayContext.GUI
                && mode != ItemDisplayContext.GROUND
                && mode != ItemDisplayContext.FIXED) return;

        // Slot 6 hides the wand everywhere but its GUI/ground/fixed forms.
        if (currentMode == SyneNorItem.MODE_FUGA
                && mode != ItemDisplayContext.GUI
                && mode != ItemDisplayContext.GROUND
                && mode != ItemDisplayContext.FIXED) return;

        // Slots 8 and 10 show bare hands in hand when the bare-hand option is on.
        if ((currentMode == SyneNorItem.MODE_BLUE_RED || currentMode == SyneNorItem.MODE_SWORD_RAIN) && SyneNorConfig.CLIENT.bareHand
                && mode != ItemDisplayContext.GUI
                && mode != ItemDisplayContext.GROUND
                && mode != ItemDisplayContext.FIXED) return;

        // Slot 7's in-hand form is skipped while SilentGateRenderer holds the wand.
        if (currentMode == SyneNorItem.MODE_SILENT_GATE
                && mode != ItemDisplayContext.GUI
                && mode != ItemDisplayContext.GROUND
                && mode != ItemDisplayContext.FIXED
                && SilentGateRenderer.holdsWand()) return;

        // Charge progress while the wand is in use; feeds the glow colour
        // (coreColor) and the first-person use transform.
        float chargeRatio = getChargeRatio(client, stack);

        // Translating to the block centre first means every later rotation and scale pivots about
        // the item's middle.
        matrices.pushPose();
        matrices.translate(0.5F, 0.5F, 0.5F);

        // The skin is resolved per slot, so one wand can change look when its skill mode changes.
        WandSkin activeSkin = SyneNorConfig.CLIENT.getActiveSkin(currentMode);
        // The Shadow Blade skin uses the sword display transform in third
        // person, GUI and item frames.
        boolean swordView = activeSkin == WandSkin.SHADOW_BLADE;
        if (swordView && (mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || mode == ItemDisplayContext.GUI
                || mode == ItemDisplayContext.FIXED)) {
            applySwordDisplayTransform(matrices, mode);
        } else {
            // Every non-sword case, including the sword skin in first person or on the ground,
            // uses the standard per-context transform.
            applyDisplayTransform(matrices, mode);
        }

        // Command Staff and Alastor wand sit lower and slightly larger in
        // GUI / fixed (item-frame) display.
        if (activeSkin == WandSkin.COMMAND_STAFF || activeSkin == WandSkin.ALASTOR_WAND) {
            if (mode == ItemDisplayContext.GUI || mode == ItemDisplayContext.FIXED) {
                // This runs after the display transform's scale and 0.625 lift, so in GUI the net
                // lift in scaled units is 0.625 − 1.2125 = −0.5875, and the total scale becomes
                // 0.24 × 1.12 = 0.2688 (0.28 in a frame).
                matrices.translate(0.0F, -1.2125f, 0.0f);
                matrices.scale(1.12f, 1.12f, 1.12f);
            }
        }

        // Slot 5 with the sword skin: third-person hold pose follows the
        // atomic sequence while it runs.
        if (swordView && currentMode == SyneNorItem.MODE_ATOMIC
                && (mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)) {
            AtomicRenderer.Frame f = AtomicRenderer.heldFrame(stack, tickDelta);
            // Ages of 802 or more skip the pose, so the sword falls back to its plain display
            // transform once the sequence is past.
            if (f != null && f.age() < 802.0F) {
                applyAtomicSwordHoldTransform(matrices, f.age());
            }
        }

        // Slot 5 with other skins: the wand follows the arm pitch and spread of
        // the atomic sequence, easing back out at the end.
        if (!swordView && currentMode == SyneNorItem.MODE_ATOMIC
                && (mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)) {
            AtomicRenderer.Frame f = AtomicRenderer.heldFrame(stack, tickDelta);
            if (f != null && f.age() < 802.0F) {
                // blend is 1 − AtomicSequence.phase over ages 774..802; it scales both the pitch
                // and the 16° roll below.
                float blend = 1f - AtomicSequence.phase(f.age(), 774.0, 802.0);
                applyAtomicHoldTransform(matrices,
                        AtomicSequence.armPitch(f.age()), blend);
                matrices.rotate(Axis.ZP.rotationDegrees(
                        -16f * AtomicSequence.armSpread(f.age()) * blend));
            }
        }

        // Charge pull-back plus release recoil, applied in first person.
        if (mode == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || mode == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            // Recoil age is whole game ticks since release plus partial tick, and it is scaled by
            // the charge at release. Example: full charge, 1 tick after release, gives recoil of
            // about 0.89.
            float recoil = (stack == releasedStack && client.level != null)
                    ? releaseRecoil((client.level.getGameTime() - releaseTick) + tickDelta) * previousCharge
                    : 0f;
            // Runs after every other pose step, so the pull-back and recoil act in the wand's
            // already-posed local space.
            applyUseTransform(matrices, chargeRatio, recoil);
        }

        // Each branch sets its model's animation state and then draws in the same call, because
        // one model instance is shared by every stack drawn with that skin.
        if (activeSkin == WandSkin.AQUA_HEARTIA) {
            aquaHeartiaModel.setupProceduralAnimations(time, chargeRatio, currentMode);
            aquaHeartiaModel.renderWand(matrices,
                    () -> vertexConsumers.getBuffer(RenderTypes.entityCutout(TEXTURE)),
                    () -> vertexConsumers.getBuffer(RenderTypes.entityTranslucentEmissive(TEXTURE)),
                    light, overlay,
                    coreColor(currentMode, chargeRatio));
        } else if (activeSkin == WandSkin.SHADOW_BLADE) {
            // The blade uses the atomic frame only in slot 5; elsewhere f is null and swordCharge
            // is 0, so the blade ignores the player's use charge.
            AtomicRenderer.Frame f = currentMode == SyneNorItem.MODE_ATOMIC
                    ? AtomicRenderer.heldFrame(stack, tickDelta) : null;
            // Record the blade tip pose in third person for the atomic sequence.
            if (f != null && (mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                    || mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)) {
                // The tip pose is captured here, after all transforms above, so it reflects the
                // final third-person blade position.
                AtomicRenderer.captureSwordTip(f, matrices.last().pose(), tickDelta);
            }
            // Blade power ramps up during the sequence and fades out before its end.
            float swordCharge = f == null ? 0f
                    : AtomicSequence.phase(f.age(), 294.0, 350.0)
                            * (1f - AtomicSequence.phase(f.age(), 734.0, 774.0));
            shadowBladeModel.setupProceduralAnimations(time, swordCharge, currentMode);
            shadowBladeModel.renderBlade(matrices,
                    () -> vertexConsumers.getBuffer(RenderTypes.entityCutout(TEXTURE)),
                    () -> vertexConsumers.getBuffer(RenderTypes.entityTranslucentEmissive(TEXTURE)),
                    light, overlay,
                    coreColor(currentMode, chargeRatio));
        } else if (activeSkin == WandSkin.SILENT_WITCH) {
            silentWitchModel.setupProceduralAnimations(time, chargeRatio, currentMode);
            silentWitchModel.renderWand(matrices,
                    () -> vertexConsumers.getBuffer(RenderTypes.entityCutout(TEXTURE)),
                    () -> vertexConsumers.getBuffer(RenderTypes.entityTranslucentEmissive(TEXTURE)),
                    light, overlay,
                    coreColor(currentMode, chargeRatio));
        } else if (activeSkin == WandSkin.COMMAND_STAFF) {
            commandStaffModel.setupProceduralAnimations(time, chargeRatio, currentMode);
            // getAtlasOrThrow fails the draw if the block atlas is not registered; the sprite UV
            // bounds let the staff map command block faces onto its own geometry.
            TextureAtlas blockAtlas = client.getAtlasManager()
                    .getAtlasOrThrow(AtlasIds.BLOCKS);
            TextureAtlasSprite frontSp = blockAtlas.getSprite(CMD_FRONT_SPRITE);
            TextureAtlasSprite sideSp = blockAtlas.getSprite(CMD_SIDE_SPRITE);
            commandStaffModel.renderWand(matrices,
                    () -> vertexConsumers.getBuffer(RenderTypes.entityCutout(TEXTURE)),
                    () -> vertexConsumers.getBuffer(RenderTypes.entityTranslucentEmissive(TEXTURE)),
                    () -> vertexConsumers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS)),
                    frontSp.getU0(), frontSp.getV0(), frontSp.getU1(), frontSp.getV1(),
                    sideSp.getU0(), sideSp.getV0(), sideSp.getU1(), sideSp.getV1(),
                    light, overlay,
                    coreColor(currentMode, chargeRatio));
        } else if (activeSkin == WandSkin.ALASTOR_WAND) {
            alastorWandModel.setupProceduralAnimations(time, chargeRatio, currentMode);
            alastorWandModel.renderWand(matrices,
                    () -> vertexConsumers.getBuffer(RenderTypes.entityCutout(TEXTURE)),
                    () -> vertexConsumers.getBuffer(RenderTypes.entityTranslucentEmissive(TEXTURE)),
                    light, overlay,
                    coreColor(currentMode, chargeRatio));
        } else {
            // Every skin not matched above, including the default skin, draws the base
            // SyneNorModel.
            model.setupProceduralAnimations(time, chargeRatio, currentMode);
            model.renderWand(matrices,
                    () -> vertexConsumers.getBuffer(RenderTypes.entityCutout(TEXTURE)),
                    () -> vertexConsumers.getBuffer(RenderTypes.entityTranslucentEmissive(TEXTURE)),
                    light, overlay,
                    coreColor(currentMode, chargeRatio));
        }

        // Matches the single pushPose above; every transform applied in between is undone here.
        matrices.popPose();
    }

    // First-person use transform: the squared charge pulls the wand back and
    // tilts it; recoil pushes it back and dips it.
    private static void applyUseTransform(PoseStack matrices, float chargeRatio, float recoil) {
        // Squaring the charge keeps the motion small early on. Example: charge 0.5 gives eased
        // 0.25, which moves y by −0.02 and z by +0.035 and tilts by −1.75°.
        float eased = chargeRatio * chargeRatio;
        // Recoil moves the wand opposite to the charge on y but adds to it on z; at recoil 0.89, z
        // gains about 0.21.
        matrices.translate(0.0F, -eased * 0.08F + recoil * 0.08F, eased * 0.14F + recoil * 0.24f);
        matrices.rotate(Axis.XP.rotationDegrees(-eased * 7f - recoil * 16f));
    }

    // Pitches the held wand by the arm pitch (plus 70°), scaled by 'blend' (0..1).
    public static void applyAtomicHoldTransform(PoseStack matrices,
                                                float pitchRadians, float blend) {
        // Blend 0 gives no rotation and blend 1 gives the full 70° plus the arm pitch, converted
        // from radians.
        matrices.rotate(Axis.XP.rotationDegrees((70f + (float) Math.toDegrees(pitchRadians)) * blend));
    }

    // Sword display transform for third-person hands, GUI and item frames.
    public static void applySwordDisplayTransform(PoseStack matrices, ItemDisplayContext mode) {
        if (mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            // The sign mirrors only the sideways offset: −1/16 block for the right hand and +1/16
            // for the left.
            int sign = mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND ? 1 : -1;
            matrices.translate(-sign / 16.0F, -0.125F, 0.0F);
            matrices.rotate(Axis.XP.rotationDegrees(20.0F));
            matrices.scale(0.44f, 0.44f, 0.44f);
        } else if (mode == ItemDisplayContext.GUI || mode == ItemDisplayContext.FIXED) {
            matrices.rotate(Axis.ZP.rotationDegrees(-45.0F));
            matrices.rotate(Axis.YP.rotationDegrees(35.0F));
            matrices.scale(0.24F, 0.24F, 0.24F);
            // The translate comes after the scale, so −1.125 is in scaled units, about −0.27
            // block.
            matrices.translate(0.0F, -1.125f, 0.0f);
        }
    }

    // Sword hold pose during the atomic sequence: raised with the arm pitch
    // while not spread, swung back by up to 110° with the arm spread, and
    // eased out at the end of the sequence.
    public static void applyAtomicSwordHoldTransform(PoseStack matrices, float age) {
        // Spread and raise work against each other: when spread is 1, raised is 0 and the pitch
        // reduces to −110°.
        float spread = AtomicSequence.armSpread(age);
        float raised = AtomicSequence.armRaise(age)
                * (1f - AtomicSequence.armWindup(age))
                * (1f - spread);
        // launch is 1 until AtomicSequence.phase starts over 774..802, and it scales the final
        // pitch, so a nonzero launch still leaves part of the hold pose applied.
        float launch = 1f - AtomicSequence.phase(age, 774.0, 802.0);
        float pitch = (70f + (float) Math.toDegrees(AtomicSequence.armPitch(age))) * raised
                - 110f * spread;
        matrices.rotate(Axis.XP.rotationDegrees(pitch * launch));
    }

    private void applyDisplayTransform(PoseStack matrices, ItemDisplayContext mode) {
        switch (mode) {
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                // A sign of ±1 mirrors the sideways offset and the Y and Z rotations, so the left
                // hand is a mirror image of the right.
                int sign = (mode == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) ? 1 : -1;
                // Offset slightly, pitched and turned outward per hand, and
                // scaled down.
                matrices.translate(sign * 0.02F, -0.028F, -0.04F);
                matrices.rotate(Axis.XP.rotationDegrees(-35F));
                matrices.rotate(Axis.YP.rotationDegrees(sign * 130));
                matrices.rotate(Axis.ZP.rotationDegrees(sign * 12));
                matrices.scale(0.46F, 0.46F, 0.46F);
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                matrices.rotate(Axis.XP.rotationDegrees(20.0F));
                matrices.scale(0.44f, 0.44f, 0.44f);
            }
            case GUI -> {
                matrices.rotate(Axis.ZP.rotationDegrees(-45.0F));
                matrices.rotate(Axis.YP.rotationDegrees(45.0F));
                matrices.scale(0.24F, 0.24F, 0.24F);
                // Rotations and scale come before this translate, so the 0.625 lift is in scaled
                // units: 0.15 block in GUI.
                matrices.translate(0.0F, 0.625F, 0.0F);
            }
            case FIXED -> {
                // Item-frame pose: a touch larger than the GUI pose.
                matrices.rotate(Axis.ZP.rotationDegrees(-45.0F));
                matrices.rotate(Axis.YP.rotationDegrees(45.0F));
                matrices.scale(0.25F, 0.25F, 0.25F);
                matrices.translate(0.0F, 0.625F, 0.0F);
            }
            case GROUND -> {
                // Dropped pose: lifted a little, laid down (X) and tilted 25° (Z).
                matrices.translate(0.0F, 0.08F, 0.0F);
                matrices.rotate(Axis.XP.rotationDegrees(90.0F));
                matrices.rotate(Axis.ZP.rotationDegrees(-25.0F));
                matrices.scale(0.3F, 0.3F, 0.3F);
                matrices.translate(0.0F, 0.625F, 0.0F);
            }
            // Any other display context gets a plain half-size pose with the same scaled lift.
            default -> {
                matrices.scale(0.5F, 0.5F, 0.5F);
                matrices.translate(0.0F, 0.625F, 0.0F);
            }
        }
    }

    // Ratio of use ticks to the mode's charge threshold, clamped to 0..1;
    // modes without a charge threshold return 0.
    public static float chargeRatio(int mode, int useTicks) {
        // These are tick counts to full charge; every other mode returns 0, which keeps the glow
        // at its rest blend and never triggers release recoil.
        int max = switch (mode) {
            case SyneNorItem.MODE_ARCANE_ORB -> 45;
            case SyneNorItem.MODE_RATIO_COLLAPSE -> 68;
            case SyneNorItem.MODE_SUPERNOVA -> SupernovaSequence.CHARGE_TICKS;
            case SyneNorItem.MODE_STONE_CANNON -> 80;
            case SyneNorItem.MODE_ATOMIC -> AtomicSequence.CHARGE_TICKS;
            default -> 0;
        };
        // Example: mode 5 after 190 ticks gives 190/380 = 0.5; mode 1 after 90 ticks is clamped to
        // 1.
        return max == 0 ? 0f : Math.clamp(useTicks / (float)max, 0f, 1f);
    }

    // Reads the use progress off the player, only for the stack being rendered.
    private float getChargeRatio(Minecraft client, ItemStack renderedStack) {
        if (client.player == null || !client.player.isUsingItem()) return 0f;
        ItemStack useStack = client.player.getUseItem();
        // Identity comparison means only the exact in-use stack object shows charge; any other
        // stack drawn in the same frame reads 0.
        if (useStack != renderedStack || !useStack.is(SyneNorMod.GOD_WAND_ITEM)) return 0f;
        int mode = SyneNorItem.getSkillMode(useStack);
        return chargeRatio(mode, client.player.getTicksUsingItem());
    }

    // Draws the slot-7 wand at the current pose with a fixed charge and glow,
    // flushing straight to geometry; the buffers argument is not used.
    public void renderFloating(PoseStack matrices, Object buffers, int light, float time) {
        // The skin is always taken for slot 7, whatever the held stack's mode.
        WandSkin skin = SyneNorConfig.CLIENT.getActiveSkin(SyneNorItem.MODE_SILENT_GATE);
        // Bare fist: nothing floats either.
        if (skin == WandSkin.FIST) return;
        // The models get collectors directly as their suppliers, so nothing goes through a
        // buffer source or the caller's buffers.
        int overlay = OverlayTexture.NO_OVERLAY;
        ExtractedModelVertices solid = new ExtractedModelVertices();
        ExtractedModelVertices emissive = new ExtractedModelVertices();
        // Stays null unless the command staff skin runs, and the flush below is skipped when it is
        // null.
        ExtractedModelVertices blocks = null;
        if (skin == WandSkin.AQUA_HEARTIA) {
            // Every floating branch uses charge 0.6, mode 7 and the opaque colour 0xFF5CD8FF in
            // place of coreColor.
            aquaHeartiaModel.setupProceduralAnimations(time, 0.6f, SyneNorItem.MODE_SILENT_GATE);
            aquaHeartiaModel.renderWand(matrices, () -> solid, () -> emissive, light, overlay, 0xFF5CD8FF);
        } else if (skin == WandSkin.SHADOW_BLADE) {
            shadowBladeModel.setupProceduralAnimations(time, 0.6f, SyneNorItem.MODE_SILENT_GATE);
            shadowBladeModel.renderBlade(matrices, () -> solid, () -> emissive, light, overlay, 0xFF5CD8FF);
        } else if (skin == WandSkin.COMMAND_STAFF) {
            commandStaffModel.setupProceduralAnimations(time, 0.6f, SyneNorItem.MODE_SILENT_GATE);
            TextureAtlas blockAtlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
            TextureAtlasSprite frontSp = blockAtlas.getSprite(CMD_FRONT_SPRITE);
            TextureAtlasSprite sideSp = blockAtlas.getSprite(CMD_SIDE_SPRITE);
            ExtractedModelVertices blockVerts = new ExtractedModelVertices();
            blocks = blockVerts;
            commandStaffModel.renderWand(matrices, () -> solid, () -> emissive, () -> blockVerts,
                    frontSp.getU0(), frontSp.getV0(), frontSp.getU1(), frontSp.getV1(),
                    sideSp.getU0(), sideSp.getV0(), sideSp.getU1(), sideSp.getV1(),
                    light, overlay, 0xFF5CD8FF);
        } else if (skin == WandSkin.DEFAULT) {
            model.setupProceduralAnimations(time, 0.6f, SyneNorItem.MODE_SILENT_GATE);
            model.renderWand(matrices, () -> solid, () -> emissive, light, overlay, 0xFF5CD8FF);
        } else {
            // Any other skin floats as the Silent Witch wand.
            silentWitchModel.setupProceduralAnimations(time, 0.6f, SyneNorItem.MODE_SILENT_GATE);
            silentWitchModel.renderWand(matrices, () -> solid, () -> emissive, light, overlay, 0xFF5CD8FF);
        }
        // Solid first, then block-atlas parts, then emissive on top.
        solid.flushToGeometry(TEXTURE, false);
        if (blocks != null) blocks.flushToGeometry(TextureAtlas.LOCATION_BLOCKS, false);
        emissive.flushToGeometry(TEXTURE, true);
    }

    /** Nothing to release; renderFloating flushes its vertices itself. */
    public static void endFloating(Object buffers) {}

}
