/*
 * Checks DisplacedBlockRecord's restoration states and its bridge data round trip through a
 * CompoundTag. Restoration is driven by beginRestoration, interruptRestoration and
 * resetRestoreTick and shows in restoreTick and animationStage. The bridge data is a destination
 * position and an owner UUID.
 */
package net.synenor.spatial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DisplacedBlockRecordTest {

    /**
     * A stone record at a fixed position with an upward vector, null as its fifth argument, 100
     * and true; each call builds a fresh record, so changes made in one test never reach another.
     */
    private static DisplacedBlockRecord record() {
        return new DisplacedBlockRecord(new BlockPos(10, 64, -3), Blocks.STONE.defaultBlockState(), new CompoundTag(),
                new Vector3f(0, 1, 0), null, 100, true);
    }

    @Test
    void restorationStartsOnceAndCanBeInterrupted() {
        var r = record();
        // Interrupting before any begin leaves the stage at 0.
        r.interruptRestoration();
        assertEquals(0, r.animationStage, "interrupting an idle record changes nothing");
        // Beginning sets restoreTick to 1 and the stage to 3; a second begin while running keeps
        // the tick at 5 instead of restarting.
        r.beginRestoration();
        assertTrue(r.isRestoring());
        assertEquals(1, r.restoreTick);
        assertEquals(3, r.animationStage);
        r.restoreTick = 5;
        r.beginRestoration();
        assertEquals(5, r.restoreTick, "a running restore is not restarted");
        // Interrupting a running restore stops it and drops the stage to 2; resetRestoreTick also
        // stops it but keeps stage 3.
        r.interruptRestoration();
        assertFalse(r.isRestoring());
        assertEquals(2, r.animationStage);
        r.beginRestoration();
        r.resetRestoreTick();
        assertFalse(r.isRestoring());
        assertEquals(3, r.animationStage, "resetRestoreTick leaves the stage alone");

        var permanent = record();
        // A record marked as permanently destroyed refuses to begin restoring and stays at stage
        // 0.
        permanent.permanentDestruction = true;
        permanent.beginRestoration();
        assertFalse(permanent.isRestoring());
        assertEquals(0, permanent.animationStage);
    }

    /**
     * Writes the bridge data of a fresh record with the given destination and owner into a new
     * tag.
     */
    private static CompoundTag written(BlockPos destination, UUID owner) {
        var r = record();
        r.bridgeDestination = destination;
        r.boundPlayerUuid = owner;
        var tag = new CompoundTag();
        r.writeBridgeData(tag);
        return tag;
    }

    @Test
    void bridgeDataRoundTripsThroughATag() {
        var owner = UUID.randomUUID();
        var back = record();
        // A negative y and coordinates far from zero must survive the round trip.
        back.readBridgeData(written(new BlockPos(-1234, -60, 98765), owner));
        assertEquals(new BlockPos(-1234, -60, 98765), back.bridgeDestination);
        assertEquals(owner, back.boundPlayerUuid);

        // No destination: nothing is written, not even the owner.
        var empty = written(null, UUID.randomUUID());
        // A null destination writes nothing at all, even with an owner set.
        assertTrue(empty.isEmpty());
        var onBridge = record();
        onBridge.bridgeDestination = new BlockPos(1, 2, 3);
        onBridge.boundPlayerUuid = UUID.randomUUID();
        // Reading is asymmetric: a tag without a destination keeps the current one, while a tag
        // without an owner clears it to null.
        onBridge.readBridgeData(empty);
        assertEquals(new BlockPos(1, 2, 3), onBridge.bridgeDestination, "a tag without destination keeps the old one");
        assertNull(onBridge.boundPlayerUuid, "a tag without owner clears it");

        var reader = record();
        reader.boundPlayerUuid = UUID.randomUUID();
        // With a destination but no owner, the destination is read and the owner the record had
        // before is cleared.
        reader.readBridgeData(written(new BlockPos(4, 5, 6), null));
        assertEquals(new BlockPos(4, 5, 6), reader.bridgeDestination);
        assertNull(reader.boundPlayerUuid);
    }
}
