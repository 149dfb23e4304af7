/* Stand-in for Minecraft's ToastManager (cannot be had here): the pop-up notices in the corner of the screen; none are shown here, the class is only a mixin target. */
package net.minecraft.client.gui.components.toasts;

public class ToastManager {}
