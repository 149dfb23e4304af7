/*
 * On client start, registers renderers for the wand item and two entity types, then connects
 * server payloads to client-side effect handlers, world-render and HUD hooks, per-tick updates and
 * cleanup. Each payload receiver passes its work to client().execute, so the handlers run on the
 * client's main thread. Drill wind and spatial aura state is cleared on disconnect.
 * Post-processing, cinematic and impact-frame state is advanced at the end of every client tick
 * and reset when the client stops.
 */
package net.synenor.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.synenor.SyneNorMod;
import net.synenor.client.render.SyneNorItemRenderer;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.DrillWindPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.network.SpatialAuraPayload;

public class SyneNorClientMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        BuiltinItemRendererRegistry.INSTANCE.register(SyneNorMod.GOD_WAND_ITEM, new SyneNorItemRenderer());
        EntityRendererRegistry.register(SyneNorMod.ARCANE_ORB_ENTITY_TYPE, ArcaneOrbEntityRenderer::new);
        EntityRendererRegistry.register(SyneNorMod.STONE_CANNON_ENTITY_TYPE, StoneCannonEntityRenderer::new);

        // Drill wind follows a receive, render, reset cycle: payloads update the renderer's state,
        // each frame draws it after translucent geometry, and a disconnect clears it for the next
        // session.
        ClientPlayNetworking.registerGlobalReceiver(DrillWindPayload.ID, (payload, context) -> context.client().execute(() -> DrillWindRenderer.receive(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> DrillWindRenderer.reset());
        WorldRenderEvents.AFTER_TRANSLUCENT.register(DrillWindRenderer::render);

        // 空间伞网络接收与渲染注册
        ClientPlayNetworking.registerGlobalReceiver(SpatialAuraPayload.ID, (payload, context) -> context.client().execute(() -> SpatialAuraRenderer.receive(payload)));
        WorldRenderEvents.AFTER_TRANSLUCENT.register(SpatialAuraRenderer::render);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> SpatialAuraRenderer.reset());

		// === 星尘法杖：后处理与 HUD 系统注册 ===
		ClientPlayNetworking.registerGlobalReceiver(ImpactFxPayload.ID, (payload, context) -> {
			context.client().execute(() -> {
				// Every impact payload reaches the post-fx manager, and type 3 also triggers the
				// impact frame overlay.
				SyneNorPostFxManager.triggerImpact(payload.x(), payload.y(), payload.z(), payload.type(), payload.durationTicks(), payload.intensity());
				if (payload.type() == 3) {
					CustomImpactFrameOverlay.trigger();
				}
			});
		});

		// 接收大招演出指令
		ClientPlayNetworking.registerGlobalReceiver(CinematicFxPayload.ID, (payload, context) -> {
			context.client().execute(() -> SyneNorCinematicEngine.onCinematicEvent(payload));
		});

		// HUD listeners run in registration order, so the reticle is drawn after, and therefore
		// over, the impact frame overlay.
		HudRenderCallback.EVENT.register(CustomImpactFrameOverlay::render);
		HudRenderCallback.EVENT.register(SupernovaReticleOverlay::render);
		// These AFTER_TRANSLUCENT hooks run after the drill wind and aura renderers registered
		// above.
		WorldRenderEvents.AFTER_TRANSLUCENT.register(StoneCannonChargeRenderer::render);
		WorldRenderEvents.AFTER_TRANSLUCENT.register(SyneNorPostFxManager::onWorldRender);

		// Client tick updates and shutdown cleanup for post-processing and cinematic states
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Post-fx, cinematic and impact-frame updates advance once per client tick in this
			// fixed order.
			SyneNorPostFxManager.onClientTick();
			SyneNorCinematicEngine.onClientTick();
			CustomImpactFrameOverlay.onClientTick();
		});
		// These three systems are reset only when the client stops, not on disconnect like drill
		// wind and aura.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			SyneNorPostFxManager.reset();
			SyneNorCinematicEngine.reset();
			CustomImpactFrameOverlay.reset();
		});
	}
}
