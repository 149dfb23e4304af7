/*
 * Drives a console server through text commands to check the wand's refusals, skill selection,
 * tooltip, cooldown timing, damage filters and experience pooling, advancement delays, block
 * displacement and saved player state. Each test joins a caster with the inherited helpers and
 * issues command lines with run. It then reads back printed lines, what a player saw, the payloads
 * sent, or the level and the save folder. Tests that stop the server call start again on the same
 * folder, so whatever was written at stop is what the next start reads.
 */
package net.synenor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.synenor.api.SyneNorApi;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.network.SpatialAuraPayload;
import org.junit.jupiter.api.Test;

/** The wand, and cooldowns, damage rules and XP, advancements, displacement and persistence. */
class ServerJobsTest extends ConsoleJobs {

    /**
     * Looks the advancement up by id in the synenor namespace on the current server and asks the
     * player's own progress whether it is complete. Because the lookup goes through host.server(),
     * it reads the new server after a restart.
     */
    private boolean done(ServerPlayer p, String advancement) {
        return p.getAdvancements().isDone(host.server().getAdvancements().get(Identifier.fromNamespaceAndPath("synenor", advancement)));
    }

    @Test
    void useIsRefusedForABlacklistedDimensionBeforeTheCooldownAndForADisabledSkill() throws IOException {
        caster("Alex", 0);
        editConfig(c -> c.getAsJsonArray("dimensionBlacklist").add("minecraft:the_nether"));
        // The first use starts the cooldown, and printed() takes the lines gathered so far, so
        // that the next printed() holds only the nether attempt.
        run("use");
        printed();
        // In the nether the dimension refuses first, although the cooldown is also running.
        run("dim minecraft:the_nether", "use");
        List<String> lines = printed();
        assertTrue(lines.contains("use: FAIL"));
        assertTrue(lines.contains("[Alex sees] The wand cannot be used in this dimension"), lines::toString);
        // Back in the overworld the dimension passes, so the cooldown from the first use is what
        // refuses, with one second shown.
        run("dim minecraft:overworld", "use");
        assertEquals(List.of("Spatial Path: 1s"), seen("Alex"));
        // A wand locked to a skill the server disables refuses to cast it.
        run("/synenor lock supernova", "/synenor config skill disable supernova", "tick", "use");
        lines = printed();
        assertTrue(lines.contains("use: FAIL"));
        assertTrue(lines.contains("[Alex sees] Supernova is disabled on this server"), lines::toString);
    }

    @Test
    void selectSkillPayloadSwitchesTheHeldWandUnlessRefused() {
        ServerPlayer alex = caster("Alex", 0);
        // Mode 1 is Singularity; seen reports its name with its colour code.
        run("skill 1");
        assertEquals(1, mode(alex));
        assertEquals(List.of("§dSingularity"), seen("Alex"));
        run("skill 3 5", "skill 11"); // not the selected slot; no such skill
        // The disabled skill is refused, so the mode stays at 1.
        run("/synenor config skill disable earth_drill", "skill 2");
        assertEquals(1, mode(alex));
        run("use", "skill 4"); // while charging
        assertEquals(1, mode(alex));
        // The release ends the charge, so selecting 6 is accepted again.
        run("release", "skill 6");
        assertEquals(6, mode(alex));
        // The lock moves the wand to mode 4, and a later selection of 1 is ignored while the lock
        // holds.
        run("/synenor lock stone_cannon", "skill 1");
        assertEquals(4, mode(alex));
        // The offhand is addressed as slot 40.
        run("wand offhand", "skill 8 40");
        assertEquals(8, net.synenor.item.SyneNorItem.getSkillMode(alex.getOffhandItem()));
        assertTrue(seen("Alex").contains("§5Purple"));
    }

    @Test
    void tooltipShowsTheSelectionHintOrTheLockAndOneLinePerSkill() {
        ServerPlayer alex = caster("Alex", 1);
        List<String> lines = new ArrayList<>();
        // With mode 1 and no lock, the tooltip has the selection hint and the line for the
        // selected skill.
        alex.getMainHandItem().getItem().appendHoverText(alex.getMainHandItem(), Item.TooltipContext.EMPTY,
                TooltipDisplay.DEFAULT, c -> lines.add(c.getString()), TooltipFlag.NORMAL);
        assertEquals(List.of("§7[Hold V]: §eSelect skill", "§a§dSingularity §7(Hold to charge)"), lines);
        // Once the wand is locked, both lines are replaced by the single lock line.
        run("skill 10", "/synenor lock sword_rain");
        lines.clear();
        alex.getMainHandItem().getItem().appendHoverText(alex.getMainHandItem(), Item.TooltipContext.EMPTY,
                TooltipDisplay.DEFAULT, c -> lines.add(c.getString()), TooltipFlag.NORMAL);
        assertEquals(List.of("Locked to Sword Rain"), lines);
    }

    @Test
    void aCooldownStartsWithTheCastBlocksASecondUseAndExpires() {
        ServerPlayer alex = caster("Alex", 0);
        run("use");
        assertEquals(List.of("Spatial Path: on"), seen("Alex"));
        // The payload holds the mode, the full duration of 20 ticks and the remaining 20, so the
        // cooldown starts on the cast tick itself.
        assertEquals(new SkillCooldownPayload(0, 20, 20, false), cooldown(alex, 0));
        // After 19 of the 20 ticks, 1 tick remains, and that is shown rounded up as 1s.
        run("tick 19", "use");
        assertEquals(List.of("Spatial Path: 1s"), seen("Alex"));
        assertEquals(new SkillCooldownPayload(0, 20, 1, false), cooldown(alex, 0));
        // One more tick reaches 20, so the cooldown is over and the use toggles the walker off.
        run("tick", "use");
        assertEquals(List.of("Spatial Path: off"), seen("Alex"));
    }

    @Test
    void aDamageFilterShieldsOneMobFromTheSkillAndKillsPoolTheirExperience() {
        ServerPlayer alex = caster("Alex", 4);
        Creeper shielded = spawn("minecraft:creeper", Creeper.class, 2, 64, 10);
        Creeper target = spawn("minecraft:creeper", Creeper.class, 0.5, 64, 10);
        // The filter returns false only for the shielded creeper, so skill damage skips it and
        // hits everything else.
        SyneNorApi.DamageFilter filter = (t, caster) -> t != shielded;
        SyneNorApi.registerDamageFilter(filter);
        // The registry is static on SyneNorApi, so the finally removes the filter even when a
        // command throws, and later tests are not filtered.
        try {
            run("look 0.5 64.8 10", "use", "hold 26", "release", "tick 10");
        } finally {
            SyneNorApi.unregisterDamageFilter(filter);
        }
        assertFalse(target.isAlive());
        assertFalse(hurt(shielded));
        // The dead mob's experience lands as 30 small orbs in one 8-block cell; the next pooling pass merges them.
        for (int i = 0; i < 30; i++) level.addFreshEntity(new ExperienceOrb(level, 0.5 + i % 6, 64, 8.5 + i / 6, 3));
        run("tick 20");
        List<ExperienceOrb> orbs = new ArrayList<>();
        for (Entity e : level.getAllEntities()) if (e instanceof ExperienceOrb o && o.isAlive()) orbs.add(o);
        // The 30 orbs of value 3 each become one orb worth 30 × 3 = 90.
        assertEquals(1, orbs.size());
        assertEquals(90, orbs.get(0).getValue());
    }

    @Test
    void useAdvancementsFollowTheirDelayAndSpellKillsAwardKill() {
        ServerPlayer alex = caster("Alex", 2);
        spawn("minecraft:creeper", Creeper.class, 0.5, 64, 15);
        run("look 0.5 64 15", "use", "hold 25", "release", "tick 79");
        // The award of use_2 falls on the tick right after these 79 and not earlier.
        assertFalse(done(alex, "use_2"));
        run("tick");
        assertTrue(done(alex, "use_2"));
        assertFalse(done(alex, "kill_2"));
        run("tick 100");
        assertTrue(done(alex, "kill_2"));
        // kill_1 belongs to Singularity, so a mode 2 kill must not award it.
        assertFalse(done(alex, "kill_1"));
        // Singularity: a click collapses the deployed orb; the kill awards kill_1, and 100 ticks after the cast use_1.
        spawn("minecraft:creeper", Creeper.class, 0.5, 64, -12);
        run("skill 1", "look 0.5 63 -12", "use", "hold 50", "release", "tick 5", "use");
        assertTrue(done(alex, "kill_1"));
        // 5 ticks before the collapse plus these 94 make 99, one short of the 100-tick delay, so
        // use_1 arrives on the next tick.
        run("tick 94");
        assertFalse(done(alex, "use_1"));
        run("tick");
        assertTrue(done(alex, "use_1"));
    }

    @Test
    void displacedBlocksComeBackAndLeftoversAreRestoredOnTheNextStart() {
        ServerPlayer alex = caster("Alex", 1);
        BlockPos pillar = new BlockPos(0, 64, 12), kept = pillar.above();
        level.setBlock(pillar, Blocks.AMETHYST_BLOCK.defaultBlockState(), 3);
        level.setBlock(kept, Blocks.AMETHYST_BLOCK.defaultBlockState(), 3);
        // Counts the positions the level records as changed after the two amethyst blocks are
        // placed, as a baseline for after the blocks come back.
        int before = level.changedPositions().size();
        run("look 0.5 64.5 12", "use", "hold 50", "release", "tick 30");
        assertTrue(level.getBlockState(pillar).isAir());
        assertTrue(level.getBlockState(kept).isAir());
        long displays = 0;
        for (Entity e : level.getAllEntities())
            if (e instanceof Display.BlockDisplay d && d.isAlive() && d.entityTags().contains("synenor_displaced")) displays++;
        // More than 100 tagged displays show that the skill lifted far more than the two placed
        // blocks.
        assertTrue(displays > 100, "displays " + displays);
        // Someone puts a block where a displaced one belongs: it cannot come back there.
        level.setBlock(kept, Blocks.DIRT.defaultBlockState(), 3);
        run("tick 150");
        assertEquals(Blocks.AMETHYST_BLOCK.defaultBlockState(), level.getBlockState(pillar));
        assertEquals(Blocks.DIRT.defaultBlockState(), level.getBlockState(kept));
        // The dirt sits at a position that is already counted, so the count returns to the
        // baseline once the displaced blocks are back.
        assertEquals(before, level.changedPositions().size());
        // The leftover is saved at stop; the next start in the folder (a fresh flat world here) puts it back.
        run("stop");
        start();
        assertEquals(Blocks.AMETHYST_BLOCK.defaultBlockState(), level.getBlockState(kept));
    }

    @Test
    void theSpatialPathItemsAndAdvancementsOutlastARestartOfTheSameWorld() throws IOException {
        ServerPlayer alex = caster("Alex", 0);
        // Slot 3 holds the new wand, the use turns the walker on, and the 20 ticks let use_0 be
        // awarded.
        run("slot 3", "wand", "use", "tick 20");
        assertTrue(done(alex, "use_0"));
        run("stop");
        String saved = Files.readString(dir.resolve("world/data/synenor_player_states.json"));
        // The saved file is a JSON object keyed by each player's UUID string.
        JsonObject entry = JsonParser.parseString(saved).getAsJsonObject().getAsJsonObject(alex.getUUID().toString());
        assertTrue(entry.get("spatialPath").getAsBoolean(), saved);
        // A new server on the same folder loads the player's items, slot and advancements before the join event.
        start();
        ServerPlayer back = host.join("Alex", 4);
        assertEquals(3, back.getInventory().getSelectedSlot());
        assertTrue(SyneNorApi.isSyneNor(back.getMainHandItem()));
        assertTrue(done(back, "use_0"));
        // The restored walker is announced with an aura payload for this player's entity id with
        // active set.
        assertTrue(sent(back, SpatialAuraPayload.class).stream().anyMatch(a -> a.playerId() == back.getId() && a.active()));
        printed();
        run("use"); // the restored walker is on, so this click turns it off
        assertEquals(List.of("Spatial Path: off"), seen("Alex"));
    }

    @Test
    void anUnreadableStateFileIsNotWrittenOverWhenAPlayerSaves() throws IOException {
        java.nio.file.Path file = dir.resolve("world/data/synenor_player_states.json");
        Files.createDirectories(file.getParent());
        // The object is never closed, so the file cannot be parsed as JSON.
        Files.writeString(file, "{\"other\": {\"spatialPath\": true");
        caster("Alex", 0);
        run("slot 3", "wand", "use", "tick 2", "stop"); // Alex's walker is on, and the stop saves it
        start();
        // Neither the save at stop nor the next start may replace the file; its text must be byte
        // for byte the same.
        assertEquals("{\"other\": {\"spatialPath\": true", Files.readString(file));
    }
}
