/*
 * Provides stateless math that maps wheel-local points to slots and modes, handles paging, and
 * steps modes around a ring. PAGE_SIZE ties all of it to the 10-sector layout drawn by
 * SkillWheelScreen.
 */
package net.synenor.client;

import net.synenor.item.SyneNorItem;

/** Small pure-math helpers shared by wheel rendering and manual selection. */
final class SkillWheelSelection {
    static final int PAGE_SIZE = 10;

    static int pageCount() {
        return pageCount(SyneNorItem.TOTAL_MODES);
    }

    static int pageCount(int modeCount) {
        // Ceiling division with at least one page: 11 modes give (11 + 9) / 10 = 2 pages, and 0
        // modes give 1 page.
        return Math.max(1, (Math.max(1, modeCount) + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    static int pageOf(int mode) {
        return Math.max(0, mode) / PAGE_SIZE;
    }

    static int stepPage(int page, int delta, int modeCount) {
        int pages = pageCount(modeCount);
        return Math.floorMod(page + delta, pages);
    }

    /** Return the visible slot for a wheel-local coordinate, or -1 in the center hole. */
    static int slotAt(double mx, double my) {
        if (mx * mx + my * my < 48.0 * 48.0) return -1;
        // Screen y grows downward, so adding a quarter turn puts angle 0 at the top and increases
        // it clockwise; the +0.5 centers each slot on its angle, so (0, -60) gives slot 0.
        double angle = Math.atan2(my, mx) + Math.PI / 2.0;
        return Math.floorMod((int) Math.floor(angle / (Math.PI * 2.0 / PAGE_SIZE) + 0.5), PAGE_SIZE);
    }

    static int modeAt(double mx, double my) {
        return modeAt(mx, my, 0);
    }

    static int modeAt(double mx, double my, int page) {
        return modeAt(mx, my, page, SyneNorItem.TOTAL_MODES);
    }

    static int modeAt(double mx, double my, int page, int modeCount) {
        int slot = slotAt(mx, my);
        if (slot < 0) return -1;
        int mode = Math.max(0, page) * PAGE_SIZE + slot;
        return mode < modeCount ? mode : -1;
    }

    /** Hit test for the left/right paging arrows below the mode name. */
    static int pageArrowAt(double mx, double my) {
        if (my < 2.0 || my > 22.0) return 0;
        if (mx >= -38.0 && mx <= -14.0) return -1;
        if (mx >= 14.0 && mx <= 38.0) return 1;
        return 0;
    }

    /** Steps through the modes as a ring, skipping disabled ones; keeps the current mode if none is free. */
    static int cycle(int current, int direction, int disabledMask) {
        int modeCount = SyneNorItem.TOTAL_MODES;
        int mode = current;
        int step = Integer.signum(direction);
        for (int i = 0; i < Math.abs(direction); i++) {
            int next = mode;
            do {
                next = Math.floorMod(next + step, modeCount);
            } while ((disabledMask >> next & 1) != 0 && next != mode);
            if ((disabledMask >> next & 1) != 0) return current;
            mode = next;
        }
        return mode;
    }
}
