/*
 * Runs each /synenor command family through the host, as a player or as the console. Each test
 * checks what follows: the lines a player sees, the held wand's custom data and mode, cooldown and
 * config-sync payloads, and the saved synenor-server.json. The acting player is the most recent
 * join until an "as" line switches it. Tests drain earlier payloads and log lines before each
 * check.
 */
package net.synenor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.synenor.network.ServerConfigSyncPayload;
import net.synenor.network.SkillCooldownPayload;
import org.junit.jupiter.api.Test;

/** Each family of /synenor commands, run by players (and the console) through the dispatcher the mod filled. */
class CommandJobsTest extends ConsoleJobs {

    private JsonObject configFile() throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("config/synenor-server.json"))).getAsJsonObject();
    }

    private static CompoundTag data(ServerPlayer p) {
        // A stack without CUSTOM_DATA yields an empty tag, so contains() and getIntOr() report
        // absence instead of failing.
        var data = p.getMainHandItem().get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    /** Which players got a config sync since the last drain. */
    private static List<String> synced() {
        // Drains every sent payload, not only syncs; names are sorted so the check ignores sending
        // order.
        return ServerPlayNetworking.drainSent().stream().filter(s -> s.payload() instanceof ServerConfigSyncPayload)
                .map(s -> s.to().getScoreboardName()).sorted().toList();
    }

    @Test
    void lockAndUnlockTheHeldWandForOperatorsOnly() {
        ServerPlayer alex = caster("Alex", 0);
        run("/synenor lock supernova");
        assertEquals(List.of("Locked to Supernova"), seen("Alex"));
        // The lock is kept as an int flag in the wand's custom data, and it moves the wand to
        // Supernova's mode 3.
        assertEquals(1, data(alex).getIntOr("SyneNorLocked", 0));
        assertEquals(3, mode(alex));
        // use starts a cast, and unlock is refused while the cast lasts; the release below ends
        // it.
        run("use", "/synenor unlock");
        assertTrue(printed().contains("Command failed: Stop casting first"));
        run("release", "/synenor unlock");
        assertTrue(seen("Alex").contains("Wand unlocked"));
        assertFalse(data(alex).contains("SyneNorLocked"));
        // Selecting hotbar slot 1 leaves the main hand without the wand.
        run("slot 1", "/synenor lock fuga");
        assertTrue(printed().contains("Command failed: Hold the God Wand in your main hand"));

        // Bob joins at op level 0 and becomes the acting player, so his lock fails the permission
        // check.
        host.join("Bob", 0);
        run("wand", "/synenor lock supernova");
        assertTrue(printed().contains("Command failed: You do not have permission to use /synenor"));
    }

    @Test
    void resetCooldownsClearsTheTargetsTimers() {
        ServerPlayer alex = caster("Alex", 0);
        ServerPlayer bob = caster("Bob", 0);
        // Bob casts first as the latest join, then Alex; "as console" makes the console the
        // sender, so @a reaches both.
        run("use", "as Alex", "use", "as console");
        ServerPlayNetworking.drainSent();
        printed();
        run("/synenor reset_cooldowns @a");
        List<String> lines = printed();
        assertTrue(lines.contains("[console] Cooldowns reset for 2 player(s)"), lines::toString);
        // The command's result is the number of players reset.
        assertTrue(lines.contains("Command returned 2"));
        List<ServerPlayNetworking.Sent> out = ServerPlayNetworking.drainSent();
        for (ServerPlayer p : List.of(alex, bob))
            assertEquals(12, out.stream().filter(s -> s.to() == p && s.payload() instanceof SkillCooldownPayload c && c.remainingTicks() == 0).count());
        run("as Bob", "use");
        // Bob's use toggles Spatial Path off at once, so no cooldown is left to block it.
        assertEquals(List.of("Spatial Path: off"), seen("Bob"));
    }

    @Test
    void configStatusAndReloadForOwnersOnly() throws IOException {
        caster("Alex", 0);
        // Gm, at op level 2, runs the next command and is refused, so config needs a higher level
        // than 2.
        host.join("Gm", 2);
        run("/synenor config status");
        assertTrue(printed().contains("Command failed: You do not have permission to use /synenor config"));
        JsonObject file = configFile();
        file.addProperty("pvp", true);
        file.addProperty("cooldownMultiplier", 2.5);
        // Edits the file behind the server's back; nothing changes until the reload.
        Files.writeString(dir.resolve("config/synenor-server.json"), file.toString());
        ServerPlayNetworking.drainSent();
        run("as Alex", "/synenor config reload", "/synenor config status");
        assertEquals(List.of("SyneNor config reloaded", "Terrain damage: true, PvP: true, Spell targets: no_pets, Damage: 1.00x, "
                + "Cooldowns: 2.50x, Unbreakable blocks: false, Wing limit: 90s, Landing cooldown: true, Disabled skills: none"), seen("Alex"));
        // The reload resyncs every online player, including Gm, who cannot edit.
        assertEquals(List.of("Alex", "Gm"), synced());
    }

    @Test
    void configSettersRewriteTheFileAndResyncEveryPlayer() throws IOException {
        caster("Alex", 0);
        host.join("Bob", 0);
        run("as Alex");
        // Columns: command arguments, JSON key, expected JSON text, expected message.
        // wingMaxSeconds 30 is stored as ticks: 30 × 20 = 600.
        String[][] cases = {
                {"terrainDamage false", "terrainDamage", "false", "terrainDamage set to false"},
                {"pvp true", "pvp", "true", "pvp set to true"},
                {"allowUnbreakable true", "blockDominionAllowUnbreakable", "true", "blockDominionAllowUnbreakable set to true"},
                {"landingCooldown false", "blockDominionLandingCooldown", "false", "blockDominionLandingCooldown set to false"},
                {"spellTargets hostile", "spellTargets", "\"hostile\"", "spellTargets set to hostile"},
                {"damageMultiplier 2.5", "damageMultiplier", "2.5", "damageMultiplier set to 2.50"},
                {"cooldownMultiplier 0.5", "cooldownMultiplier", "0.5", "cooldownMultiplier set to 0.50"},
                {"wingMaxSeconds 30", "blockDominionWingMaxTicks", "600", "blockDominionWingMaxTicks set to 30s (600 ticks)"}};
        for (String[] c : cases) {
            ServerPlayNetworking.drainSent();
            run("/synenor config " + c[0]);
            assertEquals(List.of(c[3]), seen("Alex"), c[0]);
            // Gson's toString keeps the quotes of string values, hence "\"hostile\"".
            assertEquals(c[2], configFile().get(c[1]).toString(), c[0]);
            assertEquals(List.of("Alex", "Bob"), synced(), c[0]);
        }
        run("/synenor config damageMultiplier 101");
        assertTrue(printed().stream().anyMatch(l -> l.startsWith("Command failed: Invalid argument")));
        // The rejected 101 leaves the 2.5 written by the earlier case.
        assertEquals("2.5", configFile().get("damageMultiplier").toString());
    }

    @Test
    void skillDisableMovesHeldWandsOffItAndEnableBringsItBack() throws IOException {
        ServerPlayer alex = caster("Alex", 1);
        run("/synenor config skill disable singularity");
        assertEquals(List.of("Singularity disabled"), seen("Alex"));
        // Disabling the held skill moves the wand to mode 0.
        assertEquals(0, mode(alex), "the held wand moves to the first enabled skill");
        assertEquals(2, data(alex).getIntOr("SyneNorDisabled", 0));
        assertEquals("[\"singularity\"]", configFile().get("disabledSkills").toString());
        assertEquals(List.of("Alex"), synced());
        run("/synenor config skill enable singularity");
        assertEquals(List.of("Singularity enabled"), seen("Alex"));
        assertFalse(data(alex).contains("SyneNorDisabled"));
        assertEquals("[]", configFile().get("disabledSkills").toString());
        // The last enabled skill cannot be disabled.
        String[] ids = net.synenor.config.SyneNorConfig.SKILL_IDS;
        // The list was emptied by the enable above, so this leaves ids.length - 1 entries
        // disabled, 10 here.
        for (int i = 0; i < ids.length - 1; i++) run("/synenor config skill disable " + ids[i]);
        printed();
        run("/synenor config skill disable " + ids[ids.length - 1]);
        assertTrue(printed().contains("Command failed: At least one skill must stay enabled"));
        assertEquals(10, configFile().getAsJsonArray("disabledSkills").size());
        // The wand ends on mode 10, the only skill left enabled.
        assertEquals(10, mode(alex));
    }
}
