package net.synenor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.synenor.SyneNorMod;

public final class SyneNorConfig {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    public static Client CLIENT = new Client();
    public static Server SERVER = new Server();

    public static final class Client {
        public boolean postEffects = true;
        public boolean impactFrames = true;
        public boolean cameraFov = true;
        public boolean skyBlackout = true;
        public boolean targetMarker = true;
        public float cameraShake = 1.0f, bloomStrength = 0.85f;
        public int bloomDownsample = 4;

        public void validate() {
            cameraShake = finiteClamp(cameraShake, 0.0f, 1.0f, 1.0f);
            bloomStrength = finiteClamp(bloomStrength, 0.0f, 1.5f, 0.85f);
            bloomDownsample = Math.clamp(bloomDownsample, 2, 8);
        }
    }

    public static final class Server {
        public float cooldownMultiplier = 1.0f;
        public int supernovaTerrainRadius = 120, supernovaMaxDisplays = 1800;

        public void validate() {
            cooldownMultiplier = finiteClamp(cooldownMultiplier, 0.1f, 10.0f, 1.0f);
            supernovaTerrainRadius = Math.clamp(supernovaTerrainRadius, 16, 180);
            supernovaMaxDisplays = Math.clamp(supernovaMaxDisplays, 0, 1800);
        }
    }

    public static void loadClient(Path directory) {
        CLIENT = read(directory.resolve("synenor-client.json"), Client.class, new Client());
        CLIENT.validate();
    }

    public static void loadServer(Path directory) {
        SERVER = read(directory.resolve("synenor-server.json"), Server.class, new Server());
        SERVER.validate();
    }

    static <T> T read(Path file, Class<T> type, T defaults) {
        try {
            if (Files.exists(file)) {
                T value = JSON.fromJson(Files.readString(file), type);
                if (value == null) throw new IllegalArgumentException("Expected a JSON object");
                return value;
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, JSON.toJson(defaults) + System.lineSeparator());
        } catch (IOException | RuntimeException exception) {
            SyneNorMod.LOGGER.warn("Cannot load {}; using defaults. Existing file is preserved.", file, exception);
        }
        return defaults;
    }

    public static int cooldownTicks(int ticks) {
        return Math.max(1, Math.round(ticks * SERVER.cooldownMultiplier));
    }

    private static float finiteClamp(float value, float min, float max, float fallback) {
        return Float.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
