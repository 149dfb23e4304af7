/* Stand-in for Minecraft's Item (cannot be had here): an item kind with its properties and the use hooks an item overrides. */
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class Item implements net.minecraft.world.level.ItemLike {
    public static final net.minecraft.resources.Identifier BASE_ATTACK_DAMAGE_ID = net.minecraft.resources.Identifier.withDefaultNamespace("base_attack_damage");
    private final Properties properties;

    /**
     * Accepts properties without an id, unlike Minecraft, where making an item whose Properties
     * lack setId throws.
     */
    public Item(Properties properties) { this.properties = properties; }

    public int getMaxStackSize() { return properties.maxStackSize; }
    public ItemAttributeModifiers getAttributeModifiers() { return properties.attributes; }
    public ResourceKey<Item> getId() { return properties.id; }
    @Override public Item asItem() { return this; }
    @Override public String toString() {
        var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return id != null ? id.toString() : getClass().getSimpleName();
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 0; }
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {}
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingUseTicks) { return false; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {}

    /** What the tooltip is shown in; the stand-in has no extra context. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    /** How an item is set up when it is made. */
    public static class Properties {
        private int maxStackSize = 64;
        private ItemAttributeModifiers attributes = ItemAttributeModifiers.EMPTY;
        private ResourceKey<Item> id;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties attributes(ItemAttributeModifiers m) { attributes = m; return this; }
        public Properties setId(ResourceKey<Item> key) { id = key; return this; }
    }
}
