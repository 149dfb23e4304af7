/*
 * Runs the mod's client side under NeoForge with a console client attached to the server host.
 * Each test joins Alex, gives the wand and picks a skill with pick, which opens the wheel with its
 * key, moves the mouse onto the mode's sector and releases. The test then sends host lines: frame
 * renders once and records draw counts per hook or item, and tick advances the server. Server
 * state, client effect state and those counts are checked. Each test ends by stopping the host and
 * making sure nothing printed contains "Error:".
 */
package net.synenor.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import host.ConsoleClient;
import host.ConsoleServer;
import host.NeoForgeLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.synenor.client.SkillWheelScreen;
import net.synenor.config.SyneNorConfig;
import net.synenor.config.WandSkin;
import net.synenor.item.SyneNorItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's client half as NeoForge runs it (Dist.CLIENT, so in its own JVM): the console's NeoForge client attached. */
class NeoForgeClientTest {
    @TempDir Path dir;

    @Test
    void theOpenKeyPicksASkillAndTheCastIsDrawnAfterTranslucentBlocks() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ConsoleServer host = NeoForgeLoader.startClient(dir, new PrintStream(printed, true));
        // The cast gives access to minecraft(), lastFrame() and the effect state, which the
        // generic client type does not offer.
        ConsoleClient client = (ConsoleClient) host.client();
        Minecraft mc = client.minecraft();
        ServerPlayer alex = host.join("Alex", 4);
        host.run("wand");
        pick(host, mc, 4);
        assertEquals(4, SyneNorItem.getSkillMode(alex.getMainHandItem()), "the pick reached the server through ClientPacketDistributor");
        assertNull(mc.gui.screen());

        host.run("frame");
        // Each lastFrame entry is a pair: index 0 is the number of draw calls and index 1 the
        // number of vertices, as the message at the later stage check shows.
        assertEquals(0, client.lastFrame().get("AFTER_TRANSLUCENT_BLOCKS")[1], "nothing to draw before the cast");
        long wand = client.lastFrame().get("item synenor:god_wand MAIN_HAND")[1];
        assertTrue(wand > 0, "the wand is drawn by its IClientItemExtensions renderer");
        SyneNorConfig.CLIENT.wandSkin = WandSkin.ALASTOR_WAND;
        host.run("frame");
        long alastor = client.lastFrame().get("item synenor:god_wand MAIN_HAND")[1];
        assertTrue(alastor > 0 && alastor != wand, "the Alastor skin is drawn through its own model: " + alastor);
        // The client config is static and shared, so the skin goes back to AUTO before the cast
        // and any later test.
        SyneNorConfig.CLIENT.wandSkin = WandSkin.AUTO;
        for (String line : new String[] {"look 20.5 64 0.5", "use", "hold 10", "release"}) host.run(line);
        // Ticks one at a time, up to 80, until the cannon's pressure effect has reached its
        // renderer on the client.
        for (int i = 0; i < 80 && !ConsoleClient.effectState().containsKey("CannonPressureRenderer"); i++) host.run("tick");
        assertTrue(ConsoleClient.effectState().containsKey("CannonPressureRenderer"), "cannon_pressure reached its renderer through the TO_CLIENT handler");
        host.run("frame");
        long[] stage = client.lastFrame().get("AFTER_TRANSLUCENT_BLOCKS");
        assertTrue(stage[0] > 0 && stage[1] > 0, "the stage hook drew the burst: " + stage[0] + " calls, " + stage[1] + " vertices");
        host.run("stop");
        assertFalse(printed.toString().contains("Error:"), printed.toString());
    }

    @Test
    void blockDominionFromTheWheelLiftsABlockThatThenParriesAHit() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ConsoleServer host = NeoForgeLoader.startClient(dir, new PrintStream(printed, true));
        Minecraft mc = ((ConsoleClient) host.client()).minecraft();
        ServerPlayer alex = host.join("Alex", 4);
        host.run("wand");
        pick(host, mc, 9);
        // Sneak and left-click turns MANUAL on, a left-click on a block lifts it: BlockDominionInput's payloads.
        for (String line : new String[] {"look 0.5 64 3.5", "key key.sneak hold 0", "key key.attack hold 1", "key key.attack release",
                "key key.sneak release", "tick", "key key.attack hold 1", "key key.attack release", "tick"}) host.run(line);
        assertTrue(host.server().overworld().getBlockState(new BlockPos(0, 63, 3)).isAir(), "the block is lifted into the reserve");
        host.join("Bob", 4);
        host.run("attack entity " + alex.getId());
        // Alex is still at 20 health, so Bob's punch did no damage.
        assertEquals(20f, alex.getHealth(), "the reserve block parries the punch through LivingIncomingDamageEvent");
        host.run("stop");
        assertFalse(printed.toString().contains("Error:"), printed.toString());
    }

    /** Holds the wheel key, points at the mode's sector on page 0 (36 degrees a slot clockwise from the top, 80 wheel units out) and lets go. */
    private static void pick(ConsoleServer host, Minecraft mc, int mode) {
        host.run("key key.synenor.skill_wheel hold 2");
        assertInstanceOf(SkillWheelScreen.class, mc.gui.screen(), "the OPEN key registered through RegisterKeyMappingsEvent opens the wheel");
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        // scale shrinks the wheel when the smaller screen side is under 290. The angle starts at
        // the top (-90 degrees) and adds 36 degrees per slot. For example, mode 4 on a 427 by 240
        // screen gives scale 240/290 = 0.828, a radius of 66.2 and an angle of 54 degrees. That
        // puts the mouse at 213.5 + 38.9 and 120 + 53.6, which rounds to 252 174.
        double scale = Math.min(1.0, Math.min(w, h) / 290.0), angle = Math.toRadians(-90 + mode * 36);
        host.run("move " + Math.round(w / 2.0 + Math.cos(angle) * 80 * scale) + " " + Math.round(h / 2.0 + Math.sin(angle) * 80 * scale));
        host.run("key key.synenor.skill_wheel release");
    }
}
