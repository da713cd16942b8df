// Stand-in for the game's PlayerManager (Minecraft 1.20.1, intermediary name class_3324).
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Map<UUID, class_3222> playerMap = new HashMap<>();
    private final Map<UUID, Integer> operators = new HashMap<>();
    private final Map<UUID, class_2985> advancementTrackers = new HashMap<>();
    /** The save's playerdata folder, each player's data in <uuid>.dat; null keeps none. */
    private final File playerDataDirectory;

    public class_3324(MinecraftServer server, File playerDataDirectory) {
        this.server = server;
        this.playerDataDirectory = playerDataDirectory;
    }

    public MinecraftServer method_14561() { return server; }
    public List<class_3222> method_14571() { return players; }
    public class_3222 method_14602(UUID uuid) { return playerMap.get(uuid); }
    public class_3222 method_14566(String name) {
        for (class_3222 player : players) if (player.method_7334().getName().equalsIgnoreCase(name)) return player;
        return null;
    }
    public int method_14574() { return players.size(); }
    public String[] method_14580() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) names[i] = players.get(i).method_7334().getName();
        return names;
    }

    /** The player joins: its saved data is read, then it goes into the list and its world, with a network handler over the connection; every player hears of it. */
    public void method_14570(class_2535 connection, class_3222 player) {
        class_2487 saved = playerDataDirectory == null ? null : class_26.read(new File(playerDataDirectory, player.method_5667() + ".dat"));
        if (saved != null) player.method_5651(saved);
        new class_3244(server, connection, player);
        players.add(player);
        playerMap.put(player.method_5667(), player);
        player.method_51469().method_8649(player);
        method_14581(new class_2703(class_2703.class_5893.field_29136, player));
    }

    /** Writes each player's data to the save (the server stopping). */
    public void saveAllPlayerData() {
        if (playerDataDirectory == null) return;
        for (class_3222 player : players) class_26.write(new File(playerDataDirectory, player.method_5667() + ".dat"), player.method_5647(new class_2487()));
    }

    /**
     * The player is only marked removed and dropped from the list and map in this stub, unlike the
     * game, which also saves its data, takes it out of its world and tells every player it left.
     */
    public void method_14611(class_3222 player) {
        player.method_5650(class_1297.class_5529.field_27001);
        players.remove(player);
        if (playerMap.get(player.method_5667()) == player) playerMap.remove(player.method_5667());
    }

    /**
     * A fresh player object for the same profile and connection, at its spawn point or the world spawn: the old
     * one leaves its world, the new one copies it (Fabric's copy-from event), the client is told to make its new
     * player, then the new one joins the world and gets its place and status (Fabric's after-respawn event).
     */
    public class_3222 method_14556(class_3222 player, boolean alive) {
        players.remove(player);
        player.method_51469().removePlayer(player, class_1297.class_5529.field_26999);
        class_3218 world = server.method_3847(player.method_26281());
        if (world == null) world = server.method_30002();
        class_3222 fresh = new class_3222(server, world, player.method_7334());
        fresh.field_13987 = player.field_13987;
        fresh.field_13987.field_14140 = fresh;
        fresh.method_14203(player, alive);
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(player, fresh, alive);
        fresh.method_5838(player.method_5628());
        class_2338 spawn = player.method_26280();
        if (spawn != null) fresh.method_5808(spawn.method_10263() + 0.5, spawn.method_10264() + 0.1, spawn.method_10260() + 0.5, 0.0F, 0.0F);
        else fresh.method_5808(world.method_43126().method_10263() + 0.5, world.method_43126().method_10264(), world.method_43126().method_10260() + 0.5, 0.0F, 0.0F);
        fresh.field_13987.method_14364(new class_2724(world.method_27983(), alive ? class_2724.KEEP_ATTRIBUTES : 0));
        fresh.field_13987.method_14363(fresh.method_23317(), fresh.method_23318(), fresh.method_23321(), fresh.method_36454(), fresh.method_36455());
        world.method_8649(fresh);
        players.add(fresh);
        playerMap.put(fresh.method_5667(), fresh);
        fresh.sendPlayerStatus();
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, fresh, alive);
        return fresh;
    }

    public class_2985 method_14578(class_3222 player) {
        class_2985 tracker = advancementTrackers.computeIfAbsent(player.method_5667(), id -> new class_2985(this, server.method_3851(), player));
        tracker.method_12875(player);
        return tracker;
    }

    // ---- operators ----
    public void method_14582(com.mojang.authlib.GameProfile profile) { operators.put(profile.getId(), server.method_3798()); }
    /**
     * Operators live only in this in-memory map in this stub, unlike the game, which keeps them in
     * ops.json and sends the player a new command tree on each change.
     */
    public void method_14604(com.mojang.authlib.GameProfile profile) { operators.remove(profile.getId()); }
    public boolean method_14569(com.mojang.authlib.GameProfile profile) { return operators.containsKey(profile.getId()); }
    int permissionLevel(com.mojang.authlib.GameProfile profile) { return operators.getOrDefault(profile.getId(), 0); }

    // ---- messages ----
    public void method_14581(class_2596<?> packet) {
        for (class_3222 player : players) player.field_13987.method_14364(packet);
    }

    public void method_43514(class_2561 message, boolean overlay) {
        server.method_43496(message);
        for (class_3222 player : players) player.method_7353(message, overlay);
    }

    /**
     * A signed chat message goes out as a plain system message built by decorate in this stub,
     * unlike the game, which sends each player a chat message of its chat type.
     */
    public void method_43673(class_7471 message, class_3222 sender, class_2556.class_7602 params) {
        this.method_43514(decorate(message, params), false);
    }

    public void method_44166(class_7471 message, class_2168 source, class_2556.class_7602 params) {
        this.method_43514(decorate(message, params), false);
    }

    private static class_2561 decorate(class_7471 message, class_2556.class_7602 params) {
        class_2561 name = params == null ? null : params.comp_920();
        return name == null ? class_2561.method_43470(message.content())
                : class_2561.method_43469("chat.type.text", new Object[]{name, class_2561.method_43470(message.content())});
    }
}
