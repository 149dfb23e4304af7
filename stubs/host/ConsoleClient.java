/*
 * Stand-in host, client side (Minecraft's client cannot be had here): the Fabric client
 * entry attached to the console server, in the same process. At its first start in a process it runs
 * the "client" entrypoints of fabric.mod.json, as Fabric Loader does, then the client's first
 * resource reload; it gives Mod Menu's config screen factory (the "modmenu" entrypoint) when asked.
 * It connects as the first player who joins: a client level that reads the server level through and
 * a local player carrying the server player's entity id, on the in-process connection (payloads
 * cross both ways through Fabric API's networking). Each tick it brings the local player up to what
 * the server says of it, ticks the client and fires Fabric's client tick. Its lines press key
 * mappings, move and click the mouse on the open screen, open the config screen, draw frames
 * through the registered level-render and HUD hooks, and print the client's view ("client-help").
 * The loader's part (start, networking, events, hooks drawn in a frame) sits in the protected methods
 * below; NeoForgeLoader.Client overrides them to run the same client as NeoForge would.
 */
package host;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.DeviceCounters;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.synenor.api.client.SyneNorClientApi;
import net.synenor.client.AtomicCinematic;
import net.synenor.client.ClientServerConfig;
import net.synenor.client.FugaCinematic;
import net.synenor.client.PurpleCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SkillCooldownClient;
import net.synenor.client.SwordRainCinematic;
import net.synenor.item.SyneNorItem;
import org.joml.Vector3f;

public class ConsoleClient implements ConsoleServer.Client {
    /** The mod's client classes that keep effect state between frames, whose held state client-status shows. */
    private static final List<String> STATEFUL = List.of("AtomicRenderer", "FugaRenderer", "SilentGateRenderer", "SwordRainRenderer",
            "BlueRedRenderer", "BlockDominionRenderer", "DrillWindRenderer", "CannonPressureRenderer", "SingularityThreadRenderer",
            "SpatialAuraRenderer", "SupernovaAccretionRenderer", "ImpactDebrisRenderer", "ArcaneOrbChargeRenderer",
            "StoneCannonChargeRenderer", "SyneNorPostFxManager", "CustomImpactFrameOverlay", "AtomicCinematic", "FugaCinematic",
            "SilentGateCinematic", "SwordRainCinematic", "PurpleCinematic", "BlueRedInput", "BlockDominionInput",
            "SupernovaSoundscape", "EarthDrillSoundscape", "StoneCannonWindSound");
    private static boolean started;
    /** Device draw calls and vertices when the mods' END_MAIN hooks began [0, 1] and ended [2, 3] in the frame; -1 if they did not run. */
    private static final long[] END_MAIN = {-1, -1, -1, -1};

    protected final ConsoleServer host;
    protected final PrintStream out;
    protected final Minecraft mc = Minecraft.getInstance();
    private final Set<String> held = new LinkedHashSet<>();
    private final Map<String, long[]> lastFrame = new LinkedHashMap<>();
    private ServerPlayer serverPlayer;
    private boolean useSent;

    public ConsoleClient(ConsoleServer host) {
        this.host = host;
        this.out = host.out();
        synchronized (ConsoleClient.class) {
            if (!started) {
                start();
                started = true;
            }
        }
        out.println("Client started: " + keyMappings().size() + " mod key mapping(s), " + hooks() + ". Type \"client-help\".");
    }

    // ---- the loader's part (Fabric here) ----

    /** Once per process: the loader starts the mods' client side, then the client's first resource reload. */
    protected void start() {
        // The host's own END_MAIN listeners, before and after the mods', note the counters so a frame tells their share.
        LevelRenderEvents.END_MAIN.register(context -> mark(0));
        ConsoleServer.loadFabricEntrypoints("client");
        LevelRenderEvents.END_MAIN.register(context -> mark(2));
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(mc.getResourceManager());
    }
    /** The mods' key mappings the loader put in the controls list. */
    protected List<KeyMapping> keyMappings() { return KeyMappingHelper.registered(); }
    /** What else the mods hooked, for the start line. */
    protected String hooks() { return HudElementRegistry.elements().size() + " HUD layer(s)"; }
    /** Payloads the server sends the player reach the mods' client receivers, and the client sends as the player; or neither. */
    protected void link(ServerPlayer p, boolean on) {
        ServerPlayNetworking.attachClient(p, on ? ClientPlayNetworking::receive : null);
        ClientPlayNetworking.setConnection(on ? p : null);
    }
    protected void ticked() { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc); }
    protected void loggingOut() { ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc); }
    protected void stopping() { ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc); }
    /** The config screen a mod gives the loader's mod list (Mod Menu's factory on Fabric), or null. */
    protected Screen configScreen(Screen parent) {
        ConfigScreenFactory<?> factory = modMenuFactory();
        return factory == null ? null : factory.create(parent);
    }
    /** Draws the level and the loader's level and HUD hooks, each counted as a part of lastFrame. */
    protected void drawHooks(GuiGraphicsExtractor graphics, List<String> texts) {
        Arrays.fill(END_MAIN, -1);
        DeviceCounters.reset();
        mc.gameRenderer.renderLevel(mc.getDeltaTracker());
        long calls = DeviceCounters.drawCalls(), vertices = DeviceCounters.vertices();
        boolean outline = mc.gameRenderer.levelRenderer().blockOutlineDrawn();
        if (END_MAIN[0] >= 0) {
            lastFrame.put("entities", new long[] {END_MAIN[0], END_MAIN[1], 0});
            lastFrame.put("END_MAIN", new long[] {END_MAIN[2] - END_MAIN[0], END_MAIN[3] - END_MAIN[1], 0});
            lastFrame.put("outline", new long[] {outline ? 1 : 0, outline ? 24 : 0, 0});
            long[] hands = mc.gameRenderer.handsFrom();
            long levelCalls = hands[0] >= 0 ? hands[0] : calls, levelVertices = hands[0] >= 0 ? hands[1] : vertices;
            lastFrame.put("after the level hooks", new long[] {levelCalls - END_MAIN[2] - (outline ? 1 : 0), levelVertices - END_MAIN[3] - (outline ? 24 : 0), 0});
            if (hands[0] >= 0) lastFrame.put("hands", new long[] {calls - hands[0], vertices - hands[1], 0});
        }
        drawHud(graphics, texts, () -> {
            for (var e : HudElementRegistry.elements().entrySet()) {
                draw("hud " + e.getKey(), texts, () -> e.getValue().extractRenderState(graphics, mc.getDeltaTracker()));
            }
        });
    }

    /** The game's overlay as "hud" (empty unless a mod draws in its place), then the loader's layers, which are drawn in it. */
    protected final void drawHud(GuiGraphicsExtractor graphics, List<String> texts, Runnable layers) {
        draw("hud", texts, () -> mc.gui.hud.extractRenderState(graphics, mc.getDeltaTracker()));
        if (mc.gui.hud.takeExtracted()) layers.run();
    }

    private static void mark(int at) {
        END_MAIN[at] = DeviceCounters.drawCalls();
        END_MAIN[at + 1] = DeviceCounters.vertices();
    }

    /** The config screen factory a mod gives Mod Menu through its "modmenu" entrypoint, or null if none does. */
    public static ConfigScreenFactory<?> modMenuFactory() {
        for (Object api : ConsoleServer.fabricEntrypoints("modmenu")) return ((ModMenuApi) api).getModConfigScreenFactory();
        return null;
    }

    public Minecraft minecraft() { return mc; }
    /** The server player this client plays as, or null when not connected. */
    public ServerPlayer player() { return serverPlayer; }
    /**
     * What each part drew in the last frame: {draw calls, vertices, GUI calls}, by part: "entities" (entity
     * renderers), "END_MAIN" (the level-render hooks), "outline", "after the level hooks" (the rest of the
     * level frame: deferred geometry, post passes), "hands" (when drawn), "hud" (the game's overlay: empty, unless a
     * mod draws in its place), then each "hud <id>" layer (not drawn when a mod took the overlay) and the "screen".
     * Under NeoForge: "level" (the game's level render: entities, outline, hands), each RenderLevelStageEvent
     * stage by name, "item <id> <hand>" (an item's custom renderer), "hud <layer id>", and the "screen".
     */
    public Map<String, long[]> lastFrame() { return lastFrame; }

    // ---- connection ----

    @Override public void connect(ServerPlayer p) {
        if (serverPlayer != null && !serverPlayer.getUUID().equals(p.getUUID())) {
            out.println("The client stays connected as " + serverPlayer.getScoreboardName());
            return;
        }
        boolean fresh = serverPlayer == null;
        if (!fresh) link(serverPlayer, false);
        serverPlayer = p;
        enter(p.level(), fresh);
        mc.gameMode = new MultiPlayerGameMode(hand -> {
            useSent = true;
            return host.useOnServer(p, hand);
        });
        link(p, true);
        out.println("Client " + (fresh ? "connected" : "respawned") + " as " + p.getScoreboardName() + " (entity " + mc.player.getId() + ")");
    }

    /** A client level showing the server level, and a local player in it standing for the server player. */
    private void enter(Level server, boolean fresh) {
        ClientLevel level = new ClientLevel(server.dimension(), server.dimensionType());
        level.readThrough(server);
        LocalPlayer local = new LocalPlayer(level);
        local.setId(serverPlayer.getId());
        local.setUUID(serverPlayer.getUUID());
        mirror(local);
        if (fresh) {
            mc.connect(level, local);
        } else {
            mc.level = level;
            mc.player = local;
            level.addFreshEntity(local);
        }
    }

    /** The local player as the server describes it: place, facing, motion, health, game mode, items and item use. */
    private void mirror(LocalPlayer local) {
        ServerPlayer p = serverPlayer;
        local.setPos(p.position());
        local.setYRot(p.getYRot());
        local.setXRot(p.getXRot());
        local.setDeltaMovement(p.getDeltaMovement());
        local.setOnGround(p.onGround());
        if (local.getMaxHealth() != p.getMaxHealth()) local.setMaxHealth(p.getMaxHealth());
        local.setHealth(p.getHealth());
        if (local.isSpectator() != p.isSpectator() || local.isCreative() != p.isCreative())
            local.setMode(p.isSpectator() ? Player.Mode.SPECTATOR : p.isCreative() ? Player.Mode.CREATIVE : Player.Mode.SURVIVAL);
        if (local.isFallFlying() != p.isFallFlying()) {
            if (p.isFallFlying()) local.startFallFlying();
            else local.stopFallFlying();
        }
        Inventory theirs = p.getInventory(), mine = local.getInventory();
        for (int i = 0; i < theirs.getNonEquipmentItems().size(); i++) {
            if (!ItemStack.matches(mine.getItem(i), theirs.getItem(i))) mine.setItem(i, theirs.getItem(i).copy());
        }
        mine.setSelectedSlot(theirs.getSelectedSlot());
        if (!ItemStack.matches(local.getOffhandItem(), p.getOffhandItem())) local.setItemInHand(InteractionHand.OFF_HAND, p.getOffhandItem().copy());
        if (p.isUsingItem() && !local.isUsingItem()) local.startUsingItem(p.getUsedItemHand());
        else if (!p.isUsingItem() && local.isUsingItem()) local.stopUsingItem();
    }

    /** The use button, pressed in game: the client's game mode uses the held item (its view of the player brought up to date first). */
    public InteractionResult useItem(InteractionHand hand) {
        mirror(mc.player);
        useSent = false;
        InteractionResult result = mc.gameMode.useItem(mc.player, hand);
        if (!useSent) out.println("The client refused the use and sent nothing to the server");
        return result;
    }

    @Override public void disconnect() {
        if (serverPlayer == null) return;
        loggingOut();
        link(serverPlayer, false);
        mc.disconnect();
        out.println("Client disconnected (was " + serverPlayer.getScoreboardName() + ")");
        serverPlayer = null;
    }

    @Override public void tick() {
        if (serverPlayer != null && mc.level != null) {
            if (mc.level.readsThrough() != serverPlayer.level()) enter(serverPlayer.level(), false);
            mirror(mc.player);
        }
        mc.tick();
        ticked();
        printSeen();
    }

    @Override public void stop() {
        disconnect();
        for (String name : List.copyOf(held)) key(name, "release", 0);
        for (KeyMapping m : KeyMapping.all()) while (m.consumeClick()) { /* a new client starts with no presses queued */ }
        stopping();
        mc.setScreenAndShow(null);
        out.println("Client stopped");
    }

    // ---- lines ----

    @Override public boolean run(String[] a) {
        switch (a[0]) {
            case "client-help" -> out.println(String.join("\n",
                    "key <mapping|code|skip> [hold <ticks>|release]  tap a key (press and let go), or press it and run",
                    "                           ticks holding it, or let it go; a mapping by its name, e.g. key.synenor.skill_wheel,",
                    "                           key.synenor.next_skill, key.synenor.prev_skill, key.synenor.config, key.sneak;",
                    "                           an unbound mapping is pressed itself; skip is Escape (cutscene skip)",
                    "move <x> <y>               move the mouse to a point in GUI units (the window is 427x240)",
                    "click <x> <y> [right]      click there (left unless right)",
                    "drag <x1> <y1> <x2> <y2>   press the left button at one point, move to the other, let go",
                    "scroll <x> <y> <amount>    turn the wheel there (positive is up)",
                    "screen                     the open screen's widgets with labels and bounds, and the texts it draws",
                    "config                     open the config screen through the mod list's factory (Mod Menu's on Fabric), or tap key.synenor.config and tick",
                    "frame [n]                  draw n frames through the loader's level-render, item and HUD hooks, printing what each drew",
                    "client-status              the client's view: held skill, cooldowns shown, synced server config, cutscenes, the last",
                    "                           frame's camera (fov, shake, hands), effect state, sounds playing with their volume",
                    "api addon                  another mod adds a settings page with one toggle to the config screen (SyneNorConfigApi)",
                    "api client [entity id]     another mod's client asks SyneNorClientApi: cutscene, camera and input locks, hidden body or",
                    "                           hand, aim, cutscene camera, the local player's cast state, and an entity's (the local player",
                    "                           unless given) cast state and Block Dominion state"));
            case "key" -> key(a[1], a.length > 2 ? a[2] : "tap", a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "move" -> mc.mouseHandler.onMove(d(a[1]), d(a[2]));
            case "click" -> {
                int button = a.length > 3 && a[3].equals("right") ? 1 : 0;
                AbstractWidget target = widgetAt(d(a[1]), d(a[2]));
                Screen before = mc.gui.screen();
                mc.mouseHandler.onMove(d(a[1]), d(a[2]));
                mc.mouseHandler.onButton(button, true);
                mc.mouseHandler.onButton(button, false);
                out.println("Clicked " + (target == null ? "no widget" : "a widget, now " + target) + screenChange(before));
            }
            case "drag" -> {
                AbstractWidget target = widgetAt(d(a[1]), d(a[2]));
                mc.mouseHandler.onMove(d(a[1]), d(a[2]));
                mc.mouseHandler.onButton(0, true);
                for (int i = 1; i <= 4; i++) mc.mouseHandler.onMove(d(a[1]) + (d(a[3]) - d(a[1])) * i / 4, d(a[2]) + (d(a[4]) - d(a[2])) * i / 4);
                mc.mouseHandler.onButton(0, false);
                out.println("Dragged " + (target == null ? "no widget" : target));
            }
            case "scroll" -> {
                mc.mouseHandler.onMove(d(a[1]), d(a[2]));
                mc.mouseHandler.onScroll(0, d(a[3]));
                out.println("Scrolled " + a[3]);
            }
            case "screen" -> printScreen();
            case "config" -> {
                Screen screen = configScreen(mc.gui.screen());
                if (screen == null) throw new IllegalStateException("no mod gives the loader's mod list a config screen");
                mc.setScreenAndShow(screen);
                out.println("Opened " + describe(mc.gui.screen()) + " through the mod list's factory");
            }
            case "frame" -> frames(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "client-status" -> status();
            case "api" -> {
                if (a.length < 2 || !List.of("addon", "client").contains(a[1])) return false;
                if (a[1].equals("client")) {
                    clientApi(a);
                    return true;
                }
                boolean[] flag = {false};
                net.synenor.api.client.SyneNorConfigApi.register(new net.synenor.api.client.SyneNorConfigApi.AddonConfigProvider() {
                    @Override public String id() { return "console_addon"; }
                    @Override public Component title() { return Component.literal("Console Addon"); }
                    @Override public void build(net.synenor.api.client.SyneNorConfigApi.Builder b, boolean canEdit) {
                        b.toggle(Component.literal("Console Flag"), () -> flag[0], v -> flag[0] = v, false);
                    }
                    @Override public void onSave() { out.println("Console Addon saved: flag " + flag[0]); }
                });
                out.println("Registered the Console Addon page (the Add-ons tab of the config screen)");
            }
            default -> { return false; }
        }
        host.server().runTasks();
        printSeen();
        return true;
    }

    private static double d(String s) { return Double.parseDouble(s); }

    /** What another mod's client code reads through SyneNorClientApi. */
    private void clientApi(String[] a) {
        if (mc.player == null) throw new IllegalStateException("the client is in no level: a player must join");
        Entity entity = a.length > 2 ? mc.level.getEntity(Integer.parseInt(a[2])) : mc.player;
        if (!(entity instanceof LivingEntity living)) throw new IllegalStateException("no living entity " + a[2]);
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        out.println("Cutscene active " + SyneNorClientApi.isCutsceneActive() + ", camera hijacked " + SyneNorClientApi.isCameraHijacked()
                + ", movement locked " + SyneNorClientApi.isMovementLocked() + ", rotation locked " + SyneNorClientApi.isRotationLocked()
                + ", hide first-person body " + SyneNorClientApi.shouldHideFirstPersonBody() + ", hide hand " + SyneNorClientApi.shouldHideFirstPersonHand()
                + ", third-person aim " + SyneNorClientApi.isThirdPersonAimActive());
        var camera = SyneNorClientApi.getActiveCutsceneCamera(partialTick);
        out.println("Cutscene camera: " + (camera == null ? "none" : camera));
        out.println("Local player cast state: " + SyneNorClientApi.getLocalPlayerCastState(partialTick));
        out.println(entity + ": cast state " + SyneNorClientApi.getEntityCastState(living, partialTick) + ", Block Dominion active "
                + SyneNorClientApi.isBlockDominionActive(living) + ", wing flying " + SyneNorClientApi.isBlockDominionWingFlying(living));
    }

    /** Presses, lets go of, or taps a key: the mapping's bound key through the keyboard or mouse, or the mapping itself when unbound. */
    private void key(String name, String how, int ticks) {
        KeyMapping mapping = KeyMapping.get(name);
        InputConstants.Key key;
        if (mapping != null) key = InputConstants.getKey(mapping.saveString());
        else if (name.equals("skip")) key = new InputConstants.Key(InputConstants.Type.KEYBOARD, InputConstants.KEY_ESCAPE);
        else if (name.matches("\\d+")) key = new InputConstants.Key(InputConstants.Type.KEYBOARD, Integer.parseInt(name));
        else throw new IllegalStateException("no key mapping " + name + "; the mods' are "
                + keyMappings().stream().map(m -> m.toString().split(" ")[0]).toList());
        // An unbound mapping the loader did not put in the controls list cannot be bound, so no key reaches it.
        if (mapping != null && key.getValue() < 0 && !keyMappings().contains(mapping))
            throw new IllegalStateException(name + " is unbound and in no controls list (the loader registered no such mapping)");
        switch (how) {
            case "tap" -> {
                press(mapping, key, true);
                press(mapping, key, false);
                out.println("Tapped " + name);
            }
            case "hold" -> {
                press(mapping, key, true);
                held.add(name);
                out.println("Holding " + name + (ticks > 0 ? " for " + ticks + " tick(s)" : ""));
                if (ticks > 0) host.ticks(ticks);
            }
            case "release" -> {
                press(mapping, key, false);
                held.remove(name);
                out.println("Let go of " + name);
            }
            default -> throw new IllegalStateException("key " + name + " [hold <ticks>|release]");
        }
    }

    private void press(KeyMapping mapping, InputConstants.Key key, boolean down) {
        if (key.getValue() < 0) {
            if (down) mapping.press();
            else mapping.release();
        } else if (key.getType() == InputConstants.Type.MOUSE) {
            mc.mouseHandler.onButton(key.getValue(), down);
        } else {
            mc.keyboardHandler.keyPress(mc.getWindow().handle(), down ? KeyboardHandler.PRESS : KeyboardHandler.RELEASE, new KeyEvent(key.getValue(), 0, 0));
        }
    }

    private AbstractWidget widgetAt(double x, double y) {
        Screen s = mc.gui.screen();
        if (s == null) return null;
        for (AbstractWidget w : s.children()) if (w.isMouseOver(x, y)) return w;
        return null;
    }

    private String screenChange(Screen before) {
        Screen now = mc.gui.screen();
        return now == before ? "" : "; screen now " + describe(now);
    }

    private static String describe(Screen s) {
        return s == null ? "none" : s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"";
    }

    private int mouseX() { return (int) (mc.mouseHandler.xpos() / mc.getWindow().getGuiScale()); }
    private int mouseY() { return (int) (mc.mouseHandler.ypos() / mc.getWindow().getGuiScale()); }

    private void printScreen() {
        Screen s = mc.gui.screen();
        if (s == null) {
            out.println("No screen is open");
            return;
        }
        out.println("Screen " + describe(s) + " " + s.width + "x" + s.height + ", mouse at " + mouseX() + " " + mouseY());
        for (AbstractWidget w : s.children()) out.println("  " + w);
        GuiGraphicsExtractor.TEXTS.clear();
        s.extractRenderState(new GuiGraphicsExtractor(s.width, s.height), mouseX(), mouseY(), 1f);
        out.println("  draws the texts " + GuiGraphicsExtractor.TEXTS);
        GuiGraphicsExtractor.TEXTS.clear();
        GuiGraphicsExtractor.DRAW_COUNTS.clear();
    }

    // ---- frames ----

    private void frames(int n) {
        if (mc.level == null) throw new IllegalStateException("the client is in no level: a player must join");
        for (int i = 0; i < n; i++) {
            float partialTick = (i + 1f) / n;
            mc.setPartialTick(partialTick);
            lastFrame.clear();
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            List<String> texts = new ArrayList<>();
            drawHooks(graphics, texts);
            boolean outline = mc.gameRenderer.levelRenderer().blockOutlineDrawn();
            Screen screen = mc.gui.screen();
            if (screen != null) draw("screen", texts, () -> screen.extractRenderState(graphics, mouseX(), mouseY(), partialTick));
            mc.getToastManager().extractRenderState(graphics);   // over everything; no toasts here
            out.printf("Frame %d of %d (partial tick %.2f), draw calls and vertices by hook:%n", i + 1, n, partialTick);
            List<String> idle = new ArrayList<>();
            for (var e : lastFrame.entrySet()) {
                long[] c = e.getValue();
                if (c[0] == 0 && c[1] == 0 && c[2] == 0) idle.add(e.getKey());
                else out.println("  " + e.getKey() + ": " + c[0] + " draw calls, " + c[1] + " vertices" + (c[2] > 0 ? ", " + c[2] + " GUI calls" : ""));
            }
            if (mc.hitResult != null && mc.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && !outline)
                out.println("  the block outline was cancelled by a BEFORE_BLOCK_OUTLINE hook");
            if (!texts.isEmpty()) out.println("  texts " + texts);
            if (!idle.isEmpty()) out.println("  nothing from " + idle);
        }
    }

    /** Runs one hook with the counters cleared, keeping what it drew as a part of lastFrame. */
    protected void draw(String hook, List<String> texts, Runnable r) {
        DeviceCounters.reset();
        GuiGraphicsExtractor.DRAW_COUNTS.clear();
        GuiGraphicsExtractor.TEXTS.clear();
        r.run();
        long gui = GuiGraphicsExtractor.DRAW_COUNTS.values().stream().mapToLong(Integer::longValue).sum();
        lastFrame.put(hook, new long[] {DeviceCounters.drawCalls(), DeviceCounters.vertices(), gui});
        texts.addAll(GuiGraphicsExtractor.TEXTS);
    }

    // ---- status ----

    private void status() {
        if (mc.player == null) {
            out.println("Client not connected");
        } else {
            ItemStack wand = mc.player.getMainHandItem().getItem() instanceof SyneNorItem ? mc.player.getMainHandItem() : mc.player.getOffhandItem();
            int mode = wand.getItem() instanceof SyneNorItem ? SyneNorItem.getSkillMode(wand) : -1;
            out.printf("Client as %s (entity %d) in %s at %.2f %.2f %.2f; skill %s; screen %s%n", serverPlayer.getScoreboardName(), mc.player.getId(),
                    mc.level.dimension().identifier(), mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                    mode < 0 ? "none (no wand held)" : mode + " " + Component.translatable("skill.synenor." + mode).getString(), describe(mc.gui.screen()));
        }
        Map<Integer, Integer> cooldowns = new TreeMap<>();
        for (int m = 0; m <= 10; m++) if (SkillCooldownClient.shown(m) > 0) cooldowns.put(m, SkillCooldownClient.shown(m));
        out.println("Cooldowns shown (ticks by mode): " + (cooldowns.isEmpty() ? "none" : cooldowns));
        var snap = ClientServerConfig.snapshot();
        out.println("Server config: " + (ClientServerConfig.isSynced() ? "synced" : "not synced") + ", " + (ClientServerConfig.canEdit() ? "editable" : "not editable")
                + ", revision " + ClientServerConfig.revision() + "; pvp " + snap.pvp + ", damage x" + snap.damageMultiplier
                + ", cooldown x" + snap.cooldownMultiplier + ", disabled " + snap.disabledSkills);
        out.println("Cutscenes: atomic " + AtomicCinematic.active() + ", fuga " + FugaCinematic.active() + ", silent gate " + SilentGateCinematic.active()
                + ", sword rain " + SwordRainCinematic.active() + ", purple " + PurpleCinematic.active() + "; movement locked "
                + SyneNorClientApi.isMovementLocked() + ", rotation locked " + SyneNorClientApi.isRotationLocked());
        if (mc.gameRenderer.fov() > 0) {
            Vector3f tilt = mc.gameRenderer.bobHurtPose().getEulerAnglesZYX(new Vector3f());
            out.printf("Camera at the last frame: at %s, fov %.2f (option %d), shake roll %.3f pitch %.3f degrees, hands %s%n",
                    mc.gameRenderer.mainCamera().position(), mc.gameRenderer.fov(), mc.options.fov().get(),
                    Math.toDegrees(tilt.z), Math.toDegrees(tilt.x), mc.gameRenderer.handsFrom()[0] >= 0 ? "drawn" : "hidden");
        }
        Map<String, String> state = effectState();
        out.println("Effect state held: " + (state.isEmpty() ? "none" : state));
        List<String> sounds = new ArrayList<>();
        mc.getSoundManager().playing().forEach((sound, volume) -> sounds.add(sound + String.format(" at %.3f", volume)));
        out.println("Sounds playing: " + (sounds.isEmpty() ? "none" : sounds));
    }

    /** For each stateful client class, its static (changeable) collections that hold something and its static flags that are on. */
    public static Map<String, String> effectState() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String name : STATEFUL) {
            List<String> parts = new ArrayList<>();
            try {
                for (Field f : Class.forName("net.synenor.client." + name).getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(null);
                    if (v != null && v.getClass().getName().matches(".*(Immutable|Unmodifiable).*")) continue; // tables, not state
                    if (v instanceof Collection<?> c && !c.isEmpty()) parts.add(f.getName() + "=" + c.size());
                    else if (v instanceof Map<?, ?> m && !m.isEmpty()) parts.add(f.getName() + "=" + m.size());
                    else if (v instanceof Boolean b && b && !Modifier.isFinal(f.getModifiers())) parts.add(f.getName());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read " + name, e);
            }
            if (!parts.isEmpty()) out.put(name, String.join(" ", parts));
        }
        return out;
    }

    private void printSeen() {
        if (mc.player == null) return;
        for (Component c : mc.player.shownMessages) out.println("[client sees] " + c.getString());
        mc.player.shownMessages.clear();
    }
}
