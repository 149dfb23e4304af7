package net.synenor.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import host.ConsoleServer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.synenor.item.SyneNorItem;
import net.synenor.network.SkillCooldownPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the Fabric-start job tests share: a console server started as Fabric would (a fresh one per
 * test, in its own folder), its printed log read back line by line, and the payloads sent to clients.
 */
abstract class ConsoleJobs {
    @TempDir Path dir;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private int read;
    ConsoleServer host;
    ServerLevel level;

    @BeforeEach
    void startServer() {
        host = start();
        ServerPlayNetworking.drainSent();
    }

    @AfterEach
    void stopServer() {
        if (host != null) host.run("stop");
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("Error:"), log::toString);
    }

    /** A fresh server in this test's folder. */
    ConsoleServer start() {
        host = ConsoleServer.startFabric(dir, new PrintStream(log, true, StandardCharsets.UTF_8));
        level = host.server().overworld();
        return host;
    }

    /** Edits the server config file, as an admin would, then reloads it with the command (as the current player). */
    void editConfig(java.util.function.Consumer<JsonObject> edit) throws IOException {
        Path file = dir.resolve("config/synenor-server.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        edit.accept(json);
        Files.writeString(file, json.toString());
        run("/synenor config reload");
    }

    /** Runs host lines, one after the other. */
    void run(String... lines) {
        for (String line : lines) host.run(line);
    }

    /** The lines printed since the last call. */
    List<String> printed() {
        String all = log.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh.isEmpty() ? List.of() : Arrays.asList(fresh.split("\\R"));
    }

    /** What the player saw (overlay and chat) since the last call to printed(). */
    List<String> seen(String name) {
        String prefix = "[" + name + " sees] ";
        return printed().stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).toList();
    }

    /** Payloads of that kind sent to the player since the last drain; the log is emptied. */
    static <T> List<T> sent(ServerPlayer to, Class<T> kind) {
        return ServerPlayNetworking.drainSent().stream()
                .filter(s -> s.to() == to && kind.isInstance(s.payload())).map(s -> kind.cast(s.payload())).toList();
    }

    /** A player joins (op level 4) holding a wand set to the mode. */
    ServerPlayer caster(String name, int mode) {
        ServerPlayer p = host.join(name, 4);
        run("wand");
        if (mode != 0) run("skill " + mode);
        ServerPlayNetworking.drainSent();
        printed();
        return p;
    }

    static int mode(ServerPlayer p) {
        return SyneNorItem.getSkillMode(p.getMainHandItem());
    }

    /** The newest living entity of the type spawned at the point through the host. */
    <T extends LivingEntity> T spawn(String type, Class<T> kind, double x, double y, double z) {
        run("spawn " + type + " " + x + " " + y + " " + z);
        T last = null;
        for (Entity e : level.getAllEntities()) if (kind.isInstance(e)) last = kind.cast(e);
        return last;
    }

    static boolean hurt(LivingEntity e) {
        return e.getHealth() < e.getMaxHealth();
    }

    /** The cooldown payload of a mode among those sent to the player since the last drain, or null. */
    static SkillCooldownPayload cooldown(ServerPlayer p, int mode) {
        return sent(p, SkillCooldownPayload.class).stream().filter(c -> c.mode() == mode).reduce((a, b) -> b).orElse(null);
    }
}
