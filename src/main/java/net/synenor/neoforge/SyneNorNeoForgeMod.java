/*
 * Registers the wand item, three projectile entity types and a creative tab through deferred
 * registers, and copies each built object into static fields on SyneNorMod so code elsewhere can
 * reach them. The constructor loads the server config, attaches the registers and mod-bus
 * listeners, and then hooks game events on the NeoForge bus. Packets sent from client to server
 * are checked and queued onto the server thread before they reach a skill manager. Each server
 * tick drives the per-player and per-level skill managers. Death, logout, respawn and shutdown
 * clear their runtime state, and each level load restores persisted displacement state.
 */
package net.synenor.neoforge;

import net.synenor.SyneNorMod;
import net.synenor.config.SyneNorConfig;
import net.synenor.entity.ArcaneOrbEntity;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.entity.StoneCannonProjectileEntity;
import net.synenor.item.SyneNorItem;
import net.synenor.neoforge.client.SyneNorNeoForgeClientMod;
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
import net.synenor.skill.RatioCollapseManager;
import net.synenor.skill.ShockwaveSlicer;
import net.synenor.skill.SilentGateManager;
import net.synenor.skill.SpatialBridge;
import net.synenor.skill.SpatialPathWalker;
import net.synenor.skill.SupernovaManager;
import net.synenor.skill.SwordRainManager;
import net.synenor.spatial.DisplacementPersistentState;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("synenor")
public class SyneNorNeoForgeMod {
	/**
	 * All three registers use the "synenor" namespace, and none creates entries until the
	 * constructor attaches it to the mod event bus.
	 */
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("synenor");
	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "synenor");
	public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "synenor");

	/**
	 * The supplier runs when the registry fires, so SyneNorMod.GOD_WAND_ITEM is set as soon as the
	 * item exists, before commonSetup assigns it again. The id passed to setId must match the
	 * register name "god_wand", or the properties and the registry entry disagree.
	 */
	public static final DeferredItem<SyneNorItem> GOD_WAND = ITEMS.register("god_wand",
		() -> {
			var item = new SyneNorItem(new Item.Properties()
				.setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("synenor", "god_wand"))));
			SyneNorMod.GOD_WAND_ITEM = item;
			return item;
		});

	/**
	 * Uses the same pattern as the wand: build the type with an id matching its register name,
	 * store it in the shared field, return it. The hitbox is a 0.5 by 0.5 box.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ArcaneOrbEntity>> ARCANE_ORB =
		ENTITY_TYPES.register("arcane_orb", () -> {
			var type = EntityType.Builder.<ArcaneOrbEntity>of(
				ArcaneOrbEntity::new, MobCategory.MISC)
				.sized(0.5f, 0.5f)
				.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("synenor", "arcane_orb")));
			SyneNorMod.ARCANE_ORB_ENTITY_TYPE = type;
			return type;
		});

	/**
	 * Follows the same build-and-publish pattern with a 0.6 box.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<StoneCannonProjectileEntity>> STONE_CANNON =
		ENTITY_TYPES.register("stone_cannon", () -> {
			var type = EntityType.Builder.<StoneCannonProjectileEntity>of(
				StoneCannonProjectileEntity::new, MobCategory.MISC)
				.sized(0.6f, 0.6f)
				.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("synenor", "stone_cannon")));
			SyneNorMod.STONE_CANNON_ENTITY_TYPE = type;
			return type;
		});

	/**
	 * Follows the same build-and-publish pattern with a 0.7 box.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DominionBlockProjectileEntity>> DOMINION_BLOCK =
		ENTITY_TYPES.register("dominion_block", () -> {
			var type = EntityType.Builder.<DominionBlockProjectileEntity>of(
				DominionBlockProjectileEntity::new, MobCategory.MISC)
				.sized(0.7f, 0.7f)
				.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("synenor", "dominion_block")));
			SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE = type;
			return type;
		});

	/**
	 * The icon and the display items are lambdas, so GOD_WAND.get() runs only when the tab is
	 * shown, after the item registry is filled, and not while the tab itself is built.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SYNENOR_TAB = CREATIVE_MODE_TABS.register(
		"synenor_tab", () -> {
			var tab = CreativeModeTab.builder()
				.icon(() -> new ItemStack(GOD_WAND.get()))
				.title(Component.translatable("itemGroup.synenor.tab"))
				.displayItems((parameters, output) -> {
					output.accept(GOD_WAND.get());
				})
				.build();
			SyneNorMod.SYNENOR_ITEM_GROUP = tab;
			return tab;
		});

	public SyneNorNeoForgeMod(IEventBus modBus) {
		// The config is read from the loader's config directory before any register or listener is
		// attached.
		SyneNorConfig.loadServer(FMLPaths.CONFIGDIR.get());

		ITEMS.register(modBus);
		ENTITY_TYPES.register(modBus);
		CREATIVE_MODE_TABS.register(modBus);

		// These listeners take lifecycle and registration events on the mod bus. The listeners
		// below go on the game bus and take gameplay events.
		modBus.addListener(this::commonSetup);
		modBus.addListener(this::buildCreativeModeTabContents);
		modBus.addListener(this::registerPayloadHandlers);

		NeoForge.EVENT_BUS.addListener(this::onServerTick);
		NeoForge.EVENT_BUS.addListener(this::onLeftClickBlock);
		NeoForge.EVENT_BUS.addListener(this::onLeftClickEmpty);
		NeoForge.EVENT_BUS.addListener(this::onAttackEntity);
		NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
		NeoForge.EVENT_BUS.addListener(this::onLivingDeath);
		NeoForge.EVENT_BUS.addListener(this::onLivingIncomingDamage);
		NeoForge.EVENT_BUS.addListener(this::onPlayerRespawn);
		NeoForge.EVENT_BUS.addListener(this::onServerStopping);
		NeoForge.EVENT_BUS.addListener(this::onServerStopped);
		NeoForge.EVENT_BUS.addListener(this::onLevelLoad);

		SyneNorMod.LOGGER.info("God Wand NeoForge initialized.");
	}

	/**
	 * enqueueWork runs the block on the main thread after the parallel setup phase. It sets every
	 * shared field again from its holder, so all of them hold the registered objects even if a
	 * supplier's side effect was skipped.
	 */
	private void commonSetup(FMLCommonSetupEvent event) {
		event.enqueueWork(() -> {
			SyneNorMod.GOD_WAND_ITEM = GOD_WAND.get();
			SyneNorMod.ARCANE_ORB_ENTITY_TYPE = ARCANE_ORB.get();
			SyneNorMod.STONE_CANNON_ENTITY_TYPE = STONE_CANNON.get();
			SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE = DOMINION_BLOCK.get();
			SyneNorMod.SYNENOR_ITEM_GROUP = SYNENOR_TAB.get();
		});
	}

	/**
	 * The wand also appears in the vanilla Combat tab, next to its own tab. Comparing with ==
	 * works because resource keys are interned.
	 */
	private void buildCreativeModeTabContents(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey() == CreativeModeTabs.COMBAT) {
			event.accept(GOD_WAND.get());
		}
	}

	private void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
		// Client and server must register this channel with the same version string, or NeoForge
		// refuses the connection.
		PayloadRegistrar registrar = event.registrar("synenor").versioned("1.1.0");
		registrar.playToServer(SelectSkillPayload.ID, SelectSkillPayload.CODEC, (payload, context) -> {
			context.enqueueWork(() -> {
				Player entity = context.player();
				// A selection is ignored if the sender is dead, a spectator or using an item. It
				// is also ignored if the slot in the payload does not match the slot the server
				// sees as selected.
				if (!(entity instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator() || player.isUsingItem() || !payload.matchesHeldSlot(player.getInventory().selected)) {
					return;
				}

				// slot 40 is the offhand slot
				InteractionHand hand = payload.slot() == 40 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
				// A stale or forged slot could point at a stack that is not the wand, so the stack
				// is checked before its skill mode is changed.
				if (!player.getItemInHand(hand).is(SyneNorMod.GOD_WAND_ITEM)) {
					return;
				}

				// If the requested mode is already set, nothing happens and selectSkill is not run
				// again.
				if (SyneNorItem.getSkillMode(player.getItemInHand(hand)) == payload.mode()) {
					return;
				}

				SyneNorItem.selectSkill(player, hand, payload.mode());
			});
		});

		// Each of these server-bound handlers defers to the main thread and passes the sending
		// player, together with the payload or one of its fields, straight to a manager. Any
		// further checks live in the managers.
		registrar.playToServer(AtomicSkipPayload.ID, AtomicSkipPayload.CODEC, (payload, context) ->
			context.enqueueWork(() -> AtomicManager.releaseMovement((ServerPlayer) context.player(), payload.startedAt())));
		registrar.playToServer(SilentGateCancelPayload.ID, SilentGateCancelPayload.CODEC, (payload, context) ->
			context.enqueueWork(() -> SilentGateManager.cancelFromClient((ServerPlayer) context.player(), payload.startedAt())));
		registrar.playToServer(SwordRainCancelPayload.ID, SwordRainCancelPayload.CODEC, (payload, context) ->
			context.enqueueWork(() -> SwordRainManager.cancelFromClient((ServerPlayer) context.player(), payload.startedAt())));
		registrar.playToServer(BlueInputPayload.ID, BlueInputPayload.CODEC, (payload, context) ->
			context.enqueueWork(() -> BlueRedManager.input((ServerPlayer) context.player(), payload.held())));
		registrar.playToServer(BlockDominionInputPayload.ID, BlockDominionInputPayload.CODEC, (payload, context) ->
			context.enqueueWork(() -> BlockDominionManager.handleInput((ServerPlayer) context.player(), payload)));

		// SkillCooldowns sends this on every loader; this entry shows no cooldowns, so it is only registered.
		registrar.playToClient(SkillCooldownPayload.ID, SkillCooldownPayload.CODEC, (payload, context) -> {
		});

		// On a client build, the client mod registers handlers that act on these payloads. A
		// dedicated server still needs each client-bound type registered with its codec so it can
		// encode and send them; those handlers are empty because a server never receives such
		// packets.
		if (FMLLoader.getDist().isClient()) {
			SyneNorNeoForgeClientMod.registerClientPayloads(registrar);
		} else {
			registrar.playToClient(DrillWindPayload.ID, DrillWindPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(SpatialAuraPayload.ID, SpatialAuraPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(CannonPressurePayload.ID, CannonPressurePayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(SingularityThreadsPayload.ID, SingularityThreadsPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(ImpactFxPayload.ID, ImpactFxPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(CinematicFxPayload.ID, CinematicFxPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(AtomicFxPayload.ID, AtomicFxPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(FugaFxPayload.ID, FugaFxPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(SilentGatePayload.ID, SilentGatePayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(SwordRainPayload.ID, SwordRainPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(BlueRedPayload.ID, BlueRedPayload.CODEC, (payload, context) -> {
			});
			registrar.playToClient(BlockDominionStatePayload.ID, BlockDominionStatePayload.CODEC, (payload, context) -> {
			});
		}
	}

	/**
	 * Runs in the Post phase, after the vanilla tick. Per-player managers run for every online
	 * player first, then per-level managers run for every loaded dimension, in the fixed order
	 * shown.
	 */
	private void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			SpatialPathWalker.tickPlayer(player);
			BlockDominionManager.tickPlayer(player);
		}
		for (ServerLevel level : server.getAllLevels()) {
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
		}
	}

	/**
	 * This event fires on both sides, so the client side is skipped. While the wand is in Arcane
	 * Orb mode and a shockwave task is active, a left click snaps it early. A successful snap
	 * cancels the event so the block is not hit.
	 */
	private void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
		ItemStack stack = serverPlayer.getItemInHand(event.getHand());
		if (stack.is(SyneNorMod.GOD_WAND_ITEM) && SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_ARCANE_ORB && ShockwaveSlicer.hasActiveTask(serverPlayer)) {
			boolean snapped = ShockwaveSlicer.triggerEarlySnap(serverPlayer);
			if (snapped) {
				serverPlayer.displayClientMessage(Component.literal("§dCollapsed!"), true);
				event.setCanceled(true);
			}
		}
	}

	/**
	 * Uses the same snap check as a left click on a block. This handler does not cancel the event.
	 */
	private void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
		if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
		ItemStack stack = serverPlayer.getItemInHand(event.getHand());
		if (stack.is(SyneNorMod.GOD_WAND_ITEM) && SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_ARCANE_ORB && ShockwaveSlicer.hasActiveTask(serverPlayer)) {
			boolean snapped = ShockwaveSlicer.triggerEarlySnap(serverPlayer);
			if (snapped) {
				serverPlayer.displayClientMessage(Component.literal("§dCollapsed!"), true);
			}
		}
	}

	/**
	 * Checks only the main hand. A successful snap cancels the attack, so the struck entity takes
	 * no melee hit.
	 */
	private void onAttackEntity(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
		ItemStack stack = serverPlayer.getMainHandItem();
		if (stack.is(SyneNorMod.GOD_WAND_ITEM) && SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_ARCANE_ORB && ShockwaveSlicer.hasActiveTask(serverPlayer)) {
			boolean snapped = ShockwaveSlicer.triggerEarlySnap(serverPlayer);
			if (snapped) {
				serverPlayer.displayClientMessage(Component.literal("§dCollapsed!"), true);
				event.setCanceled(true);
			}
		}
	}

	/**
	 * On logout the dominion manager uses its disconnect variant, which the name marks as
	 * preserving state, while death calls onLeave with true. The orb pair and the path walker are
	 * cleared in both cases.
	 */
	private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer serverPlayer) {
			BlueRedManager.onLeave(serverPlayer);
			BlockDominionManager.onDisconnectPreservingState(serverPlayer);
			SpatialPathWalker.deactivate(serverPlayer);
		}
	}

	private void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer serverPlayer) {
			BlueRedManager.onLeave(serverPlayer);
			BlockDominionManager.onLeave(serverPlayer, true);
			SpatialPathWalker.deactivate(serverPlayer);
		}
	}

	private void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
		// The || short-circuits, so dominion absorption is tried only when the infinity block did
		// not already take the hit. Either result cancels all of the incoming damage.
		if (event.getEntity() instanceof ServerPlayer player
				&& (SpatialPathWalker.tryBlockInfinityDamage(player, event.getSource(), event.getAmount())
				|| BlockDominionManager.tryAbsorbDamage(player, event.getSource(), event.getAmount()))) {
			event.setCanceled(true);
		}
	}

	/**
	 * The path walker is turned off again on respawn, so the new player entity does not keep it
	 * active.
	 */
	private void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer serverPlayer) {
			SpatialPathWalker.deactivate(serverPlayer);
		}
	}

	/**
	 * Runs while the levels still exist. First every manager's task list is cleared, then each
	 * level's bridge visuals are removed and its displaced blocks are restored.
	 */
	private void onServerStopping(ServerStoppingEvent event) {
		ShockwaveSlicer.clearAllTasks();
		RatioCollapseManager.clearAllTasks();
		SupernovaManager.clearAllTasks();
		AtomicManager.clearAllTasks();
		FugaManager.clearAllTasks();
		SilentGateManager.clearAllTasks();
		SwordRainManager.clearAllTasks();
		BlueRedManager.clearAll();
		BlockDominionManager.clearAll();
		for (ServerLevel level : event.getServer().getAllLevels()) {
			SpatialBridge.clearVisuals(level);
			SpatialDisplacementManager.emergencyRestoreAll(level);
		}
	}

	/**
	 * Static runtime state outlives the server inside one JVM, as when an integrated server is
	 * stopped and another is started. Resetting it here makes the next server start empty.
	 */
	private void onServerStopped(ServerStoppedEvent event) {
		SpatialDisplacementManager.clearRuntimeState();
		SpatialBridge.resetRuntime();
		SpatialPathWalker.resetRuntime();
	}

	/**
	 * Client levels are skipped. For each server level, including each dimension, the saved
	 * displacement state is loaded and restoreAndCleanup is applied to that level.
	 */
	private void onLevelLoad(LevelEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		DisplacementPersistentState state = DisplacementPersistentState.getServerState(level);
		state.restoreAndCleanup(level);
	}
}
