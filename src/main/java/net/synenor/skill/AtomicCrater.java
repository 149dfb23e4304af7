/*
 * Clears terrain for one blast in bounded slices. The constructor asks AtomicTerrainPlanner for a
 * column plan in the background, and carve first adopts the finished plan. It then walks columns
 * from a cursor, queuing each loaded column's surface height on a max-heap, and then pops the
 * highest queued block, clears it when SpatialDisplacementManager allows it, and queues the block
 * below it. Both stages stop at the block budget, the deadline or the first entry beyond the
 * expanding radius, and they keep the cursor and heap for the next call.
 */
package net.synenor.skill;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongComparators;
import it.unimi.dsi.fastutil.longs.LongHeapPriorityQueue;

import java.util.concurrent.CompletableFuture;

import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

final class AtomicCrater {
	private final BlockPos center;
	private final int radius;
	private CompletableFuture<AtomicTerrainPlanner.Columns> pending;
	private AtomicTerrainPlanner.Columns columns;
	private int column;
	/**
	 * Entries pack a block y in the high 32 bits and a column index in the low 32. The opposite
	 * comparator makes the largest y come out first.
	 */
	private final LongHeapPriorityQueue surface =
			new LongHeapPriorityQueue(0, LongComparators.OPPOSITE_COMPARATOR);

	AtomicCrater(BlockPos center, int radius) {
		this.center = center.immutable();
		// Clamp so the planned sphere stays bounded.
		this.radius = Math.clamp(radius, 0, AtomicSequence.MAX_RADIUS);
		if (this.radius > 0) pending = AtomicTerrainPlanner.request(this.radius);
	}

	static int terrainRadius(int configuredRadius) {
		return Math.max(0, Math.min(configuredRadius, AtomicSequence.MAX_RADIUS));
	}

	/**
	 * Every column is carved down to sixteen blocks under the center, never below the minimum
	 * build height. For center y 64 and surface 70, that is y 70 down to 48.
	 */
	static int columnBottom(int minBuildY, int centerY, int distSq, int radius) {
		// A disabled crater never reaches below the center.
		if (radius <= 0) return Math.max(minBuildY, centerY);
		return Math.max(minBuildY, centerY - AtomicSequence.CRATER_DEPTH);
	}

	boolean finished() {
		// && binds tighter than ||. A zero radius is finished at once; otherwise the plan must be
		// loaded, every column visited and the heap empty.
		return radius == 0 || columns != null
				&& column >= columns.offsets().length && surface.isEmpty();
	}

	int carve(ServerLevel world, int budget) {
		return carve(world, budget, radius);
	}

	int carve(ServerLevel world, int budget, float expandedRadius) {
		return carve(world, budget, expandedRadius, Long.MAX_VALUE);
	}

	int carve(ServerLevel world, int budget, float expandedRadius, long deadline) {
		// A deadline that has already passed makes the call do nothing.
		if (radius == 0 || budget <= 0 || System.nanoTime() >= deadline) return 0;
		if (columns == null) {
			if (pending == null) pending = AtomicTerrainPlanner.request(radius);
			// A null future is requested again on the next call, and an unfinished one makes this
			// call return 0.
			if (pending == null || !pending.isDone()) return 0;
			columns = pending.join();
			pending = null;
		}
		// A center outside the build height carves nothing.
		if (center.getY() < world.getMinY() || center.getY() >= world.getMaxY() + 1) {
			// Marking every column visited and emptying the heap makes finished return true.
			column = columns.offsets().length;
			surface.clear();
			return 0;
		}
		int minBuildY = world.getMinY();
		int ceiling = Math.min(world.getMaxY(), center.getY() + 1_024);
		int inspected = 0;
		Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

		// The clock is read only when inspected is a multiple of 32, including zero, so at most 31
		// inspections pass between reads.
		while (column < columns.offsets().length && inspected < budget
				&& (inspected & 31) != 0 || column < columns.offsets().length && inspected < budget
				&& System.nanoTime() < deadline) {
			// Never inspect a sphere larger than the expanding visual front.
			if (columns.distances()[column] > expandedRadius * expandedRadius) break;
			// On the break above, the cursor stays put, so that column is retried on a later call
			// with a larger radius.
			int index = column++;
			int packed = columns.offsets()[index];
			// The low 16 bits hold the signed x offset and the high 16 bits the signed z offset.
			// For example, packed 0xFFFE0003 gives x+3 and z-2.
			int x = center.getX() + (short) packed;
			int z = center.getZ() + (short) (packed >> 16);
			inspected++;
			LevelChunk chunk = loadedChunk(world, chunks, x, z);
			// A column in an unloaded chunk still counts as inspected and is never revisited.
			if (chunk == null) continue;
			int colBottom = columnBottom(minBuildY, center.getY(), columns.distances()[index], radius);
			int y = Math.min(ceiling, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15));
			// A surface already below the column bottom queues nothing.
			if (y >= colBottom) surface.enqueue(((long) y << 32) | (index & 0xFFFF_FFFFL));
		}

		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		while (!surface.isEmpty() && inspected < budget
				&& (inspected & 31) != 0 || !surface.isEmpty() && inspected < budget
				&& System.nanoTime() < deadline) {
			// The highest queued block is carved first.
			long cell = surface.firstLong();
			int index = (int) cell;
			int y = (int) (cell >> 32);
			// An entry beyond the radius stays on the heap, and because it is the highest, nothing
			// is carved for the rest of this call.
			if (columns.distances()[index] > expandedRadius * expandedRadius) break;
			surface.dequeueLong();
			inspected++;
			int packed = columns.offsets()[index];
			int x = center.getX() + (short) packed;
			int z = center.getZ() + (short) (packed >> 16);
			LevelChunk chunk = loadedChunk(world, chunks, x, z);
			if (chunk == null) continue;
			pos.set(x, y, z);
			BlockState state = chunk.getBlockState(pos);
			if (SpatialDisplacementManager.canDisplace(world, pos, state)) {
				// Notify clients, skipping neighbour shape updates and drops.
				world.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
			}
			int colBottom = columnBottom(minBuildY, center.getY(), columns.distances()[index], radius);
			// The block below is queued even when this block could not be displaced, so each
			// column is walked top-down to its bottom.
			if (--y >= colBottom) surface.enqueue(((long) y << 32) | (index & 0xFFFF_FFFFL));
		}
		return inspected;
	}

	private static LevelChunk loadedChunk(
			ServerLevel world, Long2ObjectOpenHashMap<LevelChunk> cache, int x, int z) {
		// Chunk x goes in the high 32 bits and chunk z in the low 32, and the cache lives for one
		// carve call.
		long key = (((long) (x >> 4)) << 32) | ((z >> 4) & 0xFFFF_FFFFL);
		LevelChunk chunk = cache.get(key);
		if (chunk == null) {
			chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
			if (chunk != null) cache.put(key, chunk);
		}
		return chunk;
	}
}
