/* Stand-in for Minecraft's ResolvableModel (cannot be had here): a model that names the other models it needs before it is baked, through a Resolver. */
package net.minecraft.client.resources.model;

public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    /** Takes the models a model depends on; no model here depends on another, so it offers nothing yet. */
    interface Resolver {}
}
