/*
 * Forge entry point that registers the wand item, three projectile entity types and a creative
 * tab, and copies them into SyneNorMod's static fields for shared code. It loads server config,
 * adds commands, sets up networking and client init, and subscribes this instance to the Forge
 * event bus. Server ticks drive each skill manager per player and per level, and left-click and
 * attack events can end a ShockwaveSlicer task early. Login, logout, death, respawn, dimension
 * change, server stop and level load events save, restore or clear per-player and per-level skill
 * state in a fixed order.
 */
package net.synenor.forge;

import net.synenor.SyneNorMod;
import net.synenor.command.SyneNorCommands;
import net.synenor.config.SyneNorConfig;
import net.synenor.entity.ArcaneOrbEntity;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.entity.StoneCannonProjectileEntity;
import net.synenor.forge.client.SyneNorForgeClientMod;
import net.synenor.forge.platform.SyneNorForgeNetwork;
import net.synenor.item.SyneNorItem;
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
import net.synenor.spatial.DisplacementPersistentState;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("synenor")
@SuppressWarnings("removal")
public class SyneNorForgeMod {
    /**
     * Deferred registers under the "synenor" namespace; they take effect only after the
     * constructor registers them on the mod bus.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "synenor");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "synenor");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.f_279569_, "synenor");

    public static final RegistryObject<SyneNorItem> GOD_WAND =
            ITEMS.register("god_wand", () -> {
                SyneNorItem item = new SyneNorItem(new Item.Properties());
                // Each supplier stores its new object in SyneNorMod when the registry builds it,
                // so shared code can read it before commonSetup assigns the same fields again from
                // the RegistryObjects.
                SyneNorMod.GOD_WAND_ITEM = item;
                return item;
            });

    public static final RegistryObject<EntityType<ArcaneOrbEntity>> ARCANE_ORB =
            ENTITY_TYPES.register("arcane_orb", () -> {
                // Entity types are MISC category with square hitboxes: 0.5 for the orb, 0.6 for
                // the stone cannon and 0.7 for the dominion block.
                EntityType<ArcaneOrbEntity> type = EntityType.Builder.<ArcaneOrbEntity>m_20704_(ArcaneOrbEntity::new, MobCategory.MISC)
                        .m_20699_(0.5f, 0.5f)
                        .m_20712_("synenor:arcane_orb");
                SyneNorMod.ARCANE_ORB_ENTITY_TYPE = type;
                return type;
            });

    public static final RegistryObject<EntityType<StoneCannonProjectileEntity>> STONE_CANNON =
            ENTITY_TYPES.register("stone_cannon", () -> {
                EntityType<StoneCannonProjectileEntity> type = EntityType.Builder.<StoneCannonProjectileEntity>m_20704_(StoneCannonProjectileEntity::new, MobCategory.MISC)
                        .m_20699_(0.6f, 0.6f)
                        .m_20712_("synenor:stone_cannon");
                SyneNorMod.STONE_CANNON_ENTITY_TYPE = type;
                return type;
            });

    public static final RegistryObject<EntityType<DominionBlockProjectileEntity>> DOMINION_BLOCK =
            ENTITY_TYPES.register("dominion_block", () -> {
                EntityType<DominionBlockProjectileEntity> type = EntityType.Builder.<DominionBlockProjectileEntity>m_20704_(DominionBlockProjectileEntity::new, MobCategory.MISC)
                        .m_20699_(0.7f, 0.7f)
                        .m_20712_("synenor:dominion_block");
                SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE = type;
                return type;
            });

    public static final RegistryObject<CreativeModeTab> SYNENOR_TAB =
            CREATIVE_MODE_TABS.register("synenor_tab", () -> {
                // The tab's icon and its only entry both come from GOD_WAND.get(), which resolves
                // lazily so the item is registered before the tab reads it.
                CreativeModeTab tab = CreativeModeTab.builder()
                            .m_257737_(() -> new ItemStack((ItemLike) GOD_WAND.get()))
                            .m_257941_(Component.m_237115_("itemGroup.synenor.tab"))
                            .m_257501_((params, output) -> output.m_246326_((ItemLike) GOD_WAND.get()))
                            .m_257652_();
                SyneNorMod.SYNENOR_ITEM_GROUP = tab;
                return tab;
            });

    /**
     * No-argument form used by the loader; it pulls the mod bus from FMLJavaModLoadingContext and
     * delegates.
     */
    public SyneNorForgeMod(){
        this(FMLJavaModLoadingContext.get().getModEventBus());
    }

    public SyneNorForgeMod(IEventBus modBus){
        // Config is read once at construction and again on every ServerAboutToStartEvent, so each
        // server start sees the current file.
        SyneNorConfig.loadServer(FMLPaths.CONFIGDIR.get());
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) ->
                SyneNorConfig.loadServer(FMLPaths.CONFIGDIR.get()));
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                SyneNorCommands.register(event.getDispatcher()));

        // These three calls must happen here, during construction, for the deferred entries to be
        // registered.
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        CREATIVE_MODE_TABS.register(modBus);

        modBus.addListener(this::commonSetup);
        modBus.addListener(this::buildCreativeModeTabContents);

        // Registers this instance so the @SubscribeEvent methods below receive Forge game events.
        MinecraftForge.EVENT_BUS.register(this);

        // Client setup runs only on the client distribution, keeping client-only classes off a
        // dedicated server.
        if (FMLEnvironment.dist.isClient()){
            SyneNorForgeClientMod.init(modBus);
        }

        SyneNorMod.LOGGER.info("God Wand Forge initialized.");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Network registration and the field copies run through enqueueWork rather than directly
        // in the setup event.
        event.enqueueWork(() -> {
            SyneNorForgeNetwork.register();
            SyneNorMod.GOD_WAND_ITEM = GOD_WAND.get();
            SyneNorMod.ARCANE_ORB_ENTITY_TYPE = ARCANE_ORB.get();
            SyneNorMod.STONE_CANNON_ENTITY_TYPE = STONE_CANNON.get();
            SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE = DOMINION_BLOCK.get();
            SyneNorMod.SYNENOR_ITEM_GROUP = SYNENOR_TAB.get();
        });
    }

    private void buildCreativeModeTabContents(BuildCreativeModeTabContentsEvent event) {
        // Also places the wand in the vanilla tab f_256797_, besides the mod's own tab.
        if (event.getTabKey() == CreativeModeTabs.f_256797_) {
            event.m_246326_((ItemLike) GOD_WAND.get());
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at END, and skips when no server is attached to the event.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // Per-player skills tick first, then the per-level managers for each loaded level in the
        // fixed order below.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            SpatialPathWalker.tickPlayer(player);
            BlockDominionManager.tickPlayer(player);
        }
        for (ServerLevel level : server.m_129785_()) {
            ShockwaveSlicer.tick(level);
            RatioCollapseManager.tick(level);
            SupernovaManager.tick(level);
            AtomicManager.tick(level);
            SilentGateManager.tick(level);
            SwordRainManager.tick(level);
            FugaManager.tick(level);
            BlueRedManager.tick(level);
            SpatialBridge.tickWorld(level);
            SpatialDisplacementManager.tick(level);
        }
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Returns when the level's m_5776_ is true, so the rest runs only on the side that holds a
        // ServerPlayer.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = player.m_21120_(event.getHand());
        if (!stack.m_150930_(SyneNorMod.GOD_WAND_ITEM)) return;
        // Only skill mode 1 reacts; other modes and other items leave the click untouched.
        if (SyneNorItem.getSkillMode(stack) != 1) return;
        if (ShockwaveSlicer.hasActiveTask(player)) {
            // triggerEarlySnap runs only while the player has an active ShockwaveSlicer task.
            boolean snapped = ShockwaveSlicer.triggerEarlySnap(player);
            if (snapped) {
                player.m_5661_(Component.m_237113_("§dCollapsed!"), true);
                // Cancelling only after a successful snap keeps a normal block click working when
                // nothing collapsed.
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    @SuppressWarnings("deprecation")
    public void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = player.m_21120_(event.getHand());
        if (!stack.m_150930_(SyneNorMod.GOD_WAND_ITEM)) return;
        if (SyneNorItem.getSkillMode(stack) != 1) return;
        if (ShockwaveSlicer.hasActiveTask(player)) {
            boolean snapped = ShockwaveSlicer.triggerEarlySnap(player);
            if (snapped) {
                // Unlike the block and entity handlers, this one shows the message but does not
                // cancel the event.
                player.m_5661_(Component.m_237113_("§dCollapsed!"), true);
            }
        }
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The stack comes from m_21205_ rather than from an event hand as in the click handlers.
        ItemStack stack = player.m_21205_();
        if (!stack.m_150930_(SyneNorMod.GOD_WAND_ITEM)) return;
        if (SyneNorItem.getSkillMode(stack) != 1) return;
        if (ShockwaveSlicer.hasActiveTask(player)) {
            boolean snapped = ShockwaveSlicer.triggerEarlySnap(player);
            if (snapped) {
                player.m_5661_(Component.m_237113_("§dCollapsed!"), true);
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Restores skill state saved at the last disconnect or server stop.
            PlayerSkillPersistence.restoreOnJoin(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Saving runs before the managers below drop the player's runtime state, so the saved
            // copy still holds it.
            PlayerSkillPersistence.saveOnDisconnect(player);
            SpatialPathWalker.deactivate(player);
            SkillCooldowns.reset(player);
            BlueRedManager.onLeave(player);
            // Block dominion keeps its state on disconnect, while the death handler calls onLeave
            // instead.
            BlockDominionManager.onDisconnectPreservingState(player);
        }
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BlueRedManager.onLeave(player);
            BlockDominionManager.onDimensionChange(player);
            SpatialPathWalker.onPortalRespawn(player);
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clears saved skill data so a later join does not restore skills from before the
            // death.
            PlayerSkillPersistence.clearSaved(player);
            BlueRedManager.onLeave(player);
            BlockDominionManager.onLeave(player, true);
            SpatialPathWalker.deactivate(player);
            SkillCooldowns.reset(player);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Leaving the End through the exit portal is treated like a dimension change; any
            // other respawn follows a death and resets path walking and cooldowns.
            if (event.isEndConquered()) {
                BlueRedManager.onLeave(player);
                BlockDominionManager.onDimensionChange(player);
                SpatialPathWalker.onPortalRespawn(player);
            } else {
                SpatialPathWalker.deactivate(player);
                SkillCooldowns.reset(player);
            }
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Player state is saved first, while every manager still holds its tasks, then all tasks
        // are cleared.
        PlayerSkillPersistence.saveAllBeforeStop(event.getServer());
        ShockwaveSlicer.clearAllTasks();
        RatioCollapseManager.clearAllTasks();
        SupernovaManager.clearAllTasks();
        AtomicManager.clearAllTasks();
        FugaManager.clearAllTasks();
        SilentGateManager.clearAllTasks();
        SwordRainManager.clearAllTasks();
        BlueRedManager.clearAll();
        BlockDominionManager.clearAll();
        for (ServerLevel level : event.getServer().m_129785_()) {
            SpatialBridge.clearVisuals(level);
            // Displaced blocks are put back per level here, before onServerStopped wipes the
            // tracking that emergencyRestoreAll relies on.
            SpatialDisplacementManager.emergencyRestoreAll(level);  // before clearRuntimeState
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Clears remaining static runtime state after shutdown so a later server in the same
        // process starts empty.
        SpatialDisplacementManager.clearRuntimeState();
        SpatialBridge.resetRuntime();
        SpatialPathWalker.resetRuntime();
        PlayerSkillPersistence.clearRuntime();
    }

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        // The cast to Object lets the pattern match compile against the event's level type; only
        // server levels restore displacement state.
        if ((Object) event.getLevel() instanceof ServerLevel sl) {
            DisplacementPersistentState state = DisplacementPersistentState.getServerState(sl);
            // Reads the level's persistent displacement record and runs restoreAndCleanup on it as
            // the level loads.
            state.restoreAndCleanup(sl);
        }
    }
}
