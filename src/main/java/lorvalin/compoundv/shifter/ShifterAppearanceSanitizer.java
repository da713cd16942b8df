/*
 * Checks and reduces a compound to a shareable form, or returns null when it breaks a limit.
 * sanitize works on the result of method_10553 and runs a recursive pass over compounds and lists
 * that removes denied keys, rejects over-long keys and strings, too many list elements or too deep
 * nesting, and normalizes Age. It then measures the encoded size in a temporary packet buffer.
 * Finally it builds an order-independent canonical string, hashes it with SHA-256 and adds a short
 * text summary of a few known keys.
 */
package lorvalin.compoundv.shifter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2540;

/**
 * Copies entity NBT and strips denied keys so only appearance data remains, rejecting data
 * that is too deep, too large or too long.
 */
public final class ShifterAppearanceSanitizer {
    /**
     * Upper bound on the encoded size, measured by writing the sanitized compound into a packet
     * buffer in sanitize.
     */
    public static final int MAX_ENCODED_BYTES = 8192;
    /**
     * The root compound is depth 0 and each nested compound or list adds one, so a container at
     * depth 8 rejects the whole input.
     */
    private static final int MAX_DEPTH = 7;
    private static final int MAX_LIST_SIZE = 128;
    private static final int MAX_STRING_LENGTH = 512;
    /**
     * Entries are compared with their underscores removed, and keys are lowercased with hyphens
     * and underscores removed, so "Hurt_Time", "hurt-time" and "HurtTime" all match "hurt_time" or
     * "hurttime".
     */
    private static final Set<String> DENIED = new HashSet<>(Set.of(
            "uuid", "uuidmost", "uuidleast", "pos", "motion", "rotation",
            "health", "absorptionamount", "attributes", "activeeffects", "effects",
            "armoritems", "handitems", "armor_drop_chances", "hand_drop_chances",
            "inventory", "items", "enderitems", "passengers", "leash", "leashed",
            "owner", "owneruuid", "love_cause", "angryat", "angertime", "target", "brain", "memories",
            "customname", "customnamevisible", "portal_cooldown", "portalcooldown",
            "fire", "air", "fall_distance", "falldistance", "death_time", "deathtime",
            "hurt_time", "hurttime", "hurtbytimestamp", "sleepingx", "sleepingy", "sleepingz",
            "recipebook", "abilities", "selecteditem", "foodlevel", "foodexhaustionlevel",
            "foodsaturationlevel", "xporbages", "onground", "invulnerable", "nogravity",
            "silent", "glowing", "fallflying", "ticksfrozen", "hasvisualfire",
            "persistencerequired", "canpickuploot", "lefthanded", "inlove", "tags",
            "loot_table", "loottable", "loot_table_seed", "loottableseed", "frombucket",
            "compoundvpowerdata", "cardinal_components", "cardinalcomponents", "powers", "power",
            "commandstats", "dimension", "worlduuidleast", "worlduuidmost", "id"
    ));

    /**
     * hash is 64 lowercase hex characters computed from the canonical string; description may be
     * empty.
     */
    public record Result(class_2487 nbt, String hash, String description) {}

    private ShifterAppearanceSanitizer() {}

    /**
     * Returns null for null input, for any limit the recursive pass rejects, and for an encoding
     * larger than MAX_ENCODED_BYTES.
     */
    public static Result sanitize(class_2487 original) {
        if (original == null) return null;
        class_2487 copy = original.method_10553();
        if (!sanitizeCompound(copy, 0)) return null;
        class_2540 buffer = PacketByteBufs.create();
        try {
            buffer.method_10794(copy);
            if (buffer.readableBytes() > MAX_ENCODED_BYTES) return null;
        } finally {
            // Runs on every path, including the early return for an oversized encoding, so the
            // buffer is always released.
            buffer.release();
        }
        // The hash comes from the sorted canonical text rather than the encoded bytes, so two
        // compounds with the same keys and values hash equally whatever their key order.
        String canonical = canonical(copy);
        return new Result(copy, sha256(canonical), describe(copy));
    }

    /**
     * Iterates over a snapshot of the keys so that removing denied keys doesn't disturb the loop.
     * The denied check runs first, so a denied key longer than 128 characters is removed rather
     * than rejected. A false result stops at the first failure, which can leave the compound
     * partly processed.
     */
    private static boolean sanitizeCompound(class_2487 compound, int depth) {
        if (depth > MAX_DEPTH) return false;
        for (String key : new ArrayList<>(compound.method_10541())) {
            if (isDenied(key)) {
                compound.method_10551(key);
            } else if (key.length() > 128) {
                return false;
            } else {
                class_2520 value = compound.method_10580(key);
                if (value == null) continue;
                // Type 8 values are checked by the length of their method_10714 text against
                // MAX_STRING_LENGTH.
                if (value.method_10711() == 8 && value.method_10714().length() > MAX_STRING_LENGTH) return false;
                if (value instanceof class_2487 child && !sanitizeCompound(child, depth + 1)) return false;
                if (value instanceof class_2499 list && !sanitizeList(list, depth + 1)) return false;
            }
        }
        // Runs after the children, and only for an Age of type 3: a negative value becomes -1 and
        // any other becomes 0, e.g. -24000 gives -1 and 500 gives 0.
        if (compound.method_10573("Age", 3)) {
            compound.method_10569("Age", compound.method_10550("Age") < 0 ? -1 : 0);
        }
        return true;
    }

    /**
     * Applies the same string and nesting checks as compounds, and also rejects a list with more
     * than 128 elements; list elements have no keys, so nothing is removed here.
     */
    private static boolean sanitizeList(class_2499 list, int depth) {
        if (depth > MAX_DEPTH || list.size() > MAX_LIST_SIZE) return false;
        for (int index = 0; index < list.size(); index++) {
            class_2520 value = list.method_10534(index);
            if (value.method_10711() == 8 && value.method_10714().length() > MAX_STRING_LENGTH) return false;
            if (value instanceof class_2487 child && !sanitizeCompound(child, depth + 1)) return false;
            if (value instanceof class_2499 childList && !sanitizeList(childList, depth + 1)) return false;
        }
        return true;
    }

    private static boolean isDenied(String key) {
        String normalized = key.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        // Any key whose normalized form starts with these prefixes is denied, e.g.
        // "CompoundV_Data" becomes "compoundvdata".
        if (normalized.startsWith("compoundv") || normalized.startsWith("cardinalcomponent")) return true;
        for (String denied : DENIED) {
            if (normalized.equals(denied.replace("_", ""))) return true;
        }
        return false;
    }

    /**
     * Compound keys are sorted and written with a length prefix, so a compound with keys "b" and
     * "a" gives "{1:a=…;1:b=…;}" and key boundaries can't be confused. Lists keep their order, and
     * other values become their type number, a colon and their text.
     */
    private static String canonical(class_2520 element) {
        if (element instanceof class_2487 compound) {
            StringBuilder value = new StringBuilder("{");
            compound.method_10541().stream().sorted(Comparator.naturalOrder())
                    .forEach(key -> value.append(key.length()).append(':').append(key)
                            .append('=').append(canonical(compound.method_10580(key))).append(';'));
            return value.append('}').toString();
        }
        if (element instanceof class_2499 list) {
            StringBuilder value = new StringBuilder("[");
            for (class_2520 child : list) value.append(canonical(child)).append(';');
            return value.append(']').toString();
        }
        return element.method_10711() + ":" + element.method_10714();
    }

    private static String sha256(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(hash.length * 2);
            // Each byte becomes two hex digits, so the 32-byte digest gives 64 characters.
            for (byte part : hash) text.append(String.format("%02x", part));
            return text.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Only the listed keys that are present appear, in list order, as "Key: text" joined by ", ";
     * with none present the result is empty.
     */
    private static String describe(class_2487 nbt) {
        List<String> parts = new ArrayList<>();
        for (String key : List.of("Baby", "Variant", "Color", "Size", "Profession", "Type", "CollarColor", "CatType")) {
            if (nbt.method_10545(key)) parts.add(key + ": " + nbt.method_10580(key).method_10714());
        }
        return String.join(", ", parts);
    }
}
