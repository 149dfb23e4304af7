/*
 * Holds a process-wide registry of addon config providers and defines the Builder that each
 * provider fills with sections and widgets. Providers are keyed by their id. register drops any
 * entry with the same id before appending, so at most one provider per id exists and a replacement
 * moves to the end of the order. Readers get an immutable snapshot from providers(), while writers
 * serialize on the class lock. canEditServerConfig() computes the kind of flag that build and
 * onReset receive.
 */
package net.synenor.api.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.synenor.client.ClientServerConfig;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Optional hook for addons that want their settings to show up in the
 * configuration screen. Each registered {@link AddonConfigProvider} contributes
 * its own section.
 */
public final class SyneNorConfigApi {

    /** Declarative widget builder handed to an {@link AddonConfigProvider}. */
    public interface Builder {
        Builder section(Component title);

        /**
         * The shorter toggle, intSlider, floatSlider, cycle and action overloads below all
         * delegate to their full forms with restart set to false.
         */
        Builder toggle(Component label, BooleanSupplier get, Consumer<Boolean> set,
                       boolean serverConfig, boolean restart);

        default Builder toggle(Component label, BooleanSupplier get, Consumer<Boolean> set,
                               boolean serverConfig) {
            return toggle(label, get, set, serverConfig, false);
        }

        Builder intSlider(Component label, int value, int min, int max, int step,
                          IntConsumer set, boolean serverConfig, boolean restart);

        default Builder intSlider(Component label, int value, int min, int max, int step,
                                  IntConsumer set, boolean serverConfig) {
            return intSlider(label, value, min, max, step, set, serverConfig, false);
        }

        Builder floatSlider(Component label, float value, float min, float max, float step,
                            String suffix, Consumer<Float> set, boolean serverConfig, boolean restart);

        default Builder floatSlider(Component label, float value, float min, float max, float step,
                                    String suffix, Consumer<Float> set, boolean serverConfig) {
            return floatSlider(label, value, min, max, step, suffix, set, serverConfig, false);
        }

        <T> Builder cycle(Component label, List<T> options, Supplier<T> get, Consumer<T> set,
                          Function<T, Component> formatter, boolean serverConfig, boolean restart);

        default <T> Builder cycle(Component label, List<T> options, Supplier<T> get, Consumer<T> set,
                                  Function<T, Component> formatter, boolean serverConfig) {
            return cycle(label, options, get, set, formatter, serverConfig, false);
        }

        Builder subScreen(Component label, Function<Screen, Screen> screenFactory, boolean serverConfig);

        /**
         * Unlike the other short overloads, which default only restart, this one fills in
         * serverConfig as true.
         */
        default Builder subScreen(Component label, Function<Screen, Screen> screenFactory) {
            return subScreen(label, screenFactory, true);
        }

        Builder action(Component label, Runnable onPress, boolean serverConfig, boolean restart);

        default Builder action(Component label, Runnable onPress, boolean serverConfig) {
            return action(label, onPress, serverConfig, false);
        }
    }

    /** Contributes a config section to the configuration screen. */
    public interface AddonConfigProvider {
        /** Stable id, used to remove/replace a provider. */
        String id();

        /**
         * register ignores a provider whose title() returns null, just as it does for a null or
         * blank id.
         */
        Component title();

        /**
         * Populate the widget grid. {@code canEditServerConfig} tells whether
         * server-side options may currently be edited.
         */
        void build(Builder builder, boolean canEditServerConfig);

        /** Called when the config is saved. */
        default void onSave() {}

        /** Called when the config is reset. */
        default void onReset(boolean canEditServerConfig) {}
    }

    /**
     * Copy-on-write lets providers() and hasProviders() read without locking while register and
     * unregister replace the backing array. The synchronized writers keep the remove-then-add of a
     * replacement from interleaving with another write.
     */
    private static final CopyOnWriteArrayList<AddonConfigProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private SyneNorConfigApi() {}

    /** Register a provider. Replaces any existing provider with the same id. */
    public static synchronized void register(AddonConfigProvider provider) {
        if (provider == null) return;
        String id = provider.id();
        // Invalid providers are dropped silently rather than throwing, so callers get no signal
        // that registration failed.
        if (id == null || id.isBlank() || provider.title() == null) return;
        // Any earlier provider with an equal id is removed first; for example, registering ids a,
        // b, then a again leaves the order b, a.
        PROVIDERS.removeIf(p -> id.equals(p.id()));
        PROVIDERS.add(provider);
    }

    /** Remove a provider previously registered under {@code id}. */
    public static synchronized boolean unregister(String id) {
        if (id == null || id.isBlank()) return false;
        // Returns true only if at least one provider with that id was present and removed.
        return PROVIDERS.removeIf(p -> id.equals(p.id()));
    }

    public static List<AddonConfigProvider> providers() {
        // This is a snapshot that cannot be modified, and later registrations do not appear in it.
        // Its elements are never null because register rejects null.
        return List.copyOf(PROVIDERS);
    }

    public static boolean hasProviders() {
        return !PROVIDERS.isEmpty();
    }

    /** Whether the player may edit the (possibly server-synced) config right now. */
    public static boolean canEditServerConfig() {
        // While ClientServerConfig reports no sync, editing is always allowed; once synced, the
        // answer comes from ClientServerConfig.canEdit().
        return !ClientServerConfig.isSynced() || ClientServerConfig.canEdit();
    }
}
