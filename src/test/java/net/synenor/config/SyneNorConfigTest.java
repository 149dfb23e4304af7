/*
 * Exercises SyneNorConfig: validate() clamping and defaulting, file loading and saving, the
 * sync-text round trip, the disabled-skill mask, dimension checks and the cooldown and damage
 * scaling helpers. Loading and the tests themselves overwrite the static SERVER and CLIENT holders
 * and the private directory fields. Each test therefore snapshots these before it runs and
 * restores them afterward, so no test's state leaks into another. Several assertions compare
 * serializeServerForSync text rather than single fields, using the sync text as a whole-object
 * comparison of server settings.
 */
package net.synenor.config;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SyneNorConfigTest {
    /**
     * The loaders read and write these names inside the directory they are given, as the file
     * assertions below show.
     */
    private static final String SERVER_FILE = "synenor-server.json", CLIENT_FILE = "synenor-client.json";

    /**
     * JUnit creates a fresh temporary directory for each test and deletes it afterward.
     */
    @TempDir
    Path dir;

    private SyneNorConfig.Server savedServer;
    private SyneNorConfig.Client savedClient;
    /**
     * Held as Object because the directory fields are private and are only read and written
     * through reflection.
     */
    private Object savedServerDir, savedClientDir;

    @BeforeEach
    void keepStatics() throws ReflectiveOperationException {
        savedServer = SyneNorConfig.SERVER;
        savedClient = SyneNorConfig.CLIENT;
        // get(null) reads a static field.
        savedServerDir = directoryField("serverDirectory").get(null);
        savedClientDir = directoryField("clientDirectory").get(null);
    }

    @AfterEach
    void restoreStatics() throws ReflectiveOperationException {
        SyneNorConfig.SERVER = savedServer;
        SyneNorConfig.CLIENT = savedClient;
        directoryField("serverDirectory").set(null, savedServerDir);
        directoryField("clientDirectory").set(null, savedClientDir);
    }

    /**
     * setAccessible is needed because the fields are private; a renamed field makes every test
     * fail with NoSuchFieldException.
     */
    private static Field directoryField(String name) throws NoSuchFieldException {
        Field field = SyneNorConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    void serverValidateClampsToBoundsAndReplacesNonFiniteAndUnknownValues() {
        var s = new SyneNorConfig.Server();
        // Every value is set outside its allowed range; the expected results give the bounds, e.g.
        // 0 rises to 0.1 and a damage multiplier of 1000 falls to 100.
        s.cooldownMultiplier = 0f;
        s.damageMultiplier = 1000f;
        s.supernovaTerrainRadius = 5;
        s.blockDominionCapacity = 500;
        s.blueChargeTicks = -5;
        s.swordSkySwords = 0;
        s.atomicDamage = Float.NaN;
        s.fugaDamage = Float.POSITIVE_INFINITY;
        s.redRange = Float.NEGATIVE_INFINITY;
        s.spellTargets = "everyone";
        // "ALL" is rejected while "all" is accepted below, which shows that the match is
        // case-sensitive.
        s.gateTargetMode = "ALL";
        s.swordTargetMode = null;
        // Null lists come back as empty lists.
        s.disabledSkills = null;
        s.dimensionBlacklist = null;
        s.validate();
        assertAll(
                () -> assertEquals(0.1f, s.cooldownMultiplier),
                () -> assertEquals(100f, s.damageMultiplier),
                () -> assertEquals(16, s.supernovaTerrainRadius),
                () -> assertEquals(96, s.blockDominionCapacity),
                () -> assertEquals(0, s.blueChargeTicks),
                () -> assertEquals(500, s.swordSkySwords),
                // Non-finite values take the default, not the nearest bound.
                () -> assertEquals(100f, s.atomicDamage),
                () -> assertEquals(500f, s.fugaDamage),
                () -> assertEquals(64f, s.redRange),
                // Target modes are matched exactly; anything else is the first listed mode.
                () -> assertEquals("no_pets", s.spellTargets),
                () -> assertEquals("hostile", s.gateTargetMode),
                () -> assertEquals("hostile", s.swordTargetMode),
                () -> assertEquals(List.of(), s.disabledSkills),
                () -> assertEquals(List.of(), s.dimensionBlacklist));

        var valid = new SyneNorConfig.Server();
        // 10 is the inclusive top of cooldownMultiplier: it survives here, while 99 in the
        // hand-edited file becomes 10.
        valid.cooldownMultiplier = 10f;
        valid.spellTargets = "hostile";
        valid.gateTargetMode = "all";
        valid.validate();
        assertEquals(10f, valid.cooldownMultiplier);
        assertEquals("hostile", valid.spellTargets);
        assertEquals("all", valid.gateTargetMode);
    }

    @Test
    void clientValidateClampsAndRestoresAMissingSkin() {
        var c = new SyneNorConfig.Client();
        // A cameraShake of 3 falls to 1, a NaN bloomStrength takes 0.85, and a bloomDownsample of
        // 1 rises to 2; 64 later falls to 8.
        c.cameraShake = 3f;
        c.bloomStrength = Float.NaN;
        c.bloomDownsample = 1;
        c.soundVolume = Float.POSITIVE_INFINITY;
        c.wandSkin = null;
        c.validate();
        assertAll(
                () -> assertEquals(1f, c.cameraShake),
                () -> assertEquals(0.85f, c.bloomStrength),
                () -> assertEquals(2, c.bloomDownsample),
                () -> assertEquals(1f, c.soundVolume),
                () -> assertEquals(WandSkin.AUTO, c.wandSkin));
    }

    @Test
    void loadingFromAnEmptyDirectoryWritesTheDefaults() throws Exception {
        // The nested directory does not exist yet, so loading must create the missing parent
        // directories before writing the default files.
        Path nested = dir.resolve("a/b");
        SyneNorConfig.loadServer(nested);
        SyneNorConfig.loadClient(nested);
        assertTrue(Files.exists(nested.resolve(SERVER_FILE)));
        assertTrue(Files.exists(nested.resolve(CLIENT_FILE)));
        assertEquals(SyneNorConfig.serializeServerForSync(new SyneNorConfig.Server()), SyneNorConfig.serializeServerForSync());
        assertEquals(WandSkin.AUTO, SyneNorConfig.CLIENT.wandSkin);
        // The written file is itself a valid config that loads back to the defaults.
        assertEquals(Files.readString(nested.resolve(SERVER_FILE)).strip(),
                SyneNorConfig.serializeServerForSync(new SyneNorConfig.Server()));
    }

    @Test
    void savedConfigsLoadBackAndLoadedValuesAreValidated() throws Exception {
        // saveServer, saveClient and reloadServer take no path. They use the directory recorded by
        // these load calls, which is why restoreStatics also resets the directory fields.
        SyneNorConfig.loadServer(dir);
        SyneNorConfig.loadClient(dir);
        SyneNorConfig.SERVER.pvp = true;
        SyneNorConfig.SERVER.cooldownMultiplier = 2.5f;
        SyneNorConfig.SERVER.spellTargets = "all";
        SyneNorConfig.SERVER.disabledSkills = new ArrayList<>(List.of("fuga"));
        SyneNorConfig.SERVER.dimensionBlacklist = new ArrayList<>(List.of("minecraft:the_end"));
        SyneNorConfig.CLIENT.wandSkin = WandSkin.SHADOW_BLADE;
        SyneNorConfig.CLIENT.cameraShake = 0.25f;
        // Captured before saving, so after the reload it is compared against the in-memory
        // settings rather than the file.
        String expected = SyneNorConfig.serializeServerForSync();
        SyneNorConfig.saveServer();
        SyneNorConfig.saveClient();

        // Fresh objects replace the statics, so any non-default value seen after the reload must
        // have come from the files.
        SyneNorConfig.SERVER = new SyneNorConfig.Server();
        SyneNorConfig.CLIENT = new SyneNorConfig.Client();
        SyneNorConfig.reloadServer();
        SyneNorConfig.loadClient(dir);
        assertEquals(expected, SyneNorConfig.serializeServerForSync());
        assertEquals(WandSkin.SHADOW_BLADE, SyneNorConfig.CLIENT.wandSkin);
        assertEquals(0.25f, SyneNorConfig.CLIENT.cameraShake);

        // A hand-edited file: missing keys keep their defaults, bad values are clamped or replaced.
        Files.writeString(dir.resolve(SERVER_FILE), "{\"cooldownMultiplier\": 99, \"spellTargets\": \"pets\"}");
        Files.writeString(dir.resolve(CLIENT_FILE), "{\"wandSkin\": \"RAINBOW\", \"bloomDownsample\": 64}");
        // The hand-edited values resolve as follows: a cooldown of 99 is clamped to 10, the
        // unknown mode "pets" becomes "no_pets", the absent atomicCooldownTicks keeps its default
        // of 2400, the unknown enum name RAINBOW becomes AUTO, and a downsample of 64 is clamped
        // to 8.
        SyneNorConfig.loadServer(dir);
        SyneNorConfig.loadClient(dir);
        assertEquals(10f, SyneNorConfig.SERVER.cooldownMultiplier);
        assertEquals("no_pets", SyneNorConfig.SERVER.spellTargets);
        assertEquals(2400, SyneNorConfig.SERVER.atomicCooldownTicks);
        assertEquals(WandSkin.AUTO, SyneNorConfig.CLIENT.wandSkin);
        assertEquals(8, SyneNorConfig.CLIENT.bloomDownsample);
    }

    /**
     * The name pattern shows each input in quotes. The inputs are truncated JSON, a JSON null, an
     * array, and a string where a number belongs.
     */
    @ParameterizedTest(name = "''{0}''")
    @ValueSource(strings = {"{\"pvp\": true, \"damageMultiplier\": ", "null", "[1, 2]",
            "{\"cooldownMultiplier\": \"fast\"}"})
    void aBrokenFileGivesDefaultsAndIsKept(String broken) throws Exception {
        Files.writeString(dir.resolve(SERVER_FILE), broken);
        Files.writeString(dir.resolve(CLIENT_FILE), broken);
        SyneNorConfig.SERVER = new SyneNorConfig.Server();
        // pvp is set on the old SERVER so the assertion below proves that a failed load replaces
        // it with defaults rather than keeping the previous object.
        SyneNorConfig.SERVER.pvp = true;
        SyneNorConfig.loadServer(dir);
        SyneNorConfig.loadClient(dir);
        assertEquals(SyneNorConfig.serializeServerForSync(new SyneNorConfig.Server()), SyneNorConfig.serializeServerForSync());
        assertFalse(SyneNorConfig.SERVER.pvp);
        assertEquals(1f, SyneNorConfig.CLIENT.cameraShake);
        // Unlike a missing file, a broken file is not overwritten with defaults, so the user's
        // text survives.
        assertEquals(broken, Files.readString(dir.resolve(SERVER_FILE)));
        assertEquals(broken, Files.readString(dir.resolve(CLIENT_FILE)));
    }

    @Test
    void syncTextParsesBackValidatedAndGarbageGivesNull() {
        var s = new SyneNorConfig.Server();
        s.pvp = true;
        s.spellTargets = "hostile";
        s.cooldownMultiplier = 0.5f;
        s.disabledSkills = new ArrayList<>(List.of("atomic", "purple"));
        String json = SyneNorConfig.serializeServerForSync(s);
        // Parsing then re-serializing must reproduce the same text, so every field survives the
        // round trip.
        SyneNorConfig.Server parsed = SyneNorConfig.parseServerFromSync(json);
        assertNotNull(parsed);
        assertEquals(json, SyneNorConfig.serializeServerForSync(parsed));
        // By this mask, atomic is bit 5 and purple is bit 8.
        assertEquals((1 << 5) | (1 << 8), parsed.disabledMask());

        // Parsing applies validate. NaN takes the default 1, -3 is clamped to 0, a null list
        // becomes empty, and a number where a mode name belongs ends as "hostile". An array for a
        // tick count, by contrast, makes the parse return null below.
        SyneNorConfig.Server clamped = SyneNorConfig.parseServerFromSync(
                "{\"cooldownMultiplier\": NaN, \"damageMultiplier\": -3, \"disabledSkills\": null, \"gateTargetMode\": 7}");
        assertNotNull(clamped);
        assertEquals(1f, clamped.cooldownMultiplier);
        assertEquals(0f, clamped.damageMultiplier);
        assertEquals(List.of(), clamped.disabledSkills);
        assertEquals("hostile", clamped.gateTargetMode);

        // Unlike loadServer, which falls back to defaults, the sync parser signals unusable text
        // with null.
        for (String garbage : Arrays.asList("", "null", "not json", "[]", "\"text\"", "{\"pvp\": ", "{\"supernovaCooldownTicks\": []}")) {
            assertNull(SyneNorConfig.parseServerFromSync(garbage), garbage);
        }
    }

    @Test
    void disabledSkillsBecomeMaskBitsByIdIgnoringCaseAndUnknownIds() {
        var s = new SyneNorConfig.Server();
        // Case is ignored, "laser", the empty string and null are skipped, and the duplicate
        // "Sword_Rain" sets bit 10 only once. That gives fuga bit 6, spatial_path bit 0 and
        // sword_rain bit 10.
        s.disabledSkills = new ArrayList<>(Arrays.asList("FUGA", "spatial_path", "sword_rain", "laser", "", null, "Sword_Rain"));
        assertEquals((1 << 6) | 1 | (1 << 10), s.disabledMask());
        assertTrue(s.skillDisabled(0));
        assertTrue(s.skillDisabled(6));
        assertTrue(s.skillDisabled(10));
        assertFalse(s.skillDisabled(1));
        // Slot 11 (Red) is a cooldown slot and no skill id names it.
        assertFalse(s.skillDisabled(11));
        // Clearing the list changes the result at once, so the mask is recomputed from the current
        // list on each call.
        s.disabledSkills.clear();
        assertEquals(0, s.disabledMask());
        assertFalse(s.skillDisabled(6));
    }

    @Test
    void dimensionsAreComparedAsWholeIds() {
        // Matching is by the exact full id: there is no prefix match, and no namespace is added to
        // "the_nether".
        var s = new SyneNorConfig.Server();
        assertTrue(s.isDimensionAllowed("minecraft:the_nether"));
        // A fresh Server's blacklist is a mutable list, so add works directly.
        s.dimensionBlacklist.add("minecraft:the_nether");
        assertTrue(s.isDimensionBlacklisted("minecraft:the_nether"));
        assertFalse(s.isDimensionAllowed("minecraft:the_nether"));
        assertTrue(s.isDimensionAllowed("the_nether"));
        assertTrue(s.isDimensionAllowed("minecraft:the_nether_deep"));
        assertTrue(s.isDimensionAllowed("minecraft:overworld"));
    }

    @Test
    void cooldownAndDamageScalingAsCallersUseThem() {
        var s = new SyneNorConfig.Server();
        // skillCooldownTicks and skillDamageMultiplier read the static SERVER, so the test
        // installs its own instance first.
        SyneNorConfig.SERVER = s;
        assertEquals(1200, SyneNorConfig.skillCooldownTicks(3, 1));
        // Singularity scales with its charge level: 120 ticks at level 3 is 40 ticks, or 2 s at 20
        // ticks per second, per level. Slot 12 is past the known slots and gives 0.
        assertEquals(120, SyneNorConfig.skillCooldownTicks(1, 3), "Singularity waits 2 s per charge level");
        assertEquals(100, SyneNorConfig.skillCooldownTicks(11, 1), "slot 11 is Red");
        assertEquals(0, SyneNorConfig.skillCooldownTicks(12, 1));
        s.cooldownMultiplier = 0.5f;
        assertEquals(600, SyneNorConfig.skillCooldownTicks(3, 1));
        assertEquals(80, SyneNorConfig.skillCooldownTicks(4, 4));
        s.cooldownMultiplier = 0.1f;
        s.spatialPathCooldownTicks = 4;
        // 4 ticks × 0.1 = 0.4, which is raised to the one-tick minimum instead of rounding to no
        // cooldown.
        assertEquals(1, SyneNorConfig.skillCooldownTicks(0, 1), "a scaled cooldown never drops below one tick");
        s.spatialPathCooldownTicks = 0;
        s.cooldownMultiplier = 10f;
        assertEquals(0, SyneNorConfig.skillCooldownTicks(0, 1), "a zero base means no cooldown");
        // Charge level 0 also gives no cooldown.
        assertEquals(0, SyneNorConfig.skillCooldownTicks(2, 0));

        s.damageMultiplier = 2f;
        s.supernovaDamageMultiplier = 3f;
        // The global 2 is multiplied by slot 3's own 3 to give 6; slot 5 has no factor of its own
        // here, so only the global 2 applies.
        assertEquals(6f, SyneNorConfig.skillDamageMultiplier(3, 1));
        assertEquals(2f, SyneNorConfig.skillDamageMultiplier(5, 1));

        // terrain(skillSwitch) is true only when both the skill's switch and the terrainDamage
        // master switch are on.
        assertTrue(s.terrain(true));
        assertFalse(s.terrain(false));
        s.terrainDamage = false;
        assertFalse(s.terrain(true), "the master switch overrides a skill's own switch");
    }
}
