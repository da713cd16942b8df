// Stand-in for the game's ClientPlayerInteractionManager (Minecraft 1.20.1, intermediary name class_636): the client's side of breaking and using blocks.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;

public class class_636 {
    private final class_310 client;
    private class_2338 breakingPos = new class_2338(-1, -1, -1);
    private boolean breaking;
    private float breakingProgress;
    private int breakingCooldown;
    private int lastSelectedSlot;

    public class_636(class_310 client, class_634 networkHandler) {
        this.client = client;
    }

    /** Survival reach; creative players reach further. */
    public float method_2904() {
        return client.field_1724 != null && client.field_1724.method_7337() ? 5.0F : 4.5F;
    }

    /** Whether the inventory key opens the creative inventory: in creative mode. */
    public boolean hasCreativeInventory() { return client.field_1724.method_7337(); }

    /**
     * Attacks a block: Fabric's AttackBlockCallback first. In creative the server is told to break it at once; in
     * survival to start breaking it (done at once where one tick's progress breaks it, else by method_2902).
     */
    public boolean method_2910(class_2338 pos, class_2350 direction) {
        Boolean answered = attackBlockCallback(pos, direction);
        if (answered != null) return answered;
        if (client.field_1724.method_7337()) {
            send(class_2846.class_2847.field_12968, pos, direction);
            breakingCooldown = 5;
        } else if (!breaking || !pos.equals(breakingPos)) {
            if (breaking) send(class_2846.class_2847.field_12971, breakingPos, direction);
            class_2680 state = client.field_1687.method_8320(pos);
            if (state.method_26215() || state.method_26165(client.field_1724, client.field_1687, pos) < 1.0F) {
                breaking = true;
                breakingPos = pos;
                breakingProgress = 0.0F;
            }
            send(class_2846.class_2847.field_12968, pos, direction);
        }
        return true;
    }

    /** Keeps breaking the block: in creative another at once every five ticks; in survival the block's progress, the server told to finish at 1. */
    public boolean method_2902(class_2338 pos, class_2350 direction) {
        if (client.field_1724.method_7337()) {
            Boolean answered = attackBlockCallback(pos, direction);
            if (answered != null) return answered;
        }
        syncSelectedSlot();
        if (breakingCooldown > 0) {
            breakingCooldown--;
            return true;
        }
        if (client.field_1724.method_7337()) {
            breakingCooldown = 5;
            send(class_2846.class_2847.field_12968, pos, direction);
            return true;
        }
        if (!breaking || !pos.equals(breakingPos)) return method_2910(pos, direction);
        class_2680 state = client.field_1687.method_8320(pos);
        if (state.method_26215()) {
            breaking = false;
            return false;
        }
        breakingProgress += state.method_26165(client.field_1724, client.field_1687, pos);
        if (breakingProgress >= 1.0F) {
            breaking = false;
            send(class_2846.class_2847.field_12973, pos, direction);
            breakingProgress = 0.0F;
            breakingCooldown = 5;
        }
        return true;
    }

    /** Fabric's client-side AttackBlockCallback: an answer but PASS ends the attack (true for SUCCESS), the server still told to start if accepted. */
    private Boolean attackBlockCallback(class_2338 pos, class_2350 direction) {
        class_1269 result = AttackBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, pos, direction);
        if (result == class_1269.field_5811) return null;
        if (result.method_23665()) send(class_2846.class_2847.field_12968, pos, direction);
        return result == class_1269.field_5812;
    }

    private void send(class_2846.class_2847 action, class_2338 pos, class_2350 direction) {
        client.method_1562().method_2883(new class_2846(action, pos, direction));
    }

    /** Tells the server when the client's selected hotbar slot changed, before the held item is used. */
    public void syncSelectedSlot() {
        int slot = client.field_1724.method_31548().field_7545;
        if (slot != lastSelectedSlot) {
            lastSelectedSlot = slot;
            client.method_1562().method_2883(new UpdateSelectedSlotC2SPacket(slot));
        }
    }

    /** Stops breaking: the server is told to give up. */
    public void method_2925() {
        if (!breaking) return;
        send(class_2846.class_2847.field_12971, breakingPos, class_2350.field_11033);
        breaking = false;
        breakingProgress = 0.0F;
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
