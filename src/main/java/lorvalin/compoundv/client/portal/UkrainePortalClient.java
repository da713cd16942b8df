/*
 * Registers client rendering for UkrainePortal.BLOCK: the render layer from
 * class_1921.method_23583 and a color provider that returns one fixed value. register has to run
 * on the client for either to apply.
 */
package lorvalin.compoundv.client.portal;

import lorvalin.compoundv.portal.UkrainePortal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1921;
import net.minecraft.class_322;

@Environment(EnvType.CLIENT)
public final class UkrainePortalClient {
    private UkrainePortalClient() {
    }

    public static void register() {
        BlockRenderLayerMap.INSTANCE.putBlock(UkrainePortal.BLOCK, class_1921.method_23583());
        // Fixed tint for every portal block, regardless of position.
        ColorProviderRegistry.BLOCK.register((class_322)(state, world, pos, tintIndex) -> 8190976, UkrainePortal.BLOCK);
    }
}
