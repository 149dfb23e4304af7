/* Stand-in for Minecraft's Font (cannot be had here): measures text as 6 GUI units a character; nothing is drawn. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    public int width(String text) { return text.length() * 6; }
    public int width(Component text) { return width(text.getString()); }
}
