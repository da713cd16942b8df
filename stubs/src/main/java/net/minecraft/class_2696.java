// Stand-in for the game's PlayerAbilitiesS2CPacket (Minecraft 1.20.1, intermediary name class_2696): the player's abilities as the server set them.
package net.minecraft;

public class class_2696 implements class_2596<class_2602> {
    private final class_2487 abilities = new class_2487();

    public class_2696(class_1656 abilities) { abilities.method_7251(this.abilities); }

    /** Copies the sent abilities onto the client's. */
    public void applyTo(class_1656 target) { target.method_7249(abilities); }
    @Override public void method_11054(class_2602 listener) { listener.onPlayerAbilities(this); }
}
