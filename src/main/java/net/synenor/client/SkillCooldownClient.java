/*
 * Mirrors server skill cooldowns on the client for display and for local use checks. Timers come
 * from SkillCooldownPayload and are measured against a tick counter that only advances while a
 * player and level exist and the game is unpaused. Every entry point first calls observe, which
 * drops all timers when the connection object changes or the previous player died and was
 * replaced. Mode 8 is tied to slot 11, and render draws the remaining time of the wand's selected
 * mode above the hotbar.
 */
package net.synenor.client;

import net.synenor.item.SyneNorItem;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.skill.SkillCooldownState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class SkillCooldownClient {
    private static Player observer;
    /**
     * Only compared by identity, to spot a new connection.
     */
    private static Object session;
    private static long clock;
    private static SkillCooldownState timers = new SkillCooldownState();
    private static boolean recall;

    private SkillCooldownClient() {
    }

    private static void observe(Minecraft client) {
        var connection = client.getConnection();
        // A different player object after the old one reached zero health counts as a death, which
        // clears the cooldowns.
        var died = observer != null && client.player != observer && observer.getHealth() <= 0F;
        if (connection != session || died) {
            session = connection;
            timers = new SkillCooldownState();
            clock = 0L;
            recall = false;
        }
        // Any change of player object also clears the recall flag, even without a reset.
        if (client.player != observer) {
            recall = false;
        }
        observer = client.player;
    }

    public static void tick(Minecraft client) {
        observe(client);
        if (observer != null && client.level != null && !client.isPaused()) {
            clock++;
        }
    }

    public static void receive(SkillCooldownPayload payload) {
        var client = Minecraft.getInstance();
        observe(client);
        if (observer == null) {
            return;
        }
        // Storing the local clock at receipt lets remaining and fraction count down without
        // further packets.
        timers.set(payload.mode(), payload.durationTicks(), payload.remainingTicks(), clock);
        if (payload.mode() == 1) {
            recall = payload.recall();
        }
    }

    public static int remaining(int mode) {
        observe(Minecraft.getInstance());
        return observer == null ? 0 : timers.remaining(mode, clock);
    }

    public static int shown(int mode) {
        // Mode 8 shows whichever of its own timer and slot 11 runs longer.
        return mode == SyneNorItem.MODE_BLUE_RED ? Math.max(remaining(mode), remaining(SkillCooldownState.RED_SLOT)) : remaining(mode);
    }

    public static float fraction(int mode) {
        // The fraction comes from the same slot that shown picks, so the bar and the number agree.
        var slot = mode == SyneNorItem.MODE_BLUE_RED && remaining(SkillCooldownState.RED_SLOT) > remaining(mode)
                ? SkillCooldownState.RED_SLOT : mode;
        return remaining(slot) == 0 ? 0F : timers.fraction(slot, clock);
    }

    public static boolean canUse(int mode) {
        // Mode 8 is gated only by slot 11, mode 9 never waits, and mode 1 may be used during
        // recall despite a running timer.
        if (mode == SyneNorItem.MODE_BLUE_RED) {
            return remaining(SkillCooldownState.RED_SLOT) == 0;
        }
        if (mode == 9) {
            return true;
        }
        return remaining(mode) == 0 || mode == 1 && recall;
    }

    public static void render(GuiGraphicsExtractor graphics) {
        var client = Minecraft.getInstance();
        observe(client);
        // Nothing is drawn while a screen is open, the HUD is hidden, or any of the listed
        // cinematics is running.
        if (observer == null || client.gui.screen() != null || client.gui.hud.isHidden()
                || AtomicCinematic.active() || FugaCinematic.active() || SilentGateCinematic.active()
                || SwordRainCinematic.active() || SwordRainCinematic.quietHud() || PurpleCinematic.active()) {
            return;
        }
        var stack = observer.getMainHandItem();
        if (!(stack.getItem() instanceof SyneNorItem)) {
            stack = observer.getOffhandItem();
        }
        if (!(stack.getItem() instanceof SyneNorItem)) {
            return;
        }
        var mode = SyneNorItem.getSkillMode(stack);
        var left = shown(mode);
        if (left == 0) {
            return;
        }
        var x = graphics.guiWidth() / 2;
        var y = graphics.guiHeight() - 84;
        if (mode == SyneNorItem.MODE_BLUE_RED) {
            // Mode 8 shares its display with the timer in slot 11, shown side by side when they differ
            var blue = remaining(mode);
            var red = remaining(SkillCooldownState.RED_SLOT);
            // When both timers are equal, one combined label is drawn.
            if (blue == red) {
                graphics.centeredText(client.font, text("skill.synenor.8", blue), x, y, 0xFFC89BFF);
                return;
            }
            var b = text("skill.synenor.blue", blue);
            var r = text("skill.synenor.red", red);
            if (red == 0) {
                graphics.centeredText(client.font, b, x, y, 0xFF7FC8FF);
                return;
            }
            if (blue == 0) {
                graphics.centeredText(client.font, r, x, y, 0xFFFF8080);
                return;
            }
            var wb = client.font.width(b);
            var wr = client.font.width(r);
            // Both labels are centred as a pair with a 12-pixel gap. At x 200 with widths 40 and
            // 30, start is 159, so the labels centre on 179 and 226.
            var start = x - (wb + 12 + wr) / 2;
            graphics.centeredText(client.font, b, start + wb / 2, y, 0xFF7FC8FF);
            graphics.centeredText(client.font, r, start + wb + 12 + wr / 2, y, 0xFFFF8080);
            return;
        }
        graphics.centeredText(client.font, text("skill.synenor." + mode, left), x, y, 0xFFE0C998);
    }

    // Ticks are rounded up to whole seconds
    private static Component text(String name, int ticks) {
        // For example, 21 ticks gives (21 + 19) / 20 = 2 seconds, and 20 ticks gives 1.
        return Component.translatable("message.synenor.skill_cooldown",
                Component.translatable(name), (ticks + 19) / 20);
    }
}
