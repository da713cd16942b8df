// Stand-in for Fabric Loader's plain string version, used when a version is not semantic; ordered by its text.
package net.fabricmc.loader.impl.util.version;

import net.fabricmc.loader.api.Version;

public final class StringVersion implements Version {
    private final String version;

    public StringVersion(String version) {
        this.version = version;
    }

    @Override
    public String getFriendlyString() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        return version.compareTo(other.getFriendlyString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringVersion string && version.equals(string.version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
