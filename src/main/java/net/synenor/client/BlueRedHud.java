/*
 * Draws a dotted-ring reticle at the centre of the screen for the local player while they hold the
 * blue/red hand, reading charge ages and blue state from BlueRedRenderer every frame. Red charge,
 * shot charge and blue are checked in that order, and each adds its own rings at fixed radii, so
 * several can show at once. The key guide box is drawn last through BlockDominionHud unless a
 * cinematic suppresses it. All reticle drawing goes through ring, which plots single pixels around
 * a circle.
 */
package net.synenor.client;

import net.synenor.config.SyneNorConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * HUD reticle for blue, red and the shot charge, drawn from the BlueRedRenderer state of the
 * local player.
 */
public final class BlueRedHud {
    private BlueRedHud() {
    }

    public static void render(GuiGraphicsExtractor graphics, float partial) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        // Nothing is drawn with no player, with the skill HUD switched off in config, with the HUD
        // hidden, or while any screen is open.
        if (me == null || !SyneNorConfig.CLIENT.skillHud || mc.gui.hud.isHidden()
                || mc.gui.screen() != null) {
            return;
        }
        if (PurpleCinematic.active() || !BlueRedHand.holds(me)) {
            return;
        }

        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;
        double now = BlueRedRenderer.now(partial);

        // The red ring appears only once the charge is at least 6 ticks old, so a short tap draws
        // nothing.
        double redAge = BlueRedRenderer.redChargeAge(me.getId(), partial);
        if (redAge >= 6.0) {
            // The charge length is floored at 1 so a config value of 0 cannot divide by zero.
            // Example: redChargeTicks 30 and age 15 give fill 0.5, which lights 24 of the 48 dots.
            double charge = Math.max(1, SyneNorConfig.SERVER.redChargeTicks);
            double fill = Math.min(1.0, redAge / charge);
            boolean ready = fill >= 1.0;
            // When full, the colour switches on the sign of sin(now * 0.9), which makes the ring
            // blink about once every 7 ticks.
            int bright = ready ? (Math.sin(now * 0.9) > 0.0 ? 0xFFFFE6E8 : 0xFFFF2A3A) : 0xFFFF3A4A;
            ring(graphics, cx, cy, 10, 48, fill, bright, 0x40FF3A4A, 0.0);
            if (ready) {
                ring(graphics, cx, cy, 13, 56, 1.0, 0x80FF2A3A, 0x00000000, 0.0);
            }
        }

        double shotAge = BlueRedRenderer.shotChargeAge(me.getId(), partial);
        // A negative shot age means no shot is charging.
        if (shotAge >= 0.0) {
            int splitTick = 18;
            int fullTick = 50;
            // There are two phases: before tick 18 two rings spin in opposite directions and
            // contract, and from tick 18 a fill ring counts up to tick 50.
            if (shotAge < splitTick) {
                // The gap shrinks from 14 at age 0 to 10 at age 18. For example, age 9 gives 12,
                // and the inner ring then sits at 10; the inner radius never drops below 7.
                int gap = 14 - (int) Math.round(4.0 * (shotAge / splitTick));
                ring(graphics, cx, cy, gap, 40, 1.0, 0xB83AE8FF, 0x00000000, now * 0.16);
                ring(graphics, cx, cy, Math.max(7, gap - 2), 36, 1.0, 0xB8FF3855, 0x00000000,
                        -now * 0.16);
            } else {
                // Example: age 34 gives (34 - 18) / 32 = 0.5 fill.
                double fill = Math.min(1.0, (shotAge - splitTick) / (fullTick - splitTick));
                boolean ready = shotAge >= fullTick;
                ring(graphics, cx, cy, 7, 36, 1.0, ready ? 0xFFE8B0FF : 0xB8C060FF,
                        0x00000000, 0.0);
                int bright = ready ? (Math.sin(now * 1.1) > 0.0 ? 0xFFFFFFFF : 0xFFE866FF)
                        : 0xFFE058FF;
                ring(graphics, cx, cy, 11, 52, fill, bright, 0x44A040E0, 0.0);
                if (ready) {
                    ring(graphics, cx, cy, 14, 64, 1.0, 0xB0B040FF, 0x00000000, 0.0);
                    // Four 3-pixel ticks on the axes, just outside the radius-14 ring.
                    graphics.fill(cx, cy - 17, cx + 1, cy - 14, 0xFFFFFFFF);
                    graphics.fill(cx, cy + 15, cx + 1, cy + 18, 0xFFFFFFFF);
                    graphics.fill(cx - 17, cy, cx - 14, cy + 1, 0xFFFFFFFF);
                    graphics.fill(cx + 15, cy, cx + 18, cy + 1, 0xFFFFFFFF);
                }
            }
        }

        int blueState = BlueRedRenderer.blueState(me.getId());
        // A negative blueState means there is no blue; blue uses the same 6-tick delay as red.
        if (blueState >= 0 && BlueRedRenderer.blueAge(me.getId(), partial) >= 6.0) {
            // State 1 draws a solid, still ring; any other state passes a nonzero spin, which
            // makes ring draw it dashed and rotating.
            if (blueState == 1) {
                ring(graphics, cx, cy, 6, 32, 1.0, 0xFF8EEBFF, 0x00000000, 0.0);
            } else {
                ring(graphics, cx, cy, 6, 32, 1.0, 0x903A8CFF, 0x00000000, now * 0.08);
            }
        }

        if (SyneNorConfig.CLIENT.dominionGuide
                && !AtomicCinematic.active() && !FugaCinematic.active()
                && !SilentGateCinematic.active()
                && !SwordRainCinematic.active() && !SwordRainCinematic.quietHud()) {
            BlockDominionHud.drawGuideBox(graphics, mc, guideRows(blueState));
        }
    }

    /**
     * Builds the key/description pairs for the guide box; only the nuke line depends on blueState,
     * showing the ready text when it is 1. Strings are resolved on every call, so they follow the
     * current language.
     */
    private static String[][] guideRows(int blueState) {
        String nukeDesc = Component.translatable(blueState == 1
                ? "hud.synenor.purple.nuke_ready"
                : "hud.synenor.purple.nuke_desc").getString();
        return new String[][]{
                {Component.translatable("hud.synenor.purple.blue_key").getString(),
                        Component.translatable("hud.synenor.purple.blue_desc").getString()},
                {Component.translatable("hud.synenor.purple.red_key").getString(),
                        Component.translatable("hud.synenor.purple.red_desc").getString()},
                {Component.translatable("hud.synenor.purple.shot_key").getString(),
                        Component.translatable("hud.synenor.purple.shot_desc").getString()},
                {Component.translatable("hud.synenor.purple.nuke_key").getString(), nukeDesc},
        };
    }

    /**
     * Plots n one-pixel dots on a circle of radius r, starting at the top and going clockwise on
     * screen. Dots whose fraction i/n is below fill get the on colour, the rest get off, and
     * colour 0 skips the dot, so an off colour of 0 shows only the lit arc. Example: n 40 and fill
     * 0.5 light dots 0 to 19.
     */
    private static void ring(GuiGraphicsExtractor graphics, int cx, int cy, int r, int n,
            double fill, int on, int off, double spin) {
        for (int i = 0; i < n; i++) {
            // With any spin, dots 4–7, 12–15 and so on are skipped, which turns the ring into
            // dashes.
            if (spin != 0.0 && ((i / 4) % 2 == 1)) {
                continue;
            }
            double a = (double) i / n * Math.PI * 2.0 + spin;
            int x = cx + (int) Math.round(Math.sin(a) * r);
            int y = cy - (int) Math.round(Math.cos(a) * r);
            int color = (double) i / n < fill ? on : off;
            if (color != 0) {
                graphics.fill(x, y, x + 1, y + 1, color);
            }
        }
    }
}
