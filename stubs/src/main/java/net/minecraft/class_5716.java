// Stand-in for the game's PositionSource (Minecraft 1.20.1, intermediary name class_5716).
package net.minecraft;

import java.util.Optional;

public interface class_5716 {
    Optional<class_243> getPos(class_1937 world);
}
