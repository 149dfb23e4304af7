/*
 * Walks a square spiral outward from (0,0), one column per advance, until the advance count
 * reaches the number of columns in the (2r+1)-wide square; callers read x and z, then advance.
 */
package net.synenor.skill;

/** Deterministic outward spiral scanner for crater carving. */
final class SupernovaCraterCursor {
    private final int columns;
    private int visited;
    private int x;
    private int z;
    private int dx;
    private int dz = -1;

    SupernovaCraterCursor(int radius) {
        columns = (radius * 2 + 1) * (radius * 2 + 1);
    }

    int x() { return x; }

    int z() { return z; }

    boolean finished() { return visited >= columns; }

    void advance() {
        if (finished()) return;
        // Turns at spiral corners, so steps run (0,0), (1,0), (1,1), (0,1), (-1,1).
        if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
            int previousDx = dx;
            dx = -dz;
            dz = previousDx;
        }
        x += dx;
        z += dz;
        visited++;
    }
}
