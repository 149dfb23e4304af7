/*
 * Runs SkillCooldowns on a started Fabric console server with one joined player. Starting,
 * refusing and resetting cooldowns should send SkillCooldownPayload packets to that player, and
 * only some refusals also show a message. sent() drains the recorded outgoing packets, so each
 * call sees only what was sent since the previous call. Every test stops the server afterwards.
 */
package net.synenor.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import host.ConsoleServer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.synenor.network.SkillCooldownPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkillCooldownsTest {
    @TempDir
    Path dir;

    private ConsoleServer host;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        host = ConsoleServer.startFabric(dir, new PrintStream(OutputStream.nullOutputStream()));
        player = host.join("Caster", 4);
        // Draining the join's packets and clearing messages makes each test start with nothing
        // recorded.
        sent();
        player.shownMessages.clear();
    }

    @AfterEach
    void stop() {
        host.run("stop");
    }

    /** Cooldown payloads sent to the player since the last call. */
    private List<SkillCooldownPayload> sent() {
        // drainSent empties the whole record, so packets to other players or of other types are
        // dropped, not kept for later.
        return ServerPlayNetworking.drainSent().stream()
                .filter(s -> s.to() == player && s.payload() instanceof SkillCooldownPayload)
                .map(s -> (SkillCooldownPayload) s.payload()).toList();
    }

    @Test
    void aStartedCooldownBlocksItsSlotUntilItRunsOutAndIsMirroredToTheClient() {
        // A started cooldown is mirrored at once as slot, duration, remaining, and a false flag.
        SkillCooldowns.start(player, 3, 30);
        assertEquals(List.of(new SkillCooldownPayload(3, 30, 30, false)), sent());

        host.ticks(5);
        assertFalse(SkillCooldowns.ready(player, 3));
        // A refused use re-sends the true state and names the skill with whole seconds left, rounded up.
        assertEquals(List.of(new SkillCooldownPayload(3, 30, 25, false)), sent());
        assertEquals(List.of("Supernova: 2s"), player.shownMessages.stream().map(Component::getString).toList());
        assertTrue(SkillCooldowns.ready(player, 4), "other slots are not affected");

        host.ticks(24);
        // After 29 ticks one tick is still left; the 30th ends it.
        assertFalse(SkillCooldowns.ready(player, 3));
        host.ticks(1);
        // Drops whatever the ticks sent, so the last check sees only what ready itself sends.
        sent();
        assertTrue(SkillCooldowns.ready(player, 3));
        assertEquals(List.of(), sent(), "a ready slot sends nothing");
    }

    @Test
    void blueAndRedRefuseWithoutAnOverlayMessage() {
        // Slot 8 and RED_SLOT refuse without a message, yet each refusal still resends its state.
        SkillCooldowns.start(player, 8, 100);
        SkillCooldowns.start(player, SkillCooldownState.RED_SLOT, 100);
        sent();
        player.shownMessages.clear();
        assertFalse(SkillCooldowns.ready(player, 8));
        assertFalse(SkillCooldowns.ready(player, SkillCooldownState.RED_SLOT));
        assertEquals(2, sent().size(), "both are still resynced");
        assertEquals(List.of(), player.shownMessages);
    }

    @Test
    void resetClearsEverySlotAndSendsAllTwelveAsZero() {
        SkillCooldowns.start(player, 0, 200);
        SkillCooldowns.start(player, 6, 2400);
        SkillCooldowns.start(player, SkillCooldownState.RED_SLOT, 100);
        sent();
        SkillCooldowns.reset(player);
        List<SkillCooldownPayload> payloads = sent();
        // reset sends one zeroed payload per slot, in slot order, and every slot is ready
        // afterwards.
        assertEquals(SkillCooldownState.SLOTS, payloads.size());
        for (int mode = 0; mode < SkillCooldownState.SLOTS; mode++) {
            assertEquals(new SkillCooldownPayload(mode, 0, 0, false), payloads.get(mode));
            assertTrue(SkillCooldowns.ready(player, mode));
        }
    }

    @Test
    void deathResetsCooldownsAndADisconnectedPlayerIsSentNothing() {
        SkillCooldowns.start(player, 5, 2400);
        // Health 0 plus one tick lets the server's death handling run, which resets the cooldowns.
        player.setHealth(0);
        host.ticks(1);
        sent();
        assertTrue(SkillCooldowns.ready(player, 5), "the death hook resets cooldowns");

        ServerPlayer other = host.join("Leaver", 0);
        host.run("leave Leaver");
        // Drains what the join and leave sent, so the final check sees only what start sends to
        // the departed player.
        ServerPlayNetworking.drainSent();
        SkillCooldowns.start(other, 5, 2400);
        assertTrue(ServerPlayNetworking.drainSent().isEmpty());
    }
}
