/*
 * Server-side entry points for other mods. Wand stack queries go through SyneNorItem, and the
 * config gates both skills and dimensions. Two copy-on-write lists hold damage filters and cast
 * listeners, so registration can happen while a loop runs and each loop sees a snapshot. Every
 * entity cast funnels into one private overload that checks caster, skill flag, server level,
 * config and dimension. It then hands off to EntitySkillRunner and notifies listeners only when
 * the runner reports a start. The public overloads only supply a null target entity, default
 * options or a computed aim point.
 */
package net.synenor.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.skill.EntitySkillRunner;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Public mod API for SyneNor.
 *
 * <p>Server-side hooks; client-only hooks live in {@link net.synenor.api.client.SyneNorClientApi}.
 *
 * <p>Content addons can:
 *   <ul>
 *     <li>query/switch the active Wand skill and check whether a skill is enabled,</li>
 *     <li>register a {@link DamageFilter} to protect entities from wand effects,</li>
 *     <li>observe casts via a {@link SkillCastListener},</li>
 *     <li>let any living entity cast wand skills.</li>
 *   </ul>
 */
public final class SyneNorApi {

    /** API version; addons may gate on a minimum version. */
    public static final int API_VERSION = 2;

    private SyneNorApi() {}

    /** True when {@code stack} is the wand. */
    public static boolean isSyneNor(ItemStack stack) {
        // Null stacks give false instead of throwing.
        return stack != null && stack.getItem() instanceof SyneNorItem;
    }

    /** Currently selected skill on {@code stack}, or {@code null} if not a wand. */
    public static SyneNorSkill getSkill(ItemStack stack) {
        return SyneNorSkill.fromStack(stack);
    }

    /** Switch {@code stack}'s active skill; does nothing if the stack is not a wand. */
    public static void setSkill(ItemStack stack, SyneNorSkill skill) {
        // Returns silently on any null or non-wand input, so the caller gets no signal that
        // nothing changed.
        if (stack == null || skill == null || !isSyneNor(stack)) return;
        // Stores the enum's mode id, which SyneNorSkill.fromStack later maps back by position.
        SyneNorItem.setSkillMode(stack, skill.modeId());
    }

    /** True if the server has not disabled this skill in config. */
    public static boolean isSkillEnabled(SyneNorSkill skill) {
        // A null skill counts as disabled.
        return skill != null && !SyneNorConfig.SERVER.skillDisabled(skill.modeId());
    }

    // ------------------------------------------------------------------
    // Damage filters — let your mobs opt out of being hurt by wand effects.
    // A filter returns FALSE to protect the target. With no filter
    // registered, every target is allowed.
    // ------------------------------------------------------------------

    @FunctionalInterface
    public interface DamageFilter {
        /** May the wand's effects harm {@code target} when cast by {@code caster}? */
        boolean allows(Entity target, Entity caster);
    }

    /**
     * Copy-on-write lets a filter or listener be added or removed during a loop over the list
     * without ConcurrentModificationException.
     */
    private static final List<DamageFilter> DAMAGE_FILTERS = new CopyOnWriteArrayList<>();
    private static final List<SkillCastListener> CAST_LISTENERS = new CopyOnWriteArrayList<>();

    public static void registerDamageFilter(DamageFilter filter) {
        // Duplicates by equals are ignored, so registering the same instance twice keeps one
        // entry.
        if (filter != null && !DAMAGE_FILTERS.contains(filter)) DAMAGE_FILTERS.add(filter);
    }

    public static void unregisterDamageFilter(DamageFilter filter) {
        // Removes by equals; a filter that was never registered is ignored.
        if (filter != null) DAMAGE_FILTERS.remove(filter);
    }

    /** True unless a registered filter rejects the target. */
    public static boolean allowsDamage(Entity target, Entity caster) {
        // Stops at the first filter returning false, so later filters are not asked; with an empty
        // list the loop is skipped and true is returned.
        for (DamageFilter filter : DAMAGE_FILTERS) {
            if (!filter.allows(target, caster)) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Cast listeners — notified through notifySkillCast, e.g. after a
    // successful entity cast.
    // ------------------------------------------------------------------

    @FunctionalInterface
    public interface SkillCastListener {
        void onSkillCast(ServerLevel level, LivingEntity caster, SyneNorSkill skill, Vec3 targetPos);
    }

    public static void registerCastListener(SkillCastListener listener) {
        // Same duplicate check as for damage filters.
        if (listener != null && !CAST_LISTENERS.contains(listener)) CAST_LISTENERS.add(listener);
    }

    public static void unregisterCastListener(SkillCastListener listener) {
        if (listener != null) CAST_LISTENERS.remove(listener);
    }

    public static void notifySkillCast(ServerLevel level, LivingEntity caster, SyneNorSkill skill, Vec3 targetPos) {
        // Listeners run in registration order on the caller's thread; an exception from one skips
        // the rest and propagates to the caller.
        for (SkillCastListener listener : CAST_LISTENERS) {
            listener.onSkillCast(level, caster, skill, targetPos);
        }
    }

    // ------------------------------------------------------------------
    // Entity-as-caster — let any living entity cast wand skills through
    // EntitySkillRunner. The config skill disable and dimension allow-list
    // both apply.
    // ------------------------------------------------------------------

    /** Cast {@code skill} from {@code caster} toward {@code targetPos} with
     *  {@link CastOptions#defaults()}. Returns false if blocked. */
    public static boolean castAsEntity(LivingEntity caster, SyneNorSkill skill, Vec3 targetPos) {
        // Passes a null target entity and the default options to the private overload.
        return castAsEntity(caster, skill, targetPos, null, CastOptions.defaults());
    }

    /** Cast {@code skill} from {@code caster} toward {@code targetPos} with explicit options. */
    public static boolean castAsEntity(LivingEntity caster, SyneNorSkill skill, Vec3 targetPos, CastOptions options) {
        return castAsEntity(caster, skill, targetPos, null, options);
    }

    /** Cast toward the center of {@code targetEntity}, which is also handed to the runner. */
    public static boolean castAsEntity(LivingEntity caster, SyneNorSkill skill,
            LivingEntity targetEntity, CastOptions options) {
        // Missing or dead targets fail before any aim point is computed.
        if (targetEntity == null || !targetEntity.isAlive()) return false;
        // Aims at mid-height: a target standing at y=64 with height 1.8 gives an aim y of 64.9.
        Vec3 aim = targetEntity.position().add(0, targetEntity.getBbHeight() * 0.5, 0);
        return castAsEntity(caster, skill, aim, targetEntity, options);
    }

    private static boolean castAsEntity(LivingEntity caster, SyneNorSkill skill, Vec3 targetPos,
            LivingEntity targetEntity, CastOptions options) {
        // Cheap argument checks come first; a skill whose entity-cast flag is false, such as
        // SPATIAL_PATH, is refused here.
        if (caster == null || !caster.isAlive() || skill == null || !skill.supportsEntityCast()
                || targetPos == null) return false;
        // Client-side levels are refused, and the pattern binds level for the checks and the
        // runner call below.
        if (!(caster.level() instanceof ServerLevel level)) return false;
        // Config allow-lists are authoritative even for API calls.
        if (!isSkillEnabled(skill)) return false;
        // The dimension check uses the exact string that dimensionId produces.
        if (!SyneNorConfig.SERVER.isDimensionAllowed(dimensionId(level))) return false;
        // A null options argument falls back to defaults, which turns terrain damage on.
        CastOptions opts = options == null ? CastOptions.defaults() : options;
        boolean started = EntitySkillRunner.cast(level, caster, skill, targetPos, targetEntity, opts);
        // Listeners fire only after the runner reports a start, never on a refused cast.
        if (started) notifySkillCast(level, caster, skill, targetPos);
        return started;
    }

    /** True while {@code caster}'s entity cast is still running. */
    public static boolean isEntityCasting(LivingEntity caster) {
        // Running casts are tracked by UUID inside EntitySkillRunner.
        return caster != null && EntitySkillRunner.isCasting(caster.getUUID());
    }

    /** Abort {@code caster}'s running entity cast. */
    public static boolean cancelEntityCast(LivingEntity caster) {
        return caster != null && EntitySkillRunner.cancel(caster.getUUID());
    }

    /** Dimension id taken from the level's key, e.g. "minecraft:overworld" (the string checked by the config allow-list). */
    public static String dimensionId(ServerLevel level) {
        // Parses the key's text form: for "ResourceKey[minecraft:dimension / minecraft:overworld]"
        // the index finds " / ", the substring skips its three characters and drops the trailing
        // "]", giving "minecraft:overworld". Any other form is returned whole.
        String raw = level.dimension().toString();
        int slash = raw.indexOf(" / ");
        if (slash >= 0 && raw.endsWith("]")) return raw.substring(slash + 3, raw.length() - 1);
        return raw;
    }
}
