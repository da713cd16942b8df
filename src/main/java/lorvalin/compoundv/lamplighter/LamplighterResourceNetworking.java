/*
 * Sends one player their lamplighter energy, maximum and depleted flag as a packet on the
 * lamplighter_energy channel.
 */
package lorvalin.compoundv.lamplighter;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class LamplighterResourceNetworking {
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("lamplighter_energy");

    private LamplighterResourceNetworking() {
    }

    public static void sendEnergy(class_3222 player, float energy, float maximum, boolean depleted) {
        class_2540 buffer = PacketByteBufs.create();
        // Energy is floored at 0 and the maximum at 1 before writing; the float, float, boolean
        // order is the packet layout.
        buffer.writeFloat(Math.max(0.0F, energy));
        buffer.writeFloat(Math.max(1.0F, maximum));
        buffer.writeBoolean(depleted);
        ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
    }
}
