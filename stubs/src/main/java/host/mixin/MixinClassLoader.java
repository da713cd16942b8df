// Example host: the system class loader that defines the game's and the mods' classes itself and hands each one's
// bytes to Mixin's transformer, as Fabric Loader's Knot does (-Djava.system.class.loader=host.mixin.MixinClassLoader).
package host.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinClassLoader extends ClassLoader {
    /** The JDK, the libraries and this package stay with the class path loader; everything else is defined here. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.llamalad7.", "com.google.", "org.slf4j.", "org.joml.", "org.lwjgl.", "io.netty.",
            "it.unimi.", "org.jetbrains.", "org.intellij.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "org.apache.maven.", "host.mixin."};

    static {
        registerAsParallelCapable();
    }

    private static MixinClassLoader instance;
    private static IMixinTransformer transformer;

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
        instance = this;
    }

    /** The installed loader, or null when the JVM was started without it. */
    public static MixinClassLoader get() {
        return instance;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = bytes(name);
                bytes = bytes == null ? transformer().generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                        : transformer().transformClassBytes(name, name, bytes);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** A class's bytes as the class path holds them, or null. */
    static byte[] bytes(String name) {
        ClassLoader source = instance != null ? instance.getParent() : MixinClassLoader.class.getClassLoader();
        try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every fabric.mod.json on the class path, parsed. */
    public static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(MixinClassLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /** Starts Mixin on first use, with every mod's configs for the client side, as Fabric Loader does. */
    private static synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            // The refmaps map the mixins' names to intermediary under this key.
            MixinEnvironment.getDefaultEnvironment().setObfuscationContext("named:intermediary");
            for (JsonObject mod : mods()) {
                if (!mod.has("mixins")) {
                    continue;
                }
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    if (entry.isJsonPrimitive()) {
                        Mixins.addConfiguration(entry.getAsString());
                    } else if (!entry.getAsJsonObject().has("environment")
                            || !"server".equals(entry.getAsJsonObject().get("environment").getAsString())) {
                        Mixins.addConfiguration(entry.getAsJsonObject().get("config").getAsString());
                    }
                }
                for (Config config : Mixins.getConfigs()) {
                    // Only the mod id is added here, whereas Fabric Loader also decorates each
                    // config with a compatibility level taken from the mod's loader dependency.
                    if (!config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
                        config.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.get("id").getAsString());
                    }
                }
            }
            MixinExtrasBootstrap.init();
            try {
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            transformer = HostMixinService.transformer;
        }
        return transformer;
    }
}
