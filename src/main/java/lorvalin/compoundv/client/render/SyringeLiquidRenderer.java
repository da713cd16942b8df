/*
 * Draws a small box of liquid inside syringe items, with its height following how full the syringe
 * is. render first checks that the stack is one of the syringe items. It then works out a fill
 * fraction and picks a texture. drawCuboid turns that fraction into six faces, and each face goes
 * through quad and then vertex, which writes four corners mapped onto the texture's sprite.
 */
package lorvalin.compoundv.client.render;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.item.SyringeInjectionManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_918;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class SyringeLiquidRenderer {
    /**
     * The column spans 7/16 to 9/16 on both X and Z, so it is 2/16 wide and centred in the block,
     * and it rises from 6/16 up to at most 14/16.
     */
    private static final float MIN = 7.0F / 16.0F;
    private static final float MAX = 9.0F / 16.0F;
    private static final float BOTTOM = 6.0F / 16.0F;
    private static final float FULL_TOP = 14.0F / 16.0F;
    /**
     * A fill at or below 1/4096 draws nothing, so a drained syringe does not leave a flat sliver
     * of faces.
     */
    private static final float EPSILON = 1.0F / 4096.0F;

    private SyringeLiquidRenderer() {
    }

    /**
     * Accepts exactly nine items by identity. textureFor maps every one of them, so render's null
     * check only catches items outside this list.
     */
    public static boolean isSyringe(class_1799 stack) {
        class_1792 item = stack.method_7909();
        return item == ModItems.COMPOUND_V_SYRINGE || item == ModItems.COMPOUND_V24_SYRINGE
                || item == ModItems.V_ONE_SYRINGE || item == ModItems.RUINED_V_SYRINGE
                || item == ModItems.ANTI_V_SYRINGE || item == ModItems.EMPTY_SYRINGE || item == ModItems.POWER_SYRINGE
                || item == ModItems.STANDARD_GRADE_IMMUNOBLOCKER || item == ModItems.MILITARY_GRADE_IMMUNOBLOCKER;
    }

    public static void render(class_1799 stack, class_1309 holder, class_4587 matrices, class_4597 consumers, int light, int overlay) {
        if (!isSyringe(stack)) return;
        // A full syringe starts at fill 1 and the empty one at 0. An active injection visual on a
        // player holder replaces either value with 1 minus the animation's drain, so a drain of
        // 0.25 gives a fill of 0.75.
        boolean empty = stack.method_31574(ModItems.EMPTY_SYRINGE);
        float fill = empty ? 0.0F : 1.0F;
        boolean active = SyringeInjectionManager.hasActiveVisual(stack) && holder instanceof class_742;
        if (active) {
            float drain = CompoundVPlayerAnimations.getSyringeDrain((class_742) holder);
            fill = 1.0F - drain;
        }
        // Returns before any sprite lookup. This also covers a drain of 1 or more, which makes the
        // fill zero or negative.
        if (fill <= EPSILON) return;
        // While an injection visual is active, the empty syringe shows liquid using the power
        // syringe texture instead of its own.
        class_2960 texture = empty && active ? TheBoysMod.id("item/power_syringe") : textureFor(stack.method_7909());
        if (texture == null) return;

        class_1058 sprite = class_310.method_1551().method_1554().method_24153(class_1059.field_5275).method_4608(texture);
        class_1921 layer = class_1921.method_23689(class_1059.field_5275);
        class_4588 vertices = class_918.method_29711(consumers, layer, true, stack.method_7958());
        // The fill is capped at 1 so the box never rises past FULL_TOP, even if the drain value is
        // negative.
        drawCuboid(matrices.method_23760(), vertices, sprite, Math.min(1.0F, fill), light, overlay);
    }

    private static class_2960 textureFor(class_1792 item) {
        if (item == ModItems.COMPOUND_V_SYRINGE) return TheBoysMod.id("item/compound_v_syringe");
        if (item == ModItems.COMPOUND_V24_SYRINGE) return TheBoysMod.id("item/compound_v24_syringe");
        if (item == ModItems.V_ONE_SYRINGE) return TheBoysMod.id("item/v_one_syringe");
        if (item == ModItems.RUINED_V_SYRINGE) return TheBoysMod.id("item/ruined_v_syringe");
        if (item == ModItems.ANTI_V_SYRINGE) return TheBoysMod.id("item/anti_v_syringe");
        if (item == ModItems.POWER_SYRINGE) return TheBoysMod.id("item/power_syringe");
        if (item == ModItems.STANDARD_GRADE_IMMUNOBLOCKER) return TheBoysMod.id("item/standard_grade_immunoblocker");
        if (item == ModItems.MILITARY_GRADE_IMMUNOBLOCKER) return TheBoysMod.id("item/military_grade_immunoblocker");
        return item == ModItems.EMPTY_SYRINGE ? TheBoysMod.id("item/empty_syringe") : null;
    }

    private static void drawCuboid(class_4587.class_4665 entry, class_4588 out, class_1058 sprite, float fill, int light, int overlay) {
        // Height grows linearly with fill: at fill 0.5, top = 6/16 + 8/16 × 0.5 = 10/16.
        float top = BOTTOM + (FULL_TOP - BOTTOM) * fill;
        float V_MAX = 4.0F;
        // The side faces sample V from 4 at the bottom down to sideTopV at the top, so the texture
        // is cropped rather than stretched as the liquid falls. At fill 0.5, sideTopV is 2 and
        // only rows 2 to 4 are shown.
        float sideTopV = V_MAX * (1.0F - fill);
        // The four sides face -Z, +X, +Z and -X in turn. Each takes a one-unit U band (0–1, 1–2,
        // 2–3, 3–4), so the sides read the texture as one strip running around the column.
        quad(entry, out, sprite, MAX, BOTTOM, MIN, MIN, BOTTOM, MIN, MIN, top, MIN, MAX, top, MIN, 0.0F, V_MAX, 1.0F, sideTopV, 0.0F, 0.0F, -1.0F, light, overlay);
        quad(entry, out, sprite, MAX, BOTTOM, MAX, MAX, BOTTOM, MIN, MAX, top, MIN, MAX, top, MAX, 1.0F, V_MAX, 2.0F, sideTopV, 1.0F, 0.0F, 0.0F, light, overlay);
        quad(entry, out, sprite, MIN, BOTTOM, MAX, MAX, BOTTOM, MAX, MAX, top, MAX, MIN, top, MAX, 2.0F, V_MAX, 3.0F, sideTopV, 0.0F, 0.0F, 1.0F, light, overlay);
        quad(entry, out, sprite, MIN, BOTTOM, MIN, MIN, BOTTOM, MAX, MIN, top, MAX, MIN, top, MIN, 3.0F, V_MAX, 4.0F, sideTopV, -1.0F, 0.0F, 0.0F, light, overlay);
        // The top cap sits at the current liquid height and uses U 4–5, V 6–7. The bottom cap
        // after it stays at BOTTOM and uses V 7–8.
        quad(entry, out, sprite, MIN, top, MAX, MAX, top, MAX, MAX, top, MIN, MIN, top, MIN, 5.0F, 7.0F, 4.0F, 6.0F, 0.0F, 1.0F, 0.0F, light, overlay);
        quad(entry, out, sprite, MIN, BOTTOM, MIN, MAX, BOTTOM, MIN, MAX, BOTTOM, MAX, MIN, BOTTOM, MAX, 5.0F, 7.0F, 4.0F, V_MAX * 2.0F, 0.0F, -1.0F, 0.0F, light, overlay);
    }

    /**
     * Corners are given in order around the face. Corner 0 gets (u0, v0), 1 gets (u1, v0), 2 gets
     * (u1, v1) and 3 gets (u0, v1), so swapping corner order mirrors or twists the texture. All
     * four share one normal.
     */
    private static void quad(class_4587.class_4665 entry, class_4588 out, class_1058 sprite, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float u0, float v0, float u1, float v1, float nx, float ny, float nz, int light, int overlay) {
        org.joml.Matrix4f position = entry.method_23761();
        org.joml.Matrix3f normal = entry.method_23762();
        vertex(out, position, normal, sprite, x0, y0, z0, u0, v0, nx, ny, nz, light, overlay);
        vertex(out, position, normal, sprite, x1, y1, z1, u1, v0, nx, ny, nz, light, overlay);
        vertex(out, position, normal, sprite, x2, y2, z2, u1, v1, nx, ny, nz, light, overlay);
        vertex(out, position, normal, sprite, x3, y3, z3, u0, v1, nx, ny, nz, light, overlay);
    }

    /**
     * Writes one finished vertex: the position is transformed by the entry's position matrix, the
     * colour is opaque white, and the UV is mapped into the sprite's region. Overlay and light are
     * passed through, and the normal is transformed by the entry's normal matrix.
     */
    private static void vertex(class_4588 out, org.joml.Matrix4f position, org.joml.Matrix3f normal, class_1058 sprite, float x, float y, float z, float u, float v, float nx, float ny, float nz, int light, int overlay) {
        out.method_22918(position, x, y, z).method_1336(255, 255, 255, 255).method_22913(sprite.method_4580(u), sprite.method_4570(v)).method_22922(overlay).method_22916(light).method_23763(normal, nx, ny, nz).method_1344();
    }
}
