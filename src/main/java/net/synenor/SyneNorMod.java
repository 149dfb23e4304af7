/*
 * Holds the mod id, its logger, and static slots for the entity types, wand item and creative tab
 * that other classes read. The type, item and tab fields start as null until something assigns
 * them, so any reader must run after that.
 */
package net.synenor;

import net.synenor.entity.ArcaneOrbEntity;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.entity.StoneCannonProjectileEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyneNorMod {

    public static final String MOD_ID = "synenor";

    /**
     * One logger named after the mod id, shared across the mod.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static EntityType<ArcaneOrbEntity> ARCANE_ORB_ENTITY_TYPE;

    public static EntityType<StoneCannonProjectileEntity> STONE_CANNON_ENTITY_TYPE;

    public static EntityType<DominionBlockProjectileEntity> DOMINION_BLOCK_ENTITY_TYPE;

    public static Item GOD_WAND_ITEM;

    /**
     * Built eagerly from the mod id, so the key can be used before the tab object in
     * SYNENOR_ITEM_GROUP exists.
     */
    public static final ResourceKey<CreativeModeTab> SYNENOR_ITEM_GROUP_KEY =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.fromNamespaceAndPath(MOD_ID, "synenor_tab"));

    public static CreativeModeTab SYNENOR_ITEM_GROUP;
}
