/*
 * Stand-in host (Minecraft's dedicated server and Fabric Loader cannot be had here):
 * a console server that loads the mod as Fabric Loader would, from the entrypoints in
 * fabric.mod.json, runs a server with a flat overworld (and a nether and an end), fires Fabric's
 * lifecycle, level-load, connection and tick events, and reads lines from standard input. A line
 * starting with "/" is a command for the dispatcher the mod filled; the other lines stand for what a
 * player does in game (type "help"). It prints what happens so a person can follow each job.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.launch.MixinLoader;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtJson;
import net.minecraft.nbt.ValueTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.synenor.api.SyneNorApi;
import net.synenor.api.SyneNorSkill;
import net.synenor.network.SelectSkillPayload;

public class ConsoleServer {
    /** What the loader that runs the mod does at each point of the server's life. */
    public interface Loader {
        /** Loads the mods (once per process) and returns their ids. */
        List<String> loadMods(Path configDir);
        void serverStarting(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher);
        void tickStart(MinecraftServer server);
        void levelTicked(ServerLevel level);
        void tickEnd(MinecraftServer server);
        void joined(ServerPlayer player);
        void left(ServerPlayer player);
        void died(LivingEntity entity);
        /** A player was made anew: after a death, or alive (on leaving the End). */
        void respawned(ServerPlayer old, ServerPlayer fresh, boolean alive);
        void changedLevel(ServerPlayer player, ServerLevel from, ServerLevel to);
        InteractionResult attackBlock(ServerPlayer player, BlockPos pos);
        InteractionResult attackEntity(ServerPlayer player, Entity target);
        /** Delivers a payload a client sent; false when nothing receives it. */
        boolean deliver(ServerPlayer from, CustomPacketPayload payload);
        /** The payloads sent to players since the last call, as (player name, payload id). */
        List<String[]> drainSent();
        void stopping(MinecraftServer server);
        void stopped(MinecraftServer server);
        /** Adds what the mods add to a creative tab through the loader's event, as the tab's contents are built. */
        void fillTab(ResourceKey<CreativeModeTab> tab, List<ItemStack> items);
    }

    /** A client attached to the console: it gets the lines the server does not know, and ticks with the server. */
    public interface Client {
        void connect(ServerPlayer player);
        void disconnect();
        boolean run(String[] line);
        void tick();
        void stop();
    }

    /** The slot number the game saves the offhand item under. */
    private static final int OFFHAND_SLOT = 40;

    private final Loader loader;
    private Client client;
    private final Path dir;
    private final PrintStream out;
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Set<Entity> reportedDead = new HashSet<>();
    private ServerPlayer current;
    private boolean stopped;

    public ConsoleServer(Loader loader, Path dir, PrintStream out) {
        this.loader = loader;
        this.dir = dir;
        this.out = out;
        List<String> mods = loader.loadMods(dir.resolve("config"));
        this.server = new MinecraftServer(dir.resolve("world"), false);
        loader.serverStarting(server, dispatcher);
        out.println("Server started with " + mods + "; " + BuiltInRegistries.ITEM.keySet().size() + " item(s), "
                + BuiltInRegistries.ENTITY_TYPE.keySet().size() + " entity type(s). Type \"help\".");
        out.println("Creative tabs with items: " + creativeTabs());
    }

    /** Each creative tab that lists something (the registered ones and the vanilla Combat tab), built as the creative inventory builds it. */
    private String creativeTabs() {
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) keys.add(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id));
        keys.add(CreativeModeTabs.COMBAT);
        List<String> shown = new ArrayList<>();
        for (ResourceKey<CreativeModeTab> key : keys) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key.identifier());
            List<ItemStack> items = tab == null ? new ArrayList<>() : tab.getDisplayItems();
            loader.fillTab(key, items);
            if (!items.isEmpty()) shown.add(key.identifier() + (tab == null ? "" : " \"" + tab.getDisplayName().getString() + "\"")
                    + " " + items.stream().map(i -> BuiltInRegistries.ITEM.getKey(i.getItem()).toString()).toList());
        }
        return shown.isEmpty() ? "none" : String.join("; ", shown);
    }

    /**
     * Starts a server under dir with the mod loaded as Fabric would (its entrypoints run the first
     * time only, as they do once per process), and returns it.
     */
    public static ConsoleServer startFabric(Path dir, PrintStream out) {
        return new ConsoleServer(new Fabric(), dir, out);
    }

    /**
     * Arguments: [--dir <folder>] [--neoforge] [--client]; the folder is run/ unless given. The host runs
     * through its class loader, which applies the mods' mixins (the "client" ones with --client), as the loaders do.
     */
    public static void main(String[] args) throws Exception {
        List<String> list = List.of(args);
        int d = list.indexOf("--dir");
        Path dir = Path.of(d >= 0 && d + 1 < args.length ? args[d + 1] : "run");
        boolean neoForge = list.contains("--neoforge"), client = list.contains("--client");
        if (!(ConsoleServer.class.getClassLoader() instanceof MixinLoader)) {
            MixinLoader loader = new MixinLoader(ConsoleServer.class.getClassLoader(), client);
            Thread.currentThread().setContextClassLoader(loader);
            try {
                loader.loadClass(ConsoleServer.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof Exception x ? x : e;
            }
            return;
        }
        ConsoleServer host = !neoForge ? startFabric(dir, System.out) : client ? NeoForgeLoader.startClient(dir, System.out) : NeoForgeLoader.start(dir, System.out);
        if (client && !neoForge) host.attach(new ConsoleClient(host));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.stopped && (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                host.run(line.trim());
            }
        }
        if (!host.stopped) host.run("stop");
    }

    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return current; }
    public ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    public void attach(Client c) { client = c; }
    public Client client() { return client; }
    public PrintStream out() { return out; }

    /** Reads fabric.mod.json and runs each entrypoint of the kind, in order, as Fabric Loader does. */
    public static List<String> loadFabricEntrypoints(String kind) {
        List<String> ids = new ArrayList<>();
        try {
            for (JsonObject mod : fabricMods()) {
                ids.add(mod.get("id").getAsString());
                loadLanguage(mod.get("id").getAsString());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods' fabric.mod.json", e);
        }
        for (Object init : fabricEntrypoints(kind)) {
            if (init instanceof ModInitializer m) m.onInitialize();
            else if (init instanceof net.fabricmc.api.ClientModInitializer c) c.onInitializeClient();
        }
        return ids;
    }

    /** Every fabric.mod.json on the class path. */
    private static List<JsonObject> fabricMods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        var urls = ConsoleServer.class.getClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            try (InputStream in = urls.nextElement().openStream()) {
                mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        return mods;
    }

    /** The objects of the mods' entrypoints of a kind, made in order, as Fabric Loader makes them. */
    public static List<Object> fabricEntrypoints(String kind) {
        List<Object> made = new ArrayList<>();
        try {
            for (JsonObject mod : fabricMods()) {
                JsonObject entries = mod.getAsJsonObject("entrypoints");
                if (entries == null || !entries.has(kind)) continue;
                // Each entry is read as a bare class name and made with its no-argument
                // constructor. Fabric Loader also accepts object entries with an adapter and a
                // value, and method or field references; an object entry makes Gson's getAsString
                // throw here, and a reference fails in Class.forName.
                for (var entry : entries.getAsJsonArray(kind)) made.add(Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance());
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the mods' " + kind + " entrypoints", e);
        }
        return made;
    }

    public static void loadLanguage(String namespace) throws IOException {
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            lang.entrySet().forEach(e -> MutableComponent.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
        }
    }

    /** Runs one line, printing what it did. */
    public void run(String line) {
        try {
            if (line.startsWith("/")) command(line.substring(1));
            else action(line.split("\\s+"));
        } catch (CommandSyntaxException e) {
            out.println("Command failed: " + e.getMessage());
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
        printMessages();
    }

    private void command(String command) throws CommandSyntaxException {
        CommandSourceStack source = current != null ? current.createCommandSourceStack()
                : new CommandSourceStack(Commands.LEVEL_OWNERS, null, server, c -> out.println("[console] " + c.getString()));
        int result = dispatcher.execute(command, source);
        out.println("Command returned " + result);
    }

    private void action(String[] a) {
        switch (a[0]) {
            case "help" -> out.println(String.join("\n",
                    "/<command>                 run a command as the current player (or the console)",
                    "join <name> [op level]     a player joins at 0.5 64 0.5 (op level 4 unless given) and becomes current",
                    "leave [name]               the current (or named) player disconnects",
                    "as <name|console>          choose who acts",
                    "wand [offhand]             put a God Wand in the selected hotbar slot (or the offhand)",
                    "slot <0-8>                 select a hotbar slot",
                    "skill <mode> [slot]        pick a skill, sent as SelectSkillPayload through the mod's receiver",
                    "look <x> <y> <z>           face a point",
                    "tp <x> <y> <z>             move the current player",
                    "use [offhand]              press the use button (right-click)",
                    "hold <ticks>               keep the button held for some ticks",
                    "release                    let go of the use button",
                    "attack block <x> <y> <z>   left-click a block",
                    "attack entity <id>         left-click an entity",
                    "sneak on|off               crouch or stand",
                    "glide                      jump and open an elytra in the air (the jump key again)",
                    "spawn <type> <x> <y> <z> [n]  spawn a mob (or n), e.g. creeper, wolf, warden or experience_orb, in the current player's dimension",
                    "tame <id>                  the current player becomes the owner of a tamable mob (a wolf)",
                    "setblock <x> <y> <z> <block>  place a block, e.g. stone, water or air (water flows)",
                    "block <x> <y> <z>          the block at a point, with its properties",
                    "hurt <amount>              hurt the current player (generic damage; enough of it kills)",
                    "tooltip                    show the held item's tooltip",
                    "dim <overworld|the_nether|the_end>  move the current player to a dimension (from the_end to overworld: the",
                    "                           game's respawn without a death, as through the End's exit portal)",
                    "respawn                    respawn a dead current player",
                    "tick [n]                   run n server ticks (1 if not given)",
                    "api skill | api setskill <SKILL>    another mod asks for or sets the held wand's skill (SyneNorApi)",
                    "api protect <id> | api listen      another mod shields an entity from wand damage, or listens to API casts",
                    "api cast <id> <SKILL> <x> <y> <z> | api cancel <id>   another mod has an entity cast a skill",
                    "status                     players, entities, blocks changed, payloads sent since the last status",
                    "stop                       stop the server (players online are saved under the world folder, as on leave)",
                    "client-help                the client's lines (with --client)"));
            case "join" -> join(a[1], a.length > 2 ? Integer.parseInt(a[2]) : Commands.LEVEL_OWNERS);
            case "leave" -> leave(a.length > 1 ? need(a[1]) : need());
            case "as" -> {
                current = a[1].equals("console") ? null : need(a[1]);
                out.println("Acting as " + (current == null ? "the console" : current.getScoreboardName()));
            }
            case "wand" -> {
                InteractionHand hand = a.length > 1 && a[1].equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                need().setItemInHand(hand, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("synenor", "god_wand"))));
                out.println(name(current) + " holds " + need().getItemInHand(hand) + " in the " + hand);
            }
            case "slot" -> need().getInventory().setSelectedSlot(Integer.parseInt(a[1]));
            case "skill" -> {
                int slot = a.length > 2 ? Integer.parseInt(a[2]) : need().getInventory().getSelectedSlot();
                boolean handled = loader.deliver(need(), new SelectSkillPayload(Integer.parseInt(a[1]), slot));
                server.runTasks();
                out.println("SelectSkillPayload " + (handled ? "delivered" : "had no receiver"));
            }
            case "look" -> look(new Vec3(d(a[1]), d(a[2]), d(a[3])));
            case "tp" -> need().setPos(d(a[1]), d(a[2]), d(a[3]));
            case "use" -> use(a.length > 1 && a[1].equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            case "hold" -> ticks(Integer.parseInt(a[1]));
            case "release" -> {
                boolean using = need().isUsingItem();
                need().releaseUsingItem();
                out.println(using ? "Released the use button" : "Nothing was being used");
            }
            case "attack" -> attack(a);
            case "sneak" -> need().setShiftKeyDown(a[1].equals("on"));
            case "glide" -> {
                need().setOnGround(false);   // a jump, then the jump key again in the air
                out.println(name(current) + (need().tryToStartFallFlying() ? " opens the elytra and glides" : " cannot glide (the elytra stays shut)"));
            }
            case "spawn" -> {
                for (int i = a.length > 5 ? Integer.parseInt(a[5]) : 1; i > 0; i--) spawn(a[1], new Vec3(d(a[2]), d(a[3]), d(a[4])));
            }
            case "setblock" -> {
                var block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(a[4]));
                if (block == null) throw new IllegalStateException("no block " + a[4]);
                ServerLevel level = current != null ? current.level() : server.overworld();
                level.setBlock(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])), block.defaultBlockState(), 3);
            }
            case "block" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                var state = (current != null ? current.level() : server.overworld()).getBlockState(pos);
                var properties = state.writeProperties();
                out.println("Block at " + a[1] + " " + a[2] + " " + a[3] + ": " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + (properties.isEmpty() ? "" : " " + properties));
            }
            case "hurt" -> {
                boolean hurt = need().hurtServer(need().level(), need().level().damageSources().fellOutOfWorld(), Float.parseFloat(a[1]));
                out.printf("%s %s, health %.1f%n", name(current), hurt ? "was hurt" : "took no damage", need().getHealth());
            }
            case "tooltip" -> {
                ItemStack held = need().getMainHandItem();
                if (!held.isEmpty()) held.getItem().appendHoverText(held, Item.TooltipContext.EMPTY,
                        net.minecraft.world.item.component.TooltipDisplay.DEFAULT, c -> out.println("  " + c.getString()),
                        net.minecraft.world.item.TooltipFlag.NORMAL);
            }
            case "dim" -> changeDimension(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, Identifier.parse(a[1])));
            case "respawn" -> respawn(need(), false);
            case "tame" -> {
                Entity pet = need().level().getEntity(Integer.parseInt(a[1]));
                if (!(pet instanceof TamableAnimal tamable)) throw new IllegalStateException("no tamable mob " + a[1]);
                tamable.tame(need());
                out.println(pet + " is now owned by " + name(current));
            }
            case "tick" -> ticks(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "api" -> api(a);
            case "status" -> status();
            case "stop" -> stop();
            default -> {
                if (client == null || !client.run(a)) out.println("Unknown line; type \"help\"");
            }
        }
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static String name(Entity e) { return e instanceof ServerPlayer p ? p.getScoreboardName() : String.valueOf(e); }

    private ServerPlayer need() {
        if (current == null) throw new IllegalStateException("no current player: join or choose one with \"as\"");
        return current;
    }
    private ServerPlayer need(String name) {
        ServerPlayer p = player(name);
        if (p == null) throw new IllegalStateException("no player named " + name);
        return p;
    }

    public ServerPlayer join(String name, int opLevel) {
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(level, name);
        p.setPos(0.5, Level.SURFACE_Y + 1, 0.5);
        loadPlayer(p);
        server.getPlayerList().add(p);
        server.getPlayerList().op(p, opLevel);
        level.addFreshEntity(p);
        if (client != null) client.connect(p);
        loader.joined(p);
        current = p;
        out.println(name + " joined (entity " + p.getId() + ", op level " + opLevel + ")");
        return p;
    }

    private void leave(ServerPlayer p) {
        if (client instanceof ConsoleClient c && c.player() == p) client.disconnect();
        loader.left(p);
        p.disconnect();
        savePlayer(p);
        server.getPlayerList().remove(p);
        p.level().removeEntity(p);
        if (current == p) current = null;
        out.println(p.getScoreboardName() + " left");
    }

    private Path playerFile(ServerPlayer p) {
        // The game keeps player data as compressed NBT in a .dat file per UUID; this stub writes
        // and reads its own JSON text in a .json file instead, holding only position, items,
        // offhand and selected slot.
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getUUID() + ".json");
    }

    /** Writes what the game keeps of a player under the world folder: its place, items and selected slot, and its advancements. */
    private void savePlayer(ServerPlayer p) {
        CompoundTag data = new CompoundTag();
        ListTag pos = new ListTag();
        for (double v : new double[] {p.getX(), p.getY(), p.getZ()}) pos.add(new ValueTag(v));
        data.put("Pos", pos);
        ListTag items = new ListTag();
        for (int slot = 0; slot < p.getInventory().getNonEquipmentItems().size(); slot++) addItem(items, slot, p.getInventory().getItem(slot));
        addItem(items, OFFHAND_SLOT, p.getOffhandItem());
        data.put("Inventory", items);
        data.putInt("SelectedItemSlot", p.getInventory().getSelectedSlot());
        try {
            Files.createDirectories(playerFile(p).getParent());
            Files.writeString(playerFile(p), NbtJson.write(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        p.getAdvancements().save();
    }

    private static void addItem(ListTag items, int slot, ItemStack stack) {
        if (stack.isEmpty()) return;
        CompoundTag item = new CompoundTag();
        item.putInt("Slot", slot);
        item.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        item.putInt("count", stack.getCount());
        if (stack.get(DataComponents.CUSTOM_DATA) != null) item.put("custom_data", stack.get(DataComponents.CUSTOM_DATA).copyTag());
        items.add(item);
    }

    /** Reads what savePlayer wrote of the player, if anything (its advancements the player list reads itself). */
    private void loadPlayer(ServerPlayer p) {
        if (!Files.exists(playerFile(p))) return;
        CompoundTag data;
        try {
            data = (CompoundTag) NbtJson.read(Files.readString(playerFile(p)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ListTag pos = data.getListOrEmpty("Pos");
        p.setPos(coordinate(pos, 0), coordinate(pos, 1), coordinate(pos, 2));
        ListTag items = data.getListOrEmpty("Inventory");
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompoundOrEmpty(i);
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item.getStringOr("id", ""))), item.getIntOr("count", 1));
            item.getCompound("custom_data").ifPresent(tag -> stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)));
            int slot = item.getIntOr("Slot", 0);
            if (slot == OFFHAND_SLOT) p.setItemInHand(InteractionHand.OFF_HAND, stack);
            else p.getInventory().setItem(slot, stack);
        }
        p.getInventory().setSelectedSlot(data.getIntOr("SelectedItemSlot", 0));
    }

    private static double coordinate(ListTag pos, int i) { return ((Number) ((ValueTag) pos.get(i)).value()).doubleValue(); }

    /** What another mod does through the public API, as the host's stand-in for that mod. */
    private void api(String[] a) {
        switch (a[1]) {
            case "skill" -> out.println("isSyneNor " + SyneNorApi.isSyneNor(need().getMainHandItem()) + ", skill " + SyneNorApi.getSkill(need().getMainHandItem()));
            case "setskill" -> {
                SyneNorApi.setSkill(need().getMainHandItem(), SyneNorSkill.valueOf(a[2]));
                out.println("skill now " + SyneNorApi.getSkill(need().getMainHandItem()));
            }
            case "protect" -> {
                Entity shielded = need().level().getEntity(Integer.parseInt(a[2]));
                SyneNorApi.registerDamageFilter((target, caster) -> target != shielded);
                out.println("Wand damage to " + shielded + " is now refused");
            }
            case "listen" -> {
                SyneNorApi.registerCastListener((level, caster, skill, at) -> out.println("API cast heard: " + caster + " cast " + skill + " at " + at));
                out.println("Listening to API casts");
            }
            case "cast" -> {
                Entity caster = (current != null ? current.level() : server.overworld()).getEntity(Integer.parseInt(a[2]));
                boolean ok = caster instanceof LivingEntity l && SyneNorApi.castAsEntity(l, SyneNorSkill.valueOf(a[3]), new Vec3(d(a[4]), d(a[5]), d(a[6])));
                out.println("castAsEntity: " + ok);
            }
            case "cancel" -> out.println("cancelEntityCast: " + (server.overworld().getEntity(Integer.parseInt(a[2])) instanceof LivingEntity l && SyneNorApi.cancelEntityCast(l)));
            default -> {
                if (client == null || !client.run(a)) out.println("Unknown api line");
            }
        }
    }

    private void look(Vec3 at) {
        Vec3 d = at.subtract(need().getEyePosition());
        need().setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        need().setXRot((float) Math.toDegrees(-Math.atan2(d.y, d.horizontalDistance())));
        out.println(name(current) + String.format(" looks at %s (yaw %.1f, pitch %.1f)", at, need().getYRot(), need().getXRot()));
    }

    private void use(InteractionHand hand) {
        ServerPlayer p = need();
        ItemStack stack = p.getItemInHand(hand);
        if (stack.isEmpty()) {
            out.println("Nothing in the " + hand);
            return;
        }
        // The client playing as the player uses through its game mode, which sends the use here.
        InteractionResult result = client instanceof ConsoleClient c && c.player() == p ? c.useItem(hand) : useOnServer(p, hand);
        out.println("use: " + result + (p.isUsingItem() ? " (holding)" : ""));
    }

    /** The server's part of a use: the held item's use, then the tasks it queued. */
    public InteractionResult useOnServer(ServerPlayer p, InteractionHand hand) {
        InteractionResult result = p.getItemInHand(hand).getItem().use(p.level(), p, hand);
        server.runTasks();
        return result;
    }

    private void attack(String[] a) {
        ServerPlayer p = need();
        if (a[1].equals("block")) {
            BlockPos pos = new BlockPos(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
            InteractionResult r = loader.attackBlock(p, pos);
            if (r == InteractionResult.PASS && p.isCreative()) p.level().destroyBlock(pos, false, p, 512);
            out.println("attack block: " + r);
        } else {
            Entity target = p.level().getEntity(Integer.parseInt(a[2]));
            if (target == null) throw new IllegalStateException("no entity " + a[2]);
            InteractionResult r = loader.attackEntity(p, target);
            if (r == InteractionResult.PASS && target instanceof LivingEntity living) {
                // Adds every attribute modifier of the held item to a base of 1, whatever
                // attribute or operation it carries. The game counts only attack-damage modifiers,
                // applied by their operation, with attack cooldown, critical hits and
                // enchantments, so damage here can differ from the game's.
                float damage = 1f + (p.getMainHandItem().isEmpty() ? 0f : (float) p.getMainHandItem().getItem().getAttributeModifiers()
                        .modifiers().stream().mapToDouble(m -> m.modifier().amount()).sum());
                living.hurtServer(p.level(), p.level().damageSources().playerAttack(p), damage);
            }
            out.println("attack entity: " + r);
        }
    }

    private void spawn(String type, Vec3 at) {
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(type));
        ServerLevel level = current != null ? current.level() : server.overworld();
        Entity e = t == null ? null : t.create(level);
        if (e == null) throw new IllegalStateException("cannot spawn " + type);
        e.setPos(at);
        level.addFreshEntity(e);
        out.println("Spawned " + type + " " + e);
    }

    private void changeDimension(ResourceKey<Level> key) {
        ServerPlayer p = need();
        ServerLevel from = p.level(), to = server.getLevel(key);
        if (to == null) throw new IllegalStateException("no dimension " + key.identifier());
        if (from == server.getLevel(Level.END) && to == server.overworld()) {
            // The End's exit portal: the game makes the player anew in the overworld, alive and keeping everything.
            respawn(p, true);
            return;
        }
        from.removeEntity(p);
        p.setLevel(to);
        p.setPos(0.5, Level.SURFACE_Y + 1, 0.5);
        to.addFreshEntity(p);
        loader.changedLevel(p, from, to);
        out.println(p.getScoreboardName() + " moved to " + key.identifier());
    }

    /** Makes the player anew at the overworld's spawn: after a death, or alive, keeping its items, slot and health. */
    private void respawn(ServerPlayer old, boolean alive) {
        if (old.isAlive() != alive) throw new IllegalStateException(old.getScoreboardName() + (alive ? " is dead" : " is alive"));
        ServerPlayer fresh = new ServerPlayer(server.overworld(), old.getScoreboardName());
        fresh.setUUID(old.getUUID());
        fresh.setPos(0.5, Level.SURFACE_Y + 1, 0.5);
        if (alive) {
            for (int i = 0; i < old.getInventory().getNonEquipmentItems().size(); i++) fresh.getInventory().setItem(i, old.getInventory().getItem(i));
            fresh.getInventory().setSelectedSlot(old.getInventory().getSelectedSlot());
            fresh.setItemInHand(InteractionHand.OFF_HAND, old.getOffhandItem());
            fresh.setHealth(old.getHealth());
        }
        int op = server.getPlayerList().getOpLevel(old);
        old.level().removeEntity(old);
        server.getPlayerList().remove(old);
        server.getPlayerList().add(fresh);
        server.getPlayerList().op(fresh, op);
        server.overworld().addFreshEntity(fresh);
        if (client != null) client.connect(fresh);
        loader.respawned(old, fresh, alive);
        current = fresh;
        out.println(fresh.getScoreboardName() + " respawned" + (alive ? " alive in minecraft:overworld" : ""));
    }

    /** Runs server ticks: the start-of-tick event, queued tasks, then each level and its end-of-tick event. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            loader.tickStart(server);
            server.runTasks();
            server.tickLevels(level -> {
                loader.levelTicked(level);
                for (Entity e : level.getAllEntities()) {
                    if (e instanceof LivingEntity l && l.isDeadOrDying() && reportedDead.add(e)) {
                        loader.died(l);
                        out.println(name(e) + " died");
                    }
                }
            });
            loader.tickEnd(server);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) p.connection.tick();
            if (client != null) client.tick();
        }
        out.println("Tick " + server.getTickCount());
    }

    private void status() {
        out.println("Tick " + server.getTickCount());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ItemStack held = p.getMainHandItem();
            out.printf("Player %s (entity %d) in %s at %.2f %.2f %.2f, health %.1f/%.1f, holding %s%s%s%n",
                    p.getScoreboardName(), p.getId(), p.level().dimension().identifier(), p.getX(), p.getY(), p.getZ(),
                    p.getHealth(), p.getMaxHealth(), held, p.isUsingItem() ? ", using it" : "",
                    p.onGround() || p.tickCount == 0 ? "" : ", in the air " + p.connection.aboveGroundTicks() + " tick(s) by the connection's count");
            if (!p.getAdvancements().started().isEmpty()) out.println("  advancements " + new java.util.TreeSet<>(p.getAdvancements().started()));
        }
        for (ServerLevel level : server.getAllLevels()) {
            Map<String, Integer> kinds = new TreeMap<>();
            for (Entity e : level.getAllEntities()) {
                if (e instanceof Player) continue;
                if (e instanceof LivingEntity l) {
                    out.printf("  %s health %.1f/%.1f%n", e, l.getHealth(), l.getMaxHealth());
                } else {
                    kinds.merge(e.getClass().getSimpleName(), 1, Integer::sum);
                }
            }
            if (!kinds.isEmpty() || !level.changedPositions().isEmpty() || !level.effectCounts.isEmpty()) {
                out.println(level.dimension().identifier() + ": other entities " + kinds + ", blocks changed "
                        + level.changedPositions().size() + ", effects " + level.effectCounts);
                level.effectCounts.clear();
            }
        }
        Map<String, Integer> sent = new LinkedHashMap<>();
        for (String[] s : loader.drainSent()) sent.merge(s[1] + " -> " + s[0], 1, Integer::sum);
        out.println("Payloads sent since the last status: " + (sent.isEmpty() ? "none" : sent));
    }

    private void stop() {
        if (client != null) client.stop();
        loader.stopping(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) savePlayer(p);
        for (ServerLevel level : server.getAllLevels()) level.getDataStorage().save();
        loader.stopped(server);
        stopped = true;
        out.println("Server stopped; world saved under " + server.getWorldPath(LevelResource.ROOT));
    }

    private void printMessages() {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            for (Component c : p.shownMessages) out.println("[" + p.getScoreboardName() + " sees] " + c.getString());
            p.shownMessages.clear();
        }
    }

    /** Fabric Loader's part: entrypoints from fabric.mod.json, and Fabric API's events. */
    public static class Fabric implements Loader {
        private static List<String> mods;

        @Override public List<String> loadMods(Path configDir) {
            FabricLoader.getInstance().setConfigDir(configDir);
            synchronized (Fabric.class) {
                if (mods == null) mods = loadFabricEntrypoints("main");
            }
            return mods;
        }
        @Override public void serverStarting(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
            // Passes null where Fabric API hands listeners the command build context, so a mod
            // that reads registries from that argument gets null here.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
            // Fabric fires SERVER_STARTED after SERVER_STARTING once the server is up; this stub
            // fires only SERVER_STARTING, so listeners on SERVER_STARTED never run.
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            for (ServerLevel level : server.getAllLevels()) ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
        }
        @Override public void tickStart(MinecraftServer server) { ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server); }
        /**
         * Fires only the end-of-level-tick event; Fabric API also fires a start-of-level-tick
         * event before each level ticks, which this stub never fires.
         */
        @Override public void levelTicked(ServerLevel level) { ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level); }
        /**
         * Empty body: Fabric API fires END_SERVER_TICK at the end of every server tick, but this
         * stub fires nothing here, so listeners on that event never run.
         */
        @Override public void tickEnd(MinecraftServer server) {}
        @Override public void joined(ServerPlayer p) {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, new PacketSender() {}, p.level().getServer());
        }
        @Override public void left(ServerPlayer p) { ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, p.level().getServer()); }
        /**
         * Fired from the scan in ticks, once per entity object and only after the level has
         * ticked, not from the death itself as in Fabric API; a death from the hurt line is
         * therefore reported on the next tick.
         */
        @Override public void died(LivingEntity e) { ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(e, e.getLastDamageSource()); }
        @Override public void respawned(ServerPlayer old, ServerPlayer fresh, boolean alive) { ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, alive); }
        @Override public void changedLevel(ServerPlayer p, ServerLevel from, ServerLevel to) {
            ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(p, from, to);
        }
        @Override public InteractionResult attackBlock(ServerPlayer p, BlockPos pos) {
            // The face is always UP and the hand always the main hand; in the game the callback
            // gets the face of the block the player actually hit.
            return AttackBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, pos, Direction.UP);
        }
        @Override public InteractionResult attackEntity(ServerPlayer p, Entity target) {
            return AttackEntityCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, target, null);
        }
        @Override public boolean deliver(ServerPlayer from, CustomPacketPayload payload) { return ServerPlayNetworking.receive(from, payload); }
        @Override public List<String[]> drainSent() {
            List<String[]> out = new ArrayList<>();
            for (ServerPlayNetworking.Sent x : ServerPlayNetworking.drainSent())
                out.add(new String[] {x.to().getScoreboardName(), x.payload().type().id().getPath()});
            return out;
        }
        @Override public void stopping(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server); }
        @Override public void stopped(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server); }
        @Override public void fillTab(ResourceKey<CreativeModeTab> tab, List<ItemStack> items) {
            CreativeModeTabEvents.modifyOutputEvent(tab).invoker().modifyOutput(item -> items.add(new ItemStack(item)));
        }
    }
}
