/*
 * Keeps a shared, in-memory registry of blocks that have been lifted out of the world and animates
 * them floating until they are put back. Displacing a block saves its state and block-entity data
 * in a record keyed by dimension and position, turns the block to air and usually spawns a tagged
 * block display that renders it. Each server tick, tick ages every record in that world and moves
 * its display: hover, blast vortex, or an aura that follows a path-walking player. When a record
 * is done, it plays a short return animation and then restoreRecordDirectly places the block back.
 * Bridge records also claim a destination position in a second map, and tick skips them. Bulk
 * restores go through executeTwoPassRestoration. All maps are static, and changes mark
 * DisplacementPersistentState dirty.
 */
package net.synenor.spatial;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.skill.SpatialPathWalker;
import net.synenor.spatial.DisplacedBlockRecord.DisplacementMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All state is static, so every level on the server shares one registry, and records are told
 * apart by their dimension key.
 */
public class SpatialDisplacementManager {
	// Central tracking matrix for all concurrently active suspended terrain records
	private static final Map<DimensionPos, DisplacedBlockRecord> ACTIVE_RECORDS = new ConcurrentHashMap<>();
	/**
	 * Maps a bridge's destination position to the record that owns it. canDisplace refuses these
	 * positions. recoverBridge, moveBridge, removeActiveRecord and restoreRecordDirectly keep this
	 * map in step with each record's bridgeDestination.
	 */
	private static final Map<DimensionPos, DisplacedBlockRecord> BRIDGE_DESTINATIONS = new ConcurrentHashMap<>();

	// Track visual client displays associated with active server records
	private static final Map<UUID, Display.BlockDisplay> ACTIVE_ENTITIES = new ConcurrentHashMap<>();
	/**
	 * Game tick of the last allowed open sound per owner. The open sound has a 6-tick cooldown;
	 * the return map below has an 8-tick cooldown.
	 */
	private static final Map<UUID, Long> LAST_PATH_OPEN_SOUND = new HashMap<>();
	private static final Map<UUID, Long> LAST_PATH_RETURN_SOUND = new HashMap<>();

	/**
	 * Per-owner rate limiter that stamps the tick only when it allows a sound. Example, returning
	 * with a stored tick of 100: tick 105 gives 5 < 8, so false; tick 108 passes and stores 108. A
	 * tick below the stored one, as after the game time moves backwards, always passes.
	 */
	static boolean shouldPlayPathSound(UUID owner, long tick, boolean returning) {
		if (owner == null) {
			return false;
		}
		Map<UUID, Long> times = returning ? LAST_PATH_RETURN_SOUND : LAST_PATH_OPEN_SOUND;
		Long previous = times.get(owner);
		if (previous != null && tick >= previous && tick - previous < (returning ? 8 : 6)) {
			return false;
		}
		times.put(owner, tick);
		return true;
	}

	// Whether the position currently has an active displacement record
	public static boolean isPositionDisplaced(ResourceKey<Level> worldKey, BlockPos pos) {
		// Looks up with a freshly built key, the same way every record is inserted.
		return ACTIVE_RECORDS.containsKey(new DimensionPos(worldKey, pos));
	}

	/**
	 * Convenience form that only ever checks the overworld.
	 */
	public static boolean isPositionDisplaced(BlockPos pos) {
		return isPositionDisplaced(Level.OVERWORLD, pos);
	}

	/**
	 * Accepts only non-air blocks that can be broken (a negative destroy speed means unbreakable),
	 * excluding bedrock, end portals and barriers. It also rejects positions claimed as a bridge
	 * destination or already displaced. The isEmpty checks skip building a key when a map has
	 * nothing in it.
	 */
	public static boolean canDisplace(ServerLevel world, BlockPos pos, BlockState state) {
		if (state.isAir()) {
			return false;
		}
		BlockPos immutablePos = pos.immutable();
		if (state.getDestroySpeed(world, immutablePos) < 0) {
			return false;
		}
		if (state.is(Blocks.BEDROCK) || state.is(Blocks.END_PORTAL) || state.is(Blocks.BARRIER)) {
			return false;
		}
		if (!BRIDGE_DESTINATIONS.isEmpty()
				&& BRIDGE_DESTINATIONS.containsKey(new DimensionPos(world.dimension(), immutablePos))) {
			return false;
		}
		//noinspection SimplifiableIfStatement
		if (!ACTIVE_RECORDS.isEmpty() && isPositionDisplaced(world.dimension(), immutablePos)) {
			return false;
		}
		return true;
	}

	/**
	 * Forgets every record and display reference without placing blocks back or discarding
	 * entities. Tagged displays still in the world are no longer tracked, so tickManagedDisplay
	 * discards them.
	 */
	public static void clearRuntimeState() {
		ACTIVE_RECORDS.clear();
		ACTIVE_ENTITIES.clear();
		BRIDGE_DESTINATIONS.clear();
		LAST_PATH_OPEN_SOUND.clear();
		LAST_PATH_RETURN_SOUND.clear();
	}

	/**
	 * Registers the record under its own position and, if set, its destination claim. It does not
	 * check canDisplace or change any block.
	 */
	public static void recoverBridge(DisplacedBlockRecord record) {
		ACTIVE_RECORDS.put(new DimensionPos(record.worldKey, record.pos), record);
		if (record.bridgeDestination != null) {
			BRIDGE_DESTINATIONS.put(new DimensionPos(record.worldKey, record.bridgeDestination), record);
		}
	}

	/**
	 * Releases the old destination claim before recording the new one. A null target just clears
	 * the claim. The record's entry in ACTIVE_RECORDS is left as it is.
	 */
	public static void moveBridge(DisplacedBlockRecord record, BlockPos target) {
		if (record.bridgeDestination != null) {
			BRIDGE_DESTINATIONS.remove(new DimensionPos(record.worldKey, record.bridgeDestination));
		}
		record.bridgeDestination = target == null ? null : target.immutable();
		if (target != null) {
			BRIDGE_DESTINATIONS.put(new DimensionPos(record.worldKey, target), record);
		}
	}

	public static int getActiveRecordCount() {
		return ACTIVE_RECORDS.size();
	}

	public static int getActiveEntityCount() {
		return ACTIVE_ENTITIES.size();
	}

	// Retrieves the active record for a specific position, or null if not displaced
	public static DisplacedBlockRecord getActiveRecord(ResourceKey<Level> worldKey, BlockPos pos) {
		return ACTIVE_RECORDS.get(new DimensionPos(worldKey, pos));
	}

	// Retrieves the client entity associated with a displacement record
	public static Display.BlockDisplay getActiveEntity(UUID uuid) {
		// If the tracked display is no longer alive but its level holds a BlockDisplay with the
		// same UUID, that live instance replaces the stale one in the map. Otherwise the stored
		// reference is returned as is, possibly dead, so callers still check isAlive.
		Display.BlockDisplay display = uuid != null ? ACTIVE_ENTITIES.get(uuid) : null;
		if (display != null && !display.isAlive() && display.level() instanceof ServerLevel world
				&& world.getEntity(uuid) instanceof Display.BlockDisplay loaded) {
			ACTIVE_ENTITIES.put(uuid, loaded);
			return loaded;
		}
		return display;
	}

	public static void tickManagedDisplay(Display.BlockDisplay display) {
		// Acts only on server-side displays carrying the managed tag that every spawn path here
		// adds.
		if (!(display.level() instanceof ServerLevel) || !display.entityTags().contains("synenor_managed_displacement")) {
			return;
		}
		// A tracked display refreshes its map entry with this instance, which keeps the reference
		// current after the entity is reloaded.
		UUID id = display.getUUID();
		if (ACTIVE_ENTITIES.containsKey(id)) {
			ACTIVE_ENTITIES.put(id, display);
		} else {
			// A tagged display that is no longer tracked is stale.
			display.discard();
		}
	}

	public static void trackEntity(UUID uuid, Display.BlockDisplay entity) {
		if (uuid != null && entity != null) {
			ACTIVE_ENTITIES.put(uuid, entity);
		}
	}

	public static void untrackEntity(UUID uuid) {
		if (uuid != null) {
			ACTIVE_ENTITIES.remove(uuid);
		}
	}

	/**
	 * Takes the brightest block and sky light over the position and its six neighbours. This is
	 * needed because the displaced position is often fully dark. Only when both results are 0 does
	 * it consult fallbackAirPos. Example: every sample gives 0 except a neighbour with sky light
	 * 12, so the result is Brightness(0, 12). The clamp keeps both values in 0..15.
	 */
	static Brightness sampleVisualBrightness(ServerLevel world, BlockPos pos, BlockPos fallbackAirPos) {
		int blockLight = world.getBrightness(LightLayer.BLOCK, pos);
		int skyLight = world.getBrightness(LightLayer.SKY, pos);
		for (Direction dir : Direction.values()) {
			BlockPos adj = pos.relative(dir);
			blockLight = Math.max(blockLight, world.getBrightness(LightLayer.BLOCK, adj));
			skyLight = Math.max(skyLight, world.getBrightness(LightLayer.SKY, adj));
		}
		if (blockLight == 0 && skyLight == 0 && fallbackAirPos != null) {
			blockLight = Math.max(blockLight, world.getBrightness(LightLayer.BLOCK, fallbackAirPos));
			skyLight = Math.max(skyLight, world.getBrightness(LightLayer.SKY, fallbackAirPos));
		}
		return new Brightness(Mth.clamp(blockLight, 0, 15), Mth.clamp(skyLight, 0, 15));
	}

	// Spawns a client BlockDisplay display entity to render the displaced state
	public static Display.BlockDisplay spawnVisualDisplay(ServerLevel world, BlockPos pos, BlockState state) {
		return spawnVisualDisplay(world, pos, state, null);
	}

	/**
	 * Unlike displaceBlockInternal, this creates no record, so the caller must link the returned
	 * UUID to one. It does set a sampled brightness override.
	 */
	public static Display.BlockDisplay spawnVisualDisplay(ServerLevel world, BlockPos pos, BlockState state,
			BlockPos lightFallbackPos) {
		Display.BlockDisplay display = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, world);
		display.addTag("synenor_displaced");
		display.addTag("synenor_managed_displacement");
		// Integer coordinates put the display's origin on the block's minimum corner. With the
		// identity transform, the rendered block then covers the original block space exactly.
		display.setPos(pos.getX(), pos.getY(), pos.getZ());
		display.setBlockState(state);
		display.setBrightnessOverride(sampleVisualBrightness(world, pos, lightFallbackPos));
		display.setGlowingTag(false);
		display.setGlowColorOverride(-1);
		display.setTransformationInterpolationDelay(0);
		display.setTransformationInterpolationDuration(0);
		display.setTransformation(Transformation.IDENTITY);
		world.addFreshEntity(display);
		// Tracked immediately, so tickManagedDisplay keeps this display rather than discarding it.
		ACTIVE_ENTITIES.put(display.getUUID(), display);
		return display;
	}

	/**
	 * Prefers the refreshed live instance, so the entity actually in the world is the one
	 * discarded. It is untracked first, so no later lookup returns it.
	 */
	public static void discardVisualDisplay(Display.BlockDisplay original) {
		if (original == null) {
			return;
		}
		Display.BlockDisplay loaded = getActiveEntity(original.getUUID());
		untrackEntity(original.getUUID());
		(loaded != null ? loaded : original).discard();
	}

	/**
	 * Drops the record, its bridge claim and its display, but never places the block back and does
	 * not mark the saved state dirty. It returns the removed record, or null if none was there.
	 */
	public static DisplacedBlockRecord removeActiveRecord(ResourceKey<Level> worldKey, BlockPos pos) {
		DisplacedBlockRecord rec = ACTIVE_RECORDS.remove(new DimensionPos(worldKey, pos));
		if (rec != null && rec.bridgeDestination != null) {
			BRIDGE_DESTINATIONS.remove(new DimensionPos(rec.worldKey, rec.bridgeDestination));
		}
		if (rec != null && rec.displayEntityUuid != null) {
			Display.BlockDisplay ent = getActiveEntity(rec.displayEntityUuid);
			ACTIVE_ENTITIES.remove(rec.displayEntityUuid);
			if (ent != null && ent.isAlive()) {
				ent.discard();
			}
		}
		return rec;
	}

	// Retrieves all active restorable (non-permanent) records in a specific dimension
	public static List<DisplacedBlockRecord> getActiveRecordsForWorld(ResourceKey<Level> worldKey) {
		List<DisplacedBlockRecord> list = new ArrayList<>();
		for (DisplacedBlockRecord r : ACTIVE_RECORDS.values()) {
			if (r.worldKey.equals(worldKey) && !r.permanentDestruction) {
				list.add(r);
			}
		}
		return list;
	}

	// Interrupts restoration of an active record and resets its lifetime
	public static void refreshDisplacement(ResourceKey<Level> worldKey, BlockPos pos, int lifetime) {
		DisplacedBlockRecord record = ACTIVE_RECORDS.get(new DimensionPos(worldKey, pos));
		if (record != null) {
			record.interruptRestoration();
			record.maxLifetimeTicks = lifetime;
		}
	}

	// Returns the position of the other half of a door, tall plant or bed, or null if there is none
	public static BlockPos getMatchingDoubleBlockHalf(ServerLevel world, BlockPos pos, BlockState state) {
		if (state.getBlock() instanceof DoorBlock) {
			if (state.hasProperty(DoorBlock.HALF)) {
				DoubleBlockHalf half = state.getValue(DoorBlock.HALF);
				BlockPos target = half == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
				BlockState targetState = world.getBlockState(target);
				if (targetState.is(state.getBlock()) && targetState.hasProperty(DoorBlock.HALF)
						&& targetState.getValue(DoorBlock.HALF) != half) {
					return target;
				}
			}
		} else if (state.getBlock() instanceof DoublePlantBlock) {
			if (state.hasProperty(DoublePlantBlock.HALF)) {
				DoubleBlockHalf half = state.getValue(DoublePlantBlock.HALF);
				BlockPos target = half == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
				BlockState targetState = world.getBlockState(target);
				if (targetState.is(state.getBlock()) && targetState.hasProperty(DoublePlantBlock.HALF)
						&& targetState.getValue(DoublePlantBlock.HALF) != half) {
					return target;
				}
			}
		} else if (state.getBlock() instanceof BedBlock) {
			if (state.hasProperty(BedBlock.PART) && state.hasProperty(BedBlock.FACING)) {
				BedPart part = state.getValue(BedBlock.PART);
				Direction facing = state.getValue(BedBlock.FACING);
				BlockPos target = part == BedPart.FOOT ? pos.relative(facing) : pos.relative(facing.getOpposite());
				BlockState targetState = world.getBlockState(target);
				if (targetState.is(state.getBlock()) && targetState.hasProperty(BedBlock.PART)
						&& targetState.getValue(BedBlock.PART) != part) {
					return target;
				}
			}
		}
		return null;
	}

	/**
	 * Defaults to unit scale and always spawns a display.
	 */
	public static void displaceBlock(ServerLevel world, BlockPos pos, Vector3f targetDisplacement, Quaternionf rotation,
			int lifetime, int glowColor) {
		displaceBlock(world, pos, targetDisplacement, rotation, new Vector3f(1.0f, 1.0f, 1.0f), lifetime, glowColor,
				true);
	}

	public static void displaceBlock(ServerLevel world, BlockPos pos, Vector3f targetDisplacement, Quaternionf rotation,
			int lifetime, int glowColor, boolean spawnDisplay) {
		displaceBlock(world, pos, targetDisplacement, rotation, new Vector3f(1.0f, 1.0f, 1.0f), lifetime, glowColor,
				spawnDisplay);
	}

	/**
	 * Defaults to TIMED_LIFECYCLE with no bound player and no blast centre, so tick uses the plain
	 * hover motion.
	 */
	public static void displaceBlock(ServerLevel world, BlockPos pos, Vector3f targetDisplacement, Quaternionf rotation,
			Vector3f scale, int lifetime, int glowColor, boolean spawnDisplay) {
		displaceBlock(world, pos, targetDisplacement, rotation, scale, lifetime, glowColor, spawnDisplay,
				DisplacedBlockRecord.DisplacementMode.TIMED_LIFECYCLE, null, null, 0.0D);
	}

	/**
	 * Non-permanent displacement; the other half of a door, plant or bed is lifted with this
	 * block.
	 */
	public static void displaceBlock(ServerLevel world, BlockPos pos, Vector3f targetDisplacement, Quaternionf rotation,
			Vector3f scale, int lifetime, int glowColor, boolean spawnDisplay,
			DisplacedBlockRecord.DisplacementMode mode, UUID boundPlayerUuid, Vec3 blastCenter, double blastRadius) {
		displaceBlockInternal(world, pos, targetDisplacement, rotation, scale, lifetime, glowColor, spawnDisplay, mode,
				boundPlayerUuid, blastCenter, blastRadius, true, false);
	}

	public static void displaceBlock(ServerLevel world, BlockPos pos, Vector3f targetDisplacement, Quaternionf rotation,
			Vector3f scale, int lifetime, int glowColor, boolean spawnDisplay,
			DisplacedBlockRecord.DisplacementMode mode, UUID boundPlayerUuid, Vec3 blastCenter, double blastRadius,
			boolean permanent) {
		displaceBlockInternal(world, pos, targetDisplacement, rotation, scale, lifetime, glowColor, spawnDisplay, mode,
				boundPlayerUuid, blastCenter, blastRadius, true, permanent);
	}

	/**
	 * Gathers each given position's record plus the other half of a door, plant or bed when that
	 * half is displaced, non-permanent, the same block and bound to the same player. Both halves
	 * then return in one call. The LinkedHashSet drops duplicates when both halves are passed in,
	 * and it keeps the order.
	 */
	public static void restorePositions(ServerLevel world, Collection<BlockPos> positions) {
		Set<DisplacedBlockRecord> records = new LinkedHashSet<>();
		for (BlockPos pos : positions) {
			DisplacedBlockRecord record = getActiveRecord(world.dimension(), pos);
			if (record == null || record.permanentDestruction) {
				continue;
			}
			records.add(record);
			BlockState state = record.originalState;
			BlockPos other = null;
			// The partner is derived from the saved original state, because the world holds air at
			// this position now.
			if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof DoublePlantBlock) {
				other = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
			} else if (state.getBlock() instanceof BedBlock) {
				other = pos.relative(state.getValue(BedBlock.PART) == BedPart.FOOT
						? state.getValue(BedBlock.FACING)
						: state.getValue(BedBlock.FACING).getOpposite());
			}
			DisplacedBlockRecord pair = other == null ? null : getActiveRecord(world.dimension(), other);
			if (pair != null && !pair.permanentDestruction && pair.originalState.is(state.getBlock())
					&& Objects.equals(pair.boundPlayerUuid, record.boundPlayerUuid)) {
				records.add(pair);
			}
		}
		if (!records.isEmpty()) {
			executeTwoPassRestoration(world, new ArrayList<>(records));
		}
	}

	/**
	 * Same as the permanent overload: the block is lifted but never put back, and tick drops the
	 * record after its lifetime.
	 */
	public static void displaceBlockPermanently(ServerLevel world, BlockPos pos, Vector3f targetDisplacement,
			Quaternionf rotation, Vector3f scale, int lifetime, int glowColor, boolean spawnDisplay,
			DisplacedBlockRecord.DisplacementMode mode, UUID boundPlayerUuid, Vec3 blastCenter, double blastRadius) {
		displaceBlockInternal(world, pos, targetDisplacement, rotation, scale, lifetime, glowColor, spawnDisplay, mode,
				boundPlayerUuid, blastCenter, blastRadius, true, true);
	}

	private static void displaceBlockInternal(ServerLevel world, BlockPos pos, Vector3f targetDisplacement,
			Quaternionf rotation, Vector3f scale, int lifetime, int glowColor, boolean spawnDisplay,
			DisplacedBlockRecord.DisplacementMode mode, UUID boundPlayerUuid, Vec3 blastCenter, double blastRadius,
			boolean checkDoubleBlock, boolean permanent) {
		// The immutable copy is used as both record position and map key, so a caller reusing a
		// mutable position cannot shift it.
		BlockPos immutablePos = pos.immutable();
		BlockState state = world.getBlockState(immutablePos);
		if (!canDisplace(world, immutablePos, state)) {
			return;
		}

		// The partner is found while this block is still in place. The recursive call passes false
		// so the partner does not search again.
		BlockPos otherHalf = checkDoubleBlock ? getMatchingDoubleBlockHalf(world, immutablePos, state) : null;

		// Fluids are displaced without a display entity.
		if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
			spawnDisplay = false;
		}

		// Block-entity data is saved with full metadata and the entity is detached before the
		// block is replaced. restoreRecordDirectly later loads this NBT into the rebuilt block.
		BlockEntity be = world.getBlockEntity(immutablePos);
		CompoundTag nbt = null;
		if (be != null) {
			nbt = be.saveWithFullMetadata(world.registryAccess());
			world.removeBlockEntity(immutablePos);
		}

		// Stored as isFullCube, which decides whether executeTwoPassRestoration places this block
		// in its first pass.
		boolean isFull = state.isCollisionShapeFullBlock(world, immutablePos);
		DisplacedBlockRecord record = new DisplacedBlockRecord(immutablePos, world.dimension(), state, nbt,
				targetDisplacement, rotation, scale, lifetime, isFull, mode, boundPlayerUuid);
		record.permanentDestruction = permanent;
		record.blastCenter = blastCenter;
		record.blastRadius = blastRadius;

		// Set block to air without block updates or drops so it doesn't crash or pop item drops
		if (!world.setBlock(immutablePos, Blocks.AIR.defaultBlockState(), 50)) {
			// If air could not be placed, the detached block entity is put back and no record is
			// created, leaving the world unchanged.
			if (be != null) {
				be.clearRemoved();
				world.setBlockEntity(be);
			}
			return;
		}
		if (be != null) {
			// The saved NBT already holds the inventory, so the detached instance is emptied to
			// leave only one copy. Players whose open menu is no longer valid now that the block
			// is gone have it closed.
			if (be instanceof Clearable clearable) {
				clearable.clearContent();
			}
			for (ServerPlayer player : world.players()) {
				if (!player.containerMenu.stillValid(player)) {
					player.closeContainer();
				}
			}
		}
		// The record is registered only once the block is really air. Marking the persistent state
		// dirty gets it saved.
		ACTIVE_RECORDS.put(new DimensionPos(world.dimension(), immutablePos), record);
		DisplacementPersistentState.getServerState(world).setDirty();
		if (spawnDisplay) {
			// Spawning Visual BlockDisplay entity
			Display.BlockDisplay display = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, world);
			// Same tags and corner placement as spawnVisualDisplay, but no brightness override is
			// set here.
			display.addTag("synenor_displaced");
			display.addTag("synenor_managed_displacement");
			display.setPos(immutablePos.getX(), immutablePos.getY(), immutablePos.getZ());
			display.setBlockState(state);

			// Reset glow and interpolation so custom transforms apply instantly
			display.setGlowingTag(false);
			display.setGlowColorOverride(-1);
			display.setTransformationInterpolationDelay(0);
			display.setTransformationInterpolationDuration(0);
			display.setTransformation(Transformation.IDENTITY);

			world.addFreshEntity(display);
			record.displayEntityUuid = display.getUUID();
			ACTIVE_ENTITIES.put(display.getUUID(), display);
			if (mode == DisplacementMode.PATH_WALKER
					&& shouldPlayPathSound(boundPlayerUuid, world.getGameTime(), false)) {
			}

			// Effects are thinned by the packed position bits: particles when the low two bits are
			// 0 (about one block in four) and sound when the low five are 0 (one in 32). A large
			// blast then stays quiet, and each block gets the same choice every time.
			if (mode != DisplacementMode.PATH_WALKER && (immutablePos.asLong() & 3L) == 0L) {
				world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
						immutablePos.getX() + 0.5, immutablePos.getY() + 0.5, immutablePos.getZ() + 0.5,
						3, 0.15, 0.15, 0.15, 0.08);
				if (!permanent && (immutablePos.asLong() & 31L) == 0L) {
					world.playSound(null, immutablePos, SoundEvents.BASALT_BREAK, SoundSource.BLOCKS,
							0.60f, 0.85f + 0.25f * (float) Math.random());
				}
			}
		}
		// Rechecked with canDisplace, because the partner may already be displaced or unbreakable.
		if (otherHalf != null && canDisplace(world, otherHalf, world.getBlockState(otherHalf))) {
			displaceBlockInternal(world, otherHalf, targetDisplacement, rotation, scale, lifetime, glowColor, spawnDisplay,
					mode, boundPlayerUuid, blastCenter, blastRadius, false, permanent);
		}
	}

	// Per-tick update of all records in this world
	public static void tick(ServerLevel world) {
		// Records placed back are removed after the loop, alongside a dirty mark for each.
		List<DisplacedBlockRecord> toRemove = new ArrayList<>();

		for (DisplacedBlockRecord record : ACTIVE_RECORDS.values()) {
			// Bridge records neither age nor animate here; only removal or restore calls end them.
			if (!record.worldKey.equals(world.dimension()) || record.bridgeDestination != null) {
				continue;
			}
			// Age is counted before every other check, so lifetimes and hold times are measured in
			// ticks seen by this method.
			record.ageTicks++;
			Display.BlockDisplay display = record.displayEntityUuid != null ? ACTIVE_ENTITIES.get(record.displayEntityUuid) : null;
			// Permanent records are dropped 20 ticks after their lifetime, and their block never
			// comes back.
			if (record.permanentDestruction && record.ageTicks >= record.maxLifetimeTicks + 20) {
				removeActiveRecord(record.worldKey, record.pos);
				continue;
			}

			if (record.isRestoring()) {
				// Interrupt restoration when an active path walker is back within range
				if (record.mode == DisplacedBlockRecord.DisplacementMode.PATH_WALKER
						|| record.mode == DisplacementMode.HYSTERESIS_AURA) {
					Vec3 blockCenter = Vec3.atCenterOf(record.pos);
					// Uses the same aura test as the path-walker branch below: the view is
					// flattened to horizontal (falling back to +X when looking straight up or
					// down), the lead is at least 5.5 and the reference point is 1.10 above the
					// feet. The first walker within 4.2 cancels the return and snaps the display
					// back into formation over 5 ticks.
					for (ServerPlayer p : world.players()) {
						if (SpatialPathWalker.isActive(p)) {
							Vec3 viewVector = p.getViewVector(1.0f);
							Vec3 horizontalView = new Vec3(viewVector.x, 0, viewVector.z);
							horizontalView = horizontalView.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : horizontalView.normalize();
							double lead = SpatialPathWalker.getPlayerForwardLead(p);
							double holdingLead = Math.max(lead, 5.5);
							double spineDist = SpatialMath.distanceToPathAura(blockCenter,
									p.position().add(0.0, 1.10, 0.0), horizontalView, holdingLead);
							if (spineDist <= 4.2) {
								record.interruptRestoration();
								// Pull the display straight back into the aura formation
								if (display != null && display.isAlive()) {
									Vec3 rebound = SpatialMath.computeDynamicAuraOffset(record.pos, p.position(),
													horizontalView, 2.10, record.ageTicks);
									record.currentOffset.set((float) rebound.x, (float) rebound.y, (float) rebound.z);
									Quaternionf reboundRot = SpatialMath.computeArchwayRotation(record.pos, p.position(), horizontalView, record.ageTicks);
									record.currentRotation.set(reboundRot);
									display.setTransformationInterpolationDelay(0);
									display.setTransformationInterpolationDuration(5);
									display.setTransformation(
											SpatialMath.createPivotTransform(rebound, reboundRot,
													record.targetScale.x));
								}
								break;
							}
						}
					}
				}

				// If interruption triggered, skip the upcoming restoring animations and fall back to hover logic!
				if (record.isRestoring()) {
					if (display != null && display.isAlive()) {
						// Return timeline in restoreTick. At 1, the display spirals close over 9
						// ticks at scale 0.96, keeping 18% of its rotation, since slerp runs from
						// identity toward the current rotation. At 10, it eases to identity over 4
						// ticks. At 14, full cubes are placed, and the rest are placed from 15.
						if (record.restoreTick == 1) {
							Vec3 spiralPreSnap = SpatialMath.computeSpiralReturnOffset(record.getCurrentOffset(), record.pos);
							record.currentOffset.set((float) spiralPreSnap.x, (float) spiralPreSnap.y, (float) spiralPreSnap.z);
							Quaternionf nearZeroRot = new Quaternionf().slerp(record.currentRotation, 0.18f);
							record.currentRotation.set(nearZeroRot);
							display.setTransformationInterpolationDelay(0);
							display.setTransformationInterpolationDuration(9);
							display.setTransformation(
									SpatialMath.createPivotTransform(spiralPreSnap, nearZeroRot,
											0.96f));
						} else if (record.restoreTick == 10) {
							record.currentOffset.set(0, 0, 0);
							display.setTransformationInterpolationDelay(0);
							display.setTransformationInterpolationDuration(4);
							display.setTransformation(Transformation.IDENTITY);
							if (record.mode != DisplacementMode.PATH_WALKER
									&& (record.pos.asLong() & 31L) == 0L) {
								world.playSound(null, record.pos,
										SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.BLOCKS,
										0.25f, 1.35f);
							}
						}
					}

					// Blocks with a full collision shape are placed back at tick 14,
					// one tick before all other blocks.
					if (record.restoreTick == 14 && record.originalState.isCollisionShapeFullBlock(world, record.pos)) {
						if (restoreRecordDirectly(world, record, display)) {
							toRemove.add(record);
						}
					} else {
						// Also retries every tick after 15 while restoreRecordDirectly returns
						// false, including full cubes that failed at 14.
						if (record.restoreTick >= 15) {
							if (restoreRecordDirectly(world, record, display)) {
								toRemove.add(record);
							}
						}
					}
					// The counter advances even after a failed placement, so retries stay in the
					// 15-and-up branch.
					record.restoreTick++;
					continue;
				}
			}

			// ---- ATMOSPHERIC HOVER MOTION & AUTOMATIC TIMED LIFECYCLE RESTORATION ----
			if (record.mode == DisplacedBlockRecord.DisplacementMode.CUSTOM_SCRIPTED) {
				if (record.ageTicks >= record.maxLifetimeTicks + 20) {
					record.beginRestoration();
				}
				continue;
			}

			// During the spawn delay the display stays at identity. When the delay reaches 0, the
			// stored offset and rotation are applied once with an opening duration. Example for a
			// path walker: at distance 3.0 and low speed, tDist is 0.5 and the lerp gives 7.5,
			// cast to 7. Without a bound player, the defaults of speed 0 and distance 3.0 also
			// give 7.
			if (record.spawnTickDelay > 0) {
				record.spawnTickDelay--;
				if (record.spawnTickDelay == 0 && display != null && display.isAlive()) {
					display.setTransformationInterpolationDelay(0);
					int openDuration = 8; // Fallback speed
					if (record.mode == DisplacementMode.PATH_WALKER) {
						double playerSpeed = 0.0;
						double distToPlayer = 3.0;
						if (record.boundPlayerUuid != null) {
							ServerPlayer p = world.getServer().getPlayerList().getPlayer(record.boundPlayerUuid);
							if (p != null) {
								playerSpeed = SpatialPathWalker.getPlayerSpeed(p);
								distToPlayer = Vec3.atCenterOf(record.pos).distanceTo(p.position());
							}
						}

						if (playerSpeed >= 0.15) {
							openDuration = 5; // Fast-moving player: open as quickly as possible
						} else if (distToPlayer <= 2.0) {
							openDuration = 5; // Player is immediately on top of us
						} else {
							// Open duration shrinks from 9 to 6 ticks as the player gets closer
							float tDist = (float) Mth.clamp((distToPlayer - 2.0) / 2.0, 0.0, 1.0);
							openDuration = (int) Mth.lerp(tDist, 6.0f, 9.0f);
						}
					}
					record.openDurationTicks = openDuration;
					display.setTransformationInterpolationDuration(openDuration);
					display.setTransformation(SpatialMath.createPivotTransform(record.getCurrentOffset(),
									record.currentRotation, record.targetScale.x));
					record.animationStage = 1;
					record.transformed = true;
				}
				continue;
			}

			// Path-walker blocks are held 3 ticks and others 9 before any motion or return can
			// start.
			int minHoldTicks = record.mode == DisplacedBlockRecord.DisplacementMode.PATH_WALKER ? 3 : 9;
			if (record.ageTicks < minHoldTicks) {
				continue;
			}

			if (record.mode != DisplacedBlockRecord.DisplacementMode.PATH_WALKER
					&& record.mode != DisplacementMode.HYSTERESIS_AURA) {
				// The vortex runs for CANOPY_VORTEX and for timed records that carry a blast
				// centre. Updates run every third tick, staggered by entity id so displays do not
				// all move on the same tick. A player within 3.8 adds an evasion push and extra
				// spin. Each update moves 45% of the way to the target.
				if (record.mode == DisplacementMode.CANOPY_VORTEX
						|| record.mode == DisplacementMode.TIMED_LIFECYCLE && record.blastCenter != null) {
					if (record.ageTicks >= record.maxLifetimeTicks) {
						record.beginRestoration();
						continue;
					}
					if (display != null && display.isAlive() && (display.getId() + record.ageTicks) % 3 == 0) {
						Vec3 blockCenter = Vec3.atCenterOf(record.pos);
						Vec3 vortexOffset = SpatialMath.computeCanopyVortexOffset(
								record.pos, record.blastCenter, record.blastRadius, record.ageTicks);

						Vec3 actualDebrisWorldPos = blockCenter.add(record.getCurrentOffset());
						Player closestPlayer = world.getNearestPlayer(actualDebrisWorldPos.x,
								actualDebrisWorldPos.y, actualDebrisWorldPos.z, 3.80, false);
						if (closestPlayer != null) {
							Vec3 evasion = SpatialMath.computeInteractiveEvasion(
									actualDebrisWorldPos, closestPlayer.position().add(0.0, 1.10, 0.0), 3.40);
							if (evasion.lengthSqr() > 0.001) {
								vortexOffset = vortexOffset.add(evasion);
								record.hoverYaw += 0.35f;
							}
						}
						Vec3 smoothedVortex = record.getCurrentOffset().lerp(vortexOffset, 0.45);
						record.currentOffset.set((float) smoothedVortex.x, (float) smoothedVortex.y,
								(float) smoothedVortex.z);
						record.hoverYaw += 0.07f;
						Quaternionf rot = new Quaternionf(record.targetRotation).rotateY(record.hoverYaw);
						record.currentRotation.set(rot);
						display.setTransformationInterpolationDelay(0);
						display.setTransformationInterpolationDuration(3);
						display.setTransformation(
								SpatialMath.createPivotTransform(smoothedVortex, rot, record.targetScale.x));
					}
					continue;
				}
				// Any other mode outside the path modes just stays where it opened and never
				// starts returning here.
				if (record.mode != DisplacementMode.TIMED_LIFECYCLE) {
					continue;
				}
				if (record.ageTicks >= record.maxLifetimeTicks) {
					record.beginRestoration();
					continue;
				}
				// Re-aims every 6 ticks with a bob of amplitude 0.14, phased by a per-position
				// hash. Example with hash phase 0 at age 12: sin(2) × 0.14 ≈ 0.127 upward.
				if (display != null && display.isAlive() && record.ageTicks % 6 == 0) {
					record.hoverYaw += 0.08f;
					double hashPhase = SpatialMath.hash01(record.pos) * Math.PI * 2.0;
					float tremorY = (float) (Math.sin(hashPhase + record.ageTicks / 6.0) * 0.14);
					Vector3f hoverDisp = new Vector3f(record.baseDisplacement.x,
							record.baseDisplacement.y + tremorY, record.baseDisplacement.z);
					record.currentOffset.set(hoverDisp);
					Quaternionf hoverRot = new Quaternionf(record.targetRotation).rotateY(record.hoverYaw);
					record.currentRotation.set(hoverRot);
					display.setTransformationInterpolationDelay(0);
					display.setTransformationInterpolationDuration(6);
					display.setTransformation(SpatialMath.createPivotTransform(hoverDisp, hoverRot,
							record.targetScale.x));
				}
				continue;
			}

			// Find the active path walker whose aura is nearest to this block
			Vec3 blockCenter = Vec3.atCenterOf(record.pos);
			ServerPlayer activeOwner = null;
			double minSpineDist = Double.MAX_VALUE;
			for (ServerPlayer p : world.players()) {
				if (SpatialPathWalker.isActive(p)) {
					Vec3 viewVector = p.getViewVector(1.0f);
					// Project view vector horizontally to align blocks smoothly parallel to the ground
					Vec3 horizontalView = new Vec3(viewVector.x, 0, viewVector.z);
					horizontalView = horizontalView.lengthSqr() < 0.001 ? new Vec3(1, 0, 0)
							: horizontalView.normalize();

					// Calculate standard player aura interaction using walker server state values
					double lead = SpatialPathWalker.getPlayerForwardLead(p);
					double holdingLead = Math.max(lead, 5.5);
					double d = SpatialMath.distanceToPathAura(blockCenter, p.position().add(0.0, 1.10, 0.0),
							horizontalView, holdingLead);
					if (d < minSpineDist) {
						minSpineDist = d;
						activeOwner = p;
					}
				}
			}

			if (activeOwner == null || minSpineDist > 4.2) {
				record.beginRestoration();
				continue;
			}

			// Being held by an aura resets the return counter, so a later return restarts from its
			// first step.
			record.resetRestoreTick();

			// Compute responsive debris formation geometry following the player in a 3D archway
			if (display != null && display.isAlive() && (record.ageTicks + Math.abs(record.pos.hashCode())) % 3 == 0) {
				Vec3 lookVec = activeOwner.getViewVector(1.0f);
				Vec3 lookHoriz = new Vec3(lookVec.x, 0, lookVec.z);
				lookHoriz = lookHoriz.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : lookHoriz.normalize();

				Vec3 desiredAuraOffset = SpatialMath.computeDynamicAuraOffset(record.pos, activeOwner.position(),
						lookHoriz, 2.10, record.ageTicks);

				Vec3 actualDebrisWorldPos = blockCenter.add(record.getCurrentOffset());
				Player closestToDebris = world.getNearestPlayer(actualDebrisWorldPos.x,
						actualDebrisWorldPos.y, actualDebrisWorldPos.z, 3.80, false);
				if (closestToDebris != null) {
					Vec3 evasion = SpatialMath.computeInteractiveEvasion(actualDebrisWorldPos,
							closestToDebris.position().add(0.0, 1.10, 0.0), 3.40);
					if (evasion.lengthSqr() > 0.001) {
						desiredAuraOffset = desiredAuraOffset.add(evasion);
						record.hoverYaw += 0.38f;
					}
				}

				// Interpolate smoothly between our current active displacement and the dynamic archway target
				Vec3 smoothedOffset = record.getCurrentOffset().lerp(desiredAuraOffset, 0.42);
				record.currentOffset.set((float) smoothedOffset.x, (float) smoothedOffset.y, (float) smoothedOffset.z);
				record.hoverYaw += 0.09f;

				// Compute active rotation facing the player's horizontal walker orientation
				Quaternionf rot = SpatialMath.computeArchwayRotation(record.pos, activeOwner.position(),
						lookHoriz, record.ageTicks);
				record.currentRotation.set(rot);

				display.setTransformationInterpolationDelay(0);
				display.setTransformationInterpolationDuration(3);
				display.setTransformation(
						SpatialMath.createPivotTransform(smoothedOffset, rot, record.targetScale.x));
			}
		}

		// Drop the records whose blocks have been placed back
		for (DisplacedBlockRecord r : toRemove) {
			ACTIVE_RECORDS.remove(new DimensionPos(r.worldKey, r.pos));
			DisplacementPersistentState.getServerState(world).setDirty();
		}
	}

	// Places the original block back and discards its display; returns false if it cannot be placed yet
	private static boolean restoreRecordDirectly(ServerLevel world, DisplacedBlockRecord r, Display.BlockDisplay display) {
		// Refuses while something non-air other than the original state occupies the position. It
		// also refuses any occupant at all when the record carries block-entity data. An identical
		// occupant without data counts as already restored. Permanent records skip this check.
		BlockState current = world.getBlockState(r.pos);
		if (!r.permanentDestruction && !current.isAir()
				&& (!current.equals(r.originalState) || r.blockEntityNbt != null)) {
			return false;
		}

		// For a bridge, the block at the destination is removed before the original is rebuilt. If
		// the destination no longer holds the original state, the record is just dropped and
		// nothing is placed. Chunk coordinates come from a shift by 4, so x = -17 gives chunk -2.
		if (r.bridgeDestination != null) {
			// Keep the bridge in the runtime registry until both chunks are loaded
			// and the destination is confirmed unchanged.
			if (!world.getChunkSource().hasChunk(r.bridgeDestination.getX() >> 4, r.bridgeDestination.getZ() >> 4)
					|| !world.getChunkSource().hasChunk(r.pos.getX() >> 4, r.pos.getZ() >> 4)) {
				return false;
			}
			if (!world.getBlockState(r.bridgeDestination).equals(r.originalState)) {
				removeActiveRecord(r.worldKey, r.pos);
				return true;
			}
			if (!world.removeBlock(r.bridgeDestination, false)) {
				return false;
			}
			BRIDGE_DESTINATIONS.remove(new DimensionPos(r.worldKey, r.bridgeDestination));
			r.bridgeDestination = null;
		}

		// Permanent records end here; nothing is placed.
		if (r.permanentDestruction) {
			removeActiveRecord(r.worldKey, r.pos);
			return true;
		}

		// Flags 18: Update clients and suppress shape updates propagating down structures
		if (!world.setBlock(r.pos, r.originalState, 18)) {
			if (!world.getBlockState(r.pos).equals(r.originalState)) {
				return false;
			}
		}
		// Clears block ticks scheduled in the one-block box, so a tick scheduled on placement does
		// not make sand or gravel fall straight away.
		if (r.originalState.getBlock() instanceof FallingBlock) {
			world.getBlockTicks().clearArea(
					new BoundingBox(r.pos));
		}

		// The block entity created by setBlock is filled from the saved NBT; problems while
		// reading it are discarded silently.
		if (r.blockEntityNbt != null) {
			BlockEntity be = world.getBlockEntity(r.pos);
			if (be != null) {
				be.loadWithComponents(
						TagValueInput.create(ProblemReporter.DISCARDING, world.registryAccess(), r.blockEntityNbt));
				be.setChanged();
			}
		}

		// Discard Visual BlockDisplay Entity
		Display.BlockDisplay toDiscard = display;
		// When the caller passed no display, the tracked one is taken from the map instead.
		if (toDiscard == null && r.displayEntityUuid != null) {
			toDiscard = ACTIVE_ENTITIES.remove(r.displayEntityUuid);
		}
		if (toDiscard != null) {
			ACTIVE_ENTITIES.remove(r.displayEntityUuid);
			toDiscard.discard();
		}

		// Path-walker returns make no particles. Other modes make particles every time but play a
		// sound only for one position in 32.
		if (r.mode != DisplacedBlockRecord.DisplacementMode.PATH_WALKER) {
			world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, r.originalState),
					r.pos.getX() + 0.5, r.pos.getY() + 0.5, r.pos.getZ() + 0.5, 4, 0.15, 0.15, 0.15, 0.05);
		}
		if (r.mode != DisplacedBlockRecord.DisplacementMode.PATH_WALKER
				&& (r.pos.asLong() & 31L) == 0L) {
			world.playSound(null, r.pos, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.3f, 1.0f);
		} else if (r.mode == DisplacedBlockRecord.DisplacementMode.PATH_WALKER) {
			shouldPlayPathSound(r.boundPlayerUuid, world.getGameTime(), true);
		}
		return true;
	}

	public static void collapsePlayerAura(UUID playerUuid) {
		// Only starts the return animation; tick then places the blocks back over the following
		// ticks.
		for (DisplacedBlockRecord record : ACTIVE_RECORDS.values()) {
			if (playerUuid != null && playerUuid.equals(record.boundPlayerUuid) && isPathRecord(record)) {
				record.beginRestoration();
			}
		}
	}

	/**
	 * Bridge records count as path records whatever their mode.
	 */
	private static boolean isPathRecord(DisplacedBlockRecord record) {
		return record.mode == DisplacementMode.PATH_WALKER
				|| record.mode == DisplacementMode.HYSTERESIS_AURA
				|| record.bridgeDestination != null;
	}

	public static void restorePathForPlayer(UUID playerUuid, ServerLevel preferredLevel) {
		restoreForPlayer(playerUuid, preferredLevel, true);
	}

	public static void restoreAllForPlayer(UUID playerUuid, ServerLevel preferredLevel) {
		restoreForPlayer(playerUuid, preferredLevel, false);
	}

	/**
	 * Permanent records are dropped at once. The others are grouped by dimension and restored in
	 * the level for that dimension, which the server resolves when it differs from preferredLevel.
	 * With a null preferredLevel there is no server, so nothing is restored and the records stay.
	 */
	private static void restoreForPlayer(UUID playerUuid, ServerLevel preferredLevel, boolean pathOnly) {
		if (playerUuid == null) return;
		List<DisplacedBlockRecord> toRestore = new ArrayList<>();
		for (DisplacedBlockRecord r : ACTIVE_RECORDS.values()) {
			if (playerUuid.equals(r.boundPlayerUuid) && (!pathOnly || isPathRecord(r))) {
				if (r.permanentDestruction) {
					removeActiveRecord(r.worldKey, r.pos);
				} else {
					toRestore.add(r);
				}
			}
		}
		if (toRestore.isEmpty()) return;
		Map<ResourceKey<Level>, List<DisplacedBlockRecord>> byWorld = new HashMap<>();
		for (DisplacedBlockRecord r : toRestore) {
			byWorld.computeIfAbsent(r.worldKey, k -> new ArrayList<>()).add(r);
		}
		MinecraftServer server = preferredLevel != null ? preferredLevel.getServer() : null;
		for (Map.Entry<ResourceKey<Level>, List<DisplacedBlockRecord>> entry : byWorld.entrySet()) {
			ServerLevel targetLevel = preferredLevel;
			if (server != null && (targetLevel == null || !targetLevel.dimension().equals(entry.getKey()))) {
				targetLevel = server.getLevel(entry.getKey());
			}
			if (targetLevel != null) {
				executeTwoPassRestoration(targetLevel, entry.getValue());
			}
		}
	}

	// Restores every record in this world at once; permanent records are only dropped
	public static void emergencyRestoreAll(ServerLevel world) {
		List<DisplacedBlockRecord> matching = new ArrayList<>();
		for (DisplacedBlockRecord r : ACTIVE_RECORDS.values()) {
			if (!r.worldKey.equals(world.dimension())) continue;
			if (r.permanentDestruction) {
				ACTIVE_RECORDS.remove(new DimensionPos(r.worldKey, r.pos));
				if (r.displayEntityUuid != null) {
					Display.BlockDisplay ent = ACTIVE_ENTITIES.remove(r.displayEntityUuid);
					if (ent != null && ent.isAlive()) ent.discard();
				}
			} else {
				matching.add(r);
			}
		}
		executeTwoPassRestoration(world, matching);
	}

	/**
	 * Records that fail to place stay registered for later attempts. The saved state is marked
	 * dirty once at the end.
	 */
	public static void executeTwoPassRestoration(ServerLevel world, List<DisplacedBlockRecord> records) {
		// Pass 1: Restore full blocks directly (flag 18) to ensure their geometry is instantly present
		for (DisplacedBlockRecord r : records) {
			if (r.isFullCube) {
				Display.BlockDisplay d = (r.displayEntityUuid != null) ? ACTIVE_ENTITIES.get(r.displayEntityUuid) : null;
				boolean restored = restoreRecordDirectly(world, r, d);
				if (restored) {
					ACTIVE_RECORDS.remove(new DimensionPos(r.worldKey, r.pos));
				}
			}
		}

		// Pass 2: Restore non-full blocks (like doors, plants, and fences) by order from lowest Y to highest Y
		List<DisplacedBlockRecord> delicate = new ArrayList<>();
		for (DisplacedBlockRecord r : records) {
			if (!r.isFullCube) {
				delicate.add(r);
			}
		}
		// Sorting by height places lower blocks and lower door halves before what sits on them;
		// for example, a door's y 64 half goes before its y 65 half.
		delicate.sort(Comparator.comparingInt(r -> r.pos.getY()));
		for (DisplacedBlockRecord r : delicate) {
			Display.BlockDisplay d = (r.displayEntityUuid != null) ? ACTIVE_ENTITIES.get(r.displayEntityUuid) : null;
			boolean restored = restoreRecordDirectly(world, r, d);
			if (restored) {
				ACTIVE_RECORDS.remove(new DimensionPos(r.worldKey, r.pos));
			}
		}

		DisplacementPersistentState.getServerState(world).setDirty();
	}

	/**
	 * Compares squared distances, so radius 3 gives 9, and an offset of (2,2,0), at 8, is inside.
	 * Every record in range starts returning, including permanent and bridge ones, which tick then
	 * handles in its own way.
	 */
	public static void collapseNearbyDisplacements(ResourceKey<Level> worldKey, BlockPos center, double radius) {
		double rSq = radius * radius;
		for (DisplacedBlockRecord record : ACTIVE_RECORDS.values()) {
			if (record.worldKey.equals(worldKey)) {
				double dSq = record.pos.distSqr(center);
				if (dSq <= rSq) {
					record.beginRestoration();
				}
			}
		}
	}
}
