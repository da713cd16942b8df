package lorvalin.compoundv.client.deep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;

import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Deep's command wheel, held open on ability one and chosen with the cursor. */
class DeepWheelScreenTest {
    private static final String WHEEL_KEY = "key.compoundv.ability_1";
    private final Host host = TestHost.get();
    private final class_310 client = class_310.method_1551();

    @AfterEach
    void revoke() {
        class_304.release(WHEEL_KEY);
        client.method_1507(null);
        PowerManager.revoke(host.player(), ModPowers.THE_DEEP);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(1);
    }

    @Test
    void releasingInTheCentreCancelsAndPointingLeftDismisses() {
        PowerManager.grant(host.player(), ModPowers.THE_DEEP);
        host.tick(2);
        int mark = host.printed().size();

        // The wheel opens with the cursor in its centre: letting go there sends nothing.
        class_304.press(WHEEL_KEY);
        host.tick(2);
        assertInstanceOf(DeepWheelScreen.class, client.field_1755);
        class_304.release(WHEEL_KEY);
        host.tick(3);
        assertNull(client.field_1755);
        assertEquals(List.of(), printedSince(mark));

        // The left wedge is Dismiss.
        class_304.press(WHEEL_KEY);
        host.tick(2);
        client.field_1729.move(-150.0D, 0.0D);
        class_304.release(WHEEL_KEY);
        host.tick(3);
        assertNull(client.field_1755);
        assertEquals(List.of("message.compoundv.deep.dismiss[0]"), printedSince(mark));
    }

    private List<String> printedSince(int mark) {
        List<String> printed = host.printed();
        // The host also prints each screen as it opens; only the messages count here.
        return printed.subList(mark, printed.size()).stream().filter(line -> !line.startsWith("screen ")).toList();
    }
}
