// Stand-in for Fabric Loader's implementation: finds mods by the fabric.mod.json files on the classpath.
package net.fabricmc.loader.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    /** System property naming the config folder; runs and tests point it under target/ or a temp folder. */
    public static final String CONFIG_DIR_PROPERTY = "compoundv.configDir";
    /** System property listing further optional mods that count as loaded (comma-separated: sodium, sodiumoptionsapi), read at each check. */
    public static final String OPTIONAL_MODS_PROPERTY = "compoundv.optionalMods";
    /** The optional mods whose stand-ins the host always runs (it calls their entrypoints at client start). */
    private static final Set<String> HOST_MODS = Set.of("lambdynlights", "roughlyenoughitems", "jei");

    /**
     * Namespace, owner and descriptor are ignored and each name comes back unchanged, where Fabric
     * Loader translates names between mapping namespaces.
     */
    private static final MappingResolver IDENTITY = new MappingResolver() {
        @Override
        public String mapClassName(String namespace, String className) {
            return className;
        }

        @Override
        public String mapFieldName(String namespace, String owner, String name, String descriptor) {
            return name;
        }

        @Override
        public String mapMethodName(String namespace, String owner, String name, String descriptor) {
            return name;
        }
    };

    private Map<String, ModContainer> mods;

    private FabricLoaderImpl() {
    }

    @Override
    public Path getConfigDir() {
        Path directory = Paths.get(System.getProperty(CONFIG_DIR_PROPERTY, Paths.get("run", "config").toString())).toAbsolutePath();
        try {
            Files.createDirectories(directory);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not create the config folder " + directory, exception);
        }
        return directory;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods().containsKey(id) || HOST_MODS.contains(id)
                || Arrays.stream(System.getProperty(OPTIONAL_MODS_PROPERTY, "").split(",")).map(String::strip).anyMatch(id::equals);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public MappingResolver getMappingResolver() {
        return IDENTITY;
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods == null) {
            Map<String, ModContainer> found = new LinkedHashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = FabricLoaderImpl.class.getClassLoader();
            try {
                for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                    ModMetadata metadata = read(url);
                    // A repeated id keeps the first file found and drops the rest without notice,
                    // whereas Fabric Loader refuses to start on duplicate mod ids.
                    found.putIfAbsent(metadata.getId(), () -> metadata);
                }
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not read the fabric.mod.json files", exception);
            }
            mods = found;
        }
        return mods;
    }

    private static ModMetadata read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            // Only id and version are read; entrypoints, dependencies and other fields that Fabric
            // Loader reads and checks are ignored here.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String id = json.get("id").getAsString();
            Version version = Version.parse(json.get("version").getAsString());
            return new ModMetadata() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public Version getVersion() {
                    return version;
                }
            };
        } catch (VersionParsingException | RuntimeException exception) {
            throw new IOException("Invalid fabric.mod.json at " + url, exception);
        }
    }
}
