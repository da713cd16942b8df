// Stand-in for the game's ClientPlayerInteractionManager (Minecraft 1.20.1, intermediary name class_636): the client's side of breaking and using blocks.
package net.minecraft;

public class class_636 {
    private final class_310 client;
    private class_2338 breakingPos;
    private int lastSelectedSlot;

    public class_636(class_310 client, class_634 networkHandler) {
        this.client = client;
    }

    /** Survival reach; creative players reach further. */
    public float method_2904() {
        return client.field_1724 != null && client.field_1724.method_7337() ? 5.0F : 4.5F;
    }

    /** Whether the inventory key opens the creative inventory: in creative mode, as the server's abilities tell. */
    public boolean hasCreativeInventory() { return client.field_1724.method_31549().field_7477; }

    public boolean method_2910(class_2338 pos, class_2350 direction) {
        breakingPos = pos;
        return true;
    }

    public boolean method_2902(class_2338 pos, class_2350 direction) {
        if (!pos.equals(breakingPos)) return method_2910(pos, direction);
        return true;
    }

    /** Tells the server when the client's selected hotbar slot changed, before the held item is used. */
    public void syncSelectedSlot() {
        int slot = client.field_1724.method_31548().field_7545;
        if (slot != lastSelectedSlot) {
            lastSelectedSlot = slot;
            client.method_1562().method_2883(new UpdateSelectedSlotC2SPacket(slot));
        }
    }

    public void method_2925() {
        breakingPos = null;
    }

    /** Attacking an entity: the server is told, then the client player's own attack runs. */
    public void method_2918(class_1657 player, class_1297 target) {
        client.method_1562().method_2883(new class_2824(target.method_5628(), player.method_5715(), handler -> handler.method_34218()));
        if (!player.method_7325()) player.method_7324(target);
    }

    /** Using an entity: the server is told, and the client player's own interaction runs too. */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        client.method_1562().method_2883(new class_2824(entity.method_5628(), player.method_5715(), handler -> handler.method_34219(hand)));
        return player.method_7287(entity, hand);
    }

    /** Using a block: the block's own use, else the held item's use on it, runs on the client world, and the server is told to do the same. */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hitResult) {
        class_1269 result = class_1269.field_5811;
        class_1799 stack = player.method_5998(hand);
        if (!(player.method_5715() && (!player.method_6047().method_7960() || !player.method_6079().method_7960()))) {
            class_2680 state = client.field_1687.method_8320(hitResult.method_17777());
            result = state.method_26204().method_9534(state, client.field_1687, hitResult.method_17777(), player, hand, hitResult);
        }
        if (!result.method_23665()) result = stack.method_7960() ? class_1269.field_5811 : stack.method_7909().method_7884(new class_1838(player, hand, hitResult));
        client.method_1562().method_2883(new class_2885(hand, hitResult, 0));
        return result;
    }

    /** Using the held item: its use runs on the client world, and the server is told to do the same. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        class_1271<class_1799> result = stack.method_7913(client.field_1687, player, hand);
        if (result.method_5466() != stack) player.method_6122(hand, result.method_5466());
        client.method_1562().method_2883(new class_2886(hand, 0));
        return result.method_5467();
    }

    /** A click on a slot of the open screen: the client's handler runs it, and the server is told to do the same. */
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        class_1703 handler = player.field_7512;
        if (handler.field_7763 != syncId) return;
        handler.method_7593(slotId, button, actionType, player);
        client.method_1562().method_2883(new ClickSlotC2SPacket(syncId, slotId, button, actionType));
    }

    /** Letting go of a held use: the server is told to stop using the item, and the player here stops too. */
    public void method_2897(class_1657 player) {
        client.method_1562().method_2883(new class_2846(class_2846.class_2847.field_12974, class_2338.field_10980, class_2350.field_11033));
        player.method_6075();
    }
}
