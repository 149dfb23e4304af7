/* Stand-in for Minecraft's CommonComponents (cannot be had here): texts shared by many screens. */
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}

    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_DONE = Component.translatable("gui.done");
}
