/*
 * Draws the block dominion HUD: a corner status panel with block count against capacity, a fill
 * bar, a state tag, an optional flight-speed line and cage pips, plus a screen-centred volley
 * charge ring and a separate lower-left control guide. Both public entry points first stop if
 * there is no player, their config toggle is off, the HUD is hidden, a screen is open or any
 * listed cinematic is running. The three render overloads all end in the widest one. Colours are
 * rebuilt from the palette on every call, so no state is kept between frames. renderGuide picks
 * its rows from flight and pillar state and hands them to drawGuideBox, which measures and draws
 * them under a scaled pose.
 */
package net.synenor.client;

import net.synenor.config.SyneNorConfig;
import net.synenor.skill.BlockDominionPalette;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Corner block dominion status — block count against capacity plus the live
 * formation state (Mach, Hover, …), lit with the current palette.
 */
public final class BlockDominionHud {

    /**
     * Only static methods, so no instances.
     */
    private BlockDominionHud() {}

    /**
     * Forwards with tier and cage count both 0, so there is no meteor flame recolour and no cage
     * pips.
     */
    public static void render(
            GuiGraphicsExtractor g,
            BlockDominionRules.Mode mode,
            net.synenor.skill.BlockDominionBrain.FormationKind formation,
            int count,
            int capacity,
            boolean flying,
            boolean glideMode,
            boolean boosting,
            boolean stairAscending,
            boolean volleyCharging,
            float volleyChargeProgress,
            BlockDominionPalette palette,
            double flightSpeedBlocksPerTick
    ) {
        render(g, mode, formation, count, capacity, flying, glideMode, boosting, stairAscending,
                volleyCharging, volleyChargeProgress, palette, flightSpeedBlocksPerTick, 0, 0);
    }

    /**
     * Forwards with activeCages 0, so the cage pips stay hidden.
     */
    public static void render(
            GuiGraphicsExtractor g,
            BlockDominionRules.Mode mode,
            net.synenor.skill.BlockDominionBrain.FormationKind formation,
            int count,
            int capacity,
            boolean flying,
            boolean glideMode,
            boolean boosting,
            boolean stairAscending,
            boolean volleyCharging,
            float volleyChargeProgress,
            BlockDominionPalette palette,
            double flightSpeedBlocksPerTick,
            int dominionTier
    ) {
        render(g, mode, formation, count, capacity, flying, glideMode, boosting, stairAscending,
                volleyCharging, volleyChargeProgress, palette, flightSpeedBlocksPerTick, dominionTier, 0);
    }

    /**
     * Does all the drawing; the shorter overloads end here.
     */
    public static void render(
            GuiGraphicsExtractor g,
            BlockDominionRules.Mode mode,
            net.synenor.skill.BlockDominionBrain.FormationKind formation,
            int count,
            int capacity,
            boolean flying,
            boolean glideMode,
            boolean boosting,
            boolean stairAscending,
            boolean volleyCharging,
            float volleyChargeProgress,
            BlockDominionPalette palette,
            double flightSpeedBlocksPerTick,
            int dominionTier,
            int activeCages
    ) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        if (!SyneNorConfig.CLIENT.skillHud || mc.gui.hud.isHidden() || mc.gui.screen() != null) return;
        if (AtomicCinematic.active() || FugaCinematic.active() || SilentGateCinematic.active() || PurpleCinematic.active()
                || SwordRainCinematic.active() || SwordRainCinematic.quietHud()) return;
        // Any mode other than MANUAL draws nothing at all, not even the charge ring.
        if (mode != BlockDominionRules.Mode.MANUAL) return;

        // hexAccent is used as plain RGB; OR-ing sets the alpha byte, which is opaque for accent
        // and partial for accentDim.
        int accent = 0xFF000000 | palette.hexAccent;
        int accentDim = 0x55000000 | palette.hexAccent;
        // Each channel is shifted into its own byte, so a channel value above 255 would spill into
        // the next one.
        int hot = 0xFF000000 | (palette.hotR << 16 | palette.hotG << 8 | palette.hotB);
        // Only a meteor dive at tier 1 or higher replaces the palette: tiers 1, 2 and 3+ each get
        // their own flame colour, and tier 3+ also gets its own hot colour.
        if (formation == net.synenor.skill.BlockDominionBrain.FormationKind.METEOR_DIVE && dominionTier >= 1) {
            int flame = dominionTier >= 3 ? 0xFF451A : dominionTier == 2 ? 0xFF8224 : 0xFFAE36;
            accent = 0xFF000000 | flame;
            accentDim = 0x66000000 | flame;
            hot = dominionTier >= 3 ? 0xFFFFF4BC : 0xFFFFD074;
        }

        if (volleyCharging) {
            int rcx = g.guiWidth() / 2;
            int rcy = g.guiHeight() / 2;
            // A progress of 0.98 or more counts as full: 0.99 paints the ring in hot and adds the
            // outer ring.
            float p = Mth.clamp(volleyChargeProgress, 0.0f, 1.0f);
            int ring = p >= 0.98f ? hot : accent;
            // 48 points at radius 11, 7.5 degrees apart; with p = 0.5, points 0 to 23 are lit and
            // the rest use accentDim.
            drawRing(g, rcx, rcy, 11, 48, p, ring, accentDim);
            if (p >= 0.98f) {
                // Passing 0 as offColor would skip unlit points, but with fill 1.0 all 56 are lit.
                drawRing(g, rcx, rcy, 14, 56, 1.0f, 0x88000000 | palette.hexAccent, 0);
            }
        }

        // Compact state tag — accent when calm, hot while boosting, volleying or diving.
        String state = null;
        // Order decides the tag: the named formations come first, then boosting beats flying, then
        // shield, then canopy. Anything else leaves state null and no tag is drawn. A boosting
        // VOLLEY_FAN therefore shows "Volley".
        if (formation == net.synenor.skill.BlockDominionBrain.FormationKind.METEOR_DIVE) {
            state = dominionTier >= 3 ? "Cataclysm" : dominionTier == 2 ? "Meteor II" : "Meteor I";
        } else if (formation == net.synenor.skill.BlockDominionBrain.FormationKind.ORBITAL_METEOR) {
            state = "Orbital";
        } else if (formation == net.synenor.skill.BlockDominionBrain.FormationKind.VOLLEY_FAN) {
            state = "Volley";
        } else if (formation == net.synenor.skill.BlockDominionBrain.FormationKind.SOVEREIGN_PERCH) {
            state = "Perch";
        } else if (boosting) {
            state = glideMode ? "Jet" : "Mach";
        } else if (flying) {
            state = glideMode ? "Glide" : "Hover";
        } else if (formation.isShield()) {
            state = "Aegis";
        } else if (formation == net.synenor.skill.BlockDominionBrain.FormationKind.RAIN_UMBRELLA) {
            state = "Canopy";
        }

        Font font = mc.font;
        String countText = count + " / " + capacity;
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        // Reserves 8 pixels between the count text and the tag.
        int stateW = state != null ? font.width(state) + 8 : 0;
        // The width is the count text plus 14 plus the tag, but never under 84: a count 30 wide
        // and a tag 20 wide give 30+14+28=72, which becomes 84.
        int barW = Math.max(72, Math.max(font.width(countText) + 14 + stateW, 84));
        // The panel sits 100 pixels right of centre, pulled left so it ends at least 10 pixels
        // from the right edge: sw=480 and barW=84 give min(386, 340)=340.
        int x = Math.min(sw - barW - 10, sw / 2 + 100);
        // Flying lifts the panel 5 pixels to fit the speed line, and the background below grows by
        // the same 5.
        int baseY = sh - (flying ? 26 : 21);

        g.fillGradient(x - 6, baseY - 4, x + barW + 6, baseY + (flying ? 21 : 16), 0x090910, 0x62090910);
        drawDiamond(g, x + 2, baseY + 3, accent, hot);
        // The diamond sits at x+2, so the count text starts at x+10 to clear it.
        g.text(font, countText, x + 10, baseY, 0xFFF5F1E6, true);
        if (state != null) {
            int sw2 = font.width(state);
            int col = (boosting || formation.isVolley() || formation.isMeteorDive()) ? hot : accent;
            // Right-aligns the tag with the end of the bar.
            g.text(font, state, x + barW - sw2, baseY, col, true);
        }

        // The bar is 2 pixels tall, 11 below the text row, with 1-pixel accentDim caps reaching
        // one pixel above and below.
        int barY = baseY + 11;
        g.fill(x, barY, x + barW, barY + 2, 0x4814141D);
        g.fill(x - 1, barY - 1, x, barY + 3, accentDim);
        g.fill(x + barW, barY - 1, x + barW + 1, barY + 3, accentDim);
        // A capacity of 0 or less gives an empty bar, and a count over capacity clamps to full;
        // 6/8 gives 0.75, so an 84-wide bar fills 63 pixels.
        float fill = capacity > 0 ? Mth.clamp((float) count / (capacity), 0.0f, 1.0f) : 0.0f;
        int f = Math.round(barW * fill);
        if (f > 0) {
            g.fill(x, barY, x + f, barY + 2, accent);
            // Adds a hot top edge and a 2-pixel hot tick at the fill's leading edge.
            g.fill(x, barY, x + f, barY + 1, hot);
            g.fill(x + f - 1, barY - 1, x + f + 1, barY + 3, hot);
        }

        if (flying) {
            int speedY = barY + 5;
            g.fill(x, speedY, x + barW, speedY + 1, 0x3A14141D);
            // Each flight mode has its own reference top speed, and a speed at or above it draws a
            // full line; hovering at 1.175 blocks per tick gives 0.5, or 42 of 84 pixels.
            double refMax = glideMode ? 2.58 : 2.35;
            float frac = Mth.clamp((float) (flightSpeedBlocksPerTick / refMax), 0.0f, 1.0f);
            int w = Math.round(barW * frac);
            if (w > 0) {
                g.fill(x, speedY, x + w, speedY + 1, boosting ? hot : accent);
            }
        }

        // Capture-cage pips — three diamonds above the count row, lit one per
        // active cage. Only drawn while a cage is active.
        if (activeCages > 0) {
            // The pips sit 7 pixels above the count row and 8 pixels apart; an activeCages value
            // above 3 lights all three.
            int pipY = baseY - 7;
            for (int i = 0; i < 3; i++) {
                boolean lit = i < activeCages;
                drawSmallDiamond(g, x + 2 + i * 8, pipY, lit ? hot : 0x44888898);
            }
        }
    }

    /**
     * Corner control guide listing the inputs available in the current state.
     */
    public static void renderGuide(GuiGraphicsExtractor g, boolean active, boolean flying, BlockDominionPalette palette) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        if (!SyneNorConfig.CLIENT.dominionGuide || mc.gui.hud.isHidden() || mc.gui.screen() != null) return;
        if (AtomicCinematic.active() || FugaCinematic.active() || SilentGateCinematic.active() || PurpleCinematic.active()
                || SwordRainCinematic.active() || SwordRainCinematic.quietHud()) return;
        // The guide is hidden while BlueRedHand.holds is true for the player.
        if (BlueRedHand.holds(mc.player)) return;

        boolean holding = BlockDominionInput.eligible(mc.player);
        // Shown while the player is eligible or the dominion is active, even if not holding.
        if (!holding && !active) return;

        boolean pillarActive = BlockDominionRenderer.hasLocalPillar();
        boolean pillarRising = BlockDominionRenderer.isLocalPillarRising();
        // Rows come from flying first, then an active pillar, otherwise the ground set. The toggle
        // label names what pressing it would do, so it reads "Off" while active.
        String[][] rows = flying
                ? new String[][]{{"Shift + Space", "Hover / Glide"}, {"Ctrl / Space", "Boost"}, {"Look Down", "Meteor Dive"}, {"Shift + RMB", "Orbital Volley"}, {"2x Space", "Land"}}
                : pillarActive
                ? new String[][]{{"2x Shift", pillarRising ? "Stop Pillar" : "Recall Pillar"}, {"Space", "Vault Off"}, {"2x Space", "Launch Wings"}, {"RMB / Hold", "Fire / Volley"}, {"Shift + LMB", active ? "Off" : "On"}}
                : new String[][]{{"Shift + LMB", active ? "Off" : "On"}, {"LMB Block", "Lift"}, {"LMB Air", "Surge"}, {"LMB Mob", "Cage (8)"}, {"RMB / Hold", "Fire / Volley"}, {"2x Space", "Wings (6+)"}, {"2x Shift", "Pillar (4+)"}};

        drawGuideBox(g, mc, rows);
    }

    /**
     * Draws the key guide into a compact lower-left box (width-driven, not
     * one fixed oversized rectangle). The whole panel renders at a small
     * matrix scale so it stays tight against the corner.
     */
    static void drawGuideBox(GuiGraphicsExtractor g, Minecraft mc, String[][] rows) {
        // Columns are measured in unscaled font units; the 0.66 scale shrinks everything later.
        Font font = mc.font;
        int keyW = 0;
        int descW = 0;
        for (String[] row : rows) {
            keyW = Math.max(keyW, font.width(row[0]));
            descW = Math.max(descW, font.width(row[1]));
        }
        int padX = 5;
        int padY = 2;
        int gap = 10;
        int rowH = 8;
        // Two padded columns with a gap; keys 40 wide and descriptions 60 wide give
        // 40+10+60+10=120.
        int w = keyW + gap + descW + padX * 2;
        int h = padY * 2 + rows.length * rowH + 1;
        float scale = 0.66f;
        int x = 3;
        // The scaled height keeps the bottom 3 pixels above the screen edge: seven rows give h=61,
        // or about 40.3 scaled, so guiHeight 270 gives y of about 226.7.
        float y = g.guiHeight() - 3 - h * scale;

        // The push here and the pop below keep the translate and scale from leaking into later HUD
        // drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // The box and text use unscaled local coordinates from the panel's corner.
        g.fill(0, 0, w, h, 0x66000000);
        int ty = padY;
        for (String[] row : rows) {
            g.text(font, row[0], padX, ty, 0xFFFFFFFF, true);
            g.text(font, row[1], padX + keyW + gap, ty, 0xFFB8B8B8, true);
            ty += rowH;
        }
        g.pose().popMatrix();
    }

    private static void drawDiamond(GuiGraphicsExtractor g, int cx, int cy, int rim, int core) {
        // A 5-tall vertical bar, a 5-wide horizontal bar and a 3x3 centre in rim, then the single
        // centre pixel is painted over in core.
        g.fill(cx, cy - 2, cx + 1, cy + 3, rim);
        g.fill(cx - 2, cy, cx + 3, cy + 1, rim);
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, rim);
        g.fill(cx, cy, cx + 1, cy + 1, core);
    }

    // Tiny plus-shaped diamond for the cage pips.
    private static void drawSmallDiamond(GuiGraphicsExtractor g, int cx, int cy, int col) {
        // A 3x3 plus with no separate core pixel.
        g.fill(cx, cy - 1, cx + 1, cy + 2, col);
        g.fill(cx - 1, cy, cx + 2, cy + 1, col);
    }

    // A clockwise progress ring: draws {@code steps} points, lighting the
    // arc up to {@code fill} of the circle.
    private static void drawRing(GuiGraphicsExtractor g, int cx, int cy, int radius, int steps,
                                 float fill, int onColor, int offColor) {
        for (int i = 0; i < steps; i++) {
            // Point i sits at i/steps of a full turn; sin for x and minus cos for y put i=0
            // straight above the centre, moving clockwise on screen.
            float f = (float) i / (float) steps;
            double a = f * Math.PI * 2.0;
            int px = cx + (int) Math.round(Math.sin(a) * radius);
            int py = cy - (int) Math.round(Math.cos(a) * radius);
            // Because the test is f < fill, a fill of 1.0 lights every point and 0 lights none.
            int col = f < fill ? onColor : offColor;
            // A colour of 0 means unlit points are skipped rather than drawn.
            if (col != 0) g.fill(px, py, px + 1, py + 1, col);
        }
    }
}
