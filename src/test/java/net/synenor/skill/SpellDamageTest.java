/*
 * Checks SpellDamage.affects and hurt on a fresh server overworld holding two players, tamed and
 * untamed wolves, a cow and a creeper. affects decides whether a spell may hit from the target,
 * the caster, the config's pvp and spellTargets, and any registered SyneNorApi damage filters.
 * hurt refuses where affects does, refuses NaN and zero amounts before any check, and applies
 * damage according to the target's kind. SyneNorConfig.SERVER is a static field shared by every
 * test, so each test swaps in a default config and restores the saved one afterwards.
 */
package net.synenor.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.Creeper;
import net.synenor.api.SyneNorApi;
import net.synenor.config.SyneNorConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class SpellDamageTest {
    /**
     * A wolf-sized TamableAnimal, a plain Mob as a passive cow, and an end crystal, built through
     * their own constructors.
     */
    private static final EntityType<TamableAnimal> WOLF = new EntityType<>(TamableAnimal::new, MobCategory.CREATURE, 0.6f, 0.85f);
    private static final EntityType<Mob> COW = new EntityType<>(Mob::new, MobCategory.CREATURE, 0.9f, 1.4f);
    private static final EntityType<EndCrystal> CRYSTAL = new EntityType<>(EndCrystal::new, MobCategory.MISC, 2f, 2f);

    @TempDir
    Path dir;

    private SyneNorConfig.Server savedConfig;
    private ServerLevel level;
    private ServerPlayer caster, other;
    private TamableAnimal pet, packmate, othersPet, stray;
    private Mob cow;
    private Creeper creeper;

    @BeforeEach
    void world() {
        savedConfig = SyneNorConfig.SERVER;
        // The default config leaves PvP off, which the player tests rely on before turning it on.
        SyneNorConfig.SERVER = new SyneNorConfig.Server();
        // A new server per test keeps entities and damage from leaking between tests.
        level = new MinecraftServer(dir, false).overworld();
        caster = add(new ServerPlayer(level, "Caster"));
        other = add(new ServerPlayer(level, "Other"));
        // pet and packmate belong to the caster, othersPet to the other player, and stray to
        // nobody.
        pet = add(WOLF.create(level));
        pet.tame(caster);
        packmate = add(WOLF.create(level));
        packmate.tame(caster);
        othersPet = add(WOLF.create(level));
        othersPet.tame(other);
        stray = add(WOLF.create(level));
        cow = add(COW.create(level));
        creeper = add(EntityTypes.CREEPER.create(level));
    }

    @AfterEach
    void restoreConfig() {
        SyneNorConfig.SERVER = savedConfig;
    }

    private <T extends Entity> T add(T entity) {
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * The same entity is both the direct and the causing entity of this magic source.
     */
    private DamageSource spellBy(Entity who) {
        return level.damageSources().indirectMagic(who, who);
    }

    @Test
    void theCasterIsNeverHitEvenUnderAnotherInstanceAndNoTargetIsRefused() {
        SyneNorConfig.SERVER.pvp = true;
        SyneNorConfig.SERVER.spellTargets = "all";
        ServerPlayer sameCaster = new ServerPlayer(level, "Caster");
        // A second instance with the caster's UUID counts as the caster, so identity is decided by
        // UUID rather than by object.
        sameCaster.setUUID(caster.getUUID());
        assertFalse(SpellDamage.affects(caster, caster));
        assertFalse(SpellDamage.affects(sameCaster, caster));
        assertFalse(SpellDamage.affects(null, caster));
        // hurt refuses the caster and leaves health at its full 20.
        assertFalse(SpellDamage.hurt(caster, spellBy(caster), 5f));
        assertEquals(20f, caster.getHealth());
        assertTrue(SpellDamage.affects(other, caster), "control: another player is hit with PvP on");
    }

    @ParameterizedTest(name = "spellTargets {0}")
    @CsvSource({
            "no_pets, false, false, true, true, true",
            "all, true, true, true, true, true",
            "hostile, false, false, false, false, true"})
    void spellTargetsDecideWhichCreaturesAPlayerHits(String mode, boolean ownPet, boolean othersPetHit,
            boolean strayHit, boolean cowHit, boolean creeperHit) {
        SyneNorConfig.SERVER.spellTargets = mode;
        assertEquals(ownPet, SpellDamage.affects(pet, caster), "own pet");
        assertEquals(othersPetHit, SpellDamage.affects(othersPet, caster), "another player's pet");
        assertEquals(strayHit, SpellDamage.affects(stray, caster), "untamed tamable");
        assertEquals(cowHit, SpellDamage.affects(cow, caster), "passive mob");
        assertEquals(creeperHit, SpellDamage.affects(creeper, caster), "hostile mob");
        // Only "all" lets the caster hurt its own pet, taking 4 from 20 to 16.
        assertEquals(ownPet, SpellDamage.hurt(pet, spellBy(caster), 4f));
        assertEquals(ownPet ? 16f : 20f, pet.getHealth());
    }

    @Test
    void playersAreHitByPlayersOnlyWithPvpButAlwaysByMobs() {
        // With PvP off a player's spell neither affects nor hurts another player.
        assertFalse(SpellDamage.affects(other, caster));
        assertFalse(SpellDamage.hurt(other, spellBy(caster), 5f));
        assertEquals(20f, other.getHealth());
        assertTrue(SpellDamage.affects(other, creeper));
        // A spell with no caster still hits players.
        assertTrue(SpellDamage.affects(other, null), "a spell without a caster");
        assertTrue(SpellDamage.affects(other, stray), "an unowned tamable is just a mob");

        SyneNorConfig.SERVER.pvp = true;
        DamageSource source = spellBy(caster);
        assertTrue(SpellDamage.hurt(other, source, 5f));
        assertEquals(15f, other.getHealth());
        // Players keep the source they were given, unlike living non-players, which take a rebuilt
        // spell source.
        assertSame(source, other.getLastDamageSource(), "players keep the original source");
    }

    @Test
    void aPetCasterSparesItsOwnerAndPackmatesAndHitsPlayersOnlyWithPvp() {
        SyneNorConfig.SERVER.spellTargets = "all";
        SyneNorConfig.SERVER.pvp = true;
        assertFalse(SpellDamage.affects(caster, pet), "owner");
        assertFalse(SpellDamage.affects(packmate, pet), "pet of the same owner");
        assertTrue(SpellDamage.affects(othersPet, pet));
        assertTrue(SpellDamage.affects(creeper, pet));
        assertTrue(SpellDamage.affects(other, pet));
        // getOwner returns null, so the owner is known only through the UUID set by tame.
        TamableAnimal ownerOffline = new TamableAnimal(WOLF, level) {
            @Override public LivingEntity getOwner() { return null; }
        };
        ownerOffline.tame(caster);
        assertFalse(SpellDamage.affects(caster, ownerOffline), "owner known only by UUID");
        assertFalse(SpellDamage.affects(packmate, ownerOffline), "packmate known only by UUID");
        assertTrue(SpellDamage.affects(othersPet, ownerOffline));
        SyneNorConfig.SERVER.pvp = false;
        // With PvP off a pet cannot hit another player, just as its owner cannot.
        assertFalse(SpellDamage.affects(other, pet), "a pet's spell follows its owner's PvP rule");
        assertFalse(SpellDamage.hurt(caster, spellBy(pet), 5f));
        assertEquals(20f, caster.getHealth());
    }

    @Test
    void aDamageFilterVetoesAndIsRegisteredOnce() {
        // The filter counts its calls and vetoes only creepers hit by the caster.
        AtomicInteger asked = new AtomicInteger();
        SyneNorApi.DamageFilter shieldCreepers = (target, by) -> {
            asked.incrementAndGet();
            return !(target instanceof Creeper) || by != caster;
        };
        SyneNorApi.registerDamageFilter(shieldCreepers);
        try {
            // Registering the same filter twice stores it once, so the single unregister below
            // removes it completely.
            SyneNorApi.registerDamageFilter(shieldCreepers);
            assertFalse(SpellDamage.affects(creeper, caster));
            assertFalse(SpellDamage.hurt(creeper, spellBy(caster), 5f));
            assertEquals(20f, creeper.getHealth());
            // Another caster may still hit the creeper, showing that the filter receives the
            // caster and not just the target.
            assertTrue(SpellDamage.affects(creeper, other), "the filter sees the caster");
            assertTrue(SpellDamage.affects(cow, caster));
            asked.set(0);
            assertFalse(SpellDamage.affects(caster, caster));
            // No filter call was counted, so the caster refusal comes before the filters.
            assertEquals(0, asked.get(), "the caster is refused before filters are asked");
        } finally {
            SyneNorApi.unregisterDamageFilter(shieldCreepers);
        }
        assertTrue(SpellDamage.affects(creeper, caster), "one unregister removes a filter registered twice");
    }

    @ParameterizedTest(name = "{0}")
    @ValueSource(floats = {Float.NaN, 0f})
    void unusableAmountsAreRefusedBeforeAnyCheck(float amount) {
        AtomicInteger asked = new AtomicInteger();
        // This filter allows every hit but records that it was asked.
        SyneNorApi.DamageFilter counting = (target, by) -> asked.incrementAndGet() > 0;
        SyneNorApi.registerDamageFilter(counting);
        try {
            assertFalse(SpellDamage.hurt(creeper, spellBy(caster), amount));
            // NaN and 0 are refused before any filter is asked, and health stays at 20.
            assertEquals(0, asked.get());
            assertEquals(20f, creeper.getHealth());
        } finally {
            SyneNorApi.unregisterDamageFilter(counting);
        }
    }

    @Test
    void landedHitsAreRoutedByKind() {
        // The cow is the direct entity and the caster the causing one.
        DamageSource source = level.damageSources().indirectMagic(cow, caster);
        assertTrue(SpellDamage.hurt(creeper, source, 5f));
        assertEquals(15f, creeper.getHealth());
        DamageSource taken = creeper.getLastDamageSource();
        // The creeper takes a rebuilt source of SpellDamage.TYPE that keeps the caster as causing
        // and the cow as direct entity.
        assertTrue(taken.is(SpellDamage.TYPE), "living targets take spell damage");
        assertSame(caster, taken.getEntity());
        assertSame(cow, taken.getDirectEntity());

        assertTrue(SpellDamage.hurt(creeper, source, 100f));
        assertTrue(creeper.isDeadOrDying());
        // Once the creeper is dying, hurt refuses it.
        assertFalse(SpellDamage.hurt(creeper, source, 5f), "the dead are not hit again");

        EndCrystal crystal = add(CRYSTAL.create(level));
        assertTrue(SpellDamage.hurt(crystal, source, 1f));
        // An end crystal is removed by a single point of spell damage.
        assertTrue(crystal.isRemoved());

        ExperienceOrb orb = add(new ExperienceOrb(level, 0, 64, 0, 5));
        // The orb passes affects but hurt still refuses it.
        assertTrue(SpellDamage.affects(orb, caster));
        assertFalse(SpellDamage.hurt(orb, source, 5f), "other entities are hurt only as worm segments");
    }
}
