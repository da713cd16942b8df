/*
 * Widens the option array that class_446's init passes to ButtonListWidget.addAll by one slot and
 * puts the visual effects option there, after every vanilla video option.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.gui.VisualEffectsOption;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_437;
import net.minecraft.class_446;
import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Adds the visual effects entry to the vanilla video options list; with Sodium its own pages are
 * used instead.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_446.class)
public abstract class VisualEffectsVideoOptionsMixin {
    @ModifyArg(method = "init", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/widget/ButtonListWidget;addAll([Lnet/minecraft/client/option/SimpleOption;)V"))
    private class_7172<?>[] compoundv$addVisualEffectsOption(class_7172<?>[] options) {
        // copyOf keeps the vanilla options in order and adds one null slot at the end; with 12
        // options the new entry goes to index 12.
        class_7172<?>[] withEntry = Arrays.copyOf(options, options.length + 1);
        withEntry[options.length] = VisualEffectsOption.create((class_437) (Object) this);
        return withEntry;
    }
}
