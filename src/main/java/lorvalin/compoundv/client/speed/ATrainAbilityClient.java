/*
 * Mirrors the server's A-Train ability state on the client and sends the local player's ability
 * key changes to the server. register wires a tick handler that compares keys 1 to 4 against LAST
 * and sends PRESS or RELEASE only when one changes, receivers that decode STATE packets into
 * STATES and pass clap waves to LaserVisionClient, and a disconnect handler that empties STATES
 * and LAST. The static getters then read STATES, keyed by the entity id from method_5628.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.speed.ATrainAbilityNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;

/**
 * Client-side A-Train input and state mirror.
 */
@Environment(EnvType.CLIENT)
public final class ATrainAbilityClient
{
    /**
     * An owner is removed as soon as its state decodes to IDLE, so a missing key and IDLE mean the
     * same thing.
     */
    private static final Map<Integer, Visual> STATES = new HashMap<>();
    /**
     * Last raw pressed state of ability keys 1 to 4, stored at index key minus one, so a held key
     * becomes one press event and one release event.
     */
    private static final boolean[] LAST = new boolean[4];

    private ATrainAbilityClient()
    {
    }

    public static void register()
    {
        ClientTickEvents.END_CLIENT_TICK.register(ATrainAbilityClient::tickInput);
        ClientPlayNetworking.registerGlobalReceiver(ATrainAbilityNetworking.STATE, (client, handler, buf, sender) ->
        {
            // The buffer is fully read inside the receiver, and only the decoded values are handed
            // to client.execute, which applies them through put.
            int owner = buf.method_10816();
            int ordinal = buf.readUnsignedByte();
            // The wire value is offset by one so that 0 can mean no target: 0 decodes to -1, which
            // getGrabTarget treats as none, and 43 decodes to entity id 42.
            int target = buf.method_10816() - 1;
            class_243 anchor = readVec(buf);
            client.execute(() -> put(client, owner, ordinal, target, anchor));
        });
        ClientPlayNetworking.registerGlobalReceiver(ATrainAbilityNetworking.CLAP_WAVE, (client, handler, buf, sender) ->
        {
            class_243 origin = readVec(buf);
            class_243 direction = readVec(buf);
            float range = (float) buf.readDouble();
            float speed = (float) buf.readDouble();
            float radius = (float) buf.readDouble();
            buf.readLong();
            client.execute(() -> LaserVisionClient.receiveHomelanderClapWave(origin, direction, range, speed, radius));
        });
        ClientPlayNetworking.registerGlobalReceiver(ATrainAbilityNetworking.CLAP_WAVE_ENTITY, (client, handler, buf, sender) ->
        {
            int ownerId = buf.method_10816();
            class_243 origin = readVec(buf);
            class_243 direction = readVec(buf);
            float range = (float) buf.readDouble();
            float speed = (float) buf.readDouble();
            float radius = (float) buf.readDouble();
            buf.readLong();
            client.execute(() ->
            {
                // The wave is shown only when ownerId resolves to a class_1309 in
                // client.field_1687; otherwise, or when field_1687 is null, the packet is dropped.
                if (client.field_1687 == null || !(client.field_1687.method_8469(ownerId) instanceof class_1309))
                {
                    return;
                }
                LaserVisionClient.receiveHomelanderClapWave(origin, direction, range, speed, radius);
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (handler, client) ->
        {
            // Clearing both maps here keeps states and key edges from carrying over into the next
            // connection.
            STATES.clear();
            reset();
        });
    }

    public static ATrainAbilityManager.State getState(class_1297 owner)
    {
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        return visual == null ? ATrainAbilityManager.State.IDLE : visual.state;
    }

    public static class_1297 getGrabTarget(class_1297 owner)
    {
        class_310 client = class_310.method_1551();
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        // A negative target is the decoded no-target value, and the id is looked up again on every
        // call.
        return client.field_1687 == null || visual == null || visual.target < 0 ? null
                : client.field_1687.method_8469(visual.target);
    }

    public static class_243 getGrabAnchor(class_1297 owner)
    {
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        return visual == null ? null : visual.anchor;
    }

    public static boolean isMovementLocked()
    {
        return false;
    }

    public static boolean isActionLocked()
    {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null)
        {
            return false;
        }
        Visual visual = STATES.get(client.field_1724.method_5628());
        if (visual == null)
        {
            return false;
        }
        // Time elapsed since the state arrived, clamped at zero; with a null field_1687 it is 0,
        // which counts as the start of the wave.
        long ticks = client.field_1687 == null
                ? 0L
                : Math.max(0L, client.field_1687.method_8510() - visual.receivedAt);
        // The windup locks actions; the wave state keeps them locked only until
        // the remainder of the 30-tick clap animation has passed.
        return visual.state == ATrainAbilityManager.State.CLAP_WINDUP
                || (visual.state == ATrainAbilityManager.State.CLAP_WAVE
                        && ticks < Math.max(0, 30 - LaserConfig.current().clapWindupTicks));
    }

    public static boolean handleAttack()
    {
        class_310 client = class_310.method_1551();
        // Returns true only after sending THROW for a local player in GRAB_HELD; in every other
        // case it sends nothing and returns false.
        if (client.field_1724 == null || getState(client.field_1724) != ATrainAbilityManager.State.GRAB_HELD)
        {
            return false;
        }
        ClientPlayNetworking.send(ATrainAbilityNetworking.THROW, PacketByteBufs.empty());
        return true;
    }

    private static void tickInput(class_310 client)
    {
        // Each of these exits clears LAST without sending RELEASE, so a key still held when the
        // power is displayed again is sent as a new PRESS.
        if (client.field_1724 == null
                || client.method_1562() == null
                || !CompoundControlsData.isDisplayedPower("a_train"))
        {
            reset();
            return;
        }
        for (int i = 0; i < 4; i++)
        {
            boolean pressed = PowerKeyBindings.isAbilityRawPressed(i + 1);
            if (pressed != LAST[i])
            {
                class_2540 buf = PacketByteBufs.create();
                // Keys are numbered 1 to 4 on the wire, while LAST is indexed 0 to 3.
                buf.writeByte(i + 1);
                ClientPlayNetworking.send(pressed ? ATrainAbilityNetworking.PRESS : ATrainAbilityNetworking.RELEASE, buf);
            }
            LAST[i] = pressed;
        }
    }

    private static void put(class_310 client, int owner, int ordinal, int target, class_243 anchor)
    {
        var values = ATrainAbilityManager.State.values();
        // Because ordinal comes from an unsigned byte, it is 0 to 255; any value at or beyond the
        // enum size falls back to IDLE and removes the entry instead of throwing.
        var state = ordinal < values.length ? values[ordinal] : ATrainAbilityManager.State.IDLE;
        if (state == ATrainAbilityManager.State.IDLE)
        {
            STATES.remove(owner);
        }
        else
        {
            // receivedAt is the method_8510 value at the time the update is applied, or 0 with no
            // field_1687.
            STATES.put(owner, new Visual(state, target, anchor, client.field_1687 == null ? 0L : client.field_1687.method_8510()));
        }
    }

    private static class_243 readVec(class_2540 buf)
    {
        // The three doubles are read in constructor argument order, so senders must write them in
        // that same order.
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void reset()
    {
        for (int i = 0; i < LAST.length; i++)
        {
            LAST[i] = false;
        }
    }

    @Environment(EnvType.CLIENT)
    private record Visual(ATrainAbilityManager.State state, int target, class_243 anchor, long receivedAt)
    {
    }
}
