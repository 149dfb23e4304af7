/*
 * Wires the mod's client side into Forge: init loads the client config, installs a config screen
 * factory and subscribes two handler classes. One class is on the mod bus and handles one-time
 * registration of key mappings, entity renderers, reload listeners and GUI overlays. The other is
 * on the game bus and handles per-frame and per-tick work. The cinematics, renderers and input
 * classes it calls hold static state that these handlers advance at the end of each client tick,
 * draw at fixed level-render stages, query to hide vanilla overlays and the hand, and clear
 * together on logout.
 */
package net.synenor.forge.client;

import com.mojang.blaze3d.systems.RenderSystem;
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
import net.synenor.client.BlueRedShader;
import net.synenor.client.CannonPressureRenderer;
import net.synenor.client.ClientServerConfig;
import net.synenor.client.CustomImpactFrameOverlay;
import net.synenor.client.DominionBlockEntityRenderer;
import net.synenor.client.DominionPostFx;
import net.synenor.client.DominionShader;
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
import net.synenor.client.SkillCooldownClient;
import net.synenor.client.SkillWheelScreen;
import net.synenor.client.SpatialAuraRenderer;
import net.synenor.client.StoneCannonChargeRenderer;
import net.synenor.client.StoneCannonEntityRenderer;
import net.synenor.client.StoneCannonWindSound;
import net.synenor.client.SupernovaAccretionRenderer;
import net.synenor.client.SwordRainCinematic;
import net.synenor.client.SwordRainRenderer;
import net.synenor.client.gui.SyneNorConfigScreen;
import net.synenor.client.render.SyneNorItemRenderer;
import net.synenor.config.SyneNorConfig;
import net.synenor.forge.SyneNorForgeMod;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** Forge: client config, GUI, and client event handlers wired to the bus. */
public class SyneNorForgeClientMod {

    /**
     * The handler classes are registered only after the client config is loaded and the screen
     * factory is installed; the factory builds a new SyneNorConfigScreen, with the given screen as
     * its parent, each time it is asked for one.
     */
    public static void init(final IEventBus modBus) {
        // Load client config early
        SyneNorConfig.loadClient(FMLPaths.CONFIGDIR.get());

        // Register config screen
        ModLoadingContext.get().registerExtensionPoint(
            ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory(
                (mc, parent) -> new SyneNorConfigScreen(parent)
            )
        );

        // ModBusEvents receives the registration events that Forge posts on the mod bus, while
        // GameBusEvents goes on MinecraftForge.EVENT_BUS for frame, tick and logout events;
        // swapping the two would leave the handlers uncalled.
        modBus.register(ModBusEvents.class);
        MinecraftForge.EVENT_BUS.register(GameBusEvents.class);
    }

    public static class ModBusEvents {

        @SubscribeEvent
        public static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
            // SkillWheelScreen.handleKeyInput polls these four mappings once per client tick.
            event.register(SkillWheelScreen.OPEN);
            event.register(SkillWheelScreen.OPEN_CONFIG);
            event.register(SkillWheelScreen.NEXT_SKILL);
            event.register(SkillWheelScreen.PREV_SKILL);
        }

        /**
         * The shared static fields are filled here, before any renderer is constructed, so common
         * code reading SyneNorMod's entity types sees the Forge registry objects; calling .get()
         * needs populated registries, which this event follows.
         */
        @SubscribeEvent
        public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
            // Assign deferred registry objects to SyneNorMod static fields.
            SyneNorMod.ARCANE_ORB_ENTITY_TYPE   = SyneNorForgeMod.ARCANE_ORB.get();
            SyneNorMod.STONE_CANNON_ENTITY_TYPE = SyneNorForgeMod.STONE_CANNON.get();
            SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE = SyneNorForgeMod.DOMINION_BLOCK.get();

            // Each entity type is bound to its renderer constructor, which the game invokes later
            // with a renderer context.
            event.registerEntityRenderer(SyneNorForgeMod.ARCANE_ORB.get(),
                ArcaneOrbEntityRenderer::new);
            event.registerEntityRenderer(SyneNorForgeMod.STONE_CANNON.get(),
                StoneCannonEntityRenderer::new);
            event.registerEntityRenderer(SyneNorForgeMod.DOMINION_BLOCK.get(),
                DominionBlockEntityRenderer::new);
        }

        @SubscribeEvent
        public static void onRegisterClientReloadListeners(
                RegisterClientReloadListenersEvent event) {
            // Runs on every client resource reload, so shader-backed effects rebuild from the
            // current resources; DominionPostFx is closed here while the others are reloaded.
            event.registerReloadListener((ResourceManagerReloadListener)
                (resourceManager) -> {
                    SyneNorPostFxManager.reloadShaders();
                    AtomicPostFx.reload();
                    DominionPostFx.close();
                    BlueRedShader.reload();
                    DominionShader.reload();
                });
        }

        @SubscribeEvent
        public static void onRegisterGuiOverlays(final RegisterGuiOverlaysEvent event) {
            // Cooldowns share the atomic_cinematic overlay, so they draw whenever that overlay
            // runs, not only while the Atomic cinematic is active; registerAboveAll places these
            // layers above the vanilla ones.
            event.registerAboveAll("atomic_cinematic",
                (gui, graphics, partialTick, width, height) -> {
                    AtomicCinematic.render(graphics, partialTick);
                    SkillCooldownClient.render(graphics);
                });

            event.registerAboveAll("fuga_cinematic",
                (gui, graphics, partialTick, width, height) ->
                    FugaCinematic.render(graphics, partialTick));

            event.registerAboveAll("silent_gate_cinematic",
                (gui, graphics, partialTick, width, height) ->
                    SilentGateCinematic.render(graphics, partialTick));

            event.registerAboveAll("sword_rain_cinematic",
                (gui, graphics, partialTick, width, height) ->
                    SwordRainCinematic.render(graphics, partialTick));

            event.registerAboveAll("blue_red_hud",
                (gui, graphics, partialTick, width, height) ->
                    BlueRedHud.render(graphics, partialTick));

            event.registerAboveAll("block_dominion_hud",
                (gui, graphics, partialTick, width, height) ->
                    BlockDominionRenderer.renderHud(graphics));

            // The impact frame sits directly above the vanilla vignette rather than above all, so
            // later vanilla HUD layers draw over it.
            event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(),
                "impact_frame",
                (gui, guiGraphics, partialTick, screenWidth, screenHeight) ->
                    CustomImpactFrameOverlay.render(guiGraphics, partialTick));
        }
    }

    /**
     * These handlers only call into static state held by the cinematic, renderer and input
     * classes; they keep none of their own.
     */
    public static class GameBusEvents {
        @SubscribeEvent
        public static void onGuiOverlay(final RenderGuiOverlayEvent.Pre event) {
            // PurpleCinematic counts as a cutscene here even though no overlay for it is
            // registered above; any one active cinematic is enough.
            boolean cutscene = AtomicCinematic.active() || FugaCinematic.active()
                    || SilentGateCinematic.active()
                    || SwordRainCinematic.active()
                    || PurpleCinematic.active();
            // During cutscenes only this mod's own overlays are drawn
            if (cutscene && !event.getOverlay().id().m_135827_().equals("synenor")) {
                // Cancelling the Pre event skips only this overlay for this frame; the check
                // repeats for every overlay on every frame.
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onRenderHand(final RenderHandEvent event) {
            // SwordRainCinematic is not tested through active() here but through hidesHand(), so
            // it decides separately when to hide the hand; either condition alone cancels the
            // event.
            if (AtomicCinematic.active() || FugaCinematic.active()
                    || SilentGateCinematic.active()
                    || PurpleCinematic.active()) {
                event.setCanceled(true);
            }

            if (SwordRainCinematic.hidesHand()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onRenderLevelStage(final RenderLevelStageEvent event) {
            // Dominion blocks are drawn after entities.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                BlockDominionRenderer.renderBlocks(
                    event.getPoseStack(),
                    event.getCamera(),
                    Minecraft.m_91087_().m_91269_().m_110104_(),
                    event.getPartialTick());
                // Returning here ends the handler once the Dominion blocks are drawn; the later
                // branches test for other stages only.
                return;
            }
            // All world-space effects draw at this stage, after translucent geometry; the order of
            // the calls below is their draw order.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                PoseStack   matrices    = event.getPoseStack();
                Camera      camera      = event.getCamera();
                float       tickDelta   = event.getPartialTick();
                AtomicRenderer.render(matrices, camera, tickDelta);
                // When a deferForShaderPack call returns true, the direct render of that effect is
                // skipped; when it returns false, the effect draws in this pass.
                if (!FugaRenderer.deferForShaderPack(matrices, camera, tickDelta)) {
                    FugaRenderer.render(matrices, camera, tickDelta);
                }
                if (!SilentGateRenderer.deferForShaderPack(matrices, camera, tickDelta)) {
                    SilentGateRenderer.render(matrices, camera, tickDelta);
                }
                if (!SwordRainRenderer.deferForShaderPack(matrices, camera, tickDelta)) {
                    SwordRainRenderer.render(matrices, camera, tickDelta);
                }
                if (!BlockDominionRenderer.deferForShaderPack(matrices, camera, tickDelta)) {
                    BlockDominionRenderer.renderVolumetric(matrices, camera, tickDelta);
                }

                // BlueRed's deferral is always called first, with copies of the current model-view
                // and projection matrices, so later changes to those matrices in this pass do not
                // alter the ones it was given; shaderPackDeferred then reports which path was
                // taken.
                BlueRedRenderer.deferForShaderPack(
                    matrices,
                    new Matrix4f(RenderSystem.getModelViewMatrix()),
                    new Matrix4f(event.getProjectionMatrix()),
                    camera,
                    tickDelta);
                if (!BlueRedRenderer.shaderPackDeferred()) {
                    // Depth testing with LEQUAL is set through raw GL before the direct draw, so
                    // fragments at equal depth still pass; this GL state is not restored for the
                    // renderers that follow.
                    GL11.glEnable(GL11.GL_DEPTH_TEST);
                    GL11.glDepthFunc(GL11.GL_LEQUAL);
                    BlueRedRenderer.render(matrices, camera, tickDelta);
                }

                // Capture the backdrop for the Atomic Cannon's post-FX before
                // the remaining effect renderers draw.
                AtomicPostFx.capture(
                    matrices.m_85850_().m_252922_(),
                    event.getProjectionMatrix(),
                    tickDelta);

                // These effects draw after the Atomic backdrop capture, so they are not part of
                // it.
                CannonPressureRenderer.render(matrices, camera, tickDelta);
                DrillWindRenderer.render(matrices, camera, tickDelta);
                ImpactDebrisRenderer.render(matrices, camera, tickDelta);
                SingularityThreadRenderer.render(matrices, camera, tickDelta);
                SpatialAuraRenderer.render(matrices, camera, tickDelta);
                StoneCannonChargeRenderer.render(matrices, camera, tickDelta);
                ArcaneOrbChargeRenderer.render(matrices, camera, tickDelta);
                SupernovaAccretionRenderer.render(matrices, camera, tickDelta);
                // The post-FX manager runs last in this stage, after every effect above has drawn,
                // and gets the current pose matrix with the event's projection.
                SyneNorPostFxManager.onWorldRender(
                    matrices.m_85850_().m_252922_(),
                    event.getProjectionMatrix(),
                    tickDelta);
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
                    && !BlueRedRenderer.shaderPackDeferred()) {
                BlueRedRenderer.renderOverlay();
            }
        }

        @SubscribeEvent
        public static void onClientTick(final TickEvent.ClientTickEvent event) {
            // The client tick event fires in both START and END phases; returning on START runs
            // these updates once per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }

            // In this order, renderers advance before the matching cinematics, input advances
            // before its renderer for BlueRed and BlockDominion, and the shared post-FX, cinematic
            // engine and impact frame advance last.
            Minecraft client = Minecraft.m_91087_();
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
            SkillCooldownClient.tick(client);
            // The skill wheel's key mappings registered above are polled here once per tick rather
            // than through an input event.
            SkillWheelScreen.handleKeyInput(client);
            SupernovaAccretionRenderer.tickCharge(client);
            StoneCannonWindSound.update(client);
            EarthDrillSoundscape.tick(client);
            SyneNorItemRenderer.tick(client);
            SyneNorPostFxManager.onClientTick();
            SyneNorCinematicEngine.onClientTick();
            CustomImpactFrameOverlay.onClientTick();
        }

        @SubscribeEvent
        public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears the static state of each effect, input and cinematic class on logout, so the
            // next session starts from reset values; ClientServerConfig is cleared with them.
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
            ClientServerConfig.reset();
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
