/*
 * Holds the mod's client display settings and server gameplay settings, reads them from
 * synenor-client.json and synenor-server.json with Gson, and clamps every value through each
 * class's validate. A missing file is created from the defaults. A broken file is logged and left
 * untouched while defaults are used. loadClient and loadServer must run before saving or
 * reloading, because they record the directory those calls reuse. Server settings also travel as
 * JSON text: serializeServerForSync produces it and parseServerFromSync turns it back into a
 * validated object. Static helpers turn a skill mode number into scaled cooldown ticks and a
 * damage multiplier.
 */
package net.synenor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.synenor.SyneNorMod;
import net.synenor.item.SyneNorItem;
import net.synenor.skill.SkillCooldownState;

public final class SyneNorConfig {
    /**
     * One Gson instance serves files, copies and sync text. Pretty printing keeps the written
     * files readable.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The array order fixes each name's number. resolveSkillMode returns the index and
     * disabledMask uses it as a bit position, so "supernova" is 3 and "sword_rain" is 10.
     */
    public static final String[] SKILL_IDS = {"spatial_path", "singularity", "earth_drill", "supernova", "stone_cannon",
            "atomic", "fuga", "silent_gate", "purple", "block_dominion", "sword_rain"};

    /**
     * Each load assigns a new object rather than updating these in place, so a reference taken
     * before a load keeps the old values. Until the first load they hold plain defaults.
     */
    public static Client CLIENT = new Client();
    public static Server SERVER = new Server();
    /**
     * Set only by loadClient and loadServer. The save methods and reloadServer call resolve on
     * them, so calling those before a load throws a NullPointerException.
     */
    private static Path clientDirectory, serverDirectory;

    /**
     * Gson fills the public fields. Because the class has a no-argument constructor, keys missing
     * from the file keep the initial values written here.
     */
    public static final class Client {
        public boolean postEffects = true;
        public boolean impactFrames = true;
        public boolean cameraFov = true;
        public boolean skyBlackout = true;
        public boolean targetMarker = true;
        public float cameraShake = 1.0f, bloomStrength = 0.85f;
        public int bloomDownsample = 4;
        public WandSkin wandSkin = WandSkin.AUTO;
        public float soundVolume = 1.0f;
        public boolean bareHand = true, skillHud = true, dominionGuide = true, dominionWingPerch = true;
        public boolean dominionAutoDefense = true, dominionCutsceneWings = true, blueRedThirdPerson = true, redRecoil = true;
        public boolean atomicCutscene = true, fugaCutscene = true, gateCutscene = true, purpleCutscene = true;

        /**
         * This is true only when all four flags are on. For example, with fugaCutscene off it
         * returns false even though the other three are on.
         */
        public boolean cutscenes() {
            return atomicCutscene && fugaCutscene && gateCutscene && purpleCutscene;
        }

        /**
         * Writes one value into all four flags, so any earlier per-skill choice is lost.
         */
        public void cutscenes(boolean enabled) {
            atomicCutscene = fugaCutscene = gateCutscene = purpleCutscene = enabled;
        }

        /** AUTO picks the skin made for the skill: the blade for Atomic (5), the witch wand for Silent Gate (7). */
        public WandSkin getActiveSkin(int mode) {
            // An explicit skin always wins, whatever the mode.
            if (wandSkin != WandSkin.AUTO) return wandSkin;
            // Every other mode, including unknown numbers, gets DEFAULT.
            return mode == SyneNorItem.MODE_ATOMIC ? WandSkin.SHADOW_BLADE : mode == SyneNorItem.MODE_SILENT_GATE ? WandSkin.SILENT_WITCH : WandSkin.DEFAULT;
        }

        /**
         * A NaN or infinite float becomes its default instead of a bound. The int bloomDownsample
         * is only clamped, so 1 becomes 2 and 16 becomes 8. An explicit JSON null for wandSkin is
         * restored to AUTO.
         */
        public void validate() {
            cameraShake = finiteClamp(cameraShake, 0.0f, 1.0f, 1.0f);
            bloomStrength = finiteClamp(bloomStrength, 0.0f, 1.5f, 0.85f);
            bloomDownsample = Math.clamp(bloomDownsample, 2, 8);
            soundVolume = finiteClamp(soundVolume, 0.0f, 1.0f, 1.0f);
            if (wandSkin == null) wandSkin = WandSkin.AUTO;
        }
    }

    /**
     * Filled by Gson the same way as Client. Keys that are absent keep the defaults below, and
     * validate repairs values that are out of range.
     */
    public static final class Server {
        public float cooldownMultiplier = 1.0f;
        public int supernovaTerrainRadius = 120, supernovaMaxDisplays = 1800;
        public boolean terrainDamage = true, pvp = false;
        public String spellTargets = "no_pets";
        public float damageMultiplier = 1.0f;
        /**
         * The entries are free text. disabledMask ignores names that are not in SKILL_IDS, and
         * validate replaces an explicit JSON null with an empty list.
         */
        public List<String> disabledSkills = new ArrayList<>();
        public List<String> dimensionBlacklist = new ArrayList<>();
        public int spatialPathCooldownTicks = 20;
        public boolean earthDrillTerrainDamage = true, earthDrillBlockLift = true, stoneCannonTerrainDamage = true;
        public boolean supernovaTerrainDamage = true, supernovaBlockLift = true;
        public float supernovaDamageMultiplier = 1.0f, supernovaInstantKillHealthThreshold = 100.0f;
        public int supernovaCooldownTicks = 1200;
        public boolean atomicTerrainDamage = true;
        public float atomicDamage = 100.0f, atomicShockwaveDamage = 10.0f;
        public int atomicTerrainRadius = 48, atomicCooldownTicks = 2400;
        public boolean fugaTerrainDamage = true, fugaIgniteEntities = true, fugaShockwaveKnockback = true, fugaSlowness = true;
        public float fugaDamage = 500.0f, fugaShockwaveDamageMultiplier = 0.5f;
        public int fugaTerrainRadius = 30, fugaCooldownTicks = 2400;
        public boolean gateTerrainDamage = true;
        public String gateTargetMode = "hostile";
        public float gateBeamDamage = 50.0f, gateTargetRadius = 96.0f;
        public int gateCraterRadius = 3, gateSkyCircles = 128, gateBarrageTicks = 200, gateWaitTicks = 200, gateCooldownTicks = 2400;
        public boolean blueTerrainDamage = true, redTerrainDamage = true, purpleTerrainDamage = true;
        public boolean smallPurple = true, purpleNeedsFullRed = true;
        public float blueCoreDamage = 4.0f, bluePullRadius = 10.0f, blueReadyDamage = 60.0f;
        public int blueChargeTicks = 200, blueAnchorTicks = 100, blueEatRadius = 3, blueReadyKills = 4, blueCooldownTicks = 100;
        public float redDamage = 100.0f, redRange = 64.0f;
        public int redChargeTicks = 40, redCraterRadius = 6, redTunnelRadius = 2, redCooldownTicks = 100;
        public float purpleDamage = 1000.0f, purpleAssist = 1.0f, smallPurpleStrength = 1.0f;
        public int purpleRadius = 30, purpleCooldownTicks = 800;
        public boolean blockDominionTerrainDamage = true, blockDominionAllowUnbreakable = false, blockDominionLandingCooldown = true;
        public float blockDominionDamage = 45.0f, blockDominionProjectileSpeed = 2.5f;
        public float blockDominionBlastRadius = 4.0f, blockDominionCraterRadius = 2.0f;
        public int blockDominionCapacity = 48, blockDominionWingMaxTicks = 1800, blockDominionCooldownTicks = 40;
        public boolean swordTerrainDamage = true;
        public String swordTargetMode = "hostile";
        public float swordDamage = 40.0f, swordFinisherDamage = 200.0f, swordTargetRadius = 160.0f;
        public int swordFinisherRadius = 16, swordFissureLength = 48, swordSkySwords = 4000, swordWaitTicks = 100;
        public int swordCooldownTicks = 2400;

        /** A skill's own terrain switch counts only while the master switch is on. */
        public boolean terrain(boolean skillTerrainDamage) {
            return terrainDamage && skillTerrainDamage;
        }

        /** Bit {@code mode} is set for every disabled-list entry that names a skill. */
        public int disabledMask() {
            // Each name's index in SKILL_IDS becomes a bit. Unknown names return -1 and are
            // skipped, and case variants and duplicates set the same bit. For example, ["fuga",
            // "FUGA", "nope"] gives bit 6, so the mask is 64. This needs a non-null list, which
            // validate guarantees.
            int mask = 0;
            for (String id : disabledSkills) {
                int mode = resolveSkillMode(id);
                if (mode >= 0) mask |= 1 << mode;
            }
            return mask;
        }

        public boolean skillDisabled(int mode) {
            // The mask is rebuilt from the list on every call, so edits to disabledSkills take
            // effect at once. For example, with mask 64 and mode 6, (64 >> 6) & 1 is 1, so the
            // skill counts as disabled.
            return ((disabledMask() >> mode) & 1) != 0;
        }

        /** Dimension ids are compared whole, for example "minecraft:the_nether". */
        public boolean isDimensionBlacklisted(String dimensionId) {
            // Uses List.contains, so the match is exact and case-sensitive. The list must be
            // non-null, which validate ensures.
            return dimensionBlacklist.contains(dimensionId);
        }

        public boolean isDimensionAllowed(String dimensionId) {
            return !isDimensionBlacklisted(dimensionId);
        }

        public void validate() {
            // Each field is repaired on its own, so the order of these lines does not matter.
            // Where the upper bound is Float.MAX_VALUE, only negative and non-finite values
            // change: atomicShockwaveDamage of -5 becomes 0, and NaN becomes 10.
            cooldownMultiplier = finiteClamp(cooldownMultiplier, 0.1f, 10.0f, 1.0f);
            supernovaTerrainRadius = Math.clamp(supernovaTerrainRadius, 16, 180);
            supernovaMaxDisplays = Math.clamp(supernovaMaxDisplays, 0, 1800);
            // The match is case-sensitive. "all" and "hostile" are kept, while "no_pets", "All",
            // null or any other text all end up as "no_pets".
            spellTargets = oneOf(spellTargets, "no_pets", "all", "hostile");
            gateTargetMode = oneOf(gateTargetMode, "hostile", "all");
            swordTargetMode = oneOf(swordTargetMode, "hostile", "all");
            damageMultiplier = finiteClamp(damageMultiplier, 0.0f, 100.0f, 1.0f);
            // Explicit JSON nulls would otherwise break disabledMask and isDimensionBlacklisted.
            if (disabledSkills == null) disabledSkills = new ArrayList<>();
            if (dimensionBlacklist == null) dimensionBlacklist = new ArrayList<>();
            spatialPathCooldownTicks = Math.clamp(spatialPathCooldownTicks, 0, 600);
            supernovaDamageMultiplier = finiteClamp(supernovaDamageMultiplier, 0.0f, 10.0f, 1.0f);
            supernovaInstantKillHealthThreshold = finiteClamp(supernovaInstantKillHealthThreshold, 0.0f, 200.0f, 100.0f);
            supernovaCooldownTicks = Math.clamp(supernovaCooldownTicks, 0, 3600);
            atomicDamage = finiteClamp(atomicDamage, 0.0f, 10000.0f, 100.0f);
            atomicShockwaveDamage = finiteClamp(atomicShockwaveDamage, 0.0f, Float.MAX_VALUE, 10.0f);
            atomicTerrainRadius = Math.clamp(atomicTerrainRadius, 0, 98);
            atomicCooldownTicks = Math.clamp(atomicCooldownTicks, 0, 3600);
            fugaDamage = finiteClamp(fugaDamage, 0.0f, 10000.0f, 500.0f);
            fugaShockwaveDamageMultiplier = finiteClamp(fugaShockwaveDamageMultiplier, 0.0f, Float.MAX_VALUE, 0.5f);
            fugaTerrainRadius = Math.clamp(fugaTerrainRadius, 0, 64);
            fugaCooldownTicks = Math.clamp(fugaCooldownTicks, 0, 3600);
            gateBeamDamage = finiteClamp(gateBeamDamage, 0.0f, 500.0f, 50.0f);
            gateTargetRadius = finiteClamp(gateTargetRadius, 0.0f, Float.MAX_VALUE, 96.0f);
            gateCraterRadius = Math.clamp(gateCraterRadius, 0, 6);
            gateSkyCircles = Math.clamp(gateSkyCircles, 8, 256);
            gateBarrageTicks = Math.clamp(gateBarrageTicks, 60, 600);
            gateWaitTicks = Math.clamp(gateWaitTicks, 0, 1200);
            gateCooldownTicks = Math.clamp(gateCooldownTicks, 0, 3600);
            blueCoreDamage = finiteClamp(blueCoreDamage, 0.0f, Float.MAX_VALUE, 4.0f);
            bluePullRadius = finiteClamp(bluePullRadius, 0.0f, Float.MAX_VALUE, 10.0f);
            blueReadyDamage = finiteClamp(blueReadyDamage, 1.0f, 500.0f, 60.0f);
            // Math.max only lifts negative values to zero. These fields have no upper limit.
            blueChargeTicks = Math.max(0, blueChargeTicks);
            blueAnchorTicks = Math.max(0, blueAnchorTicks);
            blueEatRadius = Math.max(0, blueEatRadius);
            blueReadyKills = Math.max(0, blueReadyKills);
            blueCooldownTicks = Math.clamp(blueCooldownTicks, 0, 1200);
            redDamage = finiteClamp(redDamage, 0.0f, 2000.0f, 100.0f);
            redRange = finiteClamp(redRange, 0.0f, 160.0f, 64.0f);
            redChargeTicks = Math.max(0, redChargeTicks);
            redCraterRadius = Math.max(0, redCraterRadius);
            redTunnelRadius = Math.max(0, redTunnelRadius);
            redCooldownTicks = Math.clamp(redCooldownTicks, 0, 1200);
            purpleDamage = finiteClamp(purpleDamage, 0.0f, 10000.0f, 1000.0f);
            purpleAssist = finiteClamp(purpleAssist, 0.0f, Float.MAX_VALUE, 1.0f);
            smallPurpleStrength = finiteClamp(smallPurpleStrength, 0.0f, Float.MAX_VALUE, 1.0f);
            purpleRadius = Math.clamp(purpleRadius, 0, 64);
            purpleCooldownTicks = Math.clamp(purpleCooldownTicks, 0, 3600);
            blockDominionDamage = finiteClamp(blockDominionDamage, 0.0f, 200.0f, 45.0f);
            blockDominionProjectileSpeed = finiteClamp(blockDominionProjectileSpeed, 0.5f, 10.0f, 2.5f);
            blockDominionBlastRadius = finiteClamp(blockDominionBlastRadius, 0.0f, 16.0f, 4.0f);
            blockDominionCraterRadius = finiteClamp(blockDominionCraterRadius, 0.0f, 8.0f, 2.0f);
            blockDominionCapacity = Math.clamp(blockDominionCapacity, 4, 96);
            blockDominionWingMaxTicks = Math.clamp(blockDominionWingMaxTicks, 0, 72000);
            blockDominionCooldownTicks = Math.clamp(blockDominionCooldownTicks, 0, 1200);
            swordDamage = finiteClamp(swordDamage, 0.0f, 500.0f, 40.0f);
            swordFinisherDamage = finiteClamp(swordFinisherDamage, 0.0f, Float.MAX_VALUE, 200.0f);
            swordTargetRadius = finiteClamp(swordTargetRadius, 8.0f, 256.0f, 160.0f);
            swordFinisherRadius = Math.clamp(swordFinisherRadius, 0, 48);
            swordFissureLength = Math.max(0, swordFissureLength);
            swordSkySwords = Math.clamp(swordSkySwords, 500, 10000);
            swordWaitTicks = Math.max(0, swordWaitTicks);
            swordCooldownTicks = Math.clamp(swordCooldownTicks, 0, 3600);
        }
    }

    /**
     * The directory is recorded before reading, so saveClient works even when the read falls back
     * to defaults. validate runs on whichever object read returned.
     */
    public static void loadClient(Path directory) {
        clientDirectory = directory;
        CLIENT = read(directory.resolve("synenor-client.json"), Client.class, new Client());
        CLIENT.validate();
    }

    public static void loadServer(Path directory) {
        serverDirectory = directory;
        SERVER = read(directory.resolve("synenor-server.json"), Server.class, new Server());
        SERVER.validate();
    }

    /**
     * Re-reads the file and replaces SERVER with a new, validated object. loadServer must have run
     * first.
     */
    public static void reloadServer() {
        loadServer(serverDirectory);
    }

    /**
     * Writes the current in-memory CLIENT, including changes made since loading, over the file.
     */
    public static void saveClient() {
        write(clientDirectory.resolve("synenor-client.json"), CLIENT);
    }

    public static void saveServer() {
        write(serverDirectory.resolve("synenor-server.json"), SERVER);
    }

    /**
     * The JSON round trip gives a deep copy, so the lists are not shared with the source. The copy
     * is not validated.
     */
    public static Server copyServer(Server server) {
        return JSON.fromJson(JSON.toJson(server), Server.class);
    }

    public static String serializeServerForSync() {
        return serializeServerForSync(SERVER);
    }

    /**
     * Produces the same pretty-printed form as the file. The receiving side should use
     * parseServerFromSync so the values are validated.
     */
    public static String serializeServerForSync(Server server) {
        return JSON.toJson(server);
    }

    /** Returns null when the text is not a server config object. */
    public static Server parseServerFromSync(String json) {
        // Gson's syntax errors are RuntimeException subclasses and end up as null here. A null
        // result from Gson itself is returned without calling validate.
        try {
            Server parsed = JSON.fromJson(json, Server.class);
            if (parsed != null) parsed.validate();
            return parsed;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * An existing file is parsed and returned. A missing file gets the defaults written out, and
     * then the defaults are returned. Any failure is logged and the defaults are returned. Only
     * the missing-file branch writes, so a malformed existing file is never overwritten.
     */
    static <T> T read(Path file, Class<T> type, T defaults) {
        try {
            if (Files.exists(file)) {
                T value = JSON.fromJson(Files.readString(file), type);
                // Turning a null result into an exception sends it down the logged fallback path
                // instead of letting CLIENT or SERVER become null.
                if (value == null) throw new IllegalArgumentException("Expected a JSON object");
                return value;
            }
            // The parent directories are created first so the write can succeed on a first run.
            Files.createDirectories(file.getParent());
            Files.writeString(file, JSON.toJson(defaults) + System.lineSeparator());
        } catch (IOException | RuntimeException exception) {
            SyneNorMod.LOGGER.warn("Cannot load {}; using defaults. Existing file is preserved.", file, exception);
        }
        return defaults;
    }

    /**
     * Replaces the whole file. Only IOException is caught, so a runtime failure from Gson or from
     * a path without a parent reaches the caller.
     */
    static void write(Path file, Object value) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, JSON.toJson(value) + System.lineSeparator());
        } catch (IOException exception) {
            SyneNorMod.LOGGER.warn("Cannot save {}", file, exception);
        }
    }

    /**
     * Rounds the scaled value and never returns less than 1. For example, 100 at 0.1 gives 10, and
     * 3 at 0.1 gives 0.3, which rounds to 0 and becomes 1.
     */
    public static int cooldownTicks(int ticks) {
        return Math.max(1, Math.round(ticks * SERVER.cooldownMultiplier));
    }

    /**
     * Base ticks for a cooldown slot, scaled by cooldownMultiplier; a base of zero gives no
     * cooldown. Singularity (1), Earth Drill (2) and Stone Cannon (4) have no setting and wait 2 s
     * per charge level. Slot 8 is Blue and slot 11 is Red.
     */
    public static int skillCooldownTicks(int mode, int level) {
        int ticks = switch (mode) {
            case SyneNorItem.MODE_SPATIAL_PATH -> SERVER.spatialPathCooldownTicks;
            // This is 40 ticks per level. Level 3 gives 120, which becomes 180 with
            // cooldownMultiplier 1.5. Level 0 gives no cooldown.
            case SyneNorItem.MODE_ARCANE_ORB, SyneNorItem.MODE_RATIO_COLLAPSE, SyneNorItem.MODE_STONE_CANNON -> 40 * level;
            case SyneNorItem.MODE_SUPERNOVA -> SERVER.supernovaCooldownTicks;
            case SyneNorItem.MODE_ATOMIC -> SERVER.atomicCooldownTicks;
            case SyneNorItem.MODE_FUGA -> SERVER.fugaCooldownTicks;
            case SyneNorItem.MODE_SILENT_GATE -> SERVER.gateCooldownTicks;
            case SyneNorItem.MODE_BLUE_RED -> SERVER.blueCooldownTicks;
            case SyneNorItem.MODE_BLOCK_DOMINION -> SERVER.blockDominionCooldownTicks;
            case SyneNorItem.MODE_SWORD_RAIN -> SERVER.swordCooldownTicks;
            // RED_SLOT is a separate slot from the mode numbers above. Red is looked up here
            // rather than by a mode.
            case SkillCooldownState.RED_SLOT -> SERVER.redCooldownTicks;
            // Unknown mode numbers get no cooldown.
            default -> 0;
        };
        // A base of zero or less returns 0 before the floor of 1 in cooldownTicks applies, so
        // spatialPathCooldownTicks of 0 really means no wait.
        return ticks <= 0 ? 0 : cooldownTicks(ticks);
    }

    /** The global damage multiplier, times supernovaDamageMultiplier for Supernova (3). */
    public static float skillDamageMultiplier(int mode, int level) {
        // For example, with damageMultiplier 2.0 and supernovaDamageMultiplier 1.5, Supernova gets
        // 3.0 and every other mode gets 2.0.
        return SERVER.damageMultiplier * (mode == SyneNorItem.MODE_SUPERNOVA ? SERVER.supernovaDamageMultiplier : 1.0f);
    }

    /** Position of id in SKILL_IDS, ignoring case, or -1. */
    public static int resolveSkillMode(String id) {
        for (int i = 0; i < SKILL_IDS.length; i++) {
            // "Supernova" matches index 3. A null id never matches, because equalsIgnoreCase(null)
            // is false, so it yields -1.
            if (SKILL_IDS[i].equalsIgnoreCase(id)) return i;
        }
        return -1;
    }

    private static float finiteClamp(float value, float min, float max, float fallback) {
        // The finiteness check is needed because Math.clamp passes NaN through. An infinity takes
        // the fallback rather than the bound, so a bloomStrength of Infinity becomes 0.85, not
        // 1.5.
        return Float.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }

    private static String oneOf(String value, String fallback, String... others) {
        // Only the others are compared. Any mismatch returns the fallback, so the fallback also
        // works as a valid value. The comparison is case-sensitive, and a null value falls back.
        for (String other : others) if (other.equals(value)) return value;
        return fallback;
    }
}
