/* Stand-in for Minecraft's EntityReference (cannot be had here): a reference to an entity by UUID. */
package net.minecraft.world.entity;

import java.util.UUID;

public record EntityReference<T extends Entity>(UUID uuid) {
    public UUID getUUID() { return uuid; }
}
