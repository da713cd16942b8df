// Stand-in for the game's VertexFormat (Minecraft 1.20.1, intermediary name class_293).
package net.minecraft;

public class class_293 {
    private final String name;

    class_293(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "format: " + name;
    }

    public static enum class_5596 {
        /** TRIANGLES */
        field_27379(false),
        /** TRIANGLE_STRIP */
        field_27380(true),
        /** QUADS */
        field_27382(false);

        final boolean shareVertices;

        class_5596(boolean shareVertices) {
            this.shareVertices = shareVertices;
        }
    }
}
