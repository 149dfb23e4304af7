/* Stand-in for Minecraft's TooltipDisplay (cannot be had here): which tooltip parts are shown; the stand-in shows all. */
package net.minecraft.world.item.component;

public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
