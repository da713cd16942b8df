/*
 * Gives natural End pillar crystals a multi-pulse Naqib-style detonation, and keeps a damage proxy
 * attached to every loaded crystal. On load, an End crystal sitting exactly on a spike top is
 * flagged as natural, and each crystal gets a proxy if none with its UUID is nearby. Destroying a
 * flagged crystal queues a detonation. Each world's end-of-tick handler then advances that world's
 * detonations and emits pulses on the NaqibSequence schedule. Both lists are static, shared by all
 * worlds, and cleared when the server stops.
 */
package lorvalin.compoundv.dragon;

import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.naqib.NaqibConfig;
import lorvalin.compoundv.naqib.NaqibExplosion;
import lorvalin.compoundv.naqib.NaqibNetworking;
import lorvalin.compoundv.naqib.NaqibSequence;
import lorvalin.compoundv.sound.SpatialAbilityAudio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1511;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class EndCrystalCompatibilityManager {
    /**
     * Active detonations. Each entry is advanced only by the tick of the world it belongs to.
     */
    private static final List<CrystalDetonation> DETONATIONS = new ArrayList<>();
    /**
     * Destruction callbacks add to this staging list instead of DETONATIONS. It is merged at the
     * start of a tick, so DETONATIONS never grows while its iterator is in use.
     */
    private static final List<CrystalDetonation> PENDING_DETONATIONS = new ArrayList<>();

    private EndCrystalCompatibilityManager() {
    }

    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof class_1511 crystal) {
                restoreMarkerForExistingWorld(world, crystal);
                ensureProxy(world, crystal);
            }
        });
        ServerTickEvents.END_WORLD_TICK.register(EndCrystalCompatibilityManager::tickDetonations);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            DETONATIONS.clear();
            PENDING_DETONATIONS.clear();
        });
    }

    /**
     * Sets the flag on unflagged End crystals loaded without it. A crystal matches when it is
     * within 0.01 blocks of a spike's x + 0.5, y + 1 and z + 0.5 on every axis. For example, a
     * spike at (42, 100, 0) matches a crystal at (42.5, 101.0, 0.5).
     */
    private static void restoreMarkerForExistingWorld(class_3218 world, class_1511 crystal) {
        NaturalEndCrystalAccess marker = (NaturalEndCrystalAccess) crystal;
        if (marker.compoundv$isNaturalPillarCrystal() || world.method_27983() != class_1937.field_25181) {
            return;
        }
        for (class_3310.class_3181 spike : class_3310.method_14506(world)) {
            if (Math.abs(crystal.method_23317() - (spike.method_13966() + 0.5D)) < 0.01D
                    && Math.abs(crystal.method_23318() - (spike.method_13964() + 1.0D)) < 0.01D
                    && Math.abs(crystal.method_23321() - (spike.method_13967() + 0.5D)) < 0.01D) {
                marker.compoundv$setNaturalPillarCrystal(true);
                return;
            }
        }
    }

    /**
     * Looks for a proxy whose parent UUID matches, inside the crystal's box grown by 0.25 blocks,
     * and spawns one only if none is found. Proxies save their parent UUID, so reloading a crystal
     * does not add another one.
     */
    private static void ensureProxy(class_3218 world, class_1511 crystal) {
        class_238 search = crystal.method_5829().method_1014(0.25D);
        boolean present = !world.method_8390(EndCrystalAbilityProxyEntity.class, search,
                proxy -> crystal.method_5667().equals(proxy.parentUuid())).isEmpty();
        if (!present) {
            world.method_8649(new EndCrystalAbilityProxyEntity(world, crystal));
        }
    }

    /**
     * Ignores crystals outside a server world, outside the End, or without the flag. The position
     * and a seed from the world random are captured now, so pulses keep their center after the
     * crystal is gone.
     */
    public static void onNaturalPillarCrystalDestroyed(class_1511 crystal, class_1282 source) {
        if (!(crystal.method_37908() instanceof class_3218 world)) {
            return;
        }
        if (world.method_27983() != class_1937.field_25181
                || !((NaturalEndCrystalAccess) crystal).compoundv$isNaturalPillarCrystal()) {
            return;
        }
        PENDING_DETONATIONS.add(new CrystalDetonation(
                world,
                crystal,
                crystal.method_19538(),
                world.field_9229.method_43055()));
    }

    /**
     * First moves staged detonations into the active list. Age starts at -1, so the first tick
     * gives age 0. The inner loop fires every pulse whose scheduled time has been reached, which
     * can be several in one tick. A detonation is removed once nextPulse reaches pulseCount.
     */
    private static void tickDetonations(class_3218 world) {
        if (!PENDING_DETONATIONS.isEmpty()) {
            DETONATIONS.addAll(PENDING_DETONATIONS);
            PENDING_DETONATIONS.clear();
        }
        Iterator<CrystalDetonation> iterator = DETONATIONS.iterator();
        while (iterator.hasNext()) {
            CrystalDetonation detonation = iterator.next();
            if (detonation.world != world) {
                continue;
            }
            detonation.age++;
            while (detonation.nextPulse < NaqibSequence.pulseCount()
                    && detonation.age >= NaqibSequence.time(detonation.nextPulse)) {
                emit(detonation, detonation.nextPulse++);
            }
            if (detonation.nextPulse >= NaqibSequence.pulseCount()) {
                iterator.remove();
            }
        }
    }

    /**
     * Pulses up to index 3 are centered on the crystal. From index 4 on, the base angle steps by
     * 60 degrees per index with up to 0.25 radians of jitter, the radius is 4 to 12 blocks, and
     * the height shifts by up to 2 blocks. For example, index 5 has a base angle of pi/3. A Random
     * seeded from the detonation seed plus index * 7919 makes each offset repeatable.
     */
    private static void emit(CrystalDetonation detonation, int index) {
        class_243 center = detonation.center;
        // Later pulses are scattered in a ring around the crystal.
        if (index > 3) {
            Random random = new Random(detonation.seed + index * 7919L);
            double angle = (index - 4) * Math.PI / 3.0D + (random.nextDouble() - 0.5D) * 0.5D;
            double radius = 4.0D + random.nextDouble() * 8.0D;
            center = center.method_1031(Math.cos(angle) * radius, (random.nextDouble() - 0.5D) * 4.0D,
                    Math.sin(angle) * radius);
        }
        // The same per-pulse seed goes to the explosion and the client broadcast, so both sides
        // work from one value.
        long pulseSeed = detonation.seed + index * 104_729L;
        // Precursor pulses cause no explosion. Other pulses use the configured strength scaled by
        // NaqibSequence, with 67 as the last argument for main pulses and 20 otherwise.
        if (!NaqibSequence.precursor(index)) {
            float strength = NaqibSequence.strength(index, NaqibConfig.current().explosionStrength);
            NaqibExplosion.detonate(detonation.source, detonation.world, center, strength,
                    NaqibSequence.main(index) ? 67.0F : 20.0F, pulseSeed);
        }
        NaqibNetworking.broadcastExternalPulse(detonation.world, detonation.id, index, center,
                pulseSeed, NaqibNetworking.CRYSTAL_PURPLE);

        // Precursors only play a sound, whose volume rises and pitch falls with the index. Index 0
        // gives 0.55 and 1.55, and index 2 gives 0.95 and 1.11. The early return skips the shake
        // and explosion audio.
        if (NaqibSequence.precursor(index)) {
            SpatialAbilityAudio.point(detonation.world, center, class_3417.field_15152,
                    class_3419.field_15251, 0.55F + index * 0.20F, 1.55F - index * 0.22F, 80.0D);
            return;
        }
        // Compared with other pulses, main pulses get a louder explosion and a stronger shake
        // (radius 160 vs 72, 12 vs 3, 56 vs 20). They also get three extra long-range sounds.
        boolean main = NaqibSequence.main(index);
        SpatialAbilityAudio.explosion(detonation.world, center, main ? 3.0F : 1.1F,
                main ? 40.0D : 12.0D);
        ScreenShakeNetworking.broadcast(detonation.world, center, main ? 160.0D : 72.0D,
                main ? 12.0F : 3.0F, main ? 56 : 20, null);
        SpatialAbilityAudio.point(detonation.world, center, class_3417.field_15013,
                class_3419.field_15251, main ? 1.5F : 0.5F, 0.65F, 96.0D);
        if (main) {
            SpatialAbilityAudio.point(detonation.world, center, class_3417.field_15152,
                    class_3419.field_15251, 3.6F, 0.68F, 240.0D);
            SpatialAbilityAudio.point(detonation.world, center,
                    class_3417.field_15047.comp_349(),
                    class_3419.field_15251, 3.2F, 0.38F, 200.0D);
            SpatialAbilityAudio.point(detonation.world, center, class_3417.field_38830,
                    class_3419.field_15251, 2.0F, 0.55F, 180.0D);
        }
    }

    /**
     * Holds one detonation's state. The random id identifies it to clients in every pulse
     * broadcast.
     */
    private static final class CrystalDetonation {
        private final class_3218 world;
        private final class_1511 source;
        private final class_243 center;
        private final long seed;
        private final UUID id = UUID.randomUUID();
        private int age = -1;
        private int nextPulse;

        private CrystalDetonation(class_3218 world, class_1511 source, class_243 center, long seed) {
            this.world = world;
            this.source = source;
            this.center = center;
            this.seed = seed;
        }
    }
}
