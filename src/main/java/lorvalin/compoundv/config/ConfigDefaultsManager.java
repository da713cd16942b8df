/*
 * Keeps a JSON snapshot of every managed config's default values beside the configs, so that on a
 * mod upgrade the settings a player never changed can move to the new defaults. prepare reads the
 * snapshot and compares its recorded mod version with the installed one, storing the outcome in
 * state and the parsed snapshot in previousSnapshot. finish, given the loaded config entries, acts
 * on that state: on an upgrade it migrates unchanged values and deletes files of retired or
 * renamed configs, and in every case except a downgrade it writes a fresh snapshot. prepare must
 * therefore run before finish for any migration to happen. When no snapshot exists yet, any
 * managed files already present are deleted so that the current defaults become the baseline.
 */
package lorvalin.compoundv.config;

import lorvalin.compoundv.TheBoysMod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

final class ConfigDefaultsManager {
    /**
     * Listed in RESERVED_FILES, so retired-config cleanup never deletes it.
     */
    static final String SNAPSHOT_FILE_NAME = ".defaults_snapshot.json";
    /**
     * validateSnapshot rejects a snapshot with any other schemaVersion, and prepare then treats
     * the snapshot as corrupt.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Names that deleteRetiredConfigs never deletes; isReserved compares them ignoring case.
     */
    private static final Set<String> RESERVED_FILES = Set.of(
            SNAPSHOT_FILE_NAME,
            "ability_orders.json",
            "hud_layout.json"
    );

    private final Path configDirectory;
    private final Path snapshotPath;
    private final Version installedVersion;
    /**
     * Set only by prepare when the snapshot parses and validates; null when the snapshot is
     * missing or unreadable.
     */
    private JsonObject previousSnapshot;
    /**
     * Stays FIRST_INSTALL if finish is called without prepare, and finish then only writes a
     * snapshot.
     */
    private State state = State.FIRST_INSTALL;

    ConfigDefaultsManager(Path configDirectory, Version installedVersion) {
        // Normalized once so that the parent comparison in safeDirectChild is made against the
        // same absolute form.
        this.configDirectory = configDirectory.toAbsolutePath().normalize();
        this.snapshotPath = this.configDirectory.resolve(SNAPSHOT_FILE_NAME);
        this.installedVersion = installedVersion;
    }

    void prepare(Collection<ManagedConfigCatalog.Definition> definitions) {
        // Collects current and legacy file names of all definitions; the set drops duplicates and
        // keeps insertion order for the deletion loop.
        Set<String> resetFiles = new LinkedHashSet<>();
        for (ManagedConfigCatalog.Definition definition : definitions) {
            resetFiles.add(definition.fileName());
            resetFiles.addAll(definition.legacyFileNames());
        }
        // With no snapshot there is no record of old defaults, so existing files cannot be
        // migrated and are reset instead.
        if (!Files.exists(snapshotPath)) {
            resetInitialBaseline(resetFiles);
            return;
        }
        try (Reader reader = Files.newBufferedReader(snapshotPath, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) {
                throw new IllegalStateException("Snapshot root is not an object");
            }
            JsonObject snapshot = root.getAsJsonObject();
            validateSnapshot(snapshot);
            // validateSnapshot has checked that modVersion is a primitive; a string that is not a
            // valid version throws VersionParsingException, which the catch below turns into
            // CORRUPT.
            Version snapshotVersion = Version.parse(snapshot.get("modVersion").getAsString());
            int comparison = installedVersion.compareTo(snapshotVersion);
            previousSnapshot = snapshot;
            // Example: installed 2.2.0 against a snapshot from 2.1.0 compares above zero, giving
            // UPGRADE; an equal version gives CURRENT.
            state = comparison > 0 ? State.UPGRADE : comparison < 0 ? State.DOWNGRADE : State.CURRENT;
            if (state == State.DOWNGRADE) {
                TheBoysMod.LOGGER.warn("Compound V config snapshot is from newer mod version {}. Skipping config migration while running {}.",
                        snapshotVersion.getFriendlyString(), installedVersion.getFriendlyString());
            }
        } catch (IOException | RuntimeException | VersionParsingException exception) {
            // A corrupt snapshot leaves player files untouched; finish still overwrites it with a
            // fresh one, and no migration runs.
            state = State.CORRUPT;
            previousSnapshot = null;
            TheBoysMod.LOGGER.warn("Could not read Compound V defaults snapshot at {}. Existing player configs will be preserved and a new snapshot will be created.",
                    snapshotPath, exception);
        }
    }

    void finish(Collection<PowerConfigRegistry.Entry> entries) {
        // A snapshot from a newer version is kept unchanged, so a later run of that newer version
        // still sees its own defaults.
        if (state == State.DOWNGRADE) {
            return;
        }
        if (state == State.UPGRADE && previousSnapshot != null) {
            // validateSnapshot guarantees that configs is an object, so neither call receives null
            // here.
            migrateValues(entries, previousSnapshot.getAsJsonObject("configs"));
            deleteRetiredConfigs(entries, previousSnapshot.getAsJsonObject("configs"));
        }
        // Runs after any migration, so the recorded defaults are the installed ones and the next
        // upgrade compares against them.
        writeSnapshot(entries);
    }

    private void resetInitialBaseline(Set<String> resetFiles) {
        // If none of the managed files exists yet, this is a real first install and nothing is
        // deleted.
        boolean foundManagedConfig = resetFiles.stream()
                .map(configDirectory::resolve)
                .anyMatch(Files::exists);
        if (!foundManagedConfig) {
            state = State.FIRST_INSTALL;
            return;
        }
        state = State.BASELINE_RESET;
        for (String fileName : resetFiles) {
            try {
                // A name that is not a .json direct child makes safeDirectChild throw; each
                // failure is logged and the loop continues with the next name.
                Files.deleteIfExists(safeDirectChild(fileName));
            } catch (IOException | IllegalArgumentException exception) {
                TheBoysMod.LOGGER.warn("Could not reset legacy Compound V config {}.", fileName, exception);
            }
        }
        TheBoysMod.LOGGER.info("Reset managed Compound V configs to establish the 2.1.0 defaults baseline.");
    }

    /**
     * A setting counts as unchanged when the player's value, serialized to JSON, equals the old
     * default recorded in the snapshot. Example: old default 8.0, new default 10.0; a stored 8.0
     * becomes 10.0, while a stored 12.0 is kept.
     */
    private void migrateValues(Collection<PowerConfigRegistry.Entry> entries, JsonObject oldConfigs) {
        int migratedSettings = 0;
        for (PowerConfigRegistry.Entry entry : entries) {
            JsonObject oldConfig = object(oldConfigs, entry.powerId());
            JsonObject oldDefaults = oldConfig == null ? null : object(oldConfig, "defaults");
            // Configs with no recorded defaults, such as ones added since the snapshot, are
            // skipped and not re-saved.
            if (oldDefaults == null) {
                continue;
            }
            for (Field field : entry.settings().values()) {
                JsonElement oldDefault = oldDefaults.get(field.getName());
                // A setting that is new since the snapshot has no old default and keeps its loaded
                // value.
                if (oldDefault == null) {
                    continue;
                }
                try {
                    // Serializing with the generic type makes collections and nested values
                    // compare as JSON trees, not by object identity.
                    JsonElement userValue = GSON.toJsonTree(field.get(entry.config()), field.getGenericType());
                    if (userValue.equals(oldDefault)) {
                        field.set(entry.config(), field.get(entry.defaults()));
                        migratedSettings++;
                    }
                } catch (IllegalAccessException | RuntimeException exception) {
                    TheBoysMod.LOGGER.warn("Could not migrate Compound V config setting {}.{}.",
                            entry.powerId(), field.getName(), exception);
                }
            }
            // Validation comes before save so that a migrated default is written only after the
            // range checks; every entry with old defaults is saved, even if nothing changed.
            entry.config().validate();
            entry.config().save();
        }
        TheBoysMod.LOGGER.info("Migrated {} unchanged Compound V config setting(s) to {} defaults.",
                migratedSettings, installedVersion.getFriendlyString());
    }

    private void deleteRetiredConfigs(Collection<PowerConfigRegistry.Entry> entries, JsonObject oldConfigs) {
        Set<String> activeIds = new HashSet<>();
        Set<String> activeFiles = new HashSet<>();
        for (PowerConfigRegistry.Entry entry : entries) {
            activeIds.add(entry.powerId());
            // File names are lowercased so that a differently cased name of an active file still
            // counts as active.
            activeFiles.add(entry.fileName().toLowerCase(Locale.ROOT));
        }
        for (String oldId : oldConfigs.keySet()) {
            JsonObject oldConfig = object(oldConfigs, oldId);
            // Entries without a string-like file value are skipped rather than failing the whole
            // cleanup.
            if (oldConfig == null || !oldConfig.has("file") || !oldConfig.get("file").isJsonPrimitive()) {
                continue;
            }
            String oldFile = oldConfig.get("file").getAsString();
            boolean retiredId = !activeIds.contains(oldId);
            // True when the id is gone, or the id is still active but its file name differs
            // exactly from the recorded one.
            boolean renamedFile = retiredId || entries.stream()
                    .anyMatch(entry -> entry.powerId().equals(oldId) && !entry.fileName().equals(oldFile));
            // Example: id foo recorded with foo.json and now using foo_v2.json is treated as
            // renamed; foo.json is deleted unless another active entry uses it or it is reserved.
            if (!renamedFile || activeFiles.contains(oldFile.toLowerCase(Locale.ROOT))
                    || isReserved(oldFile)) {
                continue;
            }
            try {
                // deleteIfExists returns false when the file is already absent, so only a real
                // removal is logged.
                if (Files.deleteIfExists(safeDirectChild(oldFile))) {
                    TheBoysMod.LOGGER.info("Removed retired Compound V config file {}.", oldFile);
                }
            } catch (IOException | IllegalArgumentException exception) {
                TheBoysMod.LOGGER.warn("Could not remove retired Compound V config file {}.", oldFile, exception);
            }
        }
    }

    private void writeSnapshot(Collection<PowerConfigRegistry.Entry> entries) {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("schemaVersion", SCHEMA_VERSION);
        snapshot.addProperty("modVersion", installedVersion.getFriendlyString());
        JsonObject configs = new JsonObject();
        for (PowerConfigRegistry.Entry entry : entries) {
            JsonObject config = new JsonObject();
            config.addProperty("file", entry.fileName());
            JsonObject defaults = new JsonObject();
            for (Field field : entry.settings().values()) {
                try {
                    // A default that cannot be read or serialized is left out of the snapshot, so
                    // a later migration skips that setting.
                    defaults.add(field.getName(), GSON.toJsonTree(field.get(entry.defaults()), field.getGenericType()));
                } catch (IllegalAccessException | RuntimeException exception) {
                    TheBoysMod.LOGGER.warn("Could not snapshot Compound V default {}.{}.",
                            entry.powerId(), field.getName(), exception);
                }
            }
            config.add("defaults", defaults);
            configs.add(entry.powerId(), config);
        }
        snapshot.add("configs", configs);
        // Writing to a temporary file and then moving it means the snapshot path only ever holds a
        // complete file.
        Path temporary = configDirectory.resolve(SNAPSHOT_FILE_NAME + ".tmp");
        try {
            Files.createDirectories(configDirectory);
            Files.writeString(temporary, GSON.toJson(snapshot), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, snapshotPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // Falls back to a plain replacing move on file systems without atomic moves.
                Files.move(temporary, snapshotPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not write Compound V defaults snapshot to {}.", snapshotPath, exception);
        } finally {
            try {
                // After a successful move the temporary file is already gone; this only removes it
                // after a failed write or move, and cleanup errors are ignored.
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Rejects null, blank and non-.json names, and any name that after normalization is not
     * directly inside the config directory, such as ../x.json or sub/x.json.
     */
    private Path safeDirectChild(String fileName) {
        if (fileName == null || fileName.isBlank() || !fileName.endsWith(".json")) {
            throw new IllegalArgumentException("Invalid managed config filename");
        }
        Path path = configDirectory.resolve(fileName).normalize();
        if (!configDirectory.equals(path.getParent())) {
            throw new IllegalArgumentException("Managed config must be a direct child of the config directory");
        }
        return path;
    }

    private static boolean isReserved(String fileName) {
        return RESERVED_FILES.stream().anyMatch(reserved -> reserved.equalsIgnoreCase(fileName));
    }

    private static void validateSnapshot(JsonObject snapshot) {
        // A schemaVersion that is not a number makes getAsInt throw; prepare catches that as a
        // RuntimeException and treats the snapshot as corrupt.
        if (!snapshot.has("schemaVersion") || snapshot.get("schemaVersion").getAsInt() != SCHEMA_VERSION
                || !snapshot.has("modVersion") || !snapshot.get("modVersion").isJsonPrimitive()
                || object(snapshot, "configs") == null) {
            throw new IllegalStateException("Unsupported or incomplete defaults snapshot");
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        // Returns null both for a missing key and for a value that is not an object, so callers
        // need only one check.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Only UPGRADE triggers migration and cleanup, and only DOWNGRADE skips writing the snapshot.
     */
    private enum State { FIRST_INSTALL, BASELINE_RESET, CURRENT, UPGRADE, DOWNGRADE, CORRUPT }
}
