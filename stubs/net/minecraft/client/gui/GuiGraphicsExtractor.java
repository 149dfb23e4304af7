/*
 * Stand-in for Minecraft's GuiGraphicsExtractor (cannot be had here): takes the GUI drawing
 * of one frame. The renderer is a device, so nothing is drawn: each call is counted by kind, and the
 * texts are kept, in static tables the host reads and clears per frame. The 2D pose stack is real.
 */
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    /** For the host: the drawing calls made since it last cleared this, by kind ("fill", "text", "blit", ...). */
    public static final Map<String, Integer> DRAW_COUNTS = new TreeMap<>();
    /** For the host: the texts drawn since it last cleared this, in order. */
    public static final List<String> TEXTS = new ArrayList<>();

    private final int guiWidth, guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private int scissorDepth;

    /** A frame of the given size in GUI units. */
    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    private static void count(String kind) { DRAW_COUNTS.merge(kind, 1, Integer::sum); }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int argb) { count("fill"); }
    public void fillGradient(int x0, int y0, int x1, int y1, int argbTop, int argbBottom) { count("fillGradient"); }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        count("blit");
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        count("text");
        TEXTS.add(text);
    }
    public void text(Font font, String text, int x, int y, int argb) { text(font, text, x, y, argb, true); }
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) { text(font, text.getString(), x, y, argb, shadow); }
    public void text(Font font, Component text, int x, int y, int argb) { text(font, text.getString(), x, y, argb, true); }
    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text.getString(), x - font.width(text) / 2, y, argb, true);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorDepth++;
        count("scissor");
    }
    public void disableScissor() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }
}
