// Stand-in for the game's BufferBuilder (Minecraft 1.20.1, intermediary name class_287): accepts vertices and keeps none.
package net.minecraft;

public class class_287 implements class_4588 {
    private boolean building;

    public class_287(int initialCapacity) {}

    public void method_1328(class_293.class_5596 drawMode, class_293 format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
    }

    public class_287.class_7433 method_1326() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new class_7433();
    }

    /**
     * The game's builder writes each vertex element into its buffer, but these calls drop their
     * arguments, so a finished batch holds no vertices.
     */
    @Override public class_4588 method_22912(double x, double y, double z) { return this; }
    @Override public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }
    @Override public class_4588 method_22913(float u, float v) { return this; }
    @Override public class_4588 method_22917(int u, int v) { return this; }
    @Override public class_4588 method_22921(int u, int v) { return this; }
    @Override public class_4588 method_22914(float x, float y, float z) { return this; }
    @Override public void method_1344() {}
    @Override public void method_22901(int red, int green, int blue, int alpha) {}
    @Override public void method_35666() {}

    /** A finished batch, handed to the buffer renderer. */
    public static class class_7433 {
        class_7433() {}
    }
}
