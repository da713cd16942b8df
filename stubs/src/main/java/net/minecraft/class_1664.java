// Stand-in for the game's PlayerModelPart (Minecraft 1.20.1, intermediary name class_1664).
package net.minecraft;

public enum class_1664 {
    /** CAPE */
    field_7559(0);

    private final int bitFlag;

    class_1664(int id) {
        this.bitFlag = 1 << id;
    }

    public int method_7430() {
        return bitFlag;
    }
}
