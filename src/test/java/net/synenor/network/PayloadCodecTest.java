/*
 * Round-trips one sample value of each payload type through its stream codec on a fresh growable
 * buffer, and requires the decoded record to match the original component by component. payloads
 * feeds codec and value pairs to the parameterized test, which calls roundTrip. roundTrip also
 * fails when decode leaves bytes behind, so a writer that emits more than the reader consumes is
 * caught. PayloadValidationTest reuses roundTrip for its own decode checks.
 */
package net.synenor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** One encode/decode round trip per payload family; every byte written must be read back. */
class PayloadCodecTest {

    /**
     * Unpooled.buffer() returns a heap buffer that grows as the codec writes, so no size has to be
     * known up front.
     */
    static RegistryFriendlyByteBuf buf() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    /**
     * Encoding and decoding use the same buffer, so reading starts exactly where the first write
     * began.
     */
    static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf b = buf();
        codec.encode(b, value);
        T back = codec.decode(b);
        // Zero readable bytes means the decoder consumed exactly what the encoder wrote; a surplus
        // shows fields that are written but never read back.
        assertEquals(0, b.readableBytes(), "decode left bytes unread");
        return back;
    }

    /**
     * Two SilentGatePayload rows cover a filled value and an empty one with zero-length arrays.
     * Long.MIN_VALUE and Long.MAX_VALUE push long fields to their extremes, and the config JSON
     * carries non-ASCII characters so the UTF-8 path is exercised.
     */
    static Stream<Arguments> payloads() {
        // Values are chosen exactly representable as floats where a codec narrows to float, and
        // with -1 in the fields that the codecs send shifted by one.
        return Stream.of(
                Arguments.of(AtomicFxPayload.CODEC, new AtomicFxPayload(7, 123456789L, 1.5, -64.25, 3e6, 99, -1L)),
                Arguments.of(AtomicSkipPayload.CODEC, new AtomicSkipPayload(-42L)),
                Arguments.of(BlockDominionInputPayload.CODEC, BlockDominionInputPayload.flightControl(1, -1, 1, true)),
                Arguments.of(BlockDominionStatePayload.CODEC, new BlockDominionStatePayload(5, 2, 0xFFFF, 17, 14,
                        -2f, 2f, 0.5f, 1.25f, -0.75f, 0f, new int[]{1, 0, 300000, 96},
                        21, -3.0E7, 70.5, 3.0E7, 4242)),
                Arguments.of(BlueInputPayload.CODEC, new BlueInputPayload(true)),
                Arguments.of(BlueRedPayload.CODEC, new BlueRedPayload(BlueRedPayload.SHOT_FIRE, 3, -1, 900L,
                        1, 2, 3, -2, 0.5, 2, 100)),
                Arguments.of(CannonPressurePayload.CODEC, new CannonPressurePayload(new Vec3(1.1, 2.2, 3.3),
                        new Vec3(0, 0.5, -1), 3, new Vec3(0.25, -0.125, 1))),
                Arguments.of(CinematicFxPayload.CODEC, new CinematicFxPayload(CinematicFxPayload.EVENT_SUPERNOVA_BURST,
                        1.1, -2.2, 3.3, 0.75f, 40)),
                Arguments.of(DrillWindPayload.CODEC, new DrillWindPayload(Long.MIN_VALUE, 1.1, 2.2, -3.3, 4.5f, -1.25f, 0.5f)),
                Arguments.of(FugaFxPayload.CODEC, new FugaFxPayload(1, 1000, 1, 2, 3, 4, 5, 6, FugaFxPayload.END, 1200)),
                Arguments.of(ImpactFxPayload.CODEC, new ImpactFxPayload(1.1, 2.2, 3.3, ImpactFxPayload.TYPE_SUPERNOVA_IMPACT,
                        ImpactFxPayload.SUPERNOVA_IMPACT_TICKS, 1.5f)),
                Arguments.of(SelectSkillPayload.CODEC, new SelectSkillPayload(10, 40)),
                Arguments.of(ServerConfigSyncPayload.CODEC, new ServerConfigSyncPayload(true, "{\"a\":\"é✓\"}")),
                Arguments.of(ServerConfigUpdatePayload.CODEC, new ServerConfigUpdatePayload("{\"radius\":12}")),
                Arguments.of(SilentGateCancelPayload.CODEC, new SilentGateCancelPayload(-5L)),
                Arguments.of(SilentGatePayload.CODEC, new SilentGatePayload(2, 100, 150, SilentGatePayload.CANCEL,
                        1, 2, 3, 45.5f, 99L, 16, 200, new int[]{0, 47, SilentGatePayload.HEAVY + 47},
                        new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, 2)),
                Arguments.of(SilentGatePayload.CODEC, new SilentGatePayload(0, 5, 5, 0, 0, 0, 0, 0f, 0L, 8, 60,
                        new int[0], new double[0])),
                Arguments.of(SingularityThreadsPayload.CODEC, new SingularityThreadsPayload(List.of(1, 2, 300000), 20)),
                Arguments.of(SkillCooldownPayload.CODEC, new SkillCooldownPayload(1, 200, 50, true)),
                Arguments.of(SpatialAuraPayload.CODEC, new SpatialAuraPayload(9, true, new Vec3(0.5, -1, 0.25))),
                Arguments.of(SwordRainCancelPayload.CODEC, new SwordRainCancelPayload(Long.MAX_VALUE)),
                Arguments.of(SwordRainPayload.CODEC, new SwordRainPayload(4, 10, 20, SwordRainPayload.CANCEL,
                        1, 2, 3, -90f, 7L, 500, 8, 4, 5, 6, SwordRainPayload.NO_FEATURED,
                        new int[]{-1, 0, 12}, new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9})));
    }

    /**
     * The display name uses the value's toString, so a failing row names the payload it came from.
     */
    @ParameterizedTest(name = "{1}")
    @MethodSource("payloads")
    <T extends CustomPacketPayload> void roundTripKeepsEveryComponent(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value)
            throws ReflectiveOperationException {
        // By this point roundTrip has already failed the case if any bytes were left unread.
        T back = roundTrip(codec, value);
        // Records holding arrays compare them by reference, so compare component by component.
        for (RecordComponent c : value.getClass().getRecordComponents()) {
            // Each component is read through its accessor from both records. Objects.deepEquals
            // compares arrays element by element and boxed values with equals, so a float narrowed
            // with loss or an array decoded short fails here.
            Object a = c.getAccessor().invoke(value);
            Object b = c.getAccessor().invoke(back);
            assertTrue(Objects.deepEquals(a, b), c.getName() + ": " + a + " != " + b);
        }
    }
}
