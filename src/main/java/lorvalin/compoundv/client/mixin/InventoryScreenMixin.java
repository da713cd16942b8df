/*
 * Appends a button to class_490 after its init has built the vanilla widgets. The button is
 * centered under the container background and opens CompoundControlsScreen with this screen as its
 * parent.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.controls.CompoundControlsScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1723;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_485;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_490.class)
public abstract class InventoryScreenMixin extends class_485<class_1723> {

    private InventoryScreenMixin(class_1723 screenHandler, class_1661 inventory, class_2561 title) {
        super(screenHandler, inventory, title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void compoundv$addControlsButton(CallbackInfo ci) {
        int buttonWidth = 142;
        int buttonHeight = 20;
        // Centers on the background, not the window. With field_2776 at 100 and field_2792 at 176,
        // this gives 100 + 17 = 117.
        int buttonX = this.field_2776 + (this.field_2792 - buttonWidth) / 2;
        // Puts the button 4 pixels below the background unless that would cross the bottom edge.
        // With a top of 50 and a height of 166 the ideal is 220. When field_22790 is 240 the limit
        // is 216, and min chooses 216.
        int buttonY = Math.min(this.field_2800 + this.field_2779 + 4, this.field_22790 - buttonHeight - 4);

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("button.compoundv.compound_controls"),
                button -> this.field_22787.method_1507(new CompoundControlsScreen((class_490) (Object) this))
        ).method_46434(buttonX, buttonY, buttonWidth, buttonHeight).method_46431());
    }
}
