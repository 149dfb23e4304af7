/*
 * Checks the skill wheel's geometry and paging. slotAt maps a wheel-local point to one of ten
 * clockwise sectors around a center hole of radius 48. modeAt adds ten per page and rejects slots
 * past the mode count. The page helpers count, locate and wrap pages of ten, and cycle steps
 * through eleven modes while skipping disabled bits. The last test draws the wheel into a
 * recording graphics object and feeds each icon center back through modeAt, so drawing and hit
 * testing must share one sector layout.
 */
package net.synenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class SkillWheelSelectionTest {
    /** Wheel-local point at the given clockwise angle from the top, in degrees. */
    private static int slotAtDegrees(double degrees, double radius) {
        // Screen y grows downward, so x = sin·r and y = -cos·r put 0 degrees straight up and 90
        // degrees to the right; for example, 90 degrees at radius 60 gives about (60, 0).
        double a = Math.toRadians(degrees);
        return SkillWheelSelection.slotAt(Math.sin(a) * radius, -Math.cos(a) * radius);
    }

    @Test
    void slotsRunClockwiseFromTheTopAroundACenterHole() {
        // The values 47.9 and 48 bracket the hole radius: a point below it returns -1, and a point
        // exactly on it already counts as the ring.
        assertEquals(-1, SkillWheelSelection.slotAt(0, -47.9), "inside the 48-unit hole");
        assertEquals(0, SkillWheelSelection.slotAt(0, -48), "the hole's edge belongs to the ring");
        // Each sector is 36 degrees wide and slot 0 is centered on the top, so slot k spans 36k-18
        // to 36k+18; 17 degrees is in slot 0 and 19 degrees is in slot 1 (18..54).
        assertEquals(0, slotAtDegrees(17, 60), "slot 0 spans -18..18 degrees");
        assertEquals(1, slotAtDegrees(19, 60));
        // Straight down is 180 degrees, which falls in slot 5 (162..198).
        assertEquals(5, SkillWheelSelection.slotAt(0, 60), "bottom");
        // (-60, 0) is 270 degrees clockwise, exactly the border between slot 7 (234..270) and slot
        // 8, and it resolves to the higher slot.
        assertEquals(8, SkillWheelSelection.slotAt(-60, 0), "left, clockwise in screen space");
        // -19 degrees is 341, inside slot 9 (306..342), so angles just left of the top land in the
        // last sector, not a negative slot.
        assertEquals(9, slotAtDegrees(-19, 60), "just left of the top wraps to the last slot");
    }

    @Test
    void modesComeFromPageAndSlotAndStopAtTheModeCount() {
        // Without a page, modeAt behaves as page 0; (60, 0) is 90 degrees, on the 2/3 border, and
        // gives mode 3.
        assertEquals(3, SkillWheelSelection.modeAt(60, 0));
        // The mode is page * 10 + slot, so page 1, slot 0 gives 10.
        assertEquals(10, SkillWheelSelection.modeAt(0, -60, 1), "page 1 slot 0 is mode 10");
        // With the default of 11 modes, page 1, slot 3 would be mode 13, which is not below 11, so
        // the result is -1.
        assertEquals(-1, SkillWheelSelection.modeAt(60, 0, 1), "11 modes leave page 1 with one sector");
        // The fourth argument is the mode count; with 20 modes, mode 13 is valid.
        assertEquals(13, SkillWheelSelection.modeAt(60, 0, 1, 20));
        assertEquals(-1, SkillWheelSelection.modeAt(0, 0, 1), "the hole picks nothing");
        // The page is clamped to 0 before the offset is added, so -1 does not give mode -10.
        assertEquals(0, SkillWheelSelection.modeAt(0, -60, -1, 11), "a negative page counts as page 0");
    }

    @Test
    void pagesHoldTenModesAndWrapWhenStepped() {
        // With 11 modes the page count is ceil(11 / 10) = 2. Zero modes still give one page, and
        // 21 modes give 3.
        assertEquals(2, SkillWheelSelection.pageCount());
        assertEquals(1, SkillWheelSelection.pageCount(0));
        assertEquals(1, SkillWheelSelection.pageCount(10));
        assertEquals(3, SkillWheelSelection.pageCount(21));
        assertEquals(0, SkillWheelSelection.pageOf(9));
        assertEquals(1, SkillWheelSelection.pageOf(10));
        // pageOf clamps negative modes to page 0.
        assertEquals(0, SkillWheelSelection.pageOf(-4));
        // stepPage(page, delta, modeCount) wraps modulo the page count: with 2 pages, 1 + 1
        // returns to 0 and 0 - 1 goes to 1.
        assertEquals(0, SkillWheelSelection.stepPage(1, 1, 11), "forward from the last page wraps");
        assertEquals(1, SkillWheelSelection.stepPage(0, -1, 11));
        assertEquals(0, SkillWheelSelection.stepPage(0, 1, 10), "one page never moves");
    }

    @Test
    void pageArrowsAreTwoBoxesBelowTheName() {
        // The arrow boxes span |x| 14..38 and y 2..22, with inclusive edges. A negative x returns
        // -1, a positive x returns 1, and anything outside returns 0.
        assertEquals(-1, SkillWheelSelection.pageArrowAt(-26, 8));
        assertEquals(1, SkillWheelSelection.pageArrowAt(26, 8));
        assertEquals(-1, SkillWheelSelection.pageArrowAt(-38, 2), "edges are inside");
        assertEquals(1, SkillWheelSelection.pageArrowAt(14, 22));
        assertEquals(0, SkillWheelSelection.pageArrowAt(0, 8), "page label between the arrows");
        assertEquals(0, SkillWheelSelection.pageArrowAt(-13.9, 8));
        assertEquals(0, SkillWheelSelection.pageArrowAt(26, 1.9));
        assertEquals(0, SkillWheelSelection.pageArrowAt(26, 22.1));
        assertEquals(0, SkillWheelSelection.pageArrowAt(38.1, 8));
    }

    @Test
    void cycleWrapsAroundElevenModesAndSkipsDisabledOnes() {
        // cycle(mode, steps, disabledMask) wraps over modes 0..10, so 10 + 1 gives 0 and 0 - 1
        // gives 10.
        assertEquals(0, SkillWheelSelection.cycle(10, 1, 0));
        assertEquals(10, SkillWheelSelection.cycle(0, -1, 0));
        assertEquals(2, SkillWheelSelection.cycle(5, -3, 0), "each step of a net direction counts");
        // Disabled modes are not counted as steps. From 1, one step back reaches disabled mode 0
        // and skips on to 10, and the second step reaches 9.
        assertEquals(3, SkillWheelSelection.cycle(0, 1, 0b110), "modes 1 and 2 are skipped");
        assertEquals(9, SkillWheelSelection.cycle(1, -2, 0b1), "skipping 0 wraps to 10, then 9");
        assertEquals(4, SkillWheelSelection.cycle(4, 0, 0));
        // 0x7FF sets all eleven mode bits; clearing bit 4 leaves mode 4 as the only enabled mode.
        int allButFour = 0x7FF & ~(1 << 4);
        assertEquals(4, SkillWheelSelection.cycle(4, 1, allButFour), "nothing free keeps the mode");
        assertEquals(4, SkillWheelSelection.cycle(4, -1, 0x7FF), "a disabled current mode with nothing free stays");
    }

    /** Records the icon blits (the 40x40 cells of the 120-high icon atlas) as mode to wheel-local center. */
    private static final class IconRecorder extends GuiGraphicsExtractor {
        /**
         * Keyed by atlas column (u / 40), which the assertions treat as the mode. Each value holds
         * the cell center (top-left plus 20) and the atlas row. The TreeMap keeps the keys sorted
         * so the key set can be compared to an ordered list.
         */
        final Map<Integer, int[]> icons = new TreeMap<>();
        /**
         * u / 224 of every blit that does not use the icon atlas; the test reads 10 as the base
         * ring and a mode number as the hovered wedge.
         */
        final List<Float> wedges = new ArrayList<>();

        IconRecorder() { super(427, 240); }

        @Override
        public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                         int width, int height, int textureWidth, int textureHeight) {
            // Only the 120-high texture is the icon atlas (three 40-pixel rows), so the texture
            // height alone separates icons from wedge blits; v / 40 gives row 0, 1 or 2.
            if (textureHeight == 120) icons.put((int) (u / 40), new int[] {x + 20, y + 20, (int) (v / 40)});
            else wedges.add(u / 224);
        }
    }

    @Test
    void drawnIconsSitInTheSectorsTheHitTestResolves() {
        IconRecorder page0 = new IconRecorder();
        // Selected mode 2, hovered mode 7, mode 4 disabled by bit 4, page 0.
        SkillWheelScreen.drawWheel(page0, 2, 7, new float[11], 1 << 4, 0);
        assertEquals(List.of(0, 1, 2, 3, 5, 6, 7, 8, 9), List.copyOf(page0.icons.keySet()), "disabled mode 4 has no icon");
        // Every drawn icon center must hit-test back to its own mode, which ties the drawing
        // layout to slotAt.
        page0.icons.forEach((mode, at) -> assertEquals(mode, SkillWheelSelection.modeAt(at[0], at[1], 0), "mode " + mode));
        assertEquals(1, page0.icons.get(2)[2], "selected row");
        assertEquals(2, page0.icons.get(7)[2], "hovered row");
        assertEquals(List.of(10f, 7f), page0.wedges, "base ring, then the hovered wedge");

        IconRecorder page1 = new IconRecorder();
        // Selected mode 10 and hovered mode 3 on page 1; mode 3 belongs to page 0, so it gets
        // neither an icon nor a wedge here.
        SkillWheelScreen.drawWheel(page1, 10, 3, new float[11], 0, 1);
        assertEquals(List.of(10), List.copyOf(page1.icons.keySet()), "page 1 shows only mode 10");
        int[] at = page1.icons.get(10);
        assertEquals(10, SkillWheelSelection.modeAt(at[0], at[1], 1));
        assertEquals(List.of(10f), page1.wedges, "a hover on another page draws no wedge");
    }
}
