// Stand-in for Fabric Loader's semantic version: parses "1.2.3-beta.1+build" and orders by SemVer, build ignored.
package net.fabricmc.loader.impl.util.version;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class SemanticVersionImpl implements SemanticVersion {
    private final String friendly;
    private final int[] components;
    private final String[] prerelease;

    private SemanticVersionImpl(String friendly, int[] components, String[] prerelease) {
        this.friendly = friendly;
        this.components = components;
        this.prerelease = prerelease;
    }

    public static SemanticVersionImpl parse(String string) throws VersionParsingException {
        if (string == null || string.isEmpty()) {
            throw new VersionParsingException("Version must be a non-empty string!");
        }
        String rest = string;
        int plus = rest.indexOf('+');
        if (plus >= 0) {
            checkIdentifiers(rest.substring(plus + 1), string, "build");
            rest = rest.substring(0, plus);
        }
        String[] prerelease = null;
        int dash = rest.indexOf('-');
        if (dash >= 0) {
            prerelease = checkIdentifiers(rest.substring(dash + 1), string, "pre-release");
            rest = rest.substring(0, dash);
        }
        String[] parts = rest.split("\\.", -1);
        int[] components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty() || !parts[i].chars().allMatch(c -> c >= '0' && c <= '9')) {
                throw new VersionParsingException("Could not parse version number component '" + parts[i] + "' of " + string);
            }
            try {
                components[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException exception) {
                throw new VersionParsingException("Version number component too large in " + string);
            }
        }
        return new SemanticVersionImpl(string, components, prerelease);
    }

    private static String[] checkIdentifiers(String part, String whole, String what) throws VersionParsingException {
        String[] identifiers = part.split("\\.", -1);
        for (String identifier : identifiers) {
            if (identifier.isEmpty() || !identifier.chars().allMatch(c -> Character.isLetterOrDigit(c) && c < 128 || c == '-')) {
                throw new VersionParsingException("Invalid " + what + " '" + part + "' in " + whole);
            }
        }
        return identifiers;
    }

    @Override
    public String getFriendlyString() {
        return friendly;
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof SemanticVersionImpl version)) {
            return friendly.compareTo(other.getFriendlyString());
        }
        for (int i = 0; i < Math.max(components.length, version.components.length); i++) {
            int difference = Integer.compare(component(i), version.component(i));
            if (difference != 0) return difference;
        }
        // A release sorts above any pre-release of the same numbers.
        if (prerelease == null || version.prerelease == null) {
            return prerelease == version.prerelease ? 0 : prerelease == null ? 1 : -1;
        }
        for (int i = 0; i < Math.min(prerelease.length, version.prerelease.length); i++) {
            int difference = compareIdentifiers(prerelease[i], version.prerelease[i]);
            if (difference != 0) return difference;
        }
        return Integer.compare(prerelease.length, version.prerelease.length);
    }

    private int component(int index) {
        return index < components.length ? components[index] : 0;
    }

    private static int compareIdentifiers(String left, String right) {
        boolean leftNumeric = left.chars().allMatch(Character::isDigit);
        boolean rightNumeric = right.chars().allMatch(Character::isDigit);
        if (leftNumeric && rightNumeric) {
            int difference = Integer.compare(left.length(), right.length());
            return difference != 0 ? difference : left.compareTo(right);
        }
        if (leftNumeric != rightNumeric) return leftNumeric ? -1 : 1;
        return left.compareTo(right);
    }

    @Override
    public boolean equals(Object other) {
        // Equality here is by the exact text, while Fabric Loader compares the parsed components,
        // pre-release and build, so two texts that parse alike can differ here yet be equal there.
        return other instanceof SemanticVersionImpl version && friendly.equals(version.friendly);
    }

    @Override
    public int hashCode() {
        return friendly.hashCode();
    }

    @Override
    public String toString() {
        return friendly;
    }
}
