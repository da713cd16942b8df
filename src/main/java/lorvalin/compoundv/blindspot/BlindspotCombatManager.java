/*
 * Runs the Blindspot power's sword blocking, grounded dodge and counter bonus for players, with
 * per-player state in a map keyed by UUID. tick counts timers down and ends blocking when the
 * power or the sword is gone. The network handlers call setSwordBlocking and requestDodge, and the
 * damage hooks call shouldCancelDamage, modifyIncomingDamage and modifyOutgoingDamage. Absorbed
 * damage builds pressure that eventually breaks a block and starts a cooldown, while each
 * successful block arms a one-hit counter bonus. Clients receive this through
 * BlackNoirNetworking's state packet, always as combat mode with no quiet flag, combat lock or
 * dodge cooldown.
 */
package lorvalin.compoundv.blindspot;

import lorvalin.compoundv.blacknoir.BlackNoirDodgeDirection;
import lorvalin.compoundv.blacknoir.BlackNoirMode;
import lorvalin.compoundv.blacknoir.BlackNoirNetworking;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1829;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8103;

public final class BlindspotCombatManager {
	private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

	private BlindspotCombatManager() {
	}

	public static void tick(class_3222 player) {
		// Failing canUse drops all state and sends clients a zeroed state.
		if (!canUse(player)) {
			remove(player);
			return;
		}

		State state = state(player);
		if (state.dodgeTicks > 0) {
			state.dodgeTicks--;
		}

		if (state.swordBlockCooldownTicks > 0) {
			state.swordBlockCooldownTicks--;
		}

		// Switching away from a sword ends the block and clears the pressure built up under it.
		if (state.blocking && !isHoldingSword(player)) {
			state.blocking = false;
			resetBlockPressure(state);
		}

		// State goes out every tick, so clients never lag more than a tick behind.
		broadcast(player, state);
	}

	public static void setSwordBlocking(class_3222 player, boolean blocking) {
		// Only hasPower is checked here; a silenced holder still gets a state entry, but canUse
		// then forces the flag false.
		if (!hasPower(player)) {
			return;
		}

		State state = state(player);
		// A request during a cooldown is refused; with 40 cooldown ticks left, blocking stays
		// false.
		state.blocking = blocking && canUse(player) && state.swordBlockCooldownTicks <= 0 && isHoldingSword(player);
		if (!state.blocking) {
			resetBlockPressure(state);
		}

		broadcast(player, state);
	}

	public static void requestDodge(class_3222 player, BlackNoirDodgeDirection direction) {
		if (!canUse(player) || direction == null) {
			return;
		}

		State state = state(player);
		// dodgeTicks is both the dodge window and its cooldown, so no new dodge starts until the
		// previous one has run out.
		if (!player.method_24828() || state.dodgeTicks > 0) {
			return;
		}

		class_243 forward = player.method_5828(1.0F);
		forward = new class_243(forward.field_1352, 0.0, forward.field_1350);
		// Looking almost straight up or down leaves no horizontal direction, so the dodge is
		// refused.
		if (forward.method_1027() < 1.0E-5) {
			return;
		}

		forward = forward.method_1029();
		// This is forward rotated a quarter turn in the horizontal plane; forward (0,0,1) gives
		// right (-1,0,0).
		class_243 right = new class_243(-forward.field_1350, 0.0, forward.field_1352);
		class_243 directional = switch (direction) {
			case FORWARD -> forward;
			case BACKWARD -> forward.method_22882();
			case LEFT -> right.method_22882();
			case RIGHT -> right;
		};

		BlindspotConfig config = BlindspotConfig.current();
		state.dodgeTicks = config.dodgeDurationTicks;
		// Velocity is replaced by the unit direction times dodgeSpeed, plus the configured upward
		// component.
		player.method_18799(directional.method_1021(config.dodgeSpeed)
			.method_1031(0.0, config.dodgeVerticalVelocity, 0.0));
		player.field_6037 = true;
		player.field_6017 = 0.0F;

		BlackNoirNetworking.broadcastDodge(player, direction);
		player.method_51469().method_43128(
			null,
			player.method_23317(),
			player.method_23318(),
			player.method_23321(),
			class_3417.field_14706,
			class_3419.field_15248,
			0.55F,
			0.65F
		);
		broadcast(player, state);
	}

	public static boolean shouldCancelDamage(class_1309 defender, class_1282 source, float amount) {
		// Damage of the GODOLKIN_VIRUS type is never cancelled or reduced by this power.
		if (!(defender instanceof class_3222 player) || !canUse(player) || source.method_49708(ModDamageTypes.GODOLKIN_VIRUS)) {
			return false;
		}

		State state = state(player);
		// During a dodge, all damage is cancelled except sources carrying the
		// class_8103.field_42242 tag.
		if (state.dodgeTicks > 0 && !source.method_48789(class_8103.field_42242)) {
			return true;
		}

		// A block cancels only direct melee or projectile damage; other damage is left for
		// modifyIncomingDamage.
		if (state.blocking && isHoldingSword(player) && isIncomingCombatDamage(source)) {
			onSuccessfulBlock(player, state, source, amount);
			return true;
		}

		return false;
	}

	public static float modifyIncomingDamage(class_1309 defender, class_1282 source, float amount) {
		if (!(defender instanceof class_3222 player) || !canUse(player) || source.method_49708(ModDamageTypes.GODOLKIN_VIRUS)) {
			return amount;
		}

		State state = state(player);
		// The multiplier applies to any non-virus damage while a sword block is up, not only to
		// the combat damage that shouldCancelDamage absorbs.
		return state.blocking && isHoldingSword(player)
			? amount * (float) BlindspotConfig.current().swordBlockDamageMultiplier
			: amount;
	}

	public static float modifyOutgoingDamage(class_1297 attacker, class_1282 source, float amount) {
		if (!(attacker instanceof class_3222 player) || !canUse(player) || !isDirectMeleeDamage(source)) {
			return amount;
		}

		State state = state(player);
		// The bonus is spent on the first direct melee hit, so only one hit per arming gets it.
		if (state.counterDamageBonus > 0.0F) {
			amount += state.counterDamageBonus;
			state.counterDamageBonus = 0.0F;
			broadcast(player, state);
		}
		return amount;
	}

	public static void remove(class_3222 player) {
		State state = STATES.remove(player.method_5667());
		if (state != null) {
			state.blocking = false;
			state.dodgeTicks = 0;
			resetBlockPressure(state);
		}
		// A zeroed state is broadcast even when the player had no entry.
		BlackNoirNetworking.broadcastState(player, BlackNoirMode.COMBAT, false, false, 0, 0, 0);
	}

	private static void onSuccessfulBlock(class_3222 player, State state, class_1282 source, float amount) {
		BlindspotConfig config = BlindspotConfig.current();
		long now = player.method_37908().method_8510();
		// Hits farther apart than the reset window start from zero; with a window of 40, hits at
		// ticks 100 and 150 do not accumulate.
		if (now - state.lastBlockPressureTick > config.blockPressureResetTicks) {
			state.blockPressure = 0.0F;
		}
		state.lastBlockPressureTick = now;
		state.blockPressure += Math.max(0.0F, amount);
		// Repeated blocks do not stack the bonus; it stays at the configured boost.
		state.counterDamageBonus = Math.max(state.counterDamageBonus, (float) config.blockCounterDamageBoost);

		class_3218 world = player.method_51469();
		world.method_43128(
			null,
			player.method_23317(),
			player.method_23318(),
			player.method_23321(),
			class_3417.field_14833,
			class_3419.field_15248,
			0.5F,
			1.1F + player.method_6051().method_43057() * 0.9F
		);
		// Particles spawn at 55% of the player's height.
		class_243 center = player.method_19538().method_1031(0.0, player.method_17682() * 0.55, 0.0);
		world.method_14199(
			class_2398.field_11248,
			center.field_1352,
			center.field_1351,
			center.field_1350,
			18,
			0.32,
			0.32,
			0.32,
			0.12
		);

		pushAttacker(player, source);
		// With a limit of 20, absorbed hits of 8, 8 and 6 reach 22 and break the block, which
		// starts the break cooldown.
		if (state.blockPressure >= config.blockDamageLimit) {
			state.blocking = false;
			state.swordBlockCooldownTicks = config.swordBlockBreakCooldownTicks;
			resetBlockPressure(state);
			player.method_6021();
			player.method_7353(class_2561.method_43471("message.compoundv.blindspot.block_broken"), true);
		}
		broadcast(player, state);
	}

	private static void pushAttacker(class_1309 defender, class_1282 source) {
		if (!(source.method_5529() instanceof class_1309 attacker) || attacker == defender) {
			return;
		}

		class_243 push = attacker.method_19538().method_1020(defender.method_19538());
		push = new class_243(push.field_1352, 0.0, push.field_1350);
		// When the attacker stands at the same horizontal spot, the push falls back to the
		// defender's facing, and then to +z.
		if (push.method_1027() < 1.0E-5) {
			push = defender.method_5828(1.0F);
			push = new class_243(push.field_1352, 0.0, push.field_1350);
		}
		if (push.method_1027() < 1.0E-5) {
			push = new class_243(0.0, 0.0, 1.0);
		}
		attacker.method_45319(push.method_1029());
		attacker.field_6037 = true;
	}

	private static boolean isIncomingCombatDamage(class_1282 source) {
		return isDirectMeleeDamage(source) || source.method_5526() instanceof class_1676;
	}

	private static boolean isDirectMeleeDamage(class_1282 source) {
		// The direct source must be the living attacker itself, so arrows and other indirect hits
		// do not count as melee.
		return source.method_5526() instanceof class_1309 && source.method_5526() == source.method_5529();
	}

	private static boolean isHoldingSword(class_1309 player) {
		// A sword in either hand counts.
		return player.method_6047().method_7909() instanceof class_1829 || player.method_6079().method_7909() instanceof class_1829;
	}

	private static boolean canUse(class_3222 player) {
		return player.method_5805() && hasPower(player) && !PowerSilenceManager.isSilenced(player);
	}

	private static boolean hasPower(class_3222 player) {
		return PowerAbilityAccess.has(player, ModPowers.BLINDSPOT);
	}

	private static State state(class_3222 player) {
		return STATES.computeIfAbsent(player.method_5667(), ignored -> new State());
	}

	private static void broadcast(class_3222 player, State state) {
		BlackNoirNetworking.broadcastState(
			player,
			BlackNoirMode.COMBAT,
			false,
			state.blocking,
			0,
			0,
			state.swordBlockCooldownTicks
		);
	}

	// A tick far in the past, so the next block always starts with fresh pressure
	private static void resetBlockPressure(State state) {
		state.blockPressure = 0.0F;
		// The halved minimum keeps now - lastBlockPressureTick from overflowing; starting from
		// Long.MIN_VALUE, the difference would wrap negative and never exceed the reset window.
		state.lastBlockPressureTick = Long.MIN_VALUE / 2L;
	}

	private static final class State {
		private int dodgeTicks;
		private int swordBlockCooldownTicks;
		private float counterDamageBonus;
		private float blockPressure;
		private long lastBlockPressureTick = Long.MIN_VALUE / 2L;
		private boolean blocking;
	}
}
