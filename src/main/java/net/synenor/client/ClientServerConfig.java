/*
 * Holds the server config received from the sync packet, together with the edit permission and a
 * change counter. receive replaces all of these only when the JSON parses, and reset undoes them
 * on leaving. workingCopy gives editors a copy to change without touching either the cache or the
 * live SERVER.
 */
package net.synenor.client;

import net.synenor.config.SyneNorConfig;
import net.synenor.network.ServerConfigSyncPayload;

/**
 * Client-side cache of the synced SERVER config snapshot. {@link #receive} also points
 * {@code SyneNorConfig.SERVER} at a copy of the server's values so renderers use them while
 * connected; {@link #reset} reloads the local config on leave. The cache is updated only by the
 * sync packet.
 */
public final class ClientServerConfig {
    private static boolean synced;
    /** Whether the server lets this client edit the config. */
    private static boolean canEdit;
    private static SyneNorConfig.Server snapshot = new SyneNorConfig.Server();
    /** Bumped on every change; screens use it to invalidate cached lookups cheaply. */
    private static int revision;

    private ClientServerConfig() {
    }

    public static void receive(ServerConfigSyncPayload payload) {
        if (payload == null) {
            return;
        }
        SyneNorConfig.Server parsed = SyneNorConfig.parseServerFromSync(payload.json());
        // An unparseable payload is ignored, and the previous snapshot and SERVER stay as they
        // were.
        if (parsed == null) {
            return;
        }
        synced = true;
        canEdit = payload.canEdit();
        snapshot = parsed;
        revision++;
        // Renderers read SERVER; point it at the connected server's values (see class doc).
        SyneNorConfig.SERVER = SyneNorConfig.copyServer(snapshot);
    }

    /**
     * Disconnect: forget the cache and reload SERVER from the local config, replacing the values
     * the sync set. No-op (no revision bump) when nothing was ever synced.
     */
    public static void reset() {
        // The reset runs when either flag is set, so a permission without a sync still causes a
        // reload.
        if (!synced && !canEdit) {
            return;
        }
        synced = false;
        canEdit = false;
        snapshot = new SyneNorConfig.Server();
        revision++;
        SyneNorConfig.reloadServer();
    }

    public static boolean isSynced() {
        return synced;
    }

    public static boolean canEdit() {
        return canEdit;
    }

    public static SyneNorConfig.Server snapshot() {
        return snapshot;
    }

    public static int revision() {
        return revision;
    }

    /** Editor baseline copy: the last-synced values, or a copy of the live values when nothing
     * has been synced. */
    public static SyneNorConfig.Server workingCopy() {
        // Always returns a copy, so editing it changes neither the snapshot nor the live SERVER.
        return SyneNorConfig.copyServer(synced ? snapshot : SyneNorConfig.SERVER);
    }
}
