/*
 * Stores a necromancer soul on an item stack as NBT and rebuilds it on demand. create writes the
 * soul id, entity type id and category name, plus a slime size and custom name when they are
 * meaningful. read validates those keys and returns a StoredSoul, or null for a different item or
 * unusable data. Using the orb on the server hands off to NecromancerManager, and the tooltip
 * lists the stored mob, category and name, or shows an invalid line.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.necromancer.NecromancerCategory;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.necromancer.NecromancerSoul;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class SoulOrbItem extends class_1792 {
    /**
     * These keys are shared by create and read; renaming one makes existing orbs unreadable.
     */
    private static final String SOUL_ID_KEY = "SoulId";
    private static final String ENTITY_TYPE_KEY = "EntityType";
    private static final String CATEGORY_KEY = "Category";
    private static final String SLIME_SIZE_KEY = "SlimeSize";
    private static final String CUSTOM_NAME_KEY = "CustomName";

    public SoulOrbItem(class_1792.class_1793 settings) {
        super(settings);
    }

    public static class_1799 create(NecromancerCategory category, NecromancerSoul soul) {
        class_1799 stack = new class_1799(ModItems.SOUL_ORB);
        class_2487 nbt = stack.method_7948();
        nbt.method_25927(SOUL_ID_KEY, soul.getSoulId());
        nbt.method_10582(ENTITY_TYPE_KEY, soul.getEntityType().toString());
        // The category is stored by enum constant name so read can valueOf it back; renaming a
        // constant invalidates existing orbs.
        nbt.method_10582(CATEGORY_KEY, category.name());
        // Slime size is written only when above 0 and the name only when non-blank; read maps
        // their absence to -1 and null.
        if (soul.getSlimeSize() > 0) {
            nbt.method_10569(SLIME_SIZE_KEY, soul.getSlimeSize());
        }
        if (soul.getCustomName() != null && !soul.getCustomName().isBlank()) {
            nbt.method_10582(CUSTOM_NAME_KEY, soul.getCustomName());
        }
        return stack;
    }

    public static StoredSoul read(class_1799 stack) {
        // Returns null for any other item and for an orb with no NBT.
        if (!stack.method_31574(ModItems.SOUL_ORB) || !stack.method_7985()) return null;

        class_2487 nbt = stack.method_7969();
        // tryParse returns null for a malformed id; together with the registry check below, an
        // unregistered type also yields null.
        class_2960 type = class_2960.method_12829(nbt.method_10558(ENTITY_TYPE_KEY));
        NecromancerCategory category;
        // An unknown or missing category name makes valueOf throw, which is turned into a null
        // result.
        try {
            category = NecromancerCategory.valueOf(nbt.method_10558(CATEGORY_KEY));
        } catch (IllegalArgumentException exception) {
            return null;
        }
        if (type == null || !class_7923.field_41177.method_10250(type)) return null;

        // A missing UUID gets a random one, so repeated reads of the same stack give different
        // ids.
        UUID soulId = nbt.method_25928(SOUL_ID_KEY) ? nbt.method_25926(SOUL_ID_KEY) : UUID.randomUUID();
        // A stored size is clamped to at least 1, so a stored 0 or -3 reads as 1; a missing key
        // reads as -1.
        int slimeSize = nbt.method_10545(SLIME_SIZE_KEY) ? Math.max(1, nbt.method_10550(SLIME_SIZE_KEY)) : -1;
        String customName = nbt.method_10545(CUSTOM_NAME_KEY) ? nbt.method_10558(CUSTOM_NAME_KEY) : null;
        return new StoredSoul(category, new NecromancerSoul(soulId, type, customName, slimeSize));
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // Off the server, success is returned with the swing flag set, and no absorption logic
        // runs.
        if (!(user instanceof class_3222 serverPlayer)) {
            return class_1271.method_29237(stack, true);
        }
        // Reports success without a swing when NecromancerManager begins absorbing, and failure
        // otherwise.
        return NecromancerManager.beginSoulOrbAbsorption(serverPlayer, hand)
                ? class_1271.method_29237(stack, false)
                : class_1271.method_22431(stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        // Reuses read, so any data read rejects shows a red invalid line instead of details.
        StoredSoul stored = read(stack);
        if (stored == null) {
            tooltip.add(class_2561.method_43471("tooltip.compoundv.soul_orb.invalid").method_27692(class_124.field_1061));
            return;
        }
        // read already confirmed the type is registered, so this lookup finds its entry.
        class_1299<?> type = class_7923.field_41177.method_10223(stored.soul().getEntityType());
        tooltip.add(class_2561.method_43471("tooltip.compoundv.soul_orb.mob")
                .method_27692(class_124.field_1063).method_10852(type.method_5897().method_27661().method_27692(class_124.field_1075)));
        tooltip.add(class_2561.method_43471("tooltip.compoundv.soul_orb.category").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43471("category.compoundv.necromancer."
                        + stored.category().name().toLowerCase(Locale.ROOT))
                        .method_27692(class_124.field_1075)));
        if (stored.soul().getCustomName() != null && !stored.soul().getCustomName().isBlank()) {
            tooltip.add(class_2561.method_43471("tooltip.compoundv.soul_orb.name").method_27692(class_124.field_1063)
                    .method_10852(class_2561.method_43470(stored.soul().getCustomName()).method_27692(class_124.field_1068)));
        }
    }

    /**
     * The value read returns: the soul paired with the category it was stored under.
     */
    public record StoredSoul(NecromancerCategory category, NecromancerSoul soul) {}
}
