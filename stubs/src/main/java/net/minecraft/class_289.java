// Stand-in for the game's Tessellator (Minecraft 1.20.1, intermediary name class_289).
package net.minecraft;

public class class_289 {
    private static final class_289 INSTANCE = new class_289(2097152);
    private final class_287 buffer;

    public class_289(int bufferCapacity) {
        this.buffer = new class_287(bufferCapacity);
    }

    public static class_289 method_1348() {
        return INSTANCE;
    }

    public class_287 method_1349() {
        return buffer;
    }

    /**
     * This ends the batch and drops it, since the buffer renderer here draws nothing.
     */
    public void method_1350() {
        class_286.method_43437(buffer.method_1326());
    }
}
