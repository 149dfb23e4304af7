/* Stand-in for Minecraft's Clearable (cannot be had here): a block entity whose contents can be emptied. */
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
