/*
 * Client-side read model over the mod's cinematic and renderer classes. The cutscene, lock and
 * hide checks OR together per-skill state. getEntityCastState turns one entity into an
 * EntityCastState by probing renderers in a fixed priority order, then falls back to the held
 * wand. The camera query asks each cinematic in turn and keeps the first pose. Pose suppressors
 * sit in a copy-on-write list, and each suppression check builds the cast state once and stops at
 * the first predicate that says yes.
 */
package net.synenor.api.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.synenor.api.SyneNorApi;
import net.synenor.api.SyneNorSkill;
import net.synenor.client.AtomicCinematic;
import net.synenor.client.AtomicRenderer;
import net.synenor.client.BlockDominionPose;
import net.synenor.client.BlockDominionRenderer;
import net.synenor.client.BlueRedHand;
import net.synenor.client.BlueRedRenderer;
import net.synenor.client.FugaCinematic;
import net.synenor.client.FugaRenderer;
import net.synenor.client.PurpleCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SilentGateRenderer;
import net.synenor.client.SwordRainCinematic;
import net.synenor.client.SwordRainRenderer;
import net.synenor.skill.AtomicSequence;
import net.synenor.skill.SilentGateSequence;
import net.synenor.skill.SwordRainSequence;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side API for SyneNor (companion of {@link SyneNorApi}).
 *
 * <p>Lets addons query cutscene state and the cast pose of any living entity
 * ({@link LivingEntity}, partial tick) for their animations.
 *
 * <p>Everything here is render-thread/client only.
 */
public final class SyneNorClientApi {

    private SyneNorClientApi() {}

    // ------------------------------------------------------------------
    // Skill cutscene / camera gates.
    // ------------------------------------------------------------------

    /** True while any wand skill cutscene is active. */
    public static boolean isCutsceneActive() {
        // Short-circuit OR over the five cinematics; getActiveCutsceneCamera asks the same five,
        // so a new cinematic belongs in both places.
        return AtomicCinematic.active()
                || FugaCinematic.active()
                || SilentGateCinematic.active()
                || SwordRainCinematic.active()
                || PurpleCinematic.active();
    }

    /** True while a cutscene is controlling the camera (same as {@link #isCutsceneActive()}). */
    public static boolean isCameraHijacked() {
        return isCutsceneActive();
    }

    /** True while movement is locked by a wand cinematic. */
    public static boolean isMovementLocked() {
        return AtomicCinematic.movementLocked()
                || FugaCinematic.movementLocked()
                || SilentGateCinematic.movementLocked()
                || SwordRainCinematic.movementLocked()
                || PurpleCinematic.movementLocked();
    }

    /** True while mouse look is locked by a wand cinematic. */
    public static boolean isRotationLocked() {
        // Atomic is absent, so an Atomic cutscene locks movement but not mouse look; Purple locks
        // look whenever it is active rather than through a separate flag.
        return FugaCinematic.rotationLocked()
                || SilentGateCinematic.rotationLocked()
                || SwordRainCinematic.rotationLocked()
                || PurpleCinematic.active();
    }

    /** True during a cutscene or the local first-person Blue/Red clasp. */
    public static boolean shouldHideFirstPersonBody() {
        return isCutsceneActive() || BlueRedHand.isLocalFirstPersonClaspActive();
    }

    /** True while the local hand model must be hidden for a cutscene/charge frame. */
    public static boolean shouldHideFirstPersonHand() {
        // A local Fuga or Atomic frame hides the hand even outside a cutscene; partial tick 0 is
        // passed because only presence is tested.
        return isCutsceneActive()
                || FugaRenderer.localFrame(0f) != null
                || AtomicRenderer.localFrame(0f) != null;
    }

    /** True while the local player casts or holds the wand outside of a cutscene. */
    public static boolean isThirdPersonAimActive() {
        // Cutscenes own the camera, so aim mode is reported off while one runs.
        if (isCutsceneActive()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return false;
        // Samples at partial tick 0 because only the pose and the casting flag are read.
        EntityCastState state = getEntityCastState(mc.player, 0f);
        return state.casting() || state.pose() == CastPose.HOLDING_WAND;
    }

    /** Current cutscene camera for the local player, or null outside cutscenes. */
    public static CameraPose getActiveCutsceneCamera(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return null;
        // The player's current eye position and view angles are passed to each cinematic as the
        // baseline camera.
        Vec3 pos = mc.player.getEyePosition(partialTick);
        float yaw = mc.player.getViewYRot(partialTick);
        float pitch = mc.player.getViewXRot(partialTick);
        // The first non-null pose wins in the order Atomic, Fuga, Silent Gate, Sword Rain, Purple,
        // so overlapping cutscenes report only the earliest.
        AtomicCinematic.Pose pose = AtomicCinematic.camera(partialTick, pos, yaw, pitch);
        if (pose == null) pose = FugaCinematic.camera(partialTick, pos, yaw, pitch);
        if (pose == null) pose = SilentGateCinematic.camera(partialTick, pos, yaw, pitch);
        if (pose == null) pose = SwordRainCinematic.camera(partialTick, pos, yaw, pitch);
        if (pose == null) pose = PurpleCinematic.camera(partialTick, pos, yaw, pitch);
        // Copies into the public record so callers get CameraPose instead of the
        // AtomicCinematic.Pose type.
        return pose == null ? null : new CameraPose(pose.position(), pose.yaw(), pose.pitch());
    }

    /** Camera pose override returned for SyneNor cutscene passes. */
    public record CameraPose(Vec3 position, float yaw, float pitch) {}

    // ------------------------------------------------------------------
    // Block Dominion state per LivingEntity.
    // ------------------------------------------------------------------

    /** True while Block Dominion is active on {@code entity}. */
    public static boolean isBlockDominionActive(LivingEntity entity) {
        // Looked up by the entity's numeric id, not its UUID.
        return entity != null && BlockDominionRenderer.isEntityActive(entity.getId());
    }

    /** True while {@code entity}'s Block Dominion wings are flying. */
    public static boolean isBlockDominionWingFlying(LivingEntity entity) {
        return entity != null && BlockDominionRenderer.isEntityWingFlying(entity.getId());
    }

    // ------------------------------------------------------------------
    // Cast-pose state — the render-time state for holding/charging.
    // ------------------------------------------------------------------

    /** Animation-relevant poses of a caster. */
    public enum CastPose {
        NONE,
        /** Holding the wand, not charging a skill. */
        HOLDING_WAND,
        /** Using (charging) a wand whose skill has no richer pose. */
        CHARGING_GENERIC,
        ATOMIC_CHARGE,
        ATOMIC_RELEASE,
        FUGA_DRAW,
        FUGA_FIRE,
        SILENT_GATE_BUILD,
        SILENT_GATE_COMMAND,
        SWORD_RAIN_BUILD,
        SWORD_RAIN_COMMAND,
        BLUE_HOLD,
        RED_CHARGE,
        PURPLE_SHOT,
        BLOCK_DOMINION_IDLE,
        BLOCK_DOMINION_VOLLEY,
        BLOCK_DOMINION_FLYING
    }

    /** @param skill null when no wand is in play; {@code casting} when a cast effect is alive or the wand is charging. */
    public record EntityCastState(
            SyneNorSkill skill,
            CastPose pose,
            int phase,
            float ageTicks,
            boolean casting,
            boolean cutsceneForLocalPlayer
    ) {
        /**
         * Shared value returned for null, dead or wand-less entities.
         */
        public static final EntityCastState IDLE = new EntityCastState(null, CastPose.NONE, 0, 0f, false, false);
    }

    /** Cast state of the local player, or {@link EntityCastState#IDLE} if there is none. */
    public static EntityCastState getLocalPlayerCastState(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return EntityCastState.IDLE;
        return getEntityCastState(mc.player, partialTick);
    }

    /**
     * Cast state of any living entity, sampled from the skill renderers.
     *
     * <p>Effects win over the held item: an entity casting skill X while holding another
     * wand mode still reports X. Pass the entity your mob renderer receives.
     */
    public static EntityCastState getEntityCastState(LivingEntity entity, float partialTick) {
        if (entity == null || !entity.isAlive()) return EntityCastState.IDLE;
        int id = entity.getId();
        Minecraft mc = Minecraft.getInstance();
        // isLocal feeds the cutscene flag of the returned state.
        boolean isLocal = mc != null && mc.player != null && mc.player.getId() == id;

        // Block Dominion pose override takes precedence over every other effect.
        if (BlockDominionPose.shouldOverrideCutscenePose(id)) {
            CastPose pose = BlockDominionRenderer.isEntityVolleyCharging(id)
                    ? CastPose.BLOCK_DOMINION_VOLLEY
                    : CastPose.BLOCK_DOMINION_FLYING;
            return new EntityCastState(SyneNorSkill.BLOCK_DOMINION, pose, 1, 0f,
                    true, false);
        }

        // 1) skill EFFECTS run by this caster (whatever physical wand mode they hold)
        AtomicRenderer.Frame atomic = AtomicRenderer.frameFor(id, partialTick);
        if (atomic != null) {
            // release pose from age 406 on
            boolean released = atomic.age() >= AtomicSequence.WAIT_TICK;
            // Phase follows the pose: 0 while charging, 1 once released, while ageTicks keeps the
            // renderer's fractional age.
            return new EntityCastState(SyneNorSkill.ATOMIC,
                    released ? CastPose.ATOMIC_RELEASE : CastPose.ATOMIC_CHARGE,
                    released ? 1 : 0, atomic.age(), true, isLocal && AtomicCinematic.active());
        }
        FugaRenderer.Frame fuga = FugaRenderer.frameFor(id, partialTick);
        if (fuga != null) {
            // Phase 0 is drawing; any other phase value is reported as firing.
            CastPose pose = fuga.phase() == 0 ? CastPose.FUGA_DRAW : CastPose.FUGA_FIRE;
            return new EntityCastState(SyneNorSkill.FUGA, pose, fuga.phase(),
                    (float) fuga.age(), true, isLocal && FugaCinematic.active());
        }
        SilentGateRenderer.Frame gate = SilentGateRenderer.frame(id, partialTick);
        if (gate != null) {
            // phases up to WAIT keep the build pose
            CastPose pose = gate.phase() <= SilentGateSequence.Phase.WAIT.ordinal()
                    ? CastPose.SILENT_GATE_BUILD : CastPose.SILENT_GATE_COMMAND;
            return new EntityCastState(SyneNorSkill.SILENT_GATE, pose, gate.phase(),
                    (float) gate.age(), true, isLocal && SilentGateCinematic.active());
        }
        SwordRainRenderer.Frame sword = SwordRainRenderer.frame(id, partialTick);
        if (sword != null) {
            // Same split as Silent Gate: phases with an ordinal up to WAIT build, later ones
            // command.
            CastPose pose = sword.phase() <= SwordRainSequence.Phase.WAIT.ordinal()
                    ? CastPose.SWORD_RAIN_BUILD : CastPose.SWORD_RAIN_COMMAND;
            return new EntityCastState(SyneNorSkill.SWORD_RAIN, pose, sword.phase(),
                    (float) sword.age(), true, isLocal && SwordRainCinematic.active());
        }
        // Purple sub-states are checked in the order shot, red, blue, and their phases 2, 1 and 0
        // tell them apart.
        if (BlueRedRenderer.isChargingShot(id)) {
            // A negative charge age is floored to 0.
            return new EntityCastState(SyneNorSkill.PURPLE, CastPose.PURPLE_SHOT, 2,
                    (float) Math.max(0, BlueRedRenderer.shotChargeAge(id, partialTick)),
                    true, isLocal && PurpleCinematic.active());
        }
        if (BlueRedRenderer.isChargingRed(id)) {
            return new EntityCastState(SyneNorSkill.PURPLE, CastPose.RED_CHARGE, 1, 0f,
                    true, isLocal && PurpleCinematic.active());
        }
        if (BlueRedRenderer.hasActiveBlue(id)) {
            return new EntityCastState(SyneNorSkill.PURPLE, CastPose.BLUE_HOLD, 0, 0f,
                    true, isLocal && PurpleCinematic.active());
        }
        // Dominion without the pose override; here idle Dominion counts as not casting and gets
        // phase 0.
        if (BlockDominionRenderer.isEntityActive(id)) {
            // Volley charging is tested before wing flight, so an entity doing both reports
            // VOLLEY.
            CastPose pose = BlockDominionRenderer.isEntityVolleyCharging(id)
                    ? CastPose.BLOCK_DOMINION_VOLLEY
                    : BlockDominionRenderer.isEntityWingFlying(id)
                    ? CastPose.BLOCK_DOMINION_FLYING : CastPose.BLOCK_DOMINION_IDLE;
            boolean activeCast = pose != CastPose.BLOCK_DOMINION_IDLE;
            return new EntityCastState(SyneNorSkill.BLOCK_DOMINION, pose,
                    activeCast ? 1 : 0, 0f, activeCast, false);
        }

        // 2) no live effect: fall back to the held wand and its item-use state
        ItemStack held = entity.getMainHandItem();
        if (!SyneNorApi.isSyneNor(held)) held = entity.getOffhandItem();
        if (SyneNorApi.isSyneNor(held)) {
            SyneNorSkill skill = SyneNorApi.getSkill(held);
            // The item in use must also be a wand, so using another item while a wand is held
            // still reports HOLDING_WAND.
            boolean charging = entity.isUsingItem() && SyneNorApi.isSyneNor(entity.getUseItem());
            // Adds the partial tick for smooth timing: 12 ticks of use at partial 0.5 give 12.5.
            float useTicks = charging ? entity.getTicksUsingItem() + partialTick : 0f;
            return new EntityCastState(skill, charging ? CastPose.CHARGING_GENERIC : CastPose.HOLDING_WAND,
                    charging ? 1 : 0, useTicks, charging, false);
        }
        return EntityCastState.IDLE;
    }

    /**
     * Predicate asked whether the caster's vanilla pose should be suppressed for its
     * current cast state. Several mods can register one.
     */
    @FunctionalInterface
    public interface PoseSuppressionPredicate {
        boolean shouldSuppressVanillaPose(LivingEntity entity, EntityCastState state);
    }

    private static final List<PoseSuppressionPredicate> POSE_SUPPRESSORS = new CopyOnWriteArrayList<>();

    public static void registerPoseSuppressor(PoseSuppressionPredicate predicate) {
        // Equal predicates are kept once, as with the server-side lists.
        if (predicate != null && !POSE_SUPPRESSORS.contains(predicate)) POSE_SUPPRESSORS.add(predicate);
    }

    public static void unregisterPoseSuppressor(PoseSuppressionPredicate predicate) {
        if (predicate != null) POSE_SUPPRESSORS.remove(predicate);
    }

    /** True when any registered suppressor wants {@code entity}'s vanilla pose hidden. */
    public static boolean shouldSuppressVanillaPose(LivingEntity entity) {
        // Returns before computing any state when nothing is registered or the entity is null.
        if (POSE_SUPPRESSORS.isEmpty() || entity == null) return false;
        // The state is computed once at partial tick 0 and shared by every predicate.
        EntityCastState state = getEntityCastState(entity, 0f);
        for (PoseSuppressionPredicate predicate : POSE_SUPPRESSORS) {
            // The first predicate returning true wins; predicates are asked in registration order.
            if (predicate.shouldSuppressVanillaPose(entity, state)) return true;
        }
        return false;
    }

    /** Id-variant for renderers that only hold the entity id; resolves it in the client level. */
    public static boolean shouldSuppressVanillaPoseById(int entityId) {
        // Negative ids are rejected without a level lookup.
        if (POSE_SUPPRESSORS.isEmpty() || entityId < 0) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return false;
        Entity entity = mc.level.getEntity(entityId);
        // Missing or non-living entities yield false.
        return entity instanceof LivingEntity living && shouldSuppressVanillaPose(living);
    }
}
