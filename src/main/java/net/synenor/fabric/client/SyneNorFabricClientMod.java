/*
 * Connects the mod's client side to Fabric once, at client start. It loads the client config and
 * sets up SyneNorGeometry before any hook is registered. It then registers the wand item model
 * codec, a resource reload hook for post-processing shaders, key mappings, entity renderers,
 * payload receivers, and world-render, block-outline, HUD, tick and shutdown hooks. Payloads from
 * the server are passed to the feature classes. Those classes keep their own state, which the
 * world-render and HUD hooks draw each frame and the tick hook advances once per client tick. The
 * disconnect and client-stopping hooks clear that state through each class's reset. This class
 * holds no state of its own.
 */
package net.synenor.fabric.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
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
import net.synenor.client.ClientServerConfig;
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
import net.synenor.client.SkillCooldownClient;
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
import net.synenor.client.render.SyneNorItemModel;
import net.synenor.client.render.SyneNorItemRenderer;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.AtomicFxPayload;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.network.BlueRedPayload;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.DrillWindPayload;
import net.synenor.network.FugaFxPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.network.ServerConfigSyncPayload;
import net.synenor.network.SilentGatePayload;
import net.synenor.network.SingularityThreadsPayload;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.network.SpatialAuraPayload;
import net.synenor.network.SwordRainPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

/**
 * Fabric finds this class as a client initializer and calls onInitializeClient once. Every hook
 * below is registered from that single call.
 */
public class SyneNorFabricClientMod implements ClientModInitializer {
    /**
     * All registration happens inside this method. A feature class only takes part in a hook if it
     * is named in that hook's list below.
     */
    @Override
    public void onInitializeClient() {
        // Load client config
        SyneNorConfig.loadClient(FabricLoader.getInstance().getConfigDir());
        // Geometry is set up here, before the world-render hook is registered, because that hook
        // finishes every frame with SyneNorGeometry.deferFlush. The disconnect and stopping hooks
        // clear it again with SyneNorGeometry.reset.
        SyneNorGeometry.initialize();

        // Item model: register the synenor:wand model codec
        ItemModels.ID_MAPPER.put(
                Identifier.fromNamespaceAndPath("synenor", "wand"),
                SyneNorItemModel.Unbaked.CODEC);

        // Fabric runs a SimpleSynchronousResourceReloadListener in the apply stage of each client
        // resource reload. The shader-backed effects are therefore rebuilt from whatever resource
        // packs are active after the reload.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public Identifier getFabricId() {
                        // Fabric uses this identifier to tell this listener apart from other
                        // reload listeners, so it must stay unique.
                        return Identifier.fromNamespaceAndPath("synenor", "post_effects");
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager resourceManager) {
                        // The general post-processing shaders reload first and the atomic effect's
                        // own post-processing reloads second. Both run on every reload.
                        SyneNorPostFxManager.reloadShaders();
                        AtomicPostFx.reload();
                    }
                }
        );

        // Keybinds
        KeyMappingHelper.registerKeyMapping(SkillWheelScreen.OPEN);
        // All four mappings live on SkillWheelScreen. Its handleKeyInput reads them at the start
        // of every client tick.
        KeyMappingHelper.registerKeyMapping(SkillWheelScreen.OPEN_CONFIG);
        KeyMappingHelper.registerKeyMapping(SkillWheelScreen.NEXT_SKILL);
        KeyMappingHelper.registerKeyMapping(SkillWheelScreen.PREV_SKILL);

        // Entity renderers
        EntityRendererRegistry.register(SyneNorMod.ARCANE_ORB_ENTITY_TYPE, ArcaneOrbEntityRenderer::new);
        // Each entity type defined in SyneNorMod is paired with a renderer constructor. The game
        // builds the renderer instances, so these classes are never created here.
        EntityRendererRegistry.register(SyneNorMod.STONE_CANNON_ENTITY_TYPE, StoneCannonEntityRenderer::new);
        EntityRendererRegistry.register(SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE, DominionBlockEntityRenderer::new);

        // Network receivers
        ClientPlayNetworking.registerGlobalReceiver(DrillWindPayload.ID,
                (payload, context) -> context.client().execute(() -> DrillWindRenderer.receive(payload)));
        // Each receiver calls context.client().execute, which runs the update on the client's main
        // thread. That is the same thread that runs the tick and render hooks below, so the
        // feature classes are only updated from that thread.
        ClientPlayNetworking.registerGlobalReceiver(SkillCooldownPayload.ID,
                (payload, context) -> context.client().execute(() -> SkillCooldownClient.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(AtomicFxPayload.ID,
                (payload, context) -> context.client().execute(() -> AtomicRenderer.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(FugaFxPayload.ID,
                (payload, context) -> context.client().execute(() -> FugaRenderer.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SilentGatePayload.ID,
                (payload, context) -> context.client().execute(() -> SilentGateRenderer.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SwordRainPayload.ID,
                (payload, context) -> context.client().execute(() -> SwordRainRenderer.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(BlueRedPayload.ID,
                (payload, context) -> context.client().execute(() -> BlueRedRenderer.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(BlockDominionStatePayload.ID,
                (payload, context) -> context.client().execute(() -> BlockDominionRenderer.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(ServerConfigSyncPayload.ID,
                (payload, context) -> context.client().execute(() -> ClientServerConfig.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SpatialAuraPayload.ID,
                (payload, context) -> context.client().execute(() -> SpatialAuraRenderer.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(CannonPressurePayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    // One cannon-pressure payload feeds two consumers. The pressure renderer gets
                    // it first and the impact-debris renderer second.
                    CannonPressureRenderer.receive(payload);
                    ImpactDebrisRenderer.receive(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(SingularityThreadsPayload.ID,
                (payload, context) -> context.client().execute(() -> SingularityThreadRenderer.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(ImpactFxPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    // Only fxType 4 or 6 starts a positional soundscape, placed at the payload's
                    // coordinates. Every impact type, 4 and 6 included, still reaches the
                    // accretion renderer, the debris renderer and the post-processing trigger
                    // below. An fxType of 5 starts no sound but still triggers all three.
                    if (payload.fxType() == ImpactFxPayload.TYPE_BLACK_HOLE) {
                        SupernovaSoundscape.start(new Vec3(payload.x(), payload.y(), payload.z()));
                    }
                    if (payload.fxType() == ImpactFxPayload.TYPE_GRAVITY_CORE) {
                        EarthDrillSoundscape.start(new Vec3(payload.x(), payload.y(), payload.z()));
                    }
                    SupernovaAccretionRenderer.receive(payload);
                    ImpactDebrisRenderer.receive(payload);
                    // The coordinates, fxType, duration in ticks and intensity are passed on
                    // unchanged from the payload. Any scaling of them happens inside
                    // SyneNorPostFxManager.
                    SyneNorPostFxManager.triggerImpact(payload.x(), payload.y(), payload.z(),
                            payload.fxType(), payload.durationTicks(), payload.intensity());
                }));
        // Cinematic events skip the individual renderers entirely. SyneNorCinematicEngine decides
        // what to play, and its state is advanced by onClientTick in the tick hook.
        ClientPlayNetworking.registerGlobalReceiver(CinematicFxPayload.ID,
                (payload, context) -> context.client().execute(() ->
                        SyneNorCinematicEngine.onCinematicEvent(payload)));

        // World rendering
        LevelRenderEvents.END_MAIN.register(context -> {
            // END_MAIN fires every frame after the main level geometry is drawn. Every renderer
            // here shares the same pose stack, camera and partial tick.
            PoseStack matrices = context.poseStack();
            Camera camera = context.gameRenderer().mainCamera();
            // worldPartialTicks is the fraction of the current game tick that has elapsed, from 0
            // to 1. Renderers use it to place moving effects between their last two tick
            // positions.
            float tickDelta = context.levelState().worldPartialTicks;

            // Draw order within this pass follows call order. The closing
            // SyneNorGeometry.deferFlush must stay after every render call so that anything
            // deferred before it is submitted in the same frame.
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
            // renderOverlay takes no pose stack, camera or partial tick. It is called right after
            // BlueRedRenderer.render in the same frame.
            BlueRedRenderer.renderOverlay();
            BlockDominionRenderer.render(matrices, camera, tickDelta);

            // Flush deferred geometry with the camera's view rotation.
            SyneNorGeometry.deferFlush(context.levelState().cameraRenderState.viewRotationMatrix);
        });

        // Hide the block outline while a held wand is in skill mode 3.
        LevelRenderEvents.BEFORE_BLOCK_OUTLINE.register((context, hitResult) -> {
            // Returning false from BEFORE_BLOCK_OUTLINE cancels the outline that the game would
            // otherwise draw for the targeted block.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null) {
                // Check main hand then off hand — the wand can be active in either slot
                net.minecraft.world.item.ItemStack main = mc.player.getMainHandItem();
                net.minecraft.world.item.ItemStack off  = mc.player.getOffhandItem();
                // The main hand takes precedence over the off hand. If the main hand holds a wand
                // in mode 1 and the off hand holds one in mode 3, only mode 1 is checked, so the
                // outline stays visible.
                net.minecraft.world.item.ItemStack wand =
                        main.getItem() instanceof net.synenor.item.SyneNorItem ? main :
                        off.getItem()  instanceof net.synenor.item.SyneNorItem ? off  : null;
                if (wand != null && net.synenor.item.SyneNorItem.getSkillMode(wand) == net.synenor.item.SyneNorItem.MODE_SUPERNOVA) {
                    return false; // cancel outline in skill mode 3
                }
            }
            // True keeps the outline. This is also the result when no player exists yet or when
            // neither hand holds a wand.
            return true;
        });

        // HUD overlays
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("synenor", "impact"),
                CustomImpactFrameOverlay::render);
        // addLast appends each element after the vanilla HUD and after the elements added before
        // it. The impact overlay is therefore drawn first and the block_dominion HUD last, on top.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("synenor", "atomic"),
                AtomicCinematic::render);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("synenor", "fuga"),
                FugaCinematic::render);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("synenor", "silent_gate"),
                SilentGateCinematic::render);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("synenor", "sword_rain"),
                SwordRainCinematic::render);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("synenor", "cooldown"),
                (gfx, td) -> SkillCooldownClient.render(gfx));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("synenor", "blue_red"),
                (gfx, td) -> BlueRedHud.render(gfx, td.getGameTimeDeltaPartialTick(false)));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("synenor", "block_dominion"),
                (gfx, td) -> BlockDominionRenderer.renderHud(gfx));

        // Client tick
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Key input is read first, so a skill change from this tick is visible to every
            // renderer and input class that ticks after it.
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
            SkillCooldownClient.tick(client);
            // For the accretion renderer only the charge state advances here. Its impact effect
            // starts from ImpactFxPayload, and its drawing happens in the world-render hook.
            SupernovaAccretionRenderer.tickCharge(client);
            StoneCannonWindSound.update(client);
            EarthDrillSoundscape.tick(client);
            SyneNorItemRenderer.tick(client);
            // The post-processing manager, the cinematic engine and the impact-frame overlay tick
            // last, after every feature class has updated for this tick.
            SyneNorPostFxManager.onClientTick();
            SyneNorCinematicEngine.onClientTick();
            CustomImpactFrameOverlay.onClientTick();
        });

        // Cleanup on disconnect
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Leaving a server clears every feature's effects, input state and the config received
            // through ServerConfigSyncPayload. Nothing from one session is then shown or used in
            // the next world.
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
        });

        // Runs as the client shuts down and resets the listed classes the same way the disconnect
        // hook does, including geometry, post-processing and cinematics.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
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
            ClientServerConfig.reset();
            BlockDominionRenderer.reset();
            PurpleCinematic.reset();
            StoneCannonWindSound.reset();
            EarthDrillSoundscape.reset();
            SupernovaAccretionRenderer.reset();
            ImpactDebrisRenderer.reset();
            SyneNorPostFxManager.reset();
            SyneNorCinematicEngine.reset();
            CustomImpactFrameOverlay.reset();
        });
    }
}
