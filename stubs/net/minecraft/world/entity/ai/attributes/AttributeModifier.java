/* Stand-in for Minecraft's AttributeModifier (cannot be had here): a change to an attribute, by id, amount and how it is applied. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public enum Operation {
        /** Adds the amount to the attribute's value. */
        ADD_VALUE
    }
}
