/*
 * Runs the client-side radial menu for choosing a wand skill mode, along with the key bindings
 * that open it, open the config screen or cycle modes without any screen. handleKeyInput drains
 * the bindings on each call. Opening the wheel captures the hand, hotbar slot and exact wand
 * stack, and the screen closes itself as soon as those stop matching. Mouse positions are turned
 * into wheel-local units and resolved through SkillWheelSelection. Confirming sends a
 * SelectSkillPayload to the server instead of changing the stack locally. Drawing and hit tests
 * share the same center and scale, so the sectors on screen line up with the selection.
 */
package net.synenor.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.synenor.client.gui.SyneNorConfigScreen;
import net.synenor.item.SyneNorItem;
import net.synenor.item.WandSkillLock;
import net.synenor.network.SelectSkillPayload;
import net.synenor.platform.Services;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Skill-select wheel: ten modes per page.
 * Hold the key, hover a mode and release to confirm. Arrows, scrolling or page keys turn pages.
 */
public final class SkillWheelScreen extends Screen {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("synenor", "controls"));
    public static final KeyMapping OPEN = new KeyMapping(
            "key.synenor.skill_wheel", InputConstants.Type.KEYBOARD, 25, CATEGORY);
    public static final KeyMapping OPEN_CONFIG = new KeyMapping(
            "key.synenor.config", InputConstants.Type.KEYBOARD, 14, CATEGORY);
    public static final KeyMapping NEXT_SKILL = new KeyMapping(
            "key.synenor.next_skill", InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping PREV_SKILL = new KeyMapping(
            "key.synenor.prev_skill", InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), CATEGORY);
    private static final Identifier ART = Identifier.fromNamespaceAndPath(
            "synenor", "textures/gui/skill_wheel.png");
    private static final Identifier SECTORS = Identifier.fromNamespaceAndPath(
            "synenor", "textures/gui/skill_sectors.png");

    /**
     * Angle of one wheel slot, 36 degrees, matching SkillWheelSelection.PAGE_SIZE so that drawn
     * icons sit where slotAt resolves them.
     */
    private static final double SECTOR = Math.PI * 2.0 / SkillWheelSelection.PAGE_SIZE;

    private final InteractionHand hand;
    private final int slot;
    /**
     * canSelect compares the held stack to this one with ==, so any different ItemStack instance
     * in the hand closes the screen.
     */
    private final ItemStack wand;
    /**
     * Starts on the page that holds the current mode, so mode 10 opens on page 1.
     */
    private int page;
    private int hovered = -1; // hovered mode, or -1 for none

    private SkillWheelScreen(InteractionHand hand, int slot, ItemStack wand) {
        super(Component.translatable("key.synenor.skill_wheel"));
        this.hand = hand;
        this.slot = slot;
        this.wand = wand;
        this.page = SkillWheelSelection.pageOf(SyneNorItem.getSkillMode(wand));
    }

    /**
     * Each consumeClick loop drains every queued press, so presses made while a guard fails are
     * dropped rather than replayed later.
     */
    public static void handleKeyInput(Minecraft client) {
        while (OPEN_CONFIG.consumeClick()) {
            if (client.player != null
                    && !client.player.isUsingItem()
                    && !AtomicCinematic.movementLocked() && !FugaCinematic.movementLocked()
                    && !SilentGateCinematic.movementLocked()
                    && !SwordRainCinematic.movementLocked()
                    && client.gui.screen() == null) {
                client.setScreenAndShow(new SyneNorConfigScreen(
                        client.gui.screen()));
            }
        }
        while (OPEN.consumeClick()) {
            if (client.gui.screen() != null
                    || client.player == null || client.level == null || !client.isWindowActive()
                    || !client.player.isAlive()
                    || client.player.isSpectator()
                    || client.player.isUsingItem()
                    || SilentGateCinematic.movementLocked()
                    || SwordRainCinematic.movementLocked()) continue;
            // The main hand is preferred, and the off hand is only a fallback; if neither holds a
            // wand, the check below rejects it.
            InteractionHand hand = client.player.getMainHandItem().getItem() instanceof SyneNorItem
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack stack = client.player.getItemInHand(hand);
            if (!(stack.getItem() instanceof SyneNorItem)) continue;
            // A locked wand shows its current mode name in an overlay message and does not open
            // the wheel.
            if (WandSkillLock.isLocked(stack)) {
                client.player.sendOverlayMessage(Component.translatable("message.synenor.skill_locked",
                        Component.translatable("skill.synenor." + SyneNorItem.getSkillMode(stack))));
                continue;
            }
            // Off-hand use is recorded as slot 40, and this slot value is what later goes into
            // SelectSkillPayload.
            client.setScreenAndShow(new SkillWheelScreen(hand,
                    hand == InteractionHand.MAIN_HAND ? client.player.getInventory().getSelectedSlot() : 40,
                    stack));
        }

        // Presses are netted before any guard runs, so two next presses and one previous press
        // give direction 1, and equal counts give 0 and do nothing.
        int direction = 0;
        while (NEXT_SKILL.consumeClick()) direction++;
        while (PREV_SKILL.consumeClick()) direction--;
        if (direction == 0 || client.gui.screen() != null || client.player == null
                || !client.player.isAlive()
                || client.player.isSpectator()
                || client.player.isUsingItem()
                || SilentGateCinematic.movementLocked()
                || SwordRainCinematic.movementLocked()) return;

        InteractionHand hand = client.player.getMainHandItem().getItem() instanceof SyneNorItem
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = client.player.getItemInHand(hand);
        if (!(stack.getItem() instanceof SyneNorItem)) return;
        if (WandSkillLock.isLocked(stack)) {
            client.player.sendOverlayMessage(Component.translatable("message.synenor.skill_locked",
                    Component.translatable("skill.synenor." + SyneNorItem.getSkillMode(stack))));
            return;
        }
        int current = SyneNorItem.getSkillMode(stack);
        // cycle skips disabled modes and may return current, so a packet is sent only on a real
        // change.
        int mode = SkillWheelSelection.cycle(current, direction,
                WandSkillLock.disabledMask(stack));
        if (mode != current) {
            Services.NETWORK.sendToServer(new SelectSkillPayload(mode,
                    hand == InteractionHand.MAIN_HAND ? client.player.getInventory().getSelectedSlot() : 40));
        }
    }

    /**
     * Shrinks the wheel when the window is small and never enlarges it; with a smaller side of
     * 200, scale is 200 / 290, about 0.69.
     */
    private float wheelScale() {
        return Math.min(1.0F, Math.min(width, height) / 290.0F);
    }

    /**
     * Guards every selection: the player must be alive, not a spectator and not using an item, and
     * must still hold the same wand stack, in the same hotbar slot for the main hand.
     */
    private boolean canSelect() {
        return minecraft != null && minecraft.level != null && minecraft.player != null
                && minecraft.player.isAlive() && !minecraft.player.isSpectator()
                && !minecraft.player.isUsingItem()
                && minecraft.player.getItemInHand(hand) == wand
                && (hand == InteractionHand.OFF_HAND
                || minecraft.player.getInventory().getSelectedSlot() == slot);
    }

    /** Update the hovered sector from the current mouse position. */
    private void updateSelection() {
        // Raw window pixels are converted to GUI coordinates because this runs from tick, key and
        // page handlers that receive no mouse position.
        double mx = minecraft.mouseHandler.xpos() * width / minecraft.getWindow().getScreenWidth();
        double my = minecraft.mouseHandler.ypos() * height / minecraft.getWindow().getScreenHeight();
        // Dividing by the scale maps back into unscaled wheel units, the units slotAt's 48-unit
        // center hole expects.
        hovered = SkillWheelSelection.modeAt((mx - width / 2.0) / wheelScale(),
                (my - height / 2.0) / wheelScale(), page);
    }

    private void turnPage(int delta) {
        if (delta == 0 || SkillWheelSelection.pageCount() <= 1) return;
        // Wraps around over 11 modes (two pages), so moving forward from page 1 returns to page 0.
        page = SkillWheelSelection.stepPage(page, delta, SyneNorItem.TOTAL_MODES);
        // Repeats the hit test so the hovered mode belongs to the new page even if the mouse did
        // not move.
        updateSelection();
    }

    private boolean handlePageClick(double mouseX, double mouseY, int button) {
        if (button != 0 || SkillWheelSelection.pageCount() <= 1) return false;
        // pageArrowAt gives -1 for the left arrow, 1 for the right arrow and 0 elsewhere; a 0 lets
        // the click reach the base Screen.
        int arrow = SkillWheelSelection.pageArrowAt((mouseX - width / 2.0) / wheelScale(), (mouseY - height / 2.0) / wheelScale());
        if (arrow == 0) return false;
        turnPage(arrow);
        return true;
    }

    private boolean handlePageKey(int keyCode) {
        if (SkillWheelSelection.pageCount() <= 1) return false;
        // Raw key codes are compared directly; unmatched keys return false so the base Screen
        // handling still runs.
        if (keyCode == 79 || keyCode == 7 || keyCode == 43) {
            turnPage(1);
            return true;
        }
        if (keyCode == 80 || keyCode == 4) {
            turnPage(-1);
            return true;
        }
        return false;
    }

    /**
     * Reads the mouse again rather than trusting the last rendered hover. It sends nothing for a
     * disabled mode or the current mode, and it closes the screen in every case, even when
     * canSelect fails.
     */
    private void confirm() {
        if (canSelect() && minecraft.isWindowActive()) {
            updateSelection();
            // Bit test on the disabled mask: with mask 0b100 and hovered 2, (4 >> 2) & 1 is 1, so
            // the hover is cleared.
            if (hovered >= 0 && (WandSkillLock.disabledMask(wand) >> hovered & 1) != 0) hovered = -1;
            if (hovered >= 0 && hovered != SyneNorItem.getSkillMode(wand)) {
                Services.NETWORK.sendToServer(new SelectSkillPayload(hovered, slot));
            }
        }
        onClose();
    }

    @Override
    public void tick() {
        // Polls the real key state each tick; if any selection guard fails, the screen closes
        // without sending anything.
        if (canSelect() && minecraft.isWindowActive()) {
            // Hold-to-select: confirm once the key is released. Mouse bindings confirm in mouseReleased.
            InputConstants.Key key = InputConstants.getKey(OPEN.saveString());
            // A mouse-bound OPEN key always counts as held here, because mouseReleased handles its
            // confirmation instead.
            boolean held = key.getType() == InputConstants.Type.MOUSE
                    || InputConstants.isKeyDown(key.getValue());
            if (!held) confirm();
        } else {
            onClose();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (handlePageKey(event.key())) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing the binding confirms at once rather than waiting for the next tick poll.
        if (OPEN.matches(event)) {
            confirm();
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (handlePageClick(event.x(), event.y(), event.button())) return true;
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Returns true for every release, so the base Screen never receives mouse releases while
        // the wheel is open.
        if (OPEN.matchesMouse(event)) confirm();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Vertical scroll is preferred, and horizontal scroll is used only when the vertical
        // amount is zero.
        double delta = scrollY != 0.0 ? scrollY : scrollX;
        if (delta == 0.0 || SkillWheelSelection.pageCount() <= 1) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // Scrolling down (a negative delta) moves forward one page, and scrolling up moves back.
        turnPage(delta < 0.0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // No default blurred/darkened background; extractRenderState draws a light tint instead.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Draws nothing once the guards fail; tick then closes the screen.
        if (!canSelect()) return;

        double localMouseX = (mouseX - width / 2.0) / wheelScale();
        double localMouseY = (mouseY - height / 2.0) / wheelScale();
        // Recomputes the hover every frame from the mouse coordinates it is given, applying the
        // same disabled-mode filter as confirm.
        hovered = SkillWheelSelection.modeAt(localMouseX, localMouseY, page);
        int disabled = WandSkillLock.disabledMask(wand);
        if (hovered >= 0 && (disabled >> hovered & 1) != 0) hovered = -1;
        // Clamps the stored mode to 0..10 so the label key and color lookup stay in range.
        int selected = Math.max(0, Math.min(SyneNorItem.TOTAL_MODES - 1, SyneNorItem.getSkillMode(wand)));
        int displayed = hovered >= 0 ? hovered : selected;
        // Holds one cooldown fraction per mode; drawWheel takes the mode count from this array's
        // length.
        float[] remaining = new float[SyneNorItem.TOTAL_MODES];
        for (int mode = 0; mode < remaining.length; mode++) remaining[mode] = SkillCooldownClient.fraction(mode);
        int pageCount = SkillWheelSelection.pageCount();
        int arrow = pageCount > 1 ? SkillWheelSelection.pageArrowAt(localMouseX, localMouseY) : 0;
        // Low-alpha ARGB tint drawn in place of the suppressed default background.
        final int dim = 0x38100D17;
        context.fill(0, 0, width, height, dim);
        // Everything from here is drawn in wheel-local units around the origin, the same space the
        // hit tests use.
        context.pose().pushMatrix();
        context.pose().translate(width / 2.0F, height / 2.0F);
        context.pose().scale(wheelScale(), wheelScale());
        drawWheel(context, selected, hovered, remaining, disabled, page);
        // Centered label
        context.centeredText(font, Component.translatable("skill.synenor." + selected),
                0, pageCount > 1 ? -11 : -4, skillColor(selected));
        if (pageCount > 1) {
            // The arrow glyphs at x ±26, y 8 fall inside pageArrowAt's boxes (x 14..38, y 2..22)
            // and light up when the mouse is inside them.
            context.centeredText(font, Component.literal("<"), -26, 8, arrow < 0 ? 0xFFFFDF8A : 0xFFC8BEB2);
            context.centeredText(font, Component.literal((page + 1) + " / " + pageCount), 0, 8, 0xFFE0D5C8);
            context.centeredText(font, Component.literal(">"), 26, 8, arrow > 0 ? 0xFFFFDF8A : 0xFFC8BEB2);
        }
        // The hovered mode's name appears above the wheel only when it differs from the selected
        // mode shown in the center.
        if (hovered >= 0 && hovered != selected) {
            context.centeredText(font, Component.translatable("skill.synenor." + displayed),
                    0, -124, skillColor(displayed));
        }
        context.centeredText(font, Component.translatable("gui.synenor.release", OPEN.getTranslatedKeyMessage()),
                0, 127, 0xFFE0D5C8);
        context.pose().popMatrix();
    }

    /**
     * Convenience overloads that default to no disabled modes and page 0.
     */
    static void drawWheel(GuiGraphicsExtractor context, int selected, int hovered, float[] remaining) {
        drawWheel(context, selected, hovered, remaining, 0, 0);
    }

    static void drawWheel(GuiGraphicsExtractor context, int selected, int hovered, float[] remaining, int disabled) {
        drawWheel(context, selected, hovered, remaining, disabled, 0);
    }

    /**
     * Shows only the current page's modes. On page 1 with 11 modes, firstMode is 10 and lastMode
     * is min(11, 20) = 11, so only mode 10 is drawn, in slot 0.
     */
    static void drawWheel(GuiGraphicsExtractor context, int selected, int hovered, float[] remaining, int disabled, int page) {
        int modeCount = remaining.length;
        int pageSize = SkillWheelSelection.PAGE_SIZE;
        int firstMode = Math.max(0, page) * pageSize;
        int lastMode = Math.min(modeCount, firstMode + pageSize);

        // Base ring from the last atlas frame, then the hovered wedge on top.
        context.blit(RenderPipelines.GUI_TEXTURED, SECTORS,
                -112, -112, 224.0F * pageSize, 0.0F, 224, 224, 224 * (pageSize + 1), 224);
        if (hovered >= firstMode && hovered < lastMode) {
            context.blit(RenderPipelines.GUI_TEXTURED, SECTORS,
                    -112, -112, 224.0F * (hovered - firstMode), 0.0F, 224, 224, 224 * (pageSize + 1), 224);
        }

        for (int mode = firstMode; mode < lastMode; mode++) {
            int pageMode = mode - firstMode;
            // Disabled modes get no icon.
            if ((disabled >> mode & 1) != 0) continue;
            // Slot 0 sits at the top and later slots go clockwise in screen coordinates at radius
            // 82; subtracting 20 centers the 40-pixel icon.
            double angle = -Math.PI / 2.0 + pageMode * SECTOR;
            int cx = (int) Math.round(Math.cos(angle) * 82.0) - 20;
            int cy = (int) Math.round(Math.sin(angle) * 82.0) - 20;
            // The icon atlas row is 2 when hovered, 1 when selected and 0 otherwise, and hovered
            // wins; the column is the mode index.
            int row = mode == hovered ? 2 : mode == selected ? 1 : 0;
            context.blit(RenderPipelines.GUI_TEXTURED, ART,
                    cx, cy, mode * 40.0F, row * 40.0F, 40, 40, 40 * modeCount, 120);
            float fraction = remaining[mode];
            if (fraction > 0.0F) {
                context.fill(cx + 6, cy + 32, cx + 34, cy + 34, 0xFF17131C);
                // Bar width out of 28 pixels, clamped, and rounded up so any positive remaining
                // time shows at least 1 pixel; 0.5 gives 14.
                int width = (int) Math.ceil(28.0F * Math.max(0.0F, Math.min(1.0F, fraction)));
                context.fill(cx + 6, cy + 32, cx + 6 + width, cy + 34, 0xFFE9BF70);
            }
        }
    }

    /**
     * Mode 5 and any value outside the listed cases fall through to the default color.
     */
    private static int skillColor(int mode) {
        return switch (mode) {
            case 0 -> 0xFF8BD8FF;
            case 1 -> 0xFF4898FF;
            case 2 -> 0xFFFF6436;
            case 3 -> 0xFFF18BAB;
            case 4 -> 0xFFB08759;
            case 6 -> 0xFFFF9C38;
            case 7 -> 0xFF68D6FF;
            case 8 -> 0xFF5A8CFF;
            case 9 -> 0xFFEBC64E;
            case 10 -> 0xFFFFCF5A;
            default -> 0xFFC17AF2;
        };
    }

}
