/*
 * Keeps a persisted per-world record of reward chests under compoundv_dragon_rewards. Each chest
 * is keyed by its packed block position and holds one separately rolled 27-slot list for each
 * participant UUID. register hooks three callbacks: an end-of-tick handler that restores missing
 * recorded blocks in the world matching class_1937.field_25181, a use callback that gives the
 * player their own list, and a break callback that refuses to break a recorded chest. place clears
 * earlier records and blocks before rolling new rewards. The menu edits the stored list directly,
 * so items taken from it stay taken.
 */
package lorvalin.compoundv.dragon;

import lorvalin.compoundv.item.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_5819;

public final class DragonRewardChest {
	/**
	 * SIZE sets the length of both the rolled lists and the lists rebuilt in fromNbt, so saved
	 * rewards always load into 27 slots. EGG_SLOT is index 13 of 0..26.
	 */
	private static final int SIZE = 27;
	private static final int EGG_SLOT = 13;
	/**
	 * State.get uses this as the only key to look up the persisted state.
	 */
	private static final String SAVE_KEY = "compoundv_dragon_rewards";

	private DragonRewardChest() {
	}

	public static void register() {
		// Only the world matching class_1937.field_25181 gets its missing blocks restored each
		// tick. Records in other worlds are not put back.
		ServerTickEvents.END_WORLD_TICK.register(world -> {
			if (world.method_27983() == class_1937.field_25181) {
				State.get(world).ensureBlocks(world);
			}
		});
		UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
			// Client-side calls return field_5811, the same result as a use on a block that is not
			// a reward chest.
			if (!(world instanceof class_3218 serverWorld) || !(player instanceof class_3222 serverPlayer)) {
				return class_1269.field_5811;
			}
			// open reports true both when it shows the menu and when it sends the non-participant
			// message.
			return open(serverWorld, hit.method_17777(), serverPlayer) ? class_1269.field_5812 : class_1269.field_5811;
		});
		// Returning false cancels the break, so only recorded reward chests are protected. On the
		// client side every break is allowed.
		PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) ->
				!(world instanceof class_3218 serverWorld) || !isRewardChest(serverWorld, pos));
	}

	/**
	 * Records the rewards before setting the block, and drops the new record if method_8652
	 * returns false. Earlier chests are already gone because replace clears them. A null
	 * participant set records a chest with no rewards, so every opener gets the non-participant
	 * message.
	 */
	public static boolean place(class_3218 world, class_2338 pos, Set<UUID> participants) {
		State state = State.get(world);
		state.replace(world, pos, participants == null ? Set.of() : participants, world.field_9229);
		boolean placed = world.method_8652(pos, class_2246.field_10034.method_9564(), 3);
		if (!placed) {
			state.remove(pos);
		}
		return placed;
	}

	/**
	 * Removes every recorded block but leaves the records in place. Only replace clears the
	 * records.
	 */
	public static void removeExistingBlock(class_3218 world) {
		State.get(world).removeBlocks(world);
	}

	/**
	 * Both checks are needed: a recorded position now holding another block, or the same block at
	 * an unrecorded position, does not count.
	 */
	public static boolean isRewardChest(class_3218 world, class_2338 pos) {
		return world.method_8320(pos).method_27852(class_2246.field_10034) && State.get(world).contains(pos);
	}

	private static boolean open(class_3218 world, class_2338 pos, class_3222 player) {
		if (!isRewardChest(world, pos)) {
			return false;
		}

		State state = State.get(world);
		// Rewards are looked up by player UUID, so each participant sees and empties only their
		// own list. null means no list was rolled for this UUID.
		class_2371<class_1799> stacks = state.rewards(pos, player.method_5667());
		if (stacks == null) {
			player.method_7353(class_2561.method_43470("You did not participate in this dragon fight."), true);
			return true;
		}

		player.method_17355(new class_3908() {
			@Override
			public class_2561 method_5476() {
				return class_2561.method_43470("Loot Chest");
			}

			@Override
			public class_1703 method_17357(int syncId, class_1661 playerInventory, class_1657 ignored) {
				// The inventory wraps the stored list itself, not a copy, so each change made in
				// the menu writes straight into the persisted state.
				return class_1707.method_19245(syncId, playerInventory, new RewardInventory(world, pos, state, stacks));
			}
		});
		return true;
	}

	/**
	 * Sets the egg slot first. Then, for each optional item, it draws a fresh float and scatters
	 * the item only if the draw is below that item's threshold. The field_8620 stack is always
	 * added. The egg plus at most 11 scattered stacks fill at most 12 of the 27 slots.
	 */
	private static class_2371<class_1799> roll(class_5819 random) {
		class_2371<class_1799> stacks = class_2371.method_10213(SIZE, class_1799.field_8037);
		stacks.set(EGG_SLOT, new class_1799(class_1802.field_8840));

		if (random.method_43057() < 0.90F) {
			scatter(stacks, new class_1799(class_1802.field_8613, 1 + random.method_43048(5)), random);
		}
		if (random.method_43057() < 0.020F) {
			scatter(stacks, new class_1799(class_1802.field_8137), random);
		}
		if (random.method_43057() < 0.010F) {
			scatter(stacks, new class_1799(ModItems.V_ONE), random);
		}
		if (random.method_43057() < 0.050F) {
			scatter(stacks, new class_1799(class_1802.field_8367), random);
		}

		scatter(stacks, new class_1799(class_1802.field_8620, 10 + random.method_43048(31)), random);
		if (random.method_43057() < 0.50F) {
			scatter(stacks, new class_1799(class_1802.field_8477, 1 + random.method_43048(5)), random);
		}
		if (random.method_43057() < 0.030F) {
			scatter(stacks, new class_1799(class_1802.field_41946), random);
		}
		if (random.method_43057() < 0.10F) {
			scatter(stacks, new class_1799(ModItems.COMPOUND_CATALYST), random);
		}
		if (random.method_43057() < 0.10F) {
			scatter(stacks, new class_1799(ModItems.EMPTY_SYRINGE, 1 + random.method_43048(5)), random);
		}
		if (random.method_43057() < 0.010F) {
			scatter(stacks, new class_1799(ModItems.SHAKE_SHACK), random);
		}
		if (random.method_43057() < 0.000010F) {
			scatter(stacks, new class_1799(ModItems.TIKI_TIKI_COMPOSTO_V1), random);
		}
		return stacks;
	}

	// Puts the stack into a random empty slot.
	private static void scatter(class_2371<class_1799> stacks, class_1799 stack, class_5819 random) {
		// Retries random indices until it finds an empty slot. This relies on the caller leaving
		// one empty, which roll does.
		int slot;
		do {
			slot = random.method_43048(SIZE);
		} while (!stacks.get(slot).method_7960());
		stacks.set(slot, stack);
	}

	/**
	 * Adapts one participant's stored list to class_1263. Each change to the list ends in
	 * method_5431, which calls State.method_80, the same call State makes after its own changes.
	 */
	private static final class RewardInventory implements class_1263 {
		private final class_3218 world;
		private final class_2338 pos;
		private final State state;
		private final class_2371<class_1799> stacks;

		private RewardInventory(class_3218 world, class_2338 pos, State state, class_2371<class_1799> stacks) {
			this.world = world;
			this.pos = pos;
			this.state = state;
			this.stacks = stacks;
		}

		@Override
		public int method_5439() {
			return stacks.size();
		}

		@Override
		public boolean method_5442() {
			return stacks.stream().allMatch(class_1799::method_7960);
		}

		@Override
		public class_1799 method_5438(int slot) {
			return stacks.get(slot);
		}

		@Override
		public class_1799 method_5434(int slot, int amount) {
			// method_5431 runs only when something was taken. An empty result leaves the state
			// untouched.
			class_1799 result = class_1262.method_5430(stacks, slot, amount);
			if (!result.method_7960()) {
				method_5431();
			}
			return result;
		}

		@Override
		public class_1799 method_5441(int slot) {
			class_1799 result = class_1262.method_5428(stacks, slot);
			if (!result.method_7960()) {
				method_5431();
			}
			return result;
		}

		@Override
		public void method_5447(int slot, class_1799 stack) {
			// The stack is stored before its count is capped, so the cap set by method_5444 also
			// applies to the stored stack.
			stacks.set(slot, stack);
			if (stack.method_7947() > method_5444()) {
				stack.method_7939(method_5444());
			}
			method_5431();
		}

		@Override
		public void method_5431() {
			state.method_80();
		}

		@Override
		public boolean method_5443(class_1657 player) {
			// Usable only while the block is still a recorded reward chest and the player's
			// method_5649 value to the block centre (+0.5 on each axis) is at most 64.0.
			return DragonRewardChest.isRewardChest(world, pos)
					&& player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0;
		}

		@Override
		public void method_5448() {
			// Clearing the shared list empties the player's stored rewards, not just this view.
			stacks.clear();
			method_5431();
		}
	}

	private static final class State extends class_18 {
		/**
		 * The outer key is the position packed by method_10063 and unpacked by
		 * class_2338.method_10092. The inner map holds one list per participant UUID.
		 */
		private final Map<Long, Map<UUID, class_2371<class_1799>>> chests = new HashMap<>();

		private static State get(class_3218 world) {
			return world.method_17983().method_17924(State::fromNbt, State::new, SAVE_KEY);
		}

		private boolean contains(class_2338 pos) {
			return chests.containsKey(pos.method_10063());
		}

		private class_2371<class_1799> rewards(class_2338 pos, UUID player) {
			Map<UUID, class_2371<class_1799>> chest = chests.get(pos.method_10063());
			return chest == null ? null : chest.get(player);
		}

		/**
		 * Rolls one independent list per participant from the same random source. An empty set
		 * still records the position with an empty map, which contains reports as present.
		 */
		private void create(class_2338 pos, Set<UUID> participants, class_5819 random) {
			Map<UUID, class_2371<class_1799>> rewards = new HashMap<>();
			for (UUID participant : participants) {
				rewards.put(participant, DragonRewardChest.roll(random));
			}
			chests.put(pos.method_10063(), rewards);
			method_80();
		}

		/**
		 * Order matters: removeBlocks reads the old positions from chests, so clearing the map
		 * first would leave the old blocks standing.
		 */
		private void replace(class_3218 world, class_2338 pos, Set<UUID> participants, class_5819 random) {
			removeBlocks(world);
			chests.clear();
			create(pos, participants, random);
		}

		private void removeBlocks(class_3218 world) {
			for (long packedPos : Set.copyOf(chests.keySet())) {
				class_2338 oldPos = class_2338.method_10092(packedPos);
				// Only blocks still matching class_2246.field_10034 are removed, so a position now
				// holding something else is left alone.
				if (world.method_8320(oldPos).method_27852(class_2246.field_10034)) {
					world.method_8650(oldPos, false);
				}
			}
		}

		private void remove(class_2338 pos) {
			// The state is marked only when a record actually existed.
			if (chests.remove(pos.method_10063()) != null) {
				method_80();
			}
		}

		// Restores any recorded reward chest whose block has gone missing.
		private void ensureBlocks(class_3218 world) {
			// Runs every end tick for the matching world, and calls method_8652 only where the
			// block differs.
			for (long packedPos : chests.keySet()) {
				class_2338 pos = class_2338.method_10092(packedPos);
				if (!world.method_8320(pos).method_27852(class_2246.field_10034)) {
					world.method_8652(pos, class_2246.field_10034.method_9564(), 3);
				}
			}
		}

		@Override
		public class_2487 method_75(class_2487 nbt) {
			// Saved shape: Chests is a list of compounds, each with a long Pos and a Rewards list.
			// Each Rewards entry holds a Player UUID plus the items written by
			// class_1262.method_5426.
			class_2499 chestList = new class_2499();
			for (Map.Entry<Long, Map<UUID, class_2371<class_1799>>> chest : chests.entrySet()) {
				class_2487 chestNbt = new class_2487();
				chestNbt.method_10544("Pos", chest.getKey());
				class_2499 playerList = new class_2499();
				for (Map.Entry<UUID, class_2371<class_1799>> reward : chest.getValue().entrySet()) {
					class_2487 playerNbt = new class_2487();
					playerNbt.method_25927("Player", reward.getKey());
					class_1262.method_5426(playerNbt, reward.getValue());
					playerList.add(playerNbt);
				}
				chestNbt.method_10566("Rewards", playerList);
				chestList.add(chestNbt);
			}
			nbt.method_10566("Chests", chestList);
			return nbt;
		}

		private static State fromNbt(class_2487 nbt) {
			State state = new State();
			class_2499 chestList = nbt.method_10554("Chests", 10);
			for (int chestIndex = 0; chestIndex < chestList.size(); chestIndex++) {
				class_2487 chestNbt = chestList.method_10602(chestIndex);
				Map<UUID, class_2371<class_1799>> rewards = new HashMap<>();
				class_2499 playerList = chestNbt.method_10554("Rewards", 10);
				for (int playerIndex = 0; playerIndex < playerList.size(); playerIndex++) {
					class_2487 playerNbt = playerList.method_10602(playerIndex);
					// Entries without a Player value are skipped, so their items are dropped on
					// load.
					if (!playerNbt.method_25928("Player")) {
						continue;
					}
					// Each list is rebuilt at SIZE empty stacks before method_5429 fills it, so
					// slots absent from the data stay empty.
					class_2371<class_1799> stacks = class_2371.method_10213(SIZE, class_1799.field_8037);
					class_1262.method_5429(playerNbt, stacks);
					rewards.put(playerNbt.method_25926("Player"), stacks);
				}
				// A chest whose Rewards list is empty or fully skipped is still recorded, so its
				// block stays protected and restored.
				state.chests.put(chestNbt.method_10537("Pos"), rewards);
			}
			return state;
		}
	}
}
