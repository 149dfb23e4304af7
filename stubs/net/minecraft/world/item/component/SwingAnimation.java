/* Stand-in for Minecraft's SwingAnimation (not served by any registry): how an arm swing is shown. */
package net.minecraft.world.item.component;

public record SwingAnimation(int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
