/* Stand-in for Minecraft's SwingAnimation (cannot be had here): how an arm swing is shown. */
package net.minecraft.world.item.component;

public record SwingAnimation(int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
