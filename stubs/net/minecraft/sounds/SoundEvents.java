/* Stand-in for Minecraft's SoundEvents (cannot be had here): the game sounds SyneNor names, each with an identifier named after its constant; those the mod reads through value() are held in a Holder. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Builds each sound with event() and registers none, unlike the game, whose sound identifiers are
 * dotted (block.anvil.land for ANVIL_LAND) rather than these lower-cased constant names.
 */
public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("amethyst_block_chime");
    public static final SoundEvent ANVIL_LAND = event("anvil_land");
    public static final SoundEvent ANVIL_PLACE = event("anvil_place");
    public static final SoundEvent BASALT_BREAK = event("basalt_break");
    public static final SoundEvent BASALT_HIT = event("basalt_hit");
    public static final SoundEvent BASALT_PLACE = event("basalt_place");
    public static final SoundEvent BEACON_ACTIVATE = event("beacon_activate");
    public static final SoundEvent BEACON_AMBIENT = event("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = event("beacon_deactivate");
    public static final SoundEvent BREEZE_IDLE_AIR = event("breeze_idle_air");
    /**
     * Holder.direct gives a holder with no registry key, whereas the game hands out registry
     * references for these sounds.
     */
    public static final Holder<SoundEvent> BREEZE_WIND_CHARGE_BURST = Holder.direct(event("breeze_wind_charge_burst"));
    public static final SoundEvent DEEPSLATE_BREAK = event("deepslate_break");
    public static final SoundEvent DEEPSLATE_PLACE = event("deepslate_place");
    public static final SoundEvent DEEPSLATE_STEP = event("deepslate_step");
    public static final SoundEvent ELYTRA_FLYING = event("elytra_flying");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = event("firework_rocket_blast");
    public static final SoundEvent FIRE_EXTINGUISH = event("fire_extinguish");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(event("generic_explode"));
    public static final SoundEvent GLASS_BREAK = event("glass_break");
    public static final SoundEvent GRINDSTONE_USE = event("grindstone_use");
    public static final SoundEvent HEAVY_CORE_BREAK = event("heavy_core_break");
    public static final SoundEvent HEAVY_CORE_PLACE = event("heavy_core_place");
    public static final SoundEvent HEAVY_CORE_STEP = event("heavy_core_step");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = event("iron_trapdoor_close");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = event("lightning_bolt_thunder");
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = event("mace_smash_ground_heavy");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = event("player_attack_sweep");
    public static final SoundEvent RESPAWN_ANCHOR_AMBIENT = event("respawn_anchor_ambient");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = event("respawn_anchor_charge");
    public static final Holder<SoundEvent> RESPAWN_ANCHOR_DEPLETE = Holder.direct(event("respawn_anchor_deplete"));
    public static final Holder<SoundEvent> SHIELD_BLOCK = Holder.direct(event("shield_block"));
    public static final SoundEvent SHIELD_BREAK = event("shield_break");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = event("stone_button_click_on");
    public static final SoundEvent STONE_PLACE = event("stone_place");
    public static final SoundEvent TRIDENT_HIT = event("trident_hit");
    public static final Holder<SoundEvent> TRIDENT_THUNDER = Holder.direct(event("trident_thunder"));
    public static final SoundEvent VAULT_OPEN_SHUTTER = event("vault_open_shutter");
    public static final SoundEvent WARDEN_SONIC_BOOM = event("warden_sonic_boom");
    public static final Holder<SoundEvent> WIND_CHARGE_BURST = Holder.direct(event("wind_charge_burst"));

    private static SoundEvent event(String name) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name)); }
}
