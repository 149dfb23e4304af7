/*
 * Implements a multi-skill wand item whose selected skill index is stored as an int under
 * "SyneNorMode" in the stack's custom data, with 0 when absent. selectSkill validates and writes
 * that index after cancelling any pending charges held by the skill managers, and every other
 * method reads it back through getSkillMode to decide what to do. A right click in use either
 * toggles or clicks a skill once, or starts a hold. The per-tick charge count in onUseTick and
 * releaseUsing is always the use duration minus the remaining ticks. Release thresholds match the
 * tick-time thresholds so the meter shown during the hold agrees with the level that is cast.
 */
package net.synenor.item;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.synenor.SyneNorMod;
import net.synenor.config.SyneNorConfig;
import net.synenor.entity.ArcaneOrbEntity;
import net.synenor.skill.AtomicSequence;
import net.synenor.skill.FugaSequence;
import net.synenor.skill.RatioCollapseManager;
import net.synenor.skill.ShockwaveSlicer;
import net.synenor.skill.SilentGateManager;
import net.synenor.skill.SkillCooldowns;
import net.synenor.skill.SpatialBridge;
import net.synenor.skill.SpatialPathWalker;
import net.synenor.skill.StoneCannonManager;
import net.synenor.skill.SupernovaManager;
import net.synenor.skill.SupernovaSequence;
import net.synenor.skill.SwordRainManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SyneNorItem extends Item {
    public static final int MODE_SPATIAL_PATH = 0; //Toggle Mode
    public static final int MODE_ARCANE_ORB = 1;   //Hold Mode
    public static final int MODE_RATIO_COLLAPSE = 2; //Hold Mode
    public static final int MODE_SUPERNOVA = 3; //Hold Mode
    public static final int MODE_STONE_CANNON = 4; //Hold Mode
    public static final int MODE_ATOMIC = 5;
    public static final int MODE_FUGA = 6;
    public static final int MODE_SILENT_GATE = 7;
    public static final int MODE_BLUE_RED = 8;
    public static final int MODE_BLOCK_DOMINION = 9;
    public static final int MODE_SWORD_RAIN = 10;
    public static final int TOTAL_MODES = MODE_SWORD_RAIN + 1;
    /**
     * Consulted only on the client when the mode is Block Dominion, to decide whether the hold
     * should start there. It defaults to always false, so until it is replaced the client just
     * returns SUCCESS without starting a use. It is volatile so a replacement set from another
     * thread is seen here.
     */
    public static volatile BooleanSupplier clientCanUseBlockDominion = () -> false;

    /**
     * Builds a bracketed bar using formatting codes: filled squares for the level, hollow squares
     * for the rest. The level is clamped to 0..maxLevel first, so chargeMeter(2, 3) gives two
     * filled and one hollow, and chargeMeter(5, 3) gives three filled and none hollow.
     */
    public static String chargeMeter(int level, int maxLevel) { int filled = Mth.clamp(level, 0, maxLevel); return "§f[§b" + "■".repeat(filled) + "§8" + "□".repeat(maxLevel - filled) + "§f]"; }


    /**
     * Every wand is unstackable and carries the melee modifier from createMeleeAttributes, fixed
     * at construction.
     */
    public SyneNorItem(Properties settings) {
        super(settings
                .stacksTo(1)
                .attributes(createMeleeAttributes())
        );
    }

    /**
     * Adds a flat +4 attack damage while the wand is in the main hand. ADD_VALUE applies it before
     * any multiplying modifiers.
     */
    static ItemAttributeModifiers createMeleeAttributes() {
            return ItemAttributeModifiers.builder()
                    .add(
                            Attributes.ATTACK_DAMAGE,
                            new AttributeModifier(
                                    BASE_ATTACK_DAMAGE_ID,
                                    4.0D,
                                    AttributeModifier.Operation.ADD_VALUE
                            ),
                            EquipmentSlotGroup.MAINHAND
                    )
                    .build();
    }

    /**
     * Decodes a copy of the custom data tag. A stack with no custom data, or with data lacking the
     * key, reads as 0 (MODE_SPATIAL_PATH). The stored value is not range-checked here, so callers
     * must handle unknown numbers.
     */
    public static int getSkillMode(ItemStack stack) {
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);

            if (customData != null) {
                return customData.copyTag().getInt("SyneNorMode").orElse(0);
            }

            return 0;
    }

    /**
     * Silently does nothing for an index outside 0..TOTAL_MODES-1 or for a locked stack.
     * CustomData.update rewrites the component on the stack and keeps its other keys.
     */
    public static void setSkillMode(ItemStack stack, int mode) {
            if (mode < 0 || mode >= TOTAL_MODES || WandSkillLock.isLocked(stack)) {
                return;
            }

            CustomData.update(
                    DataComponents.CUSTOM_DATA,
                    stack,
                    nbt -> nbt.putInt("SyneNorMode", mode)
            );
    }

    /**
     * Called to switch skills on the wand in the given hand. The range check, the wand check and
     * the lock check run on both sides. The config's disabled-skill check runs only on the server.
     */
    public static void selectSkill(Player user, InteractionHand hand, int mode) {
            if (mode < 0 || mode >= TOTAL_MODES) return;

            ItemStack stack = user.getItemInHand(hand);

            if (!(stack.getItem() instanceof SyneNorItem) || WandSkillLock.isLocked(stack)) return;
            if (!user.level().isClientSide() && SyneNorConfig.SERVER.skillDisabled(mode)) return;

            // Every manager's pending charge is cancelled whatever the old mode was, so a charge
            // begun under the previous skill cannot fire after the switch.
            if (user instanceof ServerPlayer serverPlayer) {
                SupernovaManager.cancelCharge(serverPlayer);
                net.synenor.skill.AtomicManager.cancelCharge(serverPlayer);
                net.synenor.skill.FugaManager.cancelCharge(serverPlayer);
                net.synenor.skill.BlueRedManager.cancelRed(serverPlayer);
                net.synenor.skill.BlockDominionManager.cancelCharge(serverPlayer);
            }
            // Ends an in-progress hold of this same stack before the mode is written, so onUseTick
            // does not keep counting the old hold under the new mode's thresholds.
            if (user.isUsingItem() && user.getUseItem() == stack) {
                user.stopUsingItem();
            }
            setSkillMode(stack, mode);

            Level world = user.level();

            // Overlay names are sent only from the server. The five if-lines cover modes 5 to 9,
            // the switch covers modes 0 to 4, and MODE_SWORD_RAIN gets no message.
            if (!world.isClientSide() && mode == MODE_FUGA) { user.sendOverlayMessage(Component.literal("§6Fuga")); }
            if (!world.isClientSide() && mode == MODE_SILENT_GATE) { user.sendOverlayMessage(Component.literal("§bSilent Gate")); }
            if (!world.isClientSide() && mode == MODE_ATOMIC) { user.sendOverlayMessage(Component.literal("§dI am Atomic")); }
            if (!world.isClientSide() && mode == MODE_BLUE_RED) { user.sendOverlayMessage(Component.literal("§5Purple")); }
            if (!world.isClientSide() && mode == MODE_BLOCK_DOMINION) { user.sendOverlayMessage(Component.literal("§eBlock Dominion")); }
            if (!world.isClientSide()) {
                switch (mode) {
                    case MODE_SPATIAL_PATH -> user.sendOverlayMessage(Component.literal("§bSpatial Path"));
                    case MODE_ARCANE_ORB -> user.sendOverlayMessage(Component.literal("§dSingularity"));
                    case MODE_RATIO_COLLAPSE -> user.sendOverlayMessage(Component.literal("§6Earth Drill"));
                    case MODE_SUPERNOVA -> user.sendOverlayMessage(Component.literal("§cSupernova"));
                    case MODE_STONE_CANNON -> user.sendOverlayMessage(Component.literal("§6Stone Cannon"));
                }
            }
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
            ItemStack stack = user.getItemInHand(hand);
            int currentMode = getSkillMode(stack);

        // The client has no server config, so it reads a bitmask on the stack with one bit per
        // mode index. For example, mode 3 with mask 0b1000 gives (8 >> 3) & 1 = 1, which means
        // disabled. Both sides return FAIL, but only the server sends the message.
        if (world.isClientSide()
                ? (WandSkillLock.disabledMask(stack) >> currentMode & 1) != 0
                : SyneNorConfig.SERVER.skillDisabled(currentMode)) {
            if (!world.isClientSide()) {
                user.sendOverlayMessage(Component.translatable("message.synenor.skill_disabled",
                        Component.translatable("skill.synenor." + currentMode)));
            }
            return InteractionResult.FAIL;
        }
        // The dimension's identifier string is compared against the configured blacklist, for
        // example "minecraft:the_nether".
        String dimId = world.dimension().identifier().toString();
        if (SyneNorConfig.SERVER.isDimensionBlacklisted(dimId)) {
            if (!world.isClientSide()) {
                user.sendOverlayMessage(Component.translatable("message.synenor.dimension_blocked"));
            }
            return InteractionResult.FAIL;
        }

            // In Singularity mode, if ShockwaveSlicer still has a task running for this player,
            // the click collapses it instead of starting a new charge. It returns before the
            // cooldown gate, so this works while the orb is cooling down. If the snap fails, the
            // click falls through to the normal path.
            if (!world.isClientSide() && user instanceof ServerPlayer serverPlayer) {
                if (currentMode == MODE_ARCANE_ORB && ShockwaveSlicer.hasActiveTask(serverPlayer)) {
                    boolean snapped = ShockwaveSlicer.triggerEarlySnap(serverPlayer);

                    if (snapped) {
                        serverPlayer.stopUsingItem();
                        user.swing(hand, SwingAnimation.DEFAULT, true);
                        serverPlayer.sendOverlayMessage(Component.literal("§dCollapsed!"));
                        return InteractionResult.SUCCESS;
                    }
                }
            }

            // Purple and Block Dominion skip the shared cooldown gate here. All other modes fail
            // while their cooldown is running.
            if (currentMode != MODE_BLUE_RED && currentMode != MODE_BLOCK_DOMINION && !SkillCooldowns.ready(user, currentMode)) {
                return InteractionResult.FAIL;
            }

        return switch (currentMode) {
            // A toggle, not a hold: sneaking flips the bridge and otherwise the path walker. This
            // runs only on the server, and both sides return SUCCESS so the item is not held.
            case MODE_SPATIAL_PATH -> {
                    if (!world.isClientSide() && user instanceof ServerPlayer serverPlayer) {
                        if (user.isShiftKeyDown()) {
                            SpatialBridge.toggle(serverPlayer);
                        } else {
                            SpatialPathWalker.toggle(serverPlayer);
                        }
                    }

                    yield InteractionResult.SUCCESS;
                }
                // These four modes only start a hold here. Their effect happens in onUseTick and
                // releaseUsing. Supernova also registers the charge with its manager on the server
                // so selectSkill or releaseUsing can cancel it.
                case MODE_ARCANE_ORB, MODE_RATIO_COLLAPSE,
                        MODE_SUPERNOVA, MODE_STONE_CANNON -> {
                    if (currentMode == MODE_SUPERNOVA && user instanceof ServerPlayer serverPlayer) SupernovaManager.beginCharge(serverPlayer);
                    user.startUsingItem(hand);
                    yield InteractionResult.CONSUME;
                }
                // The manager may refuse to begin, for example when a charge is already active,
                // and then the server returns FAIL without starting the use. The client cannot ask
                // the manager and always starts the hold.
                case MODE_ATOMIC -> {
                    if (user instanceof ServerPlayer serverPlayer && !net.synenor.skill.AtomicManager.beginCharge(serverPlayer, hand)) {
                        yield InteractionResult.FAIL;
                    }
                    user.startUsingItem(hand);
                    yield InteractionResult.CONSUME;
                }
                case MODE_FUGA -> {
                    if (user instanceof ServerPlayer serverPlayer && !net.synenor.skill.FugaManager.beginCharge(serverPlayer, hand)) {
                        yield InteractionResult.FAIL;
                    }
                    user.startUsingItem(hand);
                    yield InteractionResult.CONSUME;
                }
                // A single click, never held. The server's result comes from the manager, while
                // the client always answers SUCCESS.
                case MODE_SILENT_GATE -> {
                    if (user instanceof ServerPlayer serverPlayer) {
                        yield SilentGateManager.click(serverPlayer, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
                    }
                    yield InteractionResult.SUCCESS;
                }
                // The server starts a hold only if the manager accepts the right click. Otherwise
                // it still answers SUCCESS without holding. The client follows
                // clientCanUseBlockDominion instead.
                case MODE_BLOCK_DOMINION -> {
                    if (user instanceof ServerPlayer serverPlayer) {
                        if (net.synenor.skill.BlockDominionManager.beginRightClick(serverPlayer)) {
                            user.startUsingItem(hand);
                            yield InteractionResult.CONSUME;
                        }
                        yield InteractionResult.SUCCESS;
                    }
                    if (clientCanUseBlockDominion.getAsBoolean()) {
                        user.startUsingItem(hand);
                        yield InteractionResult.CONSUME;
                    }
                    yield InteractionResult.SUCCESS;
                }
                // Starts the Red half of Purple. The hold continues in onUseTick through
                // chargeTick and ends in releaseUsing through releaseRed.
                case MODE_BLUE_RED -> {
                    if (user instanceof ServerPlayer serverPlayer && !net.synenor.skill.BlueRedManager.beginRed(serverPlayer)) {
                        yield InteractionResult.FAIL;
                    }
                    user.startUsingItem(hand);
                    yield InteractionResult.CONSUME;
                }
                case MODE_SWORD_RAIN -> {
                    if (user instanceof ServerPlayer serverPlayer) yield SwordRainManager.click(serverPlayer, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
                    yield InteractionResult.SUCCESS;
                }
                // Reached only when the stored mode is outside the known range, because
                // getSkillMode does not validate it.
                default -> InteractionResult.PASS;
            };

    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
            int mode = getSkillMode(stack);

            return mode == MODE_ARCANE_ORB || mode == MODE_SUPERNOVA
                    || mode == MODE_RATIO_COLLAPSE || mode == MODE_STONE_CANNON || mode == MODE_ATOMIC
                    || mode == MODE_FUGA || mode == MODE_BLUE_RED || mode == MODE_BLOCK_DOMINION ? 72000 : 0;
        }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
            int mode = getSkillMode(stack);

        return mode == MODE_ARCANE_ORB || mode == MODE_RATIO_COLLAPSE || mode == MODE_STONE_CANNON
                    ? ItemUseAnimation.BOW : ItemUseAnimation.NONE;
        }

    @Override
    public void onUseTick(Level world, LivingEntity user, ItemStack stack, int remainingUseTicks) {
        int currentMode = getSkillMode(stack);
        if (currentMode == MODE_BLUE_RED) {
            if (user instanceof ServerPlayer player) net.synenor.skill.BlueRedManager.chargeTick(player, getUseDuration(stack, user) - remainingUseTicks);
            return;
        }
        if (currentMode == MODE_BLOCK_DOMINION) {
            if (user instanceof ServerPlayer player) net.synenor.skill.BlockDominionManager.useTick(player, getUseDuration(stack, user) - remainingUseTicks);
            return;
        }
        // Once the hold reaches 380 ticks, arm is called again on every later tick for as long as
        // the button stays down. The same 380 threshold decides in releaseUsing whether the
        // cooldown starts.
        if (currentMode == MODE_ATOMIC) {
            int chargeTicks = getUseDuration(stack, user) - remainingUseTicks;
            if (user instanceof ServerPlayer player && chargeTicks >= AtomicSequence.CHARGE_TICKS) {
                net.synenor.skill.AtomicManager.arm(player);
            }
            return;
        }
        if (currentMode == MODE_ARCANE_ORB) {
            int chargeTicks = getUseDuration(stack, user) - remainingUseTicks;
            if (chargeTicks < 0) return;
            int level; String meter;
            // The levels change at 20 and 45 ticks, the same cut points releaseUsing uses for the
            // orb level. The charge sounds play only on the exact tick a level is reached, so they
            // sound once per hold.
            if (chargeTicks >= 45) { level = 3; meter = chargeMeter(3, 3); if (!world.isClientSide() && user instanceof ServerPlayer player && chargeTicks == 45) { world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.75F, 1.5F); world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 1.8F); } }
            else if (chargeTicks >= 20) { level = 2; meter = chargeMeter(2, 3); if (!world.isClientSide() && user instanceof ServerPlayer player && chargeTicks == 20) world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.55F, 1.2F); }
            else { level = 1; meter = chargeMeter(1, 3); }

            if (!world.isClientSide() && user instanceof ServerPlayer player) {
                if (chargeTicks % 8 == 0) {
                    // The hum plays every 8 ticks, and its pitch rises linearly until full charge,
                    // then holds. At tick 0 the pitch is 1.3, at tick 24 it is about 1.62, and
                    // from tick 45 on it is 1.9.
                    float pitch = 1.3F + Math.min(chargeTicks / 45.0F, 1.0F) * 0.6F;

                    world.playSound(
                            null,
                            player.getX(),
                            player.getY(),
                            player.getZ(),
                            SoundEvents.BEACON_AMBIENT,
                            SoundSource.PLAYERS,
                            0.45F,
                            pitch
                    );
                }
                player.sendOverlayMessage(Component.literal("§dSingularity: " + meter));
            }
            return;
        }
        if (currentMode == MODE_RATIO_COLLAPSE) {
            int chargeTicks = getUseDuration(stack, user) - remainingUseTicks;
            if (chargeTicks < 0) return;
            int level; String meter;
            // The levels change at 22, 44 and 68 ticks. These must match the thresholds in
            // releaseUsing, or the meter would show a different level than the one cast.
            if (chargeTicks >= 68) { level = 4; meter = chargeMeter(4, 4); }
            else if (chargeTicks >= 44) { level = 3; meter = chargeMeter(3, 4); }
            else if (chargeTicks >= 22) { level = 2; meter = chargeMeter(2, 4); }
            else { level = 1; meter = chargeMeter(1, 4); }
            if (!world.isClientSide() && user instanceof ServerPlayer player) {
                ServerLevel sw = (ServerLevel) world;
                // These tick numbers are the first ticks of levels 2, 3 and 4, so each level-up
                // plays its chime exactly once.
                if ((chargeTicks == 22 || chargeTicks == 44 || chargeTicks == 68)) {
                    float pitch = level == 4 ? 1.8F : level == 3 ? 1.4F : 1.1F;
                    world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.65F, pitch);
                    world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.HEAVY_CORE_PLACE, SoundSource.PLAYERS, 0.65F, pitch);
                }
                if (chargeTicks % 2 == 0) { sw.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, player.getX() + (Math.random() - 0.5) * 1.8, player.getY() + 0.1, player.getZ() + (Math.random() - 0.5) * 1.8, 1, 0.0, 0.06 + level * 0.03, 0.0, 0.01); }
                // Previews the drill target. The ray length grows with the level, and fluids are
                // ignored. A block hit targets that block's center. A miss targets a point 70% of
                // the reach along the view, for example 31.5 blocks ahead at level 2.
                double reach = level == 4 ? 85.0 : level == 3 ? 65.0 : level == 2 ? 45.0 : 28.0;
                net.minecraft.world.phys.HitResult hit = player.pick(reach, 0.0F, false);
                net.minecraft.world.phys.Vec3 targetPos = hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && hit instanceof net.minecraft.world.phys.BlockHitResult bHit
                        ? net.minecraft.world.phys.Vec3.atCenterOf(bHit.getBlockPos()) : player.getEyePosition().add(player.getViewVector(1.0F).scale(reach * 0.7));
                if (chargeTicks % 3 == 0) sw.sendParticles(ParticleTypes.ELECTRIC_SPARK, targetPos.x, targetPos.y + 0.5, targetPos.z, 2, 0.4, 0.2, 0.4, 0.05);
                if (chargeTicks % 10 == 0) {
                    // A heavier rumble plays every 10 ticks, and its pitch rises by 0.25 per
                    // level, from 0.95 at level 1 to 1.7 at level 4.
                    float pitch = 0.7F + (level * 0.25F);
                    world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.4F, pitch);
                    world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.HEAVY_CORE_PLACE, SoundSource.PLAYERS, 1.2F, pitch);
                }
                player.sendOverlayMessage(Component.literal("§6Earth Drill: " + meter));
            }
            return;
        }
        if (currentMode == MODE_STONE_CANNON) {
            int chargeTicks = getUseDuration(stack, user) - remainingUseTicks;
            if (chargeTicks < 0) return;
            // StoneCannonManager decides the level. Any level other than 2, 3 or 4 is shown as one
            // filled cell.
            int level = StoneCannonManager.calculateChargeLevel(chargeTicks);
            String meter = switch (level) { case 2 -> chargeMeter(2, 4); case 3 -> chargeMeter(3, 4); case 4 -> chargeMeter(4, 4); default -> chargeMeter(1, 4); };
            if (!world.isClientSide() && user instanceof ServerPlayer player) { StoneCannonManager.tickCharge(player, chargeTicks, level); player.sendOverlayMessage(Component.literal("§6Stone Cannon: " + meter)); }
            return;
        }
        // Supernova needs no release: at 140 ticks the server casts it, starts its cooldown and
        // ends the hold itself.
        if (currentMode != MODE_SUPERNOVA) return;
        int chargeTicks = getUseDuration(stack, user) - remainingUseTicks;
        if (chargeTicks < 0) return;
        if (!world.isClientSide() && user instanceof ServerPlayer player && chargeTicks >= SupernovaSequence.CHARGE_TICKS) {
            SupernovaManager.cast(player);
            SkillCooldowns.start(player, MODE_SUPERNOVA, SyneNorConfig.skillCooldownTicks(MODE_SUPERNOVA, 1));
            player.stopUsingItem();
            player.sendOverlayMessage(Component.literal("§4Released."));
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level world, LivingEntity user, int remainingUseTicks) {
        if (getSkillMode(stack) == MODE_BLUE_RED) { if (user instanceof ServerPlayer player) net.synenor.skill.BlueRedManager.releaseRed(player); return true; }
        if (getSkillMode(stack) == MODE_BLOCK_DOMINION) { if (user instanceof ServerPlayer player) net.synenor.skill.BlockDominionManager.releaseRightClick(player); return true; }
        // Fuga's release is always passed to the manager, but the cooldown starts only if the bow
        // was held at least 200 ticks. A short hold costs nothing.
        if (getSkillMode(stack) == MODE_FUGA) { if (user instanceof ServerPlayer player) { boolean ready = getUseDuration(stack, user) - remainingUseTicks >= FugaSequence.CHARGE_TICKS; net.synenor.skill.FugaManager.releaseCharge(player); if (ready) SkillCooldowns.start(player, MODE_FUGA, SyneNorConfig.skillCooldownTicks(MODE_FUGA, 1)); } return true; }
        // Atomic works the same way, with the 380-tick threshold that onUseTick uses to arm.
        if (getSkillMode(stack) == MODE_ATOMIC) { if (user instanceof ServerPlayer player) { boolean committed = getUseDuration(stack, user) - remainingUseTicks >= AtomicSequence.CHARGE_TICKS; net.synenor.skill.AtomicManager.releaseCharge(player); if (committed) SkillCooldowns.start(player, MODE_ATOMIC, SyneNorConfig.skillCooldownTicks(MODE_ATOMIC, 1)); } return true; }

        if (getSkillMode(stack) == MODE_SUPERNOVA) {
            // The Supernova charge is cancelled first in every case. A release at or past 140
            // ticks, or any release on the client, ends without the fizzle effects, because the
            // cast at 140 was already handled in onUseTick.
            if (user instanceof ServerPlayer player) SupernovaManager.cancelCharge(player);
            int chargeTicks = getUseDuration(stack, user) - remainingUseTicks;

            if (chargeTicks >= SupernovaSequence.CHARGE_TICKS || world.isClientSide()) return true;

            if (user instanceof Player player) {
                world.playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.PLAYERS,
                        2.0F,
                        0.8F
                );
                world.playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.PLAYERS,
                        2.0F,
                        1.2F
                );
                player.sendOverlayMessage(Component.literal("§7§oCancelled."));
            }
            return true;
        }

        if (getSkillMode(stack) == MODE_RATIO_COLLAPSE) {
            // The charge level uses the same 22/44/68 cut points as the meter in onUseTick. For
            // example, releasing after 50 ticks casts level 3, and the cooldown length is looked
            // up for that level.
            if (world.isClientSide() || !(user instanceof ServerPlayer player)) return true;
            int chargeDuration = getUseDuration(stack, user) - remainingUseTicks;
            int level = 1;
            if (chargeDuration >= 68) {
                level = 4;
            } else if (chargeDuration >= 44) {
                level = 3;
            } else if (chargeDuration >= 22) {
                level = 2;
            }
            RatioCollapseManager.cast(player, level);
            SkillCooldowns.start(player, MODE_RATIO_COLLAPSE, SyneNorConfig.skillCooldownTicks(MODE_RATIO_COLLAPSE, level));
            return true;
        }
        if (getSkillMode(stack) == MODE_STONE_CANNON) {
            if (world.isClientSide() || !(user instanceof ServerPlayer player)) return true;
            int chargeDuration = getUseDuration(stack, user) - remainingUseTicks;
            // The manager gets the raw duration, while the cooldown is keyed by the level it
            // computes from that same duration.
            StoneCannonManager.fire(player, chargeDuration);
            SkillCooldowns.start(player, MODE_STONE_CANNON, SyneNorConfig.skillCooldownTicks(MODE_STONE_CANNON, StoneCannonManager.calculateChargeLevel(chargeDuration)));
            return true;
        }
            // Any mode not handled above, including unknown ones, ends here without effect. The
            // rest of the method fires the Singularity orb.
            if (getSkillMode(stack) != MODE_ARCANE_ORB) return true;

            if (!world.isClientSide() && user instanceof Player player) {
                // The cooldown is checked again at release time, so an orb that is already cooling
                // down does not fire.
                if (!SkillCooldowns.ready(player, MODE_ARCANE_ORB)) return true;

                int chargeDuration = getUseDuration(stack, user) - remainingUseTicks;
                int level = 1;

                // Charges of 20 ticks or more give level 2, and 45 or more give level 3, matching
                // the meter thresholds.
                if (chargeDuration >= 45) {
                    level = 3;
                } else if (chargeDuration >= 20) {
                    level = 2;
                }

                Vec3 look = player.getViewVector(1.0F);
                // The orb spawns 2.15 blocks along the view from the eyes and slightly lowered, so
                // it starts clear of the shooter.
                Vec3 spawnPos = player.getEyePosition()
                        .add(look.scale(2.15))
                        .add(0.0, -0.16, 0.0);

                ArcaneOrbEntity orb = new ArcaneOrbEntity(
                        SyneNorMod.ARCANE_ORB_ENTITY_TYPE,
                        world
                );

                orb.setOwner(player);
                orb.setChargeLevel(level);
                orb.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
                // The speed grows with the level: 2.75 at level 1 and 3.45 at level 3, applied
                // along the look vector.
                double speed = 2.4 + level * 0.35;
                orb.setDeltaMovement(look.scale(speed));
                world.addFreshEntity(orb);
                SkillCooldowns.start(player, MODE_ARCANE_ORB, SyneNorConfig.skillCooldownTicks(MODE_ARCANE_ORB, level));
                // The recoil grows with the level. Level 3 is the default, so any higher level
                // gets the largest kick.
                double recoilForce = switch (level) {
                    case 1 -> 0.45;
                    case 2 -> 0.85;
                    default -> 1.35;
                };

                // The push is opposite to the look vector, with the vertical part cut to 40% and a
                // fixed 0.18 lift added. Firing level 3 straight ahead pushes the player back 1.35
                // and lifts them by 0.18.
                player.push(-look.x * recoilForce,
                        -look.y * recoilForce * 0.4 + 0.18,
                        -look.z * recoilForce);
                player.syncVelocity = true;
                ServerLevel sw = (ServerLevel) world;

                sw.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), spawnPos.x, spawnPos.y, spawnPos.z, 2, 0.1, 0.1, 0.1, 0.0);
                sw.sendParticles(ParticleTypes.SONIC_BOOM, spawnPos.x, spawnPos.y, spawnPos.z, 1, 0.0, 0.0, 0.0, 0.0);
                sw.sendParticles(
                        new DustParticleOptions(
                                ARGB.colorFromFloat(1.0F, 0.0F, 0.95F, 1.0F),
                                1.5F
                        ),
                        spawnPos.x,
                        spawnPos.y,
                        spawnPos.z,
                        20,
                        0.3,
                        0.3,
                        0.3,
                        0.2
                );

                world.playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.PLAYERS,
                        0.75F,
                        1.3F
                );
                world.playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.WARDEN_SONIC_BOOM,
                        SoundSource.PLAYERS,
                        0.7F,
                        1.8F
                );
                world.playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS,
                        0.5F,
                        1.6F
                );
            }

            return true;
        }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag type) {
        // A locked stack shows the lock message naming its skill in place of the selection hint.
        int mode = getSkillMode(stack);

        if (WandSkillLock.isLocked(stack)) {
            tooltip.accept(Component.translatable("message.synenor.skill_locked", Component.translatable("skill.synenor." + mode)));
        } else {
            tooltip.accept(Component.literal("§7[Hold V]: §eSelect skill"));
        }

        // Adds a one-line usage hint for the current mode. Sword Rain and unknown modes add
        // nothing.
        switch (mode) {
            case MODE_ARCANE_ORB -> tooltip.accept(Component.literal("§a§dSingularity §7(Hold to charge)"));
            case MODE_RATIO_COLLAPSE -> tooltip.accept(Component.literal("§a§6Earth Drill §7(Hold to charge)"));
            case MODE_SUPERNOVA -> tooltip.accept(Component.literal("§a§cSupernova §7(Hold to charge)"));
            case MODE_STONE_CANNON -> tooltip.accept(Component.literal("§a§6Stone Cannon §7(Hold to charge)"));
            case MODE_SPATIAL_PATH -> tooltip.accept(Component.literal("§a§bSpatial Path §7(Toggle)"));
            case MODE_ATOMIC -> tooltip.accept(Component.literal("§dI am Atomic §7(Hold through ATOMIC - Release to detonate)"));
            case MODE_FUGA -> tooltip.accept(Component.literal("§6Fuga §7(Hold to form a bow - Aim and release)"));
            case MODE_SILENT_GATE -> tooltip.accept(Component.literal("§f§bSilent Gate §7(Click to summon - Click again to command)"));
            case MODE_BLUE_RED -> tooltip.accept(Component.literal("§5Purple §7(Hold left: §9Blue§7 - Hold right: §cRed§7)"));
            case MODE_BLOCK_DOMINION -> tooltip.accept(Component.literal("§eBlock Dominion §7(Shift+LMB: Mode - LMB: Lift - RMB: Fire)"));
        }

        super.appendHoverText(stack, context, display, tooltip, type);
    }
}
