package net.synenor.platform;

import java.util.ServiceLoader;

/**
 * Finds the loader's implementation of each platform service. Each loader's implementation is
 * listed under META-INF/services; the loader that runs the game loads only its own, and the first
 * one found is handed on.
 */
public final class Services {
    public static final INetworkHelper NETWORK = load(INetworkHelper.class);

    private Services() {
    }

    public static <T> T load(Class<T> service) {
        return ServiceLoader.load(service).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + service.getName() + " implementation for this loader"));
    }
}
