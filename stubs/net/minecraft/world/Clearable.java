/* Stand-in for Minecraft's Clearable (not served by any registry): a block entity whose contents can be emptied. */
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
