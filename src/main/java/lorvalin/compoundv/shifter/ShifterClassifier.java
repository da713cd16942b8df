/*
 * Maps a living entity to a ShifterCategory. It checks the mod's three entity type tags first and
 * falls back to the entity's Java type, with NEUTRAL as the final default.
 */
package lorvalin.compoundv.shifter;

import lorvalin.compoundv.TheBoysMod;

import net.minecraft.class_1296;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_5354;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class ShifterClassifier {
    /**
     * Tag keys resolved under the mod's own namespace.
     */
    public static final class_6862<class_1299<?>> FRIENDLY = class_6862.method_40092(
            class_7924.field_41266, TheBoysMod.id("shifter/friendly"));
    public static final class_6862<class_1299<?>> NEUTRAL = class_6862.method_40092(
            class_7924.field_41266, TheBoysMod.id("shifter/neutral"));
    public static final class_6862<class_1299<?>> HOSTILE = class_6862.method_40092(
            class_7924.field_41266, TheBoysMod.id("shifter/hostile"));

    private ShifterClassifier() {}

    /**
     * The first match wins. A type in several tags gets FRIENDLY before NEUTRAL before HOSTILE,
     * and an entity that is an instance of more than one fallback type takes the earliest check.
     * So a class_5354 that is also a class_1569 counts as NEUTRAL.
     */
    public static ShifterCategory classify(class_1309 entity) {
        if (entity.method_5864().method_20210(FRIENDLY)) return ShifterCategory.FRIENDLY;
        if (entity.method_5864().method_20210(NEUTRAL)) return ShifterCategory.NEUTRAL;
        if (entity.method_5864().method_20210(HOSTILE)) return ShifterCategory.HOSTILE;
        if (entity instanceof class_5354) return ShifterCategory.NEUTRAL;
        if (entity instanceof class_1569) return ShifterCategory.HOSTILE;
        if (entity instanceof class_1296) return ShifterCategory.FRIENDLY;
        return ShifterCategory.NEUTRAL;
    }
}
