/*
 * Keeps a per-UUID deadline, compared against method_51469().method_8510(), until which a player's
 * powers are silenced. silence() can only push the deadline later, and its stop work runs only
 * when the player was not already silenced. isSilenced() removes expired entries as it reads them.
 * PowerManager.tick uses it to skip per-power ticks.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.granite.GraniteBlastManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.stormfront.StormfrontManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class PowerSilenceManager {
    /**
     * A concurrent map because silencing and checks may come from different calls; entries leave
     * only on expiry checks or clear().
     */
    private static final Map<UUID, Long> SILENCED_UNTIL = new ConcurrentHashMap<>();

    private PowerSilenceManager() {
    }

    public static void silence(class_3222 player, int ticks) {
        // Read before the merge, so repeated silences only extend the deadline and never rerun the
        // shutdown.
        boolean wasSilenced = isSilenced(player);
        // Negative ticks count as 0, and a deadline equal to the current value already counts as
        // expired.
        long until = player.method_51469().method_8510() + Math.max(0, ticks);
        // Merging with max means a shorter silence never cuts an existing one short.
        SILENCED_UNTIL.merge(
                player.method_5667(),
                until,
                Math::max
        );
        if (wasSilenced) {
            return;
        }

        UncontrolledActivationManager.stop(player);
        for (class_2960 id : PowerManager.getData(player).getPowers()) {
            Power power = PowerRegistry.get(id);
            if (power != null) {
                // onRevoked runs for each held power, but the ids stay in the player's data, so
                // the powers come back once the silence ends.
                power.onRevoked(player);
            }
        }
        LaserVisionManager.stop(player);
        GraniteBlastManager.stop(player);
        StormfrontManager.stop(player);
        StarlightManager.stop(player, true);
        SoldierBoyManager.stop(player);
        ButcherManager.retractAll(player);
        SandevistanManager.deactivate(player);
    }

    public static boolean isSilenced(class_3222 player) {
        Long until = SILENCED_UNTIL.get(player.method_5667());
        if (until == null) {
            return false;
        }
        if (player.method_51469().method_8510() >= until) {
            // The two-argument remove deletes only if the deadline is unchanged, so an extension
            // stored in the meantime survives.
            SILENCED_UNTIL.remove(player.method_5667(), until);
            return false;
        }
        return true;
    }

    public static void clear(class_3222 player) {
        SILENCED_UNTIL.remove(player.method_5667());
    }
}
