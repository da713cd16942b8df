// Stand-in for the game's DynamicRegistryManager (Minecraft 1.20.1, intermediary name class_5455).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

public interface class_5455 {
    <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key);

    /**
     * The registries a server and its worlds share: every registry of class_7923, and the data-driven
     * damage types (the game's built-in ones, then those of data/). The host calls {@link #loadData} at
     * server start.
     */
    final class class_6890 implements class_5455 {
        /** The game's built-in damage types (its own data pack), each with its message id. */
        private static final String[] VANILLA_DAMAGE_TYPES = {"in_fire", "lightning_bolt", "on_fire", "lava", "hot_floor", "in_wall",
                "cramming", "drown", "starve", "cactus", "fall", "fly_into_wall", "out_of_world", "generic", "magic", "wither",
                "dragon_breath", "dry_out", "sweet_berry_bush", "freeze", "stalagmite", "falling_block", "falling_anvil",
                "falling_stalactite", "sting", "mob_attack", "mob_attack_no_aggro", "player_attack", "arrow", "trident",
                "mob_projectile", "fireworks", "unattributed_fireball", "fireball", "wither_skull", "thrown", "indirect_magic",
                "thorns", "explosion", "player_explosion", "sonic_boom", "bad_respawn_point", "outside_border", "generic_kill"};
        /** The game's own loot tables that mods modify (empty here), each loaded as the game loads its data pack's. */
        private static final String[] VANILLA_LOOT_TABLES = {"chests/abandoned_mineshaft", "chests/ancient_city", "chests/ancient_city_ice_box",
                "chests/bastion_treasure", "chests/buried_treasure", "chests/desert_pyramid", "chests/end_city_treasure", "chests/jungle_temple",
                "chests/shipwreck_treasure", "chests/simple_dungeon", "chests/stronghold_library", "chests/woodland_mansion",
                "entities/warden", "entities/wither"};
        public static final class_6890 STAND_IN = new class_6890();

        private final Map<class_2960, class_2378<?>> registries = new LinkedHashMap<>();
        private final class_2370<class_8110> damageTypes = new class_2370<>(class_7924.field_42534);
        private final class_1863 recipes = new class_1863();
        private final Map<class_2960, class_52> lootTables = new HashMap<>();
        private final class_2370<class_1959> biomes = new class_2370<>(class_5321.method_29180(new class_2960("worldgen/biome")));
        private final class_1959 plains = class_2378.method_10230(biomes, new class_2960("plains"), new class_1959(true, 0.8F));

        private class_6890() {
            for (class_2378<?> registry : class_7923.ALL) registries.put(registry.method_30517().method_29177(), registry);
            registries.put(class_7924.field_42534.method_29177(), damageTypes);
            registries.put(biomes.method_30517().method_29177(), biomes);
            for (String id : VANILLA_DAMAGE_TYPES) {
                class_2378.method_10230(damageTypes, new class_2960(id), new class_8110(camelCase(id), 0.1F));
            }
            damageTypes.putTag(new class_2960("is_fire"), List.of("in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball"), true);
            damageTypes.putTag(new class_2960("is_fall"), List.of("fall", "stalagmite"), true);
            damageTypes.putTag(new class_2960("bypasses_invulnerability"), List.of("out_of_world", "generic_kill"), true);
            damageTypes.putTag(new class_2960("bypasses_armor"), List.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic",
                    "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world",
                    "generic_kill", "sonic_boom", "outside_border"), true);
        }

        private static String camelCase(String id) {
            StringBuilder sb = new StringBuilder();
            boolean upper = false;
            for (char c : id.toCharArray()) {
                if (c == '_') upper = true;
                else { sb.append(upper ? Character.toUpperCase(c) : c); upper = false; }
            }
            return sb.toString();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
            class_2378<?> registry = registries.get(key.method_29177());
            if (registry == null) throw new IllegalStateException("Missing registry: " + key);
            return (class_2378<E>) registry;
        }

        /** The one biome of the stand-in's worlds. */
        public class_6880<class_1959> plains() { return biomes.method_47983(plains); }
        /** The recipes loaded from data/, which every world's recipe manager gives. */
        public class_1863 recipes() { return recipes; }
        /** A loot table loaded from data/, or null. */
        public class_52 lootTable(class_2960 id) { return lootTables.get(id); }

        /**
         * Reads every data/<namespace>/... JSON file on the class path: damage_type/ into the damage type
         * registry, tags/<registry>/ into the registries' tags, recipes/ into the recipe manager, and
         * loot_tables/ into the loot tables, after the game's own (VANILLA_LOOT_TABLES, which a file of the same id
         * replaces). Each loot table's builder goes to lootTableHook first (the host hands Fabric's
         * LootTableEvents.MODIFY here), with the table's id. Call it after the mods have registered their content.
         */
        public synchronized void loadData(ClassLoader loader, BiConsumer<class_2960, class_52.class_53> lootTableHook) {
            class_2966.method_12851();
            Map<String, JsonElement> files = readDataFiles(loader);
            for (String path : VANILLA_LOOT_TABLES) {
                if (files.containsKey("minecraft/loot_tables/" + path + ".json")) continue;
                class_2960 id = new class_2960("minecraft", path);
                class_52.class_53 builder = new class_52.class_53();
                if (lootTableHook != null) lootTableHook.accept(id, builder);
                lootTables.put(id, builder.method_338());
            }
            files.forEach((path, json) -> {
                String[] parts = path.split("/", 3);
                if (parts.length < 3) return;
                String namespace = parts[0], kind = parts[1], rest = parts[2].substring(0, parts[2].length() - ".json".length());
                try {
                    switch (kind) {
                        case "damage_type" -> {
                            JsonObject o = json.getAsJsonObject();
                            class_2378.method_10230(damageTypes, new class_2960(namespace, rest),
                                    new class_8110(o.get("message_id").getAsString(), o.has("exhaustion") ? o.get("exhaustion").getAsFloat() : 0.0F));
                        }
                        case "tags" -> loadTag(namespace, rest, json.getAsJsonObject());
                        case "recipes" -> recipes.load(new class_2960(namespace, rest), json.getAsJsonObject());
                        case "loot_tables" -> {
                            class_2960 id = new class_2960(namespace, rest);
                            class_52.class_53 builder = class_52.fromJson(json.getAsJsonObject());
                            if (lootTableHook != null) lootTableHook.accept(id, builder);
                            lootTables.put(id, builder.method_338());
                        }
                        default -> { }
                    }
                } catch (RuntimeException e) {
                    throw new IllegalStateException("Could not load data file data/" + path, e);
                }
            });
        }

        private void loadTag(String namespace, String rest, JsonObject json) {
            for (class_2378<?> registry : registries.values()) {
                String folder = tagFolder(registry.method_30517().method_29177().method_12832());
                if (!rest.startsWith(folder + "/")) continue;
                List<String> entries = new ArrayList<>();
                for (JsonElement value : json.getAsJsonArray("values")) {
                    entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
                boolean replace = json.has("replace") && json.get("replace").getAsBoolean();
                ((class_2370<?>) registry).putTag(new class_2960(namespace, rest.substring(folder.length() + 1)), entries, replace);
                return;
            }
        }

        /** The folder under tags/ that the game reads a registry's tags from. */
        private static String tagFolder(String registryPath) {
            return switch (registryPath) {
                case "block", "item", "entity_type", "fluid", "game_event" -> registryPath + "s";
                default -> registryPath;
            };
        }

        /** data/-relative path to parsed JSON, from directories and jars on the class path, in path order. */
        private static Map<String, JsonElement> readDataFiles(ClassLoader loader) {
            Map<String, JsonElement> files = new TreeMap<>();
            class_3300.listClassPath(loader, "data").forEach((path, url) -> {
                if (!path.endsWith(".json")) return;
                try (InputStream in = url.openStream()) {
                    files.put(path, parse(in));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return files;
        }

        private static JsonElement parse(InputStream in) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
