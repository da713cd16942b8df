// Stand-in for the game's VillagerEntity (Minecraft 1.20.1, intermediary name class_1646).
package net.minecraft;

/**
 * Minecraft's VillagerEntity extends MerchantEntity, not this direct parent.
 */
public class class_1646 extends class_1296 {
    private class_3854 villagerType;

    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        this(type, world, class_3854.field_17073);
    }

    public class_1646(class_1299<? extends class_1646> type, class_1937 world, class_3854 villagerType) {
        super(type, world);
        this.villagerType = villagerType;
    }
}
