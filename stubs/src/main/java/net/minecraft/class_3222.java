// Stand-in for the game's ServerPlayerEntity (Minecraft 1.20.1, intermediary name class_3222).
package net.minecraft;

import java.util.OptionalInt;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public class_3244 field_13987;
    public final MinecraftServer field_13995;
    public final class_3225 field_13974;
    private final class_2985 advancementTracker;
    private class_2338 spawnPointPosition;
    private class_5321<class_1937> spawnPointDimension = class_1937.field_25179;
    private int screenHandlerSyncId;

    public class_3222(MinecraftServer server, class_3218 world, com.mojang.authlib.GameProfile profile) {
        super(world, class_2338.field_10980, 0.0F, profile);
        this.field_13995 = server;
        this.field_13974 = new class_3225(this);
        this.advancementTracker = server.method_3760().method_14578(this);
        this.method_49477(1.0F);
        this.field_7498.updateSyncHandler(syncHandler);
    }

    public class_3218 method_51469() { return (class_3218) this.method_37908(); }
    @Override
    public MinecraftServer method_5682() { return field_13995; }
    @Override
    protected int method_5691() { return field_13995.method_3835(this.method_7334()); }
    public class_2985 method_14236() { return advancementTracker; }
    public class_2561 method_14206() { return null; }

    // ---- game mode ----
    public boolean method_7336(class_1934 gameMode) {
        if (!this.field_13974.method_30118(gameMode)) return false;
        if (gameMode == class_1934.field_9219) this.method_5848();
        this.method_7355();
        // Every client's player list learns the new mode (the client player's creative and spectator checks read it).
        field_13995.method_3760().method_14581(new class_2703(class_2703.class_5893.UPDATE_GAME_MODE, this));
        return true;
    }
    @Override
    public boolean method_7325() { return this.field_13974.method_14257() == class_1934.field_9219; }
    @Override
    public boolean method_7337() { return this.field_13974.method_14257() == class_1934.field_9220; }
    @Override
    public boolean method_7256(class_1657 player) { return field_13995.method_3852() && super.method_7256(player); }

    // ---- messages ----
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (this.field_13987 != null) this.field_13987.method_14364(new class_7439(message, overlay));
    }
    @Override
    public void method_43496(class_2561 message) { this.method_7353(message, false); }
    @Override
    public boolean method_9200() { return true; }
    @Override
    public boolean method_9201() { return true; }

    // ---- spawn point ----
    public class_2338 method_26280() { return spawnPointPosition; }
    public class_5321<class_1937> method_26281() { return spawnPointDimension; }
    public void method_26284(class_5321<class_1937> dimension, class_2338 pos, float angle, boolean forced, boolean sendMessage) {
        this.spawnPointDimension = pos == null ? class_1937.field_25179 : dimension;
        this.spawnPointPosition = pos;
    }

    // ---- screens ----
    @Override
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        if (this.field_7512 != this.field_7498) this.method_7346();
        this.screenHandlerSyncId = this.screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.method_17357(this.screenHandlerSyncId, this.method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        if (this.field_13987 != null) this.field_13987.method_14364(new OpenScreenS2CPacket(handler.field_7763, handler.method_17358(), factory.method_5476()));
        handler.updateSyncHandler(syncHandler);
        this.field_7512 = handler;
        return OptionalInt.of(this.screenHandlerSyncId);
    }

    /** Sends an open screen handler's slots and cursor to this player's client. */
    private final class_1703.SyncHandler syncHandler = new class_1703.SyncHandler() {
        @Override
        public void updateState(class_1703 handler, java.util.List<class_1799> stacks, class_1799 cursorStack) {
            if (field_13987 != null) field_13987.method_14364(new InventoryS2CPacket(handler.field_7763, 0, stacks, cursorStack));
        }

        @Override
        public void updateSlot(class_1703 handler, int slot, class_1799 stack) {
            if (field_13987 != null) field_13987.method_14364(new class_2653(handler.field_7763, 0, slot, stack));
        }

        @Override
        public void updateCursorStack(class_1703 handler, class_1799 stack) {
            if (field_13987 != null) field_13987.method_14364(new class_2653(-1, 0, -1, stack));
        }
    };
    /** Closes the open screen handler here and tells the client to close its screen. */
    public void method_7346() {
        if (this.field_13987 != null) this.field_13987.method_14364(new CloseScreenS2CPacket(this.field_7512.field_7763));
        this.onHandledScreenClosed();
    }

    /** The open screen handler closes; the player's own is open again. */
    public void onHandledScreenClosed() {
        this.field_7512.method_7595(this);
        this.field_7512 = this.field_7498;
    }

    // ---- movement sync ----
    /** Sets the position here and sends it to the client, as the game's teleport request does. */
    @Override
    public void method_5859(double x, double y, double z) {
        if (this.field_13987 != null) this.field_13987.method_14363(x, y, z, this.method_36454(), this.method_36455());
        else this.method_5808(x, y, z, this.method_36454(), this.method_36455());
    }

    /**
     * Teleports the player; into another world, the client is told first (it makes the new world and player), the
     * player leaves the old world for the new one, then gets its place and status there.
     */
    public void method_14251(class_3218 targetWorld, double x, double y, double z, float yaw, float pitch) {
        class_3218 origin = this.method_51469();
        if (targetWorld != origin) {
            if (this.field_13987 != null) this.field_13987.method_14364(new class_2724(targetWorld.method_27983(), class_2724.KEEP_ALL));
            origin.removePlayer(this, class_1297.class_5529.field_27002);
            this.method_36209();
            this.method_5808(x, y, z, yaw, pitch);
            this.method_51502(targetWorld);
            targetWorld.method_8649(this);
        }
        if (this.field_13987 != null) this.field_13987.method_14363(x, y, z, yaw, pitch);
        else this.method_5808(x, y, z, yaw, pitch);
        if (targetWorld != origin) {
            this.sendPlayerStatus();
            ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(this, origin, targetWorld);
        }
    }

    /** After a respawn or a change of world the client's new player gets the abilities and every slot of its screen handler again. */
    void sendPlayerStatus() {
        this.method_7355();
        this.field_7498.updateSyncHandler(syncHandler);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (this.field_6037 && this.field_13987 != null) {
            this.field_13987.method_14364(new class_2743(this));
            this.field_6037 = false;
        }
        java.util.Set<class_1324> tracked = this.takeTrackedAttributes();
        if (!tracked.isEmpty() && this.field_13987 != null) this.field_13987.method_14364(new class_2781(this.method_5628(), tracked));
        this.field_7498.method_7623();
        // As the game's player tick: a container that can no longer be used (its block gone, or too far) is closed.
        if (!this.field_7512.method_7597(this)) this.method_7346();
        this.field_7512.method_7623();
    }

    /** Sends the abilities to the client. */
    @Override
    public void method_7355() {
        if (this.field_13987 != null) this.field_13987.method_14364(new class_2696(this.method_31549()));
    }

    // ---- death and respawn ----
    @Override
    public void method_6078(class_1282 source) {
        class_2561 deathMessage = this.method_6066().method_5548();
        super.method_6078(source);
        field_13995.method_3760().method_43514(deathMessage, false);
    }

    /** Players stay in the world when dead until the player manager respawns them. */
    @Override
    protected void method_6108() {
        this.field_6213++;
    }

    public void method_14203(class_3222 oldPlayer, boolean alive) {
        this.method_31548().method_7377(oldPlayer.method_31548());
        if (alive) {
            this.method_6033(oldPlayer.method_6032());
            this.field_7493 = oldPlayer.field_7493;
            for (class_1293 effect : oldPlayer.method_6026()) this.method_37222(new class_1293(effect), null);
        }
        this.field_13974.method_14261(oldPlayer.field_13974.method_14257(), oldPlayer.field_13974.method_30119());
        this.spawnPointPosition = oldPlayer.spawnPointPosition;
        this.spawnPointDimension = oldPlayer.spawnPointDimension;
    }

}
