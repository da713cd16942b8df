package lorvalin.compoundv.sistersage;

import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.EmpoweredManager;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Finds nearby Sister Sages without requiring machines to inspect players themselves.
 */
public final class SuperIntelligenceManager {
    private SuperIntelligenceManager() {
    }

    /**
     * Ignores the empowered flag.
     */
    public static boolean accelerates(class_1937 world, class_2338 pos) {
        return context(world, pos).active();
    }

    /** Reports whether a Super Intelligence holder is in range and whether any of them is empowered. */
    public static Context context(class_1937 world, class_2338 pos) {
        // Only server worlds are searched; client worlds always get NONE.
        if (!(world instanceof class_3218 serverWorld)) {
            return Context.NONE;
        }
        // Range comes from config, validated to at most 32.
        double range = SisterSageConfig.current().intelligenceRange;
        class_238 area = new class_238(pos).method_1014(range);
        boolean active = false;
        boolean empowered = false;
        // The loop does not stop at the first holder, since any empowered holder in range must
        // still be found.
        for (class_3222 player : serverWorld.method_18766(candidate ->
                candidate.method_5805()
                        && !candidate.method_7325()
                        && area.method_1006(candidate.method_19538()))) {
            // Players in range without the Super Intelligence runtime are ignored.
            if (!PassiveAccess.hasRuntime(player, PassiveRegistry.SUPER_INTELLIGENCE)) {
                continue;
            }
            active = true;
            empowered |= EmpoweredManager.isEmpowered(player);
        }
        // NONE is returned whenever no holder is found, so empowered is never true without active.
        return active ? new Context(true, empowered) : Context.NONE;
    }

    /** Whether acceleration applies and whether an empowered holder contributes. */
    public record Context(boolean active, boolean empowered) {
        private static final Context NONE = new Context(false, false);
    }
}
