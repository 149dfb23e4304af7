/*
 * Exercises the client API with a connected client. It covers cast state derived from held wands
 * and item use, the ordered chain of pose suppressors, the provider registry keyed by id, and the
 * defaults the config builder's short forms pass on. Suppressors and provider ids a test adds are
 * tracked in lists so cleanUp can remove them and disconnect the client, leaving no entry or
 * connection for the next test.
 */
package net.synenor.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.synenor.api.SyneNorSkill;
import net.synenor.api.client.SyneNorClientApi.CastPose;
import net.synenor.api.client.SyneNorClientApi.EntityCastState;
import net.synenor.api.client.SyneNorClientApi.PoseSuppressionPredicate;
import net.synenor.item.SyneNorItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientApiTest {
    /**
     * WAND is a SyneNorItem whose stacks carry a skill mode; STICK is a plain item, used when the
     * player is using something that is not a wand.
     */
    private static final Item WAND = new SyneNorItem(new Item.Properties());
    private static final Item STICK = new Item(new Item.Properties());

    private final Minecraft mc = Minecraft.getInstance();
    private final List<String> asked = new ArrayList<>();
    private final List<PoseSuppressionPredicate> registered = new ArrayList<>();
    private final List<String> providerIds = List.of("test_a", "test_b");
    private ClientLevel level;
    private LocalPlayer player;

    @BeforeEach
    void connect() {
        level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
        player = new LocalPlayer(level);
        mc.connect(level, player);
    }

    @AfterEach
    void cleanUp() {
        registered.forEach(SyneNorClientApi::unregisterPoseSuppressor);
        providerIds.forEach(SyneNorConfigApi::unregister);
        mc.disconnect();
    }

    /**
     * The stored mode picks the skill the cast state reports: in the first test mode 6 gives FUGA
     * and mode 5 gives ATOMIC.
     */
    private static ItemStack wand(int mode) {
        ItemStack stack = new ItemStack(WAND);
        SyneNorItem.setSkillMode(stack, mode);
        return stack;
    }

    /**
     * The predicate logs its name and the pose it was given, then returns a fixed answer, so the
     * asked list shows which predicates ran, in what order and for which pose.
     */
    private PoseSuppressionPredicate suppressor(String name, boolean answer) {
        PoseSuppressionPredicate p = (entity, state) -> {
            asked.add(name + ":" + state.pose());
            return answer;
        };
        registered.add(p);
        return p;
    }

    @Test
    void castStateFallsBackToTheHeldWandAndItsUse() {
        assertSame(EntityCastState.IDLE, SyneNorClientApi.getEntityCastState(null, 0f));
        assertSame(EntityCastState.IDLE, SyneNorClientApi.getEntityCastState(player, 0f), "no wand");
        assertFalse(SyneNorClientApi.isThirdPersonAimActive());

        // With only an off-hand wand, the state carries that wand's skill and HOLDING_WAND, with
        // zeros and false flags; the 0.5 partial adds nothing while no item is in use.
        player.setItemInHand(InteractionHand.OFF_HAND, wand(6));
        assertEquals(new EntityCastState(SyneNorSkill.FUGA, CastPose.HOLDING_WAND, 0, 0f, false, false),
                SyneNorClientApi.getEntityCastState(player, 0.5f), "the off hand counts");
        assertTrue(SyneNorClientApi.isThirdPersonAimActive());

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(STICK));
        // Using a non-wand item in the main hand keeps the off-hand wand's HOLDING_WAND pose
        // instead of a charging one.
        player.startUsingItem(InteractionHand.MAIN_HAND);
        assertEquals(CastPose.HOLDING_WAND, SyneNorClientApi.getEntityCastState(player, 0f).pose(),
                "using another item is not charging");
        player.stopUsingItem();

        player.setItemInHand(InteractionHand.MAIN_HAND, wand(5));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        // After 12 level ticks of use, the 0.5 partial gives the expected 12.5, and the main-hand
        // ATOMIC wand wins over the off-hand FUGA one.
        for (int i = 0; i < 12; i++) level.tick();
        assertEquals(new EntityCastState(SyneNorSkill.ATOMIC, CastPose.CHARGING_GENERIC, 1, 12.5f, true, false),
                SyneNorClientApi.getLocalPlayerCastState(0.5f), "the main hand wins; use ticks plus partial");

        player.setHealth(0);
        assertSame(EntityCastState.IDLE, SyneNorClientApi.getEntityCastState(player, 0f), "dead");
        mc.disconnect();
        assertSame(EntityCastState.IDLE, SyneNorClientApi.getLocalPlayerCastState(0f), "no player");
        assertFalse(SyneNorClientApi.isThirdPersonAimActive());
    }

    @Test
    void poseSuppressorsAreAskedOnceEachInOrderUntilOneSaysYes() {
        player.setItemInHand(InteractionHand.MAIN_HAND, wand(1));
        assertFalse(SyneNorClientApi.shouldSuppressVanillaPose(player), "none registered");
        PoseSuppressionPredicate no = suppressor("no", false), yes = suppressor("yes", true);
        // no is registered twice and null once; the expected log shows no asked once, null
        // skipped, and late never reached because yes answers true before it.
        SyneNorClientApi.registerPoseSuppressor(no);
        SyneNorClientApi.registerPoseSuppressor(no);
        SyneNorClientApi.registerPoseSuppressor(null);
        SyneNorClientApi.registerPoseSuppressor(yes);
        SyneNorClientApi.registerPoseSuppressor(suppressor("late", true));

        assertTrue(SyneNorClientApi.shouldSuppressVanillaPose(player));
        assertEquals(List.of("no:HOLDING_WAND", "yes:HOLDING_WAND"), asked, "a duplicate is kept once; the first yes wins");

        asked.clear();
        // A null entity, a negative id, an unknown id and a non-living display entity all answer
        // false before any predicate runs, so asked stays empty.
        assertFalse(SyneNorClientApi.shouldSuppressVanillaPose(null));
        assertFalse(SyneNorClientApi.shouldSuppressVanillaPoseById(-1));
        assertFalse(SyneNorClientApi.shouldSuppressVanillaPoseById(player.getId() + 1000), "unknown id");
        Display.BlockDisplay display = EntityTypes.BLOCK_DISPLAY.create(level);
        level.addFreshEntity(display);
        assertFalse(SyneNorClientApi.shouldSuppressVanillaPoseById(display.getId()), "not living");
        assertEquals(List.of(), asked, "none of these reach a predicate");
        assertTrue(SyneNorClientApi.shouldSuppressVanillaPoseById(player.getId()));

        SyneNorClientApi.unregisterPoseSuppressor(yes);
        asked.clear();
        assertTrue(SyneNorClientApi.shouldSuppressVanillaPose(player));
        assertEquals(List.of("no:HOLDING_WAND", "late:HOLDING_WAND"), asked);
    }

    private record Provider(String id, Component title) implements SyneNorConfigApi.AddonConfigProvider {
        @Override public void build(SyneNorConfigApi.Builder builder, boolean canEditServerConfig) {}
    }

    @Test
    void providersAreKeyedByIdAndAReplacementMovesToTheEnd() {
        // Providers may already exist before this test, so sizes and positions are checked
        // relative to before and counted from the end of the list.
        List<SyneNorConfigApi.AddonConfigProvider> before = SyneNorConfigApi.providers();
        Provider a = new Provider("test_a", Component.literal("A")), b = new Provider("test_b", Component.literal("B"));
        Provider a2 = new Provider("test_a", Component.literal("A2"));
        SyneNorConfigApi.register(a);
        SyneNorConfigApi.register(b);
        List<SyneNorConfigApi.AddonConfigProvider> snapshot = SyneNorConfigApi.providers();
        // a2 shares a's id and replaces it at the end. The next four, with a null provider, a null
        // id, a null title and a blank id, are all dropped, so b keeps its place.
        SyneNorConfigApi.register(a2);
        SyneNorConfigApi.register(null);
        SyneNorConfigApi.register(new Provider(null, Component.literal("x")));
        SyneNorConfigApi.register(new Provider("test_b", null));
        SyneNorConfigApi.register(new Provider(" ", Component.literal("x")));

        List<SyneNorConfigApi.AddonConfigProvider> now = SyneNorConfigApi.providers();
        assertEquals(before.size() + 2, now.size(), "invalid providers are dropped");
        assertSame(b, now.get(now.size() - 2));
        assertSame(a2, now.get(now.size() - 1), "the replacement goes last");
        assertTrue(SyneNorConfigApi.hasProviders());
        // The earlier snapshot still shows a in its old slot and rejects add, so providers()
        // returns a fixed, unmodifiable list.
        assertSame(a, snapshot.get(snapshot.size() - 2), "a snapshot does not follow later changes");
        assertThrows(UnsupportedOperationException.class, () -> snapshot.add(a));

        // unregister is true only when the id was registered; a second removal, a blank id and
        // null all return false.
        assertTrue(SyneNorConfigApi.unregister("test_a"));
        assertFalse(SyneNorConfigApi.unregister("test_a"));
        assertFalse(SyneNorConfigApi.unregister(" "));
        assertFalse(SyneNorConfigApi.unregister(null));
        assertTrue(SyneNorConfigApi.unregister("test_b"));
        assertEquals(before, SyneNorConfigApi.providers());
        assertEquals(!before.isEmpty(), SyneNorConfigApi.hasProviders());
    }

    @Test
    void builderShortFormsDefaultRestartOffAndSubScreensToServerConfig() {
        List<String> calls = new ArrayList<>();
        // Runs the Builder's default methods for real and logs each abstract call by name with its
        // last arguments. For subScreen the last argument is read as the server flag; for the
        // others the last two are read as server and restart.
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            int n = args.length;
            calls.add(method.getName() + (method.getName().equals("subScreen") ? " server=" + args[n - 1]
                    : " server=" + args[n - 2] + " restart=" + args[n - 1]));
            return proxy;
        };
        SyneNorConfigApi.Builder builder = (SyneNorConfigApi.Builder) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SyneNorConfigApi.Builder.class}, handler);
        Component label = Component.literal("x");
        // Each short form gets one boolean, which the log shows as the server flag. Restart comes
        // through as false, and subScreen, given no flag, arrives with server true.
        builder.toggle(label, () -> true, v -> {}, true)
                .intSlider(label, 1, 0, 2, 1, v -> {}, false)
                .floatSlider(label, 1f, 0f, 2f, 0.5f, "%", v -> {}, true)
                .cycle(label, List.of(1, 2), () -> 1, v -> {}, v -> label, false)
                .action(label, () -> {}, true)
                .subScreen(label, screen -> screen);
        assertEquals(List.of("toggle server=true restart=false", "intSlider server=false restart=false",
                "floatSlider server=true restart=false", "cycle server=false restart=false",
                "action server=true restart=false", "subScreen server=true"), calls);
    }
}
