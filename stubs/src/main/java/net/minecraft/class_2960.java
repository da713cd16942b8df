// Stand-in for the game's Identifier (Minecraft 1.20.1, intermediary name class_2960).
package net.minecraft;

public class class_2960 implements java.lang.Comparable<class_2960> {
    private final String namespace;
    private final String path;

    public class_2960(String namespace, String path) {
        // The game throws its own InvalidIdentifierException here, so code that catches that type
        // behaves differently against this stub.
        if (!isNamespaceValid(namespace) || !isPathValid(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace or path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }
    public class_2960(String id) { this(split(id)[0], split(id)[1]); }

    private static String[] split(String id) {
        int i = id.indexOf(':');
        return i >= 0 ? new String[] {i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1)} : new String[] {"minecraft", id};
    }
    private static boolean isNamespaceValid(String s) { return s != null && s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }
    private static boolean isPathValid(String s) { return s != null && s.chars().allMatch(c -> c == '/' || c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }

    /** Parses "namespace:path" (namespace defaults to minecraft), or null when it is not a valid identifier. */
    public static class_2960 method_12829(String id) {
        // A null id gives null here, whereas the game's parse fails with a NullPointerException
        // when it splits the string.
        if (id == null) return null;
        String[] parts = split(id);
        return isNamespaceValid(parts[0]) && isPathValid(parts[1]) ? new class_2960(parts[0], parts[1]) : null;
    }
    /** The identifier of the namespace and path, or null when either is not valid. */
    public static class_2960 method_43902(String namespace, String path) {
        return isNamespaceValid(namespace) && isPathValid(path) ? new class_2960(namespace, path) : null;
    }

    public String method_12836() { return namespace; }
    public String method_12832() { return path; }

    @Override public boolean equals(Object o) { return this == o || o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
