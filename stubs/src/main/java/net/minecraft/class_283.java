// Stand-in for the game's PostEffectPass (Minecraft 1.20.1, intermediary name class_283).
package net.minecraft;

import java.io.IOException;

public class class_283 implements AutoCloseable {
    private final class_280 program;

    /**
     * Drops input and output, which the game's pass keeps to draw from and into.
     */
    public class_283(class_3300 resourceManager, String programName, class_276 input, class_276 output) throws IOException {
        this.program = new class_280(resourceManager, programName);
    }

    public String method_35777() {
        return program.name();
    }

    public class_280 method_1295() {
        return program;
    }

    @Override
    public void close() {
        program.close();
    }
}
