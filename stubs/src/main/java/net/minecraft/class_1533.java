// Stand-in for the game's ItemFrameEntity (Minecraft 1.20.1, intermediary name class_1533).
package net.minecraft;

public class class_1533 extends class_1297 {
    private class_2338 attachmentPos;
    private class_2350 facing;
    private class_1799 heldStack = class_1799.field_8037;

    public class_1533(class_1299<? extends class_1533> type, class_1937 world) {
        super(type, world);
    }

    public class_1533(class_1937 world, class_2338 pos, class_2350 facing) {
        this(class_1299.field_6043, world, pos, facing);
    }

    public class_1533(class_1299<? extends class_1533> type, class_1937 world, class_2338 pos, class_2350 facing) {
        this(type, world);
        this.attachmentPos = pos;
        this.facing = facing;
        this.method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
    }

    public class_1799 method_6940() { return heldStack; }
    /**
     * The game keeps one item of the stack; this copy keeps the full count.
     */
    public void method_6935(class_1799 stack) { this.heldStack = stack.method_7972(); }
    public class_2338 method_6896() { return attachmentPos; }

    @Override
    protected void method_5652(class_2487 nbt) {
        if (!heldStack.method_7960()) nbt.method_10566("Item", heldStack.method_7953(new class_2487()));
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10545("Item")) heldStack = class_1799.method_7915(nbt.method_10562("Item"));
    }
}
