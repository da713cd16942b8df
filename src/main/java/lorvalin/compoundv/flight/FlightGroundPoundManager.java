/*
 * Drives ground-pound shockwaves as rings that grow outward over server ticks. start snapshots the
 * current config values, the ground layer and the support blocks to protect into a Wave. It adds
 * that Wave to a shared list and tells clients through HomelanderNetworking. At the end of every
 * server tick, each wave lifts blocks in the band between its previous and next radius and then
 * advances. A wave is dropped once it reaches full size, or when its source is gone, fails
 * method_5805 or is in another world. register must run for waves to be ticked at all.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.homelander.HomelanderNetworking;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Ticks the expanding ground-pound waves that lift blocks around the impact point. */
public final class FlightGroundPoundManager {
    private static final List<Wave> WAVES = new ArrayList<>();
    private static boolean registered;

    private FlightGroundPoundManager() {}

    public static void register() {
        // The flag stops repeated calls from registering the tick twice, which would advance every
        // wave two steps per tick.
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(FlightGroundPoundManager::tick);
        // Clearing on stop keeps waves that hold a world from a stopped server from being ticked
        // by a later one.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> WAVES.clear());
    }

    public static void start(class_3222 source, class_243 origin) {
        if (source == null || origin == null || !source.method_5805()) {
            return;
        }
        FlightConfig config = FlightConfig.current();
        // A zero radius skips both the wave and the client broadcast; the settings are copied into
        // the Wave, so a later config load does not change a running wave.
        if (config.tier2GroundPoundRadius <= 0.0D || config.tier2GroundPoundWaveSpeed <= 0.0D) {
            return;
        }
        // Support blocks are captured once, at the start, and the same set is used by the wave for
        // its whole run.
        int groundLayer = CopiedStrengthAbilityMechanics.findGroundLayerY(source);
        Set<Long> protectedBlocks = new HashSet<>();
        CopiedStrengthAbilityMechanics.captureSupportBlocks(source, groundLayer, protectedBlocks);
        WAVES.add(new Wave(source.method_5667(), source.method_51469(), origin, groundLayer,
                config.tier2GroundPoundRadius, config.tier2GroundPoundWaveSpeed,
                config.tier2GroundPoundBlockLift, config.tier2GroundPoundBlockBudgetPerTick,
                protectedBlocks));
        HomelanderNetworking.broadcastGroundWave(source.method_51469(), origin,
                config.tier2GroundPoundRadius, config.tier2GroundPoundWaveSpeed,
                source.method_51469().field_9229.method_43055());
    }

    private static void tick(MinecraftServer server) {
        Iterator<Wave> iterator = WAVES.iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            // The source is looked up again by sourceId on each tick; once the lookup fails, the
            // wave ends without lifting anything more.
            class_3222 source = server.method_3760().method_14602(wave.sourceId);
            if (source == null || !source.method_5805() || source.method_51469() != wave.world) {
                iterator.remove();
                continue;
            }
            // With radius 15 and speed 1 the bands run 0 to 1, 1 to 2, up to 14 to 15, and the
            // wave ends on its fifteenth tick; with speed 4 the radius goes 4, 8, 12, then is
            // clamped to 15.
            double nextRadius = Math.min(wave.maximumRadius, wave.previousRadius + wave.speed);
            CopiedStrengthAbilityMechanics.liftGroundBlocks(source, wave.origin, wave.groundLayerY,
                    wave.previousRadius, nextRadius, wave.protectedBlocks, wave.processedBlocks,
                    wave.blockLift, wave.blockBudgetPerTick);
            wave.previousRadius = nextRadius;
            // A radius within 0.0001 of the maximum also ends the wave, which saves a near-empty
            // final band.
            if (nextRadius >= wave.maximumRadius - 0.0001D) {
                iterator.remove();
            }
        }
    }

    private static final class Wave {
        private final UUID sourceId;
        private final class_3218 world;
        private final class_243 origin;
        private final int groundLayerY;
        private final double maximumRadius;
        private final double speed;
        private final double blockLift;
        private final int blockBudgetPerTick;
        private final Set<Long> protectedBlocks;
        /**
         * Starts empty for each wave and is handed to liftGroundBlocks on every tick, so what it
         * records carries from one band to the next.
         */
        private final Set<Long> processedBlocks = new HashSet<>();
        private double previousRadius;

        private Wave(UUID sourceId, class_3218 world, class_243 origin, int groundLayerY,
                     double maximumRadius, double speed, double blockLift, int blockBudgetPerTick,
                     Set<Long> protectedBlocks) {
            this.sourceId = sourceId;
            this.world = world;
            this.origin = origin;
            this.groundLayerY = groundLayerY;
            this.maximumRadius = maximumRadius;
            this.speed = speed;
            this.blockLift = blockLift;
            this.blockBudgetPerTick = blockBudgetPerTick;
            this.protectedBlocks = protectedBlocks;
        }
    }
}
