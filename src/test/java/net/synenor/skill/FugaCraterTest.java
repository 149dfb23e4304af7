package net.synenor.skill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import host.ConsoleServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FugaCraterTest {
    @TempDir
    Path dir;

    @Test
    void spiresRaisedOverSeveralTicksStandOnTheirOwnLowerLayers() {
        ConsoleServer host = ConsoleServer.startFabric(dir, new PrintStream(OutputStream.nullOutputStream()));
        try {
            ServerLevel level = host.server().overworld();
            FugaCrater crater = new FugaCrater(new BlockPos(0, 64, 0), 20);
            // A quarter tick a call adds at most one layer, so each layer comes after the previous call.
            for (double age = 0; age <= 60; age += 0.25) crater.upheave(level, 1_000_000, age);
            for (int i = 0; i < FugaCrater.SPIRES; i++) {
                int[] s = FugaCrater.spire(20, i);
                // Layer 0 meets the ground block (y 63) and is skipped; layer 1 stands on the column at
                // y 64, and layer 2, leaning at most one block, right above it at y 65.
                assertFalse(level.getBlockState(new BlockPos(s[0], 64, s[1])).isAir(), "spire " + i + " layer 1");
                boolean above = false;
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) above |= !level.getBlockState(new BlockPos(s[0] + dx, 65, s[1] + dz)).isAir();
                assertTrue(above, "spire " + i + " has a gap above its layer 1");
            }
        } finally {
            host.run("stop");
        }
    }
}
