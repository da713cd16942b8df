// Stand-in for the game's BlockHitResult (Minecraft 1.20.1, intermediary name class_3965).
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean missed;
    /**
     * Stored but never read back: the game returns it through isInsideBlock, which this stub does
     * not have.
     */
    private final boolean insideBlock;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) { this(false, pos, side, blockPos, insideBlock); }
    public class_3965(boolean missed, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos);
        this.missed = missed; this.side = side; this.blockPos = blockPos; this.insideBlock = insideBlock;
    }

    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) { return new class_3965(true, pos, side, blockPos, false); }

    public class_2338 method_17777() { return blockPos; }
    public class_2350 method_17780() { return side; }
    @Override public class_239.class_240 method_17783() { return missed ? class_239.class_240.field_1333 : class_239.class_240.field_1332; }
}
