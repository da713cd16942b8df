// Stand-in for the game's UpdatePlayerAbilitiesC2SPacket (Minecraft 1.20.1, intermediary name class_2842): the client started or stopped flying.
package net.minecraft;

public class class_2842 implements class_2596<class_2792> {
    private final boolean flying;

    public class_2842(class_1656 abilities) { this.flying = abilities.field_7479; }

    public boolean method_12346() { return flying; }
    @Override public void method_11054(class_2792 listener) { listener.onUpdatePlayerAbilities(this); }
}
