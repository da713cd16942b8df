/*
 * Runs a timed, server-side side effect when a player gains certain powers from Compound V. It
 * also keeps two input locks per player: the effect's own lock held in State, and a temporary
 * interruption stored as an expiry time with a reason. startFromCompoundV replaces any running
 * effect, sends a lock to the client and calls the power's start hook. tick must run once per
 * player per tick to expire interruptions, run the power's per-tick hook and stop the effect when
 * its age reaches its duration. stop runs the cleanup hook and re-sends whatever lock remains, and
 * the disconnect handler clears all three maps.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.blood.BloodExplosionManager;
import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.ohfather.OhFatherManager;
import lorvalin.compoundv.power.UncontrolledActivationNetworking.LockReason;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.shifter.ShifterManager;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.stormfront.StormfrontManager;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.translucent.TranslucentManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

public final class UncontrolledActivationManager {
	private static final int HOMELANDER_GLOW_TICKS = 60;
	private static final int HOMELANDER_FULL_TICKS = 100;
	private static final int BUTCHER_TICKS = 120;
	private static final int A_TRAIN_TICKS = 60;
	private static final int SOLDIER_BOY_CHARGE_TICKS = 60;
	private static final int STORMFRONT_TICKS = 80;
	private static final int STARLIGHT_TICKS = 120;
	private static final int OH_FATHER_TICKS = 80;
	private static final int KIMIKO_TICKS = 1;
	private static final int BLOOD_MANIPULATION_TICKS = 100;
	private static final int TRANSLUCENT_TICKS = 100;
	private static final int LOVE_SAUSAGE_TICKS = 1;
	private static final int TERMITE_TICKS = 38;

	/**
	 * Running effect per player UUID; an entry exists only between startFromCompoundV and stop or
	 * disconnect.
	 */
	private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
	/**
	 * Clock value at which a temporary interruption ends; an entry stays after it expires until
	 * tickTemporaryInterruption or isInputLocked removes it.
	 */
	private static final Map<UUID, Long> INTERRUPTED_UNTIL = new ConcurrentHashMap<>();
	/**
	 * Reason sent with the interruption lock, removed together with its matching expiry.
	 */
	private static final Map<UUID, UncontrolledActivationNetworking.LockReason> INTERRUPTION_REASONS = new ConcurrentHashMap<>();

	private UncontrolledActivationManager() {
	}

	/**
	 * Call once at setup so a disconnecting player's effect is cleaned up and no map entries are
	 * left behind. The state is removed before stopEffect runs, and unlike stop no lock packet is
	 * sent.
	 */
	public static void register() {
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			State state = STATES.remove(handler.field_14140.method_5667());
			if (state != null) {
				stopEffect(handler.field_14140, state);
			}
			INTERRUPTED_UNTIL.remove(handler.field_14140.method_5667());
			INTERRUPTION_REASONS.remove(handler.field_14140.method_5667());
		});
	}

	/**
	 * Does nothing when the feature is off, power is null or the power has no listed side effect.
	 * stop runs first so an earlier effect's cleanup finishes before the new State replaces it.
	 */
	public static void startFromCompoundV(class_3222 player, Power power) {
		if (!GeneralConfig.uncontrolledActivationEnabled() || power == null || !hasSideEffect(power)) {
			return;
		}

		stop(player);
		State state = new State(power, duration(power));
		STATES.put(player.method_5667(), state);
		UncontrolledActivationNetworking.sendLock(player, true);
		startEffect(player, state);
	}

	/**
	 * A Shifter transformation locks input whatever the config says. An expired interruption is
	 * cleared here too, and the unlock packet goes out only if no running effect still holds its
	 * own lock. Turning the config off while an effect runs stops it on the next query.
	 */
	public static boolean isInputLocked(class_3222 player) {
		if (ShifterManager.isTransforming(player)) {
			return true;
		}

		Long interruptedUntil = INTERRUPTED_UNTIL.get(player.method_5667());
		if (interruptedUntil != null) {
			if (player.method_51469().method_8510() < interruptedUntil) {
				return true;
			}

			// The two-argument remove deletes only if the stored expiry is still the one just
			// read, so a longer interruption set in the meantime survives.
			if (INTERRUPTED_UNTIL.remove(player.method_5667(), interruptedUntil)) {
				INTERRUPTION_REASONS.remove(player.method_5667());
				State uncontrolled = STATES.get(player.method_5667());
				if (uncontrolled == null || !uncontrolled.inputLocked) {
					UncontrolledActivationNetworking.sendLock(player, false);
				}
			}
		}

		if (!GeneralConfig.uncontrolledActivationEnabled()) {
			stop(player);
			return false;
		}

		State state = STATES.get(player.method_5667());
		return state != null && state.inputLocked;
	}

	public static void interruptInput(class_3222 player, int ticks) {
		interruptInput(player, ticks, LockReason.GENERIC);
	}

	/**
	 * Non-positive durations are ignored. merge with Math::max keeps the later expiry: at clock
	 * 100, an existing lock until 150 plus a new 20-tick call stays at 150, not 120. The reason is
	 * always overwritten, but a packet is sent only if no interruption was active or the reason
	 * changed.
	 */
	public static void interruptInput(class_3222 player, int ticks, LockReason reason) {
		if (ticks <= 0) {
			return;
		}

		boolean wasInterrupted = isTemporarilyInterrupted(player);
		LockReason previousReason = interruptionReason(player);
		long until = player.method_51469().method_8510() + ticks;
		INTERRUPTED_UNTIL.merge(player.method_5667(), until, Math::max);
		INTERRUPTION_REASONS.put(player.method_5667(), reason);
		if (!wasInterrupted || previousReason != reason) {
			UncontrolledActivationNetworking.sendLock(player, true, reason);
		}
	}

	/**
	 * Interruption expiry is checked before the early return, so players with no running effect
	 * still get unlocked. The effect stops if the config is off, the method_5805 check fails, or
	 * the player no longer has the power.
	 */
	public static void tick(class_3222 player) {
		tickTemporaryInterruption(player);
		State state = STATES.get(player.method_5667());
		if (state == null) {
			return;
		}

		if (!GeneralConfig.uncontrolledActivationEnabled() || !player.method_5805() || !PowerManager.has(player, state.power)) {
			stop(player);
			return;
		}

		tickEffect(player, state);
		// age counts the ticks already run. With a 60-tick duration the hook runs for ages 0 to
		// 59, and stop fires right after the 60th call.
		state.age++;
		if (state.age >= state.durationTicks) {
			stop(player);
		}
	}

	public static void stop(class_3222 player) {
		State state = STATES.remove(player.method_5667());
		if (state == null) {
			return;
		}

		stopEffect(player, state);
		// The packet reflects any temporary interruption still active, so ending an effect does
		// not unlock a player who is also interrupted.
		boolean interrupted = isTemporarilyInterrupted(player);
		UncontrolledActivationNetworking.sendLock(player, interrupted, interruptionReason(player));
	}

	private static void tickTemporaryInterruption(class_3222 player) {
		Long interruptedUntil = INTERRUPTED_UNTIL.get(player.method_5667());
		if (interruptedUntil == null || player.method_51469().method_8510() < interruptedUntil) {
			return;
		}

		if (INTERRUPTED_UNTIL.remove(player.method_5667(), interruptedUntil)) {
			INTERRUPTION_REASONS.remove(player.method_5667());
			State uncontrolled = STATES.get(player.method_5667());
			if (uncontrolled == null || !uncontrolled.inputLocked) {
				UncontrolledActivationNetworking.sendLock(player, false);
			}
		}
	}

	public static boolean isTemporarilyInterrupted(class_3222 player) {
		Long interruptedUntil = INTERRUPTED_UNTIL.get(player.method_5667());
		return interruptedUntil != null && player.method_51469().method_8510() < interruptedUntil;
	}

	private static LockReason interruptionReason(class_3222 player) {
		return INTERRUPTION_REASONS.getOrDefault(player.method_5667(), LockReason.GENERIC);
	}

	/**
	 * LITTLE_CRICKET is listed here and shares Termite's duration and tick hook.
	 */
	private static boolean hasSideEffect(Power power) {
		return power == ModPowers.LASER_EYES
			|| power == ModPowers.HEAT_VISION
			|| power == ModPowers.BUTCHER
			|| power == ModPowers.SUPER_SPEED
			|| power == ModPowers.SOLDIER_BOY
			|| power == ModPowers.STORMFRONT
			|| power == ModPowers.STARLIGHT
			|| power == ModPowers.FATHER_SPEECH
			|| power == ModPowers.KIMIKO
			|| power == ModPowers.BLOOD_MANIPULATION
			|| power == ModPowers.TRANSLUCENT
			|| power == ModPowers.LOVE_SAUSAGE
			|| power == ModPowers.TERMITE
			|| power == ModPowers.LITTLE_CRICKET;
	}

	/**
	 * Laser powers run a glow phase and then a full phase: 60 + 100 = 160 ticks. An unmatched
	 * power returns 0, but hasSideEffect keeps such powers from reaching State.
	 */
	private static int duration(Power power) {
		if (power == ModPowers.LASER_EYES || power == ModPowers.HEAT_VISION) {
			return HOMELANDER_GLOW_TICKS + HOMELANDER_FULL_TICKS;
		}

		if (power == ModPowers.BUTCHER) {
			return BUTCHER_TICKS;
		}
		if (power == ModPowers.SUPER_SPEED) {
			return A_TRAIN_TICKS;
		}
		if (power == ModPowers.SOLDIER_BOY) {
			return SOLDIER_BOY_CHARGE_TICKS;
		}
		if (power == ModPowers.STORMFRONT) {
			return STORMFRONT_TICKS;
		}
		if (power == ModPowers.STARLIGHT) {
			return STARLIGHT_TICKS;
		}
		if (power == ModPowers.FATHER_SPEECH) {
			return OH_FATHER_TICKS;
		}
		if (power == ModPowers.KIMIKO) {
			return KIMIKO_TICKS;
		}
		if (power == ModPowers.BLOOD_MANIPULATION) {
			return BLOOD_MANIPULATION_TICKS;
		}
		if (power == ModPowers.TRANSLUCENT) {
			return TRANSLUCENT_TICKS;
		}
		if (power == ModPowers.LOVE_SAUSAGE) {
			return LOVE_SAUSAGE_TICKS;
		}
		if (power == ModPowers.TERMITE || power == ModPowers.LITTLE_CRICKET) {
			return TERMITE_TICKS;
		}
		return 0;
	}

	/**
	 * Powers without a branch here start acting in tickEffect instead, firing on the first tick
	 * because nextActionTick begins at 0.
	 */
	private static void startEffect(class_3222 player, State state) {
		if (state.power == ModPowers.LASER_EYES || state.power == ModPowers.HEAT_VISION) {
			LaserVisionManager.setUncontrolledLaser(player, 0);
		} else if (state.power == ModPowers.SUPER_SPEED) {
			SuperSpeedPower.startForcedSupersprint(player, A_TRAIN_TICKS);
		} else if (state.power == ModPowers.SOLDIER_BOY) {
			SoldierBoyManager.startUncontrolledBlast(player, SOLDIER_BOY_CHARGE_TICKS);
		} else if (state.power == ModPowers.STARLIGHT) {
			StarlightManager.startUncontrolledPulse(player);
		} else if (state.power == ModPowers.KIMIKO) {
			KimikoManager.fireUncontrolledRadiation(player);
		} else if (state.power == ModPowers.TRANSLUCENT) {
			TranslucentManager.startUncontrolledInvisibility(player, TRANSLUCENT_TICKS);
		} else if (state.power == ModPowers.LOVE_SAUSAGE) {
			ButcherManager.fireUncontrolledTap(player);
		}
	}

	private static void tickEffect(class_3222 player, State state) {
		if (state.power == ModPowers.LASER_EYES || state.power == ModPowers.HEAT_VISION) {
			// Sends level 0 during the first 60 ticks and 10 afterwards, re-sent every tick.
			LaserVisionManager.setUncontrolledLaser(player, state.age < HOMELANDER_GLOW_TICKS ? 0 : 10);
			return;
		}

		if (state.power == ModPowers.BUTCHER) {
			// The first tentacle fires on the first tick, and later ones wait a random 10 to 20
			// ticks. The target set gathered here is handed to releaseUncontrolledTargets on stop.
			if (state.age >= state.nextActionTick) {
				ButcherManager.fireUncontrolledTentacle(player, state.butcherMutationTargets);
				state.nextActionTick = state.age + randomDelay(player, 10, 20);
			}
		} else if (state.power == ModPowers.STORMFRONT) {
			if (state.age >= state.nextActionTick) {
				StormfrontManager.spawnUncontrolledLightning(player, 10.0D);
				state.nextActionTick = state.age + randomDelay(player, 10, 20);
			}
		} else if (state.power == ModPowers.STARLIGHT) {
			StarlightManager.tickUncontrolledPulse(player);
		} else if (state.power == ModPowers.BLOOD_MANIPULATION) {
			if (state.age >= state.nextActionTick) {
				BloodExplosionManager.fireUncontrolledExplosion(player);
				// Fixed 20-tick spacing: over 100 ticks this fires at ages 0, 20, 40, 60 and 80.
				state.nextActionTick = state.age + 20;
			}
		} else if (state.power == ModPowers.FATHER_SPEECH) {
			if (state.age >= state.nextActionTick) {
				OhFatherManager.fireUncontrolledTap(player);
				state.nextActionTick = state.age + randomDelay(player, 20, 40);
			}
		} else if (state.power == ModPowers.TERMITE || state.power == ModPowers.LITTLE_CRICKET) {
			// Even ages step up the ladder: age 0 uses index 1, age 2 uses index 2, and age 36
			// would use index 19, capped at the last entry.
			if (state.age % 2 == 0) {
				int index = Math.min(TermiteManager.SIZE_LADDER.length - 1, state.age / 2 + 1);
				TermiteManager.forceManifestationStep(player, TermiteManager.SIZE_LADDER[index]);
			}
		}
	}

	/**
	 * Only these powers have a stop hook; the one-shot and interval powers have no branch here.
	 */
	private static void stopEffect(class_3222 player, State state) {
		if (state.power == ModPowers.LASER_EYES || state.power == ModPowers.HEAT_VISION) {
			LaserVisionManager.stopUncontrolledLaser(player);
		} else if (state.power == ModPowers.BUTCHER) {
			ButcherManager.releaseUncontrolledTargets(player, state.butcherMutationTargets);
		} else if (state.power == ModPowers.SUPER_SPEED) {
			SuperSpeedPower.stopForcedSupersprint(player);
		} else if (state.power == ModPowers.STARLIGHT) {
			StarlightManager.stopUncontrolledPulse(player);
		} else if (state.power == ModPowers.TRANSLUCENT) {
			TranslucentManager.stopUncontrolledInvisibility(player);
		}
	}

	/**
	 * The bound passed is maxTicks - minTicks + 1, so with 10 and 20 it is 11.
	 */
	private static int randomDelay(class_3222 player, int minTicks, int maxTicks) {
		return minTicks + player.method_6051().method_43048(maxTicks - minTicks + 1);
	}

	/**
	 * Per-player effect progress: age counts ticks run, nextActionTick schedules the interval
	 * powers, and butcherMutationTargets collects Butcher tentacle targets for release on stop.
	 */
	private static final class State {
		private final Power power;
		private final int durationTicks;
		private int age;
		private int nextActionTick;
		private boolean inputLocked = true;
		private final Set<UUID> butcherMutationTargets = new HashSet<>();

		private State(Power power, int durationTicks) {
			this.power = power;
			this.durationTicks = durationTicks;
		}
	}
}
