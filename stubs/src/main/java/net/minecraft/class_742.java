// Stand-in for the game's AbstractClientPlayerEntity (Minecraft 1.20.1, intermediary name class_742): a player as the client sees it.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    private static final class_2960 DEFAULT_SKIN = new class_2960("textures/entity/player/wide/steve.png");
    public final class_638 field_17892;
    public float field_3900;
    public float field_3899;
    public float field_3898;

    public class_742(class_638 world, GameProfile profile) {
        super(world, class_2338.field_10980, 0.0F, profile);
        this.field_17892 = world;
    }

    @Override
    public void method_5773() {
        super.method_5773();
    }

    /** The game mode the server listed for this player; survival until it has. */
    private class_1934 gameMode() {
        class_310 client = class_310.method_1551();
        class_634 handler = client == null ? null : client.method_1562();
        class_2703.class_2705 entry = handler == null ? null : handler.playerListEntry(method_5667());
        return entry == null || entry.comp_1110() == null ? class_1934.field_9215 : entry.comp_1110();
    }

    @Override
    public boolean method_7325() {
        return gameMode() == class_1934.field_9219;
    }

    @Override
    public boolean method_7337() {
        return gameMode() == class_1934.field_9220;
    }

    /** Wider while flying and while sprinting, as the game's speed-based field of view is. */
    public float method_3118() {
        float multiplier = 1.0F;
        if (method_31549().field_7479) multiplier *= 1.1F;
        if (method_5624()) multiplier *= (1.3F + 1.0F) / 2.0F;
        return multiplier;
    }

    /** No skins are downloaded: every player has the default wide model and skin and no cape or elytra texture. */
    public String method_3121() {
        return "default";
    }

    public class_2960 method_3117() {
        return DEFAULT_SKIN;
    }

    public boolean method_3125() {
        return false;
    }

    public class_2960 method_3119() {
        return null;
    }

    public class_2960 method_3122() {
        return null;
    }
}
