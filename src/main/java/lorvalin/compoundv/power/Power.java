/*
 * Contract for a power: implementers supply an id and a translation key, while rank, acquisition
 * hiding and the lifecycle hooks have defaults, with onCopied forwarding to onGranted.
 */
package lorvalin.compoundv.power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public interface Power {
    class_2960 getId();

    String getTranslationKey();

    default PowerRank getRank() { return PowerRegistry.rankOf(this); }

    default boolean isHiddenFromAcquisition() { return false; }

    default void onGranted(class_3222 player) {}

    default void onRevoked(class_3222 player) {}

    default void onCopied(class_3222 player, boolean alive) { onGranted(player); }

    default void serverTick(class_3222 player) {}
}
