/*
 * Checks SkillCooldownState, which keeps a duration and remaining ticks per slot against a
 * caller-given clock. remaining counts down from the time of set and clamps at 0. fraction is
 * remaining over duration. set refuses out-of-range values and leaves the slot as it was.
 */
package net.synenor.skill;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SkillCooldownStateTest {

    @Test
    void remainingAndFractionFollowTheClock() {
        var s = new SkillCooldownState();
        // Arguments are slot, duration, remaining and the clock at set; RED_SLOT is read back
        // below as slot 11.
        s.set(SkillCooldownState.RED_SLOT, 200, 50, 1000);
        assertEquals(50, s.remaining(11, 1000));
        // 50 left of 200 gives 0.25; 30 ticks later 20 left gives 0.1.
        assertEquals(0.25f, s.fraction(11, 1000));
        assertEquals(20, s.remaining(11, 1030));
        assertEquals(0.1f, s.fraction(11, 1030), 1e-6);
        assertEquals(0, s.remaining(11, 1050));
        assertEquals(0, s.remaining(11, 5000), "a passed end clamps to 0");
        assertEquals(200, s.duration(11));
        // Slots are independent, and the largest values are accepted.
        assertEquals(0, s.remaining(0, 1000));
        // MAX_TICKS is accepted for both duration and remaining, so the top of the range is
        // inclusive.
        s.set(0, SkillCooldownState.MAX_TICKS, SkillCooldownState.MAX_TICKS, 0);
        assertEquals(1f, s.fraction(0, 0));
    }

    @Test
    void unknownModesAndZeroDurationReadAsZero() {
        var s = new SkillCooldownState();
        // A zero duration reads fraction 0 instead of dividing by zero.
        s.set(3, 0, 0, 10);
        assertAll(
                () -> assertEquals(0f, s.fraction(3, 10)),
                () -> assertEquals(0, s.remaining(-1, 0)),
                () -> assertEquals(0, s.remaining(12, 0)),
                () -> assertEquals(0, s.duration(12)),
                () -> assertEquals(0f, s.fraction(-1, 0)));
    }

    @ParameterizedTest(name = "mode {0} duration {1} remaining {2}")
    @CsvSource({"-1, 10, 0", "12, 10, 0", "0, -1, 0", "0, 720001, 0", "0, 10, -1", "0, 10, 11"})
    void invalidValuesAreRefusedNotStored(int mode, int duration, int remaining) {
        var s = new SkillCooldownState();
        s.set(0, 100, 40, 0);
        assertThrows(IllegalArgumentException.class, () -> s.set(mode, duration, remaining, 0));
        // Slot 0 still holds 40 of 100, so a refused set stores nothing.
        assertEquals(40, s.remaining(0, 0));
        assertEquals(100, s.duration(0));
    }
}
