// Stand-in for the game's ClientPlayNetworkHandler (Minecraft 1.20.1, intermediary name class_634): the client's end of the in-process connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class class_634 implements class_2602 {
    private final class_310 client;
    private final GameProfile profile;
    private final Map<UUID, class_2703.class_2705> playerList = new HashMap<>();
    private Consumer<class_2596<class_2792>> packetSink = packet -> {};

    public class_634(class_310 client, class_437 screen, class_2535 connection, class_642 serverInfo, GameProfile profile, class_7975 worldSession) {
        this.client = client;
        this.profile = profile;
    }

    GameProfile profile() {
        return profile;
    }

    /** The player-list entry of this player, if the server has listed them. */
    class_2703.class_2705 playerListEntry(UUID id) {
        return playerList.get(id);
    }

    /** Host wiring: where packets sent from the client go (the integrated server's handler). */
    public void setPacketSink(Consumer<class_2596<class_2792>> packetSink) {
        this.packetSink = packetSink;
    }

    /** Everything the client sends is for the server's play handler. */
    @SuppressWarnings("unchecked")
    public void method_2883(class_2596<?> packet) {
        packetSink.accept((class_2596<class_2792>) packet);
    }

    private class_1297 entity(int id) {
        return client.field_1687 == null ? null : client.field_1687.method_8469(id);
    }

    private static float angle(byte packed) {
        return packed * 360 / 256.0F;
    }

    /** A chat or action bar message from the server reaches the local player. */
    @Override
    public void onGameMessage(class_7439 packet) {
        if (client.field_1724 != null) client.field_1724.method_7353(packet.comp_763(), packet.comp_906());
    }

    /** An entity was teleported (the local player included): it takes the packet's place and rotation. */
    @Override
    public void method_11086(class_2777 packet) {
        class_1297 entity = entity(packet.method_11916());
        if (entity == null) return;
        entity.method_5808(packet.x(), packet.y(), packet.z(), angle(packet.yaw()), angle(packet.pitch()));
        entity.method_24830(packet.onGround());
    }

    /** The server moved the local player: it takes the packet's place and exact rotation, and stops. */
    @Override
    public void onPlayerPositionLook(class_2708 packet) {
        class_746 player = client.field_1724;
        if (player == null) return;
        player.method_5808(packet.x(), packet.y(), packet.z(), packet.yaw(), packet.pitch());
        player.field_6014 = player.method_23317();
        player.field_6036 = player.method_23318();
        player.field_5969 = player.method_23321();
        player.method_18799(class_243.field_1353);
    }

    /**
     * The player respawned or changed dimension: a new local player under the same id, in a new client world when
     * the dimension differs, keeping the old one's attributes and tracked data as the packet says.
     */
    @Override
    public void onPlayerRespawn(class_2724 packet) {
        class_746 old = client.field_1724;
        class_638 world = client.field_1687;
        if (world == null || !packet.dimension().equals(world.method_27983())) {
            world = new class_638(this, new class_638.class_5271(class_1267.field_5802, false, false), packet.dimension(), 8, 8, null, false, 0L);
        }
        class_746 player = new class_746(client, world, this, null, null, old != null && old.method_5715(), old != null && old.method_5624());
        if (old != null) {
            player.method_5838(old.method_5628());
            if (packet.hasFlag(class_2724.KEEP_ATTRIBUTES)) {
                for (class_1320 attribute : class_7923.field_41190) {
                    class_1324 from = old.method_5996(attribute);
                    class_1324 to = player.method_5996(attribute);
                    if (from != null && to != null) to.method_6197(from);
                }
            }
            if (packet.hasFlag(class_2724.KEEP_TRACKED_DATA)) player.method_5841().method_12779(old.method_5841().allValues());
        }
        client.joinWorld(world, player, client.field_1761);
    }

    /** An entity moved by the packet's offset. */
    @Override
    public void method_11155(class_2684 packet) {
        if (client.field_1687 == null) return;
        class_1297 entity = packet.method_11645(client.field_1687);
        if (entity == null) return;
        class_243 delta = packet.delta();
        entity.method_5814(entity.method_23317() + delta.field_1352, entity.method_23318() + delta.field_1351, entity.method_23321() + delta.field_1350);
    }

    /** The server set an entity's velocity. */
    @Override
    public void method_11132(class_2743 packet) {
        class_1297 entity = entity(packet.method_11818());
        if (entity != null) entity.method_18799(packet.velocity());
    }

    /** The server changed an entity's tracked attributes. */
    @Override
    public void method_11149(class_2781 packet) {
        if (!(entity(packet.method_11937()) instanceof class_1309 living)) return;
        for (class_1324 entry : packet.entries()) {
            class_1324 instance = living.method_5996(entry.method_6198());
            if (instance != null) instance.method_6197(entry);
        }
    }

    /** The server changed the player's abilities. */
    @Override
    public void onPlayerAbilities(class_2696 packet) {
        if (client.field_1724 != null) packet.applyTo(client.field_1724.method_31549());
    }

    /** An entity came into view: the client makes its own of the same type, under the same id and UUID. */
    @Override
    public void onEntitySpawn(class_2604 packet) {
        class_1297 entity = client.field_1687 == null ? null : packet.entityType().method_5883(client.field_1687);
        if (entity == null) return;
        entity.method_5826(packet.uuid());
        entity.method_5808(packet.x(), packet.y(), packet.z(), angle(packet.yaw()), angle(packet.pitch()));
        entity.method_18799(packet.velocity());
        client.field_1687.addEntity(packet.id(), entity);
    }

    /** Another player came into view: the client makes its own copy of them. */
    @Override
    public void onPlayerSpawn(class_2613 packet) {
        if (client.field_1687 == null || profile.getId().equals(packet.uuid())) return;
        class_2703.class_2705 entry = playerList.get(packet.uuid());
        GameProfile spawned = entry != null ? entry.comp_1107() : new GameProfile(packet.uuid(), null);
        class_745 player = new class_745(client.field_1687, spawned);
        player.method_5838(packet.id());
        player.method_5808(packet.x(), packet.y(), packet.z(), angle(packet.yaw()), angle(packet.pitch()));
        client.field_1687.addEntity(packet.id(), player);
    }

    @Override
    public void onPlayerList(class_2703 packet) {
        for (class_2703.class_2705 entry : packet.entries()) playerList.put(entry.comp_1106(), entry);
    }

    @Override
    public void onPlayerRemove(class_7828 packet) {
        packet.profileIds().forEach(playerList::remove);
    }

    @Override
    public void onEntitiesDestroy(class_2716 packet) {
        if (client.field_1687 == null) return;
        packet.entityIds().forEach(id -> client.field_1687.removeEntity(id, class_1297.class_5529.field_26999));
    }

    @Override
    public void onEntityTrackerUpdate(class_2739 packet) {
        class_1297 entity = entity(packet.id());
        if (entity != null) entity.method_5841().method_12779(packet.trackedValues());
    }

    /** A slot of the player's inventory changed on the server. */
    @Override
    public void onScreenHandlerSlotUpdate(class_2653 packet) {
        class_746 player = client.field_1724;
        if (player == null) return;
        if (packet.getSyncId() == -1) player.field_7512.setCursorStack(packet.method_11449());
        else if (packet.getSyncId() == 0) player.field_7498.getSlot(packet.method_11450()).setStack(packet.method_11449());
        else if (packet.getSyncId() == player.field_7512.field_7763) player.field_7512.getSlot(packet.method_11450()).setStack(packet.method_11449());
    }

    /** The server opened a screen handler: the client makes its own and the screen for it. */
    @Override
    public void onOpenScreen(OpenScreenS2CPacket packet) {
        HandledScreens.open(packet.getScreenHandlerType(), client, packet.getSyncId(), packet.getName());
    }

    /** The server closed the open screen handler. */
    @Override
    public void onCloseScreen(CloseScreenS2CPacket packet) {
        if (client.field_1724 != null) client.field_1724.closeScreen();
    }

    /** Every slot of the player's own screen handler (sync id 0) or of the open one, as the server has them. */
    @Override
    public void onInventory(InventoryS2CPacket packet) {
        class_746 player = client.field_1724;
        class_1703 handler = player == null ? null : packet.getSyncId() == 0 ? player.field_7498 : player.field_7512;
        if (handler != null && packet.getSyncId() == handler.field_7763) {
            handler.updateSlotStacks(packet.getContents(), packet.getCursorStack());
        }
    }

    /** Particles the server spawned: one at the spot, or the count spread by the offset. */
    @Override
    public void onParticle(class_2675 packet) {
        class_243 pos = packet.pos();
        class_243 offset = packet.offset();
        float speed = packet.speed();
        if (packet.count() == 0) {
            client.field_1713.method_3056(packet.parameters(), pos.field_1352, pos.field_1351, pos.field_1350,
                    speed * offset.field_1352, speed * offset.field_1351, speed * offset.field_1350);
            return;
        }
        java.util.Random random = new java.util.Random();
        for (int i = 0; i < packet.count(); i++) {
            client.field_1713.method_3056(packet.parameters(),
                    pos.field_1352 + random.nextGaussian() * offset.field_1352, pos.field_1351 + random.nextGaussian() * offset.field_1351,
                    pos.field_1350 + random.nextGaussian() * offset.field_1350,
                    random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
        }
    }

    /** A block of the world changed on the server. */
    @Override
    public void onBlockUpdate(class_2626 packet) {
        if (client.field_1687 != null) client.field_1687.method_8652(packet.pos(), packet.state(), 19);
    }

    @Override
    public void onBlockEntityUpdate(class_2622 packet) {
        if (client.field_1687 == null) return;
        class_2586 blockEntity = client.field_1687.method_8321(packet.pos());
        if (blockEntity != null && packet.nbt() != null) blockEntity.method_11014(packet.nbt());
    }
}
