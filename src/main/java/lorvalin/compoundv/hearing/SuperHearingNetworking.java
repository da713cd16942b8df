package lorvalin.compoundv.hearing;

import lorvalin.compoundv.TheBoysMod;

import net.minecraft.class_2960;

/**
 * Payload contract for Super Hearing's brief server-authoritative glows.
 */
public final class SuperHearingNetworking {
    /**
     * Payload: the source's entity id, then the glow length in ticks.
     */
    public static final class_2960 GLOW = TheBoysMod.id("super_hearing_glow");

    private SuperHearingNetworking() {}
}
