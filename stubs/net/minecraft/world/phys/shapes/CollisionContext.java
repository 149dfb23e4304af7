/* Stand-in for Minecraft's CollisionContext (cannot be had here): the entity a collision shape is asked for. */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public record CollisionContext(Entity entity) {
    public static CollisionContext of(Entity entity) { return new CollisionContext(entity); }
}
