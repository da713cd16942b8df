/*
 * Runs a teleport power for both server players and mobs, keeping one mutable state record per
 * entity UUID in a static map that is filled lazily on first access. Players spend a private
 * energy pool held in that record, which the per-tick player update refills, while mobs spend from
 * the power resource store behind a PowerCaster and use only the cooldown, hang and dodge
 * counters. Each successful teleport follows the same sequence: check or pay the cost, search for
 * a spot free of collisions and fluid, play particles and sound at the origin, move, then repeat
 * the effects at the destination. Players can also hold one grabbed entity, which moves with them
 * on teleports and is released, thrown or dropped through a claim in GrabOwnershipManager.
 */
package lorvalin.compoundv.hughie;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.item.SyringeInjectionManager;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.caster.PowerResourceStore;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.GrabTier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

public final class HughieManager
{
	/**
	 * Keyed by entity UUID for players and mobs alike; entries appear on first access and are
	 * removed only by onRevoked or depower.
	 */
	private static final Map<UUID, HughieState> STATES = new HashMap<>();

	private HughieManager()
	{
	}

	/**
	 * Holds all per-entity counters; the tick-based fields count down once per update, and zero
	 * means inactive.
	 */
	private static class HughieState
	{
		/**
		 * Player-only pool; mob costs are drawn from the caster's resource store instead.
		 */
		private double energy;
		/**
		 * Absolute world time (method_8510 value) before which a new manual teleport is refused.
		 */
		private long cooldownEnd;
		private int dodgeCooldownTicks;
		/**
		 * While positive, each update zeroes the entity's fall distance; every successful teleport
		 * sets it to 6.
		 */
		private int hangTicks;
		/**
		 * While positive, the player's idle recharge is paused; teleports set it to 20, so
		 * regeneration resumes 20 updates later.
		 */
		private int regenCooldownTicks;
		/**
		 * Lets the mob tick run at most once per world time, even if it is invoked several times
		 * in the same game tick.
		 */
		private long lastMobTick = Long.MIN_VALUE;
		private boolean autoDodgeEnabled = true;
		/**
		 * The UUID is the source of truth for the grab; grabbedTarget is only a cached reference
		 * that resolveGrabbedTarget revalidates.
		 */
		private UUID grabbedTargetUuid;
		private class_1309 grabbedTarget;
		/**
		 * Captured at grab time so restoreTarget or throwTarget can give back the original
		 * no-gravity flag.
		 */
		private boolean grabbedTargetHadNoGravity;
		/**
		 * Counts held ticks to pace the hold sound and the state broadcasts.
		 */
		private int grabTicks;
		private HughieState(double maxEnergy)
		{
			this.energy = maxEnergy;
		}
	}

	/**
	 * Replaces any existing record, so a regrant starts from full energy with fresh counters.
	 */
	public static void onGranted(class_3222 player)
	{
		HughieConfig config = HughieConfig.current();
		STATES.put(player.method_5667(), new HughieState(config.maximumEnergy));
	}

	/**
	 * The grab is released before the record is removed, because releaseGrab needs the stored UUID
	 * and no-gravity flag; releaseGrab accepts a null record.
	 */
	public static void onRevoked(class_3222 player)
	{
		releaseGrab(player, STATES.get(player.method_5667()));
		STATES.remove(player.method_5667());
	}

	/**
	 * Per-tick player update: unlimited energy pins the pool at its maximum; otherwise recharge is
	 * added only once the regen pause has expired. With idleRechargePerSecond at 10, the base gain
	 * is 0.5 per tick before EnergyModifiers, capped at maximumEnergy.
	 */
	public static void tick(class_3222 player)
	{
		HughieConfig config = HughieConfig.current();
		HughieState state = state(player);
		if (EnergyModifiers.hasUnlimitedEnergy(player))
		{
			state.energy = config.maximumEnergy;
		}
		else if (state.regenCooldownTicks == 0 && state.energy < config.maximumEnergy)
		{
			state.energy = Math.min(config.maximumEnergy, state.energy + EnergyModifiers.modifyRecharge(player, config.idleRechargePerSecond / 20.0D));
		}
		// The decrement comes after the regen check, so a pause of 20 blocks recharge for exactly
		// 20 ticks.
		if (state.regenCooldownTicks > 0)
		{
			state.regenCooldownTicks--;
		}
		if (state.dodgeCooldownTicks > 0)
		{
			state.dodgeCooldownTicks--;
		}
		if (state.hangTicks > 0)
		{
			state.hangTicks--;
			player.field_6017 = 0.0F;
		}
		// Grab upkeep runs every tick so that an invalid or lost target is released promptly.
		tickGrab(player, state);

		// Sends the pool, its maximum and the effective targeted range every tick so the client
		// display stays current.
		HughieNetworking.sendEnergy(player, (float)state.energy, (float)config.maximumEnergy, (float)targetedTeleportRange(player, config));
	}

	/**
	 * Mob-only gate: it needs a living mob caster with the power and a locked target, mode 0
	 * (directional) or 1 (random), an expired cooldown, and enough resource after
	 * MobVSystemManager adjusts the cost.
	 */
	public static boolean canStart(PowerCaster caster, int mode)
	{
		if (caster == null || !(caster.entity() instanceof class_1308) || !caster.alive() || !caster.has(ModPowers.HUGHIE))
		{
			return false;
		}
		if (caster.lockedTarget() == null)
		{
			return false;
		}
		if (mode != 0 && mode != 1)
		{
			return false;
		}
		long now = caster.world().method_8510();
		HughieState state = state(caster.uuid());
		if (now < state.cooldownEnd)
		{
			return false;
		}
		HughieConfig config = HughieConfig.current();
		double cost = mode == 1 ? config.randomTeleportEnergyCost : config.teleportEnergyCost;
		// With infiniteEnergy set, the cost test is skipped entirely.
		return GeneralConfig.infiniteEnergy()
			|| caster.resources().get(ModPowers.HUGHIE.getId()) >= MobVSystemManager.adjustResourceCost((class_1308)caster.entity(), cost);
	}

	/**
	 * Mob teleport: it repeats canStart, charges the adjusted cost up front, then searches for a
	 * destination and refunds the cost if the search fails.
	 */
	public static boolean startTeleport(PowerCaster caster, int mode)
	{
		if (!canStart(caster, mode))
		{
			return false;
		}
		class_1309 entity = caster.entity();
		HughieConfig config = HughieConfig.current();
		HughieState state = state(caster.uuid());
		long now = caster.world().method_8510();
		double rawCost = mode == 1 ? config.randomTeleportEnergyCost : config.teleportEnergyCost;
		double cost = MobVSystemManager.adjustResourceCost((class_1308)entity, rawCost);
		// tryConsume is still called even though canStart checked the balance, so a false result
		// here aborts with nothing spent.
		if (!GeneralConfig.infiniteEnergy() && !caster.resources().tryConsume(ModPowers.HUGHIE.getId(), cost))
		{
			return false;
		}
		class_243 origin = entity.method_19538();
		class_243 destination = mode == 1
			? findRandomSafeDestination((class_3218)entity.method_37908(), entity, config.randomTeleportRadius)
			: findDirectionalDestination((class_3218)entity.method_37908(), entity, caster.aimDirection(), config.teleportRange);
		if (destination == null)
		{
			if (!GeneralConfig.infiniteEnergy())
			{
				// The refund writes back the balance plus cost, restoring exactly the amount
				// taken.
				caster.resources().set(ModPowers.HUGHIE.getId(), caster.resources().get(ModPowers.HUGHIE.getId()) + cost);
			}
			return false;
		}
		// Cooldown, hang and regen pause are set only after a destination is found, so a failed
		// search leaves the mob free to retry.
		state.cooldownEnd = now + config.cooldownTicks;
		state.hangTicks = 6;
		state.regenCooldownTicks = 20;
		spawnTeleportEffects((class_3218)entity.method_37908(), origin, entity.method_17681(), entity.method_17682());
		((class_3218)entity.method_37908()).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_14879, class_3419.field_15248, 1.0F, 1.0F);
		entity.method_5859(destination.field_1352, destination.field_1351, destination.field_1350);
		entity.field_6017 = 0.0F;
		// Only downward velocity is cancelled; horizontal and upward motion are kept, and the
		// entity is flagged as having modified velocity.
		class_243 velocity = entity.method_18798();
		if (velocity.field_1351 < 0.0D)
		{
			entity.method_18800(velocity.field_1352, 0.0D, velocity.field_1350);
			entity.field_6037 = true;
		}
		// Origin effects come before the move and destination effects after it, with the teleport
		// effect packet sent in between.
		HughieNetworking.sendTeleportEffect(entity, origin, destination);
		spawnTeleportEffects((class_3218)entity.method_37908(), destination, entity.method_17681(), entity.method_17682());
		((class_3218)entity.method_37908()).method_43128(null, destination.field_1352, destination.field_1351, destination.field_1350, class_3417.field_14879, class_3419.field_15248, 1.0F, 1.0F);
		return true;
	}

	/**
	 * Mob counter update; no energy regenerates here because mob costs live in the resource store.
	 */
	public static void tick(PowerCaster caster)
	{
		if (caster == null)
		{
			return;
		}
		HughieState state = state(caster.uuid());
		long now = caster.world().method_8510();
		// Guards against duplicate calls within one tick, which would otherwise run the counters
		// down twice as fast.
		if (state.lastMobTick == now)
		{
			return;
		}
		state.lastMobTick = now;
		if (state.hangTicks > 0)
		{
			state.hangTicks--;
			caster.entity().field_6017 = 0.0F;
		}
		if (state.regenCooldownTicks > 0)
		{
			state.regenCooldownTicks--;
		}
		if (state.dodgeCooldownTicks > 0)
		{
			state.dodgeCooldownTicks--;
		}
	}

	/**
	 * Mob auto-dodge, which returns true once the mob has paid and been moved. It returns false
	 * for non-mobs, mobs without the power, syringe participants, when auto-teleport is off in
	 * config, for sources in tag class_8103.field_42242, and for the Godolkin virus type.
	 */
	public static boolean shouldCancelDamage(class_1309 entity, class_1282 source, float amount)
	{
		if (!(entity instanceof class_1308 mob) || !PowerAbilityAccess.has(mob, ModPowers.HUGHIE) || SyringeInjectionManager.isInjectionParticipant(entity))
		{
			return false;
		}
		if (!HughieConfig.current().autoTeleportOnDamage || source.method_48789(class_8103.field_42242) || source.method_49708(ModDamageTypes.GODOLKIN_VIRUS))
		{
			return false;
		}
		HughieState state = state(entity.method_5667());
		HughieConfig config = HughieConfig.current();
		// A dodge cooldown of N ticks means at least N mob ticks between dodges.
		if (!state.autoDodgeEnabled || state.dodgeCooldownTicks > 0)
		{
			return false;
		}
		double cost = MobVSystemManager.adjustResourceCost(mob, config.autoTeleportEnergyCost);
		if (!GeneralConfig.infiniteEnergy())
		{
			// A caster is built on the spot, with the mob's current target, only to reach its
			// resource store.
			MobPowerCaster caster = new MobPowerCaster(mob, mob.method_5968());
			if (!caster.resources().tryConsume(ModPowers.HUGHIE.getId(), cost))
			{
				return false;
			}
		}
		class_3218 world = (class_3218)entity.method_37908();
		// Fall damage is dodged in place
		class_243 destination = source.method_49708(class_8111.field_42345) ? entity.method_19538() : findRandomSafeDestination(world, entity, config.randomTeleportRadius);
		if (destination == null)
		{
			if (!GeneralConfig.infiniteEnergy())
			{
				// The refund mirrors startTeleport: balance plus the adjusted cost.
				MobPowerCaster caster = new MobPowerCaster(mob, mob.method_5968());
				PowerResourceStore store = caster.resources();
				store.set(ModPowers.HUGHIE.getId(), store.get(ModPowers.HUGHIE.getId()) + cost);
			}
			return false;
		}
		// The mob dodge uses the dodge cooldown rather than cooldownEnd and leaves fall distance
		// and velocity untouched.
		state.dodgeCooldownTicks = config.autoDodgeCooldownTicks;
		state.hangTicks = 6;
		state.regenCooldownTicks = 20;
		class_243 origin = entity.method_19538();
		spawnTeleportEffects(world, origin, entity.method_17681(), entity.method_17682());
		world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_14879, class_3419.field_15248, 1.0F, 1.0F);
		entity.method_5859(destination.field_1352, destination.field_1351, destination.field_1350);
		HughieNetworking.sendTeleportEffect(entity, origin, destination);
		spawnTeleportEffects(world, destination, entity.method_17681(), entity.method_17682());
		world.method_43128(null, destination.field_1352, destination.field_1351, destination.field_1350, class_3417.field_14879, class_3419.field_15248, 1.0F, 1.0F);
		return true;
	}

	/**
	 * True during the 6-tick hang window after any teleport, for players and mobs alike.
	 */
	public static boolean isActive(PowerCaster caster)
	{
		return caster != null && state(caster.uuid()).hangTicks > 0;
	}

	public static void release(PowerCaster caster)
	{
	}

	public static void stop(PowerCaster caster, boolean aborted)
	{
		release(caster);
	}

	/**
	 * With the record removed, the next access starts again from full energy and cleared counters.
	 */
	public static void depower(PowerCaster caster)
	{
		if (caster != null)
		{
			STATES.remove(caster.uuid());
		}
	}

	/**
	 * Player request dispatcher keyed on a mode number: 4 toggles the grab, 5 throws, 3 flips
	 * auto-dodge, 2 is a targeted teleport to a block read from buffer, 1 is random, and any other
	 * value is directional. Modes 3 to 5 bypass both cooldown and energy.
	 */
	public static void teleport(class_3222 player, int mode, class_2540 buffer)
	{
		if (!PowerAbilityAccess.has(player, ModPowers.HUGHIE))
		{
			return;
		}
		// state(player) creates the record here if it does not exist yet.
		HughieState state = state(player);
		if (mode == 4)
		{
			toggleGrab(player, state);
			return;
		}
		if (mode == 5)
		{
			throwGrabbed(player, state);
			return;
		}

		if (mode == 3)
		{
			state.autoDodgeEnabled = !state.autoDodgeEnabled;
			// Shows the on/off state in the action bar, green for on and red for off.
			player.method_7353(class_2561.method_43469("message.compoundv.hughie.auto_dodge",
				class_2561.method_43471(state.autoDodgeEnabled ? "options.on" : "options.off")
					.method_27692(state.autoDodgeEnabled ? class_124.field_1060 : class_124.field_1061)), true);
			return;
		}

		HughieConfig config = HughieConfig.current();
		class_3218 world = player.method_51469();
		long now = world.method_8510();
		if (now < state.cooldownEnd)
		{
			return;
		}

		// The cost depends on the mode and is then adjusted for the player by VSystemManager;
		// energy is only checked here and is deducted after a destination is confirmed.
		double rawCost = mode == 2 ? config.targetedTeleportEnergyCost : mode == 1 ? config.randomTeleportEnergyCost : config.teleportEnergyCost;
		double cost = VSystemManager.adjustResourceCost(player, rawCost);
		if (!EnergyModifiers.hasUnlimitedEnergy(player) && state.energy < cost)
		{
			return;
		}

		class_243 originPos = player.method_19538();
		class_243 destPos;

		if (mode == 2)
		{
			if (buffer == null)
			{
				return;
			}
			// The client-picked block is accepted only if it lies within the effective targeted
			// range plus 2 of the player; with a range of 32, up to 34 blocks passes.
			class_2338 targetPos = buffer.method_10811();
			if (!targetPos.method_19769(player.method_19538(), targetedTeleportRange(player, config) + 2.0D))
			{
				return;
			}
			// Places the player centred on top of the chosen block.
			destPos = new class_243(targetPos.method_10263() + 0.5D, targetPos.method_10264() + 1.0D, targetPos.method_10260() + 0.5D);

			// The box uses the player's current bounding box size. The spot must be free of
			// collisions and contain no fluid, and unlike the other modes there is no vertical
			// search.
			class_238 playerBox = player.method_5829();
			double halfWidth = (playerBox.field_1320 - playerBox.field_1323) / 2.0D;
			double height = playerBox.field_1325 - playerBox.field_1322;
			class_238 candidateBox = new class_238(
				destPos.field_1352 - halfWidth,
				destPos.field_1351,
				destPos.field_1350 - halfWidth,
				destPos.field_1352 + halfWidth,
				destPos.field_1351 + height,
				destPos.field_1350 + halfWidth
			);
			if (!world.method_8587(player, candidateBox) || world.method_22345(candidateBox))
			{
				return;
			}
		}
		else if (mode == 1)
		{
			destPos = findRandomSafeDestination(world, player, config.randomTeleportRadius);
		}
		else
		{
			destPos = findDirectionalDestination(world, player, directionalTeleportRange(player, config));
		}

		if (destPos == null)
		{
			return;
		}

		// The deduction is clamped at zero so the pool cannot go negative.
		if (!EnergyModifiers.hasUnlimitedEnergy(player))
		{
			state.energy = Math.max(0.0D, state.energy - cost);
		}
		// A cooldown of zero or less leaves cooldownEnd unchanged, so no wait is imposed.
		if (config.cooldownTicks > 0)
		{
			state.cooldownEnd = now + config.cooldownTicks;
		}

		// Equipment is dropped at the origin before the move, so items stay where the player
		// stood.
		if (config.dropItemsOnTeleport)
		{
			dropItemsAtOrigin(world, player, originPos);
		}

		spawnTeleportEffects(world, originPos, player.method_17681(), player.method_17682());
		world.method_43128(null, originPos.field_1352, originPos.field_1351, originPos.field_1350, class_3417.field_14879, class_3419.field_15248, 1.0F, 1.0F);

		player.method_5859(destPos.field_1352, destPos.field_1351, destPos.field_1350);
		// The grabbed target follows only after the player has moved, placed relative to destPos.
		teleportGrabbedTarget(player, state, destPos);
		player.field_6017 = 0.0F;

		class_243 currentVel = player.method_18798();
		if (currentVel.field_1351 < 0.0D)
		{
			player.method_18800(currentVel.field_1352, 0.0D, currentVel.field_1350);
			player.field_6037 = true;
		}

		// Hang and regen pause are set after the move, with the same values as the mob path.
		state.hangTicks = 6;
		state.regenCooldownTicks = 20;
		HughieNetworking.sendTeleportEffect(player, originPos, destPos);
		spawnTeleportEffects(world, destPos, player.method_17681(), player.method_17682());
		world.method_43128(null, destPos.field_1352, destPos.field_1351, destPos.field_1350, class_3417.field_14879, class_3419.field_15248, 1.0F, 1.0F);

		HughieNetworking.sendEnergy(player, (float)state.energy, (float)config.maximumEnergy, (float)targetedTeleportRange(player, config));
	}

	/**
	 * A second press releases the grab. A new grab needs the unlocked requirement, a raycast hit
	 * within the laser grab range, a valid level-1 target and a successful claim; the claim
	 * callback lets GrabOwnershipManager force a release later.
	 */
	private static void toggleGrab(class_3222 player, HughieState state)
	{
		if (state.grabbedTargetUuid != null)
		{
			releaseGrab(player, state);
			return;
		}
		if (!AbilityRequirementRegistry.isUnlocked(player, AbilityRequirementRegistry.HUGHIE_GRAB)) return;
		class_1309 target = CopiedStrengthAbilityMechanics.raycastTarget(player, LaserConfig.current().grabRange, GrabTier.LEVEL_1);
		if (target == null || !CopiedStrengthAbilityMechanics.validTarget(player, target, GrabTier.LEVEL_1)) return;
		if (!GrabOwnershipManager.claim(player, target, HughieManager.class, () -> releaseGrab(player, state))) return;
		state.grabbedTargetUuid = target.method_5667();
		state.grabbedTarget = target;
		// The gravity flag is recorded before any holding starts.
		state.grabbedTargetHadNoGravity = target.method_5740();
		state.grabTicks = 0;
		class_243 anchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
		VanillaAbilitySoundscape.grabAcquire(player.method_51469(), anchor, target.method_5829().method_1005());
		HughieNetworking.broadcastGrabState(player, target.method_5628(), anchor);
	}

	/**
	 * Each tick re-resolves the target and releases it if the requirement was lost or the target
	 * is missing or invalid; otherwise holdTarget positions it and returns the anchor.
	 */
	private static void tickGrab(class_3222 player, HughieState state)
	{
		if (state.grabbedTargetUuid == null) return;
		class_1309 target = resolveGrabbedTarget(player, state);
		if (!AbilityRequirementRegistry.isUnlocked(player, AbilityRequirementRegistry.HUGHIE_GRAB) || target == null || !CopiedStrengthAbilityMechanics.validTarget(player, target, GrabTier.LEVEL_1))
		{
			releaseGrab(player, state);
			return;
		}
		class_243 anchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
		// Plays the pulse sound at held ticks 20, 40, 60 and so on, never at tick 0.
		if (state.grabTicks > 0 && state.grabTicks % 20 == 0) VanillaAbilitySoundscape.grabHoldPulse(player.method_51469(), target.method_5829().method_1005());
		// The post-increment tests the old count, so broadcasts go out on ticks 0, 2, 4 and so on,
		// at half the tick rate.
		if (((state.grabTicks++) & 1) == 0) HughieNetworking.broadcastGrabState(player, target.method_5628(), anchor);
	}

	/**
	 * The claim is dropped before throwTarget, then the local fields are cleared, and a -1 id
	 * tells clients that nothing is held.
	 */
	private static void throwGrabbed(class_3222 player, HughieState state)
	{
		class_1309 target = resolveGrabbedTarget(player, state);
		if (target == null)
		{
			releaseGrab(player, state);
			return;
		}
		GrabOwnershipManager.release(player, state.grabbedTargetUuid);
		VanillaAbilitySoundscape.grabThrow(player.method_51469(), target.method_5829().method_1005());
		CopiedStrengthAbilityMechanics.throwTarget(player, target, state.grabbedTargetHadNoGravity, GrabTier.LEVEL_1);
		clearGrabState(state);
		HughieNetworking.broadcastGrabState(player, -1, class_243.field_1353);
	}

	/**
	 * Places the target 1.5 blocks behind the destination along the player's horizontal facing,
	 * then snaps it to a safe height. Facing +x with a destination at x 100 gives x 98.5. Looking
	 * straight up or down falls back to +z, which puts the target 1.5 blocks on the -z side.
	 */
	private static void teleportGrabbedTarget(class_3222 player, HughieState state, class_243 destination)
	{
		class_1309 target = resolveGrabbedTarget(player, state);
		if (target == null) return;
		class_243 horizontal = player.method_5828(1.0F).method_18805(1.0D, 0.0D, 1.0D);
		if (horizontal.method_1027() < 1.0E-6D) horizontal = new class_243(0.0D, 0.0D, 1.0D);
		class_243 safe = findSafeSpot(player.method_51469(), target, destination.method_1020(horizontal.method_1029().method_1021(1.5D)));
		// If no safe spot is found, the target stays where it was.
		if (safe == null) return;
		// The drop setting applies to the target as well, dropping its gear at its own position.
		if (HughieConfig.current().dropItemsOnTeleport)
		{
			dropItemsAtOrigin(player.method_51469(), target, target.method_19538());
		}
		target.method_5859(safe.field_1352, safe.field_1351, safe.field_1350);
		target.field_6017 = 0.0F;
	}

	/**
	 * Returns the cached reference while its UUID still matches and the claim is live; otherwise
	 * it looks the UUID up in the player's world and refreshes the cache. Returns null when both
	 * steps fail.
	 */
	private static class_1309 resolveGrabbedTarget(class_3222 player, HughieState state)
	{
		if (state == null || state.grabbedTargetUuid == null) return null;
		if (state.grabbedTarget != null && state.grabbedTargetUuid.equals(state.grabbedTarget.method_5667()) && GrabOwnershipManager.isClaimTargetLive(player, state.grabbedTarget))
		{
			return state.grabbedTarget;
		}
		class_1297 entity = player.method_51469().method_14190(state.grabbedTargetUuid);
		if (entity instanceof class_1309 living && GrabOwnershipManager.isClaimTargetLive(player, living))
		{
			state.grabbedTarget = living;
			return living;
		}
		return null;
	}

	/**
	 * Accepts a null record or a record with no grab. Target resolution comes before the claim
	 * release because resolution checks claim liveness through GrabOwnershipManager.
	 */
	private static void releaseGrab(class_3222 player, HughieState state)
	{
		if (state == null || state.grabbedTargetUuid == null) return;
		class_1309 target = resolveGrabbedTarget(player, state);
		GrabOwnershipManager.release(player, state.grabbedTargetUuid);
		if (target != null)
		{
			VanillaAbilitySoundscape.grabDrop(player.method_51469(), target.method_5829().method_1005());
			// Gravity is restored only when the entity can still be found, but the local state and
			// the client broadcast are cleared either way.
			CopiedStrengthAbilityMechanics.restoreTarget(target, state.grabbedTargetHadNoGravity, true);
		}
		clearGrabState(state);
		HughieNetworking.broadcastGrabState(player, -1, class_243.field_1353);
	}

	/**
	 * Uses get rather than state, so no record is created for a player who has none.
	 */
	public static void interruptGrab(class_3222 player)
	{
		releaseGrab(player, STATES.get(player.method_5667()));
	}

	/**
	 * Resets every grab field, with grabTicks back at 0 so the next hold starts its pacing afresh.
	 */
	private static void clearGrabState(HughieState state)
	{
		state.grabbedTargetUuid = null;
		state.grabbedTarget = null;
		state.grabbedTargetHadNoGravity = false;
		state.grabTicks = 0;
	}

	/**
	 * Player auto-dodge. It has the same exclusions as the mob version plus the player's toggle,
	 * but energy is checked first and deducted only after a destination is found, so nothing ever
	 * needs refunding.
	 */
	public static boolean shouldCancelDamage(class_1657 player, class_1282 source, float amount)
	{
		if (!(player instanceof class_3222 serverPlayer) || !PowerAbilityAccess.has(serverPlayer, ModPowers.HUGHIE))
		{
			return false;
		}
		if (SyringeInjectionManager.isInjectionParticipant(serverPlayer))
		{
			return false;
		}
		HughieState state = state(serverPlayer);
		HughieConfig config = HughieConfig.current();
		if (!config.autoTeleportOnDamage || !state.autoDodgeEnabled || source.method_48789(class_8103.field_42242) || source.method_49708(ModDamageTypes.GODOLKIN_VIRUS))
		{
			return false;
		}
		if (state.dodgeCooldownTicks > 0)
		{
			return false;
		}
		double cost = VSystemManager.adjustResourceCost(serverPlayer, config.autoTeleportEnergyCost);
		if (!EnergyModifiers.hasUnlimitedEnergy(serverPlayer) && state.energy < cost)
		{
			return false;
		}

		class_3218 world = serverPlayer.method_51469();
		class_243 destPos;
		// This test runs before any search, so this source keeps the player in place and cannot
		// fail for lack of a spot.
		if (source.method_49708(class_8111.field_42345))
		{
			destPos = serverPlayer.method_19538();
		}
		else
		{
			destPos = findRandomSafeDestination(world, serverPlayer, config.randomTeleportRadius);
			if (destPos == null)
			{
				return false;
			}
		}

		if (!EnergyModifiers.hasUnlimitedEnergy(serverPlayer))
		{
			state.energy = Math.max(0.0D, state.energy - cost);
		}
		// The dodge cooldown is separate from cooldownEnd, so a dodge does not block a manual
		// teleport.
		state.dodgeCooldownTicks = config.autoDodgeCooldownTicks;

		class_243 originPos = serverPlayer.method_19538();
		// Same sequence as the manual path: drop gear, origin effects, move, carry the grabbed
		// target, clamp downward velocity, then destination effects and an energy update.
		if (config.dropItemsOnTeleport)
		{
			dropItemsAtOrigin(world, serverPlayer, originPos);
		}
		spawnTeleportEffects(world, originPos, serverPlayer.method_17681(), serverPlayer.method_17682());
		world.method_43128(null, originPos.field_1352, originPos.field_1351, originPos.field_1350, class_3417.field_14879, class_3419.field_15248, 1.0F, 1.0F);

		serverPlayer.method_5859(destPos.field_1352, destPos.field_1351, destPos.field_1350);
		teleportGrabbedTarget(serverPlayer, state, destPos);
		serverPlayer.field_6017 = 0.0F;

		class_243 currentVel = serverPlayer.method_18798();
		if (currentVel.field_1351 < 0.0D)
		{
			serverPlayer.method_18800(currentVel.field_1352, 0.0D, currentVel.field_1350);
			serverPlayer.field_6037 = true;
		}

		state.hangTicks = 6;
		state.regenCooldownTicks = 20;
		HughieNetworking.sendTeleportEffect(serverPlayer, originPos, destPos);
		spawnTeleportEffects(world, destPos, serverPlayer.method_17681(), serverPlayer.method_17682());
		world.method_43128(null, destPos.field_1352, destPos.field_1351, destPos.field_1350, class_3417.field_14879, class_3419.field_15248, 1.0F, 1.0F);

		HughieNetworking.sendEnergy(serverPlayer, (float)state.energy, (float)config.maximumEnergy, (float)targetedTeleportRange(serverPlayer, config));

		return true;
	}

	/**
	 * Each range helper passes its configured base through EmpoweredPowerModifiers with its own
	 * numeric key.
	 */
	private static double directionalTeleportRange(class_3222 player, HughieConfig config)
	{
		return EmpoweredPowerModifiers.effective(player, EmpoweredPowerModifiers.Numeric.HUGHIE_DIRECTIONAL_RANGE, config.teleportRange);
	}

	private static double targetedTeleportRange(class_3222 player, HughieConfig config)
	{
		return EmpoweredPowerModifiers.effective(player, EmpoweredPowerModifiers.Numeric.HUGHIE_TARGETED_RANGE, config.targetedTeleportRange);
	}

	/**
	 * Raycasts from the eye along the look vector for the given range. A block hit is pushed 0.5
	 * outwards from the hit face: hitting the top of a block at y 63 gives a hit at y 64, pushed
	 * to 64.5, which findSafeSpot floors to 64. A miss uses the ray's end point.
	 */
	private static class_243 findDirectionalDestination(class_3218 world, class_3222 player, double range)
	{
		class_243 eyePos = player.method_33571();
		class_243 lookVec = player.method_5720();
		class_243 targetVec = eyePos.method_1019(lookVec.method_1021(range));

		class_3965 hitResult = world.method_17742(new class_3959(eyePos, targetVec, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));

		class_243 destPos;
		if (hitResult.method_17783() == class_239.class_240.field_1332)
		{
			class_243 hitPos = hitResult.method_17784();
			class_243 normal = class_243.method_24954(hitResult.method_17780().method_10163());
			destPos = hitPos.method_1019(normal.method_1021(0.5D));
		}
		else
		{
			destPos = targetVec;
		}

		return findSafeSpot(world, player, destPos);
	}

	/**
	 * Mob variant: the aim vector is normalized, a near-zero vector falls back to +z, and a hit is
	 * handled as in the player version.
	 */
	private static class_243 findDirectionalDestination(class_3218 world, class_1309 entity, class_243 direction, double range)
	{
		class_243 look = direction.method_1027() < 1.0E-6D ? new class_243(0.0D, 0.0D, 1.0D) : direction.method_1029();
		class_243 start = entity.method_33571();
		class_243 end = start.method_1019(look.method_1021(range));
		class_3965 hit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, entity));
		class_243 destination = hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784().method_1019(class_243.method_24954(hit.method_17780().method_10163()).method_1021(0.5D)) : end;
		return findSafeSpot(world, entity, destination);
	}

	/**
	 * Makes up to 16 random tries within ±radius horizontally. The height is the player's y plus
	 * nextInt(radius) minus radius/2, clamped to the world's vertical bounds; with radius 8 the
	 * vertical offset spans -4 to +3. Each try scans down to the first solid block, checks that
	 * floor's fluid state, and tests a player-sized box one block above it.
	 */
	private static class_243 findRandomSafeDestination(class_3218 world, class_3222 player, double radius)
	{
		double originX = player.method_23317();
		double originY = player.method_23318();
		double originZ = player.method_23321();

		for (int attempt = 0; attempt < 16; attempt++)
		{
			double targetX = originX + (player.method_6051().method_43058() - 0.5D) * radius * 2.0D;
			double targetY = class_3532.method_15350(originY + (player.method_6051().method_43048((int)radius) - (int)radius / 2), world.method_31607(), world.method_31607() + world.method_31605() - 1);
			double targetZ = originZ + (player.method_6051().method_43058() - 0.5D) * radius * 2.0D;

			class_2338.class_2339 mutablePos = new class_2338.class_2339(targetX, targetY, targetZ);
			// The scan stops at the world bottom; a try that reaches it without finding solid
			// ground is rejected by the check below.
			while (mutablePos.method_10264() > world.method_31607() && !world.method_8320(mutablePos).method_51366())
			{
				mutablePos.method_10098(class_2350.field_11033);
			}

			class_2680 state = world.method_8320(mutablePos);
			if (!state.method_51366() || state.method_26227().method_15771())
			{
				continue;
			}

			class_2338 targetBlockPos = mutablePos.method_10084();
			class_238 playerBox = player.method_5829();
			double halfWidth = (playerBox.field_1320 - playerBox.field_1323) / 2.0D;
			double height = playerBox.field_1325 - playerBox.field_1322;

			// Keeps the random, unrounded x and z; only y snaps to the top of the floor block.
			class_243 candidate = new class_243(targetX, targetBlockPos.method_10264(), targetZ);
			class_238 candidateBox = new class_238(
				candidate.field_1352 - halfWidth,
				candidate.field_1351,
				candidate.field_1350 - halfWidth,
				candidate.field_1352 + halfWidth,
				candidate.field_1351 + height,
				candidate.field_1350 + halfWidth
			);
			if (!world.method_8587(player, candidateBox) || world.method_22345(candidateBox))
			{
				continue;
			}

			// A riding player is dismounted here, and only once a spot has been accepted.
			if (player.method_5765())
			{
				player.method_5848();
			}

			return candidate;
		}

		return null;
	}


	/**
	 * Mob variant: the radius is clamped to at least 1 so nextInt gets a positive bound. A radius
	 * of 0.5 becomes 1, giving ±1 horizontally and a vertical offset of 0; a radius of 8 gives -4
	 * to +3. It needs a solid floor with an empty fluid state, then lets findSafeSpot search ±3
	 * blocks around the block above it.
	 */
	private static class_243 findRandomSafeDestination(class_3218 world, class_1309 entity, double radius)
	{
		double safeRadius = Math.max(1.0D, radius);
		for (int attempt = 0; attempt < 16; attempt++)
		{
			double x = entity.method_23317() + (entity.method_6051().method_43058() - 0.5D) * safeRadius * 2.0D;
			double z = entity.method_23321() + (entity.method_6051().method_43058() - 0.5D) * safeRadius * 2.0D;
			int y = class_3532.method_15340(entity.method_24515().method_10264() + entity.method_6051().method_43048((int)Math.ceil(safeRadius)) - (int)Math.floor(safeRadius / 2.0D), world.method_31607(), world.method_31600() - 1);
			class_2338.class_2339 cursor = new class_2338.class_2339(x, y, z);
			while (cursor.method_10264() > world.method_31607() && !world.method_8320(cursor).method_51366())
			{
				cursor.method_10098(class_2350.field_11033);
			}
			class_2680 floor = world.method_8320(cursor);
			if (!floor.method_51366() || !floor.method_26227().method_15769())
			{
				continue;
			}
			class_243 candidate = new class_243(x, cursor.method_10264() + 1.0D, z);
			class_243 safe = findSafeSpot(world, entity, candidate);
			if (safe != null)
			{
				return safe;
			}
		}
		return null;
	}

	/**
	 * Tries the target's own block height first, then alternates up and down by up to 3 blocks,
	 * keeping the target's x and z. If no box fits, it returns null, and the directional player
	 * teleport then finds no destination.
	 */
	private static class_243 findSafeSpot(class_3218 world, class_3222 player, class_243 target)
	{
		class_2338 basePos = class_2338.method_49638(target);

		class_238 playerBox = player.method_5829();
		double halfWidth = (playerBox.field_1320 - playerBox.field_1323) / 2.0D;
		double height = playerBox.field_1325 - playerBox.field_1322;

		int[] yOffsets = {0, 1, -1, 2, -2, 3, -3};

		for (int offset : yOffsets)
		{
			class_2338 checkPos = basePos.method_10086(offset);
			// y snaps to a whole block while x and z keep their fractional values, so the feet sit
			// on a block boundary.
			class_243 candidate = new class_243(target.field_1352, checkPos.method_10264(), target.field_1350);

			class_238 candidateBox = new class_238(
				candidate.field_1352 - halfWidth,
				candidate.field_1351,
				candidate.field_1350 - halfWidth,
				candidate.field_1352 + halfWidth,
				candidate.field_1351 + height,
				candidate.field_1350 + halfWidth
			);

			// Both conditions must hold: no collision for the box and no fluid inside it.
			if (world.method_8587(player, candidateBox) && !world.method_22345(candidateBox))
			{
				return candidate;
			}
		}

		return null;
	}

	/**
	 * Same vertical search as the player overload, and it also returns null when nothing fits. Callers
	 * must handle that as a failed teleport.
	 */
	private static class_243 findSafeSpot(class_3218 world, class_1309 entity, class_243 target)
	{
		class_2338 base = class_2338.method_49638(target);
		// The box size comes from the entity's width and height rather than its current bounding
		// box.
		double halfWidth = entity.method_17681() * 0.5D;
		double height = entity.method_17682();
		for (int offset : new int[] { 0, 1, -1, 2, -2, 3, -3 })
		{
			class_2338 check = base.method_10086(offset);
			class_243 candidate = new class_243(target.field_1352, check.method_10264(), target.field_1350);
			class_238 box = new class_238(candidate.field_1352 - halfWidth, candidate.field_1351, candidate.field_1350 - halfWidth, candidate.field_1352 + halfWidth, candidate.field_1351 + height, candidate.field_1350 + halfWidth);
			if (world.method_8587(entity, box) && !world.method_22345(box))
			{
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Drops the four listed slots and then both hands at the origin; each non-empty stack is
	 * copied into a new item entity and its slot is set to empty.
	 */
	private static void dropItemsAtOrigin(class_3218 world, class_1309 entity, class_243 origin)
	{
		class_1304[] armorSlots = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
		for (class_1304 slot : armorSlots)
		{
			class_1799 stack = entity.method_6118(slot);
			if (!stack.method_7960())
			{
				dropStack(world, origin, stack);
				entity.method_5673(slot, class_1799.field_8037);
			}
		}

		class_1799 mainHand = entity.method_6047();
		if (!mainHand.method_7960())
		{
			dropStack(world, origin, mainHand);
			entity.method_6122(class_1268.field_5808, class_1799.field_8037);
		}

		class_1799 offHand = entity.method_6079();
		if (!offHand.method_7960())
		{
			dropStack(world, origin, offHand);
			entity.method_6122(class_1268.field_5810, class_1799.field_8037);
		}
	}

	private static void dropStack(class_3218 world, class_243 pos, class_1799 stack)
	{
		// Spawned half a block above the origin with the default pickup delay, from a copy so the
		// emptied slot and the item entity never share a stack.
		class_1542 itemEntity = new class_1542(world, pos.field_1352, pos.field_1351 + 0.5D, pos.field_1350, stack.method_7972());
		itemEntity.method_6988();
		world.method_8649(itemEntity);
	}

	private static void spawnTeleportEffects(class_3218 world, class_243 pos, double width, double height)
	{
		// The particle count is body volume times 20, with a floor of 15: a 0.6 by 1.8 body gives
		// 0.36 × 1.8 × 20 = 12.96, truncated to 12, so 15 are spawned. The spread is half the
		// width sideways and half the height vertically, around the body's middle.
		int count = Math.max(15, (int)(width * width * height * 20.0D));
		world.method_14199(class_2398.field_11237, pos.field_1352, pos.field_1351 + height / 2.0D, pos.field_1350, count, width / 2.0D, height / 2.0D, width / 2.0D, 0.05D);
	}

	/**
	 * Creates a full-energy record on demand, so even reading energy for an unknown player
	 * registers them.
	 */
	private static HughieState state(class_3222 player)
	{
		HughieConfig config = HughieConfig.current();
		return STATES.computeIfAbsent(player.method_5667(), ignored -> new HughieState(config.maximumEnergy));
	}

	public static double passiveEnergy(class_3222 player)
	{
		return state(player).energy;
	}

	/**
	 * Clamps to [0, maximum]; with a maximum of 100, a value of 150 stores 100 and -5 stores 0.
	 */
	public static void setPassiveEnergy(class_3222 player, double value)
	{
		HughieConfig config = HughieConfig.current();
		state(player).energy = Math.max(0.0D, Math.min(config.maximumEnergy, value));
	}

	public static double passiveMaximumEnergy()
	{
		return HughieConfig.current().maximumEnergy;
	}

	/**
	 * UUID variant used by the mob paths, with the same on-demand creation.
	 */
	private static HughieState state(UUID uuid)
	{
		return STATES.computeIfAbsent(uuid, ignored -> new HughieState(HughieConfig.current().maximumEnergy));
	}
}
