// Stand-in for the game's PlayerScreenHandler (Minecraft 1.20.1, intermediary name class_1723).
package net.minecraft;

public class class_1723 extends class_1703 {
    public final boolean field_7830;
    private final class_1657 owner;

    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        super(null, 0);
        this.field_7830 = onServer;
        this.owner = owner;
    }

    @Override
    public boolean method_7597(class_1657 player) { return true; }
}
