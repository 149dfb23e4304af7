/*
 * Stand-in host, NeoForge side (FML and NeoForge cannot be had here): loads the mod as
 * FML would, from META-INF/neoforge.mods.toml and the class annotated @Mod with that id, built with
 * its mod event bus (the real net.neoforged:bus); registers the static @SubscribeEvent methods of
 * the classes annotated @EventBusSubscriber for this side; posts the registration, setup,
 * payload-registration, creative-tab, lifecycle, tick, player and level events on the buses. It starts
 * FML as a dedicated server unless startClient set the side first. startClient loads the mod on the
 * client side (Dist.CLIENT) and attaches Client: the console's client run as NeoForge would.
 */
package host;

import com.mojang.blaze3d.systems.DeviceCounters;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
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
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class NeoForgeLoader implements ConsoleServer.Loader {
    /** The mod event bus FML made for the mod; events for content and setup go here. */
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    private static List<String> mods;

    public static ConsoleServer start(Path dir, PrintStream out) {
        return new ConsoleServer(new NeoForgeLoader(), dir, out);
    }

    /** Starts as start does, with the mod loaded for the client side (the dist is set before it loads) and NeoForge's client attached. */
    public static ConsoleServer startClient(Path dir, PrintStream out) {
        synchronized (NeoForgeLoader.class) {
            if (mods != null && !FMLLoader.getDist().isClient()) throw new IllegalStateException("the mod was loaded for a dedicated server in this process");
            FMLLoader.setDist(Dist.CLIENT);
        }
        ConsoleServer host = start(dir, out);
        host.attach(new Client(host));
        return host;
    }

    @Override public List<String> loadMods(Path configDir) {
        FMLPaths.CONFIGDIR.set(configDir);
        synchronized (NeoForgeLoader.class) {
            if (mods != null) return mods;
            if (FMLLoader.getDist() == null) FMLLoader.setDist(Dist.DEDICATED_SERVER);
            mods = new ArrayList<>();
            try {
                for (String id : modIds()) {
                    mods.add(id);
                    ConsoleServer.loadLanguage(id);
                    for (Class<?> c : annotatedClasses("Lnet/neoforged/fml/common/Mod;")) {
                        // Only a constructor taking exactly one IEventBus is used here, whereas
                        // FML also accepts @Mod constructors that take the ModContainer or the
                        // Dist, alone or with the bus.
                        if (c.getAnnotation(Mod.class).value().equals(id)) c.getConstructor(IEventBus.class).newInstance(MOD_BUS);
                    }
                }
                for (Class<?> c : annotatedClasses("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
                    EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                    if (List.of(sub.value()).contains(FMLLoader.getDist()))
                        (sub.bus() == EventBusSubscriber.Bus.MOD ? MOD_BUS : NeoForge.EVENT_BUS).register(c);
                }
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load the mods", e);
            }
            MOD_BUS.start();
            // Only these three registries get a RegisterEvent in this stub, whereas NeoForge posts
            // one RegisterEvent for every registry.
            for (var registry : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB))
                MOD_BUS.post(new RegisterEvent(registry));
            MOD_BUS.post(new FMLCommonSetupEvent()).runWork();
            MOD_BUS.post(new RegisterPayloadHandlersEvent());
            return mods;
        }
    }

    /** The mod ids declared in every META-INF/neoforge.mods.toml on the class path. */
    private static List<String> modIds() throws IOException {
        List<String> ids = new ArrayList<>();
        Pattern modId = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
        for (URL url : Collections.list(NeoForgeLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Matcher m = modId.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
        }
        return ids;
    }

    /** The mod's classes (under net/synenor in the class folders) whose class file names the annotation, as FML's scan finds them. */
    private static List<Class<?>> annotatedClasses(String descriptor) throws IOException, ClassNotFoundException {
        List<Class<?>> out = new ArrayList<>();
        // Only class folders holding net/synenor are scanned, and jar URLs are skipped, whereas
        // FML scans the annotation data of every class in each mod file.
        for (URL url : Collections.list(NeoForgeLoader.class.getClassLoader().getResources("net/synenor"))) {
            if (!url.getProtocol().equals("file")) continue;
            Path root = Path.of(URI.create(url.toString())).getParent().getParent();
            try (Stream<Path> files = Files.walk(root.resolve("net/synenor"))) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    if (!new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains(descriptor)) continue;
                    String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                    Class<?> c = Class.forName(name);
                    if (c.getDeclaredAnnotations().length > 0 && (c.isAnnotationPresent(Mod.class) || c.isAnnotationPresent(EventBusSubscriber.class))) out.add(c);
                }
            }
        }
        return out;
    }

    @Override public void serverStarting(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }
    /**
     * Nothing is posted at the start of a tick here, whereas NeoForge posts ServerTickEvent.Pre
     * before each server tick.
     */
    @Override public void tickStart(MinecraftServer server) {}
    /**
     * Empty in this stub, whereas NeoForge posts level tick events around each level's tick.
     */
    @Override public void levelTicked(ServerLevel level) {}
    @Override public void tickEnd(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)); }
    /**
     * Empty here, whereas NeoForge posts PlayerEvent.PlayerLoggedInEvent when a player joins.
     */
    @Override public void joined(ServerPlayer player) {}
    @Override public void left(ServerPlayer player) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player)); }
    @Override public void died(LivingEntity entity) { NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, entity.getLastDamageSource())); }
    @Override public void respawned(ServerPlayer old, ServerPlayer fresh, boolean alive) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh)); }
    /**
     * Empty here, whereas NeoForge posts PlayerEvent.PlayerChangedDimensionEvent when a player
     * moves between levels.
     */
    @Override public void changedLevel(ServerPlayer player, ServerLevel from, ServerLevel to) {}
    @Override public InteractionResult attackBlock(ServerPlayer player, BlockPos pos) {
        return cancelled(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player)));
    }
    @Override public InteractionResult attackEntity(ServerPlayer player, Entity target) {
        return cancelled(NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)));
    }
    private static InteractionResult cancelled(Event e) {
        return e instanceof ICancellableEvent c && c.isCanceled() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean deliver(ServerPlayer from, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> r = PayloadRegistrar.TO_SERVER.get(payload.type().id());
        if (r == null) return false;
        CustomPacketPayload decoded = PacketDistributor.roundTrip(PayloadRegistrar.TO_SERVER, payload);
        ((IPayloadHandler) r.handler()).handle(decoded, new IPayloadContext() {
            @Override public Player player() { return from; }
            @Override public void enqueueWork(Runnable task) { from.serverLevel().getServer().execute(task); }
        });
        return true;
    }
    @Override public List<String[]> drainSent() {
        List<String[]> out = new ArrayList<>();
        for (PacketDistributor.Sent s : PacketDistributor.drainSent())
            out.add(new String[] {s.to().getScoreboardName(), s.payload().type().id().getPath()});
        return out;
    }
    @Override public void stopping(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }
    @Override public void stopped(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server)); }
    @Override public void fillTab(ResourceKey<CreativeModeTab> tab, List<ItemStack> items) {
        items.addAll(MOD_BUS.post(new BuildCreativeModeTabContentsEvent(tab)).added());
    }

    /**
     * The console's client as NeoForge runs it: the client-side mod-bus events once per process (key
     * mappings, entity renderers, reload listeners, then run once, and client extensions); payloads
     * through the registered client handlers; ClientTickEvent.Post after each client tick; in a frame,
     * the game's level render (which posts RenderLevelStageEvent at each stage; the host's first and last
     * listeners tell each stage's share), the held items' custom renderers and RenderGuiLayerEvent.Post
     * for the camera overlays layer; ClientPlayerNetworkEvent.LoggingOut on disconnect.
     */
    public static final class Client extends ConsoleClient {
        private static final List<KeyMapping> KEYS = new ArrayList<>();
        /** Device counters when a stage's listeners began, and what each stage drew in the frame: {draw calls, vertices, GUI calls}. */
        private static final long[] STAGE_START = new long[2];
        private static final Map<String, long[]> STAGES = new LinkedHashMap<>();

        public Client(ConsoleServer host) { super(host); }

        @Override protected void start() {
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RenderLevelStageEvent.class, e -> {
                STAGE_START[0] = DeviceCounters.drawCalls();
                STAGE_START[1] = DeviceCounters.vertices();
            });
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderLevelStageEvent.class, e -> STAGES.put(e.getStage().name(),
                    new long[] {DeviceCounters.drawCalls() - STAGE_START[0], DeviceCounters.vertices() - STAGE_START[1], 0}));
            KEYS.addAll(MOD_BUS.post(new RegisterKeyMappingsEvent()).mappings());
            MOD_BUS.post(new EntityRenderersEvent.RegisterRenderers());
            // The registered listeners run once here against the current resource manager, whereas
            // NeoForge adds them to the client's reload cycle so they run again on every resource
            // reload.
            MOD_BUS.post(new RegisterClientReloadListenersEvent()).listeners().forEach(l -> l.onResourceManagerReload(mc.getResourceManager()));
            MOD_BUS.post(new RegisterClientExtensionsEvent());
        }
        @Override protected List<KeyMapping> keyMappings() { return List.copyOf(KEYS); }
        @Override protected String hooks() { return RegisterClientExtensionsEvent.ITEMS.size() + " item extension(s)"; }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected void link(ServerPlayer p, boolean on) {
            IPayloadContext context = new IPayloadContext() {
                @Override public Player player() { return mc.player; }
                @Override public void enqueueWork(Runnable task) { mc.execute(task); }
            };
            PacketDistributor.attachClient(p, on ? payload -> ((IPayloadHandler) PayloadRegistrar.TO_CLIENT.get(payload.type().id()).handler()).handle(payload, context) : null);
            ClientPacketDistributor.setConnection(on ? p : null);
        }
        /**
         * Only ClientTickEvent.Post is posted here, whereas NeoForge also posts
         * ClientTickEvent.Pre before each client tick.
         */
        @Override protected void ticked() { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }
        @Override protected void loggingOut() { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }
        @Override protected void stopping() {}
        @Override protected Screen configScreen(Screen parent) { return null; }

        @Override protected void drawHooks(GuiGraphicsExtractor graphics, List<String> texts) {
            DeltaTracker delta = mc.getDeltaTracker();
            STAGES.clear();
            draw("level", texts, () -> mc.gameRenderer.renderLevel(delta));
            long[] level = lastFrame().get("level");
            for (var stage : STAGES.entrySet()) {
                level[0] -= stage.getValue()[0];
                level[1] -= stage.getValue()[1];
                lastFrame().put(stage.getKey(), stage.getValue());
            }
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = mc.player.getItemInHand(hand);
                IClientItemExtensions extensions = RegisterClientExtensionsEvent.ITEMS.get(stack.getItem());
                BlockEntityWithoutLevelRenderer renderer = extensions == null ? null : extensions.getCustomRenderer();
                if (renderer == null) continue;
                ItemDisplayContext context = (hand == InteractionHand.MAIN_HAND) == (mc.player.getMainArm() == HumanoidArm.RIGHT)
                        ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
                int light = LevelRenderer.getLightCoords(mc.level, mc.player.blockPosition());
                draw("item " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " " + hand, texts, () -> {
                    Map<RenderType, long[]> buffers = new LinkedHashMap<>();
                    renderer.renderByItem(stack, context, new PoseStack(), type -> counting(buffers.computeIfAbsent(type, t -> new long[1])), light, OverlayTexture.NO_OVERLAY);
                    buffers.values().forEach(n -> { if (n[0] > 0) DeviceCounters.countDraw(n[0]); });   // one draw per render type
                });
            }
            // Only the camera overlays layer gets an event here, and only Post, whereas NeoForge
            // posts RenderGuiLayerEvent.Pre and Post around every GUI layer.
            drawHud(graphics, texts, () -> draw("hud " + VanillaGuiLayers.CAMERA_OVERLAYS, texts,
                    () -> NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(VanillaGuiLayers.CAMERA_OVERLAYS, graphics, delta))));
        }

        /** A buffer that only counts the vertices written to it. */
        private static VertexConsumer counting(long[] n) {
            return new VertexConsumer() {
                @Override public VertexConsumer addVertex(float x, float y, float z) { n[0]++; return this; }
                @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setUv1(int u, int v) { return this; }
                @Override public VertexConsumer setUv2(int u, int v) { return this; }
                @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
            };
        }
    }
}
