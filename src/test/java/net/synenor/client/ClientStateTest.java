/*
 * Checks the client's two mirrors of server state. ClientServerConfig applies a received server
 * config as a copy in SyneNorConfig.SERVER until reset reloads the local one. SkillCooldownClient
 * keeps cooldown timers per mode, ticks them down on the client and clears them on death or a new
 * connection. setUp and tearDown save and restore the static SERVER config and the private server
 * directory around each test, and each test runs with a connected client.
 */
package net.synenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.synenor.api.client.SyneNorConfigApi;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.ServerConfigSyncPayload;
import net.synenor.network.SkillCooldownPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The synced server config and the cooldown mirror: the client state the HUD, wheel and editor read. */
class ClientStateTest {
    @TempDir
    Path dir;

    private final Minecraft mc = Minecraft.getInstance();
    private SyneNorConfig.Server savedServer;
    private Object savedDirectory;

    /**
     * serverDirectory is private, so it is read and written by reflection: it is saved before
     * loadServer(dir) runs and restored after the test.
     */
    private static Field serverDirectory() throws NoSuchFieldException {
        Field field = SyneNorConfig.class.getDeclaredField("serverDirectory");
        field.setAccessible(true);
        return field;
    }

    @BeforeEach
    void setUp() throws ReflectiveOperationException {
        savedServer = SyneNorConfig.SERVER;
        savedDirectory = serverDirectory().get(null);
        SyneNorConfig.loadServer(dir); // the local file: defaults, PvP off
        // Resetting before connecting drops any sync a previous test left behind.
        ClientServerConfig.reset();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
        mc.connect(level, new LocalPlayer(level));
    }

    @AfterEach
    void tearDown() throws ReflectiveOperationException {
        ClientServerConfig.reset();
        mc.disconnect();
        SyneNorConfig.SERVER = savedServer;
        serverDirectory().set(null, savedDirectory);
    }

    /**
     * Builds a payload from a default config that differs only in pvp, serialised with
     * serializeServerForSync.
     */
    private static ServerConfigSyncPayload sync(boolean canEdit, boolean pvp) {
        SyneNorConfig.Server remote = new SyneNorConfig.Server();
        remote.pvp = pvp;
        return new ServerConfigSyncPayload(canEdit, SyneNorConfig.serializeServerForSync(remote));
    }

    @Test
    void receivedServerConfigDrivesServerUntilResetReloadsTheLocalOne() {
        // revision is counted from its value here, since earlier tests may already have moved it.
        int revision = ClientServerConfig.revision();
        assertTrue(SyneNorConfigApi.canEditServerConfig(), "nothing synced: local editing");

        ClientServerConfig.receive(sync(false, true));
        assertTrue(ClientServerConfig.isSynced());
        assertFalse(ClientServerConfig.canEdit());
        assertFalse(SyneNorConfigApi.canEditServerConfig(), "synced without permission");
        assertTrue(ClientServerConfig.snapshot().pvp);
        assertTrue(SyneNorConfig.SERVER.pvp, "renderers read the server's values");
        // The snapshot and SERVER are separate objects, so writing pvp false to SERVER and to the
        // working copy leaves the snapshot's pvp true.
        assertNotSame(ClientServerConfig.snapshot(), SyneNorConfig.SERVER, "SERVER is a copy");
        SyneNorConfig.SERVER.pvp = false;
        assertTrue(ClientServerConfig.snapshot().pvp, "changing SERVER leaves the snapshot");
        SyneNorConfig.Server working = ClientServerConfig.workingCopy();
        working.pvp = false;
        assertTrue(ClientServerConfig.snapshot().pvp, "the working copy is the editor's own");
        assertEquals(revision + 1, ClientServerConfig.revision());

        SyneNorConfig.Server snapshot = ClientServerConfig.snapshot(), live = SyneNorConfig.SERVER;
        // An array text, the text null and a null payload are all ignored: snapshot, SERVER,
        // canEdit and revision stay as they were.
        ClientServerConfig.receive(new ServerConfigSyncPayload(true, "[1]"));
        ClientServerConfig.receive(new ServerConfigSyncPayload(true, "null"));
        ClientServerConfig.receive(null);
        assertSame(snapshot, ClientServerConfig.snapshot(), "unparseable payloads are ignored");
        assertSame(live, SyneNorConfig.SERVER);
        assertFalse(ClientServerConfig.canEdit());
        assertEquals(revision + 1, ClientServerConfig.revision());

        ClientServerConfig.receive(sync(true, true));
        assertTrue(SyneNorConfigApi.canEditServerConfig(), "synced with permission");

        // This reset is the third revision step after two good syncs; a second reset with nothing
        // synced adds no step.
        ClientServerConfig.reset();
        assertFalse(ClientServerConfig.isSynced());
        assertFalse(ClientServerConfig.canEdit());
        assertFalse(ClientServerConfig.snapshot().pvp);
        assertFalse(SyneNorConfig.SERVER.pvp, "SERVER is reloaded from the local file");
        assertEquals(revision + 3, ClientServerConfig.revision());
        ClientServerConfig.reset();
        assertEquals(revision + 3, ClientServerConfig.revision(), "a reset with nothing synced is a no-op");
    }

    private void tickCooldowns(int ticks) {
        for (int i = 0; i < ticks; i++) SkillCooldownClient.tick(mc);
    }

    @Test
    void cooldownsAreKeptPerModeAndRunOutOnTheClientClock() {
        // With 40 of the payload's 100 left, fraction is 0.4; only mode 2 is set.
        SkillCooldownClient.receive(new SkillCooldownPayload(2, 100, 40, false));
        assertEquals(40, SkillCooldownClient.remaining(2));
        assertEquals(0, SkillCooldownClient.remaining(3), "other modes are untouched");
        assertEquals(0.4f, SkillCooldownClient.fraction(2), 1e-6f);
        assertFalse(SkillCooldownClient.canUse(2));
        // Each client tick takes one off: 39 ticks leave 1, and the 40th reaches 0 and makes the
        // mode usable again.
        tickCooldowns(39);
        assertEquals(1, SkillCooldownClient.remaining(2));
        tickCooldowns(1);
        assertEquals(0, SkillCooldownClient.remaining(2));
        assertEquals(0f, SkillCooldownClient.fraction(2));
        assertTrue(SkillCooldownClient.canUse(2));

        SkillCooldownClient.receive(new SkillCooldownPayload(9, 100, 100, false));
        assertTrue(SkillCooldownClient.canUse(9), "mode 9 never waits");
        // Mode 8 shows the larger of its own 20 and slot 11's 60, which is 60 and a fraction of
        // 0.6, yet zeroing slot 11 alone makes it usable.
        SkillCooldownClient.receive(new SkillCooldownPayload(8, 100, 20, false));
        SkillCooldownClient.receive(new SkillCooldownPayload(11, 100, 60, false));
        assertEquals(60, SkillCooldownClient.shown(8), "mode 8 shows the longer of itself and slot 11");
        assertEquals(0.6f, SkillCooldownClient.fraction(8), 1e-6f);
        SkillCooldownClient.receive(new SkillCooldownPayload(11, 100, 0, false));
        assertTrue(SkillCooldownClient.canUse(8), "mode 8 is gated by slot 11 only");
    }

    @Test
    void recallLetsModeOneBeUsedUntilThePlayerChanges() {
        // The last flag, set true, lets mode 1 be used with 50 ticks left; the same payload with
        // false takes that back.
        SkillCooldownClient.receive(new SkillCooldownPayload(1, 200, 50, true));
        assertTrue(SkillCooldownClient.canUse(1), "recall overrides the running timer");
        SkillCooldownClient.receive(new SkillCooldownPayload(1, 200, 50, false));
        assertFalse(SkillCooldownClient.canUse(1));

        SkillCooldownClient.receive(new SkillCooldownPayload(1, 200, 50, true));
        // A new player object after a living one drops recall but keeps timers; a new one after a
        // dead player clears the timers as well.
        mc.player = new LocalPlayer(mc.level); // respawn copy, the old one alive
        assertFalse(SkillCooldownClient.canUse(1), "a new player object drops recall");
        assertEquals(50, SkillCooldownClient.remaining(1), "but keeps the timers");

        mc.player.setHealth(0);
        mc.player = new LocalPlayer(mc.level);
        assertEquals(0, SkillCooldownClient.remaining(1), "the previous player died: timers cleared");

        SkillCooldownClient.receive(new SkillCooldownPayload(3, 200, 50, false));
        ClientLevel level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
        // A new connection clears the timers already held, and a payload received while
        // disconnected is not kept.
        mc.connect(level, new LocalPlayer(level));
        assertEquals(0, SkillCooldownClient.remaining(3), "a new connection clears the timers");
        mc.disconnect();
        SkillCooldownClient.receive(new SkillCooldownPayload(3, 200, 50, false));
        assertEquals(0, SkillCooldownClient.remaining(3), "nothing is kept without a player");
    }
}
