/* Stand-in for Minecraft's EntityRendererProvider (cannot be had here): makes the renderer of an entity type from the shared context (the block and item model resolvers). */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final BlockModelResolver blockModelResolver;
        private final ItemModelResolver itemModelResolver;

        public Context(BlockModelResolver blockModelResolver, ItemModelResolver itemModelResolver) {
            this.blockModelResolver = blockModelResolver;
            this.itemModelResolver = itemModelResolver;
        }

        public BlockModelResolver getBlockModelResolver() { return blockModelResolver; }
        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    }
}
