// Stand-in for Fabric Loader's FabricLoader: config folder, loaded mods and mappings for the stand-in host.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The folder named by the system property compoundv.configDir, or run/config under the working directory. */
    Path getConfigDir();

    /** True for every mod whose fabric.mod.json is on the classpath, and for the optional mods the host runs or is asked to load. */
    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    MappingResolver getMappingResolver();
}
