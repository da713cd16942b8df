// Stand-in for the game's SoundEvent (Minecraft 1.20.1, intermediary name class_3414).
package net.minecraft;

public class class_3414 {
    private final class_2960 id;
    private final float distanceToTravel;
    private final boolean useStaticDistance;

    public class_3414(class_2960 id, float distanceToTravel, boolean useStaticDistance) {
        this.id = id; this.distanceToTravel = distanceToTravel; this.useStaticDistance = useStaticDistance;
    }
    public static class_3414 method_47908(class_2960 id) { return new class_3414(id, 16.0F, false); }

    public class_2960 method_14833() { return id; }
    @Override public String toString() { return "SoundEvent{" + id + "}"; }
}
