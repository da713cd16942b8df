/*
 * Records the geometry a model draws and replays it as morphing, dissolving or first-person
 * renders. CaptureProvider hands out CaptureConsumer buffers, and the static beginPart, endPart
 * and captureCuboid hooks act only when given such a consumer: they forward to its provider, which
 * keeps a stack of open parts, builds a path for each part and stores each cuboid's quads with the
 * first matrix seen for that part. The hooks must nest, with every beginPart closed by endPart,
 * and capture must finish before snapshot is read. A snapshot feeds renderModelTransition (part
 * matching plus crossfade), renderPlayerDissolve (per-tile breakup) or renderFirstPersonLimb
 * (re-rendering one captured part).
 */
package lorvalin.compoundv.client.shifter;

import lorvalin.compoundv.client.mixin.ModelPartAccessor;
import lorvalin.compoundv.client.mixin.ModelPartCuboidAccessor;
import lorvalin.compoundv.shifter.ShifterTransitionMath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class ShifterTransitionGeometry {
    /**
     * Once this many parts are stored, getBuffer returns the no-op consumer and end stops adding
     * parts.
     */
    private static final int MAX_PARTS = 512;
    /**
     * Cap on recorded cuboids across all parts; capture ignores cuboids beyond it, and getBuffer
     * stops handing out capture consumers.
     */
    private static final int MAX_CUBOIDS = 1024;
    /**
     * Texels per unit of UV distance used to size dissolve tiles; for example, a UV edge of length
     * 0.125 gives 0.125 × 64 = 8 tiles along that edge.
     */
    private static final int SKIN_RESOLUTION = 64;

    private ShifterTransitionGeometry() {
    }

    /**
     * Each call returns a fresh, empty provider, so one provider holds exactly one capture pass.
     */
    static CaptureProvider capture(class_2960 texture, String modelKey, boolean baseLayerOnly) {
        return new CaptureProvider(texture, modelKey, baseLayerOnly);
    }

    /**
     * Does nothing for any consumer other than a CaptureConsumer, so ordinary rendering passes
     * through untouched; every call must be matched by endPart on the same provider.
     */
    public static void beginPart(class_630 part, class_4588 consumer) {
        if (consumer instanceof CaptureConsumer capture) {
            capture.owner.begin(part);
        }
    }

    /**
     * Closes the part most recently opened by beginPart on the consumer's provider.
     */
    public static void endPart(class_4588 consumer) {
        if (consumer instanceof CaptureConsumer capture) {
            capture.owner.end();
        }
    }

    /**
     * Returns true only when the cuboid was handed to a capture provider; for any other consumer,
     * nothing is recorded and the result is false.
     */
    public static boolean captureCuboid(class_630.class_628 cuboid, class_4587.class_4665 matrices,
                                        class_4588 consumer, int light, int overlay) {
        if (consumer instanceof CaptureConsumer capture) {
            capture.owner.capture(cuboid, matrices, light, overlay);
            return true;
        }
        return false;
    }

    /**
     * Both passes draw the same interpolated geometry: the source texture fades out with alpha 1 −
     * eased and the target texture fades in with alpha eased. With eased = 0.25, for example, the
     * source is drawn at alpha round(191.25) = 191 and the target at round(63.75) = 64.
     */
    static void renderModelTransition(CaptureProvider source,
                                      CaptureProvider target,
                                      class_4597 consumers,
                                      float progress) {
        // If only one side has parts, matching still runs and every part grows from, or shrinks
        // to, the other form's center, which is zero for an empty form.
        if (!source.hasGeometry() && !target.hasGeometry()) {
            return;
        }

        final float eased = ShifterTransitionMath.smooth(progress);
        final List<PartPair> pairs = match(source.snapshot(), target.snapshot());

        // A pass is skipped near the ends of the blend, where its layer would be almost fully
        // transparent, and whenever its texture is null.
        if (source.texture != null && eased < 0.999f) {
            renderPairs(pairs, consumers.getBuffer(class_1921.method_23580(source.texture)),
                    eased, 1.0f - eased, true);
        }
        if (target.texture != null && eased > 0.001f) {
            renderPairs(pairs, consumers.getBuffer(class_1921.method_23580(target.texture)),
                    eased, eased, false);
        }
    }

    /**
     * Draws only the source form breaking apart; nothing is drawn without captured parts or a
     * texture.
     */
    static void renderPlayerDissolve(CaptureProvider source,
                                     class_4597 consumers,
                                     float progress,
                                     long seed) {
        if (!source.hasGeometry() || source.texture == null) {
            return;
        }
        final class_4588 out = consumers.getBuffer(class_1921.method_23580(source.texture));
        final float eased = ShifterTransitionMath.smooth(progress);
        int partIndex = 0;
        // Parts come in snapshot order, and the index is mixed into the seed so identically shaped
        // parts dissolve in different patterns.
        for (PartSnapshot part : source.snapshot().parts) {
            final Matrix4f transform = part.transform.matrix();
            for (CuboidSnapshot cuboid : part.cuboids) {
                for (QuadSnapshot quad : cuboid.quads) {
                    renderDissolvingQuad(out, transform, quad, eased,
                            seed ^ (partIndex * 0x9E3779B97F4A7C15L), cuboid.light, cuboid.overlay);
                }
            }
            partIndex++;
        }
    }

    /**
     * Only four-vertex quads are drawn. Each quad is cut into tiles, and each tile gets its own
     * threshold: below it the tile is drawn whole and slightly enlarged; above it, a selected tile
     * is drawn as a fragment for the next 0.13 of progress, and an unselected tile disappears at
     * once.
     */
    private static void renderDissolvingQuad(class_4588 out, Matrix4f transform, QuadSnapshot quad,
                                             float progress, long seed, int light, int overlay) {
        if (quad.vertices.length != 4) {
            return;
        }
        final Vertex a = quad.vertices[0];
        final Vertex b = quad.vertices[1];
        final Vertex c = quad.vertices[2];
        final Vertex d = quad.vertices[3];

        // Subdivide proportionally to the real UV extent, targeting one skin texel per tile.
        final int columns = class_3532.method_15340(Math.round(uvDistance(a, b) * SKIN_RESOLUTION), 1, 16);
        final int rows = class_3532.method_15340(Math.round(uvDistance(a, d) * SKIN_RESOLUTION), 1, 16);

        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                final float s0 = column / (float) columns;
                final float s1 = (column + 1) / (float) columns;
                final float t0 = row / (float) rows;
                final float t1 = (row + 1) / (float) rows;
                final Vertex[] tile = {
                        bilerp(a, b, c, d, s0, t0),
                        bilerp(a, b, c, d, s1, t0),
                        bilerp(a, b, c, d, s1, t1),
                        bilerp(a, b, c, d, s0, t1)
                };
                // Row and column are folded into separate bit ranges of the seed, so tiles in the
                // same quad get different seeds.
                final long tileSeed = seed ^ ((long) row << 32) ^ column;
                // Neighbouring texels share cluster coordinates for the dissolve threshold.
                final int clusterX = Math.round(tile[0].x * 5.0f) + column / 2;
                final int clusterY = Math.round(tile[0].y * 5.0f) + row / 2;
                final int clusterZ = Math.round(tile[0].z * 5.0f);
                final float threshold = ShifterTransitionMath.clusterThreshold(tileSeed, clusterX, clusterY, clusterZ);
                if (progress < threshold) {
                    // The 1.0025 expansion about the tile center makes intact tiles overlap
                    // slightly.
                    emitQuad(out, transform, tile, 1.0025f, 0.0f, 0.0f, 255, overlay, light, true);
                } else {
                    // Age runs from 0 at the threshold to 1 after 0.13 more progress. With
                    // threshold 0.4 and progress 0.465, age is 0.5: alpha 110, expansion 0.9375,
                    // drift 0.0275 and rise 0.01125, so the fragment shrinks, fades and drifts
                    // upward.
                    final float age = (progress - threshold) / 0.13f;
                    if (age >= 1.0f || !ShifterTransitionMath.fragmentSelected(tileSeed)) {
                        continue;
                    }
                    final int alpha = class_3532.method_15340(Math.round((1.0f - age) * 220.0f), 0, 220);
                    emitQuad(out, transform, tile, 1.0025f - age * 0.13f, age * 0.055f,
                            age * age * 0.045f, alpha, overlay, light, true);
                }
            }
        }
    }

    /**
     * Straight-line length of the edge in texture space; it sets how many tiles that edge is split
     * into.
     */
    private static float uvDistance(Vertex a, Vertex b) {
        final float du = b.u - a.u;
        final float dv = b.v - a.v;
        return (float) Math.sqrt(du * du + dv * dv);
    }

    /**
     * s moves along edges a→b and d→c, and t moves from the first edge toward the second; (0,0),
     * (1,0), (1,1) and (0,1) give a, b, c and d.
     */
    private static Vertex bilerp(Vertex a, Vertex b, Vertex c, Vertex d, float s, float t) {
        return Vertex.lerp(Vertex.lerp(a, b, s), Vertex.lerp(d, c, s), t);
    }

    /**
     * The progress value drives both the part transform and the vertex positions, while alpha
     * applies to the whole pass.
     */
    private static void renderPairs(List<PartPair> pairs, class_4588 out, float progress,
                                    float alpha, boolean sourceTexture) {
        final int colorAlpha = class_3532.method_15340(Math.round(alpha * 255.0f), 0, 255);
        for (PartPair pair : pairs) {
            // Translation and scale are interpolated linearly and rotation by slerp, so parts turn
            // instead of shearing.
            final Transform transform = Transform.interpolate(
                    pair.fromTransform(), pair.toTransform(), progress);
            for (CuboidPair cuboid : pair.cuboids) {
                // When one cuboid has fewer quads, each missing face is a degenerate quad at that
                // cuboid's local center, so extra faces grow out of a point or shrink into one.
                final int faceCount = Math.max(cuboid.from.quads.size(), cuboid.to.quads.size());
                for (int face = 0; face < faceCount; face++) {
                    final QuadSnapshot from = face < cuboid.from.quads.size()
                            ? cuboid.from.quads.get(face)
                            : QuadSnapshot.collapsed(cuboid.from.center());
                    final QuadSnapshot to = face < cuboid.to.quads.size()
                            ? cuboid.to.quads.get(face)
                            : QuadSnapshot.collapsed(cuboid.to.center());
                    final Vertex[] vertices = new Vertex[4];
                    for (int i = 0; i < 4; i++) {
                        final Vertex geometry = Vertex.lerp(from.vertices[i], to.vertices[i], progress);
                        // UVs are not blended; each pass takes them from the side whose texture it
                        // binds, so the source pass samples source UVs throughout the morph.
                        final Vertex uv = sourceTexture ? from.vertices[i] : to.vertices[i];
                        vertices[i] = geometry.withUv(uv.u, uv.v);
                    }
                    // Light and overlay switch from source to target at the halfway point instead
                    // of blending.
                    final int overlay = progress < 0.5f ? cuboid.from.overlay : cuboid.to.overlay;
                    final int light = progress < 0.5f ? cuboid.from.light : cuboid.to.light;
                    emitQuad(out, transform.matrix(), vertices, 1.0f, 0.0f, 0.0f,
                            colorAlpha, overlay, light, false);
                }
            }
        }
    }

    /**
     * Vertices are scaled about their average by expansion in local space, then transformed. The
     * face normal is the cross product (p1 − p0) × (p2 − p0) of the transformed corners. Fragments
     * are then pushed normalDrift along that normal and lifted by rise on y.
     */
    private static void emitQuad(class_4588 out, Matrix4f transform, Vertex[] local,
                                 float expansion, float normalDrift, float rise, int alpha,
                                 int overlay, int light, boolean fragment) {
        final Vector3f[] positions = new Vector3f[4];
        final Vector3f localCenter = new Vector3f();
        for (Vertex vertex : local) {
            localCenter.add(vertex.x, vertex.y, vertex.z);
        }
        localCenter.mul(0.25f);
        for (int i = 0; i < 4; i++) {
            final Vertex vertex = local[i];
            final Vector3f position = new Vector3f(
                    localCenter.x + (vertex.x - localCenter.x) * expansion,
                    localCenter.y + (vertex.y - localCenter.y) * expansion,
                    localCenter.z + (vertex.z - localCenter.z) * expansion);
            transform.transformPosition(position);
            positions[i] = position;
        }
        final Vector3f normal = new Vector3f(positions[1]).sub(positions[0])
                .cross(new Vector3f(positions[2]).sub(positions[0]));
        // Faces with almost no area, including collapsed quads whose four corners coincide, are
        // skipped, so collapsed faces stay invisible until they spread out.
        if (normal.lengthSquared() < 1.0e-9f) {
            return;
        }
        normal.normalize();
        for (int i = 0; i < 4; i++) {
            final Vector3f position = positions[i];
            if (fragment) {
                position.add(normal.x * normalDrift, normal.y * normalDrift + rise, normal.z * normalDrift);
            }
            // Each vertex is written with its transformed position, white colour with the given
            // alpha, its local UV, overlay, light and the shared normal.
            out.method_22912(position.x, position.y, position.z)
                    .method_1336(255, 255, 255, alpha)
                    .method_22913(local[i].u, local[i].v)
                    .method_22922(overlay)
                    .method_22916(light)
                    .method_22914(normal.x, normal.y, normal.z)
                    .method_1344();
        }
    }

    /**
     * Greedy one-to-one pairing: every target part is used at most once. A source part with no
     * free target gets a null partner and shrinks toward the target form's center. Target parts
     * left unmatched are appended with a null source and grow from the source form's center.
     */
    private static List<PartPair> match(FormModelSnapshot source, FormModelSnapshot target) {
        final List<PartPair> result = new ArrayList<>();
        final Set<Integer> usedTargets = new HashSet<>();
        final Map<String, Integer> targetPaths = new HashMap<>();
        for (int i = 0; i < target.parts.size(); i++) {
            targetPaths.put(target.parts.get(i).path, i);
        }
        // Exact path matching is tried only when both snapshots come from the same model key,
        // because path numbering depends on model structure.
        final boolean sameModel = source.modelKey.equals(target.modelKey);

        // Match larger parts first.
        final List<PartSnapshot> orderedSource = new ArrayList<>(source.parts);
        // Larger parts pick first, so the biggest pieces get their closest counterparts.
        orderedSource.sort(Comparator.comparingDouble(PartSnapshot::volume).reversed());
        for (PartSnapshot from : orderedSource) {
            int selected = -1;
            if (sameModel) {
                final Integer exact = targetPaths.get(from.path);
                if (exact != null && !usedTargets.contains(exact)) {
                    selected = exact;
                }
            }
            if (selected < 0) {
                // Among free targets, the strictly lowest cost wins; on a tie, the lower index is
                // kept.
                double best = Double.POSITIVE_INFINITY;
                for (int i = 0; i < target.parts.size(); i++) {
                    if (usedTargets.contains(i)) {
                        continue;
                    }
                    final double cost = from.matchCost(target.parts.get(i), source, target);
                    if (cost < best) {
                        best = cost;
                        selected = i;
                    }
                }
            }
            final PartSnapshot to = selected < 0 ? null : target.parts.get(selected);
            if (selected >= 0) {
                usedTargets.add(selected);
            }
            result.add(PartPair.of(from, to, source.center, target.center));
        }
        for (int i = 0; i < target.parts.size(); i++) {
            if (!usedTargets.contains(i)) {
                result.add(PartPair.of(null, target.parts.get(i), source.center, target.center));
            }
        }
        return result;
    }

    /**
     * Renders one captured model part as the first-person limb of the given side.
     */
    static boolean renderFirstPersonLimb(CaptureProvider capture, boolean leftSide,
                                         class_4587 matrices, class_4597 consumers,
                                         int light) {
        // Returns false, drawing nothing, when there is no geometry or texture, no hand rule for
        // the model key, or no usable part.
        if (!capture.hasGeometry() || capture.texture == null) {
            return false;
        }
        final FormModelSnapshot form = capture.snapshot();
        final ShifterHandMappings.Rule rule = ShifterHandMappings.resolve(form.modelKey);
        if (!rule.isPresent()) {
            return false;
        }
        // Path hints from the rule take priority; the geometric fallback runs only when no hint
        // matches.
        final PartSnapshot selected = selectLimb(form, rule.paths(leftSide));
        final PartSnapshot mapped = selected == null
                ? selectMappedSideLimb(form, leftSide) : selected;
        final class_630 part = mapped == null ? null : mapped.modelPart;
        // A part is rejected when method_32087 is true, field_3665 is false or field_38456 is
        // true; selectMappedSideLimb applies the same three checks.
        if (part == null || part.method_32087() || !part.field_3665 || part.field_38456) {
            return false;
        }

        // The matrix entry opened here is closed in the finally block, so an exception cannot
        // leave the stack unbalanced.
        matrices.method_22903();
        // Render the hand with zeroed rotation instead of the captured pose.
        final float previousPitch = part.field_3654;
        final float previousYaw = part.field_3675;
        final float previousRoll = part.field_3674;
        try {
            part.field_3654 = 0.0f;
            part.field_3675 = 0.0f;
            part.field_3674 = 0.0f;
            // The rule positions the limb for the requested side before the part renders itself
            // with its rotation zeroed.
            rule.apply(matrices, leftSide);
            final class_4588 out = consumers.getBuffer(class_1921.method_23580(capture.texture));
            part.method_22698(matrices, out, light, class_4608.field_21444);
            return true;
        } finally {
            part.field_3654 = previousPitch;
            part.field_3675 = previousYaw;
            part.field_3674 = previousRoll;
            matrices.method_22909();
        }
    }

    /**
     * Hints are tried in order and compared case-insensitively, either against the whole path or
     * against its trailing segments; for example, the hint "left_arm" matches
     * "root/0/body/left_arm". The first part found for the earliest matching hint wins.
     */
    private static PartSnapshot selectLimb(FormModelSnapshot form, List<String> hints) {
        for (String hint : hints) {
            final String needle = hint.toLowerCase(Locale.ROOT);
            for (PartSnapshot part : form.parts) {
                final String path = part.path.toLowerCase(Locale.ROOT);
                if (path.equals(needle) || path.endsWith("/" + needle)) {
                    return part;
                }
            }
        }
        return null;
    }

    /**
     * Fallback: picks the visible hierarchy root that best resembles a limb on the requested side.
     */
    private static PartSnapshot selectMappedSideLimb(FormModelSnapshot form, boolean leftSide) {
        // Only parts with an empty parent path are considered: stack roots and direct cuboids.
        // Score = 2 × signed side offset + elongation capped at 3 − 0.2 × ln(1 + volume). For
        // example, field_3657 = 5 with size (0.25, 0.75, 0.25) scores 10 + 3 − 0.009 ≈ 12.99. The
        // side value is field_3657 for the left side and its negation for the right.
        PartSnapshot best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (PartSnapshot part : form.parts) {
            final class_630 candidate = part.modelPart;
            if (candidate == null || candidate.method_32087() || !candidate.field_3665 || candidate.field_38456
                    || !part.parentPath.isEmpty()) {
                continue;
            }
            final Bounds bounds = part.localBounds();
            // Parts with near-zero extent carry no shape information and cannot score.
            if (bounds.size.lengthSquared() <= 1.0e-6f) {
                continue;
            }
            final float side = leftSide ? candidate.field_3657 : -candidate.field_3657;
            final float elongation = bounds.size.y / Math.max(0.01f,
                    Math.max(bounds.size.x, bounds.size.z));
            double score = side * 2.0 + Math.min(3.0f, elongation) - Math.log1p(part.volume()) * 0.2;
            if (score > bestScore) {
                bestScore = score;
                best = part;
            }
        }
        // No part is returned unless some score is positive, so the fallback can still report no
        // limb.
        return bestScore > 0.0 ? best : null;
    }

    /**
     * Works as a buffer source whose consumers throw away all vertex data; geometry reaches the
     * provider only through the static hooks. It keeps the stack of open parts, the finished
     * parts, and a roots counter shared by "root/" and "direct/" paths, so their numbers never
     * repeat.
     */
    @Environment(EnvType.CLIENT)
    static final class CaptureProvider implements class_4597 {
        private final class_2960 texture;
        private final String modelKey;
        private final boolean baseLayerOnly;
        private final List<PartSnapshot> parts = new ArrayList<>();
        private final Deque<PartBuilder> stack = new ArrayDeque<>();
        private class_1921 primaryLayer;
        private int roots;
        private int cuboidCount;

        private CaptureProvider(class_2960 texture, String modelKey, boolean baseLayerOnly) {
            this.texture = texture;
            this.modelKey = modelKey == null ? "unknown" : modelKey;
            this.baseLayerOnly = baseLayerOnly;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            // The first layer requested becomes the primary layer. With baseLayerOnly set, any
            // other layer gets the no-op consumer, so cuboids drawn into it are not recorded.
            if (primaryLayer == null) {
                primaryLayer = layer;
            }
            if (baseLayerOnly && primaryLayer != layer && !primaryLayer.equals(layer)) {
                return NoOpConsumer.INSTANCE;
            }
            // Once either cap is reached, new buffers stop capturing, though consumers handed out
            // earlier still reach this provider.
            return parts.size() < MAX_PARTS && cuboidCount < MAX_CUBOIDS
                    ? new CaptureConsumer(this) : NoOpConsumer.INSTANCE;
        }

        /**
         * A child takes the key under which its parent's child map holds the exact same object,
         * for example "root/0/head". When no entry matches by identity, the parent's running
         * counter is used instead; a part opened with an empty stack gets "root/N".
         */
        private void begin(class_630 part) {
            final String parentPath = stack.isEmpty() ? "" : stack.peek().path;
            final String path;
            if (!stack.isEmpty()) {
                final PartBuilder parent = stack.peek();
                String childName = null;
                for (Map.Entry<String, class_630> entry
                        : ((ModelPartAccessor) parent.part).compoundv$getChildren().entrySet()) {
                    if (entry.getValue() == part) {
                        childName = entry.getKey();
                        break;
                    }
                }
                path = parent.path + "/" + (childName == null ? parent.nextChild++ : childName);
            } else {
                path = "root/" + roots++;
            }
            stack.push(new PartBuilder(part, path, parentPath));
        }

        /**
         * Parts are stored as they close, so children appear in the list before their parents.
         * Parts with no cuboids are dropped, but their children still name them in parentPath. An
         * unmatched end is ignored.
         */
        private void end() {
            if (stack.isEmpty()) {
                return;
            }
            final PartBuilder builder = stack.pop();
            if (!builder.cuboids.isEmpty() && parts.size() < MAX_PARTS) {
                parts.add(builder.build());
            }
        }

        /**
         * Positions are divided by 16 (8 becomes 0.5), and sides without exactly four vertices are
         * left out. Only the first cuboid's matrix sets the part's transform; later cuboids in the
         * same part are assumed to share it.
         */
        private void capture(class_630.class_628 cuboid, class_4587.class_4665 matrices,
                             int light, int overlay) {
            if (cuboidCount >= MAX_CUBOIDS) {
                return;
            }
            // A cuboid drawn with no open part becomes its own one-cuboid part, "direct/N", stored
            // immediately.
            final boolean synthetic = stack.isEmpty();
            final PartBuilder builder = synthetic
                    ? new PartBuilder(null, "direct/" + roots++, "")
                    : stack.peek();
            if (builder.transform == null) {
                builder.transform = Transform.from(matrices.method_23761());
            }
            final List<QuadSnapshot> quads = new ArrayList<>();
            for (class_630.class_593 side : ((ModelPartCuboidAccessor) cuboid).compoundv$getSides()) {
                final Vertex[] vertices = new Vertex[side.field_3502.length];
                for (int i = 0; i < vertices.length; i++) {
                    final class_630.class_618 vertex = side.field_3502[i];
                    vertices[i] = new Vertex(vertex.field_3605.x / 16.0f, vertex.field_3605.y / 16.0f,
                            vertex.field_3605.z / 16.0f, vertex.field_3604, vertex.field_3603);
                }
                if (vertices.length == 4) {
                    quads.add(new QuadSnapshot(vertices));
                }
            }
            builder.cuboids.add(new CuboidSnapshot(quads, light, overlay));
            cuboidCount++;
            if (synthetic) {
                parts.add(builder.build());
            }
        }

        boolean hasGeometry() {
            return !parts.isEmpty();
        }

        /**
         * Builds a new snapshot each call, copying the part list and recomputing bounds, so later
         * captures do not change a snapshot already taken.
         */
        FormModelSnapshot snapshot() {
            return new FormModelSnapshot(modelKey, parts);
        }
    }

    /**
     * The provider recognises its own consumers by type; each vertex call returns the same object
     * and records nothing.
     */
    @Environment(EnvType.CLIENT)
    private static final class CaptureConsumer implements class_4588 {
        private final CaptureProvider owner;

        private CaptureConsumer(CaptureProvider owner) {
            this.owner = owner;
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void method_1344() {
        }

        @Override
        public void method_22901(int r, int g, int b, int a) {
        }

        @Override
        public void method_35666() {
        }
    }

    /**
     * Used when capture is refused. Because it is not a CaptureConsumer, the static hooks ignore
     * it.
     */
    @Environment(EnvType.CLIENT)
    private enum NoOpConsumer implements class_4588 {
        INSTANCE;

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void method_1344() {
        }

        @Override
        public void method_22901(int r, int g, int b, int a) {
        }

        @Override
        public void method_35666() {
        }
    }

    /**
     * Collects one open part's cuboids. transform is set by the first captured cuboid, and
     * nextChild numbers children that are not found in the child map.
     */
    @Environment(EnvType.CLIENT)
    private static final class PartBuilder {
        final class_630 part;
        final String path;
        final String parentPath;
        final List<CuboidSnapshot> cuboids = new ArrayList<>();
        Transform transform;
        int nextChild;

        PartBuilder(class_630 part, String path, String parentPath) {
            this.part = part;
            this.path = path;
            this.parentPath = parentPath;
        }

        /**
         * Copies the cuboid list and falls back to the identity transform when none was recorded.
         */
        PartSnapshot build() {
            return new PartSnapshot(part, path, parentPath,
                    transform == null ? Transform.IDENTITY : transform, List.copyOf(cuboids));
        }
    }

    /**
     * center, minimum and maximum are the box around every vertex of every part after applying
     * that part's rebuilt transform.
     */
    @Environment(EnvType.CLIENT)
    private record FormModelSnapshot(String modelKey, List<PartSnapshot> parts, Vector3f center,
                                     Vector3f minimum, Vector3f maximum) {
        FormModelSnapshot(String modelKey, List<PartSnapshot> source) {
            this(modelKey, List.copyOf(source), bounds(source)[0], bounds(source)[1], bounds(source)[2]);
        }

        /**
         * Returns [center, min, max]; an empty list leaves min at +∞, which is reset to a zero
         * box.
         */
        private static Vector3f[] bounds(List<PartSnapshot> parts) {
            final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
            final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
            for (PartSnapshot part : parts) {
                for (CuboidSnapshot cuboid : part.cuboids) {
                    for (QuadSnapshot quad : cuboid.quads) {
                        for (Vertex vertex : quad.vertices) {
                            final Vector3f world = part.transform.matrix()
                                    .transformPosition(new Vector3f(vertex.x, vertex.y, vertex.z));
                            min.min(world);
                            max.max(world);
                        }
                    }
                }
            }
            if (!Float.isFinite(min.x)) {
                min.zero();
                max.zero();
            }
            return new Vector3f[]{new Vector3f(min).add(max).mul(0.5f), min, max};
        }
    }

    @Environment(EnvType.CLIENT)
    private record PartSnapshot(class_630 modelPart, String path, String parentPath, Transform transform,
                                List<CuboidSnapshot> cuboids) {
        /**
         * Averages transformed vertices, counting each quad's corners separately, so shared
         * corners add weight; with no vertices, the translation is used.
         */
        Vector3f center() {
            final Vector3f center = new Vector3f();
            int count = 0;
            for (CuboidSnapshot cuboid : cuboids) {
                for (QuadSnapshot quad : cuboid.quads) {
                    for (Vertex vertex : quad.vertices) {
                        center.add(transform.matrix().transformPosition(new Vector3f(vertex.x, vertex.y, vertex.z)));
                        count++;
                    }
                }
            }
            return count == 0 ? new Vector3f(transform.translation) : center.div(count);
        }

        /**
         * Local box volume, with a floor of 1e-7 so that log ratios in matchCost never divide by
         * zero or take the log of zero.
         */
        double volume() {
            final Bounds b = localBounds();
            return Math.max(1.0e-7, b.size.x * b.size.y * b.size.z);
        }

        /**
         * Box of untransformed vertices in captured coordinates, after the ÷16 scaling; an empty
         * part gives a zero box.
         */
        Bounds localBounds() {
            final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
            final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
            for (CuboidSnapshot cuboid : cuboids) {
                for (QuadSnapshot quad : cuboid.quads) {
                    for (Vertex vertex : quad.vertices) {
                        min.min(new Vector3f(vertex.x, vertex.y, vertex.z));
                        max.max(new Vector3f(vertex.x, vertex.y, vertex.z));
                    }
                }
            }
            if (!Float.isFinite(min.x)) {
                min.zero();
                max.zero();
            }
            return new Bounds(new Vector3f(min).add(max).mul(0.5f), new Vector3f(max).sub(min));
        }

        /**
         * The part center is normalised to 0..1 within the form box, and rules are checked in
         * order: y > 0.72 and not taller than 1.6 × width gives HEAD; y < 0.32 gives LOWER; x more
         * than 0.22 from the middle gives LEFT or RIGHT; depth over 1.8 × width gives TAIL;
         * anything else is CORE.
         */
        Role role(FormModelSnapshot form) {
            final Vector3f size = new Vector3f(form.maximum).sub(form.minimum);
            final Vector3f normalized = new Vector3f(center()).sub(form.minimum)
                    .div(max(size.x), max(size.y), max(size.z));
            final Bounds b = localBounds();
            if (normalized.y > 0.72f && b.size.y <= b.size.x * 1.6f) {
                return Role.HEAD;
            }
            if (normalized.y < 0.32f) {
                return Role.LOWER;
            }
            if (Math.abs(normalized.x - 0.5f) > 0.22f) {
                return normalized.x < 0.5f ? Role.LEFT : Role.RIGHT;
            }
            if (b.size.z > b.size.x * 1.8f) {
                return Role.TAIL;
            }
            return Role.CORE;
        }

        /**
         * Lower cost is a better match: 4 for differing roles, plus 5 × normalised center
         * distance, plus 0.35 × |ln(volume ratio)|, plus 0.15 per cuboid-count difference. For
         * example, same role, distance 0.1, double the volume and equal counts give 0.5 + 0.243 =
         * 0.743.
         */
        double matchCost(PartSnapshot other, FormModelSnapshot a, FormModelSnapshot b) {
            final Vector3f as = new Vector3f(a.maximum).sub(a.minimum);
            final Vector3f bs = new Vector3f(b.maximum).sub(b.minimum);
            final Vector3f ac = new Vector3f(center()).sub(a.minimum)
                    .div(max(as.x), max(as.y), max(as.z));
            final Vector3f bc = new Vector3f(other.center()).sub(b.minimum)
                    .div(max(bs.x), max(bs.y), max(bs.z));
            final double role = role(a) == other.role(b) ? 0.0 : 4.0;
            final double position = ac.distance(bc) * 5.0;
            final double size = Math.abs(Math.log((volume() + 1.0e-6) / (other.volume() + 1.0e-6))) * 0.35;
            return role + position + size + Math.abs(cuboids.size() - other.cuboids.size()) * 0.15;
        }

        /**
         * Keeps flat forms from causing division by zero during normalisation.
         */
        private static float max(float value) {
            return Math.max(0.001f, value);
        }
    }

    @Environment(EnvType.CLIENT)
    private record PartPair(PartSnapshot from, PartSnapshot to, Transform fromTransform,
                            Transform toTransform, List<CuboidPair> cuboids) {
        /**
         * At least one of from and to must be non-null, and match only passes one null at a time.
         * A missing part is a tiny transform at the form center with the other part's rotation,
         * and missing cuboids are collapsed ones at the other part's local box center; cuboids
         * pair by capture index.
         */
        static PartPair of(PartSnapshot from, PartSnapshot to, Vector3f sourceCenter, Vector3f targetCenter) {
            final Transform fromTransform = from == null ? Transform.collapsed(sourceCenter, to.transform) : from.transform;
            final Transform toTransform = to == null ? Transform.collapsed(targetCenter, from.transform) : to.transform;
            final List<CuboidSnapshot> fromCuboids = from == null ? List.of() : from.cuboids;
            final List<CuboidSnapshot> toCuboids = to == null ? List.of() : to.cuboids;
            final int count = Math.max(fromCuboids.size(), toCuboids.size());
            final Vector3f fromCenter = from == null ? new Vector3f() : from.localBounds().center;
            final Vector3f toCenter = to == null ? new Vector3f() : to.localBounds().center;
            final List<CuboidPair> pairs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final CuboidSnapshot a = i < fromCuboids.size() ? fromCuboids.get(i) : CuboidSnapshot.collapsed(fromCenter);
                final CuboidSnapshot b = i < toCuboids.size() ? toCuboids.get(i) : CuboidSnapshot.collapsed(toCenter);
                pairs.add(new CuboidPair(a, b));
            }
            return new PartPair(from, to, fromTransform, toTransform, pairs);
        }
    }

    @Environment(EnvType.CLIENT)
    private record CuboidPair(CuboidSnapshot from, CuboidSnapshot to) {
    }

    @Environment(EnvType.CLIENT)
    private record CuboidSnapshot(List<QuadSnapshot> quads, int light, int overlay) {
        /**
         * Local average of vertices; with no quads it returns zero.
         */
        Vector3f center() {
            final Vector3f center = new Vector3f();
            int count = 0;
            for (QuadSnapshot quad : quads) {
                for (Vertex vertex : quad.vertices) {
                    center.add(vertex.x, vertex.y, vertex.z);
                    count++;
                }
            }
            return count == 0 ? center : center.div(count);
        }

        static CuboidSnapshot collapsed(Vector3f center) {
            // Holds a single degenerate quad; the fixed light and overlay are used only when a
            // transition falls back to this side.
            return new CuboidSnapshot(List.of(QuadSnapshot.collapsed(center)), 15728880, 0);
        }
    }

    @Environment(EnvType.CLIENT)
    private record QuadSnapshot(Vertex[] vertices) {
        /**
         * Four identical vertices enclose zero area, so emitQuad draws nothing until interpolation
         * pulls them apart.
         */
        static QuadSnapshot collapsed(Vector3f center) {
            final Vertex vertex = new Vertex(center.x, center.y, center.z, 0.0f, 0.0f);
            return new QuadSnapshot(new Vertex[]{vertex, vertex, vertex, vertex});
        }
    }

    @Environment(EnvType.CLIENT)
    private record Vertex(float x, float y, float z, float u, float v) {
        /**
         * Each of the five components, UV included, is interpolated with the same amount.
         */
        static Vertex lerp(Vertex from, Vertex to, float amount) {
            return new Vertex(
                    class_3532.method_16439(amount, from.x, to.x),
                    class_3532.method_16439(amount, from.y, to.y),
                    class_3532.method_16439(amount, from.z, to.z),
                    class_3532.method_16439(amount, from.u, to.u),
                    class_3532.method_16439(amount, from.v, to.v));
        }

        Vertex withUv(float newU, float newV) {
            return new Vertex(x, y, z, newU, newV);
        }
    }

    @Environment(EnvType.CLIENT)
    private record Transform(Vector3f translation, Quaternionf rotation, Vector3f scale) {
        static final Transform IDENTITY = new Transform(new Vector3f(), new Quaternionf(), new Vector3f(1.0f));

        /**
         * Scale is the length of each basis column. A negative 3×3 determinant flips the z scale
         * so the remaining rotation is proper, and zero or non-finite scales become 1 before the
         * columns are divided out.
         */
        static Transform from(Matrix4f matrix) {
            final Vector3f translation = matrix.getTranslation(new Vector3f());
            float sx = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02()).length();
            float sy = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12()).length();
            float sz = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22()).length();
            if (matrix.determinant3x3() < 0.0f) {
                sz = -sz;
            }
            sx = safeScale(sx);
            sy = safeScale(sy);
            sz = safeScale(sz);
            final Matrix3f normalized = new Matrix3f(matrix).scale(1.0f / sx, 1.0f / sy, 1.0f / sz);
            // Dividing out the scales leaves a rotation matrix, from which the quaternion is read
            // and then renormalised.
            final Quaternionf rotation = new Quaternionf().setFromNormalized(normalized).normalize();
            return new Transform(translation, rotation, new Vector3f(sx, sy, sz));
        }

        static Transform collapsed(Vector3f at, Transform orientation) {
            // A scale of 0.0001 makes the part practically vanish at the point while keeping the
            // partner's rotation, so it grows or shrinks without spinning.
            return new Transform(new Vector3f(at), new Quaternionf(orientation.rotation), new Vector3f(0.0001f));
        }

        static Transform interpolate(Transform from, Transform to, float amount) {
            return new Transform(
                    new Vector3f(from.translation).lerp(to.translation, amount),
                    new Quaternionf(from.rotation).slerp(to.rotation, amount),
                    new Vector3f(from.scale).lerp(to.scale, amount));
        }

        Matrix4f matrix() {
            // Rebuilds translation × rotation × scale, the inverse of from up to scale sign and
            // floating-point error.
            return new Matrix4f().translation(translation).rotate(rotation).scale(scale);
        }

        private static float safeScale(float scale) {
            // Prevents a divide by zero or NaN in from by replacing tiny or non-finite scales with
            // 1.
            return Float.isFinite(scale) && Math.abs(scale) >= 1.0e-5f ? scale : 1.0f;
        }
    }

    @Environment(EnvType.CLIENT)
    private record Bounds(Vector3f center, Vector3f size) {
    }

    @Environment(EnvType.CLIENT)
    private enum Role {
        CORE,
        HEAD,
        LEFT,
        RIGHT,
        LOWER,
        TAIL
    }
}
