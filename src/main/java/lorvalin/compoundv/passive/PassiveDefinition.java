package lorvalin.compoundv.passive;

import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;

/**
 * One passive: its id, display keys, how it may be granted by hand, which kinds of entity can hold
 * it, an optional conflict group and a live availability check. Instances are compared by
 * identity; PassiveRegistry keeps one per id.
 */
public final class PassiveDefinition {
    /** How an admin may grant or revoke the passive. */
    public enum ManualPolicy {
        /** Granted and revoked by hand like any stored passive. */
        GRANTABLE,
        /** Only ever comes from a power; never granted by hand. */
        INHERENT_ONLY,
        /** Derived from player or mob state; PassiveGrantService handles each one by name. */
        DYNAMIC
    }

    /** The kinds of entity a passive can be held by. EnumSet.allOf means both. */
    public enum TargetType {
        PLAYER,
        POWERED_MOB
    }

    private final class_2960 id;
    private final String nameTranslationKey;
    private final String descriptionTranslationKey;
    private final ManualPolicy manualPolicy;
    private final Set<TargetType> supportedTargets;
    private final class_2960 conflictGroup;
    private final BooleanSupplier availability;

    /**
     * A null conflict group means the passive conflicts with nothing. The availability check is
     * read on every isAvailable call, so it may follow live config values.
     */
    public PassiveDefinition(class_2960 id, String nameTranslationKey, String descriptionTranslationKey,
                             ManualPolicy manualPolicy, Set<TargetType> supportedTargets,
                             class_2960 conflictGroup, BooleanSupplier availability) {
        this.id = id;
        this.nameTranslationKey = nameTranslationKey;
        this.descriptionTranslationKey = descriptionTranslationKey;
        this.manualPolicy = manualPolicy;
        this.supportedTargets = Set.copyOf(supportedTargets);
        this.conflictGroup = conflictGroup;
        this.availability = availability;
    }

    public class_2960 id() {
        return id;
    }

    public String nameTranslationKey() {
        return nameTranslationKey;
    }

    public String descriptionTranslationKey() {
        return descriptionTranslationKey;
    }

    public ManualPolicy manualPolicy() {
        return manualPolicy;
    }

    /** Unmodifiable. */
    public Set<TargetType> supportedTargets() {
        return supportedTargets;
    }

    public class_2960 conflictGroup() {
        return conflictGroup;
    }

    public boolean isAvailable() {
        return availability.getAsBoolean();
    }

    /**
     * Players need PLAYER and mobs need POWERED_MOB. Whether the mob actually holds a power is a
     * separate ownership check; any other entity is unsupported.
     */
    public boolean supports(class_1309 entity) {
        if (entity instanceof class_1657) {
            return supportedTargets.contains(TargetType.PLAYER);
        }
        return entity instanceof class_1308 && supportedTargets.contains(TargetType.POWERED_MOB);
    }
}
