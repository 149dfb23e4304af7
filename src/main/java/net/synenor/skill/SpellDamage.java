/*
 * Decides whether a spell may hurt an entity and then applies the hit. affects filters by API
 * permission, pet ownership, the PvP setting and the configured target mode, and hurt then routes
 * damage by entity kind: re-typed spell damage for living entities, the original source for
 * players and end crystals, and a reflective call on the owner for worm segments found by class
 * name. Kills made through hurt are noted per 32-block region in KILLS, and poolExperience, called
 * per world, uses those notes to merge crowded experience orbs. hurtExtras finds worm segments in
 * an area and makes sure each worm is hit only once.
 */
package net.synenor.skill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.synenor.SyneNorMod;
import net.synenor.api.SyneNorApi;
import net.synenor.config.SyneNorConfig;
import net.synenor.mixin.ExperienceOrbAccessor;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Damage routing for God Wand spells. */
public final class SpellDamage {
    // Damage type used for spell hits on living entities.
    static final ResourceKey<DamageType> TYPE = ResourceKey.create(Registries.DAMAGE_TYPE,
        Identifier.fromNamespaceAndPath("synenor", "spell"));

    /**
     * Class-name prefix matched by wormPart; these classes are reached only by name and
     * reflection, never linked directly.
     */
    private static final String WORM = "net.jelly.sandworm_mod.entity.IK.worm.";
    /**
     * Classes already logged by warn, so each failing class logs once.
     */
    private static final Set<Class<?>> WARNED = new HashSet<>();

    /**
     * Compares UUIDs, so two instances of the same entity still match.
     */
    public static boolean isCaster(Entity target, Entity caster) {
        return target != null && caster != null && target.getUUID().equals(caster.getUUID());
    }

    private static UUID ownerUuid(OwnableEntity owned) {
        EntityReference<LivingEntity> ref = owned.getOwnerReference();
        return ref == null ? null : ref.getUUID();
    }

    /**
     * Whether a spell from the caster may hurt the target: the API permission
     * comes first, then owner/pet protection, the PvP setting and the
     * configured spell target mode.
     */
    public static boolean affects(Entity target, Entity caster) {
        // The caster never hits itself, by instance or by UUID; a null target is refused, but a
        // null caster passes on.
        if (target == null || target == caster || (caster != null && target.getUUID() != null && isCaster(target, caster))) return false;
        if (!SyneNorApi.allowsDamage(target, caster)) return false;
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // A pet caster never hurts its owner, by instance or UUID, nor a pet of the same owner; a
        // player target then depends only on the PvP setting.
        if (caster instanceof OwnableEntity owned) {
            UUID ownerId = ownerUuid(owned);
            LivingEntity owner = owned.getOwner();
            if (ownerId != null || owner != null) {
                if (owner != null && (target == owner || isCaster(target, owner))) return false;
                if (ownerId != null && ownerId.equals(target.getUUID())) return false;
                if (target instanceof OwnableEntity targetOwned) {
                    if (owner != null && targetOwned.getOwner() == owner) return false;
                    UUID theirs = ownerUuid(targetOwned);
                    if (ownerId != null && ownerId.equals(theirs)) return false;
                }
                if (target instanceof Player) return cfg.pvp;
            }
        }
        // A caster that is not a pet hits players only with PvP on or when it is not a player
        // itself, so mobs always may.
        if (target instanceof Player) return cfg.pvp || !(caster instanceof Player);
        if (target instanceof LivingEntity living) {
            // A null mode counts as no_pets, and any value other than all or hostile behaves the
            // same, sparing owned and leashed creatures.
            String mode = cfg.spellTargets == null ? "no_pets" : cfg.spellTargets;
            if ("all".equals(mode)) return true;
            if ("hostile".equals(mode)) return living instanceof net.minecraft.world.entity.monster.Enemy;
            if (living instanceof OwnableEntity owned && owned.getOwnerReference() != null) return false;
            if (living instanceof Mob mob && mob.isLeashed()) return false;
            return true;
        }
        return true;
    }

    /**
     * @return whether the hit landed. Sandworm segments are damaged through
     * their owner by reflection.
     */
    public static boolean hurt(Entity target, DamageSource original, float amount) {
        // NaN, infinite, zero and negative amounts are refused before any permission check.
        if (!Float.isFinite(amount) || amount <= 0f || !affects(target, original.getEntity())) return false;
        if (target instanceof Player player) {
            // Players keep the original damage source rather than the spell type.
            return (SyneNorConfig.SERVER.pvp || !(original.getEntity() instanceof Player) || isCaster(target, original.getEntity()))
                && player.level() instanceof ServerLevel world && player.hurtServer(world, original, amount);
        }
        if (target instanceof LivingEntity living) {
            if (!(living.level() instanceof ServerLevel world)) return false;
            // getOrThrow throws if the synenor spell damage type is missing from the world's
            // registry.
            var type = world.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(TYPE);
            // Re-typed as spell damage, keeping the direct and causing entities.
            DamageSource source = new DamageSource(type, original.getDirectEntity(), original.getEntity());
            // The ender dragon is hurt through its head part by its own part-aware hurt method.
            boolean hit = living instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon
                ? dragon.hurt(world, dragon.head, source, amount)
                : living.hurtServer(world, source, amount);
            // Only a hit that leaves the target dead or dying counts as a kill for pooling and the
            // advancement.
            if (hit && living.isDeadOrDying()) {
                noteKill(world, living);
                SyneNorAdvancements.spellKill(original.getEntity(), living);
            }
            return hit;
        }
        if (target instanceof EndCrystal crystal) {
            // Crystals take the original damage source.
            return crystal.level() instanceof ServerLevel world && crystal.hurtServer(world, original, amount);
        }
        // Anything else is hurt only if it is a worm segment whose owner can be found.
        Entity owner = wormOwner(target);
        if (owner == null) return false;
        try {
            var ownerClass = owner.getClass();
            try {
                // The amount is truncated and kept at least 1: 0.5 gives 1, 7.9 gives 7, and huge
                // floats stop at Integer.MAX_VALUE.
                ownerClass.getMethod("blastHit", int.class).invoke(owner, Math.max(1, (int) Math.min(Integer.MAX_VALUE, amount)));
            } catch (NoSuchMethodException legacy) {
                // Owners without the int overload get the no-argument form, which receives no
                // amount.
                ownerClass.getMethod("blastHit").invoke(owner);
            }
            return true;
        } catch (ReflectiveOperationException e) {
            warn(target, e);
            return false;
        }
    }

    // ---- Kill pooling ----
    // Spell kills are recorded per world by 32-block region. Every second,
    // regions with at least 24 orbs nearby merge the orbs of each 8-block
    // cell into one orb; kills older than 200 ticks are forgotten.
    private static final java.util.Map<ServerLevel,
        java.util.Map<Long, double[]>> KILLS = new java.util.WeakHashMap<>();

    private static void noteKill(ServerLevel world, Entity dead) {
        // Region X goes in the high 32 bits, region Z in the low 32: x -5, z 40 gives regions -1
        // and 1, and the mask keeps a negative Z from filling the high bits. Each region keeps
        // only its latest kill's Y and time.
        long key = ((long) Math.floor(dead.getX() / 32) << 32)
            ^ (long) Math.floor(dead.getZ() / 32) & 0xffffffffL;
        KILLS.computeIfAbsent(world, level -> new java.util.HashMap<>()).put(key,
            new double[]{dead.getY(), world.getGameTime()});
    }

    public static void poolExperience(ServerLevel world) {
        var spots = KILLS.get(world);
        long now = world.getGameTime();
        // Runs once a second, on ticks where time mod 20 is 10, and only if this world has noted
        // kills.
        if (spots == null || spots.isEmpty() || now % 20 != 10) return;
        spots.values().removeIf(spot -> now - (long) spot[1] > 200);
        for (var spot : spots.entrySet()) {
            // The arithmetic shift gives back the signed region X and the int cast the signed
            // region Z; region -1 gives a centre of -16.
            double x = (int) (spot.getKey() >> 32) * 32 + 16;
            double z = (int) (long) spot.getKey() * 32 + 16;
            double y = spot.getValue()[0];
            // Searches 40 blocks each way horizontally and 48 vertically around the region centre,
            // at the kill's height.
            var orbs = world.getEntitiesOfClass(ExperienceOrb.class,
                new AABB(x - 40, y - 48, z - 40, x + 40, y + 48, z + 40),
                Entity::isAlive);
            if (orbs.size() < 24) continue;
            // Bucket by 8-block cell so only nearby orbs are merged.
            var cells = new java.util.LinkedHashMap<Long,
                java.util.List<ExperienceOrb>>();
            for (ExperienceOrb orb : orbs) {
                // Same packing as the region key, with 8-block cells.
                cells.computeIfAbsent((long) Math.floor(orb.getX() / 8) << 32
                    ^ (long) Math.floor(orb.getZ() / 8) & 0xffffffffL,
                    k -> new java.util.ArrayList<>()).add(orb);
            }
            for (var cell : cells.values()) {
                if (cell.size() < 2) continue; // a lone orb is left as is
                long total = 0;
                for (ExperienceOrb orb : cell) {
                    // Value times the orb's count, read through the accessor, so orbs already
                    // holding several merged counts keep their whole worth.
                    total += (long) orb.getValue()
                        * ((ExperienceOrbAccessor) orb).synenor$getCount();
                    orb.discard();
                }
                // One orb carrying the whole value, at the first orb's spot.
                var pooled = new ExperienceOrb(world, cell.get(0).getX(),
                    cell.get(0).getY(), cell.get(0).getZ(),
                    (int) Math.min(Integer.MAX_VALUE, total));
                // Zero velocity keeps the pooled orb where the first orb lay.
                pooled.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                world.addFreshEntity(pooled);
            }
        }
    }

    private static boolean wormPart(Entity target) {
        // Walks the superclass chain, so subclasses of the segment classes match too.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(WORM + "WormSegment") || type.getName().equals(WORM + "WormHeadSegment")) return true;
        }
        return false;
    }

    private static Entity wormOwner(Entity target) {
        if (!wormPart(target)) return null;
        try {
            // Reflection errors are logged once per class and treated as having no owner.
            return (Entity) target.getClass().getMethod("getOwner").invoke(target);
        } catch (ReflectiveOperationException e) {
            warn(target, e);
            return null;
        }
    }

    /** The UUID of the worm owning a segment, or of the entity itself. */
    public static UUID identity(Entity target) {
        // Lets callers treat every segment of one worm as one target.
        Entity owner = wormOwner(target);
        return (owner == null ? target : owner).getUUID();
    }

    /** Sandworm segments inside the area. */
    public static List<Entity> extraTargets(ServerLevel world, AABB area) {
        return world.getEntities((Entity) null, area, SpellDamage::wormPart);
    }

    // Hurts each worm at most once, however many of its segments are hit.
    public static void hurtExtras(ServerLevel world, AABB area, DamageSource source, java.util.function.ToDoubleFunction<Entity> damage) {
        // An id enters struck only after a successful hit, so if one segment's hit fails another
        // segment of the same worm may still land; damage is computed for every part.
        Set<UUID> struck = new HashSet<>();
        for (Entity part : extraTargets(world, area)) {
            UUID id = identity(part);
            float amount = (float) damage.applyAsDouble(part);
            if (!struck.contains(id) && hurt(part, source, amount)) struck.add(id);
        }
    }

    private static void warn(Entity target, ReflectiveOperationException error) {
        // An InvocationTargetException is unwrapped so the log shows the exception thrown inside
        // the called method.
        if (WARNED.add(target.getClass())) {
            SyneNorMod.LOGGER.warn("God Wand could not damage optional boss part {}",
                target.getClass().getName(), error instanceof java.lang.reflect.InvocationTargetException ? error.getCause() : error);
        }
    }
}
