/*
 * Describes one catalogue disguise: either a player (uuid, texture value and signature, slim flag,
 * model parts) or a mob (entity type id, variant hash and description, appearance compound).
 * Everything is fixed except a tick timer, which is clamped to 0..12000, drained by drainOneTick
 * and drainTicks, and reset by recharge. The factories create a random entry id and a full timer,
 * while copy keeps both. writeNbt and readNbt round-trip the fields, and readNbt returns null
 * instead of throwing on malformed data.
 */
package lorvalin.compoundv.shifter;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

/** Player and data-driven entity identities that form the Shifter catalogue. */
public final class ShifterDisguise {
    /**
     * Decides which fields carry meaning and how identityKey is built.
     */
    public enum Kind { PLAYER, MOB }

    /**
     * Identifies this catalogue entry, separately from identityKey; ShifterData finds, removes,
     * reorders and activates entries by it.
     */
    private final UUID entryId;
    private final Kind kind;
    private final ShifterCategory category;
    private final UUID playerUuid;
    private final String displayName;
    private final String textureValue;
    private final String textureSignature;
    private final boolean slim;
    private final byte modelParts;
    private final class_2960 entityTypeId;
    private final String variantHash;
    private final String variantDescription;
    /**
     * Held as a private copy taken in the constructor, and the getter hands out copies too, so
     * outside changes never reach this state.
     */
    private final class_2487 appearanceNbt;
    /**
     * The only mutable field, always within 0..12000.
     */
    private int remainingTicks;

    private ShifterDisguise(UUID entryId, Kind kind, ShifterCategory category, UUID playerUuid, String displayName,
                            String textureValue, String textureSignature, boolean slim, byte modelParts,
                            class_2960 entityTypeId, String variantHash, String variantDescription,
                            class_2487 appearanceNbt, int remainingTicks) {
        this.entryId = entryId; this.kind = kind; this.category = category; this.playerUuid = playerUuid;
        // The display name, variant hash and description become "" when null. The texture fields
        // stay nullable so writeNbt can omit them.
        this.displayName = displayName == null ? "" : displayName; this.textureValue = textureValue;
        this.textureSignature = textureSignature; this.slim = slim; this.modelParts = modelParts;
        this.entityTypeId = entityTypeId; this.variantHash = variantHash == null ? "" : variantHash;
        this.variantDescription = variantDescription == null ? "" : variantDescription;
        this.appearanceNbt = appearanceNbt == null ? new class_2487() : appearanceNbt.method_10553();
        // Clamps the timer, e.g. 20000 becomes 12000 and -5 becomes 0.
        this.remainingTicks = Math.max(0, Math.min(12000, remainingTicks));
    }

    /**
     * Player disguises always fall under PLAYERS, with no entity type and an empty appearance.
     */
    public static ShifterDisguise player(UUID playerUuid, String name, String textureValue, String textureSignature, boolean slim, byte modelParts) {
        return new ShifterDisguise(UUID.randomUUID(), Kind.PLAYER, ShifterCategory.PLAYERS, playerUuid, name,
                textureValue, textureSignature, slim, modelParts, null, "", "", new class_2487(),
                12000);
    }

    /**
     * The caller picks the category; there is no player uuid, texture or model data.
     */
    public static ShifterDisguise mob(class_2960 type, String name, ShifterCategory category, class_2487 appearance,
                                      String variantHash, String variantDescription) {
        return new ShifterDisguise(UUID.randomUUID(), Kind.MOB, category, null, name, null, null, false, (byte) 0,
                type, variantHash, variantDescription, appearance, 12000);
    }

    public UUID entryId() { return entryId; }
    public Kind kind() { return kind; }
    public ShifterCategory category() { return category; }
    public UUID playerUuid() { return playerUuid; }
    public String displayName() { return displayName; }
    public String textureValue() { return textureValue; }
    public String textureSignature() { return textureSignature; }
    public boolean slim() { return slim; }
    public byte modelParts() { return modelParts; }
    public class_2960 entityTypeId() { return entityTypeId; }
    public String variantHash() { return variantHash; }
    public String variantDescription() { return variantDescription; }
    public class_2487 appearanceNbt() { return appearanceNbt.method_10553(); }
    public int remainingTicks() { return remainingTicks; }
    public void recharge() { remainingTicks = 12000; }
    /**
     * Returns the new value, which stops at 0.
     */
    public int drainOneTick() { remainingTicks = Math.max(0, remainingTicks - 1); return remainingTicks; }
    /**
     * Negative input counts as 0, so this can never add time. With 100 ticks left, draining 250
     * leaves 0.
     */
    public int drainTicks(int ticks) { remainingTicks = Math.max(0, remainingTicks - Math.max(0, ticks)); return remainingTicks; }

    /** Prevents one species/variant from occupying more than one catalogue slot. */
    public String identityKey() {
        // For mobs the key is the type id plus variantHash, so two entries of one type that both
        // have an empty hash collide. A player disguise with a null uuid yields "player:null".
        return kind == Kind.PLAYER ? "player:" + playerUuid : "mob:" + entityTypeId + ":" + variantHash;
    }

    /**
     * Keeps the same entryId and remaining ticks; the constructor takes its own copy of the
     * appearance.
     */
    public ShifterDisguise copy() {
        return new ShifterDisguise(entryId, kind, category, playerUuid, displayName, textureValue, textureSignature,
                slim, modelParts, entityTypeId, variantHash, variantDescription, appearanceNbt, remainingTicks);
    }

    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_25927("EntryId", entryId); nbt.method_10582("Kind", kind.name()); nbt.method_10582("Category", category.name());
        if (playerUuid != null) nbt.method_25927("PlayerUuid", playerUuid);
        nbt.method_10582("DisplayName", displayName);
        if (textureValue != null) nbt.method_10582("TextureValue", textureValue);
        if (textureSignature != null) nbt.method_10582("TextureSignature", textureSignature);
        nbt.method_10556("Slim", slim); nbt.method_10567("ModelParts", modelParts);
        if (entityTypeId != null) nbt.method_10582("EntityType", entityTypeId.toString());
        nbt.method_10582("VariantHash", variantHash); nbt.method_10582("VariantDescription", variantDescription);
        // An empty appearance is omitted; readNbt substitutes an empty compound when it is absent.
        if (!appearanceNbt.method_33133()) nbt.method_10566("Appearance", appearanceNbt.method_10553());
        nbt.method_10569("RemainingTicks", remainingTicks);
        return nbt;
    }

    public static ShifterDisguise readNbt(class_2487 nbt) {
        try {
            // A compound without EntryId cannot be an entry.
            if (!nbt.method_25928("EntryId")) return null;
            // valueOf throws IllegalArgumentException for unknown names; the catch below turns
            // that into null.
            Kind kind = Kind.valueOf(nbt.method_10558("Kind"));
            ShifterCategory category = ShifterCategory.valueOf(nbt.method_10558("Category"));
            UUID playerUuid = nbt.method_25928("PlayerUuid") ? nbt.method_25926("PlayerUuid") : null;
            class_2960 type = nbt.method_10573("EntityType", 8) ? class_2960.method_12829(nbt.method_10558("EntityType")) : null;
            // Each kind must carry its identifying field: a uuid for players, a type id for mobs.
            if ((kind == Kind.PLAYER && playerUuid == null) || (kind == Kind.MOB && type == null)) return null;
            // A missing RemainingTicks falls back to a full 12000, and stored values pass through
            // the constructor's clamp.
            return new ShifterDisguise(nbt.method_25926("EntryId"), kind, category, playerUuid,
                    nbt.method_10558("DisplayName"), nullableString(nbt, "TextureValue"), nullableString(nbt, "TextureSignature"),
                    nbt.method_10577("Slim"), nbt.method_10571("ModelParts"), type, nbt.method_10558("VariantHash"),
                    nbt.method_10558("VariantDescription"), nbt.method_10573("Appearance", 10) ? nbt.method_10562("Appearance") : new class_2487(),
                    nbt.method_10573("RemainingTicks", 3) ? nbt.method_10550("RemainingTicks") : 12000);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Yields null when the check with type 8 fails, so absent texture fields stay null rather than
     * becoming empty strings.
     */
    private static String nullableString(class_2487 nbt, String key) {
        return nbt.method_10573(key, 8) ? nbt.method_10558(key) : null;
    }
}
