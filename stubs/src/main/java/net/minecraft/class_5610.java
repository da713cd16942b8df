// Stand-in for the game's ModelPartData (Minecraft 1.20.1, intermediary name class_5610): a part's boxes, transform and named children.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5610 {
    private final class_5606 builder;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(class_5606 builder, class_5603 transform) {
        this.builder = builder;
        this.transform = transform;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(builder, transform);
        // A name already present loses its old children here, while the game moves them onto the
        // new part.
        children.put(name, child);
        return child;
    }

    class_630 createPart(int textureWidth, int textureHeight) {
        Map<String, class_630> parts = new LinkedHashMap<>();
        children.forEach((name, child) -> parts.put(name, child.createPart(textureWidth, textureHeight)));
        class_630 part = new class_630(builder.build(textureWidth, textureHeight), parts);
        part.setTransform(transform);
        return part;
    }
}
