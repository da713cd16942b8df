// Stand-in for the game's ServerPlayNetworkHandler (Minecraft 1.20.1, intermediary name class_3244).
package net.minecraft;

import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.MinecraftServer;

public class class_3244 implements class_2792, class_5629 {
    private static final double MAX_INTERACT_DISTANCE_SQUARED = 36.0;
    public class_3222 field_14140;
    private final MinecraftServer server;
    public final class_2535 field_14127;
    /** Where sent packets go: the host points it at the client side. Nothing is sent until it does. */
    public Consumer<class_2596<?>> packetReceiver = packet -> { };

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player) {
        this.server = server;
        this.field_14127 = connection;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public class_3222 method_32311() { return field_14140; }

    /** Hands the packet on to the client side. */
    @Override
    public void method_14364(class_2596<?> packet) { packetReceiver.accept(packet); }

    /** Moves the player here and has the client move it to the same place and exact rotation. */
    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        field_14140.method_5808(x, y, z, yaw, pitch);
        this.method_14364(new class_2708(x, y, z, yaw, pitch));
    }

    /**
     * The client moved its player: this one moves by the same offset here on the footing the client reports (so it
     * collides, steps and falls on this side), then takes the client's place and rotation.
     */
    @Override
    public void method_12063(class_2828 packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        class_243 pos = packet.changesPosition() ? packet.pos() : field_14140.method_19538();
        // Leaving the ground upward is a jump: the player here jumps too, as the game's handler has it do.
        if (field_14140.method_24828() && !packet.onGround() && pos.field_1351 > field_14140.method_23318()) field_14140.method_6043();
        field_14140.method_24830(packet.onGround());
        field_14140.method_5784(class_1313.field_6305, pos.method_1020(field_14140.method_19538()));
        field_14140.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        if (packet.changesLook()) {
            field_14140.method_36456(packet.yaw());
            field_14140.method_36457(packet.pitch());
        }
    }

    /** The client asks to respawn: a dead player is replaced by a fresh one through the player manager. */
    @Override
    public void onClientStatus(ClientStatusC2SPacket packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        if (field_14140.method_6032() > 0.0F) return;
        field_14140 = server.method_3760().method_14556(field_14140, false);
    }

    /** The client selected another hotbar slot. */
    @Override
    public void onUpdateSelectedSlot(UpdateSelectedSlotC2SPacket packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        if (packet.slot() >= 0 && packet.slot() < 9) field_14140.method_31548().field_7545 = packet.slot();
    }

    /** A click on a slot of the open screen: the open handler runs it, then sends back what changed. */
    @Override
    public void onClickSlot(ClickSlotC2SPacket packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        if (field_14140.field_7512.field_7763 != packet.getSyncId() || !field_14140.field_7512.method_7597(field_14140)) return;
        field_14140.field_7512.method_7593(packet.getSlot(), packet.getButton(), packet.getActionType(), field_14140);
    }

    /** The client closed its screen: the open handler closes here too. */
    @Override
    public void onCloseHandledScreen(CloseHandledScreenC2SPacket packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        if (field_14140.field_7512.field_7763 == packet.getSyncId()) field_14140.onHandledScreenClosed();
    }

    /** The client started or stopped flying: allowed only while the player may fly. */
    @Override
    public void onUpdatePlayerAbilities(class_2842 packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        field_14140.method_31549().field_7479 = packet.method_12346() && field_14140.method_31549().field_7478;
    }

    /** The client's sprint or sneak changed: the player here takes it over. */
    @Override
    public void onClientCommand(class_2848 packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        switch (packet.method_12365()) {
            case field_12979 -> field_14140.method_5660(true);
            case field_12984 -> field_14140.method_5660(false);
            case field_12981 -> field_14140.method_5728(true);
            case field_12985 -> field_14140.method_5728(false);
        }
    }

    @Override
    public void method_12062(class_2824 packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        class_3218 world = field_14140.method_51469();
        class_1297 entity = packet.method_12248(world);
        if (entity == null) return;
        if (entity.method_5829().method_49271(field_14140.method_33571()) >= MAX_INTERACT_DISTANCE_SQUARED) return;
        packet.method_34209(new class_2824.class_5908() {
            private void interact(class_1268 hand, class_243 hitPos, boolean at) {
                class_3966 hit = new class_3966(entity, hitPos);
                class_1269 result = UseEntityCallback.EVENT.invoker().interact(field_14140, world, hand, entity, hit);
                if (result != class_1269.field_5811) return;
                if (!at) field_14140.method_7287(entity, hand);
            }

            @Override
            public void method_34219(class_1268 hand) { interact(hand, entity.method_19538(), false); }

            @Override
            public void method_34220(class_1268 hand, class_243 pos) { interact(hand, pos.method_1019(entity.method_19538()), true); }

            @Override
            public void method_34218() {
                if (entity instanceof class_1542 || entity == field_14140) return;
                class_1269 result = AttackEntityCallback.EVENT.invoker().interact(field_14140, world, class_1268.field_5808, entity, new class_3966(entity));
                if (result != class_1269.field_5811) return;
                field_14140.method_7324(entity);
            }
        });
    }

    @Override
    public void method_12065(class_2886 packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        class_1268 hand = packet.hand();
        class_1799 stack = field_14140.method_5998(hand);
        field_14140.field_13974.method_14256(field_14140, field_14140.method_51469(), stack, hand);
    }

    @Override
    public void method_12046(class_2885 packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        class_1268 hand = packet.hand();
        class_1799 stack = field_14140.method_5998(hand);
        class_3965 hit = packet.hitResult();
        field_14140.field_13974.method_14262(field_14140, field_14140.method_51469(), stack, hand, hit);
    }

    @Override
    public void method_12066(class_2846 packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        if (packet.action() == class_2846.class_2847.field_12975 || packet.action() == class_2846.class_2847.field_12970) {
            field_14140.method_7290(packet.action() == class_2846.class_2847.field_12970);
            return;
        }
        if (packet.action() == class_2846.class_2847.field_12974) {
            field_14140.method_6075();
            return;
        }
        field_14140.field_13974.method_14263(packet.pos(), packet.action(), packet.direction(),
                field_14140.method_51469().method_31600(), packet.sequence());
    }

    @Override
    public void method_12052(class_2879 packet) {
        class_2600.method_11073(packet, this, field_14140.method_51469());
        field_14140.method_6104(packet.hand());
    }
}
