/*
 * Runs the wand's Blue, Red and Purple skills entirely on the server, keeping every live cast in
 * static lists that the per-level tick advances. Player input arrives through input, beginRed,
 * chargeTick and releaseRed, which create or fire Blue orbs, charging Reds and aimed Purple shots.
 * tick then moves Blues, runs hit stops, flies fired Reds and advances full Purples, small Purples
 * and shots, in that order. A Red that crosses a Blue can become a full or small Purple that
 * consumes the Blue. All block carving in one level tick shares a cell budget and a nanosecond
 * deadline, and every visible change reaches nearby clients as a BlueRedPayload whose first field
 * is an event kind.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.item.WandSkillLock;
import net.synenor.network.BlueRedPayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authoritative Blue/Red/Purple skill of the wand: <b>Blue</b> holds and pulls, <b>Red</b> charges
 * and cracks through the ground, and the two together make <b>Purple</b>.
 */
public final class BlueRedManager {

    /** Sends a payload to the players near a point. */
    interface Sender {

        void send(ServerLevel level, Vec3 origin, CustomPacketPayload payload);
    }

    /** Live-entity query over a box. */
    interface Finder {

        List<Entity> find(ServerLevel level, AABB box);
    }

    /** Applies spell damage on behalf of the caster. */
    interface Hurter {

        boolean hurt(Entity target, ServerPlayer caster, float amount);
    }

    /**
     * The three hooks are static, non-final and package-private, so code in this package can
     * replace them. Every payload send, entity query and damage call in the manager goes through
     * them. By default a payload reaches players within 256 blocks of its origin.
     */
    static Sender sender =
            (level, origin, payload) -> Services.NETWORK.sendToNearby(level, origin, 256.0D, payload);

    /**
     * Returns every living entity inside the box and excludes none, so each caller filters out
     * casters, spectators and the like itself.
     */
    static Finder finder =
            (level, box) -> level.getEntities((Entity) null, box, Entity::isAlive);

    /**
     * Damage is indirect magic with the caster as both the direct and the causing entity. The
     * boolean result is what pullAndHurt uses to decide whether to credit the Blue.
     */
    static Hurter hurter = (target, caster, amount) ->
            SpellDamage.hurt(target, caster.level().damageSources().indirectMagic(caster, caster), amount);

    /**
     * One live Blue orb. input refuses a second summon while blueOf finds one, so each player has
     * at most one. age counts ticks since summoning and anchoredAge counts ticks since release.
     * credited damage and kills decide when a charging Blue turns READY and how strong a small
     * Purple made from it will be.
     */
    public static final class Blue {
        final ServerPlayer owner;
        final ServerLevel level;
        Vec3 pos;
        Vec3 vel = Vec3.ZERO;
        BlueRedRules.BlueState state = BlueRedRules.BlueState.CHARGING;
        int age;
        int anchoredAge;
        float credited;
        int kills;

        /** Blocks eaten and now flying around the orb — see {@link BlueEater}. */
        final List<BlueEater.Eaten> eaten = new ArrayList<>();

        Blue(ServerPlayer owner, ServerLevel level, Vec3 pos) {
            this.owner = owner;
            this.level = level;
            this.pos = pos;
        }

        /** Held → it rides with you; once released it anchors in place. */
        boolean held() {
            return state != BlueRedRules.BlueState.ANCHORED;
        }

        public BlueRedRules.BlueState state() { return state; }

        public Vec3 pos() { return pos; }
    }

    /**
     * A Red has two phases in REDS. While fired is false it is the player's charging Red, and
     * beginRed refuses a second one. Once fired, the level tick flies it 3 blocks per tick from
     * origin along dir until it ends or meets a Blue.
     */
    static final class Red {
        final ServerPlayer shooter;
        final ServerLevel level;
        Vec3 origin = Vec3.ZERO;
        Vec3 dir = Vec3.ZERO;
        int age;
        /** Server ticks held while charging — this sets the power. */
        int charged;
        /**
         * Stays 1.0 until release, when it is derived from the charge. It then scales beam damage,
         * blast damage, crater size and the power sent to clients.
         */
        double power = 1.0;
        boolean fired;

        /** Everything the Red beam has already struck this cast, so each target is hit once. */
        final Set<UUID> struck = new HashSet<>();

        Red(ServerPlayer shooter, ServerLevel level) {
            this.shooter = shooter;
            this.level = level;
        }
    }

    /** A running Purple: the sky drop, the detonation and the carving of its sphere. */
    public static final class Purple {
        final ServerLevel level;
        final Vec3 center;
        final ServerPlayer owner;
        final ServerPlayer shooter;
        int age;
        /**
         * Index into the carve sphere roster reached so far; carving is complete once it reaches
         * the roster length.
         */
        int cursor;
        /**
         * Progress value handed to and returned by BlueEater.stainFrom; Integer.MAX_VALUE marks
         * the staining as finished.
         */
        int stain;
        /**
         * The ages at which carving and staining finished; both stay -1 until then.
         */
        public int dugAt = -1;
        public int stainedAt = -1;
        /** Chunks torn from the ground and then suspended during the Purple charge. */
        final List<BlueEater.Eaten> lifted = new ArrayList<>();
        /** Participants released from cutscene movement control. */
        final Set<UUID> released = new HashSet<>();

        Purple(ServerLevel level, Vec3 center, ServerPlayer owner, ServerPlayer shooter) {
            this.level = level;
            this.center = center;
            this.owner = owner;
            this.shooter = shooter;
        }

        public int age() { return age; }
        public Vec3 center() { return center; }

        /**
         * Owner and shooter may be the same player, in which case both checks match the same
         * entity.
         */
        boolean participant(Entity entity) {
            return SpellDamage.isCaster(entity, owner) || SpellDamage.isCaster(entity, shooter);
        }
    }

    /**
     * Live casts across all levels. The per-level views are filtered copies, which lets tick
     * remove entries while it loops over them.
     */
    private static final List<Blue> BLUES = new ArrayList<>();

    private static final List<Purple> PURPLES = new ArrayList<>();

    /**
     * An entity pinned at a position for a few ticks before it receives knock. Record components
     * are final, so the tick counter sits in a one-element array that the tick decrements in
     * place.
     */
    private record HitStop(Entity entity, Vec3 at, Vec3 knock, int[] left) {
        HitStop(Entity entity, Vec3 at, Vec3 knock, int ticks) {
            this(entity, at, knock, new int[]{ ticks });
        }

    }

    private static final List<HitStop> HIT_STOPS = new ArrayList<>();
    private static final List<Red> REDS = new ArrayList<>();

    private BlueRedManager() {
    }

    /**
     * Returns a fresh list, so a caller may add or remove Blues in BLUES while iterating the
     * result.
     */
    public static List<Blue> blues(ServerLevel level) {
        List<Blue> out = new ArrayList<>();
        for (Blue blue : BLUES) {
            if (blue.level == level) out.add(blue);
        }
        return out;
    }

    /**
     * Matches by SpellDamage.isCaster and returns the first match; input keeps this to at most one
     * Blue per player.
     */
    private static Blue blueOf(ServerPlayer owner) {
        for (Blue blue : BLUES) if (SpellDamage.isCaster(blue.owner, owner)) return blue;
        return null;
    }

    static boolean holdsBlueRed(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        // Only a wand in the main hand set to skill mode 8 can cast; the off hand is never
        // checked.
        return stack.getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_BLUE_RED;
    }

    private static Vec3 aim(ServerPlayer owner) {
        // The point a held Blue follows and where a new Blue appears: 8 blocks out from the eyes
        // along the look vector.
        return owner.getEyePosition().add(owner.getLookAngle().scale(BlueRedRules.BLUE_DISTANCE));
    }

    private static Red chargingRedOf(ServerPlayer owner) {
        // Only an unfired Red counts, so a Red still flying after release does not stop the player
        // from charging the next one.
        for (Red red : REDS) if (!red.fired && SpellDamage.isCaster(red.shooter, owner)) return red;
        return null;
    }

    // - Red: charge server-side, then fly ------------------------------------

    private static BlueRedPayload event(int kind, ServerPlayer player, Vec3 origin, Vec3 dir) {
        // Builds a payload for events with no second player, no time and no extra value: the
        // second id is -1, the long is 0 and the last int is 0.
        return new BlueRedPayload(kind, player.getId(), -1, 0L, origin.x, origin.y, origin.z,
                dir.x, dir.y, dir.z, 0);
    }

    /** Starts charging. With a held Blue the same skill starts the Purple shot instead. */
    public static boolean beginRed(ServerPlayer player) {
        // A held Blue turns this press into the aimed Purple shot, which consumes the Blue. A
        // plain Red begins only when no held Blue exists.
        Blue blue = blueOf(player);
        if (blue != null && blue.held()) {
            return startShot(player);
        }
        if (blue != null && blue.held() || chargingRedOf(player) != null
                || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        ServerLevel level = player.level();
        // The dimension must be allowed and cooldown slot 11 must be ready. The cooldown itself
        // starts only when the Red is fired in releaseRed, so a cancelled charge costs nothing.
        // Event kind 3 announces the charge.
        if (!SyneNorConfig.SERVER.isDimensionAllowed(level.dimension().identifier().toString())) return false;
        if (!SkillCooldowns.ready(player, SkillCooldownState.RED_SLOT)) return false;
        REDS.add(new Red(player, level));
        send(level, player.getEyePosition(), event(BlueRedPayload.RED_CHARGE, player, player.getEyePosition(), Vec3.ZERO));
        return true;
    }

    /** One server tick of charging; Shift calls the charge off. */
    public static void chargeTick(ServerPlayer player, int usedTicks) {
        // While an aimed shot is charging, tickShot drives it from its own age and this call does
        // nothing.
        if (shotOf(player) != null) return; // a held shot ticks on its own
        Red red = chargingRedOf(player);
        if (red == null) return;
        if (player.isShiftKeyDown()) {
            cancelRed(player);
            player.stopUsingItem();
            return;
        }
        // Overwrites charged with the caller's tick count on each call instead of counting here;
        // releaseRed reads whatever value was stored last.
        red.charged = usedTicks;
    }

    /** Fires the Red where the player is looking at the moment of release. */
    public static void releaseRed(ServerPlayer player) {
        if (shotOf(player) != null) { // a running shot is released, not cancelled
            releaseShot(player);
            return;
        }
        Red red = chargingRedOf(player);
        if (red == null) return;
        // A tap is not a Red — the beam needs a real charge, so a stray press costs nothing.
        if (red.charged < BlueRedRules.RED_MIN_CHARGE) {
            cancelRed(player);
            return;
        }
        // Power comes from the ticks charged, measured against redChargeTicks. The same value
        // later scales beam damage, blast damage and the crater.
        red.power = BlueRedRules.redPower(red.charged,
                SyneNorConfig.SERVER.redChargeTicks);
        red.fired = true;
        SyneNorAdvancements.award(red.shooter, "red");
        red.dir = player.getLookAngle().normalize();
        red.origin = player.getEyePosition().add(red.dir.scale(1.5D)); // leaves a little ahead of the eyes
        // The charge power rides along so every viewer draws the same-strength beam the server made.
        send(red.level, red.origin, new BlueRedPayload(BlueRedPayload.RED_FIRE,
                player.getId(), -1, 0L, red.origin.x, red.origin.y, red.origin.z, red.dir.x, red.dir.y, red.dir.z,
                (int) Math.round(red.power * 100.0D)));
        // Cooldown slot 11 starts at the moment of firing, not when the beam ends. Power travels
        // as a whole percentage: a power of 0.73 is sent as 73.
        SkillCooldowns.start(player, SkillCooldownState.RED_SLOT,
                SyneNorConfig.skillCooldownTicks(SkillCooldownState.RED_SLOT, 1));
    }

    /** Calls off a charging Red. */
    public static void cancelRed(ServerPlayer player) {
        // Only an unfired Red can be cancelled. No cooldown starts, and event kind 4 tells clients
        // the charge ended.
        Red red = chargingRedOf(player);
        if (red == null) return;
        REDS.remove(red);
        send(red.level, player.getEyePosition(), event(BlueRedPayload.RED_CANCEL, player, player.getEyePosition(), Vec3.ZERO));
    }

    /**
     * Moves one Red one tick forward: enemies in the path take a hit, the ground is carved along it, and
     * the end detonates against whatever stopped it. Returns the carve cells spent.
     */
    private static int fly(Red red, int budget, long deadline) {
        // Each tick the beam covers the segment from its position at the old age to its position
        // at the new age, 3 blocks apart. With redRange 64, age 21 reaches 63 blocks and age 22
        // would reach 66, so that last segment is clamped to exactly 64 blocks and becomes the
        // end.
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        double range = cfg.redRange;
        Vec3 from = BlueRedRules.redAt(red.origin, red.dir, BlueRedRules.RED_SPEED, red.age);
        red.age++;
        boolean ended = red.age * BlueRedRules.RED_SPEED >= range;
        Vec3 to = ended
                ? red.origin.add(red.dir.scale(range))
                : BlueRedRules.redAt(red.origin, red.dir, BlueRedRules.RED_SPEED, red.age);

        // Never march through chunks the server has not loaded; the Red ends there.
        if (red.level.getChunkSource().getChunkNow(
                Mth.floor(to.x) >> 4, Mth.floor(to.z) >> 4) == null) {
            // The floor and the shift by 4 turn block coordinates into chunk coordinates. The Red
            // ends at the start of this tick's segment, with no hits, no carving and no crater.
            endRed(red, from);
            return 0;
        }

        // A solid collider on the segment shortens it to the hit point and makes this the final
        // tick; fluids do not stop the beam.
        BlockHitResult wall = red.level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, red.shooter));
        if (wall != null && wall.getType() == HitResult.Type.BLOCK) {
            to = wall.getLocation();
            ended = true;
        }

        // A Blue on the line intercepts the Red. Only the first Blue along the segment counts.
        // A Blue ready for Purple gets a wider catch radius.
        Blue intercept = null;
        // nearest starts at 2.0, so only a Blue whose segmentSphere result is non-negative and
        // below 2.0 can be picked. Among several Blues, the smallest result wins.
        double nearest = 2.0;
        for (Blue blue : blues(red.level)) {
            double grace = (float) 0.0D
                    + (BlueRedRules.meet(blue.state) == BlueRedRules.RedMeetsBlue.PURPLE ? Math.max(0F, cfg.purpleAssist) : 0F);
            // The catch sphere is 3 blocks. The non-negative purpleAssist is added only when the
            // Blue's state meets the Red as PURPLE.
            double radius = 3.0 + grace;
            double distance = BlueRedRules.segmentSphere(from, to, blue.pos, radius);
            if (distance >= 0D && distance < nearest) {
                nearest = distance;
                intercept = blue;
            }
        }
        if (intercept != null) {
            // A full Purple needs a ready Blue and (unless configured otherwise) a fully charged Red;
            // anything less becomes a small Purple if those are enabled.
            boolean baseRewarded = BlueRedRules.meet(intercept.state) == BlueRedRules.RedMeetsBlue.PURPLE
                    && (red.power >= 0.999999D || !cfg.purpleNeedsFullRed);
            // A power of at least 0.999999 treats a double that is full up to rounding as a full
            // charge. If neither a full nor a small Purple applies, the Blue does not catch the
            // Red and the beam flies on past it.
            boolean rewarded = baseRewarded || cfg.smallPurple;
            if (rewarded) {
                // The Red leaves REDS before the Purple starts, and returning 0 means none of this
                // tick's carve budget is spent.
                REDS.remove(red);
                if (baseRewarded) {
                    startPurple(red.level, intercept, red.shooter);
                } else {
                    smallPurple(red.level, intercept, red.shooter);
                }
                return 0;
            }
        }

        // Beam damage scales linearly with power: redDamage 20, multiplier 1 and power 0.5 give
        // 10.
        float hit = (float) (cfg.redDamage * cfg.damageMultiplier * red.power);
        // Candidates come from the segment's box grown by 3. The precise test then measures from
        // the middle of the entity's height to the segment, allowing 2 blocks plus half the
        // entity's width.
        for (Entity entity : finder.find(red.level, new AABB(from, to).inflate(3.0D))) {
            if (!(entity instanceof LivingEntity)
                    || SpellDamage.isCaster(entity, red.shooter)
                    || entity.isSpectator()
                    || !SpellDamage.affects(entity, red.shooter)) continue;
            Vec3 middle = entity.position().add(0.0D, entity.getBbHeight() / 2.0F, 0.0D);
            if (BlueRedRules.distanceToSegment(middle, from, to)
                    > BlueRedRules.RED_HIT_RADIUS + entity.getBbWidth() / 2.0F) continue;
            // Hit each target once per cast, however much of the beam touches it.
            if (!red.struck.add(entity.getUUID())) continue;
            hurter.hurt(entity, red.shooter, hit);
            // The struck entity stops at once and is queued as a 3-tick hit stop. After the stop
            // it is thrown 1.8 along the beam and 0.45 upward, and event kind 8 marks the hit for
            // clients.
            entity.setDeltaMovement(Vec3.ZERO);
            entity.syncVelocity = true;
            HIT_STOPS.add(new HitStop(entity, entity.position(),
                    red.dir.scale(1.8D).add(0.0D, 0.45D, 0.0D), BlueRedRules.HIT_STOP_TICKS));
            send(red.level, middle, event(BlueRedPayload.RED_HIT, red.shooter, middle, red.dir));
        }

        // Carve the tunnel along the whole segment flown this tick.
        int spent = 0;
        // Carving steps one block at a time along the segment, so a 3-block segment carves at 0,
        // 1, 2 and 3. Each call gets only what is left of the budget, and the loop stops once the
        // budget is spent.
        double march = from.distanceTo(to);
        for (double step = 0D; step <= march && spent < budget; step += 1.0D) {
            spent += BlueEater.carve(red.level, from.add(red.dir.scale(step)),
                    cfg.redTunnelRadius, budget - spent, deadline, Integer.MAX_VALUE, null,
                    cfg.terrain(cfg.redTerrainDamage));
        }

        if (ended) {
            // The crater and its blast happen only on the final segment; endRed then drops the Red
            // and sends event kind 6.
            spent += explode(red, to, budget - spent, deadline);
            endRed(red, to);
        }
        return spent;
    }

    /** A Red that reaches its range or a wall hurts and throws what is around that point and carves a crater. */
    private static int explode(Red red, Vec3 at, int budget, long deadline) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // Entities out to at least 2 blocks from the end are affected. Non-living ones are thrown
        // but never hurt, and Display entities are skipped.
        double radius = Math.max(cfg.redCraterRadius, 2);
        float hit = (float) (cfg.redDamage * cfg.damageMultiplier * red.power);

        for (Entity entity : finder.find(red.level,
                new AABB(at, at).inflate(radius))) {
            if (SpellDamage.isCaster(entity, red.shooter) || entity.isSpectator()
                    || entity instanceof Display) {
                continue;
            }
            if (!SpellDamage.affects(entity, red.shooter)) continue;
            Vec3 out = entity.position().subtract(at);
            if (out.length() > radius) continue;
            if (entity instanceof LivingEntity) hurter.hurt(entity, red.shooter, hit);
            // Each thrown entity gets 1 block per tick away from the blast, 1.4 along the beam and
            // 0.5 upward, added to its current motion.
            entity.setDeltaMovement(entity.getDeltaMovement()
                    .add(out.normalize().scale(1.0D)).add(red.dir.scale(1.4D)).add(0.0D, 0.5D, 0.0D));
            entity.syncVelocity = true;
        }
        // The crater shrinks with a weaker charge, down to half the configured radius at zero
        // power, but never below 2 unless craters are off. A radius of 6 gives 6 at full power and
        // 5 at power 0.5, because 4.5 rounds up.
        int craterRadius = cfg.redCraterRadius <= 0
                ? 0 : Math.max(2, (int) Math.round(cfg.redCraterRadius * (0.5D + 0.5D * red.power)));
        return BlueEater.carve(red.level, at, craterRadius, budget, deadline, Integer.MAX_VALUE, null,
                cfg.terrain(cfg.redTerrainDamage));
    }

    private static void endRed(Red red, Vec3 at) {
        // Every way a fired Red can end goes through here, and the payload carries the end point
        // and the beam direction.
        REDS.remove(red);
        send(red.level, at, event(BlueRedPayload.RED_END, red.shooter, at, red.dir));
    }

    // - Small Purples and independent aimed shots ----------------------------

    private static final class SmallPurple {
        final ServerLevel level;
        final Vec3 at;
        final ServerPlayer owner;
        final ServerPlayer shooter;
        final double power;
        int age;

        SmallPurple(ServerLevel level, Vec3 at, ServerPlayer owner, ServerPlayer shooter, double power) {
            this.level = level;
            this.at = at;
            this.owner = owner;
            this.shooter = shooter;
            this.power = power;
        }
    }

    /**
     * Small Purples wait where a Blue was caught by a Red that did not earn a full Purple. Each
     * one acts once at age 50 and is dropped at age 100.
     */
    private static final List<SmallPurple> SMALLS = new ArrayList<>();

    /** A small Purple, scaled by how far the Blue had charged; both casters get a quarter of the Purple cooldown. */
    static void smallPurple(ServerLevel level, Blue blue, ServerPlayer shooter) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // Power comes from the Blue's damage credit and kills, measured against the READY
        // thresholds, so an early catch makes a weaker burst.
        double power = BlueRedRules.smallPower(blue.credited,
                cfg.blueReadyDamage, blue.kills, cfg.blueReadyKills);
        SyneNorAdvancements.award(blue.owner, "purple");
        SyneNorAdvancements.award(shooter, "purple");
        // The Blue is consumed here and its eaten blocks are retired. Event kind 9 carries both
        // player ids and the power as a percentage.
        BLUES.remove(blue);
        BlueEater.retireAll(blue.eaten);
        SMALLS.add(new SmallPurple(level, blue.pos, blue.owner, shooter, power));
        send(level, blue.pos, new BlueRedPayload(BlueRedPayload.PURPLE_SMALL,
                blue.owner.getId(), shooter.getId(), 0L, blue.pos.x, blue.pos.y, blue.pos.z,
                0D, 0D, 0D, (int) Math.round(power * 100D)));
        // Both casters lose slots 8 and 11 for a quarter of the Purple cooldown. When one player
        // is both owner and shooter, the list holds that player only once.
        int lock = SyneNorConfig.cooldownTicks(cfg.purpleCooldownTicks) / 4;
        for (ServerPlayer p : SpellDamage.isCaster(blue.owner, shooter)
                ? List.of(shooter) : List.of(blue.owner, shooter)) {
            SkillCooldowns.start(p, SyneNorItem.MODE_BLUE_RED, lock);
            SkillCooldowns.start(p, SkillCooldownState.RED_SLOT, lock);
        }
    }

    /**
     * purpleRadius 30, power 0.5 and strength 1 give 30 × 0.34 × 0.5 = 5.1, which rounds to 5. The
     * result is never below 4, even with strength 0.
     */
    static int smallRadius(double power) {
        return Math.max(4, (int) Math.round(SyneNorConfig.SERVER.purpleRadius
                * 0.34 * power
                * Math.max(0F, SyneNorConfig.SERVER.smallPurpleStrength)));
    }

    private static int tickSmall(SmallPurple small, int budget, long deadline) {
        // The increment comes first, so the burst fires on the tick age reaches 50 and the entry
        // is removed when age reaches 100. Every other tick does nothing.
        if (++small.age >= BlueRedRules.SMALL_END) {
            SMALLS.remove(small);
            return 0;
        }
        if (small.age != BlueRedRules.SMALL_DETONATE) return 0;
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        int radius = smallRadius(small.power);
        // Entities out to 1.5 times the carve radius are hurt and thrown; the owner and the
        // shooter are both spared.
        double pushRange = radius * 1.5D;
        for (Entity entity : finder.find(small.level, new AABB(small.at, small.at).inflate(pushRange))) {
            if (SpellDamage.isCaster(entity, small.owner) || SpellDamage.isCaster(entity, small.shooter)
                    || entity.isSpectator()
                    || entity instanceof Display
                    || !SpellDamage.affects(entity, small.shooter)) continue;
            Vec3 out = entity.position().subtract(small.at);
            if (out.length() > pushRange) continue;
            if (entity instanceof LivingEntity) {
                hurter.hurt(entity, small.shooter,
                        (float) (cfg.purpleDamage * cfg.damageMultiplier * small.power * 0.25D
                                * Math.max(0F, cfg.smallPurpleStrength)));
            }
            // An entity exactly at the centre has no outward direction, so it is hurt but not
            // pushed.
            if (out.lengthSqr() > 1.0e-6D) {
                entity.setDeltaMovement(entity.getDeltaMovement()
                        .add(out.normalize().scale(2.0D * small.power + 0.5D)).add(0.0D, 0.6D, 0.0D));
                entity.syncVelocity = true;
            }
        }
        // The burst carves in one go, with at least 20,000 cells and at least 10 ms from now, even
        // when the shared budget or deadline is already used up.
        return BlueEater.carve(small.level, small.at, radius, Math.max(budget, 20_000),
                Math.max(deadline, System.nanoTime() + 10_000_000L), Integer.MAX_VALUE, null,
                cfg.terrain(cfg.purpleTerrainDamage));
    }

    /**
     * The aimed Purple shot. While fired is false, age counts charge ticks. Once fired, pos moves
     * 2 blocks a tick along dir and flown tracks the distance covered. struck keeps any entity
     * from being hit twice, whether by the sweep or by the impact.
     */
    private static final class Shot {
        final ServerPlayer owner;
        final ServerLevel level;
        int age;
        boolean fired;
        boolean blueUsed;
        Vec3 pos;
        Vec3 dir;
        double flown;
        double power = 1D;
        final Set<UUID> struck = new HashSet<>();

        Shot(ServerPlayer owner, ServerLevel level) {
            this.owner = owner;
            this.level = level;
        }
    }

    private static final List<Shot> SHOTS = new ArrayList<>();

    static Shot shotOf(ServerPlayer owner) {
        // Compares players by identity, unlike the isCaster test in blueOf, and ignores shots
        // already in flight.
        for (Shot shot : SHOTS) if (!shot.fired && shot.owner == owner) return shot;
        return null;
    }

    /** Starts charging the aimed Purple shot, consuming the player's own Blue and any charging Red. */
    static boolean startShot(ServerPlayer player) {
        // Both slots 8 and 11 must be ready, and the wand must be held in its Blue/Red mode.
        if (shotOf(player) != null || !player.isAlive()
                || player.isSpectator() || !holdsBlueRed(player)) return false;
        ServerLevel level = player.level();
        if (!SyneNorConfig.SERVER.isDimensionAllowed(level.dimension().identifier().toString())) {
            return false;
        }
        if (!SkillCooldowns.ready(player, SyneNorItem.MODE_BLUE_RED)
                || !SkillCooldowns.ready(player, SkillCooldownState.RED_SLOT)) return false;
        Blue own = blueOf(player);
        if (own != null) {
            BLUES.remove(own);
            BlueEater.retireAll(own.eaten);
        }
        // A charging Red of this player is dropped with no cancel event and no cooldown.
        REDS.removeIf(red -> red.shooter == player && !red.fired);
        Shot shot = new Shot(player, level);
        // A Blue past its opening ticks counts as used, so calling the shot off puts Blue on cooldown.
        shot.blueUsed = own != null && own.age > 6;
        SHOTS.add(shot);
        send(level, player.getEyePosition(), event(BlueRedPayload.SHOT_START, player, player.getEyePosition(), Vec3.ZERO));
        return true;
    }

    static void releaseShot(ServerPlayer player) {
        Shot shot = shotOf(player);
        if (shot == null) return;
        Vec3 eye = player.getEyePosition();
        // Power is derived only from how many ticks the shot charged; a non-positive result ends
        // the shot as called off.
        double power = BlueRedRules.shotPower(shot.age);
        if (power <= 0D) {
            // Held too briefly: the shot is called off.
            endShot(shot, eye, true);
            return;
        }
        shot.power = power;
        shot.fired = true;
        shot.dir = player.getLookAngle().normalize();
        // The shot starts 3.8 blocks ahead of the eyes along the look direction.
        shot.pos = eye.add(shot.dir.scale(BlueRedRules.SHOT_AHEAD));
        SyneNorAdvancements.award(player, "purple");
        // At least 1 is sent, so a fired shot never reports zero power even when rounding would
        // give 0.
        int payloadPower = Math.max(1, (int) Math.round(power * 100D));
        send(shot.level, shot.pos, new BlueRedPayload(BlueRedPayload.SHOT_FIRE,
                player.getId(), -1, 0L, shot.pos.x, shot.pos.y, shot.pos.z,
                shot.dir.x, shot.dir.y, shot.dir.z, payloadPower));
        // The cooldown is a quarter of the Purple lock, scaled from 45% at no power to 100% at
        // full power, and at least 10 ticks. A fullLock of 200 at power 0.5 gives round(200 ×
        // 0.725) = 145, and a zero lock stays zero.
        int fullLock = SyneNorConfig.cooldownTicks(SyneNorConfig.SERVER.purpleCooldownTicks) / 4;
        int cooldown = fullLock <= 0 ? 0
                : Math.max(10,
                (int) Math.round(fullLock * (0.45
                        + 0.55 * power)));
        SkillCooldowns.start(player, SyneNorItem.MODE_BLUE_RED, cooldown);
        SkillCooldowns.start(player, SkillCooldownState.RED_SLOT, cooldown);
    }

    private static void endShot(Shot shot, Vec3 at, boolean calledOff) {
        // Only an unfired shot whose Blue counted as used puts slot 8 on cooldown; a fired shot
        // already set its cooldowns in releaseShot. Event kind 12 ends with 1 when the shot was
        // called off and 0 otherwise.
        SHOTS.remove(shot);
        if (!shot.fired && shot.blueUsed) {
            SkillCooldowns.start(shot.owner, SyneNorItem.MODE_BLUE_RED, SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_BLUE_RED, 1));
        }
        send(shot.level, at, new BlueRedPayload(BlueRedPayload.SHOT_END,
                shot.owner.getId(), -1, 0L, at.x, at.y, at.z, 0D, 0D, 0D, calledOff ? 1 : 0));
    }

    private static int tickShot(Shot shot, int budget, long deadline) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // Before release a shot only ages. Losing the owner, the level or the wand ends it, and
        // from age 18 the Blue counts as used.
        if (!shot.fired) {
            shot.age++;
            if (!shot.owner.isAlive() || shot.owner.hasDisconnected()
                    || shot.owner.level() != shot.level
                    || !holdsBlueRed(shot.owner)) {
                // A very brief hold is a plain cancellation; after a real charge the Blue counts as used.
                if (shot.age >= BlueRedRules.SHOT_MERGE) shot.blueUsed = true;
                endShot(shot, shot.owner.getEyePosition(), true);
            }
            return 0;
        }
        // Radius, range and carve radius all follow from the release power.
        double radius = BlueRedRules.shotRadius(shot.power);
        double range = BlueRedRules.shotRange(shot.power);
        int carveRadius = BlueRedRules.shotCarveRadius(shot.power);
        Vec3 from = shot.pos;
        // Each tick the shot advances 2 blocks. An unloaded chunk at the next position ends the
        // shot where it stands.
        Vec3 to = from.add(shot.dir.scale(BlueRedRules.SHOT_SPEED));
        if (shot.level.getChunkSource().getChunkNow(
                Mth.floor(to.x) >> 4,
                Mth.floor(to.z) >> 4) == null) {
            endShot(shot, from, false);
            return 0;
        }
        // Damage is also scaled by smallPurpleStrength, so a strength of 0 makes the shot deal no
        // damage.
        float hit = (float) (cfg.purpleDamage * cfg.damageMultiplier
                * BlueRedRules.shotDamageScale(shot.power)
                * Math.max(0F, cfg.smallPurpleStrength));
        // The sweep reaches radius + 1.4 from the path, measured from the middle of the entity's
        // height plus half its width. End crystals are hurt as well as living entities, and
        // anything hit is thrown along the shot and upward.
        double sweep = radius + 1.4D;
        for (Entity entity : finder.find(shot.level, new AABB(from, to).inflate(sweep + 1.0D))) {
            if (SpellDamage.isCaster(entity, shot.owner) || entity.isSpectator()
                    || entity instanceof Display
                    || !SpellDamage.affects(entity, shot.owner)) continue;
            Vec3 center = entity.position().add(0.0D, entity.getBbHeight() / 2.0F, 0.0D);
            if (BlueRedRules.distanceToSegment(center, from, to) > sweep + entity.getBbWidth() / 2.0F
                    || !shot.struck.add(entity.getUUID())) continue;
            if (entity instanceof LivingEntity || entity instanceof EndCrystal) {
                hurter.hurt(entity, shot.owner, hit);
            }
            entity.setDeltaMovement(entity.getDeltaMovement()
                    .add(shot.dir.scale(2.2 + 1.4D * shot.power))
                    .add(0.0D, 0.55D, 0.0D));
            entity.syncVelocity = true;
        }
        int spent = 0;
        // Carving gets its own allowance clamped to 4,500–5,500 cells, whatever the shared budget
        // has left: 100 left gives 4,500, and 32,768 gives 5,500. The deadline is the shared one
        // plus 4 ms, but never more than 10 ms from now.
        int shotBudget = Math.min(5_500, Math.max(budget, 4_500));
        long shotDeadline = Math.min(deadline + 4_000_000L, System.nanoTime() + 10_000_000L);
        if (cfg.terrain(cfg.purpleTerrainDamage)) {
            // Steps of 0.9 across the 2-block stride carve at 0, 0.9 and 1.8. The loop also stops
            // once the clock passes the deadline.
            for (double step = 0D; step <= BlueRedRules.SHOT_SPEED
                    && spent < shotBudget && System.nanoTime() < shotDeadline;
                 step += 0.9D) {
                spent += BlueEater.carve(shot.level, from.add(shot.dir.scale(step)), carveRadius,
                        shotBudget - spent, shotDeadline, Integer.MAX_VALUE, null, true);
            }
        }
        shot.pos = to;
        shot.flown += BlueRedRules.SHOT_SPEED;
        // On reaching its range the shot detonates. Anything not yet struck within 2.2 times the
        // radius takes 65% of the hit and is thrown outward, a carve one block larger is made at
        // the end point, and the shot ends.
        if (shot.flown >= range) {
            double impactReach = radius * 2.2D;
            for (Entity entity : finder.find(shot.level, new AABB(to, to).inflate(impactReach + 1.0D))) {
                if (SpellDamage.isCaster(entity, shot.owner) || entity.isSpectator()
                        || entity instanceof Display
                        || !SpellDamage.affects(entity, shot.owner)
                        || !shot.struck.add(entity.getUUID())) continue;
                if (entity instanceof LivingEntity || entity instanceof EndCrystal) {
                    hurter.hurt(entity, shot.owner, hit * 0.65F);
                }
                Vec3 out = entity.position().subtract(to);
                // An entity right at the impact point is thrown along the shot instead of outward.
                Vec3 outward = out.lengthSqr() > 1.0e-4D ? out.normalize() : shot.dir;
                entity.setDeltaMovement(entity.getDeltaMovement().add(outward.scale(1.6D * shot.power))
                        .add(0.0D, 0.6D, 0.0D));
                entity.syncVelocity = true;
            }
            if (cfg.terrain(cfg.purpleTerrainDamage) && spent < shotBudget
                    && System.nanoTime() < shotDeadline) {
                spent += BlueEater.carve(shot.level, to, carveRadius + 1, shotBudget - spent,
                        shotDeadline, Integer.MAX_VALUE, null, true);
            }
            endShot(shot, to, false);
        }
        return spent;
    }

    // - The sky drop ----------------------------------------------------------

    /** Consumes the Blue and starts the full Purple above where it was. */
    static void startPurple(ServerLevel level, Blue blue, ServerPlayer shooter) {
        BLUES.remove(blue);
        BlueEater.retireAll(blue.eaten);
        // The Purple's centre is set 16 blocks above the consumed Blue, and both casters stop
        // gliding.
        Vec3 sky = blue.pos.add(0D, 16.0, 0D);
        if (blue.owner.isFallFlying()) blue.owner.stopFallFlying();
        if (shooter != blue.owner && shooter.isFallFlying()) shooter.stopFallFlying();
        PURPLES.add(new Purple(level, sky, blue.owner, shooter));
        // Called with the same radius that tickPurple later passes to BlueEater.sphere; event kind
        // 7 carries both player ids.
        BlueEater.prepare(SyneNorConfig.SERVER.purpleRadius);
        send(level, sky, new BlueRedPayload(BlueRedPayload.PURPLE,
                blue.owner.getId(), shooter.getId(), 0L, sky.x, sky.y, sky.z, 0D, 0D, 0D, 0));
        // Both casters get the long wait.
        int lock = SyneNorConfig.cooldownTicks(SyneNorConfig.SERVER.purpleCooldownTicks);
        for (ServerPlayer p : SpellDamage.isCaster(blue.owner, shooter)
                ? List.of(shooter) : List.of(blue.owner, shooter)) {
            SkillCooldowns.start(p, SyneNorItem.MODE_BLUE_RED, lock);
            SkillCooldowns.start(p, SkillCooldownState.RED_SLOT, lock);
        }
    }

    /**
     * Returns a filtered copy, so tick can remove a finished Purple while looping over it.
     */
    public static List<Purple> purples(ServerLevel level) {
        List<Purple> out = new ArrayList<>();
        for (Purple purple : PURPLES) if (purple.level == level) out.add(purple);
        return out;
    }

    /** True while a Purple this player takes part in is still in its cinematic. */
    private static boolean inCinematic(ServerPlayer player) {
        // Checks Purples in every level, not only the player's own; the cinematic lasts while the
        // Purple's age is below 412.
        for (Purple purple : PURPLES) {
            if (purple.age < BlueRedRules.PURPLE_CINEMATIC && purple.participant(player)) return true;
        }
        return false;
    }

    /** Participants cannot be hurt during the cinematic. */
    public static boolean invulnerable(ServerPlayer player) {
        return inCinematic(player);
    }

    /** A participant stays under cutscene control until released. */
    public static boolean movementLocked(ServerPlayer player) {
        // A participant stays locked until the Purple's age reaches 412 or releaseCutscene adds
        // them to released, whichever comes first.
        if (player == null) return false;
        for (Purple purple : PURPLES) {
            if (purple.age < BlueRedRules.PURPLE_CINEMATIC
                    && purple.participant(player)
                    && !purple.released.contains(player.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /** Restores normal movement for one participant. */
    public static boolean releaseCutscene(ServerPlayer player) {
        if (player == null) return false;
        boolean released = false;
        for (Purple purple : PURPLES) {
            if (purple.age < BlueRedRules.PURPLE_CINEMATIC
                    && purple.participant(player)
                    && purple.released.add(player.getUUID())) {
                released = true;
            }
        }
        // Fall distance is reset only when at least one Purple released the player.
        if (released) player.fallDistance = 0F;
        return released;
    }

    /** Advances a Purple one tick: strikes, lifted chunks, detonation, then carving and staining. Returns blocks changed. */
    private static int tickPurple(Purple purple, int budget, long deadline) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // Timeline by age: strikes at the ages strikeTick gives, chunks lifted on even ages from
        // 196 to 298, detonation at 300, then carving and staining from 300. The cinematic runs
        // until 412, and the Purple is removed at age 499.
        purple.age++;
        if (purple.age < BlueRedRules.PURPLE_CINEMATIC) {
            // Participants still under cutscene control cannot glide.
            if (!purple.released.contains(purple.owner.getUUID()) && purple.owner.isFallFlying()) {
                purple.owner.stopFallFlying();
            }
            if (purple.shooter != purple.owner && !purple.released.contains(purple.shooter.getUUID())
                    && purple.shooter.isFallFlying()) {
                purple.shooter.stopFallFlying();
            }
        }
        if (purple.age == BlueRedRules.PURPLE_DETONATE) detonate(purple);
        int spent = 0;
        for (int index = 0; index < BlueRedRules.PURPLE_STRIKES; index++) {
            // Each of the 22 strikes fires on the tick its index maps to. It carves a radius-4
            // hole whose centre is one block below the motion-blocking surface at its offset.
            if (purple.age != BlueRedRules.strikeTick(index) || purple.level.getChunkSource() == null) continue;
            double[] offset = BlueRedRules.strikeOffset(index);
            int x = (int) Math.floor(purple.center.x + offset[0]);
            int z = (int) Math.floor(purple.center.z + offset[1]);
            int y = purple.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            spent += BlueEater.carve(purple.level, new Vec3(x + 0.5D, y - 1D, z + 0.5D), 4,
                    budget, deadline, Integer.MAX_VALUE, null,
                    cfg.terrain(cfg.purpleTerrainDamage));
        }
        if (purple.age > BlueRedRules.PURPLE_MERGE
                && purple.age < BlueRedRules.PURPLE_DETONATE
                && purple.age % 2 == 0
                && cfg.terrain(cfg.purpleTerrainDamage) && purple.level.getChunkSource() != null) {
            for (int trial = 0; trial < 3
                    && purple.lifted.size() < BlueRedRules.LIFT_MAX
                    && cfg.terrain(cfg.purpleTerrainDamage); trial++) {
                // The index 100 + age × 3 + trial differs for every trial and tick, for example
                // 688, 689 and 690 at age 196. Up to 3 chunks per tick are tried until 48 are
                // held, and a null result from lift is skipped.
                double[] offset = BlueRedRules.strikeOffset(
                        100 + purple.age * 3 + trial);
                int x = (int) Math.floor(purple.center.x + offset[0]);
                int z = (int) Math.floor(purple.center.z + offset[1]);
                int y = purple.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                BlueEater.Eaten chunk = BlueEater.lift(purple.level, new BlockPos(x, y, z));
                if (chunk != null) purple.lifted.add(chunk);
            }
        }
        // Lifted chunks hover every tick and are all retired together from age 300 on.
        BlueEater.hover(purple.lifted);
        if (purple.age >= BlueRedRules.PURPLE_DETONATE && !purple.lifted.isEmpty()) {
            purple.lifted.forEach(BlueEater::retire);
            purple.lifted.clear();
        }
        // The aftermath gets what is left of this tick's budget.
        budget -= spent;
        // Removal comes before carving, so a carve or stain still unfinished at age 499 goes no
        // further.
        if (purple.age > BlueRedRules.PURPLE_TERRAIN_END) {
            PURPLES.remove(purple);
            return spent;
        }
        if (purple.age >= BlueRedRules.PURPLE_DETONATE && cfg.purpleRadius > 0) {
            // For 20 ticks after detonation the carve gets its own 35 ms and up to a million
            // cells. Until age 340 it gets at least 30 ms and 120,000 cells, and after that only
            // the shared budget and deadline. The last argument drops from 40,000 through 9,000 to
            // 2,500.
            boolean spectacle = purple.age < 320;
            boolean slab = purple.age < 340;
            long until = spectacle ? System.nanoTime() + 35_000_000L
                    : slab ? Math.max(deadline, System.nanoTime() + 30_000_000L) : deadline;
            int allowance = spectacle ? 1_000_000 : (slab ? Math.max(budget, 120_000) : budget);
            int[][] roster = BlueEater.sphere(cfg.purpleRadius);
            if (purple.cursor < roster.length) {
                int before = purple.cursor;
                purple.cursor = BlueEater.carveFrom(purple.level, purple.center, roster,
                        purple.cursor, allowance, until, cfg.terrain(cfg.purpleTerrainDamage),
                        spectacle ? 40_000 : (slab ? 9_000 : 2_500));
                // With terrain damage off the carve is finished at once.
                if (!cfg.terrain(cfg.purpleTerrainDamage)) purple.cursor = roster.length;
                if (purple.cursor >= roster.length) purple.dugAt = purple.age;
                // Staining starts on a later tick, after the whole roster is carved. The reported
                // count is capped at the remaining budget, so a large spectacle allowance
                // subtracts at most what the level tick had left.
                return spent + Math.min(budget, purple.cursor - before);
            }
            // Staining stops once stainFrom returns Integer.MAX_VALUE, which also records
            // stainedAt.
            if (purple.stain != Integer.MAX_VALUE && purple.level.getChunkSource() != null) {
                int before = purple.stain;
                purple.stain = BlueEater.stainFrom(purple.level, purple.center, cfg.purpleRadius,
                        purple.stain, allowance, until, cfg.terrain(cfg.purpleTerrainDamage),
                        slab ? 4_000 : 600);
                if (purple.stain == Integer.MAX_VALUE) purple.stainedAt = purple.age;
                return spent + Math.min(budget, purple.stain == Integer.MAX_VALUE ? 0 : purple.stain - before);
            }
        }
        return spent;
    }

    /** The Purple impact: hurts and throws everything in range except its participants. */
    private static void detonate(Purple purple) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // The blast reaches 1.5 times the Purple radius and at least 3 blocks; purpleRadius 30
        // gives 45. Participants take nothing.
        double radius = Math.max(cfg.purpleRadius, 2) * 1.5D;
        for (Entity entity : finder.find(purple.level, new AABB(purple.center, purple.center).inflate(radius))) {
            if (purple.participant(entity) || entity.isSpectator()
                    || entity instanceof Display
                    || !SpellDamage.affects(entity, purple.shooter)) continue;
            Vec3 out = entity.position().subtract(purple.center);
            if (out.length() > radius) continue;
            if (entity instanceof LivingEntity living) {
                hurter.hurt(entity, purple.shooter, cfg.purpleDamage * cfg.damageMultiplier);
                // A target killed by this hit earns both casters the purple_kill advancement.
                if (!living.isAlive() || living.isDeadOrDying()) {
                    SyneNorAdvancements.award(purple.owner, "purple_kill");
                    SyneNorAdvancements.award(purple.shooter, "purple_kill");
                }
            }
            if (out.lengthSqr() > 1.0e-6D) {
                entity.setDeltaMovement(entity.getDeltaMovement()
                        .add(out.normalize().scale(2.5D)).add(0.0D, 0.8D, 0.0D));
                entity.syncVelocity = true;
            }
        }
    }

    // - Input ------------------------------------------------------------------

    /**
     * Handles the ability key. Releasing it fires a held shot or lets go of a held Blue; pressing it
     * during a Red charge starts the Purple shot, otherwise it summons a Blue.
     */
    public static void input(ServerPlayer player, boolean held) {
        // On release, a charging shot is fired first; otherwise a held Blue is let go, and an
        // anchored Blue ignores the release.
        Blue existing = blueOf(player);
        if (!held) {
            if (shotOf(player) != null) {
                releaseShot(player);
                return;
            }
            if (existing != null && existing.held()) release(existing);
            return;
        }
        // Holding during a Red charge starts the Purple shot.
        if (chargingRedOf(player) != null) {
            startShot(player);
            return;
        }
        // A second hold while a Blue exists does nothing.
        if (existing != null || !player.isAlive() || player.isSpectator() || !holdsBlueRed(player)) return;
        // Summoning also needs skill 8 enabled, an allowed dimension and slot 8 ready. The Blue
        // appears at the aim point and is broadcast at once.
        if (SyneNorConfig.SERVER.skillDisabled(SyneNorItem.MODE_BLUE_RED)) return;
        ServerLevel level = player.level();
        if (!SyneNorConfig.SERVER.isDimensionAllowed(level.dimension().identifier().toString())) return;
        if (!SkillCooldowns.ready(player, SyneNorItem.MODE_BLUE_RED)) return;
        Blue blue = new Blue(player, level, aim(player));
        BLUES.add(blue);
        broadcast(blue);
    }

    /** Lets go of a held Blue: it anchors with a push along the look direction, or is removed. */
    private static void release(Blue blue) {
        // BlueRedRules.onRelease picks the next state. A null result removes the Blue, which also
        // starts its cooldown.
        BlueRedRules.BlueState next = BlueRedRules.onRelease(blue.state);
        if (next == null) {
            remove(blue);
            return;
        }
        blue.state = next;
        blue.anchoredAge = 0;
        // A living owner gives the Blue a push of 0.5 along the view, which the anchored drift in
        // tick then slows.
        Vec3 look = blue.owner.isAlive() ? blue.owner.getViewVector(1F) : null;
        if (look != null) blue.vel = blue.vel.add(look.scale(BlueRedRules.BLUE_THROW));
        broadcast(blue);
    }

    /**
     * Expiry and a null release state both end here; event kind 1 tells clients the Blue is gone.
     */
    static void remove(Blue blue) {
        BLUES.remove(blue);
        BlueEater.retireAll(blue.eaten);
        send(blue.level, blue.pos, new BlueRedPayload(BlueRedPayload.BLUE_GONE,
                blue.owner.getId(), -1, 0L, blue.pos.x, blue.pos.y, blue.pos.z, 0.0D, 0.0D, 0.0D, 0));
        // An expired or cancelled Blue goes on cooldown unless its owner has left.
        if (!blue.owner.hasDisconnected()) {
            SkillCooldowns.start(blue.owner, SyneNorItem.MODE_BLUE_RED,
                    SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_BLUE_RED, 1));
        }
    }

    /** Server tick: Blues move, pull, hurt and eat; hit stops, Reds, Purples, small Purples and shots advance. */
    public static void tick(ServerLevel level) {
        // Advancements and held-wand stamps are updated first, on every level tick.
        SyneNorAdvancements.tick(level.getServer());
        WandSkillLock.stampHeld(level);
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // One budget of 32,768 cells and an 8 ms deadline are shared by everything below. Blues
        // eat first, then Reds, Purples, small Purples and shots each subtract what they used.
        int budget = 32_768;
        long deadline = System.nanoTime() + 8_000_000L;
        for (Blue blue : blues(level)) {
            blue.age++;
            if (blue.held()) {
                if (blue.owner.isAlive() && holdsBlueRed(blue.owner)) {
                    // follow returns the new position and the new velocity as a pair.
                    Vec3[] next = BlueRedRules.follow(blue.pos, blue.vel, aim(blue.owner));
                    blue.pos = next[0];
                    blue.vel = next[1];
                } else {
                    // Dead or no longer holding the wand counts as a release.
                    release(blue);
                    // release may have removed the Blue through a null next state, so the rest of
                    // this tick is skipped for it.
                    if (!BLUES.contains(blue)) continue;
                }
            } else {
                blue.anchoredAge++;
                // An anchored Blue drifts and keeps 86% of its speed each tick, until its speed
                // falls to 0.01 or less and it stops.
                if (blue.vel.lengthSqr() > 1.0e-4D) {
                    blue.pos = blue.pos.add(blue.vel);
                    blue.vel = blue.vel.scale(BlueRedRules.BLUE_DRIFT);
                } else {
                    blue.vel = Vec3.ZERO;
                }
            }
            BlueRedRules.BlueState before = blue.state;
            // The charge limit is applied before expiry is checked, so expired already sees this
            // tick's state.
            blue.state = BlueRedRules.atChargeLimit(blue.state, blue.age, cfg.blueChargeTicks);
            if (BlueRedRules.expired(blue.state, blue.age, blue.anchoredAge,
                    cfg.blueChargeTicks, cfg.blueAnchorTicks)) {
                remove(blue);
                continue;
            }
            if (blue.age == 6) {
                SyneNorAdvancements.award(blue.owner, "blue");
            }
            // From age 6 the Blue pulls every tick, strikes on ages divisible by 5, and eats
            // blocks within its radius out of the shared budget.
            if (blue.age >= 6) {
                pullAndHurt(blue, blue.age % BlueRedRules.CORE_PERIOD == 0);
                budget -= BlueEater.eat(level, blue.pos, cfg.blueEatRadius, budget, deadline, blue.eaten);
            }
            BlueEater.animate(blue.eaten, blue.pos);
            // A charging Blue becomes READY once either its credited damage or its kill count
            // reaches the configured threshold.
            if (blue.state == BlueRedRules.BlueState.CHARGING
                    && (blue.credited >= cfg.blueReadyDamage || blue.kills >= cfg.blueReadyKills)) {
                blue.state = BlueRedRules.BlueState.READY;
            }
            // Clients get an update on a state change, on every even age and on every tick the
            // Blue is moving.
            if (blue.state != before || blue.age % 2 == 0 || blue.vel.lengthSqr() > 1.0e-4D) broadcast(blue);
        }

        // Entities struck by a Red are held in place for a few ticks, then knocked back.
        HIT_STOPS.removeIf(stop -> {
            if (stop.entity().level() != level) return false;
            if (!stop.entity().isAlive()) return true;
            // The counter is decremented before the test, so a 3-tick stop pins the entity on two
            // ticks and throws it on the third. Stops for entities in other levels are kept for
            // their own level's tick, and a dead entity's stop is dropped.
            if (--stop.left()[0] > 0) {
                stop.entity().setDeltaMovement(Vec3.ZERO);
                stop.entity().teleportTo(stop.at().x, stop.at().y, stop.at().z);
                stop.entity().syncVelocity = true;
                return false;
            }
            stop.entity().setDeltaMovement(stop.entity().getDeltaMovement().add(stop.knock()));
            stop.entity().syncVelocity = true;
            return true;
        });
        // A copy is iterated because fly removes Reds. The contains check skips one already
        // removed, and unfired Reds are left for releaseRed.
        for (Red red : new ArrayList<>(REDS)) {
            if (red.fired && red.level == level && REDS.contains(red)) budget -= fly(red, budget, deadline);
        }
        for (Purple purple : purples(level)) budget -= tickPurple(purple, budget, deadline);
        for (SmallPurple small : new ArrayList<>(SMALLS)) {
            if (small.level == level) budget -= tickSmall(small, budget, deadline);
        }
        for (Shot shot : new ArrayList<>(SHOTS)) {
            if (shot.level == level) budget -= tickShot(shot, budget, deadline);
        }
    }

    /**
     * Pulls nearby entities toward the orb and, when {@code strike} is set, hurts and credits those near
     * the core. The pull runs every tick so it is smooth; the hit does not.
     */
    private static void pullAndHurt(Blue blue, boolean strike) {
        // Example: with pull radius 10, an entity 5 blocks away gets a pull of 0.12 + 0.38 × 0.5 =
        // 0.31 toward the orb and about 0.26 sideways, and it keeps 75% of its old motion.
        double radius = SyneNorConfig.SERVER.bluePullRadius;
        float hit = SyneNorConfig.SERVER.blueCoreDamage * SyneNorConfig.SERVER.damageMultiplier;
        for (Entity e : finder.find(blue.level, new AABB(blue.pos, blue.pos).inflate(radius))) {
            // The caster is neither pulled nor hurt.
            if (SpellDamage.isCaster(e, blue.owner)
                    || e.isSpectator()) continue;
            // Display entities are left alone.
            if (e instanceof Display
                    || !SpellDamage.affects(e, blue.owner)) continue;
            Vec3 middle = e.position().add(0.0D, e.getBbHeight() / 2.0F, 0.0D);
            Vec3 toward = blue.pos.subtract(middle);
            double distance = toward.length();
            if (distance > radius) continue;
            // Within 0.3 blocks of the orb no pull is applied, which also keeps the division by
            // distance away from zero.
            if (distance > 0.3D) {
                // Stronger closer in.
                double pull = 0.12 + 0.38 * (1.0 - distance / radius);
                // A little sideways pressure makes the crowd spiral in rather than fall straight in.
                Vec3 flat = new Vec3(toward.x, 0D, toward.z);
                Vec3 swirl = flat.lengthSqr() < 1.0e-6D ? Vec3.ZERO
                        : new Vec3(-flat.z, 0D, flat.x).normalize()
                                .scale(pull * 0.85);
                e.setDeltaMovement(e.getDeltaMovement().scale(0.75)
                        .add(toward.scale(pull / distance)).add(swirl));
                e.syncVelocity = true;
            }
            if (!strike || hit <= 0F) continue;
            // Only entities near the core are hurt.
            if (e instanceof LivingEntity living
                    && distance <= BlueRedRules.CORE_RADIUS + e.getBbWidth() / 2.0F) {
                // Strike ticks hurt only living entities within 3 blocks plus half their width.
                // Credit comes from BlueRedRules.credit on health before and after the hit, and a
                // kill counts only if the target had health before it.
                float before = living.getHealth();
                if (hurter.hurt(e, blue.owner, hit)) {
                    blue.credited += BlueRedRules.credit(before, living.getHealth());
                    if (before > 0F && !living.isAlive()) blue.kills++;
                }
            }
        }
    }

    /**
     * Event kind 0 carries the Blue's age in the long field and its state's ordinal in the last
     * int.
     */
    private static void broadcast(Blue blue) {
        send(blue.level, blue.pos, new BlueRedPayload(BlueRedPayload.BLUE,
                blue.owner.getId(), -1, blue.age, blue.pos.x, blue.pos.y, blue.pos.z,
                0.0D, 0.0D, 0.0D, blue.state.ordinal()));
    }

    static void send(ServerLevel level, Vec3 origin, BlueRedPayload payload) {
        sender.send(level, origin, payload);
    }

    // - Lifecycle --------------------------------------------------------------

    /** Drops the leaving player's Reds, unfired shots and Blue. */
    public static void onLeave(ServerPlayer player) {
        // Leaving drops all of the player's Reds, fired or not, but only unfired shots, so a fired
        // shot keeps flying. The Blue vanishes with event kind 1 but, unlike remove, starts no
        // cooldown.
        REDS.removeIf(red -> SpellDamage.isCaster(red.shooter, player));
        SHOTS.removeIf(shot -> !shot.fired && SpellDamage.isCaster(shot.owner, player));
        Blue blue = blueOf(player);
        if (blue == null) return;
        BLUES.remove(blue);
        BlueEater.retireAll(blue.eaten);
        send(blue.level, blue.pos, new BlueRedPayload(BlueRedPayload.BLUE_GONE,
                blue.owner.getId(), -1, 0L, blue.pos.x, blue.pos.y, blue.pos.z, 0.0D, 0.0D, 0.0D, 0));
    }

    /**
     * Retires each Blue's eaten blocks and each Purple's lifted chunks, then empties every list at once.
     */
    public static void clearAll() {
        for (Blue blue : BLUES) BlueEater.retireAll(blue.eaten);
        for (Purple purple : PURPLES) BlueEater.retireAll(purple.lifted);
        BLUES.clear();
        REDS.clear();
        HIT_STOPS.clear();
        SMALLS.clear();
        SHOTS.clear();
        PURPLES.clear();
    }
}
