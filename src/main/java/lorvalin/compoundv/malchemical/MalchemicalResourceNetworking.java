/*
 * Builds and sends one player's energy packet: energy as a float, maximum as a float, then the
 * depleted flag.
 */
package lorvalin.compoundv.malchemical;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Authoritative Malchemical resource update packets. */
public final class MalchemicalResourceNetworking {
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("malchemical_energy");

    private MalchemicalResourceNetworking() {
    }

    public static void sendEnergy(class_3222 player, float energy, float maximum, boolean depleted) {
        class_2540 buffer = PacketByteBufs.create();
        // Floors negative energy at 0 and the maximum at 1, so the receiver never sees a maximum
        // below 1.
        buffer.writeFloat(Math.max(0.0F, energy));
        buffer.writeFloat(Math.max(1.0F, maximum));
        buffer.writeBoolean(depleted);
        ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
    }
}
