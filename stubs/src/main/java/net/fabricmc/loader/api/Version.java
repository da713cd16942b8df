// Stand-in for Fabric Loader's Version: a mod version, semantic where the string allows it.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.util.version.StringVersion;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /** Parses a semantic version, falling back to a plain string version like Fabric Loader does. */
    static Version parse(String string) throws VersionParsingException {
        if (string == null || string.isEmpty()) {
            throw new VersionParsingException("Version must be a non-empty string!");
        }
        try {
            return SemanticVersion.parse(string);
        } catch (VersionParsingException exception) {
            return new StringVersion(string);
        }
    }
}
