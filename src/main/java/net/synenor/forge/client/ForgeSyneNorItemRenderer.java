/*
 * Adapts the shared SyneNorItemRenderer to Forge's item renderer base class: get() lazily creates
 * one instance, and every render call that instance receives is forwarded unchanged to its
 * delegate.
 */
package net.synenor.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.synenor.client.render.SyneNorItemRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ForgeSyneNorItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Created on the first get() call and reused by every later one.
     */
    private static ForgeSyneNorItemRenderer instance;

    private final SyneNorItemRenderer delegate = new SyneNorItemRenderer();

    public ForgeSyneNorItemRenderer() {
        // The super arguments are read from the Minecraft client at construction time, which
        // happens on the first get() call.
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static ForgeSyneNorItemRenderer get() {
        if (instance == null) {
            instance = new ForgeSyneNorItemRenderer();
        }
        return instance;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        delegate.render(
                stack,
                displayContext,
                poseStack,
                buffer,
                packedLight,
                packedOverlay
        );
    }
}
