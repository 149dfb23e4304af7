/*
 * Tests how BlockDominionPalette maps one block path to a palette, and how it picks a single
 * palette from a list of sampled paths. classifyBlockPath is checked on single names, and
 * resolvePaths on lists built by scan, which pads a run of one path with "stone" filler that
 * classifies as SOVEREIGN_GOLD.
 */
package net.synenor.skill;

import static net.synenor.skill.BlockDominionPalette.AMETHYST_ROYAL;
import static net.synenor.skill.BlockDominionPalette.EMERALD_VERDANT;
import static net.synenor.skill.BlockDominionPalette.FROST_PRISMARINE;
import static net.synenor.skill.BlockDominionPalette.INFERNO_OBSIDIAN;
import static net.synenor.skill.BlockDominionPalette.SOVEREIGN_GOLD;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BlockDominionPaletteTest {

    /**
     * Rows show crying_obsidian landing in amethyst although it contains obsidian,
     * gilded_blackstone in gold although it contains blackstone, Purpur_Block with capitals still
     * mapping to amethyst, and dark_green staying gold while green_concrete is verdant; unmatched
     * and empty names give gold.
     */
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({
            "crying_obsidian, AMETHYST_ROYAL", "obsidian, INFERNO_OBSIDIAN", "Purpur_Block, AMETHYST_ROYAL",
            "gilded_blackstone, SOVEREIGN_GOLD", "polished_blackstone, INFERNO_OBSIDIAN",
            "packed_ice, FROST_PRISMARINE", "warped_stem, FROST_PRISMARINE",
            "mossy_cobblestone, EMERALD_VERDANT", "green_concrete, EMERALD_VERDANT", "dark_green, SOVEREIGN_GOLD",
            "magenta_wool, AMETHYST_ROYAL", "stone, SOVEREIGN_GOLD", "'', SOVEREIGN_GOLD"})
    void classifyChecksGroupsInOrder(String path, BlockDominionPalette expected) {
        assertEquals(expected, BlockDominionPalette.classifyBlockPath(path));
    }

    /**
     * Returns total samples, hits copies of path followed by stone; hits must not exceed total, or
     * nCopies throws on the negative count.
     */
    private static List<String> scan(int hits, String path, int total) {
        var out = new ArrayList<String>(Collections.nCopies(hits, path));
        out.addAll(Collections.nCopies(total - hits, "stone"));
        return out;
    }

    @Test
    void aPaletteNeedsThreeSamplesAndThirtyPercent() {
        // 5 samples: the floor of 3 applies. 40 samples: ceil(12.0) = 12 are needed.
        assertEquals(SOVEREIGN_GOLD, BlockDominionPalette.resolvePaths(scan(2, "amethyst_block", 5)));
        assertEquals(AMETHYST_ROYAL, BlockDominionPalette.resolvePaths(scan(3, "amethyst_block", 5)));
        // 11 of 40 is 27.5 %, one short of the 12 needed.
        assertEquals(SOVEREIGN_GOLD, BlockDominionPalette.resolvePaths(scan(11, "amethyst_block", 40)));
        assertEquals(AMETHYST_ROYAL, BlockDominionPalette.resolvePaths(scan(12, "amethyst_block", 40)));
        // 3 of 3 passes; 3 of 11 is under 30 %.
        assertEquals(FROST_PRISMARINE, BlockDominionPalette.resolvePaths(scan(3, "snow", 3)));
        // 3 of 11 meets the floor of 3 but is only about 27 %.
        assertEquals(SOVEREIGN_GOLD, BlockDominionPalette.resolvePaths(scan(3, "snow", 11)));
    }

    @Test
    void mostCommonNonGoldWinsAndTiesGoToTheLowerOrdinal() {
        var mixed = new ArrayList<String>();
        // Counts are 4 magma, 5 leaves and 6 stone; leaves win with 5 of 15, which is 33 %,
        // because stone is gold.
        mixed.addAll(Collections.nCopies(4, "magma_block"));
        mixed.addAll(Collections.nCopies(5, "oak_leaves"));
        mixed.addAll(Collections.nCopies(6, "stone"));
        // Gold has the most samples but never competes.
        assertEquals(EMERALD_VERDANT, BlockDominionPalette.resolvePaths(mixed));
        // 3 moss and 3 netherrack tie at 50 % each; INFERNO_OBSIDIAN wins, so it has the lower
        // ordinal.
        assertEquals(INFERNO_OBSIDIAN, BlockDominionPalette.resolvePaths(
                List.of("moss_block", "moss_block", "moss_block", "netherrack", "netherrack", "netherrack")));
    }

    @Test
    void emptyAndNullInputsAreGold() {
        assertEquals(SOVEREIGN_GOLD, BlockDominionPalette.resolvePaths(null));
        assertEquals(SOVEREIGN_GOLD, BlockDominionPalette.resolvePaths(List.of()));
        assertEquals(SOVEREIGN_GOLD, BlockDominionPalette.classifyBlockPath(null));
        // Null entries count toward the total as gold.
        assertEquals(SOVEREIGN_GOLD, BlockDominionPalette.resolvePaths(
                Arrays.asList("ice", "ice", "ice", null, null, null, null, null, null, null, null)));
    }
}
