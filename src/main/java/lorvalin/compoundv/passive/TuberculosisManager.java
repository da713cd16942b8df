/*
 * Runs a periodic random sneeze for a wearer. tick rolls only on the server-side class_3218 world
 * and only when field_6012 is a multiple of the interval. sneeze interrupts the wearer's
 * abilities, launches a spit entity forward from the method_33571 position and plays a sound.
 */
package lorvalin.compoundv.passive;

import lorvalin.compoundv.power.AbilityInterruptionManager;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1673;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Makes entities with the Tuberculosis passive sneeze at random.
 *
 * <p>Every {@code ROLL_INTERVAL_TICKS} ticks there is a one in
 * {@code SNEEZE_CHANCE_DENOMINATOR} chance to sneeze. A sneeze releases held
 * abilities, spits forward and plays a sound.</p>
 */
public final class TuberculosisManager {
    static final int ROLL_INTERVAL_TICKS = 20;
    /**
     * With rolls at field_6012 values 0, 20, 40 and so on, the expected wait is 10,000 rolls,
     * which is 200,000 counts of that field.
     */
    static final int SNEEZE_CHANCE_DENOMINATOR = 10_000;
    private static final int INPUT_LOCK_TICKS = 6;

    private TuberculosisManager() {
    }

    public static void tick(class_1309 wearer) {
        if (!(wearer.method_37908() instanceof class_3218 world)) return;
        if (wearer.field_6012 % ROLL_INTERVAL_TICKS != 0) return;
        if (wearer.method_6051().method_43048(SNEEZE_CHANCE_DENOMINATOR) == 0) {
            sneeze(world, wearer);
        }
    }

    static void sneeze(class_3218 world, class_1309 wearer) {
        // Release held powers, then withhold input for a few ticks.
        AbilityInterruptionManager.forceRelease(wearer, INPUT_LOCK_TICKS);

        class_243 direction = wearer.method_5828(1.0f);
        // A direction below the 1.0E-8 threshold is replaced with (0, 0, 1) before method_1029, so
        // the spit still gets a definite heading.
        if (direction.method_1027() < 1.0E-8) {
            direction = new class_243(0.0, 0.0, 1.0);
        }
        direction = direction.method_1029();

        class_1673 spit = class_1299.field_6124.method_5883(world);
        if (spit != null) {
            spit.method_7432(wearer);
            // The spawn point is 0.55 along the direction from method_33571 and is then lowered by
            // 0.1.
            class_243 origin = wearer.method_33571().method_1019(direction.method_1021(0.55));
            spit.method_5808(
                    origin.field_1352,
                    origin.field_1351 - 0.1,
                    origin.field_1350,
                    wearer.method_36454(),
                    wearer.method_36455());
            spit.method_7485(direction.field_1352, direction.field_1351, direction.field_1350, 1.5f, 10.0f);
            world.method_8649(spit);
        }

        world.method_43128(null, wearer.method_23317(), wearer.method_23320(), wearer.method_23321(),
                class_3417.field_14789,
                wearer instanceof class_1657 ? class_3419.field_15248 : class_3419.field_15254,
                1.0f,
                1.0f + (wearer.method_6051().method_43057() - wearer.method_6051().method_43057()) * 0.2f);
    }
}
