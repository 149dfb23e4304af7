/*
 * Runs the charged blast skill for each caster on the server as a Task in a static map, advanced
 * once per tick per level by tick. beginCharge adds a task whose center follows the caster, arm
 * fixes the center and creates its crater, and releaseCharge stores the release time. tick derives
 * the cast age from started and releasedAt through AtomicSequence to lock movement, explode at age
 * 414, apply beam and pressure damage, carve terrain before age 574 and end the task at 834. Each
 * step is sent to nearby clients as an AtomicFxPayload phase: 0 begin, 1 arm, 2 explode, 3 end, 4
 * release.
 */
package net.synenor.skill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.AtomicFxPayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AtomicManager {
	/**
	 * Holds one task per caster UUID in insertion order, shared by all levels; tick skips tasks
	 * whose world is another level.
	 */
	private static final Map<UUID, Task> TASKS = new LinkedHashMap<>();
	/**
	 * Stores the game time until which a player's fall distance is held at zero. tick drops the
	 * entry at expiry or once the player is on the ground.
	 */
	private static final Map<UUID, Long> SAFE_LAND_UNTIL = new HashMap<>();

	private static final class Task {
		final ServerLevel world;
		final ServerPlayer caster;
		final InteractionHand hand;
		/**
		 * This is the exact stack instance held at the start. tick compares by identity, so any
		 * other stack in that hand ends the cast.
		 */
		final ItemStack wand;
		long started;
		/**
		 * Stays -1 until releaseCharge stores a release time.
		 */
		long releasedAt = -1;
		Vec3 center;
		boolean armed, exploded, movementReleased;
		final Set<UUID> struck = new HashSet<>();
		/**
		 * Records the age of the last pressure-wave hit per target, keeping hits at least 10 ticks
		 * apart.
		 */
		final Map<UUID, Long> pressureHits = new HashMap<>();
		AtomicCrater crater;

		Task(ServerPlayer caster, InteractionHand hand) {
			this.hand = hand;
			this.wand = caster.getItemInHand(hand);
			this.world = caster.level();
			this.caster = caster;
			this.started = world.getGameTime();
			this.center = caster.position();
		}
	}

	/** Whether the caster is protected at the current age of their cast. */
	public static boolean invulnerable(ServerPlayer player) {
		Task task = TASKS.get(player.getUUID());
		return task != null && player.isAlive() && task.world == player.level()
				&& AtomicSequence.protectedDuringCast(AtomicSequence.castAge(
				task.world.getGameTime(), task.started, task.releasedAt));
	}

	/**
	 * Server-side check of {@link AtomicSequence#movementLocked} for the
	 * caster's active task.
	 */
	public static boolean movementLocked(ServerPlayer player) {
		Task task = TASKS.get(player.getUUID());
		return task != null && player.isAlive() && !player.isSpectator()
				&& task.world == player.level() && !task.movementReleased
				&& AtomicSequence.movementLocked(AtomicSequence.castAge(
				task.world.getGameTime(), task.started, task.releasedAt));
	}

	/** Frees the caster's movement after detonation and grants a safe landing window. */
	public static boolean releaseMovement(ServerPlayer player, long startedAt) {
		Task task = TASKS.get(player.getUUID());
		// A startedAt from a different cast, or a cast not yet released, is refused.
		if (task == null || task.started != startedAt || task.world != player.level()
				|| !player.isAlive() || player.isSpectator() || task.releasedAt < 0) return false;
		double age = AtomicSequence.castAge(task.world.getGameTime(), task.started, task.releasedAt);
		// Movement is released only between the explosion at age 414 and the task's end at 834.
		if (age < AtomicSequence.DETONATION || age >= AtomicSequence.END) return false;
		task.movementReleased = true;
		SAFE_LAND_UNTIL.put(player.getUUID(), task.world.getGameTime() + 80);
		player.fallDistance = 0;
		return true;
	}

	public static boolean beginCharge(ServerPlayer player, InteractionHand hand) {
		if (player.isPassenger() || !SyneNorConfig.SERVER.isDimensionAllowed(player.level().dimension().identifier().toString())) return false;
		// Allows one task per player and at most four per level.
		if (TASKS.containsKey(player.getUUID()) || TASKS.values().stream().filter(t -> t.world == player.level()).count() >= 4) return false;
		Task task = new Task(player, hand);
		TASKS.put(player.getUUID(), task);
		broadcast(task, AtomicFxPayload.CHARGE);
		return true;
	}

	/** Fixes the blast center at the caster's position and advances the sequence. */
	public static boolean arm(ServerPlayer player) {
		Task task = TASKS.get(player.getUUID());
		if (task == null || task.armed || task.world != player.level()) return false;
		task.center = player.position();
		task.armed = true;
		// Back-dates started by 380 ticks; every age check reads castAge against started, so the
		// armed cast is measured from that earlier point.
		task.started = task.world.getGameTime() - AtomicSequence.CHARGE_TICKS;
		// The crater sits on the block below the caster's feet. It gets radius 0, which never
		// carves, when terrain damage is off.
		task.crater = new AtomicCrater(BlockPos.containing(task.center).below(),
				SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.atomicTerrainDamage)
						? AtomicCrater.terrainRadius(SyneNorConfig.SERVER.atomicTerrainRadius) : 0);
		broadcast(task, AtomicFxPayload.ARMED);
		return true;
	}

	public static void cancelCharge(ServerPlayer player) {
		Task task = TASKS.get(player.getUUID());
		// Once exploded, a cast can no longer be cancelled and runs until tick ends it.
		if (task != null && !task.exploded) {
			broadcast(task, AtomicFxPayload.CANCEL);
			TASKS.remove(player.getUUID());
		}
	}

	public static void releaseCharge(ServerPlayer player) {
		Task task = TASKS.get(player.getUUID());
		// A second release, or one from another level, is ignored.
		if (task == null || task.world != player.level() || task.releasedAt >= 0) return;
		// Releasing before arm ends the task with phase 3 instead of recording a release.
		if (!task.armed) {
			cancelCharge(player);
			return;
		}
		task.releasedAt = AtomicSequence.releaseTime(task.world.getGameTime(), task.started);
		broadcast(task, AtomicFxPayload.RELEASE);
	}

	public static void tick(ServerLevel world) {
		if (!SAFE_LAND_UNTIL.isEmpty()) {
			MinecraftServer server = world.getServer();
			long now = world.getGameTime();
			// Entries for players in another level are kept for that level's tick, and a null
			// server drops every entry.
			SAFE_LAND_UNTIL.entrySet().removeIf(entry -> {
				if (now > entry.getValue() || server == null) return true;
				ServerPlayer sp = server.getPlayerList().getPlayer(entry.getKey());
				if (sp == null || sp.level() != world) return false;
				sp.fallDistance = 0;
				return sp.onGround();
			});
		}
		// Per-tick terrain carving limits for this level, by block count and by time.
		int terrainBudget = 32_768;
		long terrainTime = 8_000_000;
		for (Iterator<Task> iterator = TASKS.values().iterator(); iterator.hasNext();) {
			Task task = iterator.next();
			if (task.world != world) continue;
			long age = (long) AtomicSequence.castAge(world.getGameTime(), task.started, task.releasedAt);
			// After arming and before release, the caster must still be using the item; letting go
			// without releaseCharge counts as invalid.
			boolean invalidCaster = !task.caster.isAlive() || task.caster.hasDisconnected()
					|| task.caster.level() != world || task.caster.isSpectator()
					|| task.caster.getItemInHand(task.hand) != task.wand
					|| SyneNorItem.getSkillMode(task.wand) != SyneNorItem.MODE_ATOMIC
					|| (task.armed && task.releasedAt < 0 && !task.caster.isUsingItem());
			// Before the explosion, any invalid caster ends the task. Afterwards only age 834
			// does, so the blast finishes even if the caster leaves.
			if (!task.exploded && invalidCaster || age >= AtomicSequence.END) {
				// Swapping the wand or its mode mid-cast still costs the cooldown.
				if (!task.exploded && invalidCaster && task.caster.isAlive()
						&& !task.caster.hasDisconnected() && !task.caster.isSpectator()
						&& (task.caster.getItemInHand(task.hand) != task.wand
						|| SyneNorItem.getSkillMode(task.wand) != SyneNorItem.MODE_ATOMIC))
					SkillCooldowns.start(task.caster, SyneNorItem.MODE_ATOMIC,
							SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_ATOMIC, 1));
				if (task.exploded && task.caster.isAlive() && !task.caster.hasDisconnected()) {
					// Grant a safe landing window once the blast ends.
					SAFE_LAND_UNTIL.put(task.caster.getUUID(), world.getGameTime() + 80);
					task.caster.fallDistance = 0;
				}
				broadcast(task, AtomicFxPayload.CANCEL);
				iterator.remove();
				continue;
			}
			if (movementLocked(task.caster)) {
				// Hold the caster in place at the locked center.
				if (task.caster.isFallFlying()) task.caster.stopFallFlying();
				task.caster.setDeltaMovement(Vec3.ZERO);
				task.caster.fallDistance = 0;
				// A teleport is sent only when the caster has drifted more than 0.01 blocks, as
				// the squared distance is then above 1.0e-4.
				if (task.caster.position().distanceToSqr(task.center) > 1.0e-4)
					task.caster.connection.teleport(task.center.x, task.center.y, task.center.z,
							task.caster.getYRot(), task.caster.getXRot());
			}
			if (!task.armed) {
				ItemStack stack = task.caster.getUseItem();
				if (task.caster.isUsingItem() && stack.getItem() instanceof SyneNorItem
						&& SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_ATOMIC)
					// Until armed, the center follows the caster.
					task.center = task.caster.position();
				else {
					broadcast(task, AtomicFxPayload.CANCEL);
					iterator.remove();
				}
				continue;
			}
			// The exploded flag keeps phase 2 from being sent twice.
			if (!task.exploded && age >= AtomicSequence.DETONATION) {
				task.exploded = true;
				broadcast(task, AtomicFxPayload.BURST);
			}
			if (!task.exploded) continue;

			float radius = AtomicSequence.shockRadius(age);
			// The box spans the shock radius sideways and reaches from 14 blocks below to 1024
			// above the center.
			AABB area = new AABB(task.center.x - radius, task.center.y - 14, task.center.z - radius,
					task.center.x + radius, task.center.y + AtomicSequence.BEAM_HEIGHT, task.center.z + radius);
			for (LivingEntity entity : world.getEntitiesOfClass(LivingEntity.class, area, e -> AtomicSequence.beamRadius(age) > 0 && !SpellDamage.isCaster(e, task.caster) && e.isAlive() && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())))) {
				double distance = Math.hypot(entity.getX() - task.center.x, entity.getZ() - task.center.z);
				float hit = damage(distance);
				// A target is struck once per task, only inside the beam radius and only for
				// positive damage. A hurt that fails leaves the target unstruck, so later ticks
				// try again.
				if (!(distance > AtomicSequence.beamRadius(age)) && !(hit <= 0) && !task.struck.contains(entity.getUUID()) && SpellDamage.hurt(entity, world.damageSources().indirectMagic(task.caster, task.caster), hit)) {
					task.struck.add(entity.getUUID());
					// The push scales from 1.8 at the center down to 0 at 98 blocks, with lift
					// capped at 0.8. At distance 49, the push length is 0.9 and the lift is 0.36.
					Vec3 push = entity.position().subtract(task.center).normalize().scale(1.8 * (1 - distance / AtomicSequence.MAX_RADIUS));
					entity.push(push.x, Math.min(0.8, push.length() * 0.4), push.z);
					entity.syncVelocity = true;
				}
			}
			for (Entity part : SpellDamage.extraTargets(world, area)) {
				double distance = Math.hypot(part.getX() - task.center.x, part.getZ() - task.center.z);
				UUID id = SpellDamage.identity(part);
				if (distance > AtomicSequence.beamRadius(age) || task.struck.contains(id)) continue;
				if (SpellDamage.hurt(part, world.damageSources().indirectMagic(task.caster, task.caster), damage(distance)))
					task.struck.add(id);
			}
			// Hug the ground instead of sweeping the 1024-block vertical shaft.
			if (AtomicSequence.pressure(age) > 0.15F && SyneNorConfig.SERVER.atomicShockwaveDamage > 0
					&& SyneNorConfig.SERVER.damageMultiplier > 0) {
				double reach = 130.0;
				AABB ground = new AABB(task.center.x - reach, task.center.y - 2, task.center.z - reach,
						task.center.x + reach, task.center.y + 3, task.center.z + reach);
				// The pressure wave hits extra targets, then mobs with knockback.
				for (Entity part : SpellDamage.extraTargets(world, ground)) {
					UUID id = SpellDamage.identity(part);
					// The -100 default lets a target's first pressure hit pass at any age.
					if (age - task.pressureHits.getOrDefault(id, -100L) < 10L) continue;
					double distance = Math.hypot(part.getX() - task.center.x, part.getZ() - task.center.z);
					// Only the first wave crossing this distance counts. The loop stops after it
					// even if the hurt fails, and the hit age is stored only on success.
					for (int wave = 0; wave < 4; wave++) {
						if (!AtomicSequence.pressureCrosses(age, wave, distance)) continue;
						if (SpellDamage.hurt(part, world.damageSources().indirectMagic(task.caster, task.caster),
								SyneNorConfig.SERVER.atomicShockwaveDamage * SyneNorConfig.SERVER.damageMultiplier))
							task.pressureHits.put(id, age);
						break;
					}
				}
				for (LivingEntity entity : world.getEntitiesOfClass(Mob.class, ground, LivingEntity::isAlive)) {
					if (age - task.pressureHits.getOrDefault(entity.getUUID(), -100L)
							< 10L) continue;
					double distance = Math.hypot(entity.getX() - task.center.x, entity.getZ() - task.center.z);
					for (int wave = 0; wave < 4; wave++) {
						if (!AtomicSequence.pressureCrosses(age, wave, distance)) continue;
						// For mobs, the hit age is stored before damage, so a failed hurt still
						// waits 10 ticks.
						task.pressureHits.put(entity.getUUID(), age);
						if (SpellDamage.hurt(entity, world.damageSources().indirectMagic(task.caster, task.caster),
								SyneNorConfig.SERVER.atomicShockwaveDamage * SyneNorConfig.SERVER.damageMultiplier)) {
							Vec3 outward = new Vec3(entity.getX() - task.center.x, 0,
									entity.getZ() - task.center.z).normalize().scale(0.45);
							entity.push(outward.x, 0.12, outward.z);
							entity.syncVelocity = true;
						}
						break;
					}
				}
			}
			// The beam radius serves as the crater's expanded radius. Tasks later in the map get
			// whatever block count and time earlier tasks left this tick.
			if (age < AtomicSequence.BEAM_RETRACTION
					&& AtomicSequence.beamRadius(age) > 0 && terrainBudget > 0 && terrainTime > 0) {
				long began = System.nanoTime();
				terrainBudget -= task.crater.carve(world, terrainBudget,
						AtomicSequence.beamRadius(age), began + terrainTime);
				terrainTime -= System.nanoTime() - began;
			}
		}
	}

	/**
	 * Damage falls off linearly with horizontal distance, reaching zero at 98 blocks. With
	 * atomicDamage 100 and multiplier 1, a distance of 24.5 gives 75.
	 */
	static float damage(double distance) {
		return (float) Math.max(0, SyneNorConfig.SERVER.atomicDamage * SyneNorConfig.SERVER.damageMultiplier
				* (1 - Math.clamp(distance, 0, AtomicSequence.MAX_RADIUS) / AtomicSequence.MAX_RADIUS));
	}

	private static void broadcast(Task task, int phase) {
		// Sends the caster id, start and release times and the center to players within 256 blocks
		// of the center.
		Services.NETWORK.sendToNearby(task.world, task.center, 256,
				new AtomicFxPayload(task.caster.getId(), task.started,
				task.center.x, task.center.y, task.center.z, phase, task.releasedAt));
	}

	public static void clearAllTasks() {
		// Drops all tasks and landing windows without sending phase 3.
		TASKS.clear();
		SAFE_LAND_UNTIL.clear();
	}
}
