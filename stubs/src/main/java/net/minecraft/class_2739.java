// Stand-in for the game's EntityTrackerUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2739).
package net.minecraft;

import java.util.List;

public class class_2739 implements class_2596<class_2602> {
    private final int id;
    private final List<class_2945.class_7834<?>> trackedValues;

    public class_2739(int id, List<class_2945.class_7834<?>> trackedValues) { this.id = id; this.trackedValues = trackedValues; }

    public int id() { return id; }
    public List<class_2945.class_7834<?>> trackedValues() { return trackedValues; }
    @Override public void method_11054(class_2602 listener) { listener.onEntityTrackerUpdate(this); }
}
