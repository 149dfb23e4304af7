/*
 * Holds the client-side visual state for block formations: a map of per-player formations, a
 * capped queue of wave bursts and a capped list of landing flashes, all using the shared static
 * world reference. reassignNearestSlots works out a target position for every block from the
 * current formation kind, then reorders the block list so each slot takes the nearest current
 * block. triggerFormationAssemblyWave stamps per-block morph timing so blocks travel from where
 * they are now. updateAmbientLoop starts or stops a per-player flight sound, and its suppliers
 * re-read the formation map each time they are polled. sampleLiquidSurface finds a fluid surface
 * near the owner's feet.
 */
package net.synenor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.synenor.config.SyneNorConfig;
import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionPalette;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BlockDominionRenderer {

    /**
     * Palette colours are copied into primitive fields when the burst is created, so the burst
     * keeps the colours it had at spawn.
     */
    private static final class WaveBurst {
        final int playerId;
        final Vec3 axis;
        final double maxRadius;
        final int duration;
        final long startTick;
        final long seed;
        final int pR, pG, pB, dR, dG, dB;

        WaveBurst(int playerId, Vec3 axis, double maxRadius, int duration, long startTick, BlockDominionPalette pal) {
            this.playerId = playerId;
            // An axis with squared length at or below 0.0001 has no stable direction, so straight
            // up is used in its place.
            this.axis = axis.lengthSqr() > 0.0001 ? axis.normalize() : new Vec3(0, 1, 0);
            this.maxRadius = maxRadius;
            this.duration = duration;
            this.startTick = startTick;
            // Deterministic seed per burst
            this.seed = startTick * 37L + (long) playerId * 13L;
            this.pR = pal.primaryR;
            this.pG = pal.primaryG;
            this.pB = pal.primaryB;
            this.dR = pal.darkR;
            this.dG = pal.darkG;
            this.dB = pal.darkB;
        }
    }

    private record LandingFlash(Vec3 pos, double maxRadius, long startTick, BlockDominionPalette palette,
            boolean meteor, int tier) {
    }

    /**
     * Keyed by the owning entity's id, which is the same id the sound-loop suppliers look up.
     */
    private static final Map<Integer, ClientFormation> FORMATIONS = new HashMap<>();
    private static final List<LandingFlash> LANDING_FLASHES = new ArrayList<>();
    private static final List<WaveBurst> WAVES = new ArrayList<>();

    /**
     * May be null, so each method that reads it checks it first.
     */
    private static ClientLevel world;

    private static void addWave(int playerId, Vec3 axis, double maxRadius, int duration, long now,
            BlockDominionPalette pal) {
        // Bursts are appended in time order, so removing index 0 drops the oldest once 16 are
        // stored.
        if (WAVES.size() >= 16) WAVES.remove(0);
        WAVES.add(new WaveBurst(playerId, axis, maxRadius, duration, now, pal));
    }

    private static void spawnSeismicUpheaval(Vec3 center, long now, BlockDominionPalette pal, boolean meteor, int tier) {
        if (world == null) return;
        // A meteor at tier 2 gives 6.4 + 4.4 = 10.8, stored as 12.42 after the 1.15 scale. A
        // non-meteor always gives 8.4, stored as 9.66.
        double maxR = meteor ? 6.4 + tier * 2.2 : 8.4;
        // At most 8 flashes are kept, and the oldest is evicted first.
        if (LANDING_FLASHES.size() >= 8) LANDING_FLASHES.remove(0);
        LANDING_FLASHES.add(new LandingFlash(center, maxR * 1.15, now, pal, meteor, tier));
    }

    private static void updateAmbientLoop(int pid, BlockDominionRules.Mode mode, ClientFormation f) {
        // The loop runs only during manual-mode flight with at least one block; any other state
        // stops it.
        if (mode == BlockDominionRules.Mode.MANUAL && f.flying && !f.blocks.isEmpty()) {
            BlockDominionSounds.ensureLoop(pid, BlockDominionSounds.FLIGHT_LOOP,
                    () -> {
                        if (world == null) return null;
                        Entity e = world.getEntity(pid);
                        return e == null ? null : e.position().add(0, 1.25, 0);
                    },
                    () -> {
                        ClientFormation cf = FORMATIONS.get(pid);
                        // Each supplier re-reads the map instead of capturing f, so it sees later
                        // mode, flight or cutscene changes and also the removal of the entry.
                        return cf != null && cf.mode == BlockDominionRules.Mode.MANUAL && cf.flying && !cf.hiddenInCutscene;
                    },
                    () -> {
                        ClientFormation cf = FORMATIONS.get(pid);
                        if (cf == null || !cf.flying || cf.hiddenInCutscene) return 0.0;
                        Entity e = world == null ? null : world.getEntity(pid);
                        double spd = e == null ? 0.0 : e.getDeltaMovement().length();
                        // At speed 1.0 while boosting this gives 0.44 + 0.20 = 0.64. At rest
                        // without boost the 0.0 is raised to the 0.04 floor.
                        return Mth.clamp(spd * 0.44 + (cf.boosting ? 0.20 : 0.0), 0.04, 0.90);
                    },
                    () -> {
                        ClientFormation cf = FORMATIONS.get(pid);
                        if (cf == null) return 1.0;
                        Entity e = world == null ? null : world.getEntity(pid);
                        double spd = e == null ? 0.0 : e.getDeltaMovement().length();
                        // At speed 1.0 while boosting this gives 0.84 + 0.24 + 0.14 = 1.22, inside
                        // the 0.82–1.38 range.
                        return Mth.clamp(0.84 + spd * 0.24 + (cf.boosting ? 0.14 : 0.0), 0.82, 1.38);
                    });
        } else {
            BlockDominionSounds.stopLoop(pid);
        }
    }

    /**
     * Turns yaw into a horizontal unit vector. Yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0).
     * Living entities use body rotation rather than head rotation.
     */
    private static Vec3 yawForward(Entity owner) {
        float yaw = owner instanceof LivingEntity living ? living.yBodyRot : owner.getYRot();
        float yawRad = (float) Math.toRadians(yaw);
        return new Vec3(-Mth.sin(yawRad), 0, Mth.cos(yawRad));
    }

    /**
     * rotLerp blends the previous and current yaw by tickDelta along the shorter arc, so going
     * from 350 to 10 passes through 0 instead of sweeping back through 180.
     */
    private static Vec3 liveBodyYawForward(Entity owner, float tickDelta) {
        float yaw = owner instanceof LivingEntity living
                ? Mth.rotLerp(tickDelta, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(tickDelta, owner.yRotO, owner.getYRot());
        float yawRad = (float) Math.toRadians(yaw);
        return new Vec3(-Mth.sin(yawRad), 0, Mth.cos(yawRad));
    }

    /**
     * Targets are computed at partial tick 1.0. Reordering blocks to the nearest slots keeps them
     * from crossing paths when the layout changes.
     */
    private static void reassignNearestSlots(ClientFormation f, Entity owner, long now) {
        int n = f.blocks.size();
        Vec3 chest = owner.position().add(0, 1.25, 0);
        Vec3 look = owner.getViewVector(1.0f);
        Vec3 yawFwd = yawForward(owner);
        // unfold rises from 0 to 1 over 8 ticks, so 4 ticks after the start it is 0.5. volley
        // rises the same way over 20 ticks.
        float unfold = Mth.clamp((now - f.unfoldStartTick) / 8.0f, 0.0f, 1.0f);
        float volley = Mth.clamp(f.volleyTicks / 20.0f, 0.0f, 1.0f);
        float wingPitchDeg = f.formation.isWings() ? BlockDominionPose.bodyPitchDegrees(owner.getId(), 1.0f) : 0.0f;
        float wingRollDeg = f.formation.isWings() ? BlockDominionPose.bodyRollDegrees(owner.getId(), 1.0f) : 0.0f;
        float wingAeroFrac = f.formation.isWings() ? BlockDominionPose.glideWeight(owner.getId(), 1.0f) : 0.0f;
        // The wing anchor drops from 1.25 to 0.95 above the feet as glide weight rises, so a
        // weight of 0.5 gives 1.10.
        Vec3 wingAnchor = owner.position().add(0, Mth.lerp(wingAeroFrac, 1.25, 0.95), 0);

        List<Vec3> current = new ArrayList<>(n);
        List<Vec3> targets = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            current.add(f.blocks.get(i).pos);
            // Branch order decides the pose. Meteor dive wins, then active hover, then other wings
            // unless perched. Everything else, including a perched wing formation, uses
            // chest-relative slot offsets.
            if (f.formation == BlockDominionBrain.FormationKind.METEOR_DIVE) {
                targets.add(wingAnchor.add(
                        BlockDominionBrain.meteorDivePose(i, n, now, yawFwd, wingPitchDeg, wingRollDeg).offset()));
            } else if (useActiveHoverBeats(f)) {
                targets.add(wingAnchor.add(
                        BlockDominionBrain.activeHoverWingPose(i, n, now, yawFwd, wingPitchDeg, wingRollDeg).offset()));
            } else if (f.formation.isWings() && !useSovereignPerch(f)) {
                targets.add(wingAnchor.add(BlockDominionBrain.wingPose(i, n, now, yawFwd,
                                f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST, wingPitchDeg, wingRollDeg,
                                wingAeroFrac).offset()));
            } else {
                targets.add(chest.add(BlockDominionBrain.slotOffset(f.formation, i, n, now, look, f.threatPrimary,
                        f.threatSecondary, unfold, volley)));
            }
        }
        // perm[slot] holds the index of the current block chosen for that slot.
        int[] perm = BlockDominionBrain.assignNearestSlots(current, targets);
        List<VisualBlock> reordered = new ArrayList<>(n);
        for (int slot = 0; slot < n; slot++) {
            int src = perm[slot];
            // An index outside 0..n-1 falls back to the block already at that slot.
            reordered.add(src >= 0 && src < n ? f.blocks.get(src) : f.blocks.get(slot));
        }
        // The list is refilled in place, so the list object held by f stays the same.
        f.blocks.clear();
        f.blocks.addAll(reordered);
    }

    private static void triggerFormationAssemblyWave(ClientFormation f, BlockDominionBrain.FormationKind prev, long now) {
        // True only when the config flag is on and exactly one of the old and new kinds is the
        // perch.
        boolean perchShift = SyneNorConfig.CLIENT.dominionWingPerch
                && (prev == BlockDominionBrain.FormationKind.SOVEREIGN_PERCH)
                        != (f.formation == BlockDominionBrain.FormationKind.SOVEREIGN_PERCH);

        // Switching between two wing kinds without a perch change, or between two stepping kinds,
        // leaves morphs already in progress untouched.
        if (prev.isWings() && f.formation.isWings() && !perchShift) return;
        if (prev.isStepping() && f.formation.isStepping()) return;
        int n = f.blocks.size();
        for (int i = 0; i < n; i++) {
            VisualBlock vb = f.blocks.get(i);
            // Each morph starts from the block's present position, so a change mid-morph continues
            // smoothly.
            vb.morphOrigin = vb.pos;
            vb.morphStartTick = now;
            vb.lockSparked = false;
            if (prev.isWings() && f.formation.isWings() && perchShift) {
                vb.morphDelay = 0;
                vb.morphDuration = 9;
                vb.morphArcLift = 0.14;
                vb.lockSparked = true;
            } else if (f.formation.isWings()) {
                // Delays are staggered across the list. With n = 10, block 9 gets 99 / 10 = 9, and
                // no delay exceeds 10.
                vb.morphDelay = Math.min(10, i * 11 / Math.max(1, n));
                vb.morphDuration = 7;
                vb.morphArcLift = 0.64;
            } else if (f.formation.isVolley()) {
                vb.morphDelay = Math.min(6, i * 7 / Math.max(1, n));
                vb.morphDuration = 7;
                vb.morphArcLift = 0.72;
            } else if (f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING) {
                // Railgun blocks 0–4 get delays 0, 0, 1, 1, 2; all later blocks get 2.
                vb.morphDelay = i < 5 ? i / 2 : 2;
                vb.morphDuration = 6;
                vb.morphArcLift = 0.36;
            } else if (f.formation.isShield()) {
                // Shield blocks alternate between delay 0 and delay 1.
                vb.morphDelay = i % 2;
                vb.morphDuration = 5;
                vb.morphArcLift = 0.24;
            } else if (f.formation.isStepping()) {
                vb.morphDelay = i < 7 ? i / 2 : 1;
                vb.morphDuration = 6;
                vb.morphArcLift = 0.30;
            } else {
                vb.morphDelay = Math.min(4, i * 5 / Math.max(1, n));
                vb.morphDuration = 7;
                vb.morphArcLift = 0.34;
            }
        }
    }

    // Y of a fluid surface at or just below the owner's feet, or NaN when there is none
    private static double sampleLiquidSurface(Entity owner) {
        if (world == null || owner == null) return Double.NaN;
        BlockPos feet = owner.blockPosition();
        // Only the feet block and the block below it are checked, the feet block first.
        for (BlockPos p : new BlockPos[]{feet, feet.below()}) {
            // A surface needs fluid in the block and no fluid directly above it.
            if (!world.getFluidState(p).isEmpty() && world.getFluidState(p.above()).isEmpty()) {
                // Fluid at y = 62 gives a surface of 62.96, which is returned only if the owner's
                // Y is between 61.75 and 63.61.
                double surf = p.getY() + 0.96;
                if (owner.getY() <= surf + 0.65 && owner.getY() >= p.getY() - 0.25) return surf;
            }
        }
        return Double.NaN;
    }

}
