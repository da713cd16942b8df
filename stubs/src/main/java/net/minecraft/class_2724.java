// Stand-in for the game's PlayerRespawnS2CPacket (Minecraft 1.20.1, intermediary name class_2724): the player respawned or changed dimension.
package net.minecraft;

public class class_2724 implements class_2596<class_2602> {
    /** The new client player keeps the old one's attributes. */
    public static final byte KEEP_ATTRIBUTES = 1;
    /** The new client player keeps the old one's tracked data. */
    public static final byte KEEP_TRACKED_DATA = 2;
    public static final byte KEEP_ALL = 3;

    private final class_5321<class_1937> dimension;
    private final byte flags;

    public class_2724(class_5321<class_1937> dimension, byte flags) {
        this.dimension = dimension;
        this.flags = flags;
    }

    public class_5321<class_1937> dimension() { return dimension; }
    public boolean hasFlag(byte flag) { return (flags & flag) == flag; }
    @Override public void method_11054(class_2602 listener) { listener.onPlayerRespawn(this); }
}
