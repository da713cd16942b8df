/*
 * Describes how an entity's size behaves: an identifier, how worn armour and held items scale, and
 * the scale at or below which armour is shed. Each profile registers itself in a lookup by
 * identifier and in an ordered list whose index serves as a compact network id. Unknown
 * identifiers and out-of-range indexes fall back to STANDARD. The three built-in profiles register
 * in declaration order, so they get indexes 0, 1 and 2.
 */
package lorvalin.compoundv.size;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public record EntitySizeProfile(
	class_2960 id,
	// How worn armour and held items are scaled along with the body.
	EquipmentScaleMode armorMode,
	EquipmentScaleMode handMode,
	float armorDropScale
) {
	private static final Map<class_2960, EntitySizeProfile> PROFILES = new LinkedHashMap<>();
	// Registration order is the compact network identifier and must stay
	// identical on both game sides.
	private static final List<EntitySizeProfile> NETWORK_PROFILES = new ArrayList<>();

	/**
	 * armorDropScale is clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0. A value
	 * of 0 turns armour shedding off.
	 */
	public EntitySizeProfile {
		if (id == null || armorMode == null || handMode == null) {
			throw new IllegalArgumentException("Invalid size profile");
		}
		armorDropScale = Math.max(0F, Math.min(1F, armorDropScale));
	}

	public static final EntitySizeProfile STANDARD = register(new EntitySizeProfile(
		class_2960.method_43902("compoundv", "standard"), EquipmentScaleMode.SCALE_WITH_BODY,
		EquipmentScaleMode.SCALE_WITH_BODY, 0F));

	/**
	 * shedArmor reads the termite threshold from TermiteConfig, so this 0.5 is not what decides
	 * armour dropping for termites.
	 */
	public static final EntitySizeProfile TERMITE = register(new EntitySizeProfile(
		class_2960.method_43902("compoundv", "termite"), EquipmentScaleMode.SCALE_WITH_BODY,
		EquipmentScaleMode.SCALE_WITH_BODY, 0.5F));

	public static final EntitySizeProfile MANIPULATOR = register(new EntitySizeProfile(
		class_2960.method_43902("compoundv", "manipulator"), EquipmentScaleMode.SCALE_WITH_BODY,
		EquipmentScaleMode.SCALE_WITH_BODY, 0F));

	/**
	 * A repeated identifier replaces the lookup entry. The list only skips an equal record, so a
	 * different profile with the same identifier receives a new index.
	 */
	public static EntitySizeProfile register(EntitySizeProfile profile) {
		PROFILES.put(profile.id(), profile);
		if (!NETWORK_PROFILES.contains(profile)) {
			NETWORK_PROFILES.add(profile);
		}
		return profile;
	}
	public static EntitySizeProfile byId(class_2960 id) {
		return PROFILES.getOrDefault(id, STANDARD);
	}

	/**
	 * An unregistered profile has index -1, which becomes 0, the same index as STANDARD.
	 */
	public static int networkId(EntitySizeProfile profile) {
		int index = NETWORK_PROFILES.indexOf(profile);
		return Math.max(0, index);
	}

	public static EntitySizeProfile byNetworkId(int id) {
		return id >= 0 && id < NETWORK_PROFILES.size() ? NETWORK_PROFILES.get(id) : STANDARD;
	}
}
