// Stand-in for the game's BlockEntityUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2622).
package net.minecraft;

public class class_2622 implements class_2596<class_2602> {
    private final class_2338 pos;
    private final class_2591<?> blockEntityType;
    private final class_2487 nbt;

    /**
     * An empty compound is kept, where the game's packet stores null.
     */
    public class_2622(class_2338 pos, class_2591<?> blockEntityType, class_2487 nbt) { this.pos = pos; this.blockEntityType = blockEntityType; this.nbt = nbt; }
    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity.method_11016(), blockEntity.method_11017(), blockEntity.method_16887());
    }

    public class_2338 pos() { return pos; }
    public class_2591<?> blockEntityType() { return blockEntityType; }
    public class_2487 nbt() { return nbt; }
    @Override public void method_11054(class_2602 listener) { listener.onBlockEntityUpdate(this); }
}
