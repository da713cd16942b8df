// Stand-in for the game's TrackedData (Minecraft 1.20.1, intermediary name class_2940).
package net.minecraft;

/**
 * Holds id and handler; unlike the game's, equality here is identity, not id.
 */
public class class_2940<T> {
    private final int id;
    private final class_2941<T> dataType;

    public class_2940(int id, class_2941<T> dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    public int method_12713() { return id; }
    public class_2941<T> method_12712() { return dataType; }

    @Override
    public String toString() { return "<entity data: " + id + ">"; }
}
