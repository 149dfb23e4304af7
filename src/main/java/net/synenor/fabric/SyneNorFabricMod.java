/*
 * Connects the wand mod to a Fabric server. At startup it runs the one-time registration: config,
 * three projectile entity types, the wand item, the network payload types and their receivers, and
 * a creative tab. After that it hooks server, level, player and connection events so the skill
 * managers can advance and clean up. The managers hold runtime state per player and per level.
 * Join, disconnect, death, respawn and dimension-change hooks restore, save or release that state.
 * Server stopping saves all players, then clears tasks and restores displaced blocks. Server
 * stopped wipes whatever runtime state is left.
 */
package net.synenor.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.synenor.SyneNorMod;
import net.synenor.command.SyneNorCommands;
import net.synenor.config.SyneNorConfig;
import net.synenor.entity.ArcaneOrbEntity;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.item.SyneNorItem;
import net.synenor.network.AtomicFxPayload;
import net.synenor.network.AtomicSkipPayload;
import net.synenor.network.BlockDominionInputPayload;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.network.BlueInputPayload;
import net.synenor.network.BlueRedPayload;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.DrillWindPayload;
import net.synenor.network.FugaFxPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.network.SelectSkillPayload;
import net.synenor.network.ServerConfigSyncPayload;
import net.synenor.network.ServerConfigUpdatePayload;
import net.synenor.network.SilentGateCancelPayload;
import net.synenor.network.SilentGatePayload;
import net.synenor.network.SingularityThreadsPayload;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.network.SpatialAuraPayload;
import net.synenor.network.SwordRainCancelPayload;
import net.synenor.network.SwordRainPayload;
import net.synenor.skill.AtomicManager;
import net.synenor.skill.BlockDominionManager;
import net.synenor.skill.BlueRedManager;
import net.synenor.skill.FugaManager;
import net.synenor.skill.PlayerSkillPersistence;
import net.synenor.skill.RatioCollapseManager;
import net.synenor.skill.ShockwaveSlicer;
import net.synenor.skill.SilentGateManager;
import net.synenor.skill.SkillCooldowns;
import net.synenor.skill.SpatialBridge;
import net.synenor.skill.SpatialPathWalker;
import net.synenor.skill.SupernovaManager;
import net.synenor.skill.SwordRainManager;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Only onInitialize is implemented. Every hook it registers stays active for the life of the
 * process, across every server that starts in it.
 */
public class SyneNorFabricMod implements ModInitializer {

	@Override
	public void onInitialize() {
		// The config is loaded once here so values exist before any server starts. It is read
		// again from the same directory on each SERVER_STARTING, so a server started again in the
		// same process picks up edits to the file.
		SyneNorConfig.loadServer(FabricLoader.getInstance().getConfigDir());
		ServerLifecycleEvents.SERVER_STARTING.register(server -> SyneNorConfig.loadServer(FabricLoader.getInstance().getConfigDir()));
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> SyneNorCommands.register(dispatcher));

		// Each entity type is registered under one identifier, and the builder is given a
		// ResourceKey built from that same identifier. The two must match. Sizes are width and
		// height in blocks, so the orb's hitbox is half a block on each side.
		SyneNorMod.ARCANE_ORB_ENTITY_TYPE = Registry.register(
				BuiltInRegistries.ENTITY_TYPE,
				Identifier.fromNamespaceAndPath("synenor", "arcane_orb"),
				EntityType.Builder.<ArcaneOrbEntity>of(ArcaneOrbEntity::new, MobCategory.MISC)
						.sized(0.5f, 0.5f)
						.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("synenor", "arcane_orb")))
		);

		// Registered the same way as the orb, with the same identifier in both the registry call
		// and the ResourceKey. The hitbox is 0.6 blocks on each side.
		SyneNorMod.STONE_CANNON_ENTITY_TYPE = Registry.register(
				BuiltInRegistries.ENTITY_TYPE,
				Identifier.fromNamespaceAndPath("synenor", "stone_cannon"),
				EntityType.Builder.<net.synenor.entity.StoneCannonProjectileEntity>of(net.synenor.entity.StoneCannonProjectileEntity::new, MobCategory.MISC)
						.sized(0.6f, 0.6f)
						.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("synenor", "stone_cannon")))
		);

		// Registered the same way, with a 0.7-block hitbox. The type is stored on SyneNorMod,
		// where other code reads it.
		SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE = Registry.register(
				BuiltInRegistries.ENTITY_TYPE,
				Identifier.fromNamespaceAndPath("synenor", "dominion_block"),
				EntityType.Builder.<DominionBlockProjectileEntity>of(DominionBlockProjectileEntity::new, MobCategory.MISC)
						.sized(0.7f, 0.7f)
						.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("synenor", "dominion_block")))
		);

		// The item properties must carry an id equal to the registry name. That is why the same
		// ResourceKey is built here as in the Registry.register call.
		SyneNorMod.GOD_WAND_ITEM = Registry.register(
				BuiltInRegistries.ITEM,
				Identifier.fromNamespaceAndPath("synenor", "god_wand"),
				new SyneNorItem(new Item.Properties()
						.setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("synenor", "god_wand")))
				)
		);

		// These are server-to-client payloads. Each ID is paired with its codec, and that pairing
		// must exist before any packet of that type is encoded or decoded.
		PayloadTypeRegistry.clientboundPlay().register(DrillWindPayload.ID, DrillWindPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(AtomicFxPayload.ID, AtomicFxPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(FugaFxPayload.ID, FugaFxPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SilentGatePayload.ID, SilentGatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SwordRainPayload.ID, SwordRainPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(BlueRedPayload.ID, BlueRedPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(BlockDominionStatePayload.ID, BlockDominionStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ServerConfigSyncPayload.ID, ServerConfigSyncPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SkillCooldownPayload.ID, SkillCooldownPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SpatialAuraPayload.ID, SpatialAuraPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(CannonPressurePayload.ID, CannonPressurePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SingularityThreadsPayload.ID, SingularityThreadsPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ImpactFxPayload.ID, ImpactFxPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(CinematicFxPayload.ID, CinematicFxPayload.CODEC);
		// These are client-to-server payloads. Their types are registered before the receivers
		// below, which look them up by the same IDs.
		PayloadTypeRegistry.serverboundPlay().register(SelectSkillPayload.ID, SelectSkillPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(AtomicSkipPayload.ID, AtomicSkipPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SilentGateCancelPayload.ID, SilentGateCancelPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SwordRainCancelPayload.ID, SwordRainCancelPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(BlueInputPayload.ID, BlueInputPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(BlockDominionInputPayload.ID, BlockDominionInputPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ServerConfigUpdatePayload.ID, ServerConfigUpdatePayload.CODEC);
		// Receivers are called off the main thread. server().execute queues the handler, so the
		// manager runs on the server thread, in order with the tick hooks that read the same
		// state.
		ServerPlayNetworking.registerGlobalReceiver(BlueInputPayload.ID, (payload, context) ->
				context.server().execute(() -> BlueRedManager.input(context.player(), payload.held())));
		ServerPlayNetworking.registerGlobalReceiver(BlockDominionInputPayload.ID, (payload, context) ->
				context.server().execute(() -> BlockDominionManager.handleInput(context.player(), payload)));
		ServerPlayNetworking.registerGlobalReceiver(ServerConfigUpdatePayload.ID, (payload, context) ->
				context.server().execute(() -> net.synenor.config.SyneNorConfigSync.handleClientUpdate(context.player(), payload)));
		// The payload's startedAt value is passed along with the player. AtomicManager,
		// SilentGateManager and SwordRainManager can use it to match the request to one particular
		// run of the skill.
		ServerPlayNetworking.registerGlobalReceiver(AtomicSkipPayload.ID, (payload, context) ->
				context.server().execute(() -> AtomicManager.releaseMovement(context.player(), payload.startedAt())));
		ServerPlayNetworking.registerGlobalReceiver(SilentGateCancelPayload.ID, (payload, context) ->
				context.server().execute(() -> SilentGateManager.cancelFromClient(context.player(), payload.startedAt())));
		ServerPlayNetworking.registerGlobalReceiver(SwordRainCancelPayload.ID, (payload, context) ->
				context.server().execute(() -> SwordRainManager.cancelFromClient(context.player(), payload.startedAt())));
		// Unlike the other receivers, this one reads the player and inventory directly in the
		// callback instead of going through server().execute.
		ServerPlayNetworking.registerGlobalReceiver(SelectSkillPayload.ID, (payload, context) -> {
			ServerPlayer player = context.player();
			// The request is dropped if the player is dead, spectating, or in the middle of using
			// an item. It is also dropped if the payload does not match the hotbar slot the server
			// has selected.
			if (player.isAlive() && !player.isSpectator()
					&& !player.isUsingItem()
					&& payload.matchesHeldSlot(player.getInventory().getSelectedSlot())) {
				// Inventory index 40 is the offhand slot, so slot 40 maps to OFF_HAND. Any other
				// value, for example slot 3, maps to MAIN_HAND.
				InteractionHand hand = payload.slot() == 40
						? InteractionHand.OFF_HAND
						: InteractionHand.MAIN_HAND;
				// A request is ignored unless the stack in that hand is the wand.
				if (!player.getItemInHand(hand).is(SyneNorMod.GOD_WAND_ITEM)) return;
				// If the mode is unchanged, the handler returns early, so selectSkill only runs
				// for a real change of mode.
				if (SyneNorItem.getSkillMode(player.getItemInHand(hand)) == payload.mode()) return;
				SyneNorItem.selectSkill(player, hand, payload.mode());
			}
		});

		// The mod's own tab is registered under the key held in SyneNorMod. It uses the wand as
		// its icon and lists the wand as its only entry.
		SyneNorMod.SYNENOR_ITEM_GROUP = Registry.register(
				BuiltInRegistries.CREATIVE_MODE_TAB,
				SyneNorMod.SYNENOR_ITEM_GROUP_KEY,
				FabricCreativeModeTab.builder()
						.icon(() -> new ItemStack(SyneNorMod.GOD_WAND_ITEM))
						.title(Component.translatable("itemGroup.synenor.tab"))
						.displayItems((ctx, entries) -> {
							entries.accept(SyneNorMod.GOD_WAND_ITEM);
						})
						.build()
		);
		// The wand is also added to the vanilla combat tab, so it appears in two tabs.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(entries -> entries.accept(SyneNorMod.GOD_WAND_ITEM));
		// 每个服务器刻：更新每位玩家的路径行走与方块支配状态
		ServerTickEvents.START_SERVER_TICK.register(server -> {
			// This loop runs at the start of every server tick, before any level ticks. For each
			// online player it advances path walking first and then block dominion.
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				SpatialPathWalker.tickPlayer(player);
				BlockDominionManager.tickPlayer(player);
			}
		});
		// A left-click on a block counts only on the server, by a player holding the wand in skill
		// mode 1 who has an active ShockwaveSlicer task. If triggerEarlySnap reports a snap,
		// SUCCESS consumes the click so vanilla block breaking does not start. Every other case
		// returns PASS and vanilla handling goes on.
		AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
			if (!level.isClientSide() && player instanceof ServerPlayer sp) {
				ItemStack stack = sp.getItemInHand(hand);
				if (stack.is(SyneNorMod.GOD_WAND_ITEM)) {
					if (SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_ARCANE_ORB && ShockwaveSlicer.hasActiveTask(sp)) {
						boolean snapped = ShockwaveSlicer.triggerEarlySnap(sp);
						if (snapped) {
							sp.sendOverlayMessage(Component.literal("§dCollapsed!"));
							return InteractionResult.SUCCESS;
						}
					}
				}
			}
			return InteractionResult.PASS;
		});
		// Same rule as the block hook, applied to attacks on entities. Returning SUCCESS after a
		// snap consumes the attack, so the normal hit does not go through.
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			if (!level.isClientSide() && player instanceof ServerPlayer sp) {
				ItemStack stack = sp.getItemInHand(hand);
				if (stack.is(SyneNorMod.GOD_WAND_ITEM)) {
					if (SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_ARCANE_ORB && ShockwaveSlicer.hasActiveTask(sp)) {
						boolean snapped = ShockwaveSlicer.triggerEarlySnap(sp);
						if (snapped) {
							sp.sendOverlayMessage(Component.literal("§dCollapsed!"));
							return InteractionResult.SUCCESS;
						}
					}
				}
			}
			return InteractionResult.PASS;
		});
		// This runs after each loaded level finishes its tick, so every dimension advances its own
		// tasks once per server tick. ShockwaveSlicer is ticked before RatioCollapseManager and
		// the others, in the order written.
		ServerTickEvents.END_LEVEL_TICK.register(level -> {
			ShockwaveSlicer.tick(level);
			RatioCollapseManager.tick(level);
			SupernovaManager.tick(level);
			AtomicManager.tick(level);
			SilentGateManager.tick(level);
			SwordRainManager.tick(level);
			BlueRedManager.tick(level);
			FugaManager.tick(level);
			SpatialBridge.tickWorld(level);
			SpatialDisplacementManager.tick(level);
		});
		// Saved skill state is restored as soon as the play connection is established.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> PlayerSkillPersistence.restoreOnJoin(handler.player));
		// Skill data is saved first, while the managers still hold it. Block dominion uses the
		// variant that keeps its state, unlike the death path, which calls onLeave.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			PlayerSkillPersistence.saveOnDisconnect(handler.player);
			BlueRedManager.onLeave(handler.player);
			BlockDominionManager.onDisconnectPreservingState(handler.player);
			// 显式释放该玩家的路径行走状态与技能冷却。
			SpatialPathWalker.deactivate(handler.player);
			SkillCooldowns.reset(handler.player);
		});
		// A dimension change ends the BlueRed skill and lets block dominion and the path walker
		// adjust to the new level. Cooldowns and saved data are left as they are.
		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
			BlueRedManager.onLeave(player);
			BlockDominionManager.onDimensionChange(player);
			SpatialPathWalker.onPortalRespawn(player);
		});
		// A hit on a player is cancelled when the path walker's infinity or block dominion stops it.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !(entity instanceof ServerPlayer player)
				|| !(SpatialPathWalker.tryBlockInfinityDamage(player, source, amount) || BlockDominionManager.tryAbsorbDamage(player, source, amount)));
		// On death the saved copy is cleared, so the next join cannot restore skills from before
		// the death. Dominion gets onLeave with true, and path walking and cooldowns are reset.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
			if (entity instanceof ServerPlayer player) {
				PlayerSkillPersistence.clearSaved(player);
				BlueRedManager.onLeave(player);
				BlockDominionManager.onLeave(player, true);
				SpatialPathWalker.deactivate(player);
				SkillCooldowns.reset(player);
			}
		});
		// In Fabric's AFTER_RESPAWN, alive is true when the player is recreated without dying, for
		// example when returning from the End. That case is handled like a dimension change.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			if (alive) {
				BlueRedManager.onLeave(newPlayer);
				BlockDominionManager.onDimensionChange(newPlayer);
				SpatialPathWalker.onPortalRespawn(newPlayer);
			} else {
				SpatialPathWalker.deactivate(newPlayer);
				SkillCooldowns.reset(newPlayer);
			}
		});
		// Every online player is saved first, before the task lists are cleared. Displaced blocks
		// are restored in each level while the server is stopping, before it has fully stopped.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			PlayerSkillPersistence.saveAllBeforeStop(server);
			ShockwaveSlicer.clearAllTasks();
			RatioCollapseManager.clearAllTasks();
			SupernovaManager.clearAllTasks();
			AtomicManager.clearAllTasks();
			FugaManager.clearAllTasks();
			SilentGateManager.clearAllTasks();
			SwordRainManager.clearAllTasks();
			BlueRedManager.clearAll();
			BlockDominionManager.clearAll();
			
			for (ServerLevel level : server.getAllLevels()) {
				SpatialBridge.clearVisuals(level);
				SpatialDisplacementManager.emergencyRestoreAll(level);
			}
		});
		// Static runtime state from the managers below is wiped after stop, so a later server in
		// the same process starts with none of it.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// 停服后清空所有运行时状态。
			SpatialDisplacementManager.clearRuntimeState();
			SpatialBridge.resetRuntime();
			SpatialPathWalker.resetRuntime();
			PlayerSkillPersistence.clearRuntime();
		});
		// Each level's persistent displacement state is read when the level loads.
		// restoreAndCleanup is then run for that level.
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents.LOAD.register((server, level) -> {
			// 维度加载时，从持久化状态中恢复并清理该维度的位移数据。
			net.synenor.spatial.DisplacementPersistentState state =
					net.synenor.spatial.DisplacementPersistentState.getServerState(level);
			state.restoreAndCleanup(level);
		});
		// This log line marks the end of initialization. It is written only after every
		// registration above has completed.
		SyneNorMod.LOGGER.info("God Wand Fabric initialized.");
	}
}
