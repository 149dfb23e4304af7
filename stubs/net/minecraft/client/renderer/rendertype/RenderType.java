/* Stand-in for Minecraft's RenderType (cannot be had here): a named way of drawing, with the texture it draws with. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {}
