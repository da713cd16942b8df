/*
 * Renders ButcherTentacleHitboxEntity by setting field_4673 to zero and returning one fixed
 * texture identifier for every entity.
 */
package lorvalin.compoundv.client.butcher;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.butcher.ButcherTentacleHitboxEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_5617;
import net.minecraft.class_897;

@Environment(EnvType.CLIENT)
public final class ButcherTentacleHitboxRenderer extends class_897<ButcherTentacleHitboxEntity> {
    private static final class_2960 EMPTY = TheBoysMod.id("textures/entity/butcher_tentacle.png");

    public ButcherTentacleHitboxRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0F;
    }

    @Override
    public class_2960 method_3931(ButcherTentacleHitboxEntity entity) {
        return EMPTY;
    }
}
