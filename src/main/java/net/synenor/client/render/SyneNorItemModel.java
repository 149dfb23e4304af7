/*
 * Supplies an item model whose drawing is handed to SyneNorItemRenderer rather than to baked
 * quads. The Unbaked record is decoded from a field-less codec and baked with the model transform.
 * Each update then pushes one animated layer onto the render state. That layer carries the
 * transform, a special renderer cached per display context, and a fixed unit-cube extent. The
 * cached Renderer later forwards submit calls with the context it stored.
 */
package net.synenor.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class SyneNorItemModel implements ItemModel {
    private final Matrix4f localTransform;
    /**
     * Holds one Renderer per display context, created lazily on first update and kept for the
     * model's life, so each context reuses a single SyneNorItemRenderer.
     */
    private final Map<ItemDisplayContext, Renderer> renderers = new EnumMap<>(ItemDisplayContext.class);

    public SyneNorItemModel(final Matrix4fc localTransform) {
        // Copies the matrix, so later changes to the caller's transform do not reach this model.
        this.localTransform = new Matrix4f(localTransform);
    }

    @Override
    public void update(
            final ItemStackRenderState state,
            final ItemStack stack,
            final ItemModelResolver resolver,
            final ItemDisplayContext context,
            final ClientLevel level,
            final ItemOwner owner,
            final int seed
    ) {
        state.setAnimated();
        final ItemStackRenderState.LayerRenderState layer = state.newLayer();
        layer.setUsesBlockLight(false);
        layer.setLocalTransform(this.localTransform);
        // Renderer::new receives the context key as its constructor argument, so each cached
        // renderer remembers which context it draws for.
        final Renderer renderer = this.renderers.computeIfAbsent(context, Renderer::new);
        layer.setupSpecialModel(renderer, stack);
        // The extents span -0.5 to 0.5 on each axis, the same corners Renderer.getExtents reports.
        layer.setExtents(() -> new Vector3fc[] {
                new Vector3f(-0.5F, -0.5F, -0.5F),
                new Vector3f(0.5F, 0.5F, 0.5F)
        });
    }

    private static final class Renderer implements SpecialModelRenderer<ItemStack> {
        private final ItemDisplayContext context;
        private final SyneNorItemRenderer renderer = new SyneNorItemRenderer();

        Renderer(final ItemDisplayContext context) {
            this.context = context;
        }

        @Override
        public void submit(
                final ItemStack stack,
                final PoseStack poseStack,
                final SubmitNodeCollector collector,
                final int lightCoords,
                final int overlayCoords,
                final boolean hasFoil,
                final int outlineColor
        ) {
            // Forwards to the wrapped SyneNorItemRenderer, adding the display context captured at
            // construction.
            this.renderer.submit(stack, this.context, poseStack, collector, lightCoords, overlayCoords);
        }

        @Override
        public void getExtents(final Consumer<Vector3fc> accept) {
            // Vector3f(-0.5F) sets all three components to -0.5, giving the cube's minimum corner.
            accept.accept(new Vector3f(-0.5F));
            accept.accept(new Vector3f(0.5F));
        }

        @Override
        public ItemStack extractArgument(final ItemStack stack) {
            // The stack itself is the argument, so submit receives the same stack the layer was
            // set up with.
            return stack;
        }
    }

    public record Unbaked() implements ItemModel.Unbaked {
        /**
         * MapCodec.unit always yields this single empty instance, so the model definition needs no
         * fields.
         */
        public static final MapCodec<SyneNorItemModel.Unbaked> CODEC = MapCodec.unit(new SyneNorItemModel.Unbaked());

        @Override
        public MapCodec<SyneNorItemModel.Unbaked> type() {
            return CODEC;
        }

        @Override
        public ItemModel bake(final ItemModel.BakingContext context, final Matrix4fc transform) {
            // Only the transform is carried over, and each baked model starts with an empty
            // renderer cache.
            return new SyneNorItemModel(transform);
        }

        @Override
        public void resolveDependencies(final ResolvableModel.Resolver resolver) {
        }
    }
}
