/*
 * Turns the local player's clicks and keys into Block Dominion requests to the server, and
 * predicts flight and pillar movement locally so it responds without waiting for the server. tick
 * is the per-tick entry point: it resets on a level change, sends the auto-defense setting once,
 * runs tickMobility for gestures, flight and pillars, then handles held-attack repeats.
 * onStartAttack handles fresh clicks, whether called from an attack hook or from tick. All state
 * is static and shared: edge flags, tap windows and throttle counters, which reset clears along
 * with BlockDominionManager's client markers.
 */
package net.synenor.client;

import java.util.Optional;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.BlockDominionInputPayload;
import net.synenor.platform.Services;
import net.synenor.skill.BlockDominionManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Client-side input handling for Block Dominion (skill mode 9): left-click actions, held-attack
 * repeats, double-tap gestures, pillar riding and locally predicted wing flight.
 */
public final class BlockDominionInput {

    /**
     * Set after a sneaking click, a cage request or an action-4 click, so holding the button does
     * not repeat action 1 until the button is released or a screen opens.
     */
    private static boolean suppressHoldUntilRelease;
    /**
     * Ticks left before the next held-attack repeat; 4 means one repeat every fifth tick.
     */
    private static int holdCooldown;
    /**
     * Attack state from the previous tick, used to detect a fresh press.
     */
    private static boolean prevAttackDown;
    /**
     * Set by onStartAttack and consumed by the next tick, so a press the hook already handled is
     * not handled a second time.
     */
    private static boolean attackHandledThisTick;
    private static boolean prevJumpDown;
    /**
     * Ticks left in which a second jump tap counts as a double tap.
     */
    private static int jumpTapWindow;
    private static boolean prevShiftDown;
    /**
     * Ticks left in which a second sneak tap counts as a double tap.
     */
    private static int shiftTapWindow;
    /**
     * Ticks before an unchanged flight-control packet is resent.
     */
    private static int flightPacketCooldown;

    // Not read anywhere; only cleared in reset().
    private static int stairPacketCooldown;
    /**
     * Last flight-control values sent; any difference sends a packet at once instead of waiting
     * for the cooldown.
     */
    private static int lastSentFwd;
    private static int lastSentStrafe;
    private static int lastSentVert;
    private static boolean lastSentBoost;
    private static boolean lastSentAscend;
    /**
     * Predicted flight velocity carried from tick to tick and written to the player every flight
     * tick.
     */
    private static net.minecraft.world.phys.Vec3 localFlightVel = net.minecraft.world.phys.Vec3.ZERO;

    /**
     * Previous tick's flight state, used to seed localFlightVel on entry and restore gravity on
     * exit.
     */
    private static boolean wasLocalFlying;
    /**
     * True while pillar code has turned gravity off, so the release branches know to turn it back
     * on.
     */
    private static boolean wasLocalOnPillar;
    /**
     * Cleared by reset, so the auto-defense setting is sent again after every level change or
     * disconnect.
     */
    private static boolean syncedAutoDefense;
    /**
     * Ticks until the next cutscene-release request may be sent.
     */
    private static int cutsceneReleaseCooldown;
    /**
     * Level seen last tick; a different level object triggers a full reset.
     */
    private static ClientLevel lastLevel;

    private BlockDominionInput() {}

    /**
     * Lets SyneNorItem check whether the local Dominion state allows use (manual mode active and
     * at least one block in reserve).
     */
    static {
        // The hook is installed when this class is first initialized, so SyneNorItem has none
        // until some member of this class is used.
        SyneNorItem.clientCanUseBlockDominion = () ->
                BlockDominionRenderer.isLocalManualActive()
                        && BlockDominionRenderer.localReserveCount() > 0;
    }

    /** True when the held main-hand wand is in Block Dominion mode. */
    public static boolean eligible(Player player) {
        // Checks only the main hand, unlike holdsDominionWand, so clicks and held repeats need the
        // wand in the main hand.
        return player != null
                && !player.isSpectator()
                && player.getMainHandItem().getItem() instanceof SyneNorItem
                && SyneNorItem.getSkillMode(player.getMainHandItem()) == 9;
    }

    /** True when either hand holds a wand in Block Dominion mode. */
    public static boolean holdsDominionWand(Player player) {
        if (player == null || player.isSpectator()) return false;
        if (player.getMainHandItem().getItem() instanceof SyneNorItem
                && SyneNorItem.getSkillMode(player.getMainHandItem()) == 9) return true;
        // Reached only when the main hand does not qualify, so the offhand alone is enough here.
        return player.getOffhandItem().getItem() instanceof SyneNorItem
                && SyneNorItem.getSkillMode(player.getOffhandItem()) == 9;
    }

    /** Jump key state from the player's input. */
    private static boolean inputJump(LocalPlayer player) {
        // Null input counts as not pressed.
        return player.input != null && player.input.keyPresses.jump();
    }

    /** Sneak key state from the player's input. */
    private static boolean inputShift(LocalPlayer player) {
        return player.input != null && player.input.keyPresses.shift();
    }

    private static float inputForward(LocalPlayer player) {
        // Y of the move vector is taken as forward; 0 when there is no input object.
        return player.input == null ? 0f : player.input.getMoveVector().y;
    }

    private static float inputLeft(LocalPlayer player) {
        // X of the move vector; tick's flight code treats positive as left.
        return player.input == null ? 0f : player.input.getMoveVector().x;
    }

    /** Handles a fresh left click with the Dominion wand. */
    public static void onStartAttack(Minecraft client) {
        // Marks the press as handled before any branch, so tick does not fire a second action for
        // the same press.
        if (client == null || client.player == null || client.getConnection() == null) return;
        attackHandledThisTick = true;
        // Four sources are checked so a sneak counts whether it comes from the pose, the key
        // binding or the input object.
        boolean sneaking = client.player.isShiftKeyDown() || client.player.isCrouching()
                || client.options.keyShift.isDown() || inputShift(client.player);
        // Sneaking click: send action 0 and suppress hold-repeat until the button is released.
        if (sneaking) {
            suppressHoldUntilRelease = true;
            // A cooldown is also set here, in case suppression is cleared while the button stays
            // down.
            holdCooldown = 4;
            Services.NETWORK.sendToServer(new BlockDominionInputPayload(0, BlockPos.ZERO));
            return;
        }
        suppressHoldUntilRelease = false;
        // With enough reserve (or an active cage) a living target under the crosshair is caged
        // first; otherwise the block under the cursor is targeted.
        if (BlockDominionRenderer.isLocalManualActive()
                && (BlockDominionRenderer.localReserveCount() >= 8
                || BlockDominionRenderer.hasLocalActiveCage())) {
            // Only entities within 20 blocks count.
            LivingEntity target = findCrosshairLivingTarget(client, 20d);
            if (target != null) {
                suppressHoldUntilRelease = true;
                Services.NETWORK.sendToServer(BlockDominionInputPayload.cageEntity(target.getId()));
                return;
            }
        }
        // Uses the crosshair hit first and falls back to a 7-block pick when it is not a block,
        // which reaches blocks past the normal hit result.
        net.minecraft.world.phys.HitResult hr = client.hitResult;
        if (!(hr instanceof BlockHitResult bhr0) || bhr0.getType() != HitResult.Type.BLOCK) {
            hr = client.player.pick(7D, 1f, false);
        }
        if (hr instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
            holdCooldown = 4;
            Services.NETWORK.sendToServer(new BlockDominionInputPayload(1, bhr.getBlockPos()));
        } else if (BlockDominionRenderer.isLocalManualActive()) {
            suppressHoldUntilRelease = true;
            // Nothing was hit while manual mode is active: action 4 is sent once, and hold-repeat
            // is off until release.
            Services.NETWORK.sendToServer(new BlockDominionInputPayload(4, BlockPos.ZERO));
        }
    }

    /**
     * Returns the nearest living entity along the crosshair within range, or null when a block
     * is targeted or nothing is hit.
     */
    private static LivingEntity findCrosshairLivingTarget(Minecraft client, double range) {
        // An entity already under the crosshair wins at once, with no range check.
        if (client.hitResult instanceof EntityHitResult ehr && ehr.getEntity() instanceof LivingEntity l && l.isAlive()) return l;
        if (client.level == null || client.player == null) return null;
        // A block under the crosshair blocks the ray search, so targets behind walls are not
        // caged.
        if (client.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) return null;
        net.minecraft.world.phys.Vec3 eye = client.player.getEyePosition(1f);
        net.minecraft.world.phys.Vec3 look = client.player.getViewVector(1f).normalize();
        net.minecraft.world.phys.Vec3 end = eye.add(look.scale(range));
        // Searches a box swept along the look ray and grown by 1.2 on every side, so entities just
        // off the ray are candidates.
        net.minecraft.world.phys.AABB box = client.player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.2D);
        LivingEntity best = null;
        // Starting at range squared keeps only hits closer than the range; for 20 that is 400.
        double bestDistSq = range * range;
        for (var entity : client.level.getEntities(client.player, box, e -> e instanceof LivingEntity l && l.isAlive() && !l.isSpectator())) {
            // Each entity's box is grown by 0.65 before clipping, so near misses still count; the
            // nearest clip point decides the winner.
            Optional<net.minecraft.world.phys.Vec3> hit = entity.getBoundingBox().inflate(0.65D).clip(eye, end);
            if (hit.isPresent()) {
                double d2 = eye.distanceToSqr(hit.get());
                if (d2 < bestDistSq) { bestDistSq = d2; best = (LivingEntity) entity; }
            }
        }
        return best;
    }

    /**
     * Called every client tick: updates mobility and handles held-attack repeats.
     */
    public static void tick(Minecraft client) {
        // Without a player, connection or level nothing can be sent, so all state is cleared each
        // tick until a session exists.
        if (client == null || client.player == null || client.getConnection() == null || client.level == null) {
            // No live session: clear state, and also reset the server config when disconnected.
            lastLevel = null;
            // The server config is cleared only when the connection itself is gone, not during a
            // level gap.
            if (client == null || client.getConnection() == null) ClientServerConfig.reset();
            reset();
            return;
        }

        // First tick in a new level: reset all state, which also re-arms the auto-defense sync.
        if (client.level != lastLevel) {
            lastLevel = client.level;
            reset();
        }

        // Push this client's auto-defense setting to the server once per level.
        if (!syncedAutoDefense) {
            syncedAutoDefense = true;
            Services.NETWORK.sendToServer(BlockDominionInputPayload
                    .setAutoDefense(SyneNorConfig.CLIENT.dominionAutoDefense));
        }

        LocalPlayer player = client.player;
        boolean inGui = client.gui.screen() != null;
        // Mobility runs every tick, before and apart from the attack logic, so gestures work even
        // without a wand in the main hand.
        tickMobility(client, player, inGui);

        // BlueRedInput.attackHeld also counts as attack down.
        boolean attackDown = client.options.keyAttack.isDown() || BlueRedInput.attackHeld;
        boolean freshAttack = attackDown && !prevAttackDown;
        prevAttackDown = attackDown;
        // The flag is read and cleared in one step, so it covers only the press of this tick.
        boolean handledStartAttack = attackHandledThisTick;
        attackHandledThisTick = false;

        if (attackDown && !inGui && eligible(player)) {
            if (freshAttack && !handledStartAttack) {
                // A fresh press that the attack hook did not already handle.
                onStartAttack(client);
                // Clears the flag onStartAttack just set, so it cannot carry into the next tick as
                // if the hook had handled a press.
                attackHandledThisTick = false;
                return;
            }

            // Held attack repeats the block action every few ticks unless sneaking or suppressed.
            boolean sneaking = player.isShiftKeyDown() || player.isCrouching()
                    || client.options.keyShift.isDown() || inputShift(player);
            if (!suppressHoldUntilRelease && !sneaking) {
                // With holdCooldown 4 the next four ticks only count down and the fifth repeats,
                // so held repeats come every fifth tick.
                if (holdCooldown > 0) {
                    holdCooldown--;
                    return;
                }
                // Repeats use only the current crosshair hit, without the 7-block pick fallback of
                // a fresh click.
                if (client.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
                    holdCooldown = 4;
                    Services.NETWORK.sendToServer(new BlockDominionInputPayload(1, bhr.getBlockPos()));
                }
            }
            return;
        }
        // Any other button state (or an open screen) rearms the held-cast behaviour.
        suppressHoldUntilRelease = false;
        holdCooldown = 0;
    }

    private static void tickMobility(Minecraft client, LocalPlayer player, boolean inGui) {
        // While the player is hidden for a cutscene that no longer runs locally, ask the server
        // to release it, throttled to every 10 ticks.
        boolean inCutsceneLock = AtomicCinematic.movementLocked()
                || FugaCinematic.movementLocked()
                || SilentGateCinematic.movementLocked()
                || SwordRainCinematic.movementLocked()
                || PurpleCinematic.movementLocked();
        boolean localCutscene = AtomicCinematic.active()
                || FugaCinematic.active()
                || SilentGateCinematic.active()
                || SwordRainCinematic.active()
                || PurpleCinematic.active();
        // Counts down from 10 after each send and sends again at zero, so requests go out about
        // every 11 ticks while the condition holds.
        if (BlockDominionRenderer.isLocalHiddenInCutscene() && !inCutsceneLock && !localCutscene) {
            if (cutsceneReleaseCooldown <= 0) {
                Services.NETWORK.sendToServer(BlockDominionInputPayload.releaseCutscene());
                cutsceneReleaseCooldown = 10;
            } else cutsceneReleaseCooldown--;
        } else cutsceneReleaseCooldown = 0;
        // Edge-detect jump and sneak for the double-tap gestures.
        boolean jumpDown = !inGui && (client.options.keyJump.isDown() || inputJump(player));
        boolean shiftDown = !inGui && (client.options.keyShift.isDown()
                || inputShift(player) || player.isShiftKeyDown());
        boolean freshJump = jumpDown && !prevJumpDown;
        boolean freshShift = shiftDown && !prevShiftDown;
        prevJumpDown = jumpDown;
        prevShiftDown = shiftDown;
        // Windows count down before the taps are checked, so a window of 10 accepts a second tap
        // up to 9 ticks after the first.
        if (jumpTapWindow > 0) jumpTapWindow--;
        if (shiftTapWindow > 0) shiftTapWindow--;

        // Double-tap sneak with enough reserve (or an existing pillar) sends action 8.
        boolean localManual = BlockDominionRenderer.isLocalManualActive();
        int localBlocks = BlockDominionRenderer.localReserveCount();
        boolean localFlying = BlockDominionRenderer.isLocalWingFlying();
        boolean localGlide = BlockDominionRenderer.isLocalGlideMode();
        BlockDominionRenderer.isLocalAirStairs();
        double[] pillar = BlockDominionRenderer.localPillarState();
        boolean hasPillar = pillar != null;
        int pillarBlocks = BlockDominionRenderer.localPillarBlockCount();
        // Needs a fresh sneak outside flight in manual mode, not while a volley charges, and
        // either an existing pillar or a wand plus at least 4 blocks in reserve.
        if (freshShift && !localFlying && localManual && (holdsDominionWand(player) || hasPillar)
                && !BlockDominionRenderer.isLocalVolleyCharging() && (hasPillar || localBlocks >= 4)) {
            // The second tap inside the window sends action 8 and closes the window; a first tap
            // only opens it.
            if (shiftTapWindow > 0) {
                shiftTapWindow = 0;
                Services.NETWORK.sendToServer(new BlockDominionInputPayload(8, BlockPos.ZERO));
            } else shiftTapWindow = 10;
        }
        // Returns before flight prediction, so the player keeps last tick's movement on this tick.
        if (localFlying && freshJump && shiftDown) {
            jumpTapWindow = 0;
            // Jump while sneaking in flight sends action 5.
            Services.NETWORK.sendToServer(new BlockDominionInputPayload(5, BlockPos.ZERO));
            return;
        }
        // Wings can be toggled while flying, or with at least 6 blocks (reserve plus pillar)
        // when airborne or when a pillar exists.
        boolean canToggleWings = localFlying
                || (localBlocks + pillarBlocks) >= 6 && (!player.onGround() || hasPillar);
        if (freshJump && !shiftDown && localManual) {
            // A second jump inside the window sends action 2; a first jump only opens the window
            // when toggling is possible.
            if (jumpTapWindow > 0 && canToggleWings) {
                jumpTapWindow = 0;
                wasLocalOnPillar = false;
                Services.NETWORK.sendToServer(new BlockDominionInputPayload(2, BlockPos.ZERO));
                // When about to take off, creative flight, elytra gliding and swimming are cleared
                // and the manager markers set at once, so nothing fights the wing flight before
                // the server answers.
                if (!localFlying) {
                    if (player.getAbilities().flying) player.getAbilities().flying = false;
                    if (player.isFallFlying()) player.stopFallFlying();
                    if (player.isSwimming()) player.setSwimming(false);
                    BlockDominionManager.setClientElytraSuppressed(player.getId());
                    BlockDominionManager.setClientWingFlying(player.getId());
                }
            } else if (hasPillar && !localFlying) {
                // Jump near the pillar top: send action 9 and hop off upward.
                double dx = player.getX() - pillar[0];
                double dz = player.getZ() - pillar[2];
                double topY = pillar[1] + pillar[3];
                // Near the top means within 1.85 blocks of the pillar axis and within 2.4 blocks
                // of its top height.
                boolean nearTop = dx * dx + dz * dz <= 1.85D * 1.85D
                        && Math.abs(player.getY() - topY) <= 2.4D;
                if (nearTop) {
                    Services.NETWORK.sendToServer(new BlockDominionInputPayload(9, BlockPos.ZERO));
                    player.setNoGravity(false);
                    player.fallDistance = 0d;
                    // Upward nudge of at least 0.66.
                    net.minecraft.world.phys.Vec3 cur = player.getDeltaMovement();
                    player.setDeltaMovement(cur.x, Math.max(0.66D, cur.y), cur.z);
                    wasLocalOnPillar = false;
                    // Opens the tap window so a quick second jump can still toggle wings if
                    // canToggleWings allows it.
                    jumpTapWindow = 10;
                } else if (canToggleWings) jumpTapWindow = 10;
            } else if (canToggleWings) jumpTapWindow = 10;
        }

        if (localFlying) {
            if (!wasLocalFlying) {
                // The prediction starts from the current motion on the first flight tick, so
                // taking off causes no sudden stop.
                localFlightVel = player.getDeltaMovement();
                wasLocalFlying = true;
            }
            if (player.getAbilities().flying) player.getAbilities().flying = false;
            // Flight and perching are exclusive, so the perch marker is cleared.
            BlockDominionManager.setClientPerchedOnPillar(-1);
            BlockDominionManager.setClientElytraSuppressed(player.getId());
            // Refresh the client wing-flight marker every flight tick.
            BlockDominionManager.setClientWingFlying(player.getId());
            if (player.isFallFlying()) player.stopFallFlying();
            if (player.isSwimming()) player.setSwimming(false);

            int keyFwd = (client.options.keyUp.isDown() ? 1 : 0) - (client.options.keyDown.isDown() ? 1 : 0);
            float stickFwd = inputForward(player);
            // Keys win over the stick; the stick counts only past a 0.2 dead zone, so 0.5 gives 1
            // and 0.1 gives 0.
            int fwd = inGui ? 0 : (keyFwd != 0 ? keyFwd : stickFwd > 0.2f ? 1 : stickFwd < -0.2f ? -1 : 0);
            int keyStrafe = (client.options.keyRight.isDown() ? 1 : 0) - (client.options.keyLeft.isDown() ? 1 : 0);
            float stickLeft = inputLeft(player);
            // Strafe +1 is right; the stick's x axis points left, so it is inverted.
            int strafe = inGui ? 0 : (keyStrafe != 0 ? keyStrafe : stickLeft < -0.2f ? 1 : stickLeft > 0.2f ? -1 : 0);

            // Sneak + use with the wand (or an active volley charge) counts as orbital charging.
            var useDown = !inGui && (client.options.keyUse.isDown() || player.isUsingItem());
            var chargingOrbital = BlockDominionRenderer.isLocalVolleyCharging()
                    || (!inGui && shiftDown && useDown && eligible(player));
            // Jump gives +1 and sneak -1 unless sneak is part of an orbital charge; pressing both
            // gives 0.
            int vert = inGui ? 0 : (jumpDown ? 1 : 0) - (shiftDown && !chargingOrbital ? 1 : 0);
            // Glide boosts on sprint or jump; normal flight boosts on sprint while moving.
            boolean sprintDown = !inGui && (client.options.keySprint.isDown() || player.isSprinting());
            // Orbital charging never boosts; glide boosts on sprint or jump alone, normal flight
            // on sprint only with some movement input.
            boolean boost = !chargingOrbital && (localGlide
                    ? sprintDown || jumpDown
                    : sprintDown && (fwd != 0 || strafe != 0 || vert != 0));

            float yawRad = (float) Math.toRadians(player.getYRot());
            // Horizontal forward from yaw alone: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
            // 0).
            net.minecraft.world.phys.Vec3 yawFwd = new net.minecraft.world.phys.Vec3(
                    -net.minecraft.util.Mth.sin(yawRad), 0, net.minecraft.util.Mth.cos(yawRad));

            // Predict velocity locally with the shared flight rules; orbital charging only
            // allows upward movement.
            if (chargingOrbital) {
                // While charging, forward and strafe are zeroed and vert is clamped to 0 or 1, so
                // only rising or hovering is possible.
                localFlightVel = net.synenor.skill.BlockDominionRules.stepFlightVelocity(localFlightVel,
                        player.getViewVector(1f), yawFwd, 0, 0, Math.max(0, vert), false, localBlocks);
            } else if (localGlide) localFlightVel = net.synenor.skill.BlockDominionRules.stepGlideVelocity(
                    localFlightVel, player.getViewVector(1f), yawFwd, strafe, boost, localBlocks);
            else localFlightVel = net.synenor.skill.BlockDominionRules.stepFlightVelocity(
                    localFlightVel, player.getViewVector(1f), yawFwd, fwd, strafe, vert, boost, localBlocks);
            // Gravity is off and fall distance is reset every flight tick, so the predicted
            // velocity is applied as it is and landing after flight does no fall damage.
            player.setNoGravity(true);
            player.fallDistance = 0d;
            player.setDeltaMovement(localFlightVel);

            boolean changed = fwd != lastSentFwd || strafe != lastSentStrafe
                    || vert != lastSentVert || boost != lastSentBoost;
            // Unchanged input is resent as a refresh: the cooldown of 2 counts down twice, then
            // the third tick sends again.
            if (!changed && flightPacketCooldown > 0) {
                flightPacketCooldown--;
            } else {
                Services.NETWORK.sendToServer(BlockDominionInputPayload.flightControl(
                        fwd, strafe, vert, boost));
                lastSentFwd = fwd;
                lastSentStrafe = strafe;
                lastSentVert = vert;
                lastSentBoost = boost;
                flightPacketCooldown = 2;
            }
            // Returning skips the pillar code and the marker updates at the end, which the flight
            // branch has already set itself.
            return;
        }

        // First tick after flight: the prediction is dropped and gravity restored, so a later
        // flight seeds again from real motion.
        if (wasLocalFlying) {
            wasLocalFlying = false;
            localFlightVel = net.minecraft.world.phys.Vec3.ZERO;
            player.setNoGravity(false);
        }
        // Pillar handling: ride a rising pillar upward, or perch on top of a settled one.
        boolean perchedOnPillar = false;
        {
            boolean pillarHovering = false;
            if (hasPillar) {
                double bx = pillar[0];
                double by = pillar[1];
                double bz = pillar[2];
                double h = pillar[3];
                // pillar holds the base x, y, z, the height and a rising flag above 0.5, as the
                // reads here use it.
                boolean rising = pillar[4] > 0.5d;
                double topY = by + h;
                double dx = player.getX() - bx;
                double dz = player.getZ() - bz;
                double horizSq = dx * dx + dz * dz;
                // A rising pillar carries anyone within 2.2 blocks of its axis.
                if (rising && horizSq <= 2.2D * 2.2D) {
                    net.minecraft.core.BlockPos head1 = net.minecraft.core.BlockPos.containing(bx, topY + 1.95D, bz);
                    net.minecraft.core.BlockPos head2 = net.minecraft.core.BlockPos.containing(bx, topY + 2.45D, bz);
                    // Two points above the top at head height are checked; if either has
                    // collision, the player is not lifted into it.
                    boolean blocked = !client.level.getBlockState(head1).getCollisionShape(client.level, head1).isEmpty()
                            || !client.level.getBlockState(head2).getCollisionShape(client.level, head2).isEmpty();
                    // Pulls a quarter of the remaining horizontal offset per tick, so an offset of
                    // 2 becomes a pull of 0.5.
                    double pullX = (bx - player.getX()) * 0.25d;
                    double pullZ = (bz - player.getZ()) * 0.25d;
                    player.setNoGravity(true);
                    player.fallDistance = 0d;
                    // Snaps up to the top only when there is headroom, then rises 0.54 per tick;
                    // when blocked vertical motion is zero.
                    if (!blocked && player.getY() < topY) player.setPos(player.getX(), topY, player.getZ());
                    player.setDeltaMovement(pullX, blocked ? 0d : 0.54D, pullZ);
                    wasLocalOnPillar = true;
                    pillarHovering = true;
                } else if (!rising && horizSq <= 1.25D * 1.25D
                        && player.getY() >= topY - 1.15D && player.getY() <= topY + 0.65D) {
                    player.fallDistance = 0d;
                    // Perch: sneaking keeps the player within the top face.
                    if (player.getY() <= topY + 0.08D) {
                        double targetX = player.getX();
                        double targetZ = player.getZ();
                        // 0.5184 is 0.72 squared, so sneaking clamps the player to 0.72 from the
                        // axis; at dx 1.0, dz 0 the scale is 0.72 and the target is bx + 0.72.
                        if (shiftDown && horizSq > 0.5184D) {
                            double scale = 0.72D / Math.sqrt(horizSq);
                            targetX = bx + dx * scale;
                            targetZ = bz + dz * scale;
                        }
                        // Moves only when needed, lifting the player to the top if below it.
                        if (player.getY() < topY || targetX != player.getX() || targetZ != player.getZ())
                            player.setPos(targetX, Math.max(topY, player.getY()), targetZ);
                        player.setNoGravity(true);
                        // Marking the player on the ground with gravity off lets them stand on the
                        // top as if on a block.
                        player.setOnGround(true);
                        net.minecraft.world.phys.Vec3 cur = player.getDeltaMovement();
                        // While hurt, damp knockback and pull back toward the pillar center.
                        if (player.hurtTime > 0)
                            player.setDeltaMovement(cur.x * 0.15D + (bx - player.getX()) * 0.25D,
                                    Math.max(0d, cur.y), cur.z * 0.15D + (bz - player.getZ()) * 0.25D);
                        else player.setDeltaMovement(cur.x, Math.max(0d, cur.y), cur.z);
                        wasLocalOnPillar = true;
                        perchedOnPillar = true;
                        pillarHovering = true;
                    } else if (wasLocalOnPillar) {
                        wasLocalOnPillar = false;
                        player.setNoGravity(false);
                    }
                } else if (wasLocalOnPillar) {
                    wasLocalOnPillar = false;
                    player.setNoGravity(false);
                }
            } else if (wasLocalOnPillar) {
                wasLocalOnPillar = false;
                player.setNoGravity(false);
            }
            // The manager markers are rewritten every non-flight tick, so ending a perch or flight
            // clears them within one tick.
            BlockDominionManager.setClientPerchedOnPillar(perchedOnPillar ? player.getId() : -1);
            BlockDominionManager.setClientWingFlying(-1);
            // Elytra gliding is blocked while the pillar holds the player or a cutscene lock is
            // active.
            boolean suppressElytra = pillarHovering || inCutsceneLock;
            BlockDominionManager.setClientElytraSuppressed(suppressElytra ? player.getId() : -1);
            if (suppressElytra && player.isFallFlying()) player.stopFallFlying();
        }
    }

    /**
     * Clears every static field and the three manager markers; it also makes the next tick send
     * the auto-defense setting again.
     */
    public static void reset() {
        suppressHoldUntilRelease = false;
        holdCooldown = 0;
        prevAttackDown = false;
        attackHandledThisTick = false;
        prevJumpDown = false;
        jumpTapWindow = 0;
        prevShiftDown = false;
        shiftTapWindow = 0;
        flightPacketCooldown = 0;
        stairPacketCooldown = 0;
        lastSentFwd = lastSentStrafe = lastSentVert = 0;
        lastSentBoost = lastSentAscend = false;
        localFlightVel = net.minecraft.world.phys.Vec3.ZERO;
        wasLocalFlying = false;
        wasLocalOnPillar = false;
        syncedAutoDefense = false;
        cutsceneReleaseCooldown = 0;
        BlockDominionManager.setClientPerchedOnPillar(-1);
        BlockDominionManager.setClientElytraSuppressed(-1);
        BlockDominionManager.setClientWingFlying(-1);
    }
}
