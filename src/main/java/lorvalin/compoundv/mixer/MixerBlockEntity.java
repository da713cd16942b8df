/*
 * Holds up to three liquid slots, one ingredient, and the state of a mixing batch, and runs that
 * batch on the server while the client replays the same timing for the animation. Batches start
 * from the redstone rising edge or from adding contents while powered. startBatch rolls every
 * result at once and stores them in results. tick counts a 71-tick start animation, then 200
 * mixing ticks, then finishBatch moves results into the liquid slots; a 70-tick stop animation
 * follows. Each state change calls sync, which saves the block entity and sends its full NBT to
 * clients for rendering.
 */
package lorvalin.compoundv.mixer;

import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.sistersage.SisterSageConfig;
import lorvalin.compoundv.sistersage.SuperIntelligenceManager;

import net.minecraft.class_1264;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class MixerBlockEntity extends class_2586 {
    public static final int CAPACITY = 3;
    public static final int PROCESS_TICKS = 200;
    public static final int START_ANIMATION_TICKS = 71;
    public static final int STOP_ANIMATION_TICKS = 70;

    /**
     * Slot order matters: deposits fill the lowest empty index and extraction takes the highest
     * filled one, so liquids come out last-in first-out.
     */
    private final class_2371<class_1799> liquids = class_2371.method_10213(CAPACITY, class_1799.field_8037);
    /**
     * Same indexing as liquids; holds the outcome for each slot while a batch is locked and is
     * cleared otherwise.
     */
    private final class_2371<class_1799> results = class_2371.method_10213(CAPACITY, class_1799.field_8037);
    private class_1799 ingredient = class_1799.field_8037;
    private boolean redstonePowered;
    private boolean processing;
    private boolean finished;
    /**
     * True from startBatch until finishBatch; while set, players cannot change contents, so the
     * rolled results stay valid.
     */
    private boolean batchLocked;
    /**
     * Counts from 0 at batch start and keeps counting through the start animation; mixTicks only
     * moves once this passes START_ANIMATION_TICKS.
     */
    private int animationTicks;
    private int mixTicks;
    /**
     * Starts at the maximum so a fresh mixer shows no stop animation.
     */
    private int stopTicks = STOP_ANIMATION_TICKS;
    /**
     * Rotation captured at finish so the stop animation can continue from where the running one
     * was.
     */
    private float stopStartRotation;

    public MixerBlockEntity(class_2338 pos, class_2680 state) {
        super(ModMixer.BLOCK_ENTITY, pos, state);
    }

    public static void tick(class_1937 world, class_2338 pos, class_2680 state, MixerBlockEntity mixer) {
        // The client mirrors the server counters between syncs so the animation runs smoothly; it
        // never finishes a batch itself and waits for the synced state.
        if (world.field_9236) {
            if (mixer.processing) {
                mixer.animationTicks++;
                if (!mixer.finished && mixer.animationTicks > START_ANIMATION_TICKS && mixer.mixTicks < PROCESS_TICKS) {
                    mixer.mixTicks++;
                }
            } else if (mixer.stopTicks < STOP_ANIMATION_TICKS) {
                mixer.stopTicks++;
            }
            return;
        }

        // Scans for items every 5 game ticks, which limits the cost of the entity box query.
        if (world.method_8510() % 5L == 0L) {
            mixer.tryAcceptNearbyIngredient();
        }

        if (!mixer.processing) {
            if (mixer.stopTicks < STOP_ANIMATION_TICKS) {
                mixer.stopTicks++;
                // Sends one sync when the stop animation ends so clients get the final counter.
                if (mixer.stopTicks == STOP_ANIMATION_TICKS) {
                    mixer.sync();
                }
            }
            return;
        }

        mixer.animationTicks++;
        if (mixer.finished) return;
        if (mixer.animationTicks > START_ANIMATION_TICKS) {
            mixer.mixTicks++;

            // Plays at mixTicks 1, 21, 41 and so on, once per 20 ticks; for example a full batch
            // of 200 gives 10 sounds.
            if (mixer.mixTicks % 20 == 1) {
                world.method_8396(null, pos, class_3417.field_14978, class_3419.field_15245, 0.45F, 0.95F + world.field_9229.method_43057() * 0.1F);
            }

            // Mixing ends 271 ticks after start: 71 ticks of start animation, then 200 mixing
            // ticks.
            if (mixer.mixTicks >= PROCESS_TICKS) mixer.finishBatch();
        }
    }

    public class_1269 interact(class_1657 player, class_1268 hand) {
        if (field_11863 == null) return class_1269.field_5811;
        // On the client it reports success without changing anything; the server handles the
        // click.
        if (field_11863.field_9236) return class_1269.field_5812;

        if (processing) {
            message(player, "message.compoundv.mixer.running");
            return class_1269.field_21466;
        }

        if (batchLocked) {
            message(player, "message.compoundv.mixer.batch_paused");
            return class_1269.field_21466;
        }

        class_1799 held = player.method_5998(hand);
        // An empty hand takes the ingredient back, or, with no ingredient, tells the player
        // whether power is already present.
        if (held.method_7960()) {
            if (!ingredient.method_7960()) {
                giveOrDrop(player, ingredient.method_7972());
                ingredient = class_1799.field_8037;
                finished = false;
                sync();
            } else {
                message(player, redstonePowered
                        ? "message.compoundv.mixer.powered_waiting"
                        : "message.compoundv.mixer.use_redstone");
            }
            return class_1269.field_21466;
        }
        if (held.method_31574(class_1802.field_8469)) {
            return extractBottle(player, hand);
        }
        if (held.method_31574(ModItems.EMPTY_SYRINGE)) {
            return extractSyringe(player, hand);
        }
        if (MixerRecipes.isSupportedLiquid(held)) {
            return depositLiquid(player, hand);
        }
        if (MixerRecipes.isIngredient(held)) {
            return insertIngredient(player, hand);
        }

        message(player, "message.compoundv.mixer.invalid_item");
        return class_1269.field_21466;
    }

    public void tryAcceptThrownIngredient(class_1542 entity) {
        // Only one ingredient can sit in the mixer, and none is taken while a batch runs or is
        // locked.
        if (field_11863 == null || processing || batchLocked || !ingredient.method_7960()) return;

        class_1799 thrown = entity.method_6983();
        if (!MixerRecipes.isIngredient(thrown)) return;

        // Takes a single item from the entity's stack; the entity is removed when emptied,
        // otherwise it gets the shrunken stack back.
        ingredient = thrown.method_46651(1);
        thrown.method_7934(1);
        if (thrown.method_7960()) {
            entity.method_31472();
        } else {
            entity.method_6979(thrown);
        }

        finished = false;
        // Dropping in an ingredient while powered starts a batch right away.
        tryStartPoweredBatch();
        sync();
    }

    private void tryAcceptNearbyIngredient() {
        if (field_11863 == null || processing || batchLocked || !ingredient.method_7960()) return;

        // Box reaches 0.2 beyond each side of the block and covers heights 0.7 to 1.55 above its
        // base, which is roughly the space over the basin.
        class_238 basin = new class_238(
                field_11867.method_10263() - 0.2D, field_11867.method_10264() + 0.7D, field_11867.method_10260() - 0.2D,
                field_11867.method_10263() + 1.2D, field_11867.method_10264() + 1.55D, field_11867.method_10260() + 1.2D);

        for (class_1542 item : field_11863.method_8390(class_1542.class, basin, class_1297::method_5805)) {
            tryAcceptThrownIngredient(item);
            // The guard in tryAcceptThrownIngredient would reject later items anyway; breaking
            // stops the scan early.
            if (!ingredient.method_7960()) break;
        }
    }

    public void setRedstonePowered(boolean powered) {
        if (field_11863 == null || field_11863.field_9236 || powered == redstonePowered) return;
        redstonePowered = powered;
        // Only the rising edge starts a batch; losing power does not stop a running one.
        if (redstonePowered) tryStartPoweredBatch();
        sync();
    }

    private boolean tryStartPoweredBatch() {
        // A finished mixer does not restart from power alone. Depositing, extracting, inserting or
        // dropping in an ingredient clears finished.
        if (field_11863 == null || field_11863.field_9236 || !redstonePowered || processing || finished) return false;

        // A locked batch already has its results; it only resumes the animation
        boolean started = batchLocked
                ? (processing = true) && (animationTicks = 0) == 0 && (stopTicks = 0) == 0
                : startBatch();
        // The start sound plays for both a new batch and a resumed locked batch.
        if (started) {
            field_11863.method_8396(null, field_11867, class_3417.field_15134, class_3419.field_15245, 0.32F, 0.9F);
        }
        return started;
    }

    private boolean startBatch() {
        if (ingredient.method_7960()) return false;

        SuperIntelligenceManager.Context intelligence = SuperIntelligenceManager.context(field_11863, field_11867);
        // Without active intelligence a fixed success chance is used; with it, the configured
        // value applies.
        double successChance = intelligence.active() ? SisterSageConfig.current().compoundVSuccessChance : 0.4000000059604645D;
        // Replacement chance is zero when intelligence is inactive, and otherwise uses the
        // empowered or plain config value.
        double vOneChance = !intelligence.active()
                ? 0.0D
                : intelligence.empowered()
                ? SisterSageConfig.current().empoweredVOneReplacementChance
                : SisterSageConfig.current().vOneReplacementChance;

        boolean any = false;
        // Each liquid slot is matched against the ingredient on its own; for example, if only slot
        // 1 matches, only results[1] is filled and the other two slots keep their liquid at
        // finish.
        for (int i = 0; i < CAPACITY; i++) {
            class_1799 liquid = liquids.get(i);
            if (!liquid.method_7960() && MixerRecipes.matches(liquid, ingredient.method_7909())) {
                results.set(i, MixerRecipes.craft(liquid, ingredient.method_7909(), field_11863, successChance, vOneChance));
                any = true;
            } else {
                results.set(i, class_1799.field_8037);
            }
        }

        // With no matching slot nothing starts and results stay empty, so the mixer does not spin
        // for nothing.
        if (!any) {
            clearResults();
            return false;
        }

        processing = true;
        finished = false;
        batchLocked = true;
        animationTicks = 0;
        mixTicks = 0;
        stopTicks = 0;
        return true;
    }

    private void finishBatch() {
        for (int i = 0; i < CAPACITY; i++) {
            // Each result replaces its slot as a single item; slots with an empty result keep
            // their original liquid.
            if (!results.get(i).method_7960()) liquids.set(i, results.get(i).method_46651(1));
        }
        // The ingredient is single-count, so this normally empties it and one ingredient is used
        // per batch.
        ingredient.method_7934(1);
        if (ingredient.method_7960()) ingredient = class_1799.field_8037;
        clearResults();
        finished = true;
        batchLocked = false;
        processing = false;
        stopStartRotation = runningRotation(animationTicks);
        stopTicks = 0;
        // Pinned to the maximum so progress() reports 1.0 after finishing.
        mixTicks = PROCESS_TICKS;

        if (field_11863 != null) {
            field_11863.method_8396(null, field_11867, class_3417.field_14793.comp_349(), class_3419.field_15245, 0.9F, 1.35F);
        }
        sync();
    }

    private class_1269 depositLiquid(class_1657 player, class_1268 hand) {
        int slot = firstEmptyLiquidSlot();
        if (slot < 0) {
            message(player, "message.compoundv.mixer.full");
            return class_1269.field_21466;
        }

        class_1799 held = player.method_5998(hand);
        class_1799 existing = firstLiquid();
        // Compatibility is checked only against the lowest filled slot; with an empty basin,
        // existing is empty and the decision rests with canShareBasin.
        if (!MixerRecipes.canShareBasin(existing, held)) {
            message(player, "message.compoundv.mixer.cannot_mix");
            return class_1269.field_21466;
        }

        // Stores one item, then hands back the container that MixerRecipes gives for this liquid.
        liquids.set(slot, held.method_46651(1));
        consumeAndReplace(player, hand, MixerRecipes.containerForDepositedLiquid(held));
        finished = false;
        tryStartPoweredBatch();
        sync();
        return class_1269.field_21466;
    }

    private class_1269 extractBottle(class_1657 player, class_1268 hand) {
        int slot = topLiquidSlot();
        if (slot < 0) {
            message(player, "message.compoundv.mixer.empty");
            return class_1269.field_21466;
        }
        // Bottles are refused for liquids that must come out by syringe, and the slot stays
        // filled.
        if (MixerRecipes.requiresSyringe(liquids.get(slot))) {
            message(player, "message.compoundv.mixer.no_syringe");
            return class_1269.field_21466;
        }

        class_1799 output = liquids.get(slot).method_46651(1);
        liquids.set(slot, class_1799.field_8037);
        consumeAndReplace(player, hand, output);
        finished = false;
        sync();
        return class_1269.field_21466;
    }

    private class_1269 extractSyringe(class_1657 player, class_1268 hand) {
        int slot = topLiquidSlot();
        if (slot < 0) {
            message(player, "message.compoundv.mixer.empty");
            return class_1269.field_21466;
        }

        // An empty result means this liquid has no syringe form and the slot is left alone.
        class_1799 output = MixerRecipes.syringeFor(liquids.get(slot));
        if (output.method_7960()) {
            message(player, "message.compoundv.mixer.no_syringe");
            return class_1269.field_21466;
        }
        liquids.set(slot, class_1799.field_8037);
        consumeAndReplace(player, hand, output);
        finished = false;
        sync();
        return class_1269.field_21466;
    }

    private class_1269 insertIngredient(class_1657 player, class_1268 hand) {
        if (!ingredient.method_7960()) {
            message(player, "message.compoundv.mixer.ingredient_occupied");
            return class_1269.field_21466;
        }

        class_1799 held = player.method_5998(hand);
        ingredient = held.method_46651(1);
        // Creative players keep their held item while still filling the slot.
        if (!player.method_31549().field_7477) held.method_7934(1);
        finished = false;
        tryStartPoweredBatch();
        sync();
        return class_1269.field_21466;
    }

    private void consumeAndReplace(class_1657 player, class_1268 hand, class_1799 replacement) {
        class_1799 held = player.method_5998(hand);
        // In creative the held stack stays as it is and the replacement is simply added.
        if (player.method_31549().field_7477) {
            giveOrDrop(player, replacement);
            return;
        }

        held.method_7934(1);
        // When the last item is used up, the replacement takes its place in the same hand;
        // otherwise it goes to the inventory or is dropped if that is full.
        if (held.method_7960()) {
            player.method_6122(hand, replacement);
        } else {
            giveOrDrop(player, replacement);
        }
    }

    private void giveOrDrop(class_1657 player, class_1799 stack) {
        if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false);
    }

    private void message(class_1657 player, String key) {
        player.method_7353(class_2561.method_43471(key), true);
    }

    private int firstEmptyLiquidSlot() {
        for (int i = 0; i < CAPACITY; i++) if (liquids.get(i).method_7960()) return i;
        return -1;
    }

    private int topLiquidSlot() {
        for (int i = CAPACITY - 1; i >= 0; i--) if (!liquids.get(i).method_7960()) return i;
        return -1;
    }

    private class_1799 firstLiquid() {
        for (class_1799 stack : liquids) if (!stack.method_7960()) return stack;
        return class_1799.field_8037;
    }

    private void clearResults() {
        for (int i = 0; i < CAPACITY; i++) results.set(i, class_1799.field_8037);
    }

    /**
     * Called on block replacement; spawns the held ingredient stack as an item entity at the
     * block's position.
     */
    public void dropContents() {
        if (field_11863 == null || field_11863.field_9236) return;
        if (!ingredient.method_7960()) {
            class_1264.method_5449(field_11863, field_11867.method_10263(), field_11867.method_10264(), field_11867.method_10260(), ingredient);
        }
    }

    private void sync() {
        method_5431();
        // Marks the block for a client update so the renderer and counters on clients match the
        // server.
        if (field_11863 instanceof class_3218 serverWorld) serverWorld.method_14178().method_14128(field_11867);
    }

    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        nbt.method_10566("Liquids", writeStacks(liquids));
        nbt.method_10566("Results", writeStacks(results));
        nbt.method_10566("Ingredient", ingredient.method_7953(new class_2487()));
        nbt.method_10556("RedstonePowered", redstonePowered);
        nbt.method_10556("Processing", processing);
        nbt.method_10556("Finished", finished);
        nbt.method_10556("BatchLocked", batchLocked);
        nbt.method_10569("AnimationTicks", animationTicks);
        nbt.method_10569("MixTicks", mixTicks);
        nbt.method_10569("StopTicks", stopTicks);
        nbt.method_10548("StopStartRotation", stopStartRotation);
    }

    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        readStacks(nbt.method_10554("Liquids", 10), liquids);
        readStacks(nbt.method_10554("Results", 10), results);
        ingredient = class_1799.method_7915(nbt.method_10562("Ingredient"));
        redstonePowered = nbt.method_10577("RedstonePowered");
        processing = nbt.method_10577("Processing");
        finished = nbt.method_10577("Finished");
        // Data without the newer keys falls back to pending results and the single "ProcessTicks" counter
        batchLocked = nbt.method_10545("BatchLocked")
                ? nbt.method_10577("BatchLocked")
                : !finished && results.stream().anyMatch(stack -> !stack.method_7960());
        // Old data with only ProcessTicks uses it for the animation counter too.
        animationTicks = nbt.method_10545("AnimationTicks") ? nbt.method_10550("AnimationTicks") : nbt.method_10550("ProcessTicks");
        // Old ProcessTicks values are capped at PROCESS_TICKS, because mixTicks never goes past
        // 200.
        mixTicks = nbt.method_10545("MixTicks") ? nbt.method_10550("MixTicks") : Math.min(PROCESS_TICKS, nbt.method_10550("ProcessTicks"));
        stopTicks = nbt.method_10550("StopTicks");
        stopStartRotation = nbt.method_10583("StopStartRotation");
    }

    private static class_2499 writeStacks(class_2371<class_1799> stacks) {
        class_2499 list = new class_2499();
        for (class_1799 stack : stacks) list.add(stack.method_7953(new class_2487()));
        return list;
    }

    private static void readStacks(class_2499 list, class_2371<class_1799> stacks) {
        // Missing list entries, such as from shorter saved data, become empty stacks, so each slot
        // is set.
        for (int i = 0; i < stacks.size(); i++) stacks.set(i, i < list.size() ? class_1799.method_7915(list.method_10602(i)) : class_1799.field_8037);
    }

    @Override
    public class_2487 method_16887() {
        // The initial chunk data carries the full NBT, so clients that load the block later also
        // get contents and counters.
        return method_38244();
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    public class_2371<class_1799> liquids() {
        return liquids;
    }

    public class_2371<class_1799> results() {
        return results;
    }

    public class_1799 ingredient() {
        return ingredient;
    }

    public boolean processing() {
        return processing;
    }

    public boolean finished() {
        return finished;
    }

    public boolean batchLocked() {
        return batchLocked;
    }

    /**
     * Returns the animation counter, which includes the start animation ticks, not mixTicks.
     */
    public int processTicks() {
        return animationTicks;
    }

    public int stopTicks() {
        return stopTicks;
    }

    public float stopStartRotation() {
        return stopStartRotation;
    }

    public float progress(float tickDelta) {
        // The partial tick is added only while mixTicks is actually advancing; for example
        // mixTicks 100 with tickDelta 0.5 gives 100.5 / 200 = 0.5025.
        float partial = processing && animationTicks > START_ANIMATION_TICKS ? tickDelta : 0.0F;
        return Math.min(1.0F, (mixTicks + partial) / PROCESS_TICKS);
    }

    /**
     * Keyframed angle curve of the running animation: still until tick 20, up to 45 by 40.834,
     * back to 32.5 by 45.834, 65 by 49.166, 135 by 70, then falling 18 per tick; for example tick
     * 30 gives 45 * 10 / 20.834, about 21.6, and tick 75 gives 135 - 5 * 18 = 45.
     */
    public static float runningRotation(float ticks) {
        if (ticks <= 20.0F) return 0.0F;
        if (ticks <= 40.834F) return lerp(ticks, 20.0F, 40.834F, 0.0F, 45.0F);
        if (ticks <= 45.834F) return lerp(ticks, 40.834F, 45.834F, 45.0F, 32.5F);
        if (ticks <= 49.166F) return lerp(ticks, 45.834F, 49.166F, 32.5F, 65.0F);
        if (ticks <= 70.0F) return lerp(ticks, 49.166F, 70.0F, 65.0F, 135.0F);
        return 135.0F - (ticks - 70.0F) * 18.0F;
    }

    private static float lerp(float value, float from, float to, float start, float end) {
        // Linear interpolation with no clamping; callers keep value inside [from, to] through the
        // range checks above.
        return start + (end - start) * ((value - from) / (to - from));
    }
}
