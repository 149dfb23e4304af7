/*
 * Stand-in host, NeoForge side (FML and NeoForge are not served by any registry): loads the mod as
 * FML would, from META-INF/neoforge.mods.toml and the class annotated @Mod with that id, built with
 * its mod event bus (the real net.neoforged:bus); registers the static @SubscribeEvent methods of
 * the classes annotated @EventBusSubscriber for this side; posts the registration, setup,
 * payload-registration, creative-tab, lifecycle, tick, player and level events on the buses. Only
 * NeoForge's own implementations are visible to the mod: the thread's class loader hides the other
 * loaders' service entries, as a NeoForge install has none of them.
 */
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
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

    @Override public List<String> loadMods(Path configDir) {
        FMLPaths.CONFIGDIR.set(configDir);
        synchronized (NeoForgeLoader.class) {
            if (mods != null) return mods;
            Thread.currentThread().setContextClassLoader(new NeoForgeOnly(NeoForgeLoader.class.getClassLoader()));
            mods = new ArrayList<>();
            try {
                for (String id : modIds()) {
                    mods.add(id);
                    ConsoleServer.loadLanguage(id);
                    for (Class<?> c : annotatedClasses("Lnet/neoforged/fml/common/Mod;")) {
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
            for (var registry : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB))
                MOD_BUS.post(new RegisterEvent(registry));
            MOD_BUS.post(new FMLCommonSetupEvent()).runWork();
            MOD_BUS.post(new RegisterPayloadHandlersEvent());
            MOD_BUS.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.COMBAT));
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
    @Override public void tickStart(MinecraftServer server) {}
    @Override public void levelTicked(ServerLevel level) {}
    @Override public void tickEnd(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)); }
    @Override public void joined(ServerPlayer player) {}
    @Override public void left(ServerPlayer player) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player)); }
    @Override public void died(LivingEntity entity) { NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, entity.getLastDamageSource())); }
    @Override public void respawned(ServerPlayer old, ServerPlayer fresh) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh)); }
    @Override public void changedLevel(ServerPlayer player, ServerLevel from, ServerLevel to) {}
    @Override public InteractionResult attackBlock(ServerPlayer player, BlockPos pos) {
        return cancelled(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos)));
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

    /** A class loader whose service lists name only NeoForge's implementations (and loaders' neutral ones). */
    private static final class NeoForgeOnly extends ClassLoader {
        NeoForgeOnly(ClassLoader parent) { super(parent); }

        @Override public Enumeration<URL> getResources(String name) throws IOException {
            Enumeration<URL> found = super.getResources(name);
            if (!name.startsWith("META-INF/services/")) return found;
            List<URL> out = new ArrayList<>();
            for (URL url : Collections.list(found)) {
                String kept;
                try (InputStream in = url.openStream()) {
                    kept = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                            .filter(l -> !l.contains(".fabric.")).reduce("", (a, b) -> a + b + "\n");
                }
                out.add(new URL(null, url.toString(), new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL u) {
                        return new URLConnection(u) {
                            @Override public void connect() {}
                            @Override public InputStream getInputStream() { return new java.io.ByteArrayInputStream(kept.getBytes(StandardCharsets.UTF_8)); }
                        };
                    }
                }));
            }
            return Collections.enumeration(out);
        }
    }
}
