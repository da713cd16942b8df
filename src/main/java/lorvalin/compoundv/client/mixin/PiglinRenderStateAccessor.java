/*
 * Invoker for the target class's private isCharging method, passing its boolean result back to
 * client code.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4836;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_4836.class)
public interface PiglinRenderStateAccessor {
    @Invoker("isCharging")
    boolean compoundv$isCharging();
}
