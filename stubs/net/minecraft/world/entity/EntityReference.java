/* Stand-in for Minecraft's EntityReference (not served by any registry): a reference to an entity by UUID. */
package net.minecraft.world.entity;

import java.util.UUID;

public record EntityReference<T extends Entity>(UUID uuid) {
    public UUID getUUID() { return uuid; }
}
