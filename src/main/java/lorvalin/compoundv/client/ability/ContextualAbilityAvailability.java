/*
 * Decides from local client state whether one power's ability can be used right now. It compares
 * the string from powerId.method_12832() and the ability id against hard-coded rules and asks the
 * matching client mirrors, such as summons, tendrils, disguises and the downed state. The first
 * rule that matches decides the result, and any other combination counts as available. Grab rules
 * look through the crosshair, the player's grip tier, the safe-mode switch and the world's block
 * checks. isDefaultSlotAvailable first maps a default slot of the displayed power to its ability
 * and then applies the same rules.
 */
package lorvalin.compoundv.client.ability;

import lorvalin.compoundv.blood.BloodManipulationConfig;
import lorvalin.compoundv.blood.BloodSpillManager;
import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.butcher.ButcherClient;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.harper.HarperClient;
import lorvalin.compoundv.client.kimiko.KimikoClient;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.safety.SafeModeClient;
import lorvalin.compoundv.client.shifter.ShifterClient;
import lorvalin.compoundv.client.strength.GrabPositionClient;
import lorvalin.compoundv.client.strength.GrabbedBlockClient;
import lorvalin.compoundv.power.ForgivingTargeting;
import lorvalin.compoundv.power.ability.AbilityKey;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.GrabTier;
import lorvalin.compoundv.strength.GrabbedBlockManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_746;

/** Client-only availability rules for HUD display and input prediction. */
@Environment(EnvType.CLIENT)
public final class ContextualAbilityAvailability {

	private ContextualAbilityAvailability() {
	}

	public static boolean isDefaultSlotAvailable(int defaultSlot) {
		class_2960 powerId = CompoundControlsData.displayedPowerId();
		String abilityId = CompoundControlsData.defaultAbilityId(powerId, defaultSlot);
		// A slot with no ability id counts as available.
		return abilityId == null || isAvailable(powerId, abilityId);
	}

	public static boolean isAvailable(AbilityKey key) {
		// A null key is never available.
		return key != null && isAvailable(key.powerId(), key.abilityId());
	}

	public static boolean isAvailable(class_2960 powerId, String abilityId) {
		// Null ids are unavailable here, unlike the empty-slot case in isDefaultSlotAvailable.
		if (powerId == null || abilityId == null) return false;
		class_310 client = class_310.method_1551();
		// When client is null, player stays null, and every rule that needs the player then
		// returns false.
		class_746 player = client == null ? null : client.field_1724;
		String power = powerId.method_12832();

		// The grab rule applies to every power and is checked before any power-specific rule.
		if ("grab".equals(abilityId)) {
			return player != null && hasGrabAction(player, power);
		}
		// Only four powers restrict ground_pound; for any other power it falls through to true.
		if ("ground_pound".equals(abilityId) && isGroundPoundPower(power)) {
			return player != null && player.method_24828();
		}
		if ("the_shifter".equals(power) && "clear_disguise".equals(abilityId)) {
			return player != null && ShifterClient.activeDisguise(player.method_5667()) != null;
		}
		// Both dismiss and command_mode need a living local summon.
		if ("necromancer".equals(power) && ("dismiss".equals(abilityId) || "command_mode".equals(abilityId))) {
			return NecromancerClient.hasLocalLivingSummons();
		}
		if (("butcher".equals(power) || "love_sausage".equals(power))
				&& ("reel_in".equals(abilityId) || "release".equals(abilityId))) {
			return ButcherClient.hasControllableTendrils();
		}
		if ("butcher".equals(power) && "recall_all".equals(abilityId)) {
			return ButcherClient.hasDeployedTendrils();
		}
		// Covers every kimiko ability: revive is available only while downed, and every other
		// kimiko ability only while not downed.
		if ("kimiko".equals(power)) {
			boolean downed = KimikoClient.isLocalPlayerDowned();
			return "revive".equals(abilityId) ? downed : !downed;
		}
		if ("harper".equals(power) && "copy_power".equals(abilityId)) {
			return HarperClient.hasEligibleCopyTarget();
		}
		if ("golden_boy".equals(power) && "fiery_aura".equals(abilityId)) {
			return player != null && !player.method_5799();
		}
		if ("blood_manipulation".equals(power) && "blood_explosion".equals(abilityId)) {
			return player != null && hasBloodExplosionTarget(player);
		}
		if ("black_noir".equals(power) && "block".equals(abilityId)) {
			return BlackNoirClient.isHoldingSword(client);
		}
		return true;
	}

	private static boolean isGroundPoundPower(String power) {
		return "homelander".equals(power)
				|| "queen_maeve".equals(power)
				|| "bombsight".equals(power)
				|| "soldier_boy".equals(power);
	}

	private static boolean hasBloodExplosionTarget(class_746 player) {
		// The range comes from the current config on each call, 0.45 is passed as the targeting
		// tolerance, and the player itself is excluded as a target.
		class_1309 target = ForgivingTargeting.findLookTarget(
				player,
				BloodManipulationConfig.current().bloodExplosionRange,
				0.45D,
				entity -> entity != player);
		return target != null && BloodSpillManager.hasBlood(target);
	}

	private static boolean hasGrabAction(class_746 player, String power) {
		// While an entity or block is already held, grab returns true without looking for a new
		// target.
		if (GrabPositionClient.heldTarget(player) != null || GrabbedBlockClient.getHeldBlock(player) != null) {
			return true;
		}
		GrabTier tier = grabTier(power);
		CopiedStrengthAbilityMechanics.GrabCrosshairHit target =
				CopiedStrengthAbilityMechanics.crosshairTarget(player, 3.0D, tier);
		if (target == null) return false;
		// An entity hit is enough at any tier; a block hit also needs the tier's canGrabBlocks and
		// isGrabbableBlock to pass.
		if (target.entity() != null) return true;
		return tier.canGrabBlocks() && isGrabbableBlock(player, target.block(), tier);
	}

	private static boolean isGrabbableBlock(class_746 player, class_3965 hit, GrabTier tier) {
		// Safe mode turns off block grabbing entirely, even when the tier allows blocks.
		if (hit == null || SafeModeClient.isEnabled()) return false;
		class_2680 state = player.method_37908().method_8320(hit.method_17777());
		float hardness = state.method_26214(player.method_37908(), hit.method_17777());
		// All three checks must pass, and the hardness computed above is passed on to the
		// structural check.
		return player.method_37908().method_8621().method_11952(hit.method_17777())
				&& player.method_37908().method_8505(player, hit.method_17777())
				&& GrabbedBlockManager.isStructurallyGrabbable(player.method_37908(), hit.method_17777(), state, hardness, tier);
	}

	private static GrabTier grabTier(String power) {
		// For example, "homelander" gives LEVEL_3, "a_train" gives LEVEL_2, and any unlisted
		// power, such as "kimiko", gives LEVEL_1.
		return switch (power) {
			case "sixseven", "soldier_boy", "bombsight", "homelander", "queen_maeve" -> GrabTier.LEVEL_3;
			case "golden_boy", "heat_vision", "stormfront", "a_train", "black_noir" -> GrabTier.LEVEL_2;
			default -> GrabTier.LEVEL_1;
		};
	}
}
