/*
 * Non-instantiable, package-private facade whose two static calls forward straight to
 * WorldVfxCompositor: one registers it, the other returns the afterimage target from
 * prepareAfterimages().
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.client.render.WorldVfxCompositor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SandevistanPostFilter {
    private SandevistanPostFilter() {
    }

    static void register() {
        WorldVfxCompositor.register();
    }

    static SandevistanAfterimageTarget prepareAfterimageTarget() {
        return WorldVfxCompositor.prepareAfterimages();
    }
}
