/*
 * Forwards registration, triggering and reset of teleport distortion to WorldVfxCompositor,
 * passing the origin, the destination and the local-view flag through unchanged.
 */
package lorvalin.compoundv.client.hughie;

import lorvalin.compoundv.client.render.WorldVfxCompositor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public final class HughieTeleportDistortion {
    private HughieTeleportDistortion() {
    }

    public static void register() {
        WorldVfxCompositor.register();
    }

    public static void trigger(class_243 originPosition, class_243 destinationPosition, boolean isLocalView) {
        WorldVfxCompositor.triggerTeleport(originPosition, destinationPosition, isLocalView);
    }

    public static void reset() {
        WorldVfxCompositor.resetTeleports();
    }
}
