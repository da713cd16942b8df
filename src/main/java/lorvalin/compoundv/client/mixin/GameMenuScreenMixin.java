/*
 * Appends a button to class_433 after its init has built the vanilla widgets. The button opens
 * CompoundControlsScreen, which is given this screen as its parent.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.controls.CompoundControlsScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_433.class)
public abstract class GameMenuScreenMixin extends class_437 {

    /**
     * Exists only so the class compiles against the class_437 constructor. Mixin does not merge it
     * into the target.
     */
    private GameMenuScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void compoundv$addControlsButton(CallbackInfo ci) {
        int buttonWidth = 142;
        int buttonHeight = 20;
        // Centers horizontally. For example, with field_22789 at 400 this gives (400 - 142) / 2 =
        // 129.
        int buttonX = (this.field_22789 - buttonWidth) / 2;
        // Places the button 12 pixels above the bottom edge. With field_22790 at 300 this gives
        // 300 - 20 - 12 = 268.
        int buttonY = this.field_22790 - buttonHeight - 12;

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("button.compoundv.compound_controls"),
                button -> {
                    // Checks field_22787 at click time, so a null client makes the button do
                    // nothing instead of throwing.
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new CompoundControlsScreen((class_433) (Object) this));
                    }
                }
        ).method_46434(buttonX, buttonY, buttonWidth, buttonHeight).method_46431());
    }
}
