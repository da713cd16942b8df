// Stand-in for the game's EnderDragonFight (Minecraft 1.20.1, intermediary name class_2881).
package net.minecraft;

import java.util.UUID;

public class class_2881 {
    private final class_3218 field_13108;
    private final class_2338 field_44877;
    private UUID field_13116;
    private boolean dragonKilled;
    private boolean previouslyKilled;

    /**
     * The gateways seed is ignored here, whereas the game uses it to shuffle the order in which
     * end gateways are placed.
     */
    public class_2881(class_3218 world, long gatewaysSeed, class_2881.class_8576 data) {
        this(world, gatewaysSeed, data, class_2338.field_10980);
    }

    public class_2881(class_3218 world, long gatewaysSeed, class_2881.class_8576 data, class_2338 origin) {
        this.field_13108 = world;
        this.field_44877 = origin;
        if (data != null) {
            this.dragonKilled = data.dragonKilled;
            this.previouslyKilled = data.previouslyKilled;
            this.field_13116 = data.dragonUuid;
        }
    }

    /**
     * Host wiring (the fight's tick): until the fight is won, a live dragon of its world that is not its dragon
     * becomes its dragon; the fight's dragon is attached to the fight and its origin.
     */
    public void tick() {
        if (dragonKilled) return;
        class_1510 current = null;
        for (class_1510 dragon : field_13108.method_18776()) {
            if (dragon.method_5667().equals(field_13116)) current = dragon;
        }
        if (current == null && !field_13108.method_18776().isEmpty()) {
            current = field_13108.method_18776().get(0);
            field_13116 = current.method_5667();
        }
        if (current != null && current.method_35055() != this) {
            current.method_6828(this);
            current.method_51853(field_44877);
        }
    }

    /**
     * When its own dragon dies, the game's fight also opens the exit portal and spawns a gateway,
     * and on a first kill it places the dragon egg; this stub only sets the two flags.
     */
    public void method_12528(class_1510 dragon) {
        if (dragon.method_5667().equals(this.field_13116)) {
            this.dragonKilled = true;
            this.previouslyKilled = true;
        }
    }

    public void method_12532(class_1510 dragon) {
        if (this.field_13116 == null || !this.dragonKilled) this.field_13116 = dragon.method_5667();
    }

    public boolean method_12536() { return previouslyKilled; }
    public UUID method_12529() { return field_13116; }

    public static class class_8576 {
        final boolean dragonKilled;
        final boolean previouslyKilled;
        final UUID dragonUuid;

        public class_8576(boolean dragonKilled, boolean previouslyKilled, UUID dragonUuid) {
            this.dragonKilled = dragonKilled;
            this.previouslyKilled = previouslyKilled;
            this.dragonUuid = dragonUuid;
        }
    }
}
