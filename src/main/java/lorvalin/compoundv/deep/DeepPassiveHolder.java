package lorvalin.compoundv.deep;

import net.minecraft.class_1657;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

/**
 * Added to every player by PlayerEntityMixin. The flag is tracked data, so clients know it too
 * and predict fluid pushing and mining speed the same way as the server.
 */
public interface DeepPassiveHolder {
    class_2940<Boolean> THE_DEEP_PASSIVES_ACTIVE = class_2945.method_12791(class_1657.class, class_2943.field_13323);

    boolean compoundv$areDeepPassivesActive();

    void compoundv$setDeepPassivesActive(boolean active);
}
