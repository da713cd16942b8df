/*
 * Mixin accessor for a living entity's private hand-swing, leaning-pitch and item-use fields. Each
 * field gets a getter and a setter under the same name, so client code can read these values and
 * overwrite them directly.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public interface LivingEntityAfterimageAccessor {
    @Accessor("handSwinging")
    boolean compoundv$isHandSwinging();

    @Accessor("handSwinging")
    void compoundv$setHandSwinging(boolean swinging);

    @Accessor("handSwingProgress")
    float compoundv$getHandSwingProgress();

    @Accessor("handSwingProgress")
    void compoundv$setHandSwingProgress(float progress);

    /**
     * The previous-tick values are kept separately from the current ones, so changing one of a
     * pair does not change its partner.
     */
    @Accessor("lastHandSwingProgress")
    float compoundv$getPreviousHandSwingProgress();

    @Accessor("lastHandSwingProgress")
    void compoundv$setPreviousHandSwingProgress(float progress);

    @Accessor("leaningPitch")
    float compoundv$getLeaningPitch();

    @Accessor("leaningPitch")
    void compoundv$setLeaningPitch(float pitch);

    @Accessor("lastLeaningPitch")
    float compoundv$getPreviousLeaningPitch();

    @Accessor("lastLeaningPitch")
    void compoundv$setPreviousLeaningPitch(float pitch);

    /**
     * Item-use time is a whole tick count, unlike the float progress and pitch fields above.
     */
    @Accessor("itemUseTimeLeft")
    int compoundv$getItemUseTimeLeft();

    @Accessor("itemUseTimeLeft")
    void compoundv$setItemUseTimeLeft(int itemUseTimeLeft);
}
