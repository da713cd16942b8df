// Stand-in for the game's ResourceFactory (Minecraft 1.20.1, intermediary name class_5912).
package net.minecraft;

import java.util.Optional;

@FunctionalInterface
public interface class_5912 {
    Optional<class_3298> method_14486(class_2960 id);
}
