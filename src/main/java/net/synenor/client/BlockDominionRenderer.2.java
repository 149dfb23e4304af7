/*
 * Turns each per-player Block Dominion state packet into client-side visual state and one-off
 * effects. Each packet overwrites that player's ClientFormation from its flag bits and fields. It
 * then reconciles the formation's VisualBlock list against the packet's block-state ids and runs
 * the effects for the packet's event kind. Static maps and capped lists hold formations, cages,
 * pillars, tracers, meteor blasts, parries and step flashes between packets. receive calls reset()
 * whenever the client level is not the one last seen. Cages and pillars are opened by one event
 * kind and advanced or closed by later ones for the same player (and target). The volley-charge
 * and ambient sound loops are driven by comparing flags with the values from the previous packet.
 */
package net.synenor.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionPalette;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side entry points for the Block Dominion skill.
 */
public final class BlockDominionRenderer {

    // World-space render state
    private static final Map<Integer, ClientFormation> FORMATIONS = new HashMap<>();
    /**
     * Keyed by cageKey(casterId, targetId), so one caster can hold cages on several targets at
     * once; a second cage event for the same pair replaces the entry through put.
     */
    private static final Map<Long, ClientCage> ACTIVE_CAGES = new HashMap<>();
    /**
     * At most one pillar per player: a new pillar-start event overwrites the previous entry for
     * that player id.
     */
    private static final Map<Integer, ClientPillar> ACTIVE_PILLARS = new HashMap<>();
    /**
     * Each effect list is capped before adding: tracers and parries at 16, meteor blasts at 8,
     * step flashes at 18. When full, remove(0) drops the oldest entry, since entries are appended
     * in arrival order.
     */
    private static final List<MuzzleTracer> MUZZLE_TRACERS = new ArrayList<>();
    private static final List<MeteorBlast> METEOR_BLASTS = new ArrayList<>();
    private static final List<ParryBurst> PARRIES = new ArrayList<>();
    private static final List<StepFlash> STEP_FLASHES = new ArrayList<>();
    /**
     * The level all stored state belongs to; receive compares it by identity with the current
     * client level.
     */
    private static ClientLevel world;

    // ── Public API ────────────────────────────────────────────

    public static void receive(BlockDominionStatePayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        // A level change (including becoming null) calls reset() before any new state is stored,
        // so entries from the previous level are not mixed with the new one.
        if (current != world) {
            reset();
            world = current;
        }
        // With no level loaded, the packet is dropped after the reset.
        if (world == null) return;

        // Game time at receipt; every effect, morph and pickup created by this packet uses it as
        // its start tick.
        long now = world.getGameTime();
        BlockDominionRules.Mode mode = BlockDominionRules.Mode.byOrdinal(payload.mode());
        // Only OFF with an empty block list tears the player down, removing the formation and
        // pillar and stopping both sounds. Cages for this caster stay in ACTIVE_CAGES. OFF with
        // blocks still present continues normally.
        if (mode == BlockDominionRules.Mode.OFF && payload.blockStateIds().length == 0) {
            FORMATIONS.remove(payload.playerId());
            ACTIVE_PILLARS.remove(payload.playerId());
            BlockDominionSounds.stopLoop(payload.playerId());
            BlockDominionSounds.stopVolleyCharge(payload.playerId());
            return;
        }

        ClientFormation f = FORMATIONS.computeIfAbsent(payload.playerId(), k -> new ClientFormation());
        // Previous values are captured before the overwrite below so stow, volley and formation
        // transitions can be detected later in this call.
        boolean wasStowed = f.stowed;
        boolean wasVolley = f.volleyCharging;
        BlockDominionBrain.FormationKind prevFormation = f.formation;

        f.mode = mode;
        // Flag bits map as follows: 1 stowed, 2 volley charging, 4 hidden in cutscene, 8 flying,
        // 16 boosting, 32 air stairs, 64 rapid fire, 128 umbrella, 256 glide, 512 stair ascending,
        // 1024 liquid stride, 2048 sovereign perch, 4096 meteor diving, 8192 and 16384 meteor
        // tier.
        f.stowed = (payload.flags() & 1) != 0;
        f.volleyCharging = (payload.flags() & 2) != 0;
        f.hiddenInCutscene = (payload.flags() & 4) != 0;
        f.flying = (payload.flags() & 8) != 0;
        f.boosting = (payload.flags() & 16) != 0;
        f.glideMode = (payload.flags() & 256) != 0;
        f.airStairs = (payload.flags() & 32) != 0;
        f.stairAscending = (payload.flags() & 512) != 0;
        f.umbrella = (payload.flags() & 128) != 0;
        f.rapidFiring = (payload.flags() & 64) != 0;
        f.liquidStride = (payload.flags() & 1024) != 0;
        f.sovereignPerch = (payload.flags() & 2048) != 0;
        f.meteorDiving = (payload.flags() & 4096) != 0;
        // The highest tier bit wins. For example, flags 4096|8192 give tier 2, while 16384 gives 3
        // whatever else is set. 8192 without 4096 still gives 2, and diving with neither tier bit
        // gives 1.
        f.meteorTier = (payload.flags() & 16384) != 0 ? 3
                : (payload.flags() & 8192) != 0 ? 2
                : f.meteorDiving ? 1 : 0;
        f.volleyTicks = payload.volleyTicks();
        f.formation = BlockDominionBrain.FormationKind.byOrdinal(payload.formationKind());
        f.threatPrimary = new Vec3(payload.threat1X(), payload.threat1Y(), payload.threat1Z());
        f.threatSecondary = new Vec3(payload.threat2X(), payload.threat2Y(), payload.threat2Z());
        f.lastUpdateTick = now;

        // The owner may be out of the client's entity range. Its position is then taken from the
        // event coordinates, without the 1.25 chest offset.
        Entity owner = world.getEntity(payload.playerId());
        Vec3 ownerPos = owner != null
                ? owner.position().add(0, 1.25, 0)
                : new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
        Minecraft mc = Minecraft.getInstance();
        // Screen-space effects (shockwaves, impact frames, full-volume local sounds) below are
        // only triggered when this packet describes the viewing player.
        boolean isLocal = mc.player != null && mc.player.getId() == payload.playerId();

        // ids is the server's full current block multiset, not a delta. Order matters only for the
        // order in which new blocks are appended.
        int[] ids = payload.blockStateIds();
        int oldSize = f.blocks.size();
        // Reconcile current visuals with the authoritative permanent block multiset.
        // Removed blocks stay in removedBlocks so pillar/cage events can animate them.
        Map<Integer, Integer> targetCounts = new HashMap<>();
        // Counts per state id, e.g. ids [A, C] give {A:1, C:1}.
        for (int id : ids) {
            targetCounts.merge(id, 1, Integer::sum);
        }

        Map<Integer, Integer> keptCounts = new HashMap<>();
        List<VisualBlock> removedBlocks = new ArrayList<>();
        // Walking from the end lets remove(i) leave unvisited indices unshifted, and keeps the
        // later copies of a duplicated id. Example: blocks [A, A, B] with targets {A:1, C:1}: B is
        // removed, A at index 1 is kept, A at index 0 is removed. removedBlocks is then [B, A] and
        // blocks becomes [A].
        for (int i = f.blocks.size() - 1; i >= 0; i--) {
            int curId = Block.getId(f.blocks.get(i).state);
            int want = targetCounts.getOrDefault(curId, 0);
            int have = keptCounts.getOrDefault(curId, 0);
            if (have < want) {
                keptCounts.put(curId, have + 1);
            } else {
                // Removed blocks keep their current positions so cage, pillar and default events
                // below can launch visuals from where they were.
                removedBlocks.add(f.blocks.remove(i));
            }
        }

        List<BlockState> toAdd = new ArrayList<>();
        // Seeded with kept counts, so only the shortfall is added. In the example above, A is
        // already satisfied and only C is decoded and appended.
        Map<Integer, Integer> addedSoFar = new HashMap<>(keptCounts);
        for (int id : ids) {
            int have = addedSoFar.getOrDefault(id, 0);
            int want = targetCounts.getOrDefault(id, 0);
            if (have < want) {
                addedSoFar.put(id, have + 1);
                toAdd.add(decodeState(id));
            }
        }

        boolean isSurgeEvent = payload.eventKind() == 11;
        // Floored at 1 so the surge and delay formulas never divide by zero. They still
        // special-case a single block, since addedCount - 1 would be 0.
        int addedCount = Math.max(1, toAdd.size());
        for (int idx = 0; idx < toAdd.size(); idx++) {
            BlockState st = toAdd.get(idx);
            boolean isPickup = payload.eventKind() == 1 || isSurgeEvent;
            Vec3 spawnPos;
            if (isSurgeEvent) {
                // Surge blocks start on a spiral around the event point, with radius growing from
                // 2.2 to 5.6 across the batch and odd indices pushed out another 0.45. With 3
                // added: idx 0 gives radius 2.2, idx 1 gives 3.9 + 0.45 = 4.35, idx 2 gives 5.6.
                // The angle advances per index and drifts with game time.
                double frac = addedCount <= 1 ? 0.0 : idx / (double) (addedCount - 1);
                double ang = idx * 2.3999632 + now * 0.17;
                double rad = 2.2 + frac * 3.4 + (idx % 2) * 0.45;
                spawnPos = new Vec3(payload.eventX() + Math.cos(ang) * rad,
                        payload.eventY() - 0.18,
                        payload.eventZ() + Math.sin(ang) * rad);
            } else {
                spawnPos = isPickup
                        ? new Vec3(payload.eventX(), payload.eventY(), payload.eventZ())
                        : ownerPos;
            }
            // Surge blocks grow from nothing, pickups start near full size, and other additions
            // start small at the owner.
            float startScale = isSurgeEvent ? 0.0f : isPickup ? 0.94f : 0.25f;
            // Both size and idx grow with each add, so phases step by 2 × 1.37 per block. With 3
            // existing blocks: idx 0 gets 4.11, and idx 1 gets 6.85 mod 6.283 = 0.567.
            VisualBlock vb = new VisualBlock(st, spawnPos, startScale, ((f.blocks.size() + idx) * 1.37f) % 6.283f);
            if (isPickup) {
                vb.pickupOrigin = spawnPos;
                vb.pickupStartTick = now;
                vb.lockSparked = false;
                if (isSurgeEvent) {
                    vb.surgeTech = true;
                    // Integer stagger spreads surge arrivals over 15 ticks. With 4 blocks the
                    // delays are 0, 5, 10 and 15.
                    vb.pickupDelay = addedCount <= 1 ? 0 : idx * 15 / (addedCount - 1);
                    vb.pickupDuration = 10;
                } else {
                    vb.surgeTech = false;
                    vb.pickupDelay = 0;
                    vb.pickupDuration = 11;
                }
            }
            f.blocks.add(vb);
        }

        // Palette follows the carried block states whenever any remain. An emptied formation keeps
        // its previous palette after volley (4), orbital (12) or meteor (16) events, or if it
        // already had blocks before this packet. Gold is set only for a formation that was empty
        // and stays empty under any other event.
        if (!f.blocks.isEmpty()) {
            List<BlockState> states = new ArrayList<>(f.blocks.size());
            for (VisualBlock vb : f.blocks) states.add(vb.state);
            f.palette = BlockDominionPalette.resolveStates(states);
        } else if (payload.eventKind() != 4
                && payload.eventKind() != 12
                && payload.eventKind() != 16
                && oldSize == 0) {
            f.palette = BlockDominionPalette.SOVEREIGN_GOLD;
        }

        // Snapshot used by every effect in this call; effects that store it keep this palette even
        // if later packets change the formation's.
        BlockDominionPalette pal = f.palette;

        // Layout morph — fires when the formation shape changed
        if (prevFormation != f.formation && f.blocks.size() > 1 && owner != null) {
            reassignNearestSlots(f, owner, now);
            triggerFormationAssemblyWave(f, prevFormation, now);
        }

        switch (payload.eventKind()) {
            case 1 -> { // pickup
                Vec3 origin = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                DominionParticles.spawnRingBurst(origin, new Vec3(0, 1, 0), 0.55, 8, 0.14,
                        pal.primaryR, pal.primaryG, pal.primaryB, 3);
                BlockDominionSounds.play(origin, SoundEvents.DEEPSLATE_BREAK, 0.42f,
                        0.9f + Math.min(ids.length, 48) * 0.008f);
                BlockDominionSounds.play(origin, BlockDominionSounds.PICKUP, 0.5f,
                        0.94f + Math.min(ids.length, 48) * 0.008f);
            }
            case 2 -> { // parry
                // For parries the event coordinates carry a direction toward the threat, not a
                // position.
                Vec3 threatDir = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                if (PARRIES.size() >= 16) PARRIES.remove(0);
                PARRIES.add(new ParryBurst(payload.playerId(), threatDir,
                        decodeState(payload.eventBlockId()), now));
                Vec3 impactPt = ownerPos.add(threatDir.normalize().scale(1.35));
                DominionParticles.spawnRingBurst(impactPt, threatDir, 0.9, 22, 0.28,
                        pal.hotR, pal.hotG, pal.hotB, 3);
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.PARRY, 0.9f, 1.02f);
                BlockDominionSounds.play(ownerPos, SoundEvents.SHIELD_BLOCK.value(), 0.58f, 1.12f);
                if (isLocal) DominionPostFx.triggerShockwave(0.42f, 8, pal);
                // spread tech across shield
                triggerEdgeSpread(f, now, threatDir.normalize().scale(1.35), 4.6, 13.0, 1.0f);
            }
            case 3 -> { // volley shot
                Vec3 muzzle = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                // Without the owner entity the aim falls back to +Z.
                Vec3 aim = owner != null ? owner.getViewVector(1.0f).normalize() : new Vec3(0, 0, 1);
                if (MUZZLE_TRACERS.size() >= 16) MUZZLE_TRACERS.remove(0);
                MUZZLE_TRACERS.add(new MuzzleTracer(muzzle, aim, now, pal));
                BlockDominionSounds.play(muzzle, BlockDominionSounds.FIRE, 0.84f,
                        0.94f + (float) ((now % 5) * 0.04));
            }
            case 4, 12 -> { // basic volley or orbital barrage release
                // Orbital release aims the wave straight up and uses a larger radius, longer
                // shockwave and one more impact frame than the basic volley.
                boolean orbital = payload.eventKind() == 12;
                BlockDominionSounds.stopVolleyCharge(payload.playerId());
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.VOLLEY_RELEASE,
                        1.1f, orbital ? 0.88f : 1.0f);
                Vec3 aim = owner != null ? owner.getViewVector(1.0f) : new Vec3(0, 0, 1);
                addWave(payload.playerId(),
                        orbital ? new Vec3(0, 1, 0) : aim,
                        orbital ? 6.4 : 5.2, 14, now, pal);
                DominionParticles.spawnRingBurst(ownerPos.add(orbital ? new Vec3(0, 2.2, 0) : aim.scale(1.5)),
                        orbital ? new Vec3(0, 1, 0) : aim,
                        orbital ? 2.4 : 1.8, 34, 0.34,
                        pal.hotR, pal.hotG, pal.hotB, 3);
                if (isLocal) {
                    DominionPostFx.triggerShockwave(orbital ? 1.0f : 0.78f, orbital ? 16 : 12, pal);
                    // now & 0x3F folds game time into 0..63 as the value passed to
                    // triggerImpactFrame.
                    triggerImpactFrame(orbital ? 4 : 3, 1.0f, (int) (now & 0x3F), pal);
                }
            }
            case 5 -> { // unfold burst
                f.unfoldStartTick = now;
                addWave(payload.playerId(), new Vec3(0, 1, 0), 3.4, 14, now, pal);
                DominionParticles.spawnRingBurst(ownerPos, new Vec3(0, 1, 0), 1.4, 16, 0.18,
                        pal.primaryR, pal.primaryG, pal.primaryB, 3);
                if (isLocal) DominionPostFx.triggerShockwave(0.36f, 9, pal);
                // spread tech from center across whole body
                triggerEdgeSpread(f, now + 4, Vec3.ZERO, 4.4, 13.0, 0.72f);
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.UNFOLD, 0.7f, 1.05f);
            }
            case 7 -> { // fold into wings / takeoff
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();
                f.lastFlapSoundTick = now;
                addWave(payload.playerId(), new Vec3(0, 1, 0), 3.8, 12, now, pal);
                DominionParticles.spawnRingBurst(ownerPos, new Vec3(0, 1, 0), 1.6, 22, 0.24,
                        pal.primaryR, pal.primaryG, pal.primaryB, 3);
                if (isLocal) DominionPostFx.triggerShockwave(0.42f, 10, pal);
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.WING_FLAP, 0.78f, 0.98f);
                BlockDominionSounds.play(ownerPos, SoundEvents.WIND_CHARGE_BURST.value(), 0.52f, 1.05f);
            }
            case 8 -> { // landing / deck return
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();
                // Landing sound is suppressed while the formation is hidden for a cutscene.
                if (!f.hiddenInCutscene) {
                    BlockDominionSounds.play(ownerPos, BlockDominionSounds.UNFOLD, 0.45f, 0.82f);
                }
            }
            case 9 -> { // flight boost
                Vec3 aim = owner != null ? owner.getViewVector(1.0f) : new Vec3(0, 0, 1);
                addWave(payload.playerId(), aim, 4.2, 12, now, pal);
                DominionParticles.spawnRingBurst(ownerPos, aim, 1.5, 16, 0.30,
                        pal.hotR, pal.hotG, pal.hotB, 1);
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.FLIGHT_BOOST, 0.88f, 1.04f);
                if (isLocal) DominionPostFx.triggerShockwave(0.54f, 10, pal);
            }
            case 10 -> { // liquid step
                Vec3 stepPos = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                if (STEP_FLASHES.size() >= 18) STEP_FLASHES.remove(0);
                STEP_FLASHES.add(new StepFlash(stepPos, now, pal));
                BlockDominionSounds.play(stepPos, SoundEvents.DEEPSLATE_STEP, 0.58f,
                        0.96f + (float) ((now % 4) * 0.04));
                BlockDominionSounds.play(stepPos, BlockDominionSounds.STEP, 0.34f,
                        0.98f + (float) ((now % 4) * 0.04));
            }
            case 11 -> { // surge: blocks gathered from a ring around the event position
                Vec3 base = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                addWave(payload.playerId(), new Vec3(0, 1, 0), 7.8, 16, now, pal);
                DominionParticles.spawnRingBurst(base.add(0, 0.35, 0), new Vec3(0, 1, 0), 3.6, 42, 0.30,
                        pal.primaryR, pal.primaryG, pal.primaryB, 3);
                // Ten smoke puffs at 36-degree steps on a 2.6 radius ring, each drifting outward
                // and up.
                for (int s = 0; s < 10; s++) {
                    double a = Math.PI * 2.0 * s / 10.0;
                    Vec3 p = base.add(Math.cos(a) * 2.6, 0.25, Math.sin(a) * 2.6);
                    DominionParticles.spawnSmoke(p, new Vec3(Math.cos(a) * 0.08, 0.09, Math.sin(a) * 0.08),
                            0.72f, 18, pal.midR, pal.midG, pal.midB, 110);
                }
                if (isLocal) DominionPostFx.triggerShockwave(0.88f, 14, pal);
                triggerEdgeSpread(f, now + 12, Vec3.ZERO, 4.8, 14.0, 0.78f);
                BlockDominionSounds.play(base, BlockDominionSounds.SURGE, 1.05f, 0.96f);
            }
            case 13 -> { // hero landing impact
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();

                Vec3 landPos = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                BlockDominionPose.triggerHeroLanding(payload.playerId(), now);

                // Non-meteor upheaval: the flag is false and the tier is 0, using the formation
                // palette.
                spawnSeismicUpheaval(landPos, now, pal, false, 0);

                // Kick orbiting blocks outward from the landing point.
                for (VisualBlock vb : f.blocks) {
                    Vec3 out = vb.pos.subtract(landPos);
                    Vec3 horiz = new Vec3(out.x, 0, out.z);
                    // A block straight above or below the landing point has no horizontal
                    // direction and is kicked along +X. Each block gets 0.45 outward plus 0.18
                    // upward velocity.
                    Vec3 dir = horiz.lengthSqr() > 0.0001 ? horiz.normalize() : new Vec3(1, 0, 0);
                    vb.vel = dir.scale(0.45).add(0, 0.18, 0);
                }

                addWave(payload.playerId(), new Vec3(0, 1, 0), 6.8, 16, now, pal);
                DominionParticles.spawnRingBurst(landPos.add(0, 0.18, 0), new Vec3(0, 1, 0), 2.8, 44, 0.34,
                        pal.hotR, pal.hotG, pal.hotB, 3);
                for (int s = 0; s < 10; s++) {
                    double ang = Math.PI * 2.0 * s / 10.0;
                    DominionParticles.spawnSmoke(landPos.add(Math.cos(ang) * 2.1, 0.28, Math.sin(ang) * 2.1),
                            new Vec3(Math.cos(ang) * 0.14, 0.08, Math.sin(ang) * 0.14),
                            0.68f, 18, pal.midR, pal.midG, pal.midB, 115);
                }

                if (isLocal) DominionPostFx.triggerShockwave(0.68f, 12, pal);
                BlockDominionSounds.play(landPos, BlockDominionSounds.WING_FLAP, 0.95f, 0.66f);
                BlockDominionSounds.play(landPos, BlockDominionSounds.IMPACT, 0.88f, 0.80f);
            }
            case 14 -> { // Bullet cage
                Vec3 anchor = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                int targetId = payload.eventBlockId();
                List<BlockState> cageBlocks = new ArrayList<>(8);
                List<Vec3> launchOrigins = new ArrayList<>(8);
                // A cage always has 8 blocks. The blocks the server just removed from the
                // formation come first and launch from their current positions. Any shortfall
                // borrows states from the remaining formation, cycling by index, or deepslate
                // bricks if none remain. These extra blocks launch from an 8-point ring of radius
                // 1.8 around the owner.
                for (int i = 0; i < 8; i++) {
                    if (i < removedBlocks.size()) {
                        VisualBlock src = removedBlocks.get(i);
                        cageBlocks.add(src.state);
                        launchOrigins.add(src.pos);
                    } else {
                        BlockState bs = f.blocks.isEmpty()
                                ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                                : f.blocks.get(i % f.blocks.size()).state;
                        cageBlocks.add(bs);
                        double ang = Math.PI * 2.0 * i / 8.0;
                        launchOrigins.add(ownerPos.add(Math.cos(ang) * 1.8, 0.25, Math.sin(ang) * 1.8));
                    }
                }
                // The cage's angular offset follows the caster's yaw in radians, or 0.35 when the
                // caster is not loaded. Event 17 uses the same fallback.
                double yawOff = owner != null ? Math.toRadians(owner.getYRot()) : 0.35;
                ACTIVE_CAGES.put(cageKey(payload.playerId(), targetId),
                        new ClientCage(payload.playerId(), targetId, anchor, cageBlocks,
                                launchOrigins, now, pal, yawOff));
                DominionParticles.spawnRingBurst(anchor, new Vec3(0, 1, 0), 1.65, 28, 0.26,
                        pal.primaryR, pal.primaryG, pal.primaryB, 3);
                if (isLocal) DominionPostFx.triggerShockwave(0.42f, 9, pal);
                BlockDominionSounds.play(anchor, BlockDominionSounds.SHIELD_LOCK, 0.98f, 0.88f);
            }
            case 15 -> { // Bullet cage release
                int targetId = payload.eventBlockId();
                // Removing the cage ends its rendering. A monument is left only if an impale event
                // marked the victim as killed; spear directions are then reused from that event or
                // recomputed as 6 from the cage yaw.
                ClientCage old = ACTIVE_CAGES.remove(cageKey(payload.playerId(), targetId));
                if (old != null) {
                    Vec3 endPos = old.impalePos != null ? old.impalePos : old.anchor;
                    if (old.impaled && old.victimKilled) {
                        Vec3[] dirs = old.impaleDirs != null
                                ? old.impaleDirs
                                : BlockDominionBrain.cageSpearDirections(6, old.yawOffset);
                        spawnImpaledMonument(world, endPos, old.blocks, dirs, now, old.palette);
                    }
                    DominionParticles.spawnRingBurst(endPos, new Vec3(0, 1, 0), 1.35, 18, 0.20,
                            old.palette.primaryR, old.palette.primaryG, old.palette.primaryB, 3);
                }
            }
            case 16 -> { // Meteor crash impact, scaled by tier
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();
                Vec3 impactPos = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                // Tier arrives in eventBlockId and is clamped to 1..3, so out-of-range values
                // still produce an effect.
                int tier = Mth.clamp(payload.eventBlockId(), 1, 3);
                BlockDominionPose.triggerHeroLanding(payload.playerId(), now);
                spawnSeismicUpheaval(impactPos, now, BlockDominionPalette.INFERNO_OBSIDIAN, true, tier);

                // Kick grows with tier: tier 1 gives 0.93 outward and 0.38 up; tier 3 gives 1.49
                // outward and 0.66 up.
                double kickScale = 0.65 + tier * 0.28;
                for (VisualBlock vb : f.blocks) {
                    Vec3 out = vb.pos.subtract(impactPos);
                    Vec3 horiz = new Vec3(out.x, 0, out.z);
                    Vec3 dir = horiz.lengthSqr() > 0.0001 ? horiz.normalize() : new Vec3(1, 0, 0);
                    vb.vel = dir.scale(kickScale).add(0, 0.24 + tier * 0.14, 0);
                }

                if (METEOR_BLASTS.size() >= 8) METEOR_BLASTS.remove(0);
                METEOR_BLASTS.add(new MeteorBlast(impactPos, tier, now));
                // Two waves: an inferno-palette outer one and a formation-palette inner one. At
                // tier 2 they get radius 15.9 over 26 ticks and radius 9.3 over 18 ticks.
                addWave(payload.playerId(), new Vec3(0, 1, 0), 7.5 + tier * 4.2, 18 + tier * 4,
                        now, BlockDominionPalette.INFERNO_OBSIDIAN);
                addWave(payload.playerId(), new Vec3(0, 1, 0), 4.5 + tier * 2.4, 14 + tier * 2,
                        now, pal);
                DominionParticles.spawnRingBurst(impactPos.add(0, 0.25, 0), new Vec3(0, 1, 0), 2.8 + tier * 1.6,
                        36 * tier, 0.38 + tier * 0.12, 255, tier == 3 ? 82 : 128, tier == 3 ? 20 : 32, 1);
                DominionParticles.spawnRingBurst(impactPos.add(0, 0.20, 0), new Vec3(0, 1, 0), 2.2 + tier * 1.1,
                        24 * tier, 0.34 + tier * 0.08, 255, 238, 165, 3);
                // Smoke count is 8 per tier, spread evenly. Tier 3 gives 24 puffs on a 5.5 radius
                // ring.
                for (int s = 0; s < 8 * tier; s++) {
                    double ang = Math.PI * 2.0 * s / (8.0 * tier);
                    double r = 1.6 + tier * 1.3;
                    DominionParticles.spawnSmoke(impactPos.add(Math.cos(ang) * r, 0.35, Math.sin(ang) * r),
                            new Vec3(Math.cos(ang) * (0.14 + tier * 0.06), 0.12 + tier * 0.06,
                                    Math.sin(ang) * (0.14 + tier * 0.06)),
                            0.75f + tier * 0.32f, 22 + tier * 5, 255, tier == 3 ? 76 : 118, 24, 145);
                }

                if (isLocal) {
                    DominionPostFx.triggerShockwave(1.0f, 16 + tier * 4, BlockDominionPalette.INFERNO_OBSIDIAN);
                    triggerImpactFrame(2 + tier, 1.0f, (int) (now & 0x3F),
                            BlockDominionPalette.INFERNO_OBSIDIAN);
                    // The viewing player hears the crash through playLocalFull; others get
                    // positional sounds at the impact with higher volume. Pitch drops 0.10 per
                    // tier in both cases.
                    BlockDominionSounds.playLocalFull(BlockDominionSounds.METEOR_CATACLYSM, 1.15f + tier * 0.25f, 1.04f - tier * 0.10f);
                    BlockDominionSounds.playLocalFull(BlockDominionSounds.IMPACT, 0.95f + tier * 0.20f, 0.72f - tier * 0.05f);
                } else {
                    BlockDominionSounds.play(impactPos, BlockDominionSounds.METEOR_CATACLYSM, 1.5f + tier * 0.45f, 1.04f - tier * 0.10f);
                    BlockDominionSounds.play(impactPos, BlockDominionSounds.IMPACT, 1.2f + tier * 0.25f, 0.72f - tier * 0.05f);
                }
            }
            case 17 -> { // enemy impaled on a cage spear
                Vec3 hitPos = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                // eventBlockId packs the target id shifted left once with the killed flag in bit
                // 0. For example, 85 gives target 42, killed.
                int packed = payload.eventBlockId();
                int targetId = packed >>> 1;
                boolean killed = (packed & 1) != 0;
                ClientCage cage = ACTIVE_CAGES.get(cageKey(payload.playerId(), targetId));
                // Spear directions are computed even with no cage so the particles still fan out.
                Vec3[] dirs = BlockDominionBrain.cageSpearDirections(6,
                        cage != null ? cage.yawOffset : 0.35);
                if (cage != null) {
                    cage.impaled = true;
                    cage.impaleTick = now;
                    cage.victimKilled = killed;
                    cage.impalePos = hitPos;
                    cage.impaleDirs = dirs;
                }
                for (Vec3 d : dirs) {
                    DominionParticles.spawnRingBurst(hitPos.add(d.scale(1.1)), d, 0.92, 12, 0.36,
                            pal.hotR, pal.hotG, pal.hotB, 3);
                    DominionParticles.spawn(hitPos.add(d.scale(0.55)), d.scale(0.42),
                            0.24f, 14, 0.90, 0.0, pal.primaryR, pal.primaryG, pal.primaryB, 1);
                }
                // Killed with no known cage still leaves a monument, built from a single deepslate
                // brick state.
                if (killed && cage == null) {
                    spawnImpaledMonument(world, hitPos, List.of(Blocks.DEEPSLATE_BRICKS.defaultBlockState()), dirs, now, pal);
                }
                if (isLocal) {
                    DominionPostFx.triggerShockwave(0.86f, 15, pal);
                    triggerImpactFrame(2, 0.95f, (int) (now & 0x3F), pal);
                    BlockDominionSounds.playLocalFull(BlockDominionSounds.CAGE_IMPALE, 1.15f, 0.94f);
                } else {
                    BlockDominionSounds.play(hitPos, BlockDominionSounds.CAGE_IMPALE, 1.25f, 0.94f);
                }
            }
            case 18 -> { // one wing broken: refill its slots from the mirrored intact side
                // Only the sign of eventBlockId matters: negative selects side -1, anything else
                // side 1.
                int brokenSide = payload.eventBlockId() < 0 ? -1 : 1;
                int count = f.blocks.size();
                if (owner != null && count > 0) {
                    Vec3 yawFwd = yawForward(owner);
                    float wPitch = BlockDominionPose.bodyPitchDegrees(owner.getId(), 1.0f);
                    float wRoll = BlockDominionPose.bodyRollDegrees(owner.getId(), 1.0f);
                    float wAero = BlockDominionPose.glideWeight(owner.getId(), 1.0f);
                    Vec3 wingAnchor = owner.position().add(0, Mth.lerp(wAero, 1.25, 0.95), 0);
                    boolean boosted = f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST;
                    // With 12 or more blocks the first two are spine slots (side 0). The rest
                    // alternate sides by index offset: even offsets are -1, odd are 1.
                    int spineCount = count >= 12 ? 2 : 0;
                    int transferred = 0;
                    int totalTransfer = Math.max(1, (count - spineCount) / 2);
                    for (int i = 0; i < count; i++) {
                        VisualBlock vb = f.blocks.get(i);
                            int targetSide = i < spineCount ? 0 : ((((i - spineCount) & 1) == 0) ? -1 : 1);
                        if (targetSide == brokenSide) {
                            // Each broken-side block starts at the pose of its neighbour on the
                            // intact side: index i+1 for even offsets, i-1 for odd, clamped to the
                            // list. With 14 blocks, i = 2 (side -1) mirrors 3, and i = 3 (side 1)
                            // mirrors 2.
                            int mirrorIdx = ((i - spineCount) % 2 == 0) ? Math.min(count - 1, i + 1) : Math.max(spineCount, i - 1);
                            BlockDominionBrain.WingPose intactWp = BlockDominionBrain.wingPose(mirrorIdx, Math.max(count, mirrorIdx + 1),
                                    now, yawFwd, boosted, wPitch, wRoll, wAero);
                            Vec3 srcPos = wingAnchor.add(intactWp.offset());
                            vb.pos = srcPos;
                            vb.prevPos = srcPos;
                            vb.morphOrigin = srcPos;
                            vb.morphStartTick = now;
                            // Transfers are staggered across about 6 ticks. With 14 blocks,
                            // totalTransfer is 6 and delays run 0 to 5; the cap keeps delays at 6
                            // or below.
                            vb.morphDelay = Math.min(6, transferred * 6 / totalTransfer);
                            vb.morphDuration = 8;
                            vb.morphArcLift = 0.62;
                            vb.lockSparked = false;
                            transferred++;
                        } else {
                            // Intact-side and spine blocks only re-seat in place with a short, low
                            // arc, and are marked already sparked.
                            vb.morphOrigin = vb.pos;
                            vb.morphStartTick = now;
                            vb.morphDelay = 0;
                            vb.morphDuration = 6;
                            vb.morphArcLift = 0.14;
                            vb.lockSparked = true;
                        }
                    }
                    triggerEdgeSpread(f, now + 9, Vec3.ZERO, 5.6, 16.0, 0.92f);
                    BlockDominionSounds.play(ownerPos, BlockDominionSounds.SHIELD_LOCK, 0.56f, 1.26f);
                }
            }
            case 19 -> { // vertical pillar started
                // The pillar's maximum height in blocks arrives in eventBlockId and is floored at
                // 1.
                int maxH = Math.max(1, payload.eventBlockId());
                ClientPillar pillar = new ClientPillar(payload.playerId(), payload.eventX(),
                        payload.eventY(), payload.eventZ(), maxH, now, pal);
                // The pillar is built from the blocks the server just took. If none were removed,
                // it uses a single segment copied from the last formation block (or deepslate
                // bricks) starting at the owner.
                if (!removedBlocks.isEmpty()) {
                    for (VisualBlock src : removedBlocks) pillar.addSegment(src.state, src.pos, now);
                } else {
                    BlockState bs = f.blocks.isEmpty()
                            ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                            : f.blocks.get(f.blocks.size() - 1).state;
                    pillar.addSegment(bs, ownerPos, now);
                }
                ACTIVE_PILLARS.put(payload.playerId(), pillar);
                Vec3 base = new Vec3(pillar.baseX, pillar.baseY + 0.15, pillar.baseZ);
                DominionParticles.spawnRingBurst(base, new Vec3(0, 1, 0), 1.55, 22, 0.22,
                        pal.primaryR, pal.primaryG, pal.primaryB, 3);
                BlockDominionSounds.play(base, BlockDominionSounds.SHIELD_LOCK, 0.80f, 0.86f);
            }
            case 20 -> { // pillar growth stopped
                ClientPillar pillar = ACTIVE_PILLARS.get(payload.playerId());
                if (pillar != null) {
                    for (VisualBlock src : removedBlocks) pillar.addSegment(src.state, src.pos, now);
                    // Freeze at the server's height and flash the top.
                    pillar.rising = false;
                    // The server's stop height arrives in eventY, floored at 0.5. prevHeight is
                    // set equal so both stored heights agree at the freeze.
                    pillar.height = Math.max(0.5, payload.eventY());
                    pillar.prevHeight = pillar.height;
                    pillar.stoppedAtTick = now;
                    pillar.spreadStartTick = now;
                    Vec3 top = new Vec3(pillar.baseX, pillar.baseY + pillar.height, pillar.baseZ);
                    DominionParticles.spawnRingBurst(top, new Vec3(0, 1, 0), 1.35, 18, 0.20,
                            pillar.palette.hotR, pillar.palette.hotG, pillar.palette.hotB, 3);
                    BlockDominionSounds.play(top, BlockDominionSounds.SHIELD_LOCK, 0.68f, 1.18f);
                }
            }
            case 21 -> { // pillar released — returning blocks start spread along the pillar column
                ClientPillar old = ACTIVE_PILLARS.remove(payload.playerId());
                // With no stored pillar, a 2-block column is assumed whose base is 2 below the
                // event point.
                double baseX = old != null ? old.baseX : payload.eventX();
                double baseY = old != null ? old.baseY : payload.eventY() - 2.0;
                double baseZ = old != null ? old.baseZ : payload.eventZ();
                double h = old != null ? old.height : 2.0;
                // Returning blocks are the ones appended by this packet, at the end of the list.
                // With 5 returned and height 2, they start at 0.2, 0.6, 1.0, 1.4 and 1.8 above the
                // base.
                int startIdx = Math.max(0, f.blocks.size() - toAdd.size());
                int returned = Math.max(1, f.blocks.size() - startIdx);
                for (int i = startIdx; i < f.blocks.size(); i++) {
                    VisualBlock vb = f.blocks.get(i);
                    double frac = (i - startIdx + 0.5) / returned;
                    Vec3 segPos = new Vec3(baseX, baseY + frac * h, baseZ);
                    vb.pos = segPos;
                    vb.prevPos = segPos;
                    vb.pickupOrigin = segPos;
                    vb.pickupStartTick = now;
                    vb.pickupDelay = 0;
                    vb.pickupDuration = 8;
                    vb.surgeTech = false;
                }
                triggerEdgeSpread(f, now + 6, Vec3.ZERO, 5.2, 14.0, 0.82f);
            }
            default -> {
                // Blocks removed while a pillar is still rising join its column;
                // a positive eventBlockId means eventY carries the server's pillar top.
                ClientPillar pillar = ACTIVE_PILLARS.get(payload.playerId());
                // Only a rising pillar accepts new segments. Each removed block's start time is
                // offset by a further 0.35 ticks so the segments join one after another.
                if (pillar != null && pillar.rising) {
                    for (int ri = 0; ri < removedBlocks.size(); ri++) {
                        VisualBlock src = removedBlocks.get(ri);
                        pillar.addSegment(src.state, src.pos, now + ri * 0.35);
                    }
                    if (payload.eventBlockId() > 0) {
                        // The server top is turned into a height above the base, clamped to
                        // 0..maxBlocks, and can only raise the client height, never lower it.
                        double serverH = Mth.clamp(payload.eventY() - pillar.baseY,
                                0.0, pillar.maxBlocks);
                        pillar.height = Math.max(pillar.height, serverH);
                    }
                }
                // Unstowing triggers the unfold effect only on packets with no specific event
                // kind.
                if (wasStowed && !f.stowed) {
                    f.unfoldStartTick = now;
                    addWave(payload.playerId(), new Vec3(0, 1, 0), 3.3, 14, now, pal);
                    BlockDominionSounds.play(ownerPos, BlockDominionSounds.UNFOLD, 0.7f, 1.05f);
                }
            }
        }

        // Formation shield just activated — ignite the whole shell once.
        if (!prevFormation.isShield() && f.formation.isShield() && !f.blocks.isEmpty()) {
            f.shieldStartTick = now;
            triggerEdgeSpread(f, now + 4, f.threatPrimary.normalize().scale(1.4), 4.6, 15.0, 0.92f);
            BlockDominionSounds.play(ownerPos, BlockDominionSounds.SHIELD_LOCK, 0.72f,
                    f.formation == BlockDominionBrain.FormationKind.SHIELD_DOME ? 0.85f : 1.08f);
        }

        // Volley charge started or ended — start or stop the charge sound
        if (!wasVolley && f.volleyCharging) {
            triggerEdgeSpread(f, now + 4, Vec3.ZERO, 5.2, 15.0, 0.82f);
            int pid = payload.playerId();
            BlockDominionSounds.startVolleyCharge(pid, () -> {
                if (world == null) return null;
                Entity e = world.getEntity(pid);
                return e == null ? null : e.position().add(0, 1.3, 0);
            }, () -> {
                ClientFormation cf = FORMATIONS.get(pid);
                return cf != null && cf.volleyCharging && !cf.hiddenInCutscene;
            });
        } else if (wasVolley && !f.volleyCharging) {
            BlockDominionSounds.stopVolleyCharge(payload.playerId());
        }

        // Called on every packet that keeps the formation, so the ambient loop tracks the latest
        // mode and flags.
        updateAmbientLoop(payload.playerId(), mode, f);
    }

    // ── Data classes ──────────────────────────────────────────

    private static final class ParryBurst {
        final int playerId;
        final Vec3 direction;
        final BlockState state;
        final long startTick;
        /**
         * Direction is stored normalized so later rendering can use it as a unit vector.
         */
        ParryBurst(int playerId, Vec3 direction, BlockState state, long startTick) {
            this.playerId = playerId;
            // Fall back to +Z when the threat direction is degenerate.
            this.direction = direction.lengthSqr() > 0.0001 ? direction.normalize() : new Vec3(0, 0, 1);
            this.state = state;
            this.startTick = startTick;
        }
    }

    /**
     * Copies the primary and dark palette channels at creation, so the flash keeps its colours
     * even if the formation palette changes later.
     */
    private static final class StepFlash {
        final Vec3 pos;
        final long startTick;
        final int pR;
        final int pG;
        final int pB;
        final int dR;
        final int dG;
        final int dB;
        StepFlash(Vec3 pos, long startTick, BlockDominionPalette pal) {
            this.pos = pos;
            this.startTick = startTick;
            pR = pal.primaryR;
            pG = pal.primaryG;
            pB = pal.primaryB;
            dR = pal.darkR;
            dG = pal.darkG;
            dB = pal.darkB;
        }
    }

    /**
     * Created by the cage event; the impale fields are filled in later by the impale event and
     * read on release to decide whether to leave a monument.
     */
    private static final class ClientCage {
        final int casterId;
        final int targetId;
        final Vec3 anchor;
        final List<BlockState> blocks;
        final List<Vec3> launchOrigins;
        final long startTick;
        final BlockDominionPalette palette;
        final double yawOffset;
        boolean impaled;
        /**
         * Stays -1 until an impale event sets it to that event's game time.
         */
        long impaleTick = -1L;
        boolean victimKilled;
        Vec3 impalePos;
        Vec3[] impaleDirs;
        float bbWidth = 0.7f;
        float bbHeight = 1.8f;
        ClientCage(int casterId, int targetId, Vec3 anchor, List<BlockState> blocks,
                   List<Vec3> launchOrigins, long startTick, BlockDominionPalette palette,
                   double yawOffset) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.anchor = anchor;
            this.blocks = blocks;
            this.launchOrigins = launchOrigins;
            this.startTick = startTick;
            this.palette = palette;
            this.yawOffset = yawOffset;
        }
    }

    /**
     * Immutable effect snapshots; their start ticks are the receive time of the packet that
     * created them.
     */
    private record MuzzleTracer(Vec3 origin, Vec3 dir, long startTick, BlockDominionPalette palette) {}
    private record MeteorBlast(Vec3 pos, int tier, long startTick) {}
}
