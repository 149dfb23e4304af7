/* Stand-in for Minecraft's Attribute (cannot be had here): a value an entity has that modifiers change, known by its name. */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String name;

    Attribute(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
