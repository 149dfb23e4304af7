/* Stand-in for Minecraft's EntityModelSet (cannot be had here): the baked entity model layers; the mod bakes its own layers, so nothing is looked up here. */
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public EntityModelSet() {}
}
