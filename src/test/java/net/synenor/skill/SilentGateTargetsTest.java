/*
 * Checks SilentGateTargets. eligible decides who a mode allows as a target. pick spreads a slot
 * count over live candidates by max-health rank, breaks ties by distance, and shuffles the result
 * by seed. featured chooses one candidate through health, squared-distance and sky accessors.
 * Entities are built directly on a level made without a server, and none is added to it.
 */
package net.synenor.skill;

import static net.synenor.skill.SilentGateTargets.eligible;
import static net.synenor.skill.SilentGateTargets.pick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SilentGateTargetsTest {
    /**
     * Every fixture shares this one level; it is created with a null first argument, so the tests
     * use only entity state, not a running world.
     */
    private static final ServerLevel LEVEL = new ServerLevel(null, Level.OVERWORLD, DimensionType.OVERWORLD);
    /**
     * Entities here are made with constructors, never through this type's factory.
     */
    private static final EntityType<LivingEntity> TYPE = new EntityType<>((t, l) -> null, MobCategory.MISC, 0.6f, 1.8f);
    private static final EntityType<TamableAnimal> PET = new EntityType<>((t, l) -> null, MobCategory.CREATURE, 0.6f, 0.8f);

    /**
     * Implementing Enemy is what "hostile" accepts; a plain LivingEntity from mob is refused
     * there, as a later check shows.
     */
    static final class Monster extends LivingEntity implements Enemy {
        Monster() {
            super(TYPE, LEVEL);
        }
    }

    /**
     * Max health sets a mob's rank, and x alone sets the distance order, since every mob shares y
     * 64 and z 0.
     */
    private static LivingEntity mob(float maxHealth, double x) {
        var e = new LivingEntity(TYPE, LEVEL);
        e.setMaxHealth(maxHealth);
        e.setPos(x, 64, 0);
        return e;
    }

    private static ServerPlayer player(Player.Mode mode) {
        var p = new ServerPlayer(LEVEL);
        p.setMode(mode);
        return p;
    }

    @Test
    void eligibilityByMode() {
        var caster = new ServerPlayer(LEVEL);
        var dead = new Monster();
        dead.setHealth(0);
        // Both modes must refuse the same cases, so the shared rules are looped rather than
        // repeated.
        for (String mode : new String[]{"all", "hostile"}) {
            // The caster, the dead and spectators never qualify.
            assertFalse(eligible(null, caster, mode));
            assertFalse(eligible(caster, caster, mode));
            assertFalse(eligible(dead, caster, mode));
            assertFalse(eligible(player(Player.Mode.SPECTATOR), caster, mode));
            assertTrue(eligible(new Monster(), caster, mode));
        }
        // One pet is tamed by the caster and one by another player, so owner checks can be told
        // apart.
        var ownPet = new TamableAnimal(PET, LEVEL);
        ownPet.tame(caster);
        var otherPet = new TamableAnimal(PET, LEVEL);
        otherPet.tame(new ServerPlayer(LEVEL));
        // "all" spares the caster's pets and creative players; other modes take enemies only.
        assertFalse(eligible(ownPet, caster, "all"));
        assertTrue(eligible(otherPet, caster, "all"));
        assertFalse(eligible(player(Player.Mode.CREATIVE), caster, "all"));
        assertTrue(eligible(player(Player.Mode.SURVIVAL), caster, "all"));
        assertTrue(eligible(mob(20, 0), caster, "all"));
        assertFalse(eligible(mob(20, 0), caster, "hostile"));
        assertFalse(eligible(otherPet, caster, "hostile"));
        // A null mode takes nothing, not even a survival player that "all" accepts.
        assertFalse(eligible(player(Player.Mode.SURVIVAL), caster, null));
    }

    /**
     * Counting occurrences turns a picked list into slots per entity, ignoring the shuffled order.
     */
    private static Map<LivingEntity, Long> tally(List<LivingEntity> picked) {
        return picked.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    }

    @Test
    void extraSlotsSplitByRankWithLargestRemainders() {
        var strong = mob(100, 30);
        var mid = mob(50, 20);
        var weak = mob(10, 10);
        // 3 targets and count 10 give 5, 3 and 2 slots.
        var picked = pick(List.of(weak, strong, mid), Vec3.ZERO, 10, 1L);
        // Each target first gets one slot; the 7 extras split by rank weights 3:2:1 into 3.5, 2.33
        // and 1.17. The floors 3, 2 and 1 leave one slot, which goes to the largest remainder,
        // strong's 0.5, giving 5, 3 and 2.
        assertEquals(10, picked.size());
        assertEquals(Map.of(strong, 5L, mid, 3L, weak, 2L), tally(picked));
        // 4 targets, 3 extras: shares 1.2, 0.9, 0.6, 0.3; a remainder never wins twice.
        var fourth = mob(5, 5);
        // The floors give strong one extra, and the two remaining extras go to the largest
        // remainders, 0.9 and 0.6.
        assertEquals(Map.of(strong, 2L, mid, 2L, weak, 2L, fourth, 1L),
                tally(pick(List.of(fourth, weak, mid, strong), Vec3.ZERO, 7, 1L)));
    }

    @Test
    void fewerSlotsThanTargetsGoToTheStrongestThenNearest() {
        var far = mob(40, 50);
        var near = mob(40, 5);
        var strongest = mob(80, 90);
        var weak = mob(10, 1);
        var dead = mob(500, 0);
        dead.setHealth(0);
        // The dead mob is skipped despite 500 health; strongest takes the first slot, and near
        // beats far in the 40-health tie.
        assertEquals(Map.of(strongest, 1L, near, 1L), tally(pick(List.of(weak, far, dead, near, strongest), Vec3.ZERO, 2, 3L)));
        // Four slots for four live targets give exactly one each, with no extras to split.
        assertEquals(Map.of(strongest, 1L, near, 1L, far, 1L, weak, 1L),
                tally(pick(List.of(weak, far, near, strongest), Vec3.ZERO, 4, 3L)));
        // Nothing to pick: no live candidates, or no slots.
        assertEquals(List.of(), pick(List.of(), Vec3.ZERO, 5, 0L));
        assertEquals(List.of(), pick(List.of(dead), Vec3.ZERO, 5, 0L));
        assertEquals(List.of(), pick(List.of(weak), Vec3.ZERO, 0, 0L));
        // A negative count yields an empty list, just like zero.
        assertEquals(List.of(), pick(List.of(weak), Vec3.ZERO, -3, 0L));
    }

    @Test
    void orderIsShuffledReproduciblyBySeed() {
        var input = List.of(mob(30, 1), mob(20, 2), mob(10, 3));
        var first = pick(input, Vec3.ZERO, 12, 42L);
        // The same seed must give the same order, so picks are reproducible.
        assertEquals(first, pick(input, Vec3.ZERO, 12, 42L));
        var ranked = first.stream().sorted((x, y) -> Float.compare(y.getMaxHealth(), x.getMaxHealth())).toList();
        // Sorting by max health must change the list, proving the slots were shuffled after being
        // assigned by rank.
        assertNotEquals(ranked, first, "slots come back shuffled, not in rank blocks");
    }

    /**
     * Candidate lets featured be driven through its three accessors without entities.
     */
    record Candidate(String name, double health, double distance, boolean sky) {}

    /**
     * Squares the distance before passing it, because featured is given a squared-distance
     * function; returns the chosen name, or null when nothing is chosen.
     */
    private static String featured(Candidate... cs) {
        Candidate c = SilentGateTargets.featured(List.of(cs), Candidate::health, x -> x.distance() * x.distance(), Candidate::sky);
        return c == null ? null : c.name();
    }

    @Test
    void featuredPrefersNearSkyThenAnySkyThenAll() {
        var nearSky = new Candidate("nearSky", 20, 48, true);
        var farSkyStrong = new Candidate("farSkyStrong", 200, 60, true);
        var covered = new Candidate("covered", 900, 2, false);
        // A sky candidate at 48 counts as near and beats a stronger sky candidate at 60 and the
        // strongest covered one.
        assertEquals("nearSky", featured(farSkyStrong, covered, nearSky));
        // At 49 a sky candidate is no longer near, so among sky candidates the stronger one wins
        // regardless of distance.
        assertEquals("farSkyStrong", featured(covered, farSkyStrong, new Candidate("farSkyWeak", 100, 49, true)));
        // With no sky candidate, the strongest of all wins.
        assertEquals("covered", featured(new Candidate("coveredWeak", 10, 1, false), covered));
        // Equal health falls back to distance, so the closer wins.
        assertEquals("closer", featured(new Candidate("farther", 50, 30, true), new Candidate("closer", 50, 10, true)));
        // Health comes before distance: the stronger wins although it is 40 blocks away against 1.
        assertEquals("stronger", featured(new Candidate("weaker", 10, 1, true), new Candidate("stronger", 50, 40, true)));
        assertNull(featured());
    }
}
