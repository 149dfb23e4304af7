package net.synenor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.AtomicSkipPayload;
import net.synenor.network.BlockDominionInputPayload;
import net.synenor.network.BlueInputPayload;
import net.synenor.network.SelectSkillPayload;
import net.synenor.network.ServerConfigSyncPayload;
import net.synenor.network.ServerConfigUpdatePayload;
import net.synenor.network.SilentGateCancelPayload;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.network.SpatialAuraPayload;
import net.synenor.network.SwordRainCancelPayload;
import org.junit.jupiter.api.Test;

/** What the Fabric start registers, and the clean-up it hooks to the player's and server's lifecycle. */
class FabricStartTest extends ConsoleJobs {

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("synenor", path);
    }

    @Test
    void theStartRegistersItemEntitiesTabPayloadsCommandsAndEvents() {
        Item wand = BuiltInRegistries.ITEM.getValue(id("god_wand"));
        assertInstanceOf(SyneNorItem.class, wand);
        for (String type : new String[]{"arcane_orb", "stone_cannon", "dominion_block"})
            assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(id(type)), type);

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("synenor_tab"));
        assertEquals(List.of(wand), tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        List<Object> combat = new ArrayList<>();
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).invoker().modifyOutput(combat::add);
        assertEquals(List.of(wand), combat, "the wand is also listed in the vanilla Combat tab");

        // The join event hands the new player the server config; the command tree is in the dispatcher;
        // every client-to-server payload has a receiver.
        ServerPlayer alex = host.join("Alex", 4);
        printed();
        run("/synenor");
        assertTrue(printed().contains("Command failed: Incomplete command: /synenor; expected lock, unlock, reset_cooldowns, config"));
        assertEquals(1, sent(alex, ServerConfigSyncPayload.class).size());
        List<CustomPacketPayload> fromClient = List.of(new SelectSkillPayload(1, 0), new AtomicSkipPayload(0L),
                new SilentGateCancelPayload(0L), new SwordRainCancelPayload(0L), new BlueInputPayload(false),
                BlockDominionInputPayload.setAutoDefense(false),
                new ServerConfigUpdatePayload(SyneNorConfig.serializeServerForSync()));
        for (CustomPacketPayload p : fromClient) assertTrue(ServerPlayNetworking.receive(alex, p), p.type().id().toString());
        host.ticks(1);
    }

    @Test
    void disconnectDeathDimensionChangeAndStopReleaseTheSkillState() {
        ServerPlayer alex = caster("Alex", 0);
        ServerPlayer bob = caster("Bob", 0);
        run("use"); // Bob turns Spatial Path on: a running cooldown and an aura
        run("as Alex", "use");
        ServerPlayNetworking.drainSent();

        // Leaving: the cooldowns go back to zero on the client, and the others see the aura end.
        run("leave Bob");
        List<ServerPlayNetworking.Sent> out = ServerPlayNetworking.drainSent();
        assertEquals(12, out.stream().filter(s -> s.to() == bob && s.payload() instanceof SkillCooldownPayload c
                && c.durationTicks() == 0 && c.remainingTicks() == 0).count());
        assertTrue(out.stream().anyMatch(s -> s.to() == alex && s.payload() instanceof SpatialAuraPayload a
                && a.playerId() == bob.getId() && !a.active()));

        // A dimension change keeps the walker and re-sends its aura in the new level.
        run("dim minecraft:the_nether");
        assertTrue(sent(alex, SpatialAuraPayload.class).stream().anyMatch(SpatialAuraPayload::active));

        // Death: cooldowns zeroed, walker off; after the respawn the wand can be used at once.
        alex.hurtServer(alex.level(), alex.level().damageSources().fellOutOfWorld(), 1000f);
        host.ticks(1);
        out = ServerPlayNetworking.drainSent();
        assertEquals(12, out.stream().filter(s -> s.payload() instanceof SkillCooldownPayload c && c.remainingTicks() == 0).count());
        assertTrue(out.stream().anyMatch(s -> s.payload() instanceof SpatialAuraPayload a && !a.active()));
        run("respawn", "wand", "use");
        assertTrue(seen("Alex").contains("Spatial Path: on"));

        // Stop: blocks a running Singularity has displaced are put back and its displays removed.
        run("skill 1", "look 0.5 63 12", "use", "hold 50", "release", "tick 30");
        assertFalse(level.changedPositions().isEmpty());
        run("stop");
        host = null;
        assertEquals(0, level.changedPositions().size());
        level.getAllEntities().forEach(e -> assertFalse(e instanceof Display.BlockDisplay && e.isAlive(), "display left: " + e));
    }
}
