package lorvalin.compoundv;

import host.Host;

import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * The example host, started once for the whole test JVM: the mod initialises once, as it does in the game.
 */
public final class TestHost {
    private static Host host;

    private TestHost() {
    }

    /** The running host, with the player Dev joined on both sides. */
    public static synchronized Host get() {
        if (host == null) {
            host = Host.start("Dev");
        }
        return host;
    }

    /** Clicks the open container screen's slots, in order, where the screen draws them. */
    public static void clickSlots(int... slots) {
        for (int slot : slots) {
            class_465<?> screen = (class_465<?>) class_310.method_1551().field_1755;
            class_1735 clicked = screen.getScreenHandler().getSlot(slot);
            get().run("click " + screen.slotCentreX(clicked) + " " + screen.slotCentreY(clicked));
        }
    }
}
