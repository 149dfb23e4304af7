/* Stand-in for Minecraft's EntityRenderState (cannot be had here): what an entity renderer copied out of its entity for one frame: where it is, how old, and the light at it. */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
    /** Ticks lived plus the partial tick. */
    public float ageInTicks;
    /** Packed light: block light << 4 in the low 16 bits, sky light << 4 in the high 16. */
    public int lightCoords;
}
