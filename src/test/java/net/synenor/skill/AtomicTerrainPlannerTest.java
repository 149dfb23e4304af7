package net.synenor.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class AtomicTerrainPlannerTest {

    private static int countDisk(int r, boolean pedestal) {
        int n = 0;
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                int d = x * x + z * z;
                if (d <= r * r && (!pedestal || d > 9)) n++;
            }
        return n;
    }

    @ParameterizedTest(name = "radius {0} pedestal {1}")
    @CsvSource({"1, false", "5, false", "5, true", "98, false", "98, true", "3, true"})
    void plansEveryColumnOfTheDiskNearestFirst(int radius, boolean pedestal) {
        var cols = AtomicTerrainPlanner.plan(radius, pedestal);
        int[] off = cols.offsets();
        int[] dist = cols.distances();
        assertEquals(countDisk(radius, pedestal), off.length);
        assertEquals(off.length, dist.length);
        for (int i = 0; i < off.length; i++) {
            int x = (short) (off[i] & 0xffff);
            int z = off[i] >> 16;
            assertEquals(x * x + z * z, dist[i], "packed offset and distance disagree at " + i);
            assertTrue(dist[i] <= radius * radius && (!pedestal || dist[i] > 9));
            if (i > 0) {
                assertTrue(dist[i - 1] < dist[i] || dist[i - 1] == dist[i] && off[i - 1] < off[i], "order at " + i);
            }
        }
    }

    @Test
    void radiusBounds() {
        assertEquals(0, AtomicTerrainPlanner.plan(0).offsets().length);
        assertThrows(IllegalArgumentException.class, () -> AtomicTerrainPlanner.plan(-1));
        assertThrows(IllegalArgumentException.class, () -> AtomicTerrainPlanner.plan(AtomicSequence.MAX_RADIUS + 1));
    }

    @Test
    void requestRunsOffThreadAndRefusesWhenTheQueueIsFull() throws Exception {
        var one = AtomicTerrainPlanner.request(4, true);
        assertNotNull(one);
        var planned = one.get(10, TimeUnit.SECONDS);
        assertArrayEquals(AtomicTerrainPlanner.plan(4, true).offsets(), planned.offsets());

        List<CompletableFuture<AtomicTerrainPlanner.Columns>> accepted = new ArrayList<>();
        boolean refused = false;
        for (int i = 0; i < 10_000 && !refused; i++) {
            var f = AtomicTerrainPlanner.request(AtomicSequence.MAX_RADIUS);
            if (f == null) refused = true;
            else accepted.add(f);
        }
        assertTrue(refused, "a full queue must answer null");
        for (var f : accepted) f.get(60, TimeUnit.SECONDS);
    }
}
