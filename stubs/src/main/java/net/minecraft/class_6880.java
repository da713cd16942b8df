// Stand-in for the game's RegistryEntry (Minecraft 1.20.1, intermediary name class_6880).
package net.minecraft;

public interface class_6880<T> {
    default java.util.Optional method_40230() { return null; }
    public static class class_6883<T> implements class_6880<T> {
        protected class_6883() {}
    }
}
