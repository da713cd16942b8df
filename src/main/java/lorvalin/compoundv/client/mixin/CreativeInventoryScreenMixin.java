/*
 * Adds a centered button to the creative inventory screen after it initializes, opening
 * CompoundControlsScreen with this screen passed to its constructor.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.controls.CompoundControlsScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_481;
import net.minecraft.class_485;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_481.class)
public abstract class CreativeInventoryScreenMixin extends class_485<class_481.class_483> {
	private CreativeInventoryScreenMixin(class_481.class_483 handler, class_1661 inventory, class_2561 title) {
		super(handler, inventory, title);
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void compoundv$addControlsButton(CallbackInfo callbackInfo) {
		int buttonWidth = 142;
		int buttonHeight = 20;
		// Centers the 142-wide button: with field_2792 at 195, the offset is (195 - 142) / 2 = 26
		// by integer division.
		int buttonX = field_2776 + (field_2792 - buttonWidth) / 2;
		// Placed 28 below field_2800 + field_2779, but capped at field_22790 - 20; with that sum
		// at 230 and field_22790 at 240 it lands at 220, not 258.
		int buttonY = Math.min(field_2800 + field_2779 + 28, field_22790 - buttonHeight);
		method_37063(class_4185.method_46430(
			class_2561.method_43471("button.compoundv.compound_controls"),
			button -> {
				// The null check skips opening the screen when field_22787 is null.
				if (field_22787 != null) {
					field_22787.method_1507(new CompoundControlsScreen((class_481) (Object) this));
				}
			}
		).method_46434(buttonX, buttonY, buttonWidth, buttonHeight).method_46431());
	}
}
