// Stand-in for the game's ClientPlayerInteractionManager (Minecraft 1.20.1, intermediary name class_636): the client's side of breaking and using blocks.
package net.minecraft;

public class class_636 {
    private final class_310 client;
    private class_2338 breakingPos;

    public class_636(class_310 client, class_634 networkHandler) {
        this.client = client;
    }

    /** Survival reach; creative players reach further. */
    public float method_2904() {
        return client.field_1724 != null && client.field_1724.method_7337() ? 5.0F : 4.5F;
    }

    public boolean method_2910(class_2338 pos, class_2350 direction) {
        breakingPos = pos;
        return true;
    }

    public boolean method_2902(class_2338 pos, class_2350 direction) {
        if (!pos.equals(breakingPos)) return method_2910(pos, direction);
        return true;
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

    /** Using an item on a block: nothing on the client side happens without the server, so the use passes. */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hitResult) {
        return class_1269.field_5811;
    }
}
