/* Stand-in for Minecraft's SavedData (cannot be had here): data saved with a dimension, written when marked dirty. */
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { dirty = true; }
    public void setDirty(boolean d) { dirty = d; }
    public boolean isDirty() { return dirty; }
}
