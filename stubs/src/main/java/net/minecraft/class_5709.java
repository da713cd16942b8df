// Stand-in for the game's EntityPositionSource (Minecraft 1.20.1, intermediary name class_5709).
package net.minecraft;

import java.util.Optional;

/** An entity's position, raised by an offset. */
public class class_5709 implements class_5716 {
    private final class_1297 entity;
    private final float yOffset;

    public class_5709(class_1297 entity, float yOffset) { this.entity = entity; this.yOffset = yOffset; }

    @Override public Optional<class_243> getPos(class_1937 world) {
        return entity.method_31481() ? Optional.empty() : Optional.of(entity.method_19538().method_1031(0.0, yOffset, 0.0));
    }
}
