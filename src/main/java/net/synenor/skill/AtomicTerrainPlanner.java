/*
 * Plans, off the game thread, the crater's column offsets within a radius, sorted nearest first.
 * request hands plan to one daemon worker and returns null instead of queueing when eight plans
 * are already waiting. plan walks a SupernovaCraterCursor, keeps the in-radius columns, packs each
 * offset into one int and sorts by squared distance.
 */
package net.synenor.skill;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class AtomicTerrainPlanner {
    /**
     * A ninth waiting task throws RejectedExecutionException, which request turns into null.
     */
    private static final ExecutorService WORKER = new ThreadPoolExecutor(
        1, 1,
        0L, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(8),
        task -> {
            var thread = new Thread(task, "God Wand terrain planner");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy()
    );

    record Columns(int[] offsets, int[] distances) {
    }

    static CompletableFuture<Columns> request(int radius) {
        return request(radius, false);
    }

    // Returns null when the planner queue is full.
    static CompletableFuture<Columns> request(int radius, boolean preserveCalamityPedestal) {
        try {
            return CompletableFuture.supplyAsync(() -> plan(radius, preserveCalamityPedestal), WORKER);
        } catch (RejectedExecutionException busy) {
            return null;
        }
    }

    static Columns plan(int radius) {
        return plan(radius, false);
    }

    static Columns plan(int radius, boolean preserveCalamityPedestal) {
        // Radius 98 fits comfortably in each 16-bit half.
        if (radius < 0 || radius > AtomicSequence.MAX_RADIUS) {
            throw new IllegalArgumentException("Atomic terrain radius out of bounds");
        }
        if (radius == 0) return new Columns(new int[0], new int[0]);
        var offsets = new IntArrayList();
        var distances = new IntArrayList();
        var cursor = new SupernovaCraterCursor(radius);
        while (!cursor.finished()) {
            var x = cursor.x();
            var z = cursor.z();
            var distance = x * x + z * z;
            // The pedestal keeps every column within squared distance 9 of the center.
            if ((!preserveCalamityPedestal || distance > 9) && distance <= radius * radius) {
                // x in the low 16 bits, z in the high 16 bits
                offsets.add((x & 0xffff) | (z << 16));
                distances.add(distance);
            }
            cursor.advance();
        }
        var sortedDistances = distances.toIntArray();
        var sortedOffsets = offsets.toIntArray();
        // Sorts the distances and permutes the offsets with them; equal distances are ordered by
        // packed offset.
        IntArrays.quickSort(sortedDistances, sortedOffsets);
        return new Columns(sortedOffsets, sortedDistances);
    }
}
