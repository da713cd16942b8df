// Stand-in for the game's EntityAttributesS2CPacket (Minecraft 1.20.1, intermediary name class_2781): an entity's tracked attributes as the server last set them.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_2781 implements class_2596<class_2602> {
    private final int id;
    private final List<class_1324> entries = new ArrayList<>();

    public class_2781(int id, Collection<class_1324> attributes) {
        this.id = id;
        for (class_1324 attribute : attributes) {
            class_1324 copy = new class_1324(attribute.method_6198(), changed -> { });
            copy.method_6197(attribute);
            entries.add(copy);
        }
    }

    public int method_11937() { return id; }
    public List<class_1324> entries() { return entries; }
    @Override public void method_11054(class_2602 listener) { listener.method_11149(this); }
}
