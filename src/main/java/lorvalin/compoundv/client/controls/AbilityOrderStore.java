/*
 * Keeps a per-power ability order on disk as JSON under the config directory, keyed by the power
 * identifier's string form. The file is read once, lazily, on the first resolve or save, and every
 * save rewrites the whole file. Saved lists are stored as read and are checked against the current
 * default ability list only when resolved or saved, so unknown or repeated ids never reach
 * callers. Both entry points are synchronized, which guards the shared map and the loaded flag.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.TheBoysMod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

/**
 * Client-only persistence of this installation's per-power ability order.
 */
@Environment(EnvType.CLIENT)
final class AbilityOrderStore {
    private static final int VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("compoundv").resolve("ability_orders.json");
    private static final Map<String, List<String>> ORDERS = new LinkedHashMap<>();
    private static boolean loaded;

    private AbilityOrderStore() {
    }

    /**
     * A null power, or a power with nothing saved, yields a copy of defaults as given.
     */
    static synchronized List<String> resolve(class_2960 power, List<String> defaults) {
        ensureLoaded();
        if (power == null) {
            return List.copyOf(defaults);
        }
        List<String> saved = ORDERS.get(power.toString());
        return saved == null ? List.copyOf(defaults) : repair(saved, defaults);
    }

    /**
     * A null power is ignored. Otherwise the repaired order replaces any earlier entry and the
     * file is written at once.
     */
    static synchronized void save(class_2960 power, List<String> order, List<String> defaults) {
        ensureLoaded();
        if (power == null) {
            return;
        }
        ORDERS.put(power.toString(), repair(order, defaults));
        write();
    }

    /**
     * Keeps saved ids that are non-null, present in defaults and not yet seen, then appends the
     * defaults still missing, so the result holds each distinct default once. Example: defaults
     * [a, b, c] and saved [c, x, c, a] give c and a (x is unknown, the second c repeats), then b,
     * so [c, a, b].
     */
    private static List<String> repair(List<String> saved, List<String> defaults) {
        Set<String> allowed = new LinkedHashSet<>(defaults);
        Set<String> seen = new LinkedHashSet<>();
        List<String> repaired = new ArrayList<>(defaults.size());
        for (String id : saved) {
            if (id != null && allowed.contains(id) && seen.add(id)) {
                repaired.add(id);
            }
        }
        for (String id : defaults) {
            if (seen.add(id)) {
                repaired.add(id);
            }
        }
        return List.copyOf(repaired.subList(0, Math.min(defaults.size(), repaired.size())));
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // The flag is set before the read is attempted, so a missing or unreadable file is not
        // retried during this run.
        loaded = true;
        if (!Files.exists(PATH)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(PATH, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject orders = root.has("orders") && root.get("orders").isJsonObject()
                    ? root.getAsJsonObject("orders") : new JsonObject();
            for (Map.Entry<String, JsonElement> entry : orders.entrySet()) {
                // Entries that are not arrays are skipped, as are non-string elements inside an
                // array. The top-level version field is not read.
                if (!entry.getValue().isJsonArray()) {
                    continue;
                }
                List<String> ids = new ArrayList<>();
                for (JsonElement value : entry.getValue().getAsJsonArray()) {
                    if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                        ids.add(value.getAsString());
                    }
                }
                ORDERS.put(entry.getKey(), List.copyOf(ids));
            }
        } catch (Exception exception) {
            // Any failure, including a top level that is not an object, discards whatever was
            // loaded so far, so later resolves fall back to defaults.
            ORDERS.clear();
            TheBoysMod.LOGGER.warn("Could not read client ability orders from {}. Defaults will be used.", PATH, exception);
        }
    }

    private static void write() {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonObject orders = new JsonObject();
        for (Map.Entry<String, List<String>> entry : ORDERS.entrySet()) {
            JsonArray values = new JsonArray();
            entry.getValue().forEach(values::add);
            orders.add(entry.getKey(), values);
        }
        root.add("orders", orders);
        try {
            Files.createDirectories(PATH.getParent());
            // Writing a sibling temp file and then moving it over the target means a failed write
            // leaves the previous file in place. When the file system cannot move atomically, a
            // plain replacing move is used instead.
            Path temporary = PATH.resolveSibling(PATH.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // On failure the in-memory order stays updated for this run but is not on disk.
            TheBoysMod.LOGGER.warn("Could not save client ability orders to {}.", PATH, exception);
        }
    }
}
