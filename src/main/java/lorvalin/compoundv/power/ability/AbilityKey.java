package lorvalin.compoundv.power.ability;

import net.minecraft.class_2960;

/**
 * Names one ability of one power. Equality is by value, so keys built separately with the same ids
 * find the same cooldown or requirement entry. The power id is kept as given; callers that accept
 * aliases canonicalize it themselves.
 */
public record AbilityKey(class_2960 powerId, String abilityId) {
    public static AbilityKey of(class_2960 powerId, String abilityId) {
        return new AbilityKey(powerId, abilityId);
    }
}
