/*
 * Adds checks to the server's block-breaking, block-use and item-use handlers. Intangible players,
 * players whose powers block actions, and players out of reach for their scaled size are refused
 * at method entry. Allowed break and block-use calls are wrapped by
 * BlackNoirManager.beginQuietAction at entry and endQuietAction at return, so the quiet state
 * covers only that one call. Both reach helpers use the same rule: a scale within 0.0001 of 1 adds
 * no check.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2846;
import net.minecraft.class_3222;
import net.minecraft.class_3225;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3225.class)
public abstract class ServerPlayerInteractionManagerMixin {
	@Shadow
	protected class_3222 field_14008;

	@Inject(method = "processBlockBreakingAction", at = @At("HEAD"), cancellable = true)
	private void compoundv$validateScaledBreakReach(class_2338 position, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence, CallbackInfo callbackInfo) {
		// Runs before any break progress is handled, so a cancelled action leaves the break state
		// untouched; this handler has no power-block check, only intangibility and scaled block
		// reach.
		if (IntangibilityManager.isIntangible(this.field_14008) || !compoundv$withinScaledBlockReach(this.field_14008, position)) {
			callbackInfo.cancel();
		}
	}

	@Inject(method = "tryBreakBlock", at = @At("HEAD"), cancellable = true)
	private void compoundv$beginQuietBreak(class_2338 pos, CallbackInfoReturnable<Boolean> callbackInfo) {
		// Returning false at entry makes the caller see a failed break without the block being
		// touched.
		if (IntangibilityManager.isIntangible(this.field_14008) || compoundv$blocksAction(this.field_14008)) {
			callbackInfo.setReturnValue(false);
			return;
		}

		BlackNoirManager.beginQuietAction(this.field_14008);
	}

	/**
	 * Runs at each return of tryBreakBlock, closing the quiet action opened at entry;
	 * endQuietAction takes no player, so it ends whatever quiet state is current.
	 */
	@Inject(method = "tryBreakBlock", at = @At("RETURN"))
	private void compoundv$endQuietBreak(class_2338 pos, CallbackInfoReturnable<Boolean> callbackInfo) {
		BlackNoirManager.endQuietAction();
	}

	@Inject(method = "interactBlock", at = @At("HEAD"), cancellable = true)
	private void compoundv$beginQuietInteract(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hitResult, CallbackInfoReturnable<class_1269> callbackInfo) {
		// Intangible players are refused only when the held stack's item is a class_1747; other
		// items fall through to the reach and power checks.
		if (IntangibilityManager.isIntangible(player) && stack.method_7909() instanceof class_1747) {
			callbackInfo.setReturnValue(class_1269.field_5814);
			return;
		}

		// Measures reach to the exact hit position, not the block, so aiming at a near face of a
		// distant block still counts by where the ray landed.
		if (!compoundv$withinScaledReach(player, hitResult.method_17784())) {
			callbackInfo.setReturnValue(class_1269.field_5814);
			return;
		}

		if (compoundv$blocksAction(player)) {
			callbackInfo.setReturnValue(class_1269.field_5814);
			return;
		}

		BlackNoirManager.beginQuietAction(player);
	}

	@Inject(method = "interactItem", at = @At("HEAD"), cancellable = true)
	private void compoundv$kimikoCannotUseItemsWhileDowned(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, CallbackInfoReturnable<class_1269> callbackInfo) {
		if (compoundv$blocksAction(player)) {
			callbackInfo.setReturnValue(class_1269.field_5814);
		}
	}

	/**
	 * Short-circuits in the order listed, so the first manager that reports a block decides and
	 * the later ones are not asked.
	 */
	private static boolean compoundv$blocksAction(class_3222 player) {
		return KimikoManager.blocksAction(player) || HomelanderAbilityManager.blocksAction(player) || SoldierBoyAbilityManager.blocksAction(player) || QueenMaeveAbilityManager.blocksAction(player) || ATrainAbilityManager.blocksAction(player);
	}

	private static boolean compoundv$withinScaledReach(class_3222 player, class_243 position) {
		// A float tolerance rather than == 1.0F, so tiny rounding in the scale does not switch on
		// the extra check.
		if (Math.abs(EntitySizeManager.interactionScale(player) - 1.0F) < 0.0001F) {
			return true;
		}

		double reach = EntitySizeManager.playerReach(player);
		// Compares squared distance to squared reach to skip the square root; with reach 4.5 the
		// limit is 20.25.
		return player.method_33571().method_1025(position) <= reach * reach;
	}

	private static boolean compoundv$withinScaledBlockReach(class_3222 player, class_2338 position) {
		if (Math.abs(EntitySizeManager.interactionScale(player) - 1.0F) < 0.0001F) {
			return true;
		}

		double reach = EntitySizeManager.playerReach(player);
		// Distance is taken to the block's whole box rather than its corner, so reaching any face
		// of the block counts; with reach 3 the squared limit is 9.
		return new class_238(position).method_49271(player.method_33571()) <= reach * reach;
	}

	/**
	 * Pairs with beginQuietInteract; it also runs on paths where that method returned early, and
	 * then ends a quiet state that was never begun.
	 */
	@Inject(method = "interactBlock", at = @At("RETURN"))
	private void compoundv$endQuietInteract(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hitResult, CallbackInfoReturnable<class_1269> callbackInfo) {
		BlackNoirManager.endQuietAction();
	}
}
