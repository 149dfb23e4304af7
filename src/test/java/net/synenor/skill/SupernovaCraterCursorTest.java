/*
 * Checks that SupernovaCraterCursor walks the columns of a square as an outward spiral from the
 * origin, one column per advance. It reports finished once every column within the radius has been
 * visited, and then stays put.
 */
package net.synenor.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SupernovaCraterCursorTest {

    @Test
    void firstStepsWalkAnOutwardSquareSpiral() {
        var c = new SupernovaCraterCursor(1);
        List<String> seen = new ArrayList<>();
        while (!c.finished()) {
            seen.add(c.x() + "," + c.z());
            c.advance();
        }
        // Radius 1 gives all nine columns of the 3x3 square: one step to +x, then a ring that
        // turns through +z, -x and -z.
        assertEquals(List.of("0,0", "1,0", "1,1", "0,1", "-1,1", "-1,0", "-1,-1", "0,-1", "1,-1"), seen);
    }

    @Test
    void visitsEveryColumnOfTheSquareOnceThenStops() {
        int radius = 2;
        var c = new SupernovaCraterCursor(radius);
        Set<Long> cells = new HashSet<>();
        int steps = 0;
        while (!c.finished()) {
            assertTrue(Math.abs(c.x()) <= radius && Math.abs(c.z()) <= radius, "left the square");
            // x goes in the high 32 bits and z, masked to unsigned, in the low bits, so a negative
            // z cannot spread sign bits over x; a false add means a repeat.
            assertTrue(cells.add(((long) c.x() << 32) ^ (c.z() & 0xffffffffL)), "column visited twice");
            c.advance();
            steps++;
        }
        // Radius 2 must take exactly 25 steps, the whole 5x5 square.
        assertEquals((2 * radius + 1) * (2 * radius + 1), steps);
        int x = c.x(), z = c.z();
        c.advance();
        assertEquals(x, c.x(), "advance after finishing must not move");
        assertEquals(z, c.z());
    }
}
