package net.synenor.spatial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DisplacedBlockRecordTest {

    private static DisplacedBlockRecord record() {
        return new DisplacedBlockRecord(new BlockPos(10, 64, -3), Blocks.STONE.defaultBlockState(), new CompoundTag(),
                new Vector3f(0, 1, 0), null, 100, true);
    }

    @Test
    void restorationStartsOnceAndCanBeInterrupted() {
        var r = record();
        assertFalse(r.isRestoring());
        r.interruptRestoration();
        assertEquals(0, r.animationStage, "interrupting an idle record changes nothing");

        r.beginRestoration();
        assertTrue(r.isRestoring());
        assertEquals(1, r.restoreTick);
        assertEquals(3, r.animationStage);
        r.restoreTick = 5;
        r.beginRestoration();
        assertEquals(5, r.restoreTick, "a running restore is not restarted");

        r.interruptRestoration();
        assertFalse(r.isRestoring());
        assertEquals(2, r.animationStage);

        r.beginRestoration();
        r.resetRestoreTick();
        assertFalse(r.isRestoring());
        assertEquals(3, r.animationStage, "resetRestoreTick leaves the stage alone");
    }

    @Test
    void permanentDestructionNeverRestores() {
        var r = record();
        r.permanentDestruction = true;
        r.beginRestoration();
        assertFalse(r.isRestoring());
        assertEquals(0, r.animationStage);
    }

    @Test
    void bridgeDataRoundTripsThroughATag() {
        var owner = UUID.randomUUID();
        var r = record();
        r.bridgeDestination = new BlockPos(-1234, -60, 98765);
        r.boundPlayerUuid = owner;
        var tag = new CompoundTag();
        r.writeBridgeData(tag);

        var back = record();
        back.readBridgeData(tag);
        assertEquals(new BlockPos(-1234, -60, 98765), back.bridgeDestination);
        assertEquals(owner, back.boundPlayerUuid);
    }

    @Test
    void withoutBridgeNothingIsWrittenAndReadingClearsTheOwner() {
        var r = record();
        r.boundPlayerUuid = UUID.randomUUID();
        var tag = new CompoundTag();
        r.writeBridgeData(tag);
        assertTrue(tag.isEmpty(), "no destination, no bridge data, not even the owner");

        var onBridge = record();
        onBridge.bridgeDestination = new BlockPos(1, 2, 3);
        onBridge.boundPlayerUuid = UUID.randomUUID();
        onBridge.readBridgeData(tag);
        assertEquals(new BlockPos(1, 2, 3), onBridge.bridgeDestination, "a tag without destination keeps the old one");
        assertNull(onBridge.boundPlayerUuid);

        var ownerless = record();
        ownerless.bridgeDestination = new BlockPos(4, 5, 6);
        var t2 = new CompoundTag();
        ownerless.writeBridgeData(t2);
        var reader = record();
        reader.boundPlayerUuid = UUID.randomUUID();
        reader.readBridgeData(t2);
        assertEquals(new BlockPos(4, 5, 6), reader.bridgeDestination);
        assertNull(reader.boundPlayerUuid);
    }
}
