/*
 * Tests how a wand's skill mode is stored in the item's custom data and when it may change. A lock
 * pins the mode, so setSkillMode and selectSkill leave it alone until unlock. selectSkill also
 * refuses out-of-range modes, modes the server config disables, and items that are not wands.
 * stampDisabled records a mask of disabled modes and moves unlocked wands off those modes. Each
 * test gets a fresh server and a joined player from the BeforeEach method, and the AfterEach
 * method puts the static server config reference back.
 */
package net.synenor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.ConsoleServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.synenor.SyneNorMod;
import net.synenor.config.SyneNorConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class WandSkillLockTest {
    @TempDir
    Path dir;

    private ConsoleServer host;
    private ServerPlayer player;
    /**
     * Holds the static server config reference from before the test; stop writes it back into
     * SyneNorConfig.SERVER.
     */
    private SyneNorConfig.Server savedConfig;

    @BeforeEach
    void start() {
        savedConfig = SyneNorConfig.SERVER;
        host = ConsoleServer.startFabric(dir, new PrintStream(OutputStream.nullOutputStream()));
        player = host.join("Wielder", 4);
    }

    @AfterEach
    void stop() {
        host.run("stop");
        SyneNorConfig.SERVER = savedConfig;
    }

    private static ItemStack wand() {
        return new ItemStack(SyneNorMod.GOD_WAND_ITEM);
    }

    /**
     * Replaces all custom data with a tag that holds only this one int, so a test can plant raw
     * values that the setters would refuse, such as mode 42.
     */
    private static ItemStack withData(ItemStack stack, String key, int value) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(key, value);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Clears shown messages after the setup, so messages() returns only the replies to what the
     * test does next.
     */
    private ItemStack held(int mode) {
        ItemStack stack = wand();
        SyneNorItem.setSkillMode(stack, mode);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.shownMessages.clear();
        return stack;
    }

    private List<String> messages() {
        // Copies the text before clearing, so the next call sees only messages that arrived after
        // this one.
        List<String> out = new ArrayList<>(player.shownMessages.stream().map(Component::getString).toList());
        player.shownMessages.clear();
        return out;
    }

    @Test
    void aLockPinsTheModeUntilUnlocked() {
        ItemStack stack = wand();
        assertFalse(WandSkillLock.isLocked(stack));
        WandSkillLock.lock(stack, 7);
        assertTrue(WandSkillLock.isLocked(stack));
        assertEquals(7, SyneNorItem.getSkillMode(stack));
        SyneNorItem.setSkillMode(stack, 3);
        // While locked, the lock's mode is what getSkillMode reports; the setSkillMode call does
        // not change it.
        assertEquals(7, SyneNorItem.getSkillMode(stack), "a locked wand ignores mode changes");
        WandSkillLock.lock(stack, 2);
        assertEquals(2, SyneNorItem.getSkillMode(stack), "locking again replaces the old lock");
        WandSkillLock.unlock(stack);
        assertFalse(WandSkillLock.isLocked(stack));
        SyneNorItem.setSkillMode(stack, 4);
        assertEquals(4, SyneNorItem.getSkillMode(stack));
        // Presence of the key is the lock, whatever its value.
        assertTrue(WandSkillLock.isLocked(withData(wand(), "SyneNorLocked", 0)));
    }

    @ParameterizedTest(name = "mode {0}")
    @ValueSource(ints = {-1, 11})
    void lockRefusesUnknownModesAndNonWands(int mode) {
        ItemStack stack = wand();
        SyneNorItem.setSkillMode(stack, 5);
        assertThrows(IllegalArgumentException.class, () -> WandSkillLock.lock(stack, mode));
        assertFalse(WandSkillLock.isLocked(stack));
        assertEquals(5, SyneNorItem.getSkillMode(stack));
        // A plain new Item is not the wand, so lock throws even for the valid mode 0.
        ItemStack stick = new ItemStack(new Item(new Item.Properties()));
        assertThrows(IllegalArgumentException.class, () -> WandSkillLock.lock(stick, 0));
        assertFalse(WandSkillLock.isLocked(stick));
    }

    @Test
    void storedModesReadBackWithoutRangeChecksAndWritesKeepOtherData() {
        assertEquals(0, SyneNorItem.getSkillMode(wand()), "no custom data");
        assertEquals(0, SyneNorItem.getSkillMode(withData(wand(), "Other", 9)), "no mode key");
        // A stored 42 is returned as it is, so anything that reads the mode must not assume it is
        // in range.
        assertEquals(42, SyneNorItem.getSkillMode(withData(wand(), "SyneNorMode", 42)), "not range-checked on read");

        ItemStack stack = withData(wand(), "Other", 9);
        // TOTAL_MODES - 1 is the last valid mode and is written. The next two calls, at
        // TOTAL_MODES and at -1, are ignored, so that mode stays.
        SyneNorItem.setSkillMode(stack, SyneNorItem.TOTAL_MODES - 1);
        SyneNorItem.setSkillMode(stack, SyneNorItem.TOTAL_MODES);
        SyneNorItem.setSkillMode(stack, -1);
        assertEquals(SyneNorItem.TOTAL_MODES - 1, SyneNorItem.getSkillMode(stack));
        // Writing the mode keeps the unrelated Other key, so the setter merges into the existing
        // tag instead of replacing it.
        assertEquals(9, stack.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("Other", -1));
    }

    @Test
    void selectSkillIsRefusedWhenOutOfRangeLockedDisabledOrNotAWand() {
        // Disables fuga in the server config, so selecting it becomes the third refused case in
        // the loop below.
        SyneNorConfig.SERVER.disabledSkills.add("fuga");
        ItemStack stack = held(3);
        // Three refusals: one below the range, one just past it, and one disabled mode that is in
        // range.
        for (int mode : new int[]{-1, SyneNorItem.TOTAL_MODES, SyneNorItem.MODE_FUGA}) {
            SyneNorItem.selectSkill(player, InteractionHand.MAIN_HAND, mode);
            assertEquals(3, SyneNorItem.getSkillMode(stack), "mode " + mode);
        }
        WandSkillLock.lock(stack, 2);
        SyneNorItem.selectSkill(player, InteractionHand.MAIN_HAND, 5);
        assertEquals(2, SyneNorItem.getSkillMode(stack), "locked");
        // Every refusal so far was silent; the player got no message.
        assertEquals(List.of(), messages());

        ItemStack stick = new ItemStack(new Item(new Item.Properties()));
        player.setItemInHand(InteractionHand.MAIN_HAND, stick);
        SyneNorItem.selectSkill(player, InteractionHand.MAIN_HAND, 5);
        // The wand check comes before any write, so the stick never gets custom data.
        assertNull(stick.get(DataComponents.CUSTOM_DATA));

        // The client has no server config: only the server refuses a disabled skill.
        Player client = new Player(new Level(Level.OVERWORLD, DimensionType.OVERWORLD, true));
        ItemStack clientWand = wand();
        client.setItemInHand(InteractionHand.MAIN_HAND, clientWand);
        SyneNorItem.selectSkill(client, InteractionHand.MAIN_HAND, SyneNorItem.MODE_FUGA);
        assertEquals(SyneNorItem.MODE_FUGA, SyneNorItem.getSkillMode(clientWand));
    }

    @Test
    void anAcceptedSelectionWritesTheModeEndsTheHoldAndNamesTheSkill() {
        ItemStack stack = held(0);
        // Starts a use hold under mode 0, so the selection below must end it.
        player.startUsingItem(InteractionHand.MAIN_HAND);
        SyneNorItem.selectSkill(player, InteractionHand.MAIN_HAND, SyneNorItem.MODE_ATOMIC);
        assertEquals(SyneNorItem.MODE_ATOMIC, SyneNorItem.getSkillMode(stack));
        assertFalse(player.isUsingItem(), "a hold under the old mode is ended");
        // The leading §d is a Minecraft formatting code that getString keeps in the text.
        assertEquals(List.of("§dI am Atomic"), messages());

        ItemStack offhand = wand();
        player.setItemInHand(InteractionHand.OFF_HAND, offhand);
        SyneNorItem.selectSkill(player, InteractionHand.OFF_HAND, SyneNorItem.MODE_SWORD_RAIN);
        assertEquals(SyneNorItem.MODE_SWORD_RAIN, SyneNorItem.getSkillMode(offhand));
        assertEquals(SyneNorItem.MODE_ATOMIC, SyneNorItem.getSkillMode(stack), "only the named hand changes");
    }

    @Test
    void stampingTheDisabledMaskMovesOnlyUnlockedWandsOffDisabledModes() {
        // The worked example: mask 0b101 disables modes 0 and 2; a wand on 2 moves to 1.
        ItemStack unlocked = wand();
        SyneNorItem.setSkillMode(unlocked, 2);
        WandSkillLock.stampDisabled(unlocked, 0b101);
        assertEquals(1, SyneNorItem.getSkillMode(unlocked));
        assertEquals(0b101, WandSkillLock.disabledMask(unlocked));

        ItemStack locked = wand();
        WandSkillLock.lock(locked, 2);
        WandSkillLock.stampDisabled(locked, 0b101);
        assertEquals(2, SyneNorItem.getSkillMode(locked));

        ItemStack everything = wand();
        SyneNorItem.setSkillMode(everything, 4);
        // (1 << 11) - 1 is 2047, bits 0 to 10 set, so every mode lock accepts is disabled and
        // there is nothing to move to.
        WandSkillLock.stampDisabled(everything, (1 << 11) - 1);
        assertEquals(4, SyneNorItem.getSkillMode(everything), "with every mode disabled the mode stays");

        // A zero mask removes the SyneNorDisabled key instead of storing 0, which the next check
        // confirms.
        WandSkillLock.stampDisabled(unlocked, 0);
        assertEquals(0, WandSkillLock.disabledMask(unlocked));
        assertFalse(unlocked.get(DataComponents.CUSTOM_DATA).copyTag().contains("SyneNorDisabled"));

        // stampHeld applies the configured mask to both hands of players in the level.
        SyneNorConfig.SERVER.disabledSkills.add("spatial_path");
        ItemStack main = held(0);
        ItemStack off = wand();
        player.setItemInHand(InteractionHand.OFF_HAND, off);
        WandSkillLock.stampHeld(player.level());
        assertEquals(1, SyneNorItem.getSkillMode(main));
        assertEquals(1, SyneNorItem.getSkillMode(off));
        assertEquals(1, WandSkillLock.disabledMask(off));
    }
}
