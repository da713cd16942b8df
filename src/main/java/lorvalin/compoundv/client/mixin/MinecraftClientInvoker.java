/*
 * Invoker that lets client code call the client's private attack and item-use routines directly;
 * the attack call passes back the routine's own boolean result.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public interface MinecraftClientInvoker {
    @Invoker("doAttack")
    boolean compoundv$invokeDoAttack();

    @Invoker("doItemUse")
    void compoundv$invokeDoItemUse();
}
