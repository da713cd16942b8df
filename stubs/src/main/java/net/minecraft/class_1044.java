// Stand-in for the game's AbstractTexture (Minecraft 1.20.1, intermediary name class_1044): an id with no GL texture behind it.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1044 implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int glId = -1;

    public int method_4624() {
        if (glId == -1) glId = NEXT_ID.getAndIncrement();
        return glId;
    }

    @Override
    public void close() {}
}
