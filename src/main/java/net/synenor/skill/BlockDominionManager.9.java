/*
 * Keeps a per-player reserve of blocks on the server and releases, recalls, finds and reports it.
 * On deactivation, dropReserveSpiral either turns the reserve into particles or lands each block
 * in a spiral around the player, using findDropLandingPos. It records each placed block in a
 * RecallSnapshot on the shared PlayerState, and tryRecallBlocks uses up that snapshot once.
 * findNearestAutoBlock scans nearby terrain for the closest block that can be picked up. sync
 * packs the player's state into a payload for clients within 96 blocks. castAsEntity fires block
 * projectiles for any living caster.
 */
package net.synenor.skill;
import java.util.ArrayList;
import java.util.List;

import net.synenor.config.SyneNorConfig;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class BlockDominionManager {
    /**
     * Both sounds use fixed identifiers; FIRE_SFX plays after castAsEntity spawns its projectiles,
     * and UNFOLD_SFX plays on both release paths of dropReserveSpiral.
     */
    private static final SoundEvent FIRE_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", "dominion_fire"));
    private static final SoundEvent UNFOLD_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", "dominion_unfold"));

    /** A block placed back into the world on deactivation, kept for a later recall. */
    private record DroppedBlock(BlockPos pos, BlockState state) {}

    private record RecallSnapshot(ResourceKey<Level> dimension, long deactivatedAtTick, boolean died, List<DroppedBlock> blocks) {}

    /**
     * Releases the carried reserve on deactivation. When terrain may be modified and
     * the reserve was not conjured, each block drops in a spiral around the player as
     * a falling block; otherwise the reserve disperses as block particles. A recall is
     * armed only for blocks actually placed back into the world, and never after death.
     */
    private static void dropReserveSpiral(ServerPlayer player, PlayerState st, boolean died) {
        ServerLevel world = player.level();
        int count = st.reserve.size();
        // An empty reserve only clears conjuredReserve and leaves any earlier recall snapshot
        // armed.
        if (count == 0) {
            st.conjuredReserve = false;
            return;
        }

        // Conjured reserves, or no terrain rights: disperse as particles.
        if (!canModifyTerrain() || st.conjuredReserve) {
            // At most 12 bursts, each using an evenly spaced reserve entry. For count 30, burst 5
            // uses index 5*30/12 = 12. The bursts sit at equal angles on a ring of radius 1.4.
            int bursts = Math.min(count, 12);
            for (int i = 0; i < bursts; i++) {
                BlockState bs = st.reserve.get(i * count / bursts);
                double ang = (Math.PI * 2.0 * i) / bursts;
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bs),
                        player.getX() + Math.cos(ang) * 1.4, player.getY() + 1.1, player.getZ() + Math.sin(ang) * 1.4,
                        5, 0.25, 0.25, 0.25, 0.12);
            }
            st.reserve.clear();
            st.conjuredReserve = false;
            // Clearing the recall means an older drop can no longer be pulled back after a
            // particle release.
            st.recall = null;
            world.playSound(null, player.getX(), player.getY(), player.getZ(), UNFOLD_SFX, SoundSource.PLAYERS, 0.72F, 0.78F);
            return;
        }

        // The offsets are indexed once per reserve entry, so the returned array must hold at least
        // count rows.
        int[][] offsets = BlockDominionRules.spiralDropOffsets(count);
        BlockPos origin = player.blockPosition();
        List<DroppedBlock> dropped = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BlockState blockState = st.reserve.get(i);
            int tx = origin.getX() + offsets[i][0];
            int tz = origin.getZ() + offsets[i][1];
            // A column in an unloaded chunk is skipped, and its block is lost when the reserve is
            // cleared below.
            if (!world.getChunkSource().hasChunk(tx >> 4, tz >> 4)) continue;
            BlockPos landingPos = findDropLandingPos(world, tx, tz, origin.getY());
            if (landingPos == null) continue;
            // Over liquid, the falling block may drop as an item and is not
            // tracked for recall.
            BlockState below = world.getBlockState(landingPos.below());
            BlockState atLanding = world.getBlockState(landingPos);
            boolean liquidColumn = !below.getFluidState().isEmpty() || !atLanding.getFluidState().isEmpty();
            // Stagger some blocks up so they tumble down at different heights.
            int dropHeight = 1 + (i % 3);
            int spawnY = landingPos.getY();
            for (int h = 1; h <= dropHeight; h++) {
                BlockPos candidate = landingPos.above(h);
                if (world.isInWorldBounds(candidate) && world.getBlockState(candidate).isAir()) {
                    spawnY = candidate.getY();
                } else {
                    break;
                }
            }
            BlockPos spawnPos = new BlockPos(tx, spawnY, tz);
            // The usual path spawns a falling block. If the spawn cell is not air, the state is
            // set straight into the landing cell, but only when that cell is air and not over
            // liquid.
            if (world.isInWorldBounds(spawnPos) && world.getBlockState(spawnPos).isAir()) {
                FallingBlockEntity falling = FallingBlockEntity.fall(world, spawnPos, blockState);
                // Blocks over liquid are set to drop as items and are left out of the recall list,
                // so recall never looks for them.
                falling.dropItem = liquidColumn;
                if (!liquidColumn) {
                    dropped.add(new DroppedBlock(landingPos, blockState));
                }
            } else if (!liquidColumn && world.isInWorldBounds(landingPos) && world.getBlockState(landingPos).isAir()) {
                world.setBlock(landingPos, blockState, 3);
                dropped.add(new DroppedBlock(landingPos, blockState));
            }
        }
        // The whole reserve is cleared, including entries skipped above for unloaded chunks or a
        // missing landing spot.
        st.reserve.clear();
        world.playSound(null, player.getX(), player.getY(), player.getZ(), UNFOLD_SFX, SoundSource.PLAYERS, 0.72F, 0.78F);
        // Recall is armed only after a normal deactivation that placed blocks
        // back into the world.
        if (died || dropped.isEmpty()) {
            st.recall = null;
        } else {
            st.recall = new RecallSnapshot(world.dimension(), world.getGameTime(), false, dropped);
        }
    }

    /**
     * Finds where a dropped block in column ({@code x},{@code z}) should rest, searching
     * a window around {@code refY}. If the start cell is not air, walks up to the first
     * air cell; then descends to the first cell with a non-air block beneath it, or to
     * the window floor. Returns null when no air is found above the start cell.
     */
    private static BlockPos findDropLandingPos(ServerLevel world, int x, int z, int refY) {
        // Search window around refY, clamped to the world height. For refY 64 in a tall enough
        // world, minY is 48, maxY is 70 and the search starts at 66.
        int minY = Math.max(world.getMinY() + 1, refY - 16);
        int maxY = Math.min(world.getMaxY() + 1 - 2, refY + 6);
        int startY = Mth.clamp(refY + 2, minY, maxY);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, startY, z);
        // A solid start cell means the column is buried here. The search climbs to the first air
        // cell, or returns null if none exists up to maxY.
        if (!world.getBlockState(cursor).isAir()) {
            boolean foundAir = false;
            for (int y = startY + 1; y <= maxY; y++) {
                cursor.set(x, y, z);
                if (world.getBlockState(cursor).isAir()) {
                    startY = y;
                    foundAir = true;
                    break;
                }
            }
            if (!foundAir) {
                return null;
            }
        }
        // The search descends from air until the cell below is solid. With solid ground at 63 and
        // air from 64 to 66, it returns y 64.
        for (int y = startY; y >= minY; y--) {
            cursor.set(x, y - 1, z);
            BlockState below = world.getBlockState(cursor);
            if (!below.isAir()) {
                return new BlockPos(x, y, z);
            }
        }
        // No support inside the window, so the block rests on the window floor.
        return new BlockPos(x, minY, z);
    }

    /**
     * Picks the blocks of the last drop back into the reserve, up to capacity, if the
     * recall window still allows it. Only blocks still matching the dropped state are
     * reclaimed. Returns the number of blocks recalled.
     */
    private static int tryRecallBlocks(ServerPlayer player, PlayerState st) {
        RecallSnapshot snap = st.recall;
        // The snapshot is used up before any check, so a failed or partial recall also disarms it.
        st.recall = null;
        if (snap == null || !canModifyTerrain()) {
            return 0;
        }
        ServerLevel world = player.level();
        // Recall only applies in the dimension where the drop happened.
        if (!snap.dimension().equals(world.dimension())) {
            return 0;
        }
        if (!BlockDominionRules.canRecall(
                world.getGameTime(),
                snap.deactivatedAtTick(),
                snap.died())) {
            return 0;
        }
        // Recall stops once the reserve reaches the clamped capacity. Blocks still left in the
        // world cannot be recalled again, because the snapshot is already gone.
        int capacity = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        int recalled = 0;
        for (DroppedBlock entry : snap.blocks()) {
            if (st.reserve.size() >= capacity) break;
            BlockPos pos = entry.pos();
            if (!world.hasChunkAt(pos) || !world.isInWorldBounds(pos)) continue;
            BlockState current = world.getBlockState(pos);
            // A position counts only if it still holds exactly the dropped state, passes the
            // pickup check and is actually cleared to air. Replaced or changed blocks are skipped.
            if (current.equals(entry.state()) && canPickUpWorldBlock(world, pos)
                    && world.setBlock(pos, Blocks.AIR.defaultBlockState(), 35)) {
                st.reserve.add(current);
                recalled++;
                world.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, current),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        6, 0.2, 0.2, 0.2, 0.08);
            }
        }
        return recalled;
    }

    /**
     * Returns the nearest block that can be picked up within {@code radius} horizontally
     * and a small vertical band around the player. Skips unloaded chunks and the two
     * blocks under the player's feet; blocks farther than two blocks away need air
     * directly above them.
     */
    private static BlockPos findNearestAutoBlock(
            ServerLevel world,
            ServerPlayer player,
            int radius
    ) {
        BlockPos feet = player.blockPosition();
        BlockPos underFeet = feet.below();
        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;

        // The vertical band runs from three below the feet to four above, limited to the world's
        // height range.
        int minY = Math.max(world.getMinY(), feet.getY() - 3);
        int maxY = Math.min(world.getMaxY() + 1 - 1, feet.getY() + 4);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int horizSq = dx * dx + dz * dz;
                // Columns outside the horizontal circle of the radius are skipped, which gives a
                // disc instead of a square.
                if (horizSq > radius * radius) continue;
                int x = feet.getX() + dx;
                int z = feet.getZ() + dz;
                if (!world.getChunkSource().hasChunk(x >> 4, z >> 4)) continue;
                // Distance is checked before the costlier pickup test, so a position no closer
                // than the current best is skipped early. On equal distance, the first position
                // found wins.
                for (int y = maxY; y >= minY; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // The two cells under the feet are never chosen, so the player's own footing
                    // is never picked.
                    if (pos.equals(underFeet) || pos.equals(underFeet.below())) continue;
                    double d2 = pos.distSqr(feet);
                    if (d2 >= bestDistSq) continue;
                    if (!canPickUpWorldBlock(world, pos)) continue;
                    BlockState above = world.getBlockState(pos.above());
                    // distSqr above 4 means more than two blocks away. Such candidates must have
                    // air on top, while closer blocks may be covered.
                    if (!above.isAir() && d2 > 4.0) {
                        continue;
                    }
                    best = pos;
                    bestDistSq = d2;
                }
            }
        }
        return best;
    }

    /**
     * Marks the heartbeat tick, packs the state flags and reserve block ids, and broadcasts them
     * with an optional event position and block id to clients within 96 blocks.
     */
    private static void sync(
            ServerPlayer player,
            PlayerState st,
            int eventKind,
            double ex,
            double ey,
            double ez,
            int eventBlockId
    ) {
        ServerLevel world = player.level();
        st.lastHeartbeatTick = world.getGameTime();
        // Each flag uses a fixed bit. Meteor tier 2 sets 8192, and tier 3 sets both 8192 and
        // 16384. Bit 32768 is set when auto defense is off.
        int flags = (st.stowed ? 1 : 0)
                | (st.volleyCharging ? 2 : 0)
                | (st.hiddenInCutscene ? 4 : 0)
                | (st.wingFlying ? 8 : 0)
                | (st.wingBoosting ? 16 : 0)
                | (st.airStairsActive ? 32 : 0)
                | (st.rapidFiring ? 64 : 0)
                | (st.rainingOverhead ? 128 : 0)
                | (st.wingGlideMode ? 256 : 0)
                | (st.stairAscending ? 512 : 0)
                | (st.liquidStrideActive ? 1024 : 0)
                | (st.sovereignPerchActive ? 2048 : 0)
                | (st.meteorDiveActive ? 4096 : 0)
                | (st.meteorDiveTier >= 2 ? 8192 : 0)
                | (st.meteorDiveTier >= 3 ? 16384 : 0)
                | (!isAutoDefenseEnabled(player) ? 32768 : 0);
        // Each reserve state goes out as its numeric block-state id, in reserve order.
        int[] ids = new int[st.reserve.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Block.getId(st.reserve.get(i));
        }
        // A volley charging while not stowed shows ORBITAL_METEOR when wing flying and VOLLEY_FAN
        // otherwise. Otherwise manual mode shows the stored formation and every other mode shows
        // IDLE.
        BlockDominionBrain.FormationKind form = st.volleyCharging && !st.stowed
                ? (st.wingFlying ? BlockDominionBrain.FormationKind.ORBITAL_METEOR : BlockDominionBrain.FormationKind.VOLLEY_FAN)
                : (st.mode == BlockDominionRules.Mode.MANUAL ? st.formation : BlockDominionBrain.FormationKind.IDLE);
        // Mode and formation are sent as enum ordinals, so reordering either enum changes the
        // values clients receive.
        BlockDominionStatePayload payload = new BlockDominionStatePayload(
                player.getId(),
                st.mode.ordinal(),
                flags,
                st.volleyChargeTicks,
                form.ordinal(),
                (float) st.threatPrimary.x,
                (float) st.threatPrimary.y,
                (float) st.threatPrimary.z,
                (float) st.threatSecondary.x,
                (float) st.threatSecondary.y,
                (float) st.threatSecondary.z,
                ids,
                eventKind,
                ex,
                ey,
                ez,
                eventBlockId
        );
        Services.NETWORK.sendToNearby(world, player.position(), 96.0, payload);
    }

    /**
     * Fires dominion block projectiles from a living caster toward a target point:
     * one for {@code subAction} 1, otherwise a fan of five. Returns {@code false}
     * when any argument is null.
     */
    public static boolean castAsEntity(
            ServerLevel world,
            LivingEntity caster,
            Vec3 targetPos,
            int subAction
    ) {
        // Terrain damage is allowed by default.
        return castAsEntity(world, caster, targetPos, subAction, true);
    }

    /**
     * Spawns one projectile for subAction 1 and five otherwise, with optional terrain damage. It
     * returns false only when world, caster or target is null.
     */
    public static boolean castAsEntity(
            ServerLevel world,
            LivingEntity caster,
            Vec3 targetPos,
            int subAction,
            boolean allowTerrainDamage
    ) {
        if (world == null || caster == null || targetPos == null) {
            return false;
        }
        Vec3 eye = caster.getEyePosition();
        Vec3 delta = targetPos.subtract(eye);
        // If the target nearly coincides with the eye, the caster's look direction is used. The
        // right vector comes from crossing with up. It falls back to +X when aiming straight up or
        // down, where the cross product is near zero.
        Vec3 dir = delta.lengthSqr() < 1.0E-4D
                ? caster.getLookAngle().normalize()
                : delta.normalize();
        Vec3 right = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-4D) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        // The block under the caster leads the palette. Air or fluid there is replaced by
        // deepslate.
        BlockState sampled = world.getBlockState(caster.blockPosition().below());
        if (sampled.isAir() || !sampled.getFluidState().isEmpty()) {
            sampled = Blocks.DEEPSLATE.defaultBlockState();
        }
        BlockState[] palette = new BlockState[] {
                sampled,
                Blocks.STONE.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState()
        };
        boolean single = subAction == 1;
        int count = single ? 1 : 5;
        double speed = single ? 3.2 : 3.6;
        for (int i = 0; i < count; i++) {
            // For the five-shot fan, spread runs -1.8, -0.9, 0, 0.9, 1.8 and lift runs 0.9, 0.65,
            // 0.4, 0.65, 0.9, so the outer shots start higher.
            double spread = count == 1 ? 0.0 : (i - (count - 1) * 0.5) * 0.9;
            double lift = count == 1 ? 0.2 : 0.4 + Math.abs(i - 2) * 0.25;
            Vec3 spawn = eye.add(dir.scale(1.6))
                    .add(right.scale(spread))
                    .add(0.0, lift, 0.0);
            Vec3 aim = targetPos.subtract(spawn);
            // Each shot aims from its own spawn point toward the target, so the fan converges
            // there.
            Vec3 shotDir = aim.lengthSqr() < 1.0E-4D ? dir : aim.normalize();
            DominionBlockProjectileEntity proj = new DominionBlockProjectileEntity(
                    world,
                    caster,
                    palette[i % palette.length],
                    !single
            );
            proj.setAllowTerrainDamage(allowTerrainDamage);
            proj.setPos(spawn.x, spawn.y, spawn.z);
            proj.setDeltaMovement(shotDir.scale(speed));
            world.addFreshEntity(proj);
        }
        // The single shot plays at a higher pitch than the fan.
        world.playSound(null, caster.getX(), caster.getY(), caster.getZ(), FIRE_SFX, SoundSource.PLAYERS, 1.0F, single ? 1.15F : 0.9F);
        return true;
    }
}
