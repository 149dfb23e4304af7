package net.synenor.platform;

import java.util.ServiceLoader;

/**
 * Finds the running loader's implementation of each platform service. Every loader's implementation
 * is listed under META-INF/services, each in its loader's package; NeoForge's is taken where FML
 * started the game (it has a side), Fabric's elsewhere.
 */
public final class Services {
    public static final INetworkHelper NETWORK = load(INetworkHelper.class);

    private Services() {
    }

    public static <T> T load(Class<T> service) {
        String loader = neoForgeRuns() ? ".neoforge." : ".fabric.";
        return ServiceLoader.load(service).stream().filter(p -> p.type().getName().contains(loader)).findFirst()
                .map(ServiceLoader.Provider::get)
                .orElseThrow(() -> new IllegalStateException("No " + service.getName() + " implementation for this loader"));
    }

    private static boolean neoForgeRuns() {
        try {
            return net.neoforged.fml.loading.FMLLoader.getDist() != null;
        } catch (LinkageError noFml) {
            return false;
        }
    }
}
