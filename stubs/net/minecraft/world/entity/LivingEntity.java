/*
 * Stand-in for Minecraft's LivingEntity (cannot be had here): an entity with health, effects,
 * fire, air, hands and item use. Each tick it falls, moves by its velocity and slows down; hurtServer
 * lowers health and kills at zero; a dead entity is removed after 20 ticks.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private float maxHealth = 20f;
    private float health = 20f;
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private int remainingFireTicks;
    private int airSupply = 300;
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useTicks, deathTime;
    private boolean fallFlying;
    private DamageSource lastDamageSource;

    public int hurtTime;
    public float yBodyRot, yBodyRotO;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        if (isDeadOrDying()) {
            if (++deathTime >= 20) discard();
            return;
        }
        if (hurtTime > 0) hurtTime--;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
            if (remainingFireTicks % 20 == 0 && level() instanceof ServerLevel sl && !fireImmune())
                hurtServer(sl, sl.damageSources().onFire(), 1f);
        }
        for (Iterator<MobEffectInstance> it = effects.iterator(); it.hasNext(); ) {
            if (!it.next().tickDown()) it.remove();
        }
        // This stub never finishes a use when the item's use duration runs out, unlike Minecraft,
        // which completes the use and calls the item's finishUsingItem; here use goes on until it
        // is released or stopped.
        if (isUsingItem()) {
            useTicks++;
            useItem.getItem().onUseTick(level(), this, useItem, useItem.getItem().getUseDuration(useItem, this) - useTicks);
        }
        Vec3 v = getDeltaMovement();
        if (!isNoGravity()) v = v.add(0, -0.08, 0);
        setDeltaMovement(v);
        double startY = getY();
        move(MoverType.SELF, v);
        if (onGround()) {
            fallDistance = 0;
            if (fallFlying) setFallFlying(false);   // a glide ends on landing
        } else if (getY() < startY) fallDistance += startY - getY();
        // Air drag, and ground friction on top of it while standing on a block.
        double horizontal = onGround() ? 0.91 * 0.6 : 0.91;
        setDeltaMovement(getDeltaMovement().multiply(horizontal, 0.98, horizontal));
    }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0f, Math.min(h, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }
    /** Sets the maximum health and fills the entity up to it. */
    public void setMaxHealth(float max) { maxHealth = max; health = max; }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }
    public DamageSource getLastDamageSource() { return lastDamageSource; }

    /** Takes the damage unless dead or invulnerable to it; returns whether it was taken. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike Minecraft, this stub has no armor, effect or enchantment reduction and no
        // invulnerability window after a hit, so each accepted call takes off the full amount.
        if (isDeadOrDying() || isRemoved() || amount <= 0 || isInvulnerableTo(source)) return false;
        if (!net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount)).isCanceled()) return false;
        lastDamageSource = source;
        hurtTime = 10;
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }
    protected boolean isInvulnerableTo(DamageSource source) { return false; }
    public void die(DamageSource source) {
        // Unlike Minecraft's die, which drops loot and experience and credits the killer, this
        // stub only zeroes health and records the source.
        health = 0f;
        lastDamageSource = source;
    }

    public boolean addEffect(MobEffectInstance effect) {
        // An existing instance of the same effect is replaced outright here, whereas Minecraft
        // merges the two and keeps the stronger or longer one.
        effects.removeIf(e -> e.getEffect() == effect.getEffect());
        return effects.add(effect);
    }
    public boolean hasEffect(MobEffect effect) { return effects.stream().anyMatch(e -> e.getEffect() == effect); }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int a) { airSupply = a; }
    public int getMaxAirSupply() { return 300; }
    public boolean canFreeze() { return true; }
    public float getSwimAmount(float partialTick) { return isSwimming() ? 1f : 0f; }
    public boolean isAutoSpinAttack() { return false; }

    public boolean isFallFlying() { return fallFlying; }
    protected void setFallFlying(boolean b) { fallFlying = b; }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : offHand; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) setMainHandItem(stack);
        else offHand = stack;
    }
    public ItemStack getMainHandItem() { return mainHand; }
    protected void setMainHandItem(ItemStack stack) { mainHand = stack; }
    public ItemStack getOffhandItem() { return offHand; }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getTicksUsingItem() { return isUsingItem() ? useTicks : 0; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useTicks = 0;
    }
    /** Lets go of the use button: the item is told how many use ticks were left. */
    public void releaseUsingItem() {
        if (!isUsingItem()) return;
        ItemStack stack = useItem;
        int left = stack.getItem().getUseDuration(stack, this) - useTicks;
        useItem = ItemStack.EMPTY;
        stack.getItem().releaseUsing(stack, level(), this, left);
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useTicks = 0;
    }
}
