// Stand-in for the game's ClientPlayPacketListener (Minecraft 1.20.1, intermediary name class_2602).
package net.minecraft;

/**
 * What the client does with each packet the server sends; a client handler overrides what it handles.
 * The three game names are those the mixins target; the others are the stand-in's own.
 */
public interface class_2602 {
    default void method_11086(class_2777 packet) {}
    default void method_11155(class_2684 packet) {}
    default void method_11132(class_2743 packet) {}
    default void method_11149(class_2781 packet) {}
    default void onPlayerAbilities(class_2696 packet) {}
    default void onEntitySpawn(class_2604 packet) {}
    default void onPlayerSpawn(class_2613 packet) {}
    default void onPlayerList(class_2703 packet) {}
    default void onEntitiesDestroy(class_2716 packet) {}
    default void onEntityTrackerUpdate(class_2739 packet) {}
    default void onParticle(class_2675 packet) {}
    default void onBlockUpdate(class_2626 packet) {}
    default void onBlockEntityUpdate(class_2622 packet) {}
    default void onSubtitle(class_5903 packet) {}
    default void onTitle(class_5904 packet) {}
    default void onTitleFade(class_5905 packet) {}
    default void onPlayerRemove(class_7828 packet) {}
    default void onGameMessage(class_7439 packet) {}
    default void onScreenHandlerSlotUpdate(class_2653 packet) {}
    default void onOpenScreen(OpenScreenS2CPacket packet) {}
    default void onInventory(InventoryS2CPacket packet) {}
    default void onCloseScreen(CloseScreenS2CPacket packet) {}
    default void onPlayerPositionLook(class_2708 packet) {}
    default void onPlayerRespawn(class_2724 packet) {}
}
