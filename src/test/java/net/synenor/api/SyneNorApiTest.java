/*
 * Runs SyneNorApi.castAsEntity against a fresh server in each test, with a listener that records
 * every cast. The tests check which casts are refused, and that an allowed cast is announced once,
 * blocks a second cast on the same caster and can be cancelled. Each test gets a default server
 * config and the saved one is put back afterwards, so disabled skills and blacklisted dimensions
 * stay within one test.
 */
package net.synenor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.synenor.config.SyneNorConfig;
import net.synenor.skill.EntitySkillRunner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyneNorApiTest {
    /**
     * The listener records AIM's toString, so the expected entry in the second test is built from
     * this same object.
     */
    private static final Vec3 AIM = new Vec3(10, 64, 10);

    @TempDir
    Path dir;

    private SyneNorConfig.Server savedConfig;
    private MinecraftServer server;
    private final List<String> casts = new ArrayList<>();
    private final SyneNorApi.SkillCastListener listener =
            (level, caster, skill, at) -> casts.add(SyneNorApi.dimensionId(level) + " " + skill + " " + at);

    @BeforeEach
    void world() {
        savedConfig = SyneNorConfig.SERVER;
        SyneNorConfig.SERVER = new SyneNorConfig.Server();
        server = new MinecraftServer(dir, false);
        SyneNorApi.registerCastListener(listener);
    }

    @AfterEach
    void cleanUp() {
        SyneNorApi.unregisterCastListener(listener);
        // EntitySkillRunner's tasks are cleared through its static method after every test,
        // whether or not a cast was started.
        EntitySkillRunner.clearAllTasks();
        SyneNorConfig.SERVER = savedConfig;
    }

    /**
     * Spawns a creeper at (0, 64, 0), ten blocks from AIM on x and on z, in the given level.
     */
    private Creeper casterIn(Level level) {
        Creeper creeper = EntityTypes.CREEPER.create(level);
        creeper.setPos(0, 64, 0);
        level.addFreshEntity(creeper);
        return creeper;
    }

    /**
     * A refusal means three things: false is returned, no listener is told, and, for a non-null
     * caster, no cast is reported as running.
     */
    private void assertRefused(LivingEntity caster, SyneNorSkill skill, String why) {
        assertFalse(SyneNorApi.castAsEntity(caster, skill, AIM), why);
        assertEquals(List.of(), casts, why + ": listeners are not told");
        if (caster != null) assertFalse(SyneNorApi.isEntityCasting(caster), why);
    }

    @Test
    void castsAreRefusedForBadCastersSkillsAndPlaces() {
        ServerLevel overworld = server.overworld();
        assertRefused(null, SyneNorSkill.ATOMIC, "no caster");
        Creeper dead = casterIn(overworld);
        dead.setHealth(0);
        assertRefused(dead, SyneNorSkill.ATOMIC, "dead caster");

        Creeper caster = casterIn(overworld);
        assertRefused(caster, SyneNorSkill.SPATIAL_PATH, "not entity-castable");
        assertRefused(caster, null, "no skill");
        // The cast to Vec3 picks the aim overload for a null aim; the next call uses the overload
        // that takes a target entity and options.
        assertFalse(SyneNorApi.castAsEntity(caster, SyneNorSkill.ATOMIC, (Vec3) null), "no aim");
        Creeper deadTarget = casterIn(overworld);
        deadTarget.setHealth(0);
        assertFalse(SyneNorApi.castAsEntity(caster, SyneNorSkill.SWORD_RAIN, deadTarget, CastOptions.defaults()), "dead target");

        assertRefused(casterIn(new Level(Level.OVERWORLD, DimensionType.OVERWORLD, true)), SyneNorSkill.ATOMIC, "client level");

        SyneNorConfig.SERVER.disabledSkills.add("ATOMIC");
        assertFalse(SyneNorApi.isSkillEnabled(SyneNorSkill.ATOMIC));
        assertRefused(caster, SyneNorSkill.ATOMIC, "skill disabled");

        // Dimensions are blacklisted by namespaced id, the same form dimensionId returns for the
        // overworld in the next test.
        SyneNorConfig.SERVER.dimensionBlacklist.add("minecraft:the_nether");
        assertRefused(casterIn(server.getLevel(Level.NETHER)), SyneNorSkill.FUGA, "dimension blacklisted");
        assertEquals(List.of(), casts);
    }

    @Test
    void anAllowedCastStartsOnceNotifiesAndCanBeCancelled() {
        // The nether stays blacklisted here to show that a blacklist on another dimension leaves
        // an overworld cast allowed.
        SyneNorConfig.SERVER.dimensionBlacklist.add("minecraft:the_nether");
        Creeper caster = casterIn(server.overworld());
        assertEquals("minecraft:overworld", SyneNorApi.dimensionId(server.overworld()));

        assertTrue(SyneNorApi.castAsEntity(caster, SyneNorSkill.ATOMIC, AIM, null));
        assertEquals(List.of("minecraft:overworld ATOMIC " + AIM), casts);
        assertTrue(SyneNorApi.isEntityCasting(caster));

        assertFalse(SyneNorApi.castAsEntity(caster, SyneNorSkill.FUGA, AIM), "one channel per caster");
        assertEquals(1, casts.size(), "a refused cast is not announced");

        // cancelEntityCast returns true only while a cast runs; the second call finds none and
        // returns false.
        assertTrue(SyneNorApi.cancelEntityCast(caster));
        assertFalse(SyneNorApi.isEntityCasting(caster));
        assertFalse(SyneNorApi.cancelEntityCast(caster));
    }
}
