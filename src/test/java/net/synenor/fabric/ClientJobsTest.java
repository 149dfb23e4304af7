/*
 * Drives the mod's client side end to end. Each test joins a player on the console host with a
 * ConsoleClient attached, then feeds host lines through run(): key presses, mouse moves, clicks,
 * ticks and frames. It then checks the client view (screens, ClientServerConfig, SyneNorClientApi,
 * effect state, frame counters) and the server view (wand mode, cooldown payloads, saved config
 * files). JUnit runs the inherited startServer before attachClient, so the host already exists
 * when the client attaches. The widget, click and tickUntil helpers find screen widgets and step
 * ticks until a condition holds.
 */
package net.synenor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.ConsoleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.synenor.api.client.SyneNorClientApi;
import net.synenor.api.client.SyneNorConfigApi;
import net.synenor.client.ClientServerConfig;
import net.synenor.client.SkillWheelScreen;
import net.synenor.client.gui.SyneNorConfigScreen;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.ServerConfigSyncPayload;
import net.synenor.skill.SilentGateManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client jobs, each through the Fabric client entry as joined: the console server with the
 * stand-in client attached (host.ConsoleClient), driven by its lines (keys, mouse, config, frame)
 * and checked on both sides of the in-process connection.
 */
class ClientJobsTest extends ConsoleJobs {
    /**
     * Recreated for each test in attachClient; mc is taken from it once and is read later for the
     * open screen, the local player and the level.
     */
    private ConsoleClient client;
    private Minecraft mc;

    @BeforeEach
    void attachClient() {
        client = new ConsoleClient(host);
        host.attach(client);
        mc = client.minecraft();
        // The client's own files go to this test's folder, as a client started here would keep them.
        SyneNorConfig.loadClient(dir.resolve("config"));
    }

    /** The widget of the open screen whose label starts with the text. */
    private AbstractWidget widget(String label) {
        // Fails with a readable message when no screen is open, instead of a NullPointerException
        // in the stream below. The first child whose text starts with the label wins, so a short
        // label can match a longer one listed earlier.
        assertNotNull(mc.gui.screen(), "no screen is open");
        return mc.gui.screen().children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget \"" + label + "\" in " + mc.gui.screen().children()));
    }

    private void click(String label) {
        AbstractWidget w = widget(label);
        // Clicks two GUI pixels in from the widget's top-left corner, which lands inside any
        // widget more than two pixels wide and tall.
        run("click " + (w.getX() + 2) + " " + (w.getY() + 2));
    }

    private void tickUntil(BooleanSupplier done, int max, String what) {
        // The condition is checked before each tick, so no tick runs when it already holds. On
        // failure the message reads, for example, "the cannon's pressure burst within 80 ticks".
        for (int i = 0; i < max && !done.getAsBoolean(); i++) run("tick");
        assertTrue(done.getAsBoolean(), what + " within " + max + " ticks");
    }

    private JsonObject file(String name) throws IOException {
        // Reads from this test's config folder; the client file is there because attachClient
        // pointed SyneNorConfig.loadClient at it.
        return JsonParser.parseString(Files.readString(dir.resolve("config/" + name))).getAsJsonObject();
    }

    /** A Stone Cannon shot into the ground until its pressure burst reaches the client's renderer. */
    private void fireStoneCannon() {
        // Callers set mode 4 before calling this. It aims at the ground point (20.5, 64, 0.5),
        // charges for 10 ticks and releases.
        run("look 20.5 64 0.5", "use", "hold 10", "release");
        // Polls the client's effect state once per tick, up to 80 ticks, until a
        // CannonPressureRenderer entry appears.
        tickUntil(() -> ConsoleClient.effectState().containsKey("CannonPressureRenderer"), 80, "the cannon's pressure burst");
    }

    @Test
    void theClientPlaysAsTheJoinedPlayer() {
        ServerPlayer p = caster("Alex", 0);
        // Matching entity id and UUID show the client player is the server player that joined.
        assertEquals(p.getId(), mc.player.getId());
        assertEquals(p.getUUID(), mc.player.getUUID());
        assertTrue(mc.level.isClientSide());
        // The tick after tp lets the new position reach the client before it is read.
        run("tp 3.5 64 2.5", "tick");
        assertEquals(3.5, mc.player.getX(), 1e-9);
        assertTrue(mc.player.getMainHandItem().getItem() instanceof net.synenor.item.SyneNorItem);
        assertTrue(mc.player.getMainHandItem() != p.getMainHandItem(), "the client holds its own copy of the stack");
        assertNotNull(ConsoleClient.modMenuFactory());
    }

    @Test
    void skillWheelPickReachesTheServer() {
        ServerPlayer p = caster("Alex", 0);
        // Holding the wheel key for two ticks opens SkillWheelScreen; the key stays down until the
        // release below.
        run("key key.synenor.skill_wheel hold 2");
        assertInstanceOf(SkillWheelScreen.class, mc.gui.screen());
        // Mode 2 sits in slot 2 of page 0: 72 degrees clockwise from the top, 80 wheel units out.
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        // Small windows shrink the wheel. With a 320x240 scaled window the scale is 240/290 ≈
        // 0.83, so the 80-unit radius becomes about 66 pixels; windows of 290 or more keep scale
        // 1. The angle is -90 + 72 = -18 degrees, because screen y grows downward, so -90 points
        // straight up.
        double scale = Math.min(1.0, Math.min(w, h) / 290.0), angle = Math.toRadians(-90 + 2 * 36);
        // At scale 1 the cursor lands about 76 pixels right of and 25 above the centre (cos -18° ≈
        // 0.951, sin -18° ≈ -0.309).
        run("move " + Math.round(w / 2.0 + Math.cos(angle) * 80 * scale) + " " + Math.round(h / 2.0 + Math.sin(angle) * 80 * scale));
        // Drains the log so the next printed() holds only the screen dump.
        printed();
        run("screen");
        assertTrue(printed().stream().anyMatch(l -> l.contains("Earth Drill")), "the wheel shows the hovered skill");
        run("key key.synenor.skill_wheel release");
        // No tick runs between the release and this check, so the pick has already been applied on
        // the server.
        assertEquals(2, mode(p), "SelectSkillPayload(2) reached the server");
        assertNull(mc.gui.screen());
        // This tick lets the skill name reach the player's "[Alex sees]" lines.
        run("tick");
        assertTrue(printed().contains("[Alex sees] §6Earth Drill"));
    }

    @Test
    void nextAndPreviousKeysCycleTheSkill() {
        ServerPlayer p = caster("Alex", 0);
        run("key key.synenor.next_skill", "tick");
        assertEquals(1, mode(p));
        run("key key.synenor.prev_skill", "key key.synenor.prev_skill", "tick");   // netted: one step back from 1, wrapping past 0
        // One step below 0 wraps to 10, the highest mode here.
        assertEquals(10, mode(p));
        run("key key.synenor.next_skill", "key key.synenor.prev_skill", "tick");   // netted to nothing: no payload
        assertEquals(10, mode(p));
    }

    @Test
    void g2g4ConfigScreenAppliesAClientAndAServerOption() throws IOException {
        caster("Alex", 0);
        run("/synenor config pvp false");                                        // a sync: the screen edits the server's copy
        // The sync from the command is what marks the client both synced and editable; caster
        // joins Alex at op level 4.
        assertTrue(ClientServerConfig.isSynced() && ClientServerConfig.canEdit());
        // Keeps the starting value, so the test holds whichever default the client file has.
        boolean post = SyneNorConfig.CLIENT.postEffects;
        run("key key.synenor.config", "tick");
        assertInstanceOf(SyneNorConfigScreen.class, mc.gui.screen());
        click("Post Effects");
        assertEquals(!post, SyneNorConfig.CLIENT.postEffects, "client options are edited live");
        // Switches to the Server page, so the "PvP" lookup below searches that page's widgets.
        click("Server");
        click("PvP");
        assertFalse(SyneNorConfig.SERVER.pvp, "the server option is only a draft until applied");
        // Drains everything sent so far, so the list read after Apply holds only what Apply
        // caused.
        sent(host.player(), Object.class);
        click("Apply");
        // Apply also writes the client file with the toggled value.
        assertEquals(!post, file("synenor-client.json").get("postEffects").getAsBoolean());
        assertTrue(file("synenor-server.json").get("pvp").getAsBoolean(), "the server took ServerConfigUpdatePayload and saved it");
        List<ServerConfigSyncPayload> syncs = sent(host.player(), ServerConfigSyncPayload.class);
        assertEquals(1, syncs.size(), "the accepted update is broadcast");
        // pvp was set false by the command above; the broadcast carried the applied true back to
        // the client's copy.
        assertTrue(ClientServerConfig.snapshot().pvp);
        run("key 256");                                                        // Escape closes it
        assertNull(mc.gui.screen());
    }

    @Test
    void syncPayloadUpdatesTheClient() {
        caster("Alex", 0);
        // Taken before the command, so the check below proves exactly one revision step for the
        // one accepted change.
        int revision = ClientServerConfig.revision();
        run("/synenor config cooldownMultiplier 2.5");
        assertTrue(ClientServerConfig.isSynced());
        assertTrue(ClientServerConfig.canEdit(), "an op of level 4 may edit");
        assertEquals(revision + 1, ClientServerConfig.revision());
        assertEquals(2.5f, ClientServerConfig.snapshot().cooldownMultiplier);
        run("/synenor config skill disable supernova");
        assertTrue(ClientServerConfig.snapshot().disabledSkills.contains("supernova"));
        // Empties the log so only the client-status output is searched.
        printed();
        run("client-status");
        assertTrue(printed().stream().anyMatch(l -> l.startsWith("Server config: synced, editable") && l.contains("cooldown x2.5")));
    }

    @Test
    void castPayloadsReachTheirRenderersAndAreDrawn() {
        caster("Alex", 4);
        // Baseline frame before any cast. lastFrame maps each draw phase to counters, where index
        // 1 is the vertex count.
        run("frame");
        assertEquals(0, client.lastFrame().get("END_MAIN")[1], "nothing to draw before the cast");
        assertEquals(0, client.lastFrame().get("after the level hooks")[1]);
        fireStoneCannon();
        // The same shot also leaves ImpactDebrisRenderer state on the client.
        assertTrue(ConsoleClient.effectState().containsKey("ImpactDebrisRenderer"));
        run("frame 2");
        long[] level = client.lastFrame().get("END_MAIN");
        assertTrue(level[0] > 0 && level[1] > 0, "the level-render hook drew the burst: " + level[0] + " calls, " + level[1] + " vertices");
        assertTrue(client.lastFrame().get("after the level hooks")[1] > 0, "the geometry the hook deferred is drawn before the 3D HUD (GameRendererMixin)");
        assertTrue(client.lastFrame().get("hud synenor:cooldown")[2] > 0, "the cooldown HUD shows the cannon's cooldown");
    }

    @Test
    void disconnectResetsTheClientState() {
        caster("Alex", 4);
        // The config sync makes isSynced true, so the leave below has that state to reset.
        run("/synenor config pvp true");
        fireStoneCannon();
        assertTrue(ClientServerConfig.isSynced());
        assertTrue(ConsoleClient.effectState().keySet().containsAll(List.of("CannonPressureRenderer", "ImpactDebrisRenderer")));
        run("leave");
        assertNull(mc.player);
        assertFalse(ClientServerConfig.isSynced());
        assertFalse(ClientServerConfig.canEdit());
        Map<String, String> left = ConsoleClient.effectState();   // per-cast trackers (plain flags) may stay; no held effects
        // A value containing "=" counts as a held effect; per-cast flags carry no "=".
        assertTrue(left.values().stream().noneMatch(v -> v.contains("=")), "effects held after the disconnect: " + left);
        assertFalse(SyneNorClientApi.isCutsceneActive());
    }

    @Test
    void clientApiReportsACutscene() {
        // Mode 7 casts Silent Gate.
        caster("Alex", 7);
        assertFalse(SyneNorClientApi.isCutsceneActive());
        run("use", "tick 2");                                                  // Silent Gate's prologue for the local caster
        assertTrue(SyneNorClientApi.isCutsceneActive());
        assertTrue(SyneNorClientApi.isCameraHijacked());
        assertTrue(SyneNorClientApi.isMovementLocked());
        assertFalse(SyneNorClientApi.isThirdPersonAimActive(), "no aim mode while a cutscene runs");
        run("tick 10", "key key.sneak hold 2", "key key.sneak release", "tick 3"); // past age 8 a sneak cancels the gate
        assertFalse(SyneNorClientApi.isCutsceneActive());
        assertFalse(SyneNorClientApi.isMovementLocked());
    }

    @Test
    void skipKeyInASilentGateWaitCancelsItOnTheServer() {
        ServerPlayer p = caster("Alex", 7);
        run("use", "tick 490");                                                // BUILD ends at 480: the gate waits
        assertTrue(SyneNorClientApi.isCutsceneActive());
        // Checking the server side as well proves the cancel below takes effect on both ends.
        assertTrue(SilentGateManager.movementLocked(p));
        run("key skip", "tick");                                               // Escape, through AtomicKeyboardMixin
        assertFalse(SyneNorClientApi.isCutsceneActive());
        assertFalse(SilentGateManager.movementLocked(p), "SilentGateCancelPayload reached the server, which let the caster go");
        assertNotNull(cooldown(p, 7), "a cancel in WAIT starts the cooldown");
    }

    @Test
    void pressingF5EndsTheSwordRainCameraScript() {
        caster("Alex", 10);
        run("use", "tick 235", "use", "tick 2");                               // the attack, directed until skipped
        assertTrue(SyneNorClientApi.isCutsceneActive());
        run("key 294 hold 1", "key 294 release");                           // F5, polled by SwordRainCinematic
        assertFalse(SyneNorClientApi.isCutsceneActive());
    }

    @Test
    void addonConfigPageAppearsInTheScreen() {
        // One-element arrays let the anonymous provider's lambdas write values that the test reads
        // back.
        boolean[] flag = {false};
        int[] saved = {0};
        // The provider is registered through a static API, so the finally block unregisters it
        // even when an assertion fails.
        SyneNorConfigApi.register(new SyneNorConfigApi.AddonConfigProvider() {
            @Override public String id() { return "client_jobs_test"; }
            @Override public Component title() { return Component.literal("Test Addon"); }
            @Override public void build(SyneNorConfigApi.Builder b, boolean canEdit) {
                b.toggle(Component.literal("Addon Flag"), () -> flag[0], v -> flag[0] = v, false);
            }
            @Override public void onSave() { saved[0]++; }
        });
        try {
            caster("Alex", 0);
            run("config");                                                      // through Mod Menu's factory
            click("Add-ons");
            printed();
            run("screen");
            // The screen dump must list the addon's title among the drawn texts.
            assertTrue(printed().stream().anyMatch(l -> l.contains("draws the texts") && l.contains("Test Addon")));
            click("Addon Flag");
            // Apply commits the toggle and calls onSave; saved counts one call.
            click("Apply");
            assertTrue(flag[0]);
            assertEquals(1, saved[0]);
        } finally {
            SyneNorConfigApi.unregister("client_jobs_test");
        }
    }
}
