/* Stand-in for Minecraft's Style (cannot be had here): how a text is drawn; only its font is kept. */
package net.minecraft.network.chat;

public record Style(FontDescription font) {
    public static final Style EMPTY = new Style(null);

    public Style withFont(FontDescription f) { return new Style(f); }
}
