// Stand-in for the game's MinecraftServer (Minecraft 1.20.1, intermediary name MinecraftServer).
package net.minecraft.server;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.*;

/**
 * The server the host runs: worlds by key, the player list, commands and a tick loop. The host adds
 * its worlds, calls start once, then tick once per game tick, and stop at the end, which saves the players and the worlds' data.
 */
public class MinecraftServer implements class_2165, Executor {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager;
    private final class_2989 advancementLoader = new class_2989();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private class_2170 commandManager;
    private Thread serverThread;
    private int ticks;
    private boolean running;
    private boolean pvpEnabled = true;
    private int opPermissionLevel = 4;

    /** A server whose players' data is saved in the save folder's playerdata (none kept when it is null). */
    public MinecraftServer(File saveDirectory) {
        this.playerManager = new class_3324(this, saveDirectory == null ? null : new File(saveDirectory, "playerdata"));
    }

    /** Adds a world the server ticks; the host does this before start. */
    public void addWorld(class_5321<class_1937> key, class_3218 world) {
        worlds.put(key, world);
    }

    /** Builds the commands (Fabric's registration callback runs here) and tells Fabric the server is up. */
    public void start() {
        this.serverThread = Thread.currentThread();
        this.running = true;
        this.commandManager = new class_2170(class_2170.class_5364.field_25421, new class_7157() { });
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One game tick: queued tasks, every world, then the end-of-tick listeners. */
    public void method_3748(BooleanSupplier shouldKeepTicking) {
        this.serverThread = Thread.currentThread();
        this.ticks++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        this.runTasks();
        this.method_3813(shouldKeepTicking);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void method_3813(BooleanSupplier shouldKeepTicking) {
        for (class_3218 world : new ArrayList<>(worlds.values())) {
            world.method_18765(shouldKeepTicking);
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        }
    }

    public void method_3782() {
        if (!running) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerManager.saveAllPlayerData();
        for (class_3222 player : new ArrayList<>(playerManager.method_14571())) playerManager.method_14611(player);
        for (class_3218 world : worlds.values()) world.method_17983().method_125();
        for (class_3218 world : worlds.values()) ServerWorldEvents.UNLOAD.invoker().onWorldUnload(this, world);
        this.running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public void method_3747(boolean waitForShutdown) { this.method_3782(); }
    public boolean method_3806() { return running; }

    // ---- tasks ----
    /** Runs at once on the server thread; from any other thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    public boolean method_18854() { return Thread.currentThread() == serverThread; }

    private void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    // ---- worlds and players ----
    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
    public Iterable<class_3218> method_3738() { return Collections.unmodifiableCollection(worlds.values()); }
    public class_3324 method_3760() { return playerManager; }
    public int method_3780() { return ticks; }
    public class_2989 method_3851() { return advancementLoader; }
    public boolean method_3852() { return pvpEnabled; }
    public void method_3815(boolean pvpEnabled) { this.pvpEnabled = pvpEnabled; }

    // ---- commands and permissions ----
    public class_2170 method_3734() { return commandManager; }
    public int method_3798() { return opPermissionLevel; }
    public int method_3835(com.mojang.authlib.GameProfile profile) { return playerManager.method_14569(profile) ? opPermissionLevel : 0; }

    /** A console source with every permission, at the overworld's origin. */
    public class_2168 method_3739() {
        class_3218 world = this.method_30002();
        return new class_2168(this, class_243.field_1353, new class_241(0.0F, 0.0F), world, 4, "Server", class_2561.method_43470("Server"), this, null);
    }

    /** Console output: the game only logs it; the host prints what reaches the player. */
    @Override
    public void method_43496(class_2561 message) {
    }

    @Override
    public boolean method_9200() { return true; }
    @Override
    public boolean method_9201() { return true; }
    @Override
    public boolean method_9202() { return true; }
}
