// Stand-in for the game's ServerPlayPacketListener (Minecraft 1.20.1, intermediary name class_2792).
package net.minecraft;

/**
 * Handlers default to doing nothing; the game's interface declares them abstract.
 */
public interface class_2792 extends class_2547 {
    default void method_12046(class_2885 packet) { }
    default void method_12052(class_2879 packet) { }
    default void method_12062(class_2824 packet) { }
    default void method_12065(class_2886 packet) { }
    default void method_12066(class_2846 packet) { }
    default void method_12063(class_2828 packet) { }
    default void onClientCommand(class_2848 packet) { }
    default void onUpdatePlayerAbilities(class_2842 packet) { }
    default void onClientStatus(ClientStatusC2SPacket packet) { }
    default void onUpdateSelectedSlot(UpdateSelectedSlotC2SPacket packet) { }
    default void onClickSlot(ClickSlotC2SPacket packet) { }
    default void onCloseHandledScreen(CloseHandledScreenC2SPacket packet) { }
}
