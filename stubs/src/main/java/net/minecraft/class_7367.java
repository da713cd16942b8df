// Stand-in for the game's InputSupplier (Minecraft 1.20.1, intermediary name class_7367).
package net.minecraft;

@FunctionalInterface
public interface class_7367<T> {
    T get() throws java.io.IOException;
}
