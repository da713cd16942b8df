package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.gui.SodiumVisualEffectsPage;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The direct Sodium fallback: without Sodium Options API, Sodium's video settings screen gets the
 * visual effects page in the page list it has just built. With the API, the page arrives through
 * its event instead.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI")
public abstract class SodiumOptionsGuiMixin {
    @Shadow @Final private List<Object> pages;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void compoundv$addVisualEffectsPage(CallbackInfo ci) {
        if (!FabricLoader.getInstance().isModLoaded("sodiumoptionsapi")) {
            SodiumVisualEffectsPage.addTo(pages);
        }
    }
}
