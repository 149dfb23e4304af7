/*
 * Wires the mod's client side into NeoForge. It loads client config and shared geometry once, and
 * registers server-to-client payload handlers that pass each payload to a feature's receiver on
 * the main thread. It also registers the key mapping, entity renderers, a shader reload hook and
 * the wand's item renderer. On the game bus it runs world and HUD drawing every frame and feature
 * updates every tick, and it clears feature state on logout. Feature state is held in static
 * members of the client classes: payloads fill it, ticks advance it, render calls draw it and
 * reset clears it.
 */
package net.synenor.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.synenor.SyneNorMod;
import net.synenor.client.ArcaneOrbChargeRenderer;
import net.synenor.client.ArcaneOrbEntityRenderer;
import net.synenor.client.AtomicCinematic;
import net.synenor.client.AtomicPostFx;
import net.synenor.client.AtomicRenderer;
import net.synenor.client.BlockDominionInput;
import net.synenor.client.BlockDominionRenderer;
import net.synenor.client.BlueRedHud;
import net.synenor.client.BlueRedInput;
import net.synenor.client.BlueRedRenderer;
import net.synenor.client.CannonPressureRenderer;
import net.synenor.client.CustomImpactFrameOverlay;
import net.synenor.client.DominionBlockEntityRenderer;
import net.synenor.client.DrillWindRenderer;
import net.synenor.client.EarthDrillSoundscape;
import net.synenor.client.FugaCinematic;
import net.synenor.client.FugaRenderer;
import net.synenor.client.SyneNorCinematicEngine;
import net.synenor.client.SyneNorPostFxManager;
import net.synenor.client.ImpactDebrisRenderer;
import net.synenor.client.PurpleCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SilentGateRenderer;
import net.synenor.client.SingularityThreadRenderer;
import net.synenor.client.SkillWheelScreen;
import net.synenor.client.SpatialAuraRenderer;
import net.synenor.client.StoneCannonChargeRenderer;
import net.synenor.client.StoneCannonEntityRenderer;
import net.synenor.client.StoneCannonWindSound;
import net.synenor.client.SupernovaAccretionRenderer;
import net.synenor.client.SupernovaSoundscape;
import net.synenor.client.SwordRainCinematic;
import net.synenor.client.SwordRainRenderer;
import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.client.render.SyneNorItemRenderer;
import net.synenor.config.SyneNorConfig;
import net.synenor.neoforge.SyneNorNeoForgeMod;
import net.synenor.network.AtomicFxPayload;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.network.BlueRedPayload;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.DrillWindPayload;
import net.synenor.network.FugaFxPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.network.SilentGatePayload;
import net.synenor.network.SingularityThreadsPayload;
import net.synenor.network.SpatialAuraPayload;
import net.synenor.network.SwordRainPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class SyneNorNeoForgeClientMod {
    static {
        // Runs once, when this outer class is first initialized, for example by a call to
        // registerClientPayloads. The nested subscriber classes are separate classes in Java, so
        // loading them does not run this block by itself. Config is loaded from the NeoForge
        // config directory before geometry is initialized.
        SyneNorConfig.loadClient(FMLPaths.CONFIGDIR.get());
        SyneNorGeometry.initialize();
    }

    /**
     * Each entry binds a payload ID and its codec to a handler. ctx.enqueueWork hands the receiver
     * call to the client's main thread, which also runs the tick and render handlers below, so
     * receivers update the static feature state on the same thread that reads it.
     */
    public static void registerClientPayloads(PayloadRegistrar registrar) {
        registrar.playToClient(DrillWindPayload.ID, DrillWindPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> DrillWindRenderer.receive(payload)));

        registrar.playToClient(SpatialAuraPayload.ID, SpatialAuraPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> SpatialAuraRenderer.receive(payload)));

        // One cannon pressure payload feeds two receivers: the pressure visuals and the debris
        // renderer both get the same instance.
        registrar.playToClient(CannonPressurePayload.ID, CannonPressurePayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    CannonPressureRenderer.receive(payload);
                    ImpactDebrisRenderer.receive(payload);
                }));

        registrar.playToClient(SingularityThreadsPayload.ID, SingularityThreadsPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> SingularityThreadRenderer.receive(payload)));

        registrar.playToClient(ImpactFxPayload.ID, ImpactFxPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    // These are two separate ifs, not else-if. A black-hole impact also starts the
                    // supernova soundscape, and a gravity-core impact also starts the earth-drill
                    // soundscape. For example, a TYPE_BLACK_HOLE payload at (10, 64, -3) starts
                    // SupernovaSoundscape at Vec3(10, 64, -3) and then still reaches all three
                    // receivers below. Any other type reaches only those three.
                    if (payload.fxType() == ImpactFxPayload.TYPE_BLACK_HOLE) {
                        SupernovaSoundscape.start(new Vec3(payload.x(), payload.y(), payload.z()));
                    }
                    if (payload.fxType() == ImpactFxPayload.TYPE_GRAVITY_CORE) {
                        EarthDrillSoundscape.start(new Vec3(payload.x(), payload.y(), payload.z()));
                    }
                    SupernovaAccretionRenderer.receive(payload);
                    ImpactDebrisRenderer.receive(payload);
                    // Post effects get the raw impact position plus the type, the duration in
                    // ticks and the intensity, instead of a Vec3 or the payload itself.
                    SyneNorPostFxManager.triggerImpact(
                            payload.x(), payload.y(), payload.z(),
                            payload.fxType(), payload.durationTicks(), payload.intensity());
                }));

        // Cinematic events go to the shared cinematic engine rather than to a single renderer.
        registrar.playToClient(CinematicFxPayload.ID, CinematicFxPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> SyneNorCinematicEngine.onCinematicEvent(payload)));

        registrar.playToClient(AtomicFxPayload.ID, AtomicFxPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> AtomicRenderer.receive(payload)));

        registrar.playToClient(FugaFxPayload.ID, FugaFxPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> FugaRenderer.receive(payload)));

        registrar.playToClient(SilentGatePayload.ID, SilentGatePayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> SilentGateRenderer.receive(payload)));

        registrar.playToClient(SwordRainPayload.ID, SwordRainPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> SwordRainRenderer.receive(payload)));

        registrar.playToClient(BlueRedPayload.ID, BlueRedPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> BlueRedRenderer.receive(payload)));

        // Dominion state arrives as a whole-state payload and is handed to the renderer, which
        // also draws the dominion HUD and is ticked and reset below.
        registrar.playToClient(BlockDominionStatePayload.ID, BlockDominionStatePayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> BlockDominionRenderer.receive(payload)));
    }

    /**
     * Subscribed on the mod bus for the client dist only, so these registration callbacks fire
     * during client startup and never on a dedicated server.
     */
    @EventBusSubscriber(modid = "synenor", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModBusEvents {
        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            // Registering the mapping makes it known to the game's key settings. The tick handler
            // below calls SkillWheelScreen.handleKeyInput on every client tick.
            event.register(SkillWheelScreen.OPEN);
        }

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // Each entity type from the common mod class is paired with a renderer constructor
            // reference, which the game calls with a renderer context when it builds its entity
            // renderers.
            event.registerEntityRenderer(SyneNorMod.ARCANE_ORB_ENTITY_TYPE, ArcaneOrbEntityRenderer::new);
            event.registerEntityRenderer(SyneNorMod.STONE_CANNON_ENTITY_TYPE, StoneCannonEntityRenderer::new);
            event.registerEntityRenderer(SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE, DominionBlockEntityRenderer::new);
        }

        @SubscribeEvent
        public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
            // The cast turns the lambda into a single-method reload listener, so it runs on every
            // client resource reload. It reloads the general post-effect shaders first and then
            // the atomic post effect.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                SyneNorPostFxManager.reloadShaders();
                AtomicPostFx.reload();
            });
        }

        @SubscribeEvent
        public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
            // The extension is registered only for the GOD_WAND item. The renderer is built on the
            // first getCustomRenderer call rather than during this event, which defers the
            // Minecraft.getInstance() dispatcher and model lookups until rendering asks for it.
            event.registerItem(new IClientItemExtensions() {
                // Stays null until the first getCustomRenderer call; after that the same instance
                // is returned on every call.
                private BlockEntityWithoutLevelRenderer customRenderer;

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    if (customRenderer == null) {
                        customRenderer = new BlockEntityWithoutLevelRenderer(
                                Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                                Minecraft.getInstance().getEntityModels()
                        ) {
                            // Created once per wrapper renderer. renderByItem never calls super,
                            // so the default block-entity item drawing never runs for this item
                            // and all drawing is delegated to this renderer.
                            private final SyneNorItemRenderer itemRenderer = new SyneNorItemRenderer();

                            @Override
                            public void renderByItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
                                                     MultiBufferSource vertexConsumers, int light, int overlay) {
                                itemRenderer.render(stack, mode, matrices, vertexConsumers, light, overlay);
                            }
                        };
                    }
                    return customRenderer;
                }
            }, SyneNorNeoForgeMod.GOD_WAND.get());
        }
    }

    /**
     * Subscribed on the game bus for the client dist. It handles per-frame world and GUI drawing,
     * per-tick updates and logout cleanup.
     */
    @EventBusSubscriber(modid = "synenor", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static class GameBusEvents {
        @SubscribeEvent
        public static void onRenderLevelStage(RenderLevelStageEvent event) {
            // This event fires for many stages each frame. Only these two stages are handled, and
            // every other stage is ignored.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                PoseStack matrices = event.getPoseStack();
                Camera camera = event.getCamera();
                // The fraction of the way between the last game tick and the next one. It is read
                // once, so every renderer in this stage interpolates with the same value.
                float tickDelta = event.getPartialTick().getGameTimeDeltaPartialTick(false);
                // The renderers run in this fixed order on the same pose stack and camera.
                // deferFlush is called last, with this stage's model-view matrix; a renderer moved
                // below it would run after the flush call.
                CannonPressureRenderer.render(matrices, camera, tickDelta);
                DrillWindRenderer.render(matrices, camera, tickDelta);
                ImpactDebrisRenderer.render(matrices, camera, tickDelta);
                SingularityThreadRenderer.render(matrices, camera, tickDelta);
                SpatialAuraRenderer.render(matrices, camera, tickDelta);
                StoneCannonChargeRenderer.render(matrices, camera, tickDelta);
                ArcaneOrbChargeRenderer.render(matrices, camera, tickDelta);
                SupernovaAccretionRenderer.render(matrices, camera, tickDelta);
                AtomicRenderer.render(matrices, camera, tickDelta);
                FugaRenderer.render(matrices, camera, tickDelta);
                SilentGateRenderer.render(matrices, camera, tickDelta);
                SwordRainRenderer.render(matrices, camera, tickDelta);
                BlueRedRenderer.render(matrices, camera, tickDelta);
                // renderOverlay takes no matrices or camera, and it is called right after
                // BlueRedRenderer.render in the same stage.
                BlueRedRenderer.renderOverlay();
                BlockDominionRenderer.render(matrices, camera, tickDelta);
                SyneNorGeometry.deferFlush(event.getModelViewMatrix());
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                float tickDelta = event.getPartialTick().getGameTimeDeltaPartialTick(false);
                SyneNorPostFxManager.onWorldRender(
                        event.getModelViewMatrix(),
                        event.getProjectionMatrix(),
                        tickDelta
                );
            }
        }

        @SubscribeEvent
        public static void onRenderGuiLayer(RenderGuiLayerEvent.Post event) {
            // The Post event fires after a GUI layer has been drawn. Matching on the camera
            // overlays layer draws these cinematics and HUDs once per frame, after that layer. The
            // cinematics get the whole partial-tick tracker, while BlueRedHud gets only the float
            // value.
            if (VanillaGuiLayers.CAMERA_OVERLAYS.equals(event.getName())) {
                CustomImpactFrameOverlay.render(event.getGuiGraphics(), event.getPartialTick());
                AtomicCinematic.render(event.getGuiGraphics(), event.getPartialTick());
                FugaCinematic.render(event.getGuiGraphics(), event.getPartialTick());
                SilentGateCinematic.render(event.getGuiGraphics(), event.getPartialTick());
                SwordRainCinematic.render(event.getGuiGraphics(), event.getPartialTick());
                BlueRedHud.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
                BlockDominionRenderer.renderHud(event.getGuiGraphics());
            }
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft client = Minecraft.getInstance();

            SkillWheelScreen.handleKeyInput(client);
            AtomicRenderer.tick(client);
            FugaRenderer.tick(client);
            SilentGateRenderer.tick(client);
            SwordRainRenderer.tick(client);
            FugaCinematic.tick(client);
            SilentGateCinematic.tick(client);
            SwordRainCinematic.tick(client);
            BlueRedInput.tick(client);
            BlueRedRenderer.tick(client);
            BlockDominionInput.tick(client);
            BlockDominionRenderer.tick(client);
            PurpleCinematic.tick(client);
            SupernovaAccretionRenderer.tickCharge(client);
            StoneCannonWindSound.update(client);
            EarthDrillSoundscape.tick(client);
            SyneNorItemRenderer.tick(client);

            // The shared post-effect, cinematic and impact-frame managers advance only after all
            // the per-feature ticks above.
            SyneNorPostFxManager.onClientTick();
            SyneNorCinematicEngine.onClientTick();
            CustomImpactFrameOverlay.onClientTick();
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            SyneNorGeometry.reset();
            AtomicRenderer.reset();
            FugaRenderer.reset();
            SilentGateRenderer.reset();
            SwordRainRenderer.reset();
            FugaCinematic.reset();
            SilentGateCinematic.reset();
            SwordRainCinematic.reset();
            BlueRedInput.reset();
            BlueRedRenderer.reset();
            BlockDominionInput.reset();
            BlockDominionRenderer.reset();
            PurpleCinematic.reset();
            DrillWindRenderer.reset();
            CannonPressureRenderer.reset();
            SingularityThreadRenderer.reset();
            SpatialAuraRenderer.reset();
            StoneCannonWindSound.reset();
            EarthDrillSoundscape.reset();
            SupernovaAccretionRenderer.reset();
            ImpactDebrisRenderer.reset();
            SyneNorPostFxManager.reset();
            SyneNorCinematicEngine.reset();
            CustomImpactFrameOverlay.reset();
        }
    }
}
