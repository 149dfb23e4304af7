/*
 * Checks that WandSkin.fromId matches constant names regardless of case and returns AUTO for
 * unknown, empty or null ids; the CSV marker NULL supplies the null case.
 */
package net.synenor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WandSkinTest {

    @ParameterizedTest(name = "''{0}'' -> {1}")
    @CsvSource(value = {"FIST, FIST", "Aqua_Heartia, AQUA_HEARTIA",
            "unknown, AUTO", "'', AUTO", "NULL, AUTO"}, nullValues = "NULL")
    void fromIdIgnoresCaseAndFallsBackToAuto(String id, WandSkin expected) {
        assertEquals(expected, WandSkin.fromId(id));
    }
}
