package lorvalin.compoundv.necromancer;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

/**
 * One stored soul: its own id, the entity type it brings back, an optional custom name and, for
 * slimes, the size. Instances are shared by reference between copies of the soul lists, so a
 * rename is seen by every holder.
 */
public final class NecromancerSoul {
    private static final String SOUL_ID_KEY = "SoulId";
    private static final String ENTITY_TYPE_KEY = "EntityType";
    private static final String CUSTOM_NAME_KEY = "CustomName";
    private static final String SLIME_SIZE_KEY = "SlimeSize";

    private final UUID soulId;
    private final class_2960 entityType;
    private String customName;
    /**
     * -1 for every soul that is not a slime.
     */
    private final int slimeSize;

    public NecromancerSoul(UUID soulId, class_2960 entityType, String customName) {
        this(soulId, entityType, customName, -1);
    }

    public NecromancerSoul(UUID soulId, class_2960 entityType, String customName, int slimeSize) {
        this.soulId = soulId;
        this.entityType = entityType;
        this.customName = customName;
        this.slimeSize = slimeSize;
    }

    public UUID getSoulId() {
        return soulId;
    }

    public class_2960 getEntityType() {
        return entityType;
    }

    /**
     * May be null or blank; callers show the type name in that case.
     */
    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public int getSlimeSize() {
        return slimeSize;
    }

    /**
     * The name is written only when it is not blank and the size only when positive, so readNbt
     * maps the absent keys back to null and -1.
     */
    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_25927(SOUL_ID_KEY, soulId);
        nbt.method_10582(ENTITY_TYPE_KEY, entityType.toString());
        if (customName != null && !customName.isBlank()) {
            nbt.method_10582(CUSTOM_NAME_KEY, customName);
        }
        if (slimeSize > 0) {
            nbt.method_10569(SLIME_SIZE_KEY, slimeSize);
        }
        return nbt;
    }

    /**
     * Returns null for a tag without a soul id or entity type, or with an unparsable type.
     */
    public static NecromancerSoul readNbt(class_2487 nbt) {
        if (nbt == null || !nbt.method_25928(SOUL_ID_KEY) || !nbt.method_10545(ENTITY_TYPE_KEY)) {
            return null;
        }
        class_2960 type = class_2960.method_12829(nbt.method_10558(ENTITY_TYPE_KEY));
        if (type == null) {
            return null;
        }
        String name = nbt.method_10545(CUSTOM_NAME_KEY) ? nbt.method_10558(CUSTOM_NAME_KEY) : null;
        int slimeSize = nbt.method_10545(SLIME_SIZE_KEY) ? Math.max(1, nbt.method_10550(SLIME_SIZE_KEY)) : -1;
        return new NecromancerSoul(nbt.method_25926(SOUL_ID_KEY), type, name, slimeSize);
    }
}
