/*
 * Keeps a per-player reserve of block states for the Block Dominion skill and moves blocks between
 * the world and that reserve. Blocks enter through single pickups or an area surge, and leave as
 * rapid manual shots or as a charged volley. A volley is laid out as queued shots with delays.
 * When terrain may not be modified, the reserve is filled with copied or conjured states and the
 * world is left untouched. Every entry point reads and writes the same PlayerState, and most of
 * them end with a sync call so clients see the new reserve and mode. The right-click flow needs
 * its calls in order: beginRightClick, then useTick on each tick of use, then releaseRightClick.
 */
package net.synenor.skill;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.config.SyneNorConfig;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side handling of skill 9 — Block Dominion: the block reserve, pickups, surges and volleys.
 */
public final class BlockDominionManager {

    private static final SoundEvent PICKUP_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor",
            "dominion_pickup"));
    private static final SoundEvent UNFOLD_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor",
            "dominion_unfold"));

    /**
     * One pending volley shot. The offsets are side, up and forward from the player, and
     * delayTicks is the tick on which it should fire; the release loops give it the value i / 2,
     * so shots leave in pairs.
     */
    private record QueuedShot(BlockState state, double sideOffset, double upOffset, double fwdOffset,
                              int delayTicks) {}

    /**
     * Player state keyed by UUID. Entry points use stateOf, while useTick and releaseRightClick
     * use a plain get, so those two do nothing for a player who has no entry yet.
     */
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();

    /**
     * Fills the reserve from blocks around the player and returns how many were added. It returns
     * 0 when blocked: outside MANUAL mode, while a volley is charging or queued, during the
     * 30-tick surge cooldown, or with a full reserve.
     */
    public static int triggerEarthenSurge(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return 0;
        PlayerState st = stateOf(player.getUUID());
        if (st.mode == BlockDominionRules.Mode.OFF) return 0;
        if (st.mode != BlockDominionRules.Mode.MANUAL || st.volleyCharging || !st.volleyQueue.isEmpty()) return 0;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        if (now - st.lastSurgeTick < 30L) return 0;
        int capacity = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        int room = capacity - st.reserve.size();
        if (room <= 0) return 0;
        // At most 24 per surge. For example, with a capacity of 32 and 20 blocks held, room is 12,
        // so wanted is 12.
        int wanted = Math.min(room, 24);
        BlockPos feet = player.blockPosition();
        BlockPos under1 = feet.below();
        BlockPos under2 = under1.below();
        // Wing flight counts as airborne even if onGround is true. Airborne players may lift the
        // blocks right under them.
        boolean airborne = st.wingFlying || !player.onGround();
        int r = 8;
        int minY = Math.max(world.getMinY(), feet.getY() - 6);
        int maxY = Math.min(world.getMaxY() + 1 - 1, feet.getY() + 6);

        if (!canModifyTerrain()) {
            List<BlockState> sampledPalette = new ArrayList<>();
            for (int dx = -r; dx <= r && sampledPalette.size() < wanted; dx += 2) for (int dz = -r; dz <= r && sampledPalette.size() < wanted; dz += 2) {
                // Only every second column is sampled, within a circle of radius 8. The column at
                // dx=6, dz=6 has 72 > 64, so it is skipped.
                if (dx * dx + dz * dz > r * r) continue; int bx = feet.getX() + dx, bz = feet.getZ() + dz;
                if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) continue;
                // Takes the highest exposed copyable block in each column, then moves on to the
                // next column.
                for (int y = maxY; y >= minY && sampledPalette.size() < wanted; y--) { BlockPos pos = new BlockPos(bx, y, bz); if (!isCopyableVisualBlock(world, pos) || !isExposedBlock(world, pos)) continue; sampledPalette.add(world.getBlockState(pos)); break; }
            }
            BlockState lastState = Blocks.STONE.defaultBlockState();
            for (int i = 0; i < wanted; i++) {
                // Cycles through the sampled states to fill all wanted slots. If nothing was
                // sampled, palette blocks are conjured instead, so this branch always adds exactly
                // wanted entries.
                BlockState bs = sampledPalette.isEmpty() ? conjurePaletteBlock(world, feet.below(), st.reserve.size() + i) : sampledPalette.get(i % sampledPalette.size()); st.reserve.add(bs); lastState = bs;
                if (i % 2 == 0) {
                    double ang = Math.PI * 2.0 * i / Math.max(1, wanted), rad = 2.0 + (i % 4) * 0.85; world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bs), player.getX()+Math.cos(ang)*rad, player.getY()+0.4, player.getZ()+Math.sin(ang)*rad, 5, 0.25,0.25,0.25, 0.14);
                }
            }
            // conjuredReserve marks that the reserve holds copies and not blocks taken from the
            // world.
            st.conjuredReserve = true; st.lastSurgeTick = now;
            SyneNorAdvancements.award(player, "use_9");
            Services.NETWORK.sendToNearby(world, player.position(), 24.0, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.48F, 11));
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.07F, 8));
            sync(player, st, 11, player.getX(), player.getY(), player.getZ(), Block.getId(lastState));
            return wanted;
        }
        List<BlockPos> candidates = new ArrayList<>();
        double maxDistSq = (r + 1.5) * (r + 1.5);
        // Scans every column within a horizontal radius of 8. Each column gives at most 3
        // candidates, found from the top down.
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            int h2 = dx * dx + dz * dz;
            if (h2 > r * r) continue;
            int bx = feet.getX() + dx, bz = feet.getZ() + dz;
            if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) continue;
            // On the ground, the blocks close under the player's feet are left in place.
            int colFound = 0;
            for (int y = maxY; y >= minY && colFound < 3; y--) {
                // h2 < 4 covers the 3x3 columns around the feet, where dx and dz are each in
                // -1..1, at or below foot level. The column at dx=2 has h2 = 4 and is still
                // scanned.
                if (!airborne && h2 < 4 && y <= feet.getY()) continue;
                BlockPos pos = new BlockPos(bx, y, bz);
                // The two blocks directly below the feet are never lifted, even when airborne.
                if (pos.equals(under1) || pos.equals(under2)) continue;
                // A 3D distance check: candidates must lie within 9.5 blocks of the feet, a
                // squared distance of 90.25.
                if (pos.distSqr(feet) > maxDistSq) continue;
                if (!canPickUpWorldBlock(world, pos) || !isExposedBlock(world, pos)) continue;
                candidates.add(pos); colFound++;
            }
        }
        if (candidates.isEmpty()) return 0;
        // Nearest first, so the blocks closest to the player are lifted before distant ones.
        candidates.sort(Comparator.comparingDouble(p -> p.distSqr(feet)));

        int lifted = 0;
        BlockState lastState = Blocks.STONE.defaultBlockState();
        for (BlockPos pos : candidates) {
            if (lifted >= wanted) break;
            BlockState state = world.getBlockState(pos);
            // Removes the block without item drops, because its state goes into the reserve. A
            // failed setBlock skips the block and leaves lifted unchanged.
            if (!world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS)) continue;
            st.reserve.add(state);
            lastState = state;
            lifted++;
            // Particles fire on every second lifted block only.
            if (lifted % 2 == 0) world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.25, 0.25, 0.25, 0.14);
        }
        // When nothing was lifted, the cooldown is not started and no effects are sent.
        if (lifted == 0) return 0;
        st.lastSurgeTick = now;
        SyneNorAdvancements.award(player, "use_9");
        Services.NETWORK.sendToNearby(world, player.position(), 24.0, new CinematicFxPayload(
            0, player.getX(), player.getY(), player.getZ(), 0.48F, 11));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
            1, player.getX(), player.getY(), player.getZ(), 1.07F, 8));
        sync(player, st, 11, player.getX(), player.getY(), player.getZ(), Block.getId(lastState));
        return lifted;
    }

    /** Cycles the mode; leaving manual mode drops the reserve. */
    public static void cycleMode(ServerPlayer player) {
        ServerLevel world = player.level();
        PlayerState st = stateOf(player.getUUID());
        BlockDominionRules.Mode previous = st.mode;
        BlockDominionRules.Mode next = previous.next();
        // Switching to OFF is always allowed. Switching to any other mode does nothing while skill
        // 9 is disabled in the config.
        if (next != BlockDominionRules.Mode.OFF && SyneNorConfig.SERVER.skillDisabled(9)) return;
        // Active volleys, flight, cages, pillars and movement flags are torn down before the mode
        // changes, so none of them carries over into the new mode.
        cancelVolleyInternal(player, st, false);
        stopWingFlightInternal(player, st, false);
        releaseAllCages(player, st, true);
        recallActivePillar(world, player, st, true);
        st.airStairsActive = false; st.liquidStrideActive = false;
        st.sovereignPerchActive = false; st.hoverIdleTicks = 0; st.rapidFiring = false;
        st.volleyQueue.clear(); st.recall = null;
        // The reserve is dropped only when leaving MANUAL. A move between other modes keeps it.
        if (previous == BlockDominionRules.Mode.MANUAL && next != BlockDominionRules.Mode.MANUAL) dropReserveSpiral(player, st, false);
        st.mode = next;
        st.stowed = !holdsBlockDominion(player);
        st.hiddenInCutscene = inCutscene(player);
        if (next == BlockDominionRules.Mode.MANUAL) SyneNorAdvancements.award(player, "use_9");
        else world.playSound(null, player.getX(), player.getY(), player.getZ(),
            UNFOLD_SFX, SoundSource.PLAYERS, 0.58F, 0.68F);
        // Event 5 on entering MANUAL, otherwise 0.
        sync(player, st, next == BlockDominionRules.Mode.MANUAL ? 5 : 0,
            player.getX(), player.getY() + 1.2, player.getZ(), 0);
    }

    /**
     * Checks that the position is in bounds and its chunk is loaded before reading the state. The
     * block's properties are then passed to BlockDominionRules.canPickUp, which decides.
     */
    private static boolean canPickUpWorldBlock(ServerLevel world, BlockPos pos) {
        if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) return false;
        BlockState state = world.getBlockState(pos);
        return BlockDominionRules.canPickUp(
            state.isAir(), !state.getFluidState().isEmpty(), state.hasBlockEntity(),
            state.getDestroySpeed(world, pos), SpatialDisplacementManager.isPositionDisplaced(world.dimension(), pos),
            state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER) || state.is(Blocks.DRAGON_EGG)
                || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.NETHER_PORTAL),
            state.isCollisionShapeFullBlock(world, pos),
            SyneNorConfig.SERVER.blockDominionAllowUnbreakable);
    }

    /**
     * Lifts the targeted block into the reserve. When terrain may not be modified, a copy of the
     * block (or a conjured palette block) is added instead. Holding the pickup also takes up to two
     * neighbouring blocks.
     */
    public static boolean tryPickUpBlock(ServerPlayer player, BlockPos pos) {
        PlayerState st = stateOf(player.getUUID());
        if (st.mode == BlockDominionRules.Mode.OFF) return false;
        if (st.mode != BlockDominionRules.Mode.MANUAL) return false;
        // No pickups while a volley is charging or queued.
        if (st.volleyCharging || !st.volleyQueue.isEmpty()) return false;
        int capacity = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        if (st.reserve.size() >= capacity) return false;
        ServerLevel world = player.level();
        // The target must lie within 7.5 blocks of the eyes, a squared distance of 56.25.
        if (pos == null || player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 56.25) return false;
        long now = world.getGameTime();
        // A pickup within 6 ticks of the last one counts as a held pickup and may take extra
        // blocks.
        boolean continuousHold = now - st.lastPickupTick <= 6L;

        if (!canModifyTerrain()) {
            if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) return false;
            BlockState clicked = world.getBlockState(pos);
            if (clicked.isAir()) return false;
            BlockState state = isCopyableVisualBlock(world, pos)
                ? clicked : conjurePaletteBlock(world, pos, st.reserve.size());
            st.reserve.add(state); st.conjuredReserve = true; st.lastPickupTick = now;
            if (continuousHold && st.reserve.size() < capacity) {
                int extra = 0;
                // In this branch neighbours are not range-checked; they only need to be copyable.
                for (BlockPos nb : new BlockPos[]{pos.north(), pos.south(), pos.east(), pos.west(), pos.above(), pos.north().east(), pos.south().west(), pos.below()}) {
                    if (extra >= 2 || st.reserve.size() >= capacity) break;
                    if (!isCopyableVisualBlock(world, nb)) continue; BlockState ns = world.getBlockState(nb);
                    st.reserve.add(ns); extra++;
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ns), nb.getX()+0.5, nb.getY()+0.5, nb.getZ()+0.5, 5, 0.2,0.2,0.2, 0.1);
                }
                // Pads with copies of the clicked state, so a held pickup adds up to two extras
                // whenever capacity allows.
                while (extra < 2 && st.reserve.size() < capacity) { st.reserve.add(state); extra++; }
            }
            SyneNorAdvancements.award(player, "use_9");
            double cx = pos.getX()+0.5, cy = pos.getY()+0.5, cz = pos.getZ()+0.5;
            world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), cx,cy,cz, 10, 0.25,0.25,0.25, 0.12);
            sync(player, st, 1, cx, cy, cz, Block.getId(state)); return true;
        }
        if (!canPickUpWorldBlock(world, pos)) return false;
        BlockState state = world.getBlockState(pos);
        // When the removal fails, the pickup fails and nothing is added.
        if (!world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS)) return false;
        st.reserve.add(state); st.lastPickupTick = now;
        int extra = 0;
        // A held pickup also lifts up to two neighbouring blocks within reach.
        if (continuousHold && st.reserve.size() < capacity)
            for (BlockPos nb : new BlockPos[]{pos.north(), pos.south(), pos.east(), pos.west(), pos.above(),
                pos.north().east(), pos.south().west(), pos.below()}) {
                if (extra >= 2 || st.reserve.size() >= capacity) break;
                // Neighbours may be a little farther than the target, up to 8.5 blocks (72.25
                // squared).
                if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(nb)) > 72.25) continue;
                if (!canPickUpWorldBlock(world, nb)) continue;
                BlockState ns = world.getBlockState(nb);
                if (!world.setBlock(nb, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS)) continue;
                st.reserve.add(ns); extra++;
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ns),
                    nb.getX() + 0.5, nb.getY() + 0.5, nb.getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.1);
            }
        SyneNorAdvancements.award(player, "use_9");
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
            cx, cy, cz, 12, 0.25, 0.25, 0.25, 0.12);
        sync(player, st, 1, cx, cy, cz, Block.getId(state));
        return true;
    }

    /**
     * Starts a right-click and returns true only when the caller should keep the use going. AUTO
     * mode fires one shot, and an empty reserve triggers a surge; both return false.
     */
    public static boolean beginRightClick(ServerPlayer player) {
        PlayerState st = stateOf(player.getUUID());
        if (st.mode == BlockDominionRules.Mode.OFF) return false;
        if (st.mode == BlockDominionRules.Mode.AUTO) { fireAutoSingle(player, st); return false; }
        if (st.reserve.isEmpty()) { triggerEarthenSurge(player); return false; }
        if (player.isShiftKeyDown()) {
            // Shift starts charging a volley, but only once the skill 9 cooldown is ready.
            if (!SkillCooldowns.ready(player, 9)) return false;
            st.volleyCharging = true; st.volleyChargeTicks = 0; st.volleyAerial = st.wingFlying;
            st.rapidFiring = false;
            sync(player, st, 0, player.getX(), player.getY()+1.2, player.getZ(), 0);
            return true;
        }
        st.volleyCharging = false; st.rapidFiring = true;
        // Rapid fire shoots once at once. nextRapidFireTick is then set to rapidFireInterval(1),
        // which useTick compares against the use-tick count that starts at 0.
        st.rapidShotsFired = 0; fireManualShot(player, st, 0);
        st.rapidShotsFired = 1; st.nextRapidFireTick = BlockDominionRules.rapidFireInterval(1);
        // Returns false if that first shot emptied the reserve.
        return !st.reserve.isEmpty();
    }

    /**
     * Runs on each tick of an item use. It either advances a volley charge or fires rapid shots;
     * outside MANUAL mode it stops the use.
     */
    public static void useTick(ServerPlayer player, int usedTicks) {
        PlayerState st = STATES.get(player.getUUID());
        if (st == null || st.mode != BlockDominionRules.Mode.MANUAL) { player.stopUsingItem(); return; }
        if (st.volleyCharging) {
            if (st.reserve.isEmpty()) { cancelVolleyInternal(player, st, true); player.stopUsingItem(); return; }
            st.volleyChargeTicks = usedTicks;
            ServerLevel world = player.level();
            // Charge cues play at tick 4 and tick 20.
            if (usedTicks == 4) {
                world.playSound(null, player.getX(), player.getY(), player.getZ(),
                    PICKUP_SFX, SoundSource.PLAYERS, 0.55F, 1.22F);
            } else if (usedTicks == 20) {
                world.playSound(null, player.getX(), player.getY(), player.getZ(),
                    PICKUP_SFX, SoundSource.PLAYERS, 0.75F, 1.48F);
            }
            // Pulses at ticks 0, 6, 12 and 18. At tick 12 the strength is 0.08 + 0.6 * 0.14 =
            // 0.164, and it stops growing at tick 20.
            if (usedTicks % 6 == 0 && usedTicks <= 20) {
                Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(),
                    0.08F + Math.min(1F, usedTicks / 20F) * 0.14F, 6));
            }
            if (usedTicks % 2 == 0) sync(player, st, 0, player.getX(), player.getY()+1.2, player.getZ(), 0);
            return;
        }
        if (st.rapidFiring) {
            if (st.reserve.isEmpty()) { st.rapidFiring = false; player.stopUsingItem(); return; }
            // After each shot the next one is scheduled relative to the current tick, using an
            // interval based on how many shots have fired so far.
            if (usedTicks >= st.nextRapidFireTick) {
                fireManualShot(player, st, st.rapidShotsFired);
                st.rapidShotsFired++;
                st.nextRapidFireTick = usedTicks + BlockDominionRules.rapidFireInterval(st.rapidShotsFired);
            }
        }
    }

    /**
     * Ends a right-click. Rapid fire just stops with one sync, while a charging volley is turned
     * into queued shots.
     */
    public static void releaseRightClick(ServerPlayer player) {
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        boolean wasRapid = st.rapidFiring; st.rapidFiring = false;
        if (!st.volleyCharging) {
            if (wasRapid) sync(player, st, 0, player.getX(), player.getY()+1.2, player.getZ(), 0);
            return;
        }
        int charged = st.volleyChargeTicks;
        // The volley is aerial if it started in flight or the player is flying now.
        boolean aerial = st.volleyAerial || st.wingFlying;
        st.volleyCharging = false; st.volleyChargeTicks = 0; st.volleyAerial = false;
        // The shot count depends on the charge ticks and the reserve size. A count of 0 or less
        // releases nothing and starts no cooldown.
        int fireCount = BlockDominionRules.volleyShotCount(charged, st.reserve.size());
        if (fireCount <= 0) { sync(player, st, 0, player.getX(), player.getY()+1.2, player.getZ(), 0); return; }
        int count = fireCount;
        // order gives the sequence in which snapshot slots are queued. Its index i sets the delay,
        // and slot sets the position.
        int[] order = BlockDominionRules.volleyReleaseOrder(count);
        // Takes the shots from the top of the reserve.
        List<BlockState> snapshot = new ArrayList<>(count);
        // Pops from the end of the reserve, so snapshot[0] is the most recently added block.
        for (int i = 0; i < count && !st.reserve.isEmpty(); i++) snapshot.add(st.reserve.remove(st.reserve.size() - 1));
        if (st.reserve.isEmpty()) st.conjuredReserve = false;
        st.volleyQueue.clear();
        st.volleySilenceLeft = 4;
        if (aerial) {
            // Aerial volleys are staged in rings above the player.
            for (int i = 0; i < order.length; i++) {
                // Slots are dealt round-robin into three rings. For a count of 7, ring 0 holds
                // slots 0, 3 and 6 (ringCount 3), ring 1 holds 1 and 4 (2), and ring 2 holds 2 and
                // 5 (2).
                int slot = order[i]; int ring = slot % 3, ringIdx = slot / 3;
                int ringCount = Math.max(1, (count + 2 - ring) / 3);
                double ang = Math.PI * 2.0 * ringIdx / ringCount;
                double r = 2.15 + ring * 1.45;
                st.volleyQueue.add(new QueuedShot(snapshot.get(slot), Math.cos(ang)*r,
                    2.6 + ring * 0.85, Math.sin(ang)*r*0.72 + 0.55, i / 2));
            }
            // With fewer than 6 blocks left after an aerial volley, safe fall lasts 80 ticks.
            if (st.reserve.size() < 6) st.safeFallUntil = player.level().getGameTime() + 80L;
        } else {
            // Grounded volleys fan out in one or two arcs in front of the player.
            int rows = count > 16 ? 2 : 1;
            for (int i = 0; i < order.length; i++) {
                int slot = order[i];
                // With two rows, even slots go to the near row and odd slots to the far row. A
                // count of 17 gives 9 and 8 columns.
                int row = rows == 2 ? slot % 2 : 0, col = rows == 2 ? slot / 2 : slot;
                int colCount = rows == 2 ? (row == 0 ? (count+1)/2 : count/2) : count;
                // Maps the column index to u in [-1, 1] and then to an angle across the fan. A
                // lone column sits at u = 0, straight ahead.
                double u = colCount <= 1 ? 0 : (double) col / (colCount - 1) * 2 - 1;
                double theta = u * 1.2252211349000193;
                double r = row == 0 ? 2.6 : 3.4;
                st.volleyQueue.add(new QueuedShot(snapshot.get(slot), Math.sin(theta)*r,
                    Math.cos(theta)*r*0.7 + 0.35, 0.8, i / 2));
            }
        }
        // Charge fraction over 20 ticks, limited to at least 0.25. For example, 10 ticks gives
        // 0.5, and 2 ticks gives 0.25.
        float chargeFrac = Mth.clamp(charged / 20F, 0.25F, 1F);
        // The cooldown scales with the charge but never drops below 10 ticks. A base of 40 at half
        // charge gives 20.
        SkillCooldowns.start(player, 9, Math.max(10, Math.round(SyneNorConfig.skillCooldownTicks(9, 1) * chargeFrac)));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
            1, player.getX(), player.getY(), player.getZ(), 1.0F + (aerial ? 0.14F : 0.1F) * chargeFrac, 10));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
            0, player.getX(), player.getY(), player.getZ(), (aerial ? 0.58F : 0.48F) * chargeFrac, 14));
        sync(player, st, aerial ? 12 : 4, player.getX(), player.getY()+1.2, player.getZ(), 0);
    }
}
