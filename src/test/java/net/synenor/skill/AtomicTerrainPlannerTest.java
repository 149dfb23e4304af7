/*
 * Checks that AtomicTerrainPlanner lists every column of a disk once, nearest first, that its
 * radius is bounded, and that asynchronous requests match the direct plan and answer null once its
 * queue is full. The first test counts the expected columns itself. It then decodes each packed
 * offset and compares it with the reported squared distance.
 */
package net.synenor.skill;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AtomicTerrainPlannerTest {

    @ParameterizedTest(name = "radius {0} pedestal {1}")
    @CsvSource({"1, false", "3, true", "5, false", "5, true", "98, false", "98, true"})
    void plansEveryColumnOfTheDiskNearestFirst(int radius, boolean pedestal) {
        // Integer points with x² + z² ≤ r² are counted, and pedestal drops those with x² + z² ≤ 9.
        // Radius 3 with pedestal therefore expects 29 - 29 = 0 columns, and radius 1 without it
        // expects 5.
        int expected = 0;
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                if (x * x + z * z <= radius * radius && (!pedestal || x * x + z * z > 9)) expected++;
        var cols = AtomicTerrainPlanner.plan(radius, pedestal);
        int[] off = cols.offsets();
        int[] dist = cols.distances();
        assertEquals(expected, off.length);
        for (int i = 0; i < off.length; i++) {
            // x in the low 16 bits, z in the high 16 bits.
            int x = (short) (off[i] & 0xffff);
            int z = off[i] >> 16;
            assertEquals(x * x + z * z, dist[i], "packed offset and distance disagree at " + i);
            // Distances never fall, and among equal distances the smaller packed int comes first.
            if (i > 0) assertTrue(dist[i - 1] < dist[i] || dist[i - 1] == dist[i] && off[i - 1] < off[i], "order at " + i);
        }
    }

    @Test
    void radiusBounds() {
        // Radius 0 yields no columns, while radii below 0 or above MAX_RADIUS throw.
        assertEquals(0, AtomicTerrainPlanner.plan(0).offsets().length);
        assertThrows(IllegalArgumentException.class, () -> AtomicTerrainPlanner.plan(-1));
        assertThrows(IllegalArgumentException.class, () -> AtomicTerrainPlanner.plan(AtomicSequence.MAX_RADIUS + 1));
    }

    @Test
    void requestRunsOffThreadAndRefusesWhenTheQueueIsFull() throws Exception {
        // The future from request must hold the same offsets as planning directly on this thread.
        assertArrayEquals(AtomicTerrainPlanner.plan(4, true).offsets(),
                AtomicTerrainPlanner.request(4, true).get(10, TimeUnit.SECONDS).offsets());
        List<CompletableFuture<AtomicTerrainPlanner.Columns>> accepted = new ArrayList<>();
        CompletableFuture<AtomicTerrainPlanner.Columns> f;
        while ((f = AtomicTerrainPlanner.request(AtomicSequence.MAX_RADIUS)) != null && accepted.size() < 10_000) accepted.add(f);
        assertTrue(f == null, "a full queue must answer null");
        // Every accepted request is waited for, so its work finishes before the test ends.
        for (var done : accepted) done.get(60, TimeUnit.SECONDS);
    }
}
