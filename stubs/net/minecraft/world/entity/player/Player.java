/* Stand-in for Minecraft's Player (cannot be had here): a living entity with an inventory, abilities, a game mode and overlay messages. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends LivingEntity {
    /** The game modes the stand-in knows. */
    public enum Mode { SURVIVAL, CREATIVE, SPECTATOR }

    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private Mode mode = Mode.SURVIVAL;
    private boolean shiftKeyDown, sprinting, swimming;
    private float exhaustion;
    /** The overlay and chat messages this player was shown, oldest first. */
    public final List<Component> shownMessages = new ArrayList<>();

    public Player(Level level) {
        this(EntityTypes.PLAYER, level);
    }

    protected Player(EntityType<? extends Player> type, Level level) {
        super(type, level);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        abilities.instabuild = mode == Mode.CREATIVE;
        abilities.mayfly = mode != Mode.SURVIVAL;
        abilities.invulnerable = mode != Mode.SURVIVAL;
        if (mode == Mode.SURVIVAL) abilities.flying = false;
    }
    public boolean isCreative() { return mode == Mode.CREATIVE; }
    @Override public boolean isSpectator() { return mode == Mode.SPECTATOR; }
    /**
     * This stub fixes the eyes at the standing height, while Minecraft's player eyes sit lower
     * when crouching, swimming or gliding.
     */
    @Override public float getEyeHeight() { return 1.62f; }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    @Override public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }
    @Override protected void setMainHandItem(ItemStack stack) { inventory.setItem(inventory.getSelectedSlot(), stack); }

    public void sendOverlayMessage(Component message) { shownMessages.add(message); }
    public void displayClientMessage(Component message, boolean overlay) { shownMessages.add(message); }

    @Override public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean b) { swimming = b; }
    public void updateSwimming() { swimming = swimming && sprinting; }
    public void causeFoodExhaustion(float amount) { exhaustion += amount; }

    /**
     * A sneaking player on the ground who does not fly keeps from walking off an edge: each horizontal
     * part of the move is cut by 0.05 steps until ground stays under the box (within 0.6 below it).
     */
    @Override protected Vec3 maybeBackOffFromEdge(Vec3 movement, MoverType mover) {
        if (abilities.flying || movement.y > 0 || !isShiftKeyDown() || !onGround()) return movement;
        double x = movement.x, z = movement.z;
        while (x != 0 && !level().collidesWithBlocks(getBoundingBox().move(x, -0.6, 0))) x = Math.abs(x) < 0.05 ? 0 : x - Math.signum(x) * 0.05;
        while (z != 0 && !level().collidesWithBlocks(getBoundingBox().move(0, -0.6, z))) z = Math.abs(z) < 0.05 ? 0 : z - Math.signum(z) * 0.05;
        while (x != 0 && z != 0 && !level().collidesWithBlocks(getBoundingBox().move(x, -0.6, z))) {
            x = Math.abs(x) < 0.05 ? 0 : x - Math.signum(x) * 0.05;
            z = Math.abs(z) < 0.05 ? 0 : z - Math.signum(z) * 0.05;
        }
        return new Vec3(x, movement.y, z);
    }
    public float getViewXRot(float partialTick) { return getXRot(); }
    public float getViewYRot(float partialTick) { return getYRot(); }
    public void swing(InteractionHand hand) {}
    public void swing(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean updateSelf) {}
    /**
     * In this stub any airborne player starts gliding, whereas Minecraft also needs a usable
     * glider item such as an elytra and no levitation or water.
     */
    public boolean tryToStartFallFlying() {
        if (onGround() || isFallFlying()) return false;
        startFallFlying();
        return true;
    }
    public void startFallFlying() { setFallFlying(true); }
    public void stopFallFlying() { setFallFlying(false); }
    /**
     * This stub blocks every source while the player is invulnerable, whereas in Minecraft damage
     * such as the void or the kill command still reaches a creative player.
     */
    @Override protected boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) { return abilities.invulnerable; }
}
