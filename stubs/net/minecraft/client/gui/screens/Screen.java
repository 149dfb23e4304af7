/*
 * Stand-in for Minecraft's Screen (cannot be had here): a full-window menu with a title and
 * widgets. Opening it sizes it to the window and builds its widgets; clicks, drags, releases and
 * scrolls go to the widgets under the mouse (a drag and the release to the widget that took the
 * press); Escape closes it. Drawing paints the background, then the drawn widgets.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget pressed;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called when the screen is shown: sizes it and builds its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        pressed = null;
        init();
    }

    /** Adds a widget that takes input and is drawn with the screen. */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    /** Adds a widget that takes input; the screen draws it itself. */
    protected <T extends AbstractWidget> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /** The widgets taking input, in the order they were added. */
    public List<AbstractWidget> children() { return Collections.unmodifiableList(children); }

    public void tick() {}

    public boolean isPauseScreen() { return true; }

    public void onClose() { minecraft.setScreenAndShow(null); }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean keyReleased(KeyEvent event) { return false; }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.mouseClicked(event, doubleClick)) {
                if (event.button() == 0) pressed = w;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return pressed != null && pressed.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        AbstractWidget w = pressed;
        if (event.button() == 0) pressed = null;
        return w != null && w.mouseReleased(event);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.isMouseOver(mouseX, mouseY) && w.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** A darkening over the level. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x80101010);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget w : List.copyOf(renderables)) w.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
