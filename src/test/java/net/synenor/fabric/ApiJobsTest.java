/*
 * Exercises SyneNorApi on a running server prepared by ConsoleJobs, whose helpers (caster, spawn,
 * run, mode, sent, hurt, editConfig, level, host) are used as given. It covers reading and
 * switching a held wand's skill, damage filters consulted with target and caster, cast listeners
 * called in registration order after successful entity casts, and mob casts of instant and
 * channeled skills under the disable and dimension rules. Filters and listeners are registered
 * through static methods, so each test removes its own in a finally block, and a failed assertion
 * cannot leave them active for later tests.
 */
package net.synenor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.synenor.api.CastOptions;
import net.synenor.api.SyneNorApi;
import net.synenor.api.SyneNorSkill;
import net.synenor.entity.StoneCannonProjectileEntity;
import net.synenor.network.AtomicFxPayload;
import net.synenor.network.CannonPressurePayload;
import org.junit.jupiter.api.Test;

/** The public API other mods call, on a running server. */
class ApiJobsTest extends ConsoleJobs {

    /** A warden (a plain mob here) standing at the point, to cast skills. */
    private Mob warden(double x, double z) {
        return spawn("minecraft:warden", Mob.class, x, 64, z);
    }

    @Test
    void theApiReadsAndSwitchesTheHeldWandsSkill() {
        ServerPlayer alex = caster("Alex", 1);
        ItemStack held = alex.getMainHandItem();
        assertTrue(SyneNorApi.isSyneNor(held));
        // Only the main hand holds a wand; the off-hand item is not recognised, and getSkill
        // returns null for it.
        assertFalse(SyneNorApi.isSyneNor(alex.getOffhandItem()));
        assertFalse(SyneNorApi.isSyneNor(null));
        assertEquals(SyneNorSkill.SINGULARITY, SyneNorApi.getSkill(held));
        assertNull(SyneNorApi.getSkill(alex.getOffhandItem()));
        SyneNorApi.setSkill(held, SyneNorSkill.FUGA);
        // FUGA is mode 6, the same number as fuga's bit in the config's disabled mask.
        assertEquals(6, mode(alex));
        // The lock command both sets the wand to atomic and freezes it, so the later setSkill to
        // SWORD_RAIN has no effect. Disabling earth_drill through the config shows up in
        // isSkillEnabled.
        run("/synenor lock atomic", "/synenor config skill disable earth_drill");
        SyneNorApi.setSkill(alex.getMainHandItem(), SyneNorSkill.SWORD_RAIN);
        assertEquals(SyneNorSkill.ATOMIC, SyneNorApi.getSkill(alex.getMainHandItem()), "a locked wand keeps its skill");
        assertFalse(SyneNorApi.isSkillEnabled(SyneNorSkill.EARTH_DRILL));
        assertTrue(SyneNorApi.isSkillEnabled(SyneNorSkill.ATOMIC));
        assertEquals(SyneNorSkill.SPATIAL_PATH, SyneNorSkill.fromMode(11));
    }

    @Test
    void aFilterRegisteredTwiceIsOneFilterAndUnregisteringItLetsTheSkillHurtAgain() {
        Creeper target = spawn("minecraft:creeper", Creeper.class, 0.5, 64, 12);
        Mob caster = warden(0.5, 0);
        List<Entity> asked = new ArrayList<>();
        // The filter refuses damage only to this target and records the caster it was asked about.
        SyneNorApi.DamageFilter filter = (t, c) -> {
            asked.add(c);
            return t != target;
        };
        SyneNorApi.registerDamageFilter(filter);
        // Registering the same instance a second time does not add a second entry; the single
        // unregister below is enough to let damage through again.
        SyneNorApi.registerDamageFilter(filter);
        try {
            assertTrue(SyneNorApi.castAsEntity(caster, SyneNorSkill.STONE_CANNON, target, CastOptions.safeDefaults()));
            run("tick 10");
            // Full health means the filter stopped the cannon's damage.
            assertEquals(target.getMaxHealth(), target.getHealth());
            assertSame(caster, asked.get(0), "the filter is asked with the caster");
            SyneNorApi.unregisterDamageFilter(filter);
            assertTrue(SyneNorApi.allowsDamage(target, caster), "one unregister removes it");
        } finally {
            // Runs even if an assertion fails; on the normal path the filter is already gone, so
            // this second removal must not throw.
            SyneNorApi.unregisterDamageFilter(filter);
        }
        run("tick 40");
        assertTrue(SyneNorApi.castAsEntity(caster, SyneNorSkill.STONE_CANNON, target, CastOptions.safeDefaults()));
        run("tick 10");
        // With the filter removed, the same cast now damages the target.
        assertTrue(hurt(target));
    }

    @Test
    void castListenersHearSuccessfulEntityCastsInOrderUntilUnregistered() {
        Mob caster = warden(0.5, 0);
        Vec3 spot = new Vec3(0.5, 64, 20);
        List<String> heard = new ArrayList<>();
        // The caster identity, position and level identity are folded into one string, so a single
        // list comparison checks every argument.
        SyneNorApi.SkillCastListener first = (lvl, c, skill, at) -> heard.add("first " + skill + " " + (c == caster) + " " + at + " " + (lvl == level));
        SyneNorApi.SkillCastListener second = (lvl, c, skill, at) -> heard.add("second " + skill);
        SyneNorApi.registerCastListener(first);
        SyneNorApi.registerCastListener(second);
        try {
            assertTrue(SyneNorApi.castAsEntity(caster, SyneNorSkill.STONE_CANNON, spot));
            // The refused SPATIAL_PATH cast returns false and reaches no listener, so only the two
            // STONE_CANNON entries are recorded.
            assertFalse(SyneNorApi.castAsEntity(caster, SyneNorSkill.SPATIAL_PATH, spot));
            assertEquals(List.of("first STONE_CANNON true " + spot + " true", "second STONE_CANNON"), heard);
            SyneNorApi.unregisterCastListener(first);
            // After first is removed, only second hears the third cast, giving exactly three
            // entries.
            assertTrue(SyneNorApi.castAsEntity(caster, SyneNorSkill.STONE_CANNON, spot));
            assertEquals("second STONE_CANNON", heard.get(2));
            assertEquals(3, heard.size());
        } finally {
            SyneNorApi.unregisterCastListener(first);
            SyneNorApi.unregisterCastListener(second);
        }
    }

    @Test
    void aMobCastsInstantAndChanneledSkillsWithTheConfigRulesApplied() throws java.io.IOException {
        ServerPlayer alex = caster("Alex", 0);
        Creeper target = spawn("minecraft:creeper", Creeper.class, 0.5, 64, 16);
        Mob caster = warden(0.5, 4);
        // Instant: a stone cannon shot flies from the warden and hits the creeper; nearby players get its effect.
        assertTrue(SyneNorApi.castAsEntity(caster, SyneNorSkill.STONE_CANNON, target, CastOptions.of(2, false)));
        long shots = 0;
        // Exactly one projectile exists right after the call, so the cast spawns it immediately.
        for (Entity e : level.getAllEntities()) if (e instanceof StoneCannonProjectileEntity) shots++;
        assertEquals(1, shots);
        run("tick 10");
        assertFalse(target.isAlive());
        // The player standing nearby receives the cannon's pressure packet even though the warden
        // cast it.
        assertFalse(sent(alex, CannonPressurePayload.class).isEmpty());
        assertFalse(SyneNorApi.isEntityCasting(caster), "an instant skill is no channel");

        // Channeled: one channel per caster, running until cancelled.
        assertTrue(SyneNorApi.castAsEntity(caster, SyneNorSkill.ATOMIC, caster.position(), CastOptions.safeDefaults()));
        run("tick 5");
        assertTrue(SyneNorApi.isEntityCasting(caster));
        assertFalse(sent(alex, AtomicFxPayload.class).isEmpty());
        // The warden is still channeling ATOMIC, so a second cast is refused.
        assertFalse(SyneNorApi.castAsEntity(caster, SyneNorSkill.FUGA, new Vec3(0.5, 64, 30)));
        // The refused FUGA cast must leave no outgoing packets in the record.
        assertTrue(ServerPlayNetworking.drainSent().isEmpty(), "a refused cast sends no start");
        // Returns true because a channel was running, and the caster is no longer casting
        // afterward.
        assertTrue(SyneNorApi.cancelEntityCast(caster));
        assertFalse(SyneNorApi.isEntityCasting(caster));

        // Refused: a disabled skill, a blacklisted dimension, a dead caster.
        run("/synenor config skill disable supernova");
        assertFalse(SyneNorApi.castAsEntity(caster, SyneNorSkill.SUPERNOVA, new Vec3(0.5, 64, 30)));
        // Adds the nether to the blacklist. The warden below is only created in the nether level,
        // not spawned, and is refused because of the level it belongs to.
        editConfig(c -> c.getAsJsonArray("dimensionBlacklist").add("minecraft:the_nether"));
        Mob inNether = (Mob) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(
                net.minecraft.resources.Identifier.parse("minecraft:warden")).create(host.server().getLevel(net.minecraft.world.level.Level.NETHER));
        assertFalse(SyneNorApi.castAsEntity(inNether, SyneNorSkill.STONE_CANNON, new Vec3(0.5, 64, 30)));
        // 1000 damage from falling out of the world kills the warden, so its next cast is refused.
        caster.hurtServer(level, level.damageSources().fellOutOfWorld(), 1000f);
        assertFalse(SyneNorApi.castAsEntity(caster, SyneNorSkill.STONE_CANNON, new Vec3(0.5, 64, 30)));
        // The return value is ignored; the call only clears packets the refused casts may have
        // recorded.
        ServerPlayNetworking.drainSent();
    }
}
