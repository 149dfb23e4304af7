/*
 * Stand-in for Minecraft's AbstractWidget (cannot be had here): a control on a screen with
 * bounds and a label. A left click inside an active, visible widget is its click; dragging and
 * letting go go to it while it holds the press. Drawing is counted by GuiGraphicsExtractor.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x, y;
    protected int width, height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getHeight() { return height; }
    public void setY(int y) { this.y = y; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Draws the widget's box and label when it is visible. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        graphics.fill(x, y, x + width, y + height, active ? 0xFF6F6F6F : 0xFF2F2F2F);
        graphics.centeredText(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!active || !visible || event.button() != 0) return false;
        onDrag(event, dragX, dragY);
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent event) { return event.button() == 0; }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    protected void onClick(MouseButtonEvent event, boolean doubleClick) {}
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {}

    @Override public String toString() {
        return getClass().getSimpleName() + "[\"" + message.getString() + "\" at " + x + "," + y + " " + width + "x" + height
                + (active ? "" : ", inactive") + (visible ? "" : ", hidden") + "]";
    }
}
