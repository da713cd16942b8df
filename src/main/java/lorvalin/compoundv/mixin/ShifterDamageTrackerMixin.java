/*
 * Rewrites server-side death messages so any text matching an active shifter's real name shows the
 * shifter's presented name instead. The rewrite walks the whole text tree: translatable arguments
 * and siblings are rebuilt recursively, and the original styling is kept at each node.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.shifter.ShifterManager;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1283;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1283.class)
public abstract class ShifterDamageTrackerMixin {
	@Shadow
	@Final
	private class_1309 field_5877;

	@Inject(method = "getDeathMessage", at = @At("RETURN"), cancellable = true)
	private void compoundv$presentShifterDeathIdentities(CallbackInfoReturnable<class_2561> callbackInfo) {
		// Client worlds and entities with no server have no player list to match against, so the
		// message is left as is.
		if (this.field_5877.method_37908().method_8608() || this.field_5877.method_5682() == null) {
			return;
		}

		callbackInfo.setReturnValue(rewrite(callbackInfo.getReturnValue(), this.field_5877.method_5682().method_3760().method_14571()));
	}

	private static class_2561 rewrite(class_2561 input, List<class_3222> players) {
		for (class_3222 player : players) {
			// The match is on the whole flattened string of this node, so a name only matches when
			// a node's text is exactly that name; the first matching player wins.
			if (ShifterManager.active(player) != null && input.getString().equals(player.method_5476().getString())) {
				return ShifterManager.presentedName(player).method_27661().method_10862(input.method_10866());
			}
		}

		class_5250 output;
		if (input.method_10851() instanceof class_2588 translatable) {
			// The arguments are copied so rewriting them never changes the array held by the
			// original translatable content.
			Object[] args = Arrays.copyOf(translatable.method_11023(), translatable.method_11023().length);
			for (int index = 0; index < args.length; index++) {
				if (args[index] instanceof class_2561 text) args[index] = rewrite(text, players);
			}
			output = class_5250.method_43477(new class_2588(translatable.method_11022(), translatable.method_48323(), args));
		} else {
			output = class_5250.method_43477(input.method_10851());
		}
		output.method_10862(input.method_10866());
		// Siblings are rewritten after the node's own style is set, so each sibling keeps its own
		// style while the node keeps the input's style.
		for (class_2561 sibling : input.method_10855()) output.method_10852(rewrite(sibling, players));
		return output;
	}
}
