// Stand-in for the game's PlayerListS2CPacket (Minecraft 1.20.1, intermediary name class_2703).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class class_2703 implements class_2596<class_2602> {
    private final EnumSet<class_2703.class_5893> actions;
    private final List<class_2703.class_2705> field_12369;

    public class_2703(EnumSet<class_2703.class_5893> actions, Collection<class_3222> players) {
        this.actions = actions;
        this.field_12369 = new ArrayList<>();
        for (class_3222 player : players) field_12369.add(new class_2705(player));
    }
    public class_2703(class_2703.class_5893 action, class_3222 player) { this(EnumSet.of(action), List.of(player)); }

    public EnumSet<class_2703.class_5893> actions() { return actions; }
    public List<class_2703.class_2705> entries() { return field_12369; }
    @Override public void method_11054(class_2602 listener) { listener.onPlayerList(this); }

    public record class_2705(UUID comp_1106, GameProfile comp_1107, boolean comp_1108, int comp_1109, class_1934 comp_1110, class_2561 comp_1111) {
        public class_2705(class_3222 player) {
            // Latency is always 0 here, where the game sends the player's ping; this entry also
            // has no chat session.
            this(player.method_5667(), player.method_7334(), true, 0, player.field_13974.method_14257(), player.method_14206());
        }
    }

    public static enum class_5893 {
        field_29136, // ADD_PLAYER
        UPDATE_GAME_MODE; // its intermediary name is not in mc-names.tsv
    }
}
