/*
 * Boots the mod through the console host's NeoForge loader in a temporary directory and checks
 * what that start leaves behind, then drives one cast through host console commands. Each test
 * starts its own host with printed output sent to a discarded in-memory stream. It checks
 * registries, the payload registrar maps, the network service, or the level and sent packets. Each
 * test ends by running the host's stop command.
 */
package net.synenor.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import host.ConsoleServer;
import host.NeoForgeLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.synenor.SyneNorMod;
import net.synenor.item.SyneNorItem;
import net.synenor.network.SelectSkillPayload;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.platform.Services;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as NeoForge does, through the console host's NeoForge loader. */
class NeoForgeStartTest {
    /**
     * JUnit supplies a fresh temporary directory for each test, and every start in that test is
     * given it.
     */
    @TempDir Path dir;

    @Test
    void theStartRegistersItsContentPayloadsAndNetworkHelper() {
        // Output goes to a byte stream that is never read, so the test's console stays quiet.
        ConsoleServer host = NeoForgeLoader.start(dir, new PrintStream(new ByteArrayOutputStream()));
        assertInstanceOf(SyneNorItem.class, BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("synenor", "god_wand")));
        assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("synenor", "arcane_orb")));
        assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("synenor", "stone_cannon")));
        assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("synenor", "dominion_block")));
        assertNotNull(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath("synenor", "synenor_tab")));
        assertNotNull(SyneNorMod.GOD_WAND_ITEM);
        // Each payload id must land in the map for its direction: skill selection goes to the
        // server, cooldowns go to the client.
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(SelectSkillPayload.ID.id()));
        assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(SkillCooldownPayload.ID.id()));
        assertInstanceOf(NeoForgeNetworkHelper.class, Services.NETWORK);
        // The host is stopped through its own console command, the same way an operator would stop
        // it.
        host.run("stop");
    }

    @Test
    void aSupernovaCastRunsThroughTheNeoForgeTickEvent() {
        ConsoleServer host = NeoForgeLoader.start(dir, new PrintStream(new ByteArrayOutputStream()));
        ServerPlayer alex = host.join("Alex", 4);
        // The commands run in this order through the host console; the mode 3 expected below
        // matches the "skill 3" line.
        for (String line : List.of("wand", "skill 3", "look 10 63 10", "use", "hold 150", "tick 100")) host.run(line);
        assertEquals(3, SyneNorItem.getSkillMode(alex.getMainHandItem()));
        ServerLevel level = host.server().overworld();
        // A non-empty set of changed positions shows that the cast touched blocks in the
        // overworld.
        assertFalse(level.changedPositions().isEmpty());
        // Only the path of each sent payload's type id is kept, so the check ignores the
        // namespace; the list is printed if the assertion fails.
        List<String> sent = PacketDistributor.drainSent().stream().map(s -> s.payload().type().id().getPath()).toList();
        assertTrue(sent.containsAll(List.of("impact_fx", "skill_cooldown")), sent.toString());
        host.run("stop");
    }
}
