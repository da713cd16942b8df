package lorvalin.compoundv.passive;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.blindspot.BlindSenseManager;
import lorvalin.compoundv.kimiko.KimikoManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

/**
 * Runtime adapters for the passives whose effects need lifecycle callbacks. SUPER_JUMP, FLIGHT and
 * STORM_FLIGHT are registered by their own managers; registering them here as well would throw.
 */
public final class NonFlightPassiveAdapters {
    /**
     * Ticks left until each Radiation Aura holder's next pulse. An entry lives while the passive
     * is in effect.
     */
    private static final Map<UUID, Integer> RADIATION_DELAYS = new ConcurrentHashMap<>();

    private NonFlightPassiveAdapters() {
    }

    public static void register() {
        PassiveRuntimeRegistry.register(PassiveRegistry.BLIND, new PassiveRuntimeRegistry.Adapter() {
            // Blind sense is a player-only client effect. Suppression keeps the blindness but
            // takes away the sensing.
            @Override public void becameEffective(class_1309 entity) {
                if (entity instanceof class_3222 player) BlindSenseManager.setEffective(player);
            }
            @Override public void restored(class_1309 entity) {
                if (entity instanceof class_3222 player) BlindSenseManager.setEffective(player);
            }
            @Override public void becameSuppressed(class_1309 entity) {
                if (entity instanceof class_3222 player) BlindSenseManager.setSuppressed(player);
            }
            @Override public void removed(class_1309 entity) {
                if (entity instanceof class_3222 player) BlindSenseManager.clear(player);
            }
            @Override public void entityRemoved(class_1309 entity, boolean fromAnotherDimension) {
                if (entity instanceof class_3222 player) BlindSenseManager.clear(player);
            }
        });

        PassiveRuntimeRegistry.register(PassiveRegistry.AUTO_DODGE, new PassiveRuntimeRegistry.Adapter() {
            // Holders of the Black Noir power run their own dodge timers; these calls only serve
            // entities that hold the passive without the power.
            @Override public void tick(class_1309 entity) { BlackNoirManager.tickPassiveDodge(entity); }
            @Override public void becameSuppressed(class_1309 entity) { BlackNoirManager.clearPassiveDodge(entity); }
            @Override public void removed(class_1309 entity) { BlackNoirManager.clearPassiveDodge(entity); }
            @Override public void entityRemoved(class_1309 entity, boolean fromAnotherDimension) {
                BlackNoirManager.clearPassiveDodge(entity);
            }
        });

        PassiveRuntimeRegistry.register(PassiveRegistry.RADIATION_AURA, new PassiveRuntimeRegistry.Adapter() {
            // Each holder pulses after a random delay between the configured minimum and maximum,
            // then draws a new delay.
            @Override public void becameEffective(class_1309 entity) { scheduleRadiation(entity); }
            @Override public void restored(class_1309 entity) { scheduleRadiation(entity); }
            @Override public void tick(class_1309 entity) {
                Integer remaining = RADIATION_DELAYS.get(entity.method_5667());
                if (remaining == null || remaining > 1) {
                    // A holder without an entry starts a fresh delay instead of pulsing at once.
                    if (remaining == null) scheduleRadiation(entity);
                    else RADIATION_DELAYS.put(entity.method_5667(), remaining - 1);
                    return;
                }
                KimikoManager.triggerPassiveRadiation(entity);
                scheduleRadiation(entity);
            }
            @Override public void becameSuppressed(class_1309 entity) { RADIATION_DELAYS.remove(entity.method_5667()); }
            @Override public void removed(class_1309 entity) { RADIATION_DELAYS.remove(entity.method_5667()); }
            @Override public void entityRemoved(class_1309 entity, boolean fromAnotherDimension) {
                RADIATION_DELAYS.remove(entity.method_5667());
            }
        });

        PassiveRuntimeRegistry.register(PassiveRegistry.TUBERCULOSIS, new PassiveRuntimeRegistry.Adapter() {
            @Override public void tick(class_1309 entity) { TuberculosisManager.tick(entity); }
        });
    }

    private static void scheduleRadiation(class_1309 entity) {
        RADIATION_DELAYS.put(entity.method_5667(), KimikoManager.randomPassiveRadiationDelay(entity));
    }
}
