/*
 * Runs a tabbed, scrollable settings screen: client options are written straight into
 * SyneNorConfig.CLIENT, server rules are edited on a draft taken from ClientServerConfig, and
 * add-on options are laid out by providers through the inner AddonBuilder. Every init() clears and
 * rebuilds all widgets, placing rows by advancing buildY and recording each one in scrollEntries
 * with its unscrolled y, so scrolling only has to shift those positions. Three dirty flags survive
 * rebuilds, and applyChanges saves or sends whatever is dirty. It runs on Apply, on closing and
 * before an add-on sub-screen opens.
 */
package net.synenor.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.synenor.api.client.SyneNorConfigApi;
import net.synenor.client.ClientServerConfig;
import net.synenor.config.SyneNorConfig;
import net.synenor.config.WandSkin;
import net.synenor.network.BlockDominionInputPayload;
import net.synenor.network.ServerConfigUpdatePayload;
import net.synenor.platform.Services;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * In-game settings & server-rule configurator. Every label is a translatable
 * component so it follows the player's chosen language at runtime.
 * <ul>
 *   <li><b>CLIENT</b> tab — edited live, saved locally.</li>
 *   <li><b>SERVER</b> tab — edited as a draft; when not synced with a server it
 *       saves to the local server file, otherwise it is sent to the server.</li>
 * </ul>
 */
public class SyneNorConfigScreen extends Screen {
    /**
     * Layout constants in GUI pixels: one row advance is ROW_HEIGHT + ROW_GAP = 24, a section
     * header takes HEADER_HEIGHT = 16, and one wheel notch or arrow click moves SCROLL_STEP = 22.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 4;
    private static final int HEADER_HEIGHT = 16;
    private static final int SCROLL_STEP = 22;
    /**
     * Screen that onClose returns to after pending changes have been applied.
     */
    private final Screen parent;

    /**
     * Tabs in display order, each holding the translation key of its tab button; ADDONS is only
     * offered while SyneNorConfigApi reports providers.
     */
    public enum Tab {
        CLIENT("gui.synenor.config.tab.client"),
        SERVER("gui.synenor.config.tab.server"),
        TERRAIN("gui.synenor.config.tab.terrain"),
        SKILLS("gui.synenor.config.tab.skills"),
        ADDONS("gui.synenor.config.tab.addons");

        final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * One item of the scrolling content: either a section header (widget is null) or a widget
     * (header is null). baseY is the position with no scroll applied; the drawn position is always
     * baseY - scrollOffset, so scrolling never needs to rebuild the list.
     */
    private static final class ScrollEntry {
        final Component header;
        final AbstractWidget widget;
        final int x;
        final int baseY;

        /**
         * A header has no widget to read a position from, so it stores its own x.
         */
        ScrollEntry(Component header, int x, int baseY) {
            this.header = header;
            this.widget = null;
            this.x = x;
            this.baseY = baseY;
        }

        /**
         * x is read from the widget here, so the widget must already have its bounds set when the
         * entry is created.
         */
        ScrollEntry(AbstractWidget widget, int baseY) {
            this.header = null;
            this.widget = widget;
            this.x = widget.getX();
            this.baseY = baseY;
        }
    }

    /**
     * Cleared and refilled on every init() in build order; renderScrollArea draws the entries in
     * this same order.
     */
    private final List<ScrollEntry> scrollEntries = new ArrayList<>();
    /**
     * Kept across rebuilds; init() falls back to CLIENT when ADDONS is active but no providers
     * remain.
     */
    private Tab activeTab = Tab.CLIENT;

    // Working copy of the server rules; only persisted when the active user is allowed to edit.
    private SyneNorConfig.Server serverDraft;
    /**
     * Last ClientServerConfig revision this screen has loaded; tick() compares against it to
     * notice newly synced server config.
     */
    private int seenServerRevision = -1;

    /**
     * Unsaved-edit flags, one per area. They are plain fields that init() does not touch, so edits
     * survive tab switches and rebuilds until applyChanges clears them.
     */
    private boolean clientDirty;
    private boolean serverDirty;
    private boolean addonDirty;

    /**
     * scrollOffset is in pixels and kept within 0..maxScroll; init() recomputes maxScroll from the
     * height of the content it just built.
     */
    private int scrollOffset;
    private int maxScroll;
    /**
     * Layout values computed in init() and read by the build helpers and the render methods.
     * colRight + colWidth ends where colLeft + fullWidth does (within one pixel of integer
     * division), so half-width and full-width rows line up.
     */
    private int viewportLeft;
    private int viewportRight;
    private int scrollTop;
    private int scrollBottom;
    private int colLeft;
    private int colRight;
    private int colWidth;
    private int fullWidth;
    /**
     * Y cursor for the next row while a tab is being built; widgets are placed at buildY, and
     * addRowGap and addSectionComponent advance it.
     */
    private int buildY;

    /**
     * Held as fields so updateActionButtons can change their visible and active state after every
     * edit or scroll without a rebuild.
     */
    private Button scrollUpButton;
    private Button scrollDownButton;
    private Button resetTabButton;
    private Button applyButton;

    /**
     * The server draft and its revision are read once here; later server updates reach the screen
     * through tick().
     */
    public SyneNorConfigScreen(Screen parent) {
        super(Component.translatable("gui.synenor.config.title"));
        this.parent = parent;
        this.serverDraft = ClientServerConfig.workingCopy();
        this.seenServerRevision = ClientServerConfig.revision();
    }

    /**
     * True when no server config has been synced, in which case the rules go to the local server
     * file, or when the synced state grants edit rights. This gates every server control, the
     * reset button on server tabs and the server part of applyChanges.
     */
    private boolean canEditServer() {
        return !ClientServerConfig.isSynced() || ClientServerConfig.canEdit();
    }

    /**
     * Drives the Apply button. Server edits made while editing is not allowed do not count as
     * pending, because applyChanges would not save them.
     */
    private boolean hasPendingChanges() {
        return clientDirty || (serverDirty && canEditServer()) || addonDirty;
    }

    private static Component toggleLabel(String key, boolean enabled) {
        return toggleLabel(Component.translatable(key), enabled);
    }

    /**
     * Both toggle label forms end in the shared option_state pattern, filled with the label and
     * the standard on or off component.
     */
    private static Component toggleLabel(Component label, boolean enabled) {
        return Component.translatable("gui.synenor.config.option_state",
                label,
                enabled ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }

    private static Component valueLabel(String key, String value) {
        return valueLabel(Component.translatable(key), Component.literal(value));
    }

    private static Component valueLabel(String key, Component value) {
        return valueLabel(Component.translatable(key), value);
    }

    /**
     * Common label-plus-value pattern; every slider and cycle button label passes through here.
     */
    private static Component valueLabel(Component label, Component value) {
        return Component.translatable("gui.synenor.config.option_state", label, value);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the JVM locale, so 2.5 always
     * formats as "2.5".
     */
    private static String formatOneDecimal(double val) {
        return String.format(Locale.ROOT, "%.1f", val);
    }

    /**
     * Returns the value after current, wrapping at the end: with ("no_pets", "all", "hostile"),
     * "all" gives "hostile" and "hostile" gives "no_pets". A current value not in the list, null
     * included, restarts at values[0]. values must not be empty.
     */
    private static String nextCycleValue(String current, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    /**
     * Any mode other than "all" or "hostile" gets the no_pets label. mode must not be null,
     * because a switch on a null String throws NullPointerException.
     */
    private static Component targetModeLabel(String key, String mode) {
        String modeKey = switch (mode) {
            case "all" -> "gui.synenor.config.target.all";
            case "hostile" -> "gui.synenor.config.target.hostile";
            default -> "gui.synenor.config.target.no_pets";
        };
        return valueLabel(key, Component.translatable(modeKey));
    }

    /**
     * Rebuilds the whole screen from scratch. It runs on open and on resize, and through
     * rebuildWidgets() after tab switches, resets, skill toggles and server updates. The entry
     * list must therefore be emptied first, or old entries would be drawn again.
     */
    @Override
    protected void init() {
        scrollEntries.clear();
        List<Tab> visibleTabs = new ArrayList<>();
        visibleTabs.add(Tab.CLIENT);
        visibleTabs.add(Tab.SERVER);
        visibleTabs.add(Tab.TERRAIN);
        visibleTabs.add(Tab.SKILLS);
        if (SyneNorConfigApi.hasProviders()) {
            visibleTabs.add(Tab.ADDONS);
        } else if (activeTab == Tab.ADDONS) {
            activeTab = Tab.CLIENT;
        }

        // The panel is clamped to 220..356 wide with an 8-pixel margin on each side. For example,
        // a 400-wide screen gives panelWidth 356, panelLeft 22 and viewportRight 362, with 16
        // pixels kept for the scroll bar. It also gives colLeft 28, fullWidth 328, colWidth 160
        // and colRight 196.
        int panelWidth = Math.min(356, Math.max(220, width - 16));
        int panelLeft = width / 2 - panelWidth / 2;
        int scrollBarStrip = 16;
        viewportLeft = panelLeft;
        viewportRight = panelLeft + panelWidth - scrollBarStrip;
        colLeft = viewportLeft + 6;
        fullWidth = Math.max(180, (viewportRight - viewportLeft) - 12);
        colWidth = (fullWidth - ROW_GAP * 2) / 2;
        colRight = colLeft + colWidth + ROW_GAP * 2;
        // Content sits between the tab row and the footer, and scrollBottom keeps at least 44
        // pixels of viewport. For example, height 240 gives footerY 214 and scrollBottom 208.
        scrollTop = 46;
        int footerY = height - 26;
        scrollBottom = Math.max(scrollTop + 44, footerY - 6);

        int tabGap = 4;
        // Tabs share the panel width equally after the gaps; five tabs on a 356-wide panel are
        // each (356 - 16) / 5 = 68 wide.
        int tabWidth = (panelWidth - tabGap * (visibleTabs.size() - 1)) / visibleTabs.size();
        for (int i = 0; i < visibleTabs.size(); i++) {
            Tab tab = visibleTabs.get(i);
            int tx = panelLeft + i * (tabWidth + tabGap);
            Button btn = addRenderableWidget(Button.builder(Component.translatable(tab.translationKey),
                    b -> switchTab(tab)).bounds(tx, 22, tabWidth, 20).build());
            // The active tab's button is disabled, which marks the current tab and means pressing
            // it can never trigger a same-tab switch.
            btn.active = tab != activeTab;
        }

        // Scroll arrows sit in the strip right of the viewport, one at each end of it;
        // updateActionButtons decides whether they are shown and enabled.
        int scrollBtnX = viewportRight + 3;
        scrollUpButton = addRenderableWidget(Button.builder(Component.literal("\u25B2"), b -> scrollBy(-SCROLL_STEP))
                .bounds(scrollBtnX, scrollTop, 13, 14).build());
        scrollDownButton = addRenderableWidget(Button.builder(Component.literal("\u25BC"), b -> scrollBy(SCROLL_STEP))
                .bounds(scrollBtnX, scrollBottom - 14, 13, 14).build());

        int footerGap = 6;
        // Three equal footer buttons, capped at 106 wide and centered as a group. With panelWidth
        // 356 each is 106, and the group spans 330, so it starts at width / 2 - 165.
        int footerBtnWidth = Math.min(106, (panelWidth - footerGap * 2) / 3);
        int footerLeft = width / 2 - (footerBtnWidth * 3 + footerGap * 2) / 2;
        resetTabButton = addRenderableWidget(Button.builder(Component.translatable("gui.synenor.config.reset_tab"),
                b -> resetActiveTab()).bounds(footerLeft, footerY, footerBtnWidth, 20).build());
        applyButton = addRenderableWidget(Button.builder(Component.translatable("gui.synenor.config.apply"),
                b -> applyChanges(false)).bounds(footerLeft + footerBtnWidth + footerGap, footerY, footerBtnWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(footerLeft + (footerBtnWidth + footerGap) * 2, footerY, footerBtnWidth, 20).build());

        // The build methods append rows downward from here; wherever buildY ends up marks the
        // bottom of the content.
        buildY = scrollTop + 6;
        switch (activeTab) {
            case CLIENT -> buildClientTab();
            case SERVER -> buildServerTab();
            case TERRAIN -> buildTerrainTab();
            case SKILLS -> buildSkillsTab();
            case ADDONS -> buildAddonsTab();
        }

        // Content height includes a 4-pixel bottom pad. For example, buildY ending at 400 with
        // scrollTop 46 gives 358; with a 162-pixel viewport, maxScroll is 196. scrollOffset is
        // only clamped here, never reset, so a rebuild on the same tab keeps its scroll position
        // where it still fits.
        int contentHeight = (buildY - scrollTop) + 4;
        int viewportHeight = scrollBottom - scrollTop;
        maxScroll = Math.max(0, contentHeight - viewportHeight);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        // Both calls need the scroll and footer buttons created above. updateScrollPositions
        // places every widget at its scrolled position before the first frame.
        updateActionButtons();
        updateScrollPositions();
    }

    /**
     * The new tab starts at the top, because the previous tab's offset means nothing for different
     * content.
     */
    private void switchTab(Tab tab) {
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        scrollOffset = 0;
        rebuildWidgets();
    }

    /**
     * Shared by the arrow buttons and the mouse wheel. The result is clamped to 0..maxScroll, and
     * nothing is repositioned when the clamp leaves the offset unchanged, such as scrolling up
     * while already at the top.
     */
    private void scrollBy(int delta) {
        if (maxScroll <= 0) {
            return;
        }
        int next = Mth.clamp(scrollOffset + delta, 0, maxScroll);
        if (next != scrollOffset) {
            scrollOffset = next;
            updateScrollPositions();
        }
    }

    /**
     * Recomputes chrome button states from the current fields. Reset is always allowed on CLIENT,
     * allowed on ADDONS while providers exist, and allowed on the server tabs only when
     * canEditServer() holds.
     */
    private void updateActionButtons() {
        boolean hasScroll = maxScroll > 0;
        scrollUpButton.visible = hasScroll;
        scrollDownButton.visible = hasScroll;
        scrollUpButton.active = hasScroll && scrollOffset > 0;
        scrollDownButton.active = hasScroll && scrollOffset < maxScroll;
        resetTabButton.active = activeTab == Tab.CLIENT
                || (activeTab == Tab.ADDONS ? SyneNorConfigApi.hasProviders() : canEditServer());
        applyButton.active = hasPendingChanges();
    }

    /**
     * Moves each widget to baseY - scrollOffset. A widget is hidden unless part of it lies more
     * than 2 pixels inside the viewport, and renderScrollArea skips hidden widgets. Headers have
     * no widget and are placed at draw time instead.
     */
    private void updateScrollPositions() {
        for (ScrollEntry entry : scrollEntries) {
            if (entry.widget == null) {
                continue;
            }
            int wy = entry.baseY - scrollOffset;
            entry.widget.setY(wy);
            entry.widget.visible = wy + entry.widget.getHeight() > scrollTop + 2 && wy < scrollBottom - 2;
        }
        updateActionButtons();
    }

    /**
     * Translatable shortcut for built-in sections; add-on sections pass their own component to
     * addSectionComponent.
     */
    private void addSection(String translationKey) {
        addSectionComponent(Component.translatable(translationKey));
    }

    private void addSectionComponent(Component title) {
        // Headers are always placed at colLeft; renderScrollArea draws a divider under each across
        // the full row width.
        scrollEntries.add(new ScrollEntry(title, colLeft, buildY));
        buildY += HEADER_HEIGHT;
    }

    /**
     * Ends a row. Every widget in a row is placed at the same buildY, so two half-width controls
     * added before this call sit side by side.
     */
    private void addRowGap() {
        buildY += ROW_HEIGHT + ROW_GAP;
    }

    /**
     * Uses addWidget instead of addRenderableWidget, so the widget takes input but is not drawn by
     * the default pass. renderScrollArea draws it instead, inside the viewport scissor, so
     * scrolled-off parts never paint over the tabs or footer.
     */
    private AbstractWidget addScrollWidget(AbstractWidget widget, int baseY) {
        addWidget(widget);
        scrollEntries.add(new ScrollEntry(widget, baseY));
        return widget;
    }

    /**
     * The click reads the getter again rather than caching the state, so the label always follows
     * the model. Callers wrap setter to raise the matching dirty flag, and the Apply button is
     * refreshed after every flip.
     */
    private void addToggle(int x, int w, int y, String key, BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled) {
        Button btn = Button.builder(toggleLabel(key, getter.getAsBoolean()), b -> {
            boolean next = !getter.getAsBoolean();
            setter.accept(next);
            b.setMessage(toggleLabel(key, next));
            updateActionButtons();
        }).bounds(x, y, w, ROW_HEIGHT).build();
        btn.active = enabled;
        addScrollWidget(btn, y);
    }

    /**
     * Plain button at a fixed row position; the caller's handler must set dirty flags and refresh
     * the Apply button itself.
     */
    private void addButton(int x, int w, int y, Component label, Consumer<Button> onPress, boolean enabled) {
        Button btn = Button.builder(label, onPress::accept).bounds(x, y, w, ROW_HEIGHT).build();
        btn.active = enabled;
        addScrollWidget(btn, y);
    }

    /**
     * Sliders work on a normalized 0..1 value. labelFn turns it into the shown text while
     * dragging, and applyFn converts it back to the real setting and writes it through. The start
     * position is clamped into 0..1, so an out-of-range config value sits at one end of the track.
     */
    private void addSlider(int x, int w, int y, double initialNorm, DoubleFunction<Component> labelFn,
                           DoubleConsumer applyFn, boolean enabled) {
        AbstractSliderButton slider = new AbstractSliderButton(x, y, w, ROW_HEIGHT, labelFn.apply(initialNorm),
                Mth.clamp(initialNorm, 0.0D, 1.0D)) {
            @Override protected void updateMessage() { setMessage(labelFn.apply(value)); }
            // Every applied value also refreshes the Apply button, since each applyFn raises a
            // dirty flag.
            @Override protected void applyValue() { applyFn.accept(value); updateActionButtons(); }
        };
        slider.active = enabled;
        addScrollWidget(slider, y);
    }

    // ---- CLIENT-side options (always editable by the user themselves)

    private void addClientToggle(int x, int w, String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        // Client options are always editable, and every flip marks clientDirty.
        addToggle(x, w, buildY, key, getter, v -> { setter.accept(v); clientDirty = true; }, true);
    }

    // ---- SERVER-side options (editable only when the user may edit)

    private void addServerToggle(int x, int w, String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        // Locked when server editing is not allowed; every flip marks serverDirty.
        addToggle(x, w, buildY, key, getter, v -> { setter.accept(v); serverDirty = true; }, canEditServer());
    }

    /**
     * Maps current onto 0..1 over min..max; max(1, ...) avoids dividing by zero when min equals
     * max. For example, capacity 50 in 4..96 gives 46 / 92 = 0.5. The label and the stored value
     * both come from quantizeInt, so the number shown is the number saved.
     */
    private void addIntSlider(int x, int w, String key, int current, int min, int max, int step, Consumer<Integer> setter) {
        double norm = (double) (Mth.clamp(current, min, max) - min) / Math.max(1, max - min);
        addSlider(x, w, buildY, norm,
                n -> {
                    int val = quantizeInt(n, min, max, step);
                    return valueLabel(key, Integer.toString(val));
                },
                n -> { setter.accept(quantizeInt(n, min, max, step)); serverDirty = true; },
                canEditServer());
    }

    /**
     * Float form of addIntSlider, where 0.001F guards a zero range. The label shows one decimal
     * and the suffix: a damage multiplier of 2.5 in 0..10 starts at norm 0.25 and reads "2.5x".
     */
    private void addFloatSlider(int x, int w, String key, float current, float min, float max, float step,
                                String suffix, Consumer<Float> setter) {
        double norm = (Mth.clamp(current, min, max) - min) / Math.max(0.001F, max - min);
        addSlider(x, w, buildY, norm,
                n -> {
                    float val = quantizeFloat(n, min, max, step);
                    return valueLabel(key, formatOneDecimal(val) + suffix);
                },
                n -> { setter.accept(quantizeFloat(n, min, max, step)); serverDirty = true; },
                canEditServer());
    }

    /**
     * Edits a tick count in whole seconds at 20 ticks per second. For example, 610 ticks with
     * maxSeconds 60 rounds to 31, giving norm 31/60. The slider then shows "31s" and stores 31 *
     * 20 = 620 ticks, so saved values are always multiples of 20 ticks.
     */
    private void addSecondsSlider(int x, int w, String key, int currentTicks, int maxSeconds, Consumer<Integer> setter) {
        int curSec = Mth.clamp(Math.round(currentTicks / 20.0F), 0, maxSeconds);
        double norm = curSec / (double) Math.max(1, maxSeconds);
        addSlider(x, w, buildY, norm,
                n -> {
                    int sec = (int) Math.round(n * maxSeconds);
                    return valueLabel(key, sec + "s");
                },
                n -> {
                    int sec = (int) Math.round(n * maxSeconds);
                    setter.accept(sec * 20); serverDirty = true;
                },
                canEditServer());
    }

    /**
     * Maps norm onto min..max, then snaps to step counted from min. For example, norm 0.51 over
     * 4..96 with step 2 gives raw = 4 + round(46.92) = 51; (51 - 4) / 2 = 23.5 rounds to 24, which
     * gives 52. A step of 1 or less skips snapping. The final clamp keeps a snap past max in
     * range.
     */
    private static int quantizeInt(double norm, int min, int max, int step) {
        int raw = min + (int) Math.round(norm * (max - min));
        if (step > 1) {
            raw = min + Math.round((float) (raw - min) / step) * step;
        }
        return Mth.clamp(raw, min, max);
    }

    /**
     * Maps norm onto min..max, then snaps to whole multiples of step counted from zero, not from
     * min, and clamps. For example, norm 0.37 over 0..10 with step 0.1 gives 3.7. A step of zero
     * or less leaves the raw value unsnapped.
     */
    private static float quantizeFloat(double norm, float min, float max, float step) {
        double raw = min + norm * (max - min);
        if (step > 0.0F) {
            raw = Math.round(raw / step) * step;
        }
        return Mth.clamp((float) raw, min, max);
    }

    // ================= CLIENT tab (2 columns) =================

    private void buildClientTab() {
        // Every control on this tab writes into the live SyneNorConfig.CLIENT object rather than a
        // draft; applyChanges later only validates and saves it.
        addSection("gui.synenor.config.section.visuals");
        // The wand skin button cycles through WandSkin in declaration order, wrapping from the
        // last skin back to the first.
        addButton(colLeft, fullWidth, buildY,
                valueLabel("gui.synenor.config.wand_skin", SyneNorConfig.CLIENT.wandSkin.getDisplayName()), b -> {
                    WandSkin[] all = WandSkin.values();
                    WandSkin next = all[(SyneNorConfig.CLIENT.wandSkin.ordinal() + 1) % all.length];
                    SyneNorConfig.CLIENT.wandSkin = next;
                    clientDirty = true;
                    b.setMessage(valueLabel("gui.synenor.config.wand_skin", next.getDisplayName()));
                    updateActionButtons();
                }, true);
        addRowGap();
        // Each row holds two half-width toggles at colLeft and colRight, followed by one row gap.
        addClientToggle(colLeft, colWidth, "gui.synenor.config.post_effects", () -> SyneNorConfig.CLIENT.postEffects, v -> SyneNorConfig.CLIENT.postEffects = v);
        addClientToggle(colRight, colWidth, "gui.synenor.config.impact_frames", () -> SyneNorConfig.CLIENT.impactFrames, v -> SyneNorConfig.CLIENT.impactFrames = v);
        addRowGap();
        addClientToggle(colLeft, colWidth, "gui.synenor.config.sky_blackout", () -> SyneNorConfig.CLIENT.skyBlackout, v -> SyneNorConfig.CLIENT.skyBlackout = v);
        addClientToggle(colRight, colWidth, "gui.synenor.config.camera_fov", () -> SyneNorConfig.CLIENT.cameraFov, v -> SyneNorConfig.CLIENT.cameraFov = v);
        addRowGap();
        addClientToggle(colLeft, colWidth, "gui.synenor.config.target_marker", () -> SyneNorConfig.CLIENT.targetMarker, v -> SyneNorConfig.CLIENT.targetMarker = v);
        addClientToggle(colRight, colWidth, "gui.synenor.config.cutscenes", () -> SyneNorConfig.CLIENT.cutscenes(), v -> SyneNorConfig.CLIENT.cutscenes(v));
        addRowGap();
        // Bloom strength spans 0..1.5, so the stored value is divided by 1.5 for the slider and
        // the label shows a percentage. For example, 0.75 gives norm 0.5, shown as 75.
        addSlider(colLeft, colWidth, buildY, SyneNorConfig.CLIENT.bloomStrength / 1.5D,
                n -> Component.translatable("gui.synenor.config.bloom", (int) Math.round(n * 150.0D)),
                n -> { SyneNorConfig.CLIENT.bloomStrength = (float) (n * 1.5D); clientDirty = true; }, true);
        // Camera shake and sound volume are stored directly as 0..1 and shown as 0..100.
        addSlider(colRight, colWidth, buildY, SyneNorConfig.CLIENT.cameraShake,
                n -> Component.translatable("gui.synenor.config.camera_shake", (int) Math.round(n * 100.0D)),
                n -> { SyneNorConfig.CLIENT.cameraShake = (float) n; clientDirty = true; }, true);
        addRowGap();
        addSlider(colLeft, colWidth, buildY, SyneNorConfig.CLIENT.soundVolume,
                n -> Component.translatable("gui.synenor.config.sound_volume", (int) Math.round(n * 100.0D)),
                n -> { SyneNorConfig.CLIENT.soundVolume = (float) n; clientDirty = true; }, true);
        // Shares the row with the sound slider; the row gap after it closes the visuals section.
        addClientToggle(colRight, colWidth, "gui.synenor.config.bare_hand", () -> SyneNorConfig.CLIENT.bareHand, v -> SyneNorConfig.CLIENT.bareHand = v);
        addRowGap();
        addSection("gui.synenor.config.section.hud_gameplay");
        addClientToggle(colLeft, colWidth, "gui.synenor.config.skill_hud", () -> SyneNorConfig.CLIENT.skillHud, v -> SyneNorConfig.CLIENT.skillHud = v);
        addClientToggle(colRight, colWidth, "gui.synenor.config.dominion_guide", () -> SyneNorConfig.CLIENT.dominionGuide, v -> SyneNorConfig.CLIENT.dominionGuide = v);
        addRowGap();
        addClientToggle(colLeft, colWidth, "gui.synenor.config.dominion_wing_perch", () -> SyneNorConfig.CLIENT.dominionWingPerch, v -> SyneNorConfig.CLIENT.dominionWingPerch = v);
        // Besides being saved locally, auto-defense is reported to the server immediately whenever
        // a connection exists; with no connection it is only stored.
        addToggle(colRight, colWidth, buildY, "gui.synenor.config.dominion_auto_defense", () -> SyneNorConfig.CLIENT.dominionAutoDefense, v -> {
            SyneNorConfig.CLIENT.dominionAutoDefense = v;
            clientDirty = true;
            if (minecraft != null && minecraft.getConnection() != null) {
                Services.NETWORK.sendToServer(BlockDominionInputPayload.setAutoDefense(v));
            }
        }, true);
        addRowGap();
        addClientToggle(colLeft, colWidth, "gui.synenor.config.dominion_cutscene_wings", () -> SyneNorConfig.CLIENT.dominionCutsceneWings, v -> SyneNorConfig.CLIENT.dominionCutsceneWings = v);
        addClientToggle(colRight, colWidth, "gui.synenor.config.bluered_third_person", () -> SyneNorConfig.CLIENT.blueRedThirdPerson, v -> SyneNorConfig.CLIENT.blueRedThirdPerson = v);
        addRowGap();
        addClientToggle(colLeft, colWidth, "gui.synenor.config.red_recoil", () -> SyneNorConfig.CLIENT.redRecoil, v -> SyneNorConfig.CLIENT.redRecoil = v);
        addRowGap();
    }

    // ================= SERVER tab (2 columns, locked unless the user may edit) =================

    private void buildServerTab() {
        // editable is read once for the buttons and the wing slider built directly here; the
        // addServerToggle, addIntSlider and addFloatSlider helpers call canEditServer()
        // themselves. Every edit goes to serverDraft, never to SyneNorConfig.SERVER.
        boolean editable = canEditServer();
        addSection("gui.synenor.config.section.combat");
        addServerToggle(colLeft, colWidth, "gui.synenor.config.pvp", () -> serverDraft.pvp, v -> serverDraft.pvp = v);
        // Spell targets cycle no_pets, all, hostile and back to no_pets; the label is rebuilt from
        // the new value after each press.
        addButton(colRight, colWidth, buildY, targetModeLabel("gui.synenor.config.spell_targets", serverDraft.spellTargets), b -> {
            serverDraft.spellTargets = nextCycleValue(serverDraft.spellTargets, "no_pets", "all", "hostile");
            serverDirty = true; b.setMessage(targetModeLabel("gui.synenor.config.spell_targets", serverDraft.spellTargets)); updateActionButtons();
        }, editable);
        addRowGap();
        addFloatSlider(colLeft, colWidth, "gui.synenor.config.damage_multiplier", serverDraft.damageMultiplier, 0.0F, 10.0F, 0.1F, "x", v -> serverDraft.damageMultiplier = v);
        addFloatSlider(colRight, colWidth, "gui.synenor.config.cooldown_multiplier", serverDraft.cooldownMultiplier, 0.1F, 5.0F, 0.1F, "x", v -> serverDraft.cooldownMultiplier = v);
        addRowGap();
        addSection("gui.synenor.config.section.dominion");
        // Integer sliders snap relative to min, so capacity moves in steps of 2 starting at 4.
        addIntSlider(colLeft, colWidth, "gui.synenor.config.dominion_capacity", serverDraft.blockDominionCapacity, 4, 96, 2, v -> serverDraft.blockDominionCapacity = v);
        addFloatSlider(colRight, colWidth, "gui.synenor.config.dominion_damage", serverDraft.blockDominionDamage, 0.0F, 200.0F, 5.0F, "", v -> serverDraft.blockDominionDamage = v);
        addRowGap();
        addFloatSlider(colLeft, colWidth, "gui.synenor.config.dominion_speed", serverDraft.blockDominionProjectileSpeed, 0.5F, 10.0F, 0.1F, "", v -> serverDraft.blockDominionProjectileSpeed = v);
        addFloatSlider(colRight, colWidth, "gui.synenor.config.dominion_blast_radius", serverDraft.blockDominionBlastRadius, 0.0F, 16.0F, 0.5F, "", v -> serverDraft.blockDominionBlastRadius = v);
        addRowGap();
        // Wing flight time is edited in 24 steps of 100 ticks, each shown as 5 seconds, and step 0
        // means unlimited (stored as 0). Any positive tick value maps to at least step 1, so 30
        // ticks shows as "5s". For example, 1000 ticks gives step 10, shown as "50s".
        int maxWingSteps = 24;
        int wingStep = serverDraft.blockDominionWingMaxTicks <= 0 ? 0
                : Mth.clamp(Math.round(serverDraft.blockDominionWingMaxTicks / 100.0F), 1, maxWingSteps);
        addSlider(colLeft, colWidth, buildY, wingStep / (double) maxWingSteps,
                n -> {
                    int step = (int) Math.round(n * maxWingSteps);
                    Component val = step <= 0
                            ? Component.translatable("gui.synenor.config.unlimited")
                            : Component.literal((step * 5) + "s");
                    return valueLabel("gui.synenor.config.dominion_wing_max", val);
                },
                n -> {
                    int step = (int) Math.round(n * maxWingSteps);
                    serverDraft.blockDominionWingMaxTicks = step <= 0 ? 0 : step * 100;
                    serverDirty = true;
                },
                editable);
        // Shares the row with the wing slider.
        addServerToggle(colRight, colWidth, "gui.synenor.config.dominion_landing_cd", () -> serverDraft.blockDominionLandingCooldown, v -> serverDraft.blockDominionLandingCooldown = v);
        addRowGap();
        // A single full-width toggle gets a row to itself.
        addServerToggle(colLeft, fullWidth, "gui.synenor.config.dominion_allow_unbreakable", () -> serverDraft.blockDominionAllowUnbreakable, v -> serverDraft.blockDominionAllowUnbreakable = v);
        addRowGap();
        addSection("gui.synenor.config.section.ultimates");
        // Gate and sword targets cycle only between hostile and all; a stored value outside those
        // two restarts at hostile.
        addButton(colLeft, colWidth, buildY, targetModeLabel("gui.synenor.config.gate_targets", serverDraft.gateTargetMode), b -> {
            serverDraft.gateTargetMode = nextCycleValue(serverDraft.gateTargetMode, "hostile", "all");
            serverDirty = true; b.setMessage(targetModeLabel("gui.synenor.config.gate_targets", serverDraft.gateTargetMode)); updateActionButtons();
        }, editable);
        addButton(colRight, colWidth, buildY, targetModeLabel("gui.synenor.config.sword_targets", serverDraft.swordTargetMode), b -> {
            serverDraft.swordTargetMode = nextCycleValue(serverDraft.swordTargetMode, "hostile", "all");
            serverDirty = true; b.setMessage(targetModeLabel("gui.synenor.config.sword_targets", serverDraft.swordTargetMode)); updateActionButtons();
        }, editable);
        addRowGap();
        addServerToggle(colLeft, colWidth, "gui.synenor.config.small_purple", () -> serverDraft.smallPurple, v -> serverDraft.smallPurple = v);
        addServerToggle(colRight, colWidth, "gui.synenor.config.purple_full_red", () -> serverDraft.purpleNeedsFullRed, v -> serverDraft.purpleNeedsFullRed = v);
        addRowGap();
        addFloatSlider(colLeft, colWidth, "gui.synenor.config.supernova_kill_hp", serverDraft.supernovaInstantKillHealthThreshold, 0.0F, 200.0F, 5.0F, "", v -> serverDraft.supernovaInstantKillHealthThreshold = v);
        // Max displays moves in steps of 100 from 0 up to 1800.
        addIntSlider(colRight, colWidth, "gui.synenor.config.supernova_max_displays", serverDraft.supernovaMaxDisplays, 0, 1800, 100, v -> serverDraft.supernovaMaxDisplays = v);
        addRowGap();
        addFloatSlider(colLeft, colWidth, "gui.synenor.config.supernova_damage_mult", serverDraft.supernovaDamageMultiplier, 0.0F, 10.0F, 0.5F, "x", v -> serverDraft.supernovaDamageMultiplier = v);
        addFloatSlider(colRight, colWidth, "gui.synenor.config.atomic_damage", serverDraft.atomicDamage, 0.0F, 10000.0F, 100.0F, "", v -> serverDraft.atomicDamage = v);
        addRowGap();
        addFloatSlider(colLeft, colWidth, "gui.synenor.config.fuga_damage", serverDraft.fugaDamage, 0.0F, 10000.0F, 100.0F, "", v -> serverDraft.fugaDamage = v);
        addFloatSlider(colRight, colWidth, "gui.synenor.config.purple_damage", serverDraft.purpleDamage, 0.0F, 10000.0F, 100.0F, "", v -> serverDraft.purpleDamage = v);
        addRowGap();
        addFloatSlider(colLeft, colWidth, "gui.synenor.config.gate_beam_damage", serverDraft.gateBeamDamage, 0.0F, 500.0F, 10.0F, "", v -> serverDraft.gateBeamDamage = v);
        addFloatSlider(colRight, colWidth, "gui.synenor.config.sword_damage", serverDraft.swordDamage, 0.0F, 500.0F, 10.0F, "", v -> serverDraft.swordDamage = v);
        addRowGap();
        // Blue damage starts at 1. quantizeFloat snaps to multiples of 5 from zero, and the clamp
        // then holds the lowest position at 1: norm 0 gives round(0.2) * 5 = 0, which is clamped
        // to 1.
        addFloatSlider(colLeft, colWidth, "gui.synenor.config.blue_damage", serverDraft.blueReadyDamage, 1.0F, 500.0F, 5.0F, "", v -> serverDraft.blueReadyDamage = v);
        addFloatSlider(colRight, colWidth, "gui.synenor.config.red_damage", serverDraft.redDamage, 0.0F, 2000.0F, 25.0F, "", v -> serverDraft.redDamage = v);
        addRowGap();
    }

    // ================= TERRAIN tab — which skills carve the world, and how far =================

    private void buildTerrainTab() {
        // Like the server tab, every terrain control edits serverDraft and is locked unless
        // canEditServer() holds.
        addSection("gui.synenor.config.section.terrain_master");
        addServerToggle(colLeft, fullWidth, "gui.synenor.config.terrain_damage",
                () -> serverDraft.terrainDamage, v -> serverDraft.terrainDamage = v);
        addRowGap();

        addSection("gui.synenor.config.section.terrain_skills");
        addServerToggle(colLeft, colWidth, "gui.synenor.config.terrain.earth_drill", () -> serverDraft.earthDrillTerrainDamage, v -> serverDraft.earthDrillTerrainDamage = v);
        addServerToggle(colRight, colWidth, "gui.synenor.config.terrain.earth_drill_lift", () -> serverDraft.earthDrillBlockLift, v -> serverDraft.earthDrillBlockLift = v);
        addRowGap();
        addServerToggle(colLeft, colWidth, "gui.synenor.config.terrain.stone_cannon", () -> serverDraft.stoneCannonTerrainDamage, v -> serverDraft.stoneCannonTerrainDamage = v);
        addServerToggle(colRight, colWidth, "gui.synenor.config.terrain.block_dominion", () -> serverDraft.blockDominionTerrainDamage, v -> serverDraft.blockDominionTerrainDamage = v);
        addRowGap();
        addServerToggle(colLeft, colWidth, "gui.synenor.config.terrain.supernova", () -> serverDraft.supernovaTerrainDamage, v -> serverDraft.supernovaTerrainDamage = v);
        addServerToggle(colRight, colWidth, "gui.synenor.config.terrain.supernova_lift", () -> serverDraft.supernovaBlockLift, v -> serverDraft.supernovaBlockLift = v);
        addRowGap();
        addServerToggle(colLeft, colWidth, "gui.synenor.config.terrain.atomic", () -> serverDraft.atomicTerrainDamage, v -> serverDraft.atomicTerrainDamage = v);
        addServerToggle(colRight, colWidth, "gui.synenor.config.terrain.fuga", () -> serverDraft.fugaTerrainDamage, v -> serverDraft.fugaTerrainDamage = v);
        addRowGap();
        addServerToggle(colLeft, colWidth, "gui.synenor.config.terrain.gate", () -> serverDraft.gateTerrainDamage, v -> serverDraft.gateTerrainDamage = v);
        addServerToggle(colRight, colWidth, "gui.synenor.config.terrain.sword", () -> serverDraft.swordTerrainDamage, v -> serverDraft.swordTerrainDamage = v);
        addRowGap();
        addServerToggle(colLeft, colWidth, "gui.synenor.config.terrain.blue", () -> serverDraft.blueTerrainDamage, v -> serverDraft.blueTerrainDamage = v);
        addServerToggle(colRight, colWidth, "gui.synenor.config.terrain.red", () -> serverDraft.redTerrainDamage, v -> serverDraft.redTerrainDamage = v);
        addRowGap();
        // The last per-skill toggle has no partner, so it spans the full width.
        addServerToggle(colLeft, fullWidth, "gui.synenor.config.terrain.purple", () -> serverDraft.purpleTerrainDamage, v -> serverDraft.purpleTerrainDamage = v);
        addRowGap();

        addSection("gui.synenor.config.section.terrain_radii");
        addFloatSlider(colLeft, colWidth, "gui.synenor.config.radius.dominion_crater", serverDraft.blockDominionCraterRadius, 0.0F, 8.0F, 0.2F, "", v -> serverDraft.blockDominionCraterRadius = v);
        // Supernova radius runs 16..180 in steps of 4 counted from 16.
        addIntSlider(colRight, colWidth, "gui.synenor.config.radius.supernova", serverDraft.supernovaTerrainRadius, 16, 180, 4, v -> serverDraft.supernovaTerrainRadius = v);
        addRowGap();
        addIntSlider(colLeft, colWidth, "gui.synenor.config.radius.atomic", serverDraft.atomicTerrainRadius, 0, 98, 2, v -> serverDraft.atomicTerrainRadius = v);
        addIntSlider(colRight, colWidth, "gui.synenor.config.radius.fuga", serverDraft.fugaTerrainRadius, 0, 64, 2, v -> serverDraft.fugaTerrainRadius = v);
        addRowGap();
        // Gate crater radius uses step 1, which quantizeInt treats as no extra snapping.
        addIntSlider(colLeft, colWidth, "gui.synenor.config.radius.gate", serverDraft.gateCraterRadius, 0, 6, 1, v -> serverDraft.gateCraterRadius = v);
        addIntSlider(colRight, colWidth, "gui.synenor.config.radius.sword_finisher", serverDraft.swordFinisherRadius, 0, 48, 2, v -> serverDraft.swordFinisherRadius = v);
        addRowGap();
        addIntSlider(colLeft, fullWidth, "gui.synenor.config.radius.purple", serverDraft.purpleRadius, 0, 64, 2, v -> serverDraft.purpleRadius = v);
        addRowGap();
    }

    // ================= SKILLS tab — server-owned skill roster + cooldowns =================

    private void buildSkillsTab() {
        // enabledCount is taken once per build; since every skill toggle rebuilds the screen, it
        // is current for as long as the tab is shown.
        boolean editable = canEditServer();
        int enabledCount = 0;
        for (int m = 0; m < SyneNorConfig.SKILL_IDS.length; m++) {
            if (!serverDraft.skillDisabled(m)) {
                enabledCount++;
            }
        }
        final int finalEnabledCount = enabledCount;

        addSection("gui.synenor.config.section.enabled_skills");
        for (int i = 0; i < SyneNorConfig.SKILL_IDS.length; i += 2) {
            int modeLeft = i;
            // A skill's toggle is locked while it is the only enabled skill, so at least one
            // always stays on; disabled skills stay clickable so they can be turned back on.
            boolean leftEditable = editable && (finalEnabledCount > 1 || serverDraft.skillDisabled(modeLeft));
            // Skills are laid out two per row by index, and with an odd count the last one spans
            // fullWidth. Labels use the key skill.synenor.<index>.
            addToggle(colLeft, (i + 1) < SyneNorConfig.SKILL_IDS.length ? colWidth : fullWidth, buildY,
                    "skill.synenor." + modeLeft,
                    () -> !serverDraft.skillDisabled(modeLeft),
                    v -> toggleSkillEnabled(modeLeft, v), leftEditable);
            if (i + 1 < SyneNorConfig.SKILL_IDS.length) {
                int modeRight = i + 1;
                boolean rightEditable = editable && (finalEnabledCount > 1 || serverDraft.skillDisabled(modeRight));
                addToggle(colRight, colWidth, buildY,
                        "skill.synenor." + modeRight,
                        () -> !serverDraft.skillDisabled(modeRight),
                        v -> toggleSkillEnabled(modeRight, v), rightEditable);
            }
            addRowGap();
        }

        // Cooldown sliders show seconds and store ticks, each capped at its own maxSeconds (30, 60
        // or 180).
        addSection("gui.synenor.config.section.cooldowns");
        addSecondsSlider(colLeft, colWidth, "gui.synenor.config.cd.spatial_path", serverDraft.spatialPathCooldownTicks, 30, v -> serverDraft.spatialPathCooldownTicks = v);
        addSecondsSlider(colRight, colWidth, "gui.synenor.config.cd.block_dominion", serverDraft.blockDominionCooldownTicks, 60, v -> serverDraft.blockDominionCooldownTicks = v);
        addRowGap();
        addSecondsSlider(colLeft, colWidth, "gui.synenor.config.cd.blue", serverDraft.blueCooldownTicks, 60, v -> serverDraft.blueCooldownTicks = v);
        addSecondsSlider(colRight, colWidth, "gui.synenor.config.cd.red", serverDraft.redCooldownTicks, 60, v -> serverDraft.redCooldownTicks = v);
        addRowGap();
        addSecondsSlider(colLeft, colWidth, "gui.synenor.config.cd.supernova", serverDraft.supernovaCooldownTicks, 180, v -> serverDraft.supernovaCooldownTicks = v);
        addSecondsSlider(colRight, colWidth, "gui.synenor.config.cd.atomic", serverDraft.atomicCooldownTicks, 180, v -> serverDraft.atomicCooldownTicks = v);
        addRowGap();
        addSecondsSlider(colLeft, colWidth, "gui.synenor.config.cd.fuga", serverDraft.fugaCooldownTicks, 180, v -> serverDraft.fugaCooldownTicks = v);
        addSecondsSlider(colRight, colWidth, "gui.synenor.config.cd.gate", serverDraft.gateCooldownTicks, 180, v -> serverDraft.gateCooldownTicks = v);
        addRowGap();
        addSecondsSlider(colLeft, colWidth, "gui.synenor.config.cd.purple", serverDraft.purpleCooldownTicks, 180, v -> serverDraft.purpleCooldownTicks = v);
        addSecondsSlider(colRight, colWidth, "gui.synenor.config.cd.sword", serverDraft.swordCooldownTicks, 180, v -> serverDraft.swordCooldownTicks = v);
        addRowGap();
    }

    // ================= ADDONS tab — settings exposed via SyneNorConfigApi =================

    private void buildAddonsTab() {
        // Each provider gets its header and then a fresh AddonBuilder, so half-row state never
        // carries over between providers. finishRow closes any half row the provider left open
        // before the next header is placed.
        boolean editable = canEditServer();
        for (SyneNorConfigApi.AddonConfigProvider provider : SyneNorConfigApi.providers()) {
            addSectionComponent(provider.title());
            AddonBuilder builder = new AddonBuilder(editable);
            // Providers receive editable both here and through the builder, but the builder still
            // locks server options by itself when editing is not allowed.
            provider.build(builder, editable);
            builder.finishRow();
        }
    }

    /**
     * Maps the public builder API onto the screen's layout helpers. The first half-width control
     * goes to colLeft and opens a half row without moving buildY; the second goes to colRight and
     * ends the row. A full-width control first closes any open half row.
     */
    private final class AddonBuilder implements SyneNorConfigApi.Builder {
        private final boolean serverEditable;
        private boolean halfRowOpen;

        AddonBuilder(boolean serverEditable) {
            this.serverEditable = serverEditable;
        }

        /**
         * Moves past a half row that was left open, so the next section or control starts on a
         * fresh row; it does nothing when no half row is open.
         */
        void finishRow() {
            if (halfRowOpen) {
                halfRowOpen = false;
                addRowGap();
            }
        }

        /**
         * Must run before advance for the same control, since advance changes halfRowOpen.
         */
        private int nextX(boolean full) {
            if (full) {
                finishRow();
                return colLeft;
            }
            return halfRowOpen ? colRight : colLeft;
        }

        /**
         * For example, half, half, full gives: the first at colLeft with the row kept open, the
         * second at colRight ending the row, then the full control at colLeft on the next row,
         * which ends that row too.
         */
        private void advance(boolean full) {
            if (full) {
                addRowGap();
            } else if (halfRowOpen) {
                halfRowOpen = false;
                addRowGap();
            } else {
                halfRowOpen = true;
            }
        }

        /**
         * Client-side add-on options are always editable; server options follow the permission
         * captured when the tab was built.
         */
        private boolean canEditOption(boolean serverOption) {
            return !serverOption || serverEditable;
        }

        @Override
        public SyneNorConfigApi.Builder section(Component title) {
            // A null title adds nothing and leaves an open half row as it is.
            if (title != null) {
                finishRow();
                addSectionComponent(title);
            }
            return this;
        }

        /**
         * Same click logic as addToggle, but it marks addonDirty, so Apply will call every
         * provider's onSave.
         */
        @Override
        public SyneNorConfigApi.Builder toggle(Component label, java.util.function.BooleanSupplier getter, java.util.function.Consumer<Boolean> setter,
                                               boolean serverOption, boolean full) {
            int x = nextX(full);
            int w = full ? fullWidth : colWidth;
            Button btn = Button.builder(toggleLabel(label, getter.getAsBoolean()), b -> {
                boolean next = !getter.getAsBoolean();
                setter.accept(next);
                addonDirty = true;
                b.setMessage(toggleLabel(label, next));
                updateActionButtons();
            }).bounds(x, buildY, w, ROW_HEIGHT).build();
            btn.active = canEditOption(serverOption);
            addScrollWidget(btn, buildY);
            advance(full);
            return this;
        }

        /**
         * Same mapping as addIntSlider, including the zero-range guard, but it writes through the
         * provider's IntConsumer and marks addonDirty.
         */
        @Override
        public SyneNorConfigApi.Builder intSlider(Component label, int current, int min, int max, int step,
                                                  java.util.function.IntConsumer setter, boolean serverOption, boolean full) {
            int x = nextX(full);
            int w = full ? fullWidth : colWidth;
            double norm = (double) (Mth.clamp(current, min, max) - min) / Math.max(1, max - min);
            addSlider(x, w, buildY, norm,
                    n -> {
                        int val = quantizeInt(n, min, max, step);
                        return valueLabel(label, Component.literal(Integer.toString(val)));
                    },
                    n -> { setter.accept(quantizeInt(n, min, max, step)); addonDirty = true; },
                    canEditOption(serverOption));
            advance(full);
            return this;
        }

        /**
         * A null suffix is shown as nothing; otherwise this behaves like addFloatSlider with
         * addonDirty.
         */
        @Override
        public SyneNorConfigApi.Builder floatSlider(Component label, float current, float min, float max, float step,
                                                    String suffix, java.util.function.Consumer<Float> setter, boolean serverOption, boolean full) {
            int x = nextX(full);
            int w = full ? fullWidth : colWidth;
            String sfx = suffix != null ? suffix : "";
            double norm = (Mth.clamp(current, min, max) - min) / Math.max(0.001F, max - min);
            addSlider(x, w, buildY, norm,
                    n -> {
                        float val = quantizeFloat(n, min, max, step);
                        return valueLabel(label, Component.literal(formatOneDecimal(val) + sfx));
                    },
                    n -> { setter.accept(quantizeFloat(n, min, max, step)); addonDirty = true; },
                    canEditOption(serverOption));
            advance(full);
            return this;
        }

        @Override
        public <T> SyneNorConfigApi.Builder cycle(Component label, java.util.List<T> values, java.util.function.Supplier<T> getter,
                                                  java.util.function.Consumer<T> setter, java.util.function.Function<T, Component> formatter,
                                                  boolean serverOption, boolean full) {
            // A null or empty list adds no control and leaves the layout untouched.
            if (values == null || values.isEmpty()) {
                return this;
            }
            int x = nextX(full);
            int w = full ? fullWidth : colWidth;
            // Without a formatter, values are shown with String.valueOf.
            Function<T, Component> fmt = formatter != null ? formatter : v -> Component.literal(String.valueOf(v));
            T cur = getter.get();
            addButton(x, w, buildY, valueLabel(label, fmt.apply(cur)), b -> {
                T now = getter.get();
                // The current value is looked up with Objects.equals. If it is not in the list,
                // idx stays -1 and the next value is values.get(0). For example, with three values
                // and the current one at index 2, the press wraps to index 0.
                int idx = -1;
                for (int i = 0; i < values.size(); i++) {
                    if (Objects.equals(values.get(i), now)) {
                        idx = i;
                        break;
                    }
                }
                T next = values.get((idx + 1) % values.size());
                setter.accept(next);
                addonDirty = true;
                b.setMessage(valueLabel(label, fmt.apply(next)));
                updateActionButtons();
            }, canEditOption(serverOption));
            advance(full);
            return this;
        }

        /**
         * The button is always active. Before the sub-screen opens, pending changes are applied
         * with closing = true so nothing is lost while this screen is away, and the factory
         * receives this screen as its parent. A null factory or a null result does nothing.
         */
        @Override
        public SyneNorConfigApi.Builder subScreen(Component label, java.util.function.Function<Screen, Screen> screenFactory, boolean full) {
            int x = nextX(full);
            int w = full ? fullWidth : colWidth;
            addButton(x, w, buildY, label, b -> {
                if (screenFactory == null) {
                    return;
                }
                Screen next = screenFactory.apply(SyneNorConfigScreen.this);
                if (next != null) {
                    applyChanges(true);
                    openScreen(next);
                }
            }, true);
            advance(full);
            return this;
        }

        @Override
        public SyneNorConfigApi.Builder action(Component label, Runnable onPress, boolean serverOption, boolean full) {
            int x = nextX(full);
            int w = full ? fullWidth : colWidth;
            addButton(x, w, buildY, label, b -> {
                if (onPress != null) {
                    onPress.run();
                }
                // addonDirty is set even when onPress is null, so Apply becomes active and
                // providers get onSave.
                addonDirty = true;
                updateActionButtons();
            }, canEditOption(serverOption));
            advance(full);
            return this;
        }
    }

    /**
     * Edits the draft's disabled-skill list, creating it if null. Enabling removes every entry
     * that resolveSkillMode maps to this index, so repeated entries for the skill all go.
     * Disabling refuses when only one skill is enabled, and adds the skill id only if the skill is
     * not already disabled.
     */
    private void toggleSkillEnabled(int mode, boolean enable) {
        if (serverDraft.disabledSkills == null) {
            serverDraft.disabledSkills = new ArrayList<>();
        }
        int savedScroll = scrollOffset;
        if (enable) {
            serverDraft.disabledSkills.removeIf(entry -> SyneNorConfig.resolveSkillMode(entry) == mode);
        } else {
            int enabledCount = 0;
            for (int m = 0; m < SyneNorConfig.SKILL_IDS.length; m++) {
                if (!serverDraft.skillDisabled(m)) {
                    enabledCount++;
                }
            }
            if (enabledCount <= 1) {
                return;
            }
            if (!serverDraft.skillDisabled(mode)) {
                serverDraft.disabledSkills.add(SyneNorConfig.SKILL_IDS[mode]);
            }
        }
        // A rebuild is needed because the locked state of the other toggles depends on the enabled
        // count. The saved offset is then reapplied, clamped to the new maxScroll.
        serverDirty = true;
        rebuildWidgets();
        scrollOffset = Mth.clamp(savedScroll, 0, maxScroll);
        updateScrollPositions();
    }

    /**
     * Resets only the active tab, using a freshly constructed config object as the source of
     * defaults. Client values change at once, server tabs change serverDraft only when editing is
     * allowed, and add-ons are reset by each provider. In every case the view returns to the top
     * and is rebuilt so labels show the new values; nothing is saved until Apply or close.
     */
    private void resetActiveTab() {
        if (activeTab == Tab.CLIENT) {
            SyneNorConfig.Client def = new SyneNorConfig.Client();
            SyneNorConfig.CLIENT.wandSkin = def.wandSkin;
            SyneNorConfig.CLIENT.postEffects = def.postEffects;
            SyneNorConfig.CLIENT.impactFrames = def.impactFrames;
            SyneNorConfig.CLIENT.cameraFov = def.cameraFov;
            SyneNorConfig.CLIENT.skyBlackout = def.skyBlackout;
            SyneNorConfig.CLIENT.targetMarker = def.targetMarker;
            // Cutscenes are reset through the setter with true rather than read from def.
            SyneNorConfig.CLIENT.cutscenes(true);
            SyneNorConfig.CLIENT.blueRedThirdPerson = def.blueRedThirdPerson;
            SyneNorConfig.CLIENT.soundVolume = def.soundVolume;
            SyneNorConfig.CLIENT.skillHud = def.skillHud;
            SyneNorConfig.CLIENT.dominionGuide = def.dominionGuide;
            SyneNorConfig.CLIENT.dominionWingPerch = def.dominionWingPerch;
            SyneNorConfig.CLIENT.dominionAutoDefense = def.dominionAutoDefense;
            SyneNorConfig.CLIENT.dominionCutsceneWings = def.dominionCutsceneWings;
            SyneNorConfig.CLIENT.bareHand = def.bareHand;
            SyneNorConfig.CLIENT.redRecoil = def.redRecoil;
            SyneNorConfig.CLIENT.cameraShake = def.cameraShake;
            SyneNorConfig.CLIENT.bloomStrength = def.bloomStrength;
            clientDirty = true;
            // The default auto-defense is pushed to the server as well, matching what the toggle
            // does when clicked.
            if (minecraft != null && minecraft.getConnection() != null) {
                Services.NETWORK.sendToServer(BlockDominionInputPayload.setAutoDefense(def.dominionAutoDefense));
            }
        } else if (activeTab == Tab.ADDONS) {
            // Providers get the permission flag so they can leave server options alone when
            // editing is not allowed.
            boolean canEdit = canEditServer();
            for (SyneNorConfigApi.AddonConfigProvider provider : SyneNorConfigApi.providers()) {
                provider.onReset(canEdit);
            }
            addonDirty = true;
        } else if (canEditServer()) {
            SyneNorConfig.Server def = new SyneNorConfig.Server();
            switch (activeTab) {
                case SERVER -> {
                    serverDraft.pvp = def.pvp;
                    serverDraft.spellTargets = def.spellTargets;
                    serverDraft.damageMultiplier = def.damageMultiplier;
                    serverDraft.cooldownMultiplier = def.cooldownMultiplier;
                    serverDraft.blockDominionCapacity = def.blockDominionCapacity;
                    serverDraft.blockDominionDamage = def.blockDominionDamage;
                    serverDraft.blockDominionProjectileSpeed = def.blockDominionProjectileSpeed;
                    serverDraft.blockDominionBlastRadius = def.blockDominionBlastRadius;
                    serverDraft.blockDominionWingMaxTicks = def.blockDominionWingMaxTicks;
                    serverDraft.blockDominionLandingCooldown = def.blockDominionLandingCooldown;
                    serverDraft.blockDominionAllowUnbreakable = def.blockDominionAllowUnbreakable;
                    serverDraft.gateTargetMode = def.gateTargetMode;
                    serverDraft.swordTargetMode = def.swordTargetMode;
                    serverDraft.smallPurple = def.smallPurple;
                    serverDraft.purpleNeedsFullRed = def.purpleNeedsFullRed;
                    serverDraft.supernovaInstantKillHealthThreshold = def.supernovaInstantKillHealthThreshold;
                    serverDraft.supernovaMaxDisplays = def.supernovaMaxDisplays;
                    serverDraft.supernovaDamageMultiplier = def.supernovaDamageMultiplier;
                    serverDraft.atomicDamage = def.atomicDamage;
                    serverDraft.fugaDamage = def.fugaDamage;
                    serverDraft.gateBeamDamage = def.gateBeamDamage;
                    serverDraft.swordDamage = def.swordDamage;
                    serverDraft.blueReadyDamage = def.blueReadyDamage;
                    serverDraft.redDamage = def.redDamage;
                    serverDraft.purpleDamage = def.purpleDamage;
                }
                // Terrain and radius values are reset together here because they all live on this
                // one tab.
                case TERRAIN -> {
                    // Reset only the world-carving toggles/radii controlled on this tab — never the whole config.
                    serverDraft.terrainDamage = def.terrainDamage;
                    serverDraft.earthDrillTerrainDamage = def.earthDrillTerrainDamage;
                    serverDraft.earthDrillBlockLift = def.earthDrillBlockLift;
                    serverDraft.stoneCannonTerrainDamage = def.stoneCannonTerrainDamage;
                    serverDraft.blockDominionTerrainDamage = def.blockDominionTerrainDamage;
                    serverDraft.supernovaTerrainDamage = def.supernovaTerrainDamage;
                    serverDraft.supernovaBlockLift = def.supernovaBlockLift;
                    serverDraft.atomicTerrainDamage = def.atomicTerrainDamage;
                    serverDraft.fugaTerrainDamage = def.fugaTerrainDamage;
                    serverDraft.gateTerrainDamage = def.gateTerrainDamage;
                    serverDraft.swordTerrainDamage = def.swordTerrainDamage;
                    serverDraft.blueTerrainDamage = def.blueTerrainDamage;
                    serverDraft.redTerrainDamage = def.redTerrainDamage;
                    serverDraft.purpleTerrainDamage = def.purpleTerrainDamage;
                    serverDraft.blockDominionCraterRadius = def.blockDominionCraterRadius;
                    serverDraft.supernovaTerrainRadius = def.supernovaTerrainRadius;
                    serverDraft.atomicTerrainRadius = def.atomicTerrainRadius;
                    serverDraft.fugaTerrainRadius = def.fugaTerrainRadius;
                    serverDraft.gateCraterRadius = def.gateCraterRadius;
                    serverDraft.swordFinisherRadius = def.swordFinisherRadius;
                    serverDraft.purpleRadius = def.purpleRadius;
                }
                case SKILLS -> {
                    // An empty disabled list turns every skill back on.
                    serverDraft.disabledSkills = new ArrayList<>();
                    serverDraft.spatialPathCooldownTicks = def.spatialPathCooldownTicks;
                    serverDraft.blockDominionCooldownTicks = def.blockDominionCooldownTicks;
                    serverDraft.blueCooldownTicks = def.blueCooldownTicks;
                    serverDraft.redCooldownTicks = def.redCooldownTicks;
                    serverDraft.supernovaCooldownTicks = def.supernovaCooldownTicks;
                    serverDraft.atomicCooldownTicks = def.atomicCooldownTicks;
                    serverDraft.fugaCooldownTicks = def.fugaCooldownTicks;
                    serverDraft.gateCooldownTicks = def.gateCooldownTicks;
                    serverDraft.purpleCooldownTicks = def.purpleCooldownTicks;
                    serverDraft.swordCooldownTicks = def.swordCooldownTicks;
                }
                default -> {
                }
            }
            serverDirty = true;
        }
        scrollOffset = 0;
        rebuildWidgets();
    }

    /**
     * Saves whatever is dirty. The client config is validated and saved on every call, dirty or
     * not. The server draft is saved only when dirty and editable: with a synced server it is
     * serialized and sent while a connection exists; otherwise it becomes SyneNorConfig.SERVER and
     * goes to the local server file. closing = true skips the button refresh because the screen is
     * being left.
     */
    private void applyChanges(boolean closing) {
        SyneNorConfig.CLIENT.validate();
        SyneNorConfig.saveClient();
        clientDirty = false;

        if (serverDirty && canEditServer()) {
            serverDraft.validate();
            if (ClientServerConfig.isSynced()) {
                if (minecraft != null && minecraft.getConnection() != null) {
                    Services.NETWORK.sendToServer(new ServerConfigUpdatePayload(SyneNorConfig.serializeServerForSync(serverDraft)));
                }
            } else {
                SyneNorConfig.SERVER = SyneNorConfig.copyServer(serverDraft);
                SyneNorConfig.saveServer();
            }
            serverDirty = false;
        }

        // Providers persist their own state in onSave; this screen only tracks that an add-on
        // value changed.
        if (addonDirty) {
            for (SyneNorConfigApi.AddonConfigProvider provider : SyneNorConfigApi.providers()) {
                provider.onSave();
            }
            addonDirty = false;
        }

        if (!closing) {
            updateActionButtons();
        }
    }

    /**
     * Polls the synced server config revision. On a change, the draft is reloaded and the screen
     * rebuilt only if there are no unsaved server edits. Otherwise the edits are kept, and the
     * newer revision is still recorded as seen, so it is not loaded on a later tick either.
     */
    @Override
    public void tick() {
        super.tick();
        int rev = ClientServerConfig.revision();
        if (rev != seenServerRevision) {
            seenServerRevision = rev;
            if (!serverDirty) {
                serverDraft = ClientServerConfig.workingCopy();
                rebuildWidgets();
            }
        }
    }

    /**
     * Wheel input inside the viewport's vertical band scrolls the list, one notch up (scrollY = 1)
     * moving it by -22 pixels. Elsewhere, or with nothing to scroll, the event falls through to
     * the default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll > 0 && mouseY >= scrollTop && mouseY <= scrollBottom) {
            scrollBy((int) Math.round(-scrollY * SCROLL_STEP));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Draws the title, the viewport background and its top and bottom edges, and, only when the
     * content overflows, the scroll bar track and thumb.
     */
    private void renderChrome(GuiGraphicsExtractor context) {
        context.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);

        context.fill(viewportLeft, scrollTop, viewportRight, scrollBottom, 0x40000000);
        context.fill(viewportLeft, scrollTop, viewportRight, scrollTop + 1, 0x60000000);
        context.fill(viewportLeft, scrollBottom - 1, viewportRight, scrollBottom, 0x60000000);

        if (maxScroll > 0) {
            int trackX = viewportRight + 7;
            int trackTop = scrollTop + 16;
            int trackBottom = scrollBottom - 16;
            int trackH = Math.max(8, trackBottom - trackTop);
            context.fill(trackX, trackTop, trackX + 5, trackBottom, 0x66000000);

            int viewH = scrollBottom - scrollTop;
            // The thumb is the track scaled by the visible share of the content, at least 12
            // pixels tall, and moves by the scrolled fraction. For example, with viewH 162,
            // maxScroll 196 and trackH 130, thumbH = round(130 * 162 / 358) = 59. At scrollOffset
            // 98 the thumb top is trackTop + round(71 * 0.5) = trackTop + 36.
            int thumbH = Math.max(12, Math.round(trackH * (viewH / (float) (viewH + maxScroll))));
            int thumbTop = trackTop + Math.round((trackH - thumbH) * (scrollOffset / (float) maxScroll));
            context.fill(trackX, thumbTop, trackX + 5, thumbTop + thumbH, 0xFF808080);
            context.fill(trackX, thumbTop, trackX + 5, thumbTop + 1, 0xFFC0C0C0);
        }
    }

    /**
     * Draws the scroll entries clipped to the viewport. With the mouse outside the viewport,
     * widgets receive a far-off y, so a part scrolled under the chrome does not show a hover
     * state.
     */
    private void renderScrollArea(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int effMouseY = (mouseY >= scrollTop && mouseY <= scrollBottom) ? mouseY : -10000;
        context.enableScissor(viewportLeft + 1, scrollTop + 1, viewportRight - 1, scrollBottom - 1);
        for (ScrollEntry entry : scrollEntries) {
            if (entry.header != null) {
                int hy = entry.baseY - scrollOffset;
                // The header height is used to skip headers that lie fully outside the viewport;
                // the scissor clips those that are only partly visible.
                if (hy + HEADER_HEIGHT > scrollTop && hy < scrollBottom) {
                    context.text(font, entry.header, entry.x, hy + 2, 0xFFE0E0E0);
                    context.fill(entry.x, hy + 12, colLeft + fullWidth, hy + 13, 0x33FFFFFF);
                }
            } else if (entry.widget != null && entry.widget.visible) {
                entry.widget.extractRenderState(context, mouseX, effMouseY, delta);
            }
        }
        context.disableScissor();
    }

    /**
     * The inherited pass runs first, then the chrome, and finally the clipped scroll content,
     * which is drawn on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        renderChrome(context);
        renderScrollArea(context, mouseX, mouseY, delta);
    }

    /**
     * Switching screens needs the client instance; without it the call does nothing.
     */
    private void openScreen(Screen target) {
        if (minecraft != null) {
            minecraft.setScreenAndShow(target);
        }
    }

    /**
     * Both the Done button and closing the screen apply pending changes before returning to the
     * parent screen.
     */
    @Override
    public void onClose() {
        applyChanges(true);
        openScreen(parent);
    }
}
