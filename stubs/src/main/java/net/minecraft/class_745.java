// Stand-in for the game's OtherClientPlayerEntity (Minecraft 1.20.1, intermediary name class_745): another player, as the client sees them.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_742 {
    public class_745(class_638 world, GameProfile profile) {
        super(world, profile);
        this.field_5960 = true;
    }

    /** Runs no movement of its own: the client's copy follows the positions the server sends. */
    @Override
    public void method_6007() { }
}
