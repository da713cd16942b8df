/*
 * Tracks which of a fixed set of advancement milestones the world has reached, and turns them into
 * the natural mob power-roll chance. Completed ids live in the completed set. That set is saved as
 * a string list and read back through fromNbt when get loads the state under SAVE_KEY. Both
 * recordAdvancement and the join-time reconcile add ids through complete. When an id is new, they
 * push the recomputed chance into MobPowersConfig, and currentChance resyncs before reading that
 * value back.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.config.MobPowersConfig;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_161;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent world state for advancement-driven progression. Twelve vanilla
 * advancement milestones raise the natural mob power-roll chance from 1% toward
 * a 10% cap.
 */
public final class MobPowerProgressionState extends class_18 {
    private static final String SAVE_KEY = "compoundv_mob_power_progression";
    /**
     * Holds the bonus each milestone adds on top of the base chance. It is also the whitelist that
     * recordAdvancement and fromNbt use to ignore every other id.
     */
    private static final Map<class_2960, Double> MILESTONES = createMilestones();

    /**
     * Holds each milestone id at most once, so repeating an advancement never adds its bonus
     * twice.
     */
    private final Set<class_2960> completed = new LinkedHashSet<>();

    /**
     * On each player join, queues a check of that player's milestone advancements on the server
     * thread. Milestones the player already holds are then counted even if no recordAdvancement
     * call saw them.
     */
    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> reconcilePlayer(server, handler.field_14140)));
    }

    /**
     * Loads the saved state with fromNbt, or builds an empty one with the constructor, keyed by
     * SAVE_KEY.
     */
    public static MobPowerProgressionState get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(
                MobPowerProgressionState::fromNbt,
                MobPowerProgressionState::new,
                SAVE_KEY);
    }

    /**
     * Null arguments and ids outside MILESTONES are ignored. The configured chance is only
     * resynced when the id was not already completed.
     */
    public static void recordAdvancement(MinecraftServer server, class_2960 advancementId) {
        if (server == null || advancementId == null
                || !MILESTONES.containsKey(advancementId)) {
            return;
        }
        MobPowerProgressionState state = get(server);
        if (state.complete(advancementId)) {
            state.syncConfiguredChance();
        }
    }

    /**
     * Resyncs first so the value reflects the completed set, then reads the configured value back
     * divided by 100 and clamped to 0..1; a config value of 2.5 yields 0.025.
     */
    public double currentChance() {
        syncConfiguredChance();
        return Math.max(0.0, Math.min(1.0, MobPowersConfig.current().mobPowerChance / 100.0));
    }

    private void syncConfiguredChance() {
        MobPowersConfig.syncNaturalMobPowerChance(calculateChance(
                completed, 0.01,
                0.1));
    }

    /**
     * Adds the bonuses of known ids to the base and caps the total at maximum; unknown ids add 0,
     * and a null collection gives just the base. With all twelve milestones: 0.01 + 0.095 = 0.105,
     * which the cap cuts to 0.1. With smelt_iron plus enter_the_nether: 0.01 + 0.005 + 0.01 =
     * 0.025.
     */
    static double calculateChance(Collection<class_2960> completedMilestones,
                                  double baseChance, double maximumChance) {
        double base = finiteChance(baseChance, 0.01);
        // The maximum is raised to the base if it is lower, so the result is never below the base.
        double maximum = Math.max(base, finiteChance(maximumChance,
                0.1));
        double chance = base;
        if (completedMilestones != null) {
            for (class_2960 id : completedMilestones) {
                chance += MILESTONES.getOrDefault(id, 0.0);
            }
        }
        return Math.min(maximum, chance);
    }

    static Set<class_2960> milestoneIds() {
        return Set.copyOf(MILESTONES.keySet());
    }

    /**
     * Returns false for an id already present, so method_80 runs only when a new id is added.
     */
    private boolean complete(class_2960 advancementId) {
        if (!completed.add(advancementId)) {
            return false;
        }
        method_80();
        return true;
    }

    /**
     * Skips milestone ids the server cannot resolve to an advancement; duplicates are absorbed by
     * recordAdvancement.
     */
    private static void reconcilePlayer(MinecraftServer server, class_3222 player) {
        for (class_2960 id : MILESTONES.keySet()) {
            class_161 advancement = server.method_3851().method_12896(id);
            if (advancement != null
                    && player.method_14236().method_12882(advancement).method_740()) {
                recordAdvancement(server, id);
            }
        }
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2499 list = new class_2499();
        for (class_2960 id : completed) {
            list.add(class_2519.method_23256(id.toString()));
        }
        nbt.method_10566("CompletedMilestones", list);
        return nbt;
    }

    /**
     * Drops entries that fail to parse or are not milestones, so a saved list cannot raise the
     * chance through unknown ids.
     */
    private static MobPowerProgressionState fromNbt(class_2487 nbt) {
        MobPowerProgressionState state = new MobPowerProgressionState();
        class_2499 list = nbt.method_10554("CompletedMilestones", 8);
        for (int index = 0; index < list.size(); index++) {
            class_2960 id = class_2960.method_12829(list.method_10608(index));
            if (id != null && MILESTONES.containsKey(id)) {
                state.completed.add(id);
            }
        }
        return state;
    }

    private static Map<class_2960, Double> createMilestones() {
        Map<class_2960, Double> milestones = new LinkedHashMap<>();
        milestones.put(id("story/smelt_iron"), 0.005);
        milestones.put(id("story/mine_diamond"), 0.005);
        milestones.put(id("story/enter_the_nether"), 0.01);
        milestones.put(id("nether/obtain_ancient_debris"), 0.01);
        milestones.put(id("nether/summon_wither"), 0.01);
        milestones.put(id("end/kill_dragon"), 0.01);
        milestones.put(id("story/follow_ender_eye"), 0.005);
        milestones.put(id("nether/find_fortress"), 0.005);
        milestones.put(id("end/elytra"), 0.01);
        milestones.put(id("nether/netherite_armor"), 0.01);
        milestones.put(id("end/find_end_city"), 0.005);
        milestones.put(id("adventure/hero_of_the_village"), 0.01);
        // Returns an unmodifiable copy, whose iteration order is not guaranteed to follow the
        // insertion order above.
        return Map.copyOf(milestones);
    }

    private static class_2960 id(String path) {
        return new class_2960("minecraft", path);
    }

    /**
     * A non-finite input takes the fallback; a finite input is clamped to 0..1.
     */
    private static double finiteChance(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : fallback;
    }
}
