/*
 * Stand-in host, class loading (Fabric Loader's and FML's transforming class loaders cannot be had
 * here): a class loader that applies the mods' mixins as those loaders do. It loads the host,
 * the stand-ins, the mod and its mixin package itself (child first, from its parent's class path) and
 * hands each class's bytes to Mixin's transformer (the real net.fabricmc:sponge-mixin) before defining
 * it. The JDK, Mixin, ASM, this package and the test runner come from the parent. Mixin boots on the
 * first class it defines, with the configs the mods name (fabric.mod.json "mixins", neoforge.mods.toml
 * [[mixins]]) on the side given: the "client" mixins apply only on Side.CLIENT. ConsoleServer.main starts
 * through it; the tests run with it as the JVM's system class loader (pom.xml, surefire).
 */
package host.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinLoader extends ClassLoader {
    /** What the parent loads: Mixin and ASM (one copy, shared with the transformer), this package, and the test runner. */
    private static final List<String> PARENT = List.of("org.spongepowered.", "org.objectweb.asm.", "host.launch.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.");
    private final boolean client;
    private IMixinTransformer transformer;
    private boolean booting;

    /** The JVM's system class loader (-Djava.system.class.loader): the side comes from the property host.side ("client" or "server"). */
    public MixinLoader(ClassLoader parent) {
        this(parent, "client".equals(System.getProperty("host.side")));
    }

    public MixinLoader(ClassLoader parent, boolean client) {
        super(parent);
        this.client = client;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = PARENT.stream().anyMatch(name::startsWith) ? null : ownBytes(name.replace('.', '/') + ".class");
                if (bytes == null) return super.loadClass(name, resolve);
                IMixinTransformer mixins = transformer();
                if (mixins != null) bytes = mixins.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** A class file's bytes from the class path, or null if it is the JDK's (or nowhere). */
    private byte[] ownBytes(String path) {
        URL url = getParent().getResource(path);
        if (url == null || url.getProtocol().equals("jrt")) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + url, e);
        }
    }

    /** Mixin's transformer, booted on the first call (null while it boots: Mixin's own look-ups load untransformed). */
    private synchronized IMixinTransformer transformer() {
        if (transformer != null || booting) return transformer;
        booting = true;
        System.setProperty("mixin.service", HostMixinService.class.getName());
        HostMixinService.loader = this;
        MixinBootstrap.init();
        for (String config : configs()) Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        HostMixinService.enterPhase(MixinEnvironment.Phase.DEFAULT);
        transformer = HostMixinService.transformer();
        return transformer;
    }

    /** The mixin configs every mod on the class path names, as Fabric Loader (fabric.mod.json) and FML (neoforge.mods.toml) read them. */
    private Set<String> configs() {
        Set<String> configs = new LinkedHashSet<>();
        Pattern toml = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
        try {
            for (URL url : Collections.list(getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonElement mixins = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("mixins");
                    if (mixins != null) for (JsonElement e : mixins.getAsJsonArray()) configs.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
                }
            }
            for (URL url : Collections.list(getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Matcher m = toml.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) configs.add(m.group(1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods' mixin configs", e);
        }
        return configs;
    }
}
