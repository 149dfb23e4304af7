/*
 * Runs the server side of the wand's skill mode 9: it routes client input packets to per-player
 * handlers, raises and recalls a pillar built from reserve blocks, stops element flight, releases
 * cutscenes and steps an outward ring wave that displaces surface blocks. Per-player data lives in
 * a PlayerState held in STATES by UUID, and handlers return early when a player has none. Pillar
 * start, stop and recall move blocks between PlayerState.reserve and ActivePillar.blocks, and each
 * change ends with a sync call whose event number lets the client mirror it. The wave advances one
 * ring per advanceSeismicWave call until that call reports completion.
 */
package net.synenor.skill;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.BlockDominionInputPayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.synenor.spatial.DisplacedBlockRecord;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BlockDominionManager {

    /** 两次启动垂直阵之间的最短间隔 (tick)。 */
    private static final long PILLAR_INTERVAL_TICKS = 14L;
    /**
     * Plays when a pillar starts, quieter than the deepslate place sound that accompanies it.
     */
    private static final SoundEvent IMPACT_SFX = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("synenor", "dominion_impact"));
    /**
     * Plays on jump-off and on recall, pitched above normal at 1.24 and 1.18.
     */
    private static final SoundEvent UNFOLD_SFX = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("synenor", "dominion_unfold"));

    /* ===================================================================
     *  垂直阵: 由后备方块组成的柱体状态。
     * =================================================================== */

    private static final class ActivePillar {
        /**
         * Block states in this pillar; a start adds exactly one from the reserve, and a recall
         * copies them back in list order.
         */
        final List<BlockState> blocks = new ArrayList<>();
        /**
         * Dimension where the pillar started; jumpOffSkyPillar drops the pillar when the player is
         * in another one.
         */
        final ResourceKey<Level> dimension;
        /**
         * Player position at start; height is measured upward from baseY.
         */
        final double baseX;
        final double baseY;
        final double baseZ;
        /**
         * Limit from pillarMaxHeight for the reserve size at start; the start sync also sends it
         * to the client.
         */
        final int maxBlocks;
        final long startTick;
        /**
         * Current top above baseY; stopSkyPillar may lower it to the player's height but never
         * raise it.
         */
        double height;
        /**
         * True from creation until stopSkyPillar; toggleSkyPillar stops a rising pillar and
         * recalls a stopped one.
         */
        boolean rising = true;
        /**
         * -1 while rising, otherwise the game time of the stop.
         */
        long stoppedAtTick = -1L;
        /**
         * Only jumpOffSkyPillar writes it here, raising it to at least 4.
         */
        int awayTicks;

        ActivePillar(ResourceKey<Level> dimension,
                     double baseX, double baseY, double baseZ, int maxBlocks, long startTick) {
            this.dimension = dimension;
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
            this.maxBlocks = maxBlocks;
            this.startTick = startTick;
            this.height = 0.0;
        }
    }


    /** 地震冲击: 外向环形波逐圈扫描地表, 把地表柱体抬起为位移方块。 */
    private static final class SeismicWave {
        final ResourceKey<Level> dimension;
        final Vec3 center;
        /**
         * Also the starting ring radius; columns closer than this are never lifted.
         */
        final double minRadius;
        final double maxRadius;
        /**
         * Ring growth in blocks per advance call.
         */
        final double waveSpeed;
        /**
         * Scales both the lift and the outward push.
         */
        final double strength;
        final int maxBlocks;
        /**
         * Packed column keys already handled, so a column is lifted at most once even where bands
         * overlap.
         */
        final Set<Long> visitedCols = new HashSet<>();
        double currentRadius;
        /**
         * Blocks lifted so far across all calls; loops stop when it reaches maxBlocks.
         */
        int displacedCount;

        SeismicWave(ResourceKey<Level> dimension,
                    Vec3 center, double minRadius, double maxRadius, double waveSpeed,
                    double strength, int maxBlocks) {
            this.dimension = dimension;
            this.center = center;
            this.minRadius = minRadius;
            this.maxRadius = maxRadius;
            this.waveSpeed = waveSpeed;
            this.strength = strength;
            this.maxBlocks = maxBlocks;
            this.currentRadius = minRadius;
        }
    }

    /**
     * Per-player skill state keyed by UUID, in a concurrent map so access from several threads
     * cannot corrupt it.
     */
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();
    /**
     * Caster UUID read by isSelfDamage; because it is thread-local, a value set on one thread is
     * invisible to others.
     */
    private static final ThreadLocal<UUID> SELF_DAMAGE_CASTER = new ThreadLocal<>();

    /**
     * Widens the ring by waveSpeed, capped at maxRadius, and lifts each column whose horizontal
     * distance first lands in the new band; returns true once the ring hits maxRadius or the block
     * budget is spent, telling the caller to stop stepping.
     */
    private static boolean advanceSeismicWave(ServerLevel world, SeismicWave wave, UUID ownerUuid) {
        double prevR = wave.currentRadius;
        double nextR = Math.min(wave.maxRadius, prevR + wave.waveSpeed);
        wave.currentRadius = nextR;
        int cx = Mth.floor(wave.center.x);
        int cz = Mth.floor(wave.center.z);
        // The scan square is one block wider than the ring, e.g. nextR 3.5 scans dx and dz from -5
        // to 5.
        int scanR = Mth.ceil(nextR) + 1;
        int minY = world.getMinY() + 1;
        int maxY = world.getMaxY() + 1 - 1;
        for (int dx = -scanR; dx <= scanR && wave.displacedCount < wave.maxBlocks; dx++) {
            for (int dz = -scanR; dz <= scanR && wave.displacedCount < wave.maxBlocks; dz++) {
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist < wave.minRadius) continue;
                // 每柱只由第一次进入波环的那个 tick 触发。
                if (dist < prevR - 0.15 || dist > nextR) continue;
                int bx = cx + dx;
                int bz = cz + dz;
                // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z
                // from sign-extending over x, e.g. bx 3, bz -1 gives 0x00000003FFFFFFFF.
                long colKey = (((long) bx) << 32) | (bz & 0xffffffffL);
                // A column is marked visited before the chunk and surface checks, so a column
                // skipped below is never retried by later rings.
                if (!wave.visitedCols.add(colKey)) continue;
                // Columns in unloaded chunks are skipped; chunk coordinates are block coordinates
                // shifted right by 4.
                if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) continue;

                // The surface is searched only from 5 above to 7 below the wave center's Y, so
                // terrain far from that height stays put.
                int groundY = findLocalSurfaceY(world, bx, bz, Mth.floor(wave.center.y), 5, 7);
                if (groundY == Integer.MIN_VALUE) continue;
                // Extends the column up through at most 6 consecutive non-air, non-fluid blocks
                // above the ground, stopping at the first air or fluid.
                int topY = groundY;
                int maxTreeY = Math.min(maxY, groundY + 6);
                for (int y = groundY + 1; y <= maxTreeY; y++) {
                    BlockPos p = new BlockPos(bx, y, bz);
                    BlockState aboveSt = world.getBlockState(p);
                    if (aboveSt.isAir() || !aboveSt.getFluidState().isEmpty()) break;
                    topY = y;
                }
                // One block below the surface is lifted too, unless that falls under the world
                // floor margin.
                int botY = Math.max(minY, groundY - 1);
                if (topY < botY) continue;

                // Runs from 0 at minRadius to 1 at maxRadius; the divisor is at least 1, so a tiny
                // span cannot blow it up.
                double radialFrac = Mth.clamp((dist - wave.minRadius) / Math.max(1.0, wave.maxRadius - wave.minRadius), 0.0, 1.0);
                // 放射向外 + 角向纹理: 相邻柱体力量连续变化。
                double ang = Math.atan2(dz, dx);
                Vec3 radial = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
                // plate ranges from 0.48 to 1.16 and varies with angle and distance.
                double plate = 0.82 + 0.34 * Math.sin(ang * 5.0 + wave.center.x * 0.25) * Math.cos(dist * 0.65);
                // Example: minRadius 2, maxRadius 10 and dist 6 give radialFrac 0.5, a lift of 2.1
                // × strength × plate and an outward push of 0.32 × strength, so near columns rise
                // higher than far ones.
                float liftY = (float) (Mth.lerp(radialFrac, 3.25, 0.95) * wave.strength * plate);
                float outDist = (float) (Mth.lerp(radialFrac, 0.48, 0.16) * wave.strength);
                Vector3f disp = new Vector3f((float) (radial.x * outDist), liftY, (float) (radial.z * outDist));

                int colHeight = topY - botY + 1;
                // Columns of one or two blocks tilt more, 28 down to 10 degrees, against 12 down
                // to 5 for taller ones; a 3-block column at radialFrac 0.5 tilts 8.5 degrees.
                float tiltDeg = (float) Mth.lerp(radialFrac, colHeight > 2 ? 12.0 : 28.0, colHeight > 2 ? 5.0 : 10.0);
                // Horizontal axis perpendicular to the radial direction, so each column tips
                // within its own radial plane.
                Vector3f tiltAxis = new Vector3f((float) -radial.z, 0.0f, (float) radial.x);
                if (tiltAxis.lengthSquared() < 0.0001f) tiltAxis.set(1.0f, 0.0f, 0.0f);
                else tiltAxis.normalize();
                Quaternionf rot = new Quaternionf().rotationAxis((float) Math.toRadians(tiltDeg), tiltAxis);
                // Falls from 22 to 15 outward; the int cast truncates, so 18.5 becomes 18.
                int lifetime = (int) Mth.lerp(radialFrac, 22.0, 15.0);

                boolean liftedAny = false;
                BlockState sampleForDust = null;
                // Walks from the top down, so when the budget runs out the upper blocks are the
                // ones already lifted; air, fluids, block entities and blocks canDisplace rejects
                // are skipped without ending the column.
                for (int y = topY; y >= botY && wave.displacedCount < wave.maxBlocks; y--) {
                    BlockPos pos = new BlockPos(bx, y, bz);
                    BlockState st = world.getBlockState(pos);
                    if (st.isAir() || !st.getFluidState().isEmpty()) continue;
                    if (world.getBlockEntity(pos) != null) continue;
                    if (!SpatialDisplacementManager.canDisplace(world, pos, st)) continue;
                    // Each call gets its own Vector3f and Quaternionf instances rather than the
                    // shared disp and rot.
                    SpatialDisplacementManager.displaceBlock(
                            world, pos, new Vector3f(disp), new Quaternionf(rot),
                            new Vector3f(1.0f, 1.0f, 1.0f),
                            lifetime, -1, true,
                            DisplacedBlockRecord.DisplacementMode.TIMED_LIFECYCLE,
                            ownerUuid, null, 0.0);
                    wave.displacedCount++;
                    liftedAny = true;
                    // The first block lifted, the topmost, supplies the dust texture.
                    if (sampleForDust == null) sampleForDust = st;
                }
                // Dust appears only where bx + bz is a multiple of 4, which thins particles to
                // diagonal stripes.
                if (liftedAny && sampleForDust != null && ((bx + bz) & 3) == 0) {
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, sampleForDust),
                            bx + 0.5, botY + 0.85, bz + 0.5,
                            4, 0.3, 0.18, 0.3, 0.14);
                }
            }
        }
        // The 0.0001 tolerance lets a radius clamped to maxRadius count as finished despite
        // floating-point error.
        return nextR >= wave.maxRadius - 0.0001 || wave.displacedCount >= wave.maxBlocks;
    }

    /**
     * Scans downward from refY + up to refY - down, clamped to the world margins, and returns the
     * first Y holding a full-collision non-fluid block whose block above is air or not a full
     * cube; Integer.MIN_VALUE means none. Example: refY 64 with up 5 and down 7 checks 69 down to
     * 57.
     */
    private static int findLocalSurfaceY(ServerLevel world, int bx, int bz, int refY, int up, int down) {
        int lo = Math.max(world.getMinY() + 1, refY - down);
        // Stopping two below the top keeps y + 1 inside the build height.
        int hi = Math.min(world.getMaxY() + 1 - 2, refY + up);
        // One mutable cursor is reused for both the candidate and the block above it.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = hi; y >= lo; y--) {
            cursor.set(bx, y, bz);
            BlockState st = world.getBlockState(cursor);
            if (st.isAir() || !st.getFluidState().isEmpty()
                    || !st.isCollisionShapeFullBlock(world, cursor)) continue;
            cursor.set(bx, y + 1, bz);
            BlockState above = world.getBlockState(cursor);
            if (above.isAir() || !above.isCollisionShapeFullBlock(world, cursor)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * True when any of the six neighbours lies outside the world, or is loaded and is air or not a
     * full collision cube; neighbours in unloaded chunks count as covered.
     */
    private static boolean isExposedBlock(ServerLevel world, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos adj = pos.relative(dir);
            // 世界边界外的邻格视为暴露面。
            if (!world.isInWorldBounds(adj)) return true;
            if (world.hasChunkAt(adj)) {
                BlockState adjState = world.getBlockState(adj);
                if (adjState.isAir() || !adjState.isCollisionShapeFullBlock(world, adj)) return true;
            }
        }
        return false;
    }

    private static void startWingCooldown(ServerPlayer player) {
        // The config value for skill 9 sets the length; zero or less starts no cooldown.
        int cd = SyneNorConfig.skillCooldownTicks(9, 1);
        if (cd > 0) SkillCooldowns.start(player, 9, cd);
    }

    private static void stopWingFlightInternal(ServerPlayer player, PlayerState st, boolean broadcast) {
        // Returns at once unless flying, so repeat calls are harmless; otherwise clears flight,
        // dive and input state so the next takeoff starts from rest.
        if (!st.wingFlying) return;
        st.wingFlying = false;
        st.wingFlightTicks = 0;
        st.wingBoosting = false;
        st.meteorDiveActive = false;
        st.meteorDiveTicks = 0;
        st.meteorDiveTier = 0;
        st.meteorDiveStartY = Double.NaN;
        st.flightForward = 0;
        st.flightStrafe = 0;
        st.flightVertical = 0;
        st.flightBoostInput = false;
        st.flightVel = Vec3.ZERO;
        player.setNoGravity(false);
        // Resetting fall distance keeps the time spent airborne from counting once gravity
        // returns.
        player.fallDistance = 0.0;
        if (broadcast) {
            // Formation falls back to STOWED or IDLE, then sync event 8 goes out 1.25 above the
            // player's position.
            st.formation = st.stowed ? BlockDominionBrain.FormationKind.STOWED : BlockDominionBrain.FormationKind.IDLE;
            sync(player, st, 8, player.getX(), player.getY() + 1.25, player.getZ(), 0);
        }
    }

    public static boolean isSelfDamage(ServerPlayer player) {
        UUID caster = SELF_DAMAGE_CASTER.get();
        // True only when this thread's recorded caster is this player; false for a null player or
        // when nothing is recorded.
        return caster != null && player != null && caster.equals(player.getUUID());
    }

    /* ===== query methods ===== */

    public static boolean holdsBlockDominion(Player player) {
        if (player == null) return false;
        ItemStack main = player.getMainHandItem();
        // True when either hand holds a wand in skill mode 9; the main hand is checked first.
        if (main.getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(main) == 9) return true;
        ItemStack off = player.getOffhandItem();
        return off.getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(off) == 9;
    }

    static boolean inCutscene(ServerPlayer player) {
        // True while any of the five managers locks movement; handleReleaseCutscene uses it to
        // decide whether the array may reappear.
        return AtomicManager.movementLocked(player) || FugaManager.movementLocked(player)
                || SilentGateManager.movementLocked(player)
                || SwordRainManager.movementLocked(player)
                || BlueRedManager.movementLocked(player);
    }

    static boolean isSkillInvulnerable(ServerPlayer player) {
        // The same five managers checked for invulnerability instead of movement lock.
        return AtomicManager.invulnerable(player) || FugaManager.invulnerable(player)
                || SilentGateManager.invulnerable(player) || SwordRainManager.invulnerable(player)
                || BlueRedManager.invulnerable(player);
    }

    /**
     * 客户端请求结束蓝红演出: 解除演出后, 若玩家不再处于任何演出中,
     * 恢复被隐藏的阵列, 并在条件满足时续上被暂停的元素飞行。
     */
    private static void handleReleaseCutscene(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return;
        // Released before inCutscene is recomputed, so the check below sees the released state.
        BlueRedManager.releaseCutscene(player);
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        boolean newHidden = inCutscene(player);
        if (st.hiddenInCutscene && !newHidden) {
            st.hiddenInCutscene = false;
            // 续上演出前暂停的元素飞行, 并保留已飞行的时长。
            if (st.resumeFlightAfterCutscene) {
                st.resumeFlightAfterCutscene = false;
                int resumedTicks = st.pausedWingFlightTicks;
                st.pausedWingFlightTicks = 0;
                // Flight resumes only in manual mode, with at least six reserve blocks and while
                // airborne; the stored tick count is restored only if setWingFlight succeeds.
                if (st.mode == BlockDominionRules.Mode.MANUAL && st.reserve.size() >= 6 && !player.onGround()) {
                    if (setWingFlight(player, true)) st.wingFlightTicks = resumedTicks;
                    // The safe-fall window extends to 25 ticks after the last heartbeat even when
                    // takeoff failed.
                    st.safeFallUntil = Math.max(st.safeFallUntil, st.lastHeartbeatTick + 25L);
                }
            }
            // Sync event 0 goes out whenever the array is unhidden, whether or not flight resumed.
            sync(player, st, 0, player.getX(), player.getY() + 1.25, player.getZ(), 0);
        }
    }

    /* ===== main input dispatch ===== */

    public static void handleInput(ServerPlayer player, BlockDominionInputPayload payload) {
        // Actions 10 and 11 run before the alive, disabled-skill and dimension checks, so they
        // still work when the skill is otherwise refused.
        if (player != null && payload.action() == 10) {
            setAutoDefense(player, payload.autoDefenseEnabled());
            return;
        }
        if (player != null && payload.action() == 11) {
            handleReleaseCutscene(player);
            return;
        }
        if (player == null || !player.isAlive() || player.isSpectator()) return;
        if (SyneNorConfig.SERVER.skillDisabled(9)) return;
        ServerLevel world = player.level();
        if (!SyneNorConfig.SERVER.isDimensionAllowed(world.dimension().identifier().toString())) {
            player.sendOverlayMessage(Component.translatable("message.synenor.dimension_blocked"));
            return;
        }
        // 元素飞行开关: 在 !holdsBlockDominion 判断之前处理, 手动模式下不持杖也可起飞。
        if (payload.action() == 2) {
            PlayerState st = STATES.get(player.getUUID());
            // Acts as a toggle: active flight always stops, while takeoff needs the wand in hand
            // or manual mode.
            if (st != null && st.wingFlying) {
                setWingFlight(player, false);
            } else if (holdsBlockDominion(player) || (st != null && st.mode == BlockDominionRules.Mode.MANUAL)) {
                // 起飞前先收回正在使用的垂直阵。
                if (st != null && st.activePillar != null) {
                    // While the cooldown runs, the pillar stays and no takeoff happens.
                    if (!SkillCooldowns.ready(player, 9)) return;
                    recallActivePillar(world, player, st, true);
                }
                setWingFlight(player, true);
            }
            return;
        }
        // Actions 3, 5, 6 and 9 need no wand in hand.
        if (payload.action() == 3) {
            setFlightControls(player, payload.flightForward(), payload.flightStrafe(), payload.flightVertical(),
                    payload.flightBoost(), true);
            return;
        }
        if (payload.action() == 5) {
            toggleFlightStyle(player);
            return;
        }
        // 动作 6 不做处理。
        if (payload.action() == 6) {
            return;
        }
        if (payload.action() == 9) {
            jumpOffSkyPillar(player);
            return;
        }
        // Without the wand only action 8 with an existing pillar goes through, which can stop or
        // recall it but never start one.
        if (!holdsBlockDominion(player)) {
            if (payload.action() == 8) {
                PlayerState st = STATES.get(player.getUUID());
                if (st != null && st.activePillar != null) toggleSkyPillar(player);
            }
            return;
        }
        // Unknown action values fall through with no effect.
        if (payload.action() == 0) {
            cycleMode(player);
        } else if (payload.action() == 1) {
            tryPickUpBlock(player, payload.targetPos());
        } else if (payload.action() == 4) {
            triggerEarthenSurge(player);
        } else if (payload.action() == 7) {
            triggerMonolithCage(player, payload.cageEntityId());
        } else if (payload.action() == 8) {
            toggleSkyPillar(player);
        }
    }

    /* ===== sky pillar ===== */

    /**
     * 垂直阵开关: 正在上升的阵会被停住, 已停住的阵会被收回;
     * 没有活动的阵时, 从后备中取一块方块启动新阵并把玩家托起。
     */
    public static boolean toggleSkyPillar(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        PlayerState st = STATES.get(player.getUUID());
        // Manual mode with the array neither stowed nor hidden is required for stopping and
        // recalling as well as for starting.
        if (st == null || st.mode != BlockDominionRules.Mode.MANUAL || st.stowed || st.hiddenInCutscene) return false;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        if (st.activePillar != null) {
            if (st.activePillar.rising) stopSkyPillar(world, player, st, now);
            else recallActivePillar(world, player, st, true);
            return true;
        }
        // 元素飞行或齐射进行中时不能启动垂直阵。
        if (st.wingFlying || st.volleyCharging || !st.volleyQueue.isEmpty()) return false;
        // stopSkyPillar also sets lastPillarTick, so a new pillar waits 14 ticks after either a
        // start or a stop.
        if (now - st.lastPillarTick < PILLAR_INTERVAL_TICKS) return false;
        // maxH is computed from the reserve size before a block is taken.
        int maxH = BlockDominionRules.pillarMaxHeight(st.reserve.size());
        if (maxH <= 0) return false;
        ActivePillar pillar = new ActivePillar(world.dimension(), player.getX(), player.getY(), player.getZ(), maxH, now);
        // Takes the last reserve entry, so the most recently added block forms the base.
        pillar.blocks.add(st.reserve.remove(st.reserve.size() - 1));
        if (st.reserve.isEmpty()) st.conjuredReserve = false;
        st.activePillar = pillar;
        st.lastPillarTick = now;
        st.safeFallUntil = now + 40L;
        player.setNoGravity(true);
        player.fallDistance = 0.0;
        // No gravity plus an initial 0.54 upward velocity starts the lift, and syncVelocity flags
        // it for sending.
        player.setDeltaMovement(0.0, 0.54, 0.0);
        player.syncVelocity = true;
        world.playSound(null, pillar.baseX, pillar.baseY, pillar.baseZ,
                SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 1.05F, 0.72F);
        world.playSound(null, pillar.baseX, pillar.baseY, pillar.baseZ,
                IMPACT_SFX, SoundSource.PLAYERS, 0.52F, 0.90F);
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, pillar.blocks.get(0)),
                pillar.baseX, pillar.baseY + 0.25, pillar.baseZ, 20, 0.55, 0.20, 0.55, 0.14);
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
                0, pillar.baseX, pillar.baseY, pillar.baseZ, 0.18f, 5));
        // Sync event 19 carries maxH as its last argument.
        sync(player, st, 19, pillar.baseX, pillar.baseY, pillar.baseZ, maxH);
        return true;
    }

    /**
     * 跳离垂直阵: 停住上升中的阵, 恢复重力, 给一段向上的速度和防摔保护时间。
     * 阵本身保留, 不会被收回。
     */
    public static boolean jumpOffSkyPillar(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null || st.activePillar == null) return false;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        ActivePillar pillar = st.activePillar;
        // A pillar from another dimension is dropped without returning its blocks to the reserve,
        // and the call reports failure.
        if (!world.dimension().equals(pillar.dimension)) {
            st.activePillar = null;
            player.setNoGravity(false);
            return false;
        }
        if (pillar.rising) stopSkyPillar(world, player, st, now);
        player.setNoGravity(false);
        player.fallDistance = 0.0;
        st.safeFallUntil = Math.max(st.safeFallUntil, now + 45L);
        // Example: falling at -0.2 becomes 0.66, while rising at 0.9 stays 0.9.
        Vec3 cur = player.getDeltaMovement();
        // 保留水平速度, 竖直速度至少给一小段向上的跳跃。
        player.setDeltaMovement(cur.x, Math.max(0.66, cur.y), cur.z);
        player.syncVelocity = true;
        // awayTicks only ever rises here, to at least 4.
        pillar.awayTicks = Math.max(pillar.awayTicks, 4);
        world.playSound(null, player.getX(), player.getY(), player.getZ(),
                UNFOLD_SFX, SoundSource.PLAYERS, 0.55F, 1.24F);
        return true;
    }

    private static void stopSkyPillar(ServerLevel world, ServerPlayer player, PlayerState st, long now) {
        ActivePillar pillar = st.activePillar;
        // No-op unless rising, so a second stop changes nothing.
        if (pillar == null || !pillar.rising) return;
        pillar.rising = false;
        pillar.stoppedAtTick = now;
        // Resets the interval timer that toggleSkyPillar checks.
        st.lastPillarTick = now;
        if (player.getY() > pillar.baseY + 0.25) {
            // Height can shrink to the player's height but never grow: with height 6, a player 4
            // above base gives 4, one 8 above keeps 6, and the floor is 0.5.
            pillar.height = Mth.clamp(player.getY() - pillar.baseY, 0.5, Math.max(0.5, pillar.height));
        }
        // 停在垂直阵顶端附近时清掉竖直速度并减缓水平速度。
        double topY = pillar.baseY + pillar.height;
        if (Math.abs(player.getY() - topY) < 2.2) {
            player.setDeltaMovement(player.getDeltaMovement().x * 0.4, 0.0, player.getDeltaMovement().z * 0.4);
            player.syncVelocity = true;
        }
        world.playSound(null, pillar.baseX, topY, pillar.baseZ,
                SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 0.92F, 1.08F);
        // Event 20 passes the height relative to the base, not an absolute Y, plus the pillar's
        // block count.
        sync(player, st, 20, pillar.baseX, pillar.height, pillar.baseZ, pillar.blocks.size());
    }

    /** recall the climbed shaft: blocks fold back into the reserve, up to its capacity. */
    private static void recallActivePillar(ServerLevel world, ServerPlayer player, PlayerState st, boolean broadcast) {
        ActivePillar pillar = st.activePillar;
        if (pillar == null) return;
        // Cleared first, so the pillar is gone even when the reserve is already full.
        st.activePillar = null;
        // 元素飞行中由飞行接管无重力, 此时不能恢复重力。
        if (!st.wingFlying) player.setNoGravity(false);
        // Blocks beyond capacity are discarded: with cap 8, a reserve of 7 and three pillar
        // blocks, only the first is returned.
        int cap = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        for (BlockState bs : pillar.blocks) {
            if (st.reserve.size() >= cap) break;
            st.reserve.add(bs);
        }
        if (broadcast) {
            double topY = pillar.baseY + pillar.height;
            world.playSound(null, pillar.baseX, topY, pillar.baseZ,
                    UNFOLD_SFX, SoundSource.PLAYERS, 0.65F, 1.18F);
            // Event 21 reports the pillar's full block count, including any blocks dropped for
            // lack of room.
            sync(player, st, 21, pillar.baseX, topY, pillar.baseZ, pillar.blocks.size());
        }
    }

}
