/*
 * Checks that chargeLevel is held between 1 and 4, whether it is set through the constructor or
 * through withChargeLevel: 0 and -5 become 1, 7 becomes 4, and 1, 3 and 4 stay as they are.
 */
package net.synenor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CastOptionsTest {

    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({"0, 1", "-5, 1", "1, 1", "3, 3", "4, 4", "7, 4"})
    void chargeLevelIsClampedOnEveryCopy(int requested, int kept) {
        assertEquals(kept, new CastOptions(requested, true, false, 2).chargeLevel());
        assertEquals(kept, CastOptions.defaults().withChargeLevel(requested).chargeLevel());
    }
}
