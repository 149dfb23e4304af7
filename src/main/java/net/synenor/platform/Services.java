package net.synenor.platform;

import java.util.ServiceLoader;

/**
 * Finds the loader's implementation of each platform service. The running loader's module lists
 * its implementation under META-INF/services, and the first one found is handed on.
 */
public final class Services {
    public static final INetworkHelper NETWORK = load(INetworkHelper.class);

    private Services() {
    }

    public static <T> T load(Class<T> service) {
        return ServiceLoader.load(service, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + service.getName() + " implementation for this loader"));
    }
}
