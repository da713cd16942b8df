/*
 * Draws client-side visuals for the suppression pylon: a coloured beam above each powered pylon,
 * and a brief square wall that grows after an activation packet arrives. register wires up three
 * hooks. A block-entity renderer rebuilds the beam segments every frame from the blocks above the
 * pylon. A network receiver queues an ActivationVisual. A last-stage world render pass draws the
 * queued visuals and expires them. VISUALS is the state shared by the receiver and the render
 * pass, and the receiver defers its add through client.execute.
 */
package lorvalin.compoundv.client.suppression;

import lorvalin.compoundv.suppression.PowerSuppressionPylon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_4275;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_822;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class PowerSuppressionPylonClient {
    private static final class_2960 BEAM_TEXTURE = new class_2960("textures/entity/beacon_beam.png");
    /**
     * Pending activation effects; each is removed once its age leaves the 0 to 40 tick window, and
     * all are cleared when render has no world, matrix stack or consumers.
     */
    private static final List<ActivationVisual> VISUALS = new ArrayList<>();

    private PowerSuppressionPylonClient() { }

    public static void register() {
        BlockRenderLayerMap.INSTANCE.putBlock(PowerSuppressionPylon.BLOCK, class_1921.method_23581());
        BlockEntityRendererRegistry.register(PowerSuppressionPylon.BLOCK_ENTITY, context -> (blockEntity, tickDelta, matrices, consumers, light, overlay) -> {
            PowerSuppressionPylon.PylonBlockEntity pylon = blockEntity;
            // Only pylons whose POWERED property is true draw a beam.
            if (!pylon.method_11010().method_11654(PowerSuppressionPylon.PylonBlock.POWERED)) return;
            if (pylon.method_10997() == null) return;
            // Segments are recomputed every frame, so glass placed above the pylon changes the
            // beam at once.
            for (BeamSegment segment : beamSegments(pylon.method_10997(), pylon.method_11016())) {
                class_822.method_3545(matrices, consumers, BEAM_TEXTURE, tickDelta, 1.0F,
                        pylon.method_10997().method_8510(), segment.startY(), segment.height(),
                        segment.color(), 0.20F, 0.25F);
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(PowerSuppressionPylon.ACTIVATION_PACKET, (client, handler, buffer, sender) -> {
            // The position is read inside the handler, before the work is handed to
            // client.execute.
            class_2338 position = buffer.method_10811();
            client.execute(() -> {
                // An activation that arrives with no client world is dropped.
                if (client.field_1687 != null) {
                    // The start tick is the world time when the packet is processed; render
                    // measures age against it.
                    VISUALS.add(new ActivationVisual(position.method_46558(), client.field_1687.method_8510()));
                }
            });
        });
        WorldRenderEvents.LAST.register(PowerSuppressionPylonClient::render);
    }

    // Splits the beam above the pylon into segments, tinted by any stained glass it passes.
    private static List<BeamSegment> beamSegments(class_1937 world, class_2338 pylonPosition) {
        List<BeamSegment> segments = new ArrayList<>();
        // Starting colour before any glass is met.
        float[] currentColor = {0.180F, 1.000F, 0.280F};
        int start = 0;
        int height = 1;
        // Stays false until the first glass; the first differing glass replaces the colour
        // outright, and any later differing glass averages with the current colour.
        boolean mixed = false;

        // Example with the pylon at y=64: air at 65 and 66 takes height from 1 to 3; differing
        // glass at 67 closes segment (0,3), and the next one starts at 3 with height 1.
        for (int y = pylonPosition.method_10264() + 1; y < world.method_31600(); y++) {
            class_2338 position = new class_2338(pylonPosition.method_10263(), y, pylonPosition.method_10260());
            class_2680 state = world.method_8320(position);

            if (state.method_26204() instanceof class_4275 dye) {
                float[] dyeColor = dye.method_10622().method_7787();
                // Glass of the current colour just lengthens the open segment.
                if (sameColor(currentColor, dyeColor)) {
                    height++;
                } else {
                    // The open segment is closed, and the new one begins at this glass block with
                    // height 1.
                    segments.add(new BeamSegment(start, height, currentColor));
                    start += height;
                    height = 1;
                    currentColor = mixed
                            ? new float[] {
                                    (currentColor[0] + dyeColor[0]) / 2.0F,
                                    (currentColor[1] + dyeColor[1]) / 2.0F,
                                    (currentColor[2] + dyeColor[2]) / 2.0F
                            }
                            : dyeColor.clone();
                }
                mixed = true;
                continue;
            }

            // Scanning stops at the first non-glass block where method_26193 returns 15 or more
            // and method_26215 is false; that block is not counted.
            if (state.method_26193(world, position) >= 15 && !state.method_26215()) break;
            height++;
        }

        // The last open segment is always added with height at least 1, so the list is never
        // empty.
        segments.add(new BeamSegment(start, Math.max(1, height), currentColor));
        return segments;
    }

    /**
     * Compares each channel within a tolerance of 0.001 rather than exactly.
     */
    private static boolean sameColor(float[] first, float[] second) {
        return Math.abs(first[0] - second[0]) < 0.001F
                && Math.abs(first[1] - second[1]) < 0.001F
                && Math.abs(first[2] - second[2]) < 0.001F;
    }

    private static void render(WorldRenderContext context) {
        // Clearing here keeps queued activations from replaying later.
        if (context.world() == null || context.matrixStack() == null || context.consumers() == null) {
            VISUALS.clear();
            return;
        }

        class_4587 matrices = context.matrixStack();
        float tickDelta = context.tickDelta();
        class_243 camera = context.camera().method_19326();
        class_1921 layer = class_1921.method_49042();
        class_4588 vertices = context.consumers().getBuffer(layer);
        Matrix4f matrix = matrices.method_23760().method_23761();
        // The vertical bounds are made relative to the camera, so each wall spans the world's full
        // height.
        double bottom = context.world().method_31607() - camera.field_1351;
        double top = context.world().method_31600() - camera.field_1351;
        Iterator<ActivationVisual> visuals = VISUALS.iterator();
        while (visuals.hasNext()) {
            ActivationVisual visual = visuals.next();
            // Age is in ticks, including the partial tick; a negative age or one past 40 ends the
            // visual.
            float age = context.world().method_8510() + tickDelta - visual.startedTick;
            if (age < 0.0F || age > 40.0F) {
                visuals.remove();
                continue;
            }
            // Example: at age 18, progress is 0.5, so radius = RADIUS * (1 - 0.25) = 0.75 *
            // RADIUS. Progress reaches 1 at 36 ticks.
            float progress = Math.min(1.0F, age / 36.0F);
            float radius = PowerSuppressionPylon.RADIUS * (1.0F - (float)Math.pow(1.0F - progress, 2.0));
            // Alpha holds at 0.46 until progress 0.72, then falls linearly to 0 at progress 1.
            // From 36 to 40 ticks the wall is drawn fully transparent.
            float alpha = progress < 0.72F ? 0.46F : 0.46F * (1.0F - progress) / 0.28F;
            drawField(matrix, vertices, visual.center.field_1352 - camera.field_1352,
                    visual.center.field_1350 - camera.field_1350, radius, bottom, top, Math.max(0.0F, alpha));
        }

        // Only a class_4597.class_4598 gets method_22994 called for this layer, which flushes the
        // quads queued in this pass.
        if (context.consumers() instanceof class_4597.class_4598 immediate) {
            immediate.method_22994(layer);
        }
    }

    private static void drawField(Matrix4f matrix, class_4588 vertices, double centerX, double centerZ,
                                  float radius, double bottom, double top, float alpha) {
        // Maps alpha 0..1 to 0..255 with clamping; for example, 0.46 gives 117.
        int a = Math.min(255, Math.max(0, Math.round(alpha * 255.0F)));
        // Four walls of an axis-aligned square with half-width radius, listed corner to corner
        // around the square so that each wall continues from the last.
        wall(matrix, vertices, centerX - radius, centerZ - radius, centerX + radius, centerZ - radius, bottom, top, a);
        wall(matrix, vertices, centerX + radius, centerZ - radius, centerX + radius, centerZ + radius, bottom, top, a);
        wall(matrix, vertices, centerX + radius, centerZ + radius, centerX - radius, centerZ + radius, bottom, top, a);
        wall(matrix, vertices, centerX - radius, centerZ + radius, centerX - radius, centerZ - radius, bottom, top, a);
    }

    private static void wall(Matrix4f matrix, class_4588 vertices,
                             double firstX, double firstZ, double secondX, double secondZ,
                             double bottom, double top, int alpha) {
        // Emits one quad: the two bottom corners take one colour and the two top corners a lighter
        // one, all at the same alpha, in the order first-bottom, second-bottom, second-top,
        // first-top.
        vertices.method_22918(matrix, (float)firstX, (float)bottom, (float)firstZ)
                .method_1336(45, 232, 190, alpha).method_1344();
        vertices.method_22918(matrix, (float)secondX, (float)bottom, (float)secondZ)
                .method_1336(45, 232, 190, alpha).method_1344();
        vertices.method_22918(matrix, (float)secondX, (float)top, (float)secondZ)
                .method_1336(150, 250, 220, alpha).method_1344();
        vertices.method_22918(matrix, (float)firstX, (float)top, (float)firstZ)
                .method_1336(150, 250, 220, alpha).method_1344();
    }

    @Environment(EnvType.CLIENT)
    private record BeamSegment(int startY, int height, float[] color) { }

    @Environment(EnvType.CLIENT)
    private static final class ActivationVisual {
        private final class_243 center;
        private final long startedTick;

        private ActivationVisual(class_243 center, long startedTick) {
            this.center = center;
            this.startedTick = startedTick;
        }
    }
}
