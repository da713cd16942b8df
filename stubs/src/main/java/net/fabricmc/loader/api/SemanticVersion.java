// Stand-in for Fabric Loader's SemanticVersion: numeric components, an optional pre-release and build metadata.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.util.version.SemanticVersionImpl;

public interface SemanticVersion extends Version {
    static SemanticVersion parse(String string) throws VersionParsingException {
        return SemanticVersionImpl.parse(string);
    }
}
