/*
 * Chooses whom the gate strikes on the server. eligible filters entities by mode. pick turns live
 * candidates into exactly count strike slots weighted toward stronger targets. featured picks one
 * highlighted target. Both rank by maximum health first and distance second.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Server target selection for the gate. */
public final class SilentGateTargets {
    public static final double FEATURED_REACH = 48;

    private SilentGateTargets() {
    }

    public static boolean eligible(LivingEntity e, ServerPlayer caster, String mode) {
        // The caster, dead entities and spectators never qualify in any mode.
        if (e == null || e == caster || !e.isAlive() || e.isSpectator())
            return false;
        if ("all".equals(mode)) {
            // Spare the caster's own pets.
            if (e instanceof TamableAnimal pet && pet.isOwnedBy(caster))
                return false;
            // In "all" mode every other living entity counts except creative players; any other
            // mode accepts only Enemy instances.
            return !(e instanceof Player p) || !p.isCreative();
        }
        return e instanceof Enemy;
    }
    // Every picked target gets at least one slot; the extra slots are
    // weighted toward the strongest targets, then the list is shuffled.
    public static List<LivingEntity> pick(List<LivingEntity> candidates,
                                          Vec3 from, int count, long seed) {
        ArrayList<LivingEntity> ranked = new ArrayList<>(
                candidates.stream().filter(LivingEntity::isAlive).toList());
        // Otherwise the result always holds exactly count entries.
        if (ranked.isEmpty() || count <= 0)
            return List.of();
        ranked.sort(Comparator.<LivingEntity>comparingDouble(
                        e -> -e.getMaxHealth())
                .thenComparingDouble(e -> e.position().distanceToSqr(from)));

        // When count is below the candidate count, only the top count targets get one slot each.
        int n = Math.min(ranked.size(), count);
        int[] quota = new int[n];
        Arrays.fill(quota, 1);
        int extra = count - n;
        // Extras split in proportion to n - i; with 3 targets and count 10 the shares are 3.5,
        // 2.33 and 1.17, the floors 3, 2, 1, and the leftover goes to the largest remainder,
        // giving 5, 3, 2.
        int weights = n * (n + 1) / 2;
        int given = 0;
        double[] rest = new double[n];
        for (int i = 0; i < n; i++) {
            double share = (double) (extra * (n - i)) / weights;
            quota[i] += (int) share;
            given += (int) share;
            rest[i] = share - (int) share;
        }
        while (given < extra) {
            int best = 0;
            for (int i = 1; i < n; i++)
                if (rest[i] > rest[best])
                    best = i;
            quota[best]++;
            // Setting -1 stops one remainder from winning twice.
            rest[best] = -1;
            given++;
        }

        ArrayList<LivingEntity> out = new ArrayList<>(count);
        for (int i = 0; i < n; i++)
            for (int q = 0; q < quota[i]; q++)
                out.add(ranked.get(i));
        // A seeded Random repeats the order for the same seed and input order.
        Collections.shuffle(out, new Random(seed));
        return out;
    }

    // Prefers sky-exposed candidates within FEATURED_REACH, then any
    // sky-exposed one, then all; among those the highest max health wins,
    // ties going to the nearest.
    public static <T> T featured(List<T> candidates,
                                 ToDoubleFunction<T> maxHealth,
                                 ToDoubleFunction<T> distanceSq,
                                 Predicate<T> skyAccess) {
        List<T> open = candidates.stream().filter(skyAccess).toList();
        List<T> near = open.stream()
                .filter(e -> distanceSq.applyAsDouble(e)
                        <= FEATURED_REACH * FEATURED_REACH).toList();
        // Returns null only when candidates is empty.
        return (!near.isEmpty() ? near : open.isEmpty() ? candidates : open)
                .stream().min(Comparator.comparingDouble(
                                (T e) -> -maxHealth.applyAsDouble(e))
                        .thenComparingDouble(distanceSq))
                .orElse(null);
    }
}
