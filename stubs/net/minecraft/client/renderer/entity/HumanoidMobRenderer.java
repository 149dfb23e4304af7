/* Stand-in for Minecraft's HumanoidMobRenderer (cannot be had here): draws a humanoid mob with a humanoid model; its render state is filled by the shared humanoid step, which hooks attach to. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends LivingEntityRenderer<T, S, M> {
    private final ItemModelResolver itemModelResolver;

    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        this.itemModelResolver = context.getItemModelResolver();
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        extractHumanoidRenderState(entity, state, partialTick, itemModelResolver);
    }

    /** The humanoid part of the state; the stand-in state keeps nothing beyond the living part, so there is nothing more to copy. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
                                                  ItemModelResolver itemModelResolver) {}
}
