/*
 * Builds camera-relative beam geometry on the client and emits it as coloured vertices, in groups
 * of four, to vertex consumers the caller supplies. Each entry point subtracts the camera position
 * from the world endpoints and derives a unit beam direction plus two unit axes across it. It then
 * stacks layers from outermost to innermost. The layers are drawn with four primitives: straight
 * capped prisms, segmented tubes that taper and fade by style, animated tubes whose radius, alpha,
 * shade and rotation follow a travelling wave, and a shell of flat strips gated by two waves. Ring
 * directions and per-face shades are cached per side count in one shared concurrent map used by
 * all of them.
 */
package lorvalin.compoundv.client.render;

import lorvalin.compoundv.laser.BeamCoreProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Every entry point is static. Positions passed to the helpers are relative to the camera, so the
 * camera sits at the origin and a negated point gives the direction from that point toward the
 * viewer.
 */
@Environment(EnvType.CLIENT)
public final class EnergyBeamRenderer {
    /**
     * Threshold for degenerate geometry. It is compared against plain lengths such as the beam
     * length, and also against squared lengths, where it rejects vectors shorter than about 0.001.
     */
    private static final double EPSILON = 1.0e-6;

    /**
     * The pulse swings 4 percent either way, so subtlePulseScale stays between 0.96 and 1.04.
     */
    public static final float SUBTLE_PULSE_AMPLITUDE = 0.04f;
    /**
     * Measured in the same units as visualTime. At visualTime 7 the phase is a quarter turn and
     * the scale peaks at 1.04.
     */
    public static final float SUBTLE_PULSE_PERIOD_TICKS = 28.0f;

    /**
     * Halo settings for the prism-stack beam outside first-person view. With 6 passes and strength
     * 0.42, each pass gets alpha round(255 * 0.42 / 6) = 18 at full opacity, and the widest pass
     * reaches 1 + 1.75 = 2.75 times the body radius.
     */
    private static final int FISK_WORLD_BLOOM_PASSES = 6;
    private static final float FISK_WORLD_BLOOM_STRENGTH = 0.42f;
    private static final float FISK_WORLD_BLOOM_SPREAD = 1.75f;

    /**
     * First-person halo uses fewer, weaker and tighter passes. At full opacity each of the 4
     * passes gets alpha round(255 * 0.30 / 4) = 19, and the widest reaches 2.15 times the body
     * radius.
     */
    private static final int FISK_FIRST_PERSON_BLOOM_PASSES = 4;
    private static final float FISK_FIRST_PERSON_BLOOM_STRENGTH = 0.30f;
    private static final float FISK_FIRST_PERSON_BLOOM_SPREAD = 1.15f;

    /*
     * Shared Granite flow field. Lower spatial frequency = wider waves;
     * temporal speed controls how quickly the field travels; twist rotates
     * the ring per block of distance; rotation speed spins it over time.
     */
    private static final double GRANITE_FLOW_SPATIAL_FREQUENCY = 0.58d;
    /**
     * Rate at which the flow phase drifts with time. Together with the spatial frequency, a crest
     * travels about 1.62 / 0.58 ≈ 2.8 blocks per time unit and repeats every 2π / 0.58 ≈ 10.8
     * blocks.
     */
    private static final double GRANITE_FLOW_TEMPORAL_SPEED = 1.62d;
    /**
     * Radians of ring rotation added per block along the beam, so a 10-block tube is twisted 1.2
     * radians from end to end.
     */
    private static final double GRANITE_FLOW_TWIST_PER_BLOCK = 0.12d;
    /**
     * Radians per time unit subtracted from the rotation, which spins the whole ring as
     * animationTime grows.
     */
    private static final double GRANITE_FLOW_ROTATION_SPEED = 0.26d;

    /*
     * Gapped Granite shell: lanes around the beam whose translucent bands
     * are gated by two travelling waves.
     */
    private static final int GRANITE_SHELL_LANES = 6;
    /**
     * Cap on shell segments per lane; the style's own maximum can lower it further. Long beams get
     * longer segments rather than more of them.
     */
    private static final int GRANITE_SHELL_MAX_SEGMENTS = 96;
    /**
     * Blocks per time unit at which the presence gate, the radius wobble and the width
     * irregularity all slide along the beam.
     */
    private static final double GRANITE_SHELL_FLOW_SPEED = 2.8d;
    /**
     * The primary wave carries 72 percent of the gate and the secondary wave 28 percent; both
     * frequencies are in radians per block of travel distance.
     */
    private static final double GRANITE_SHELL_PRIMARY_FREQUENCY = 0.36d;
    private static final double GRANITE_SHELL_SECONDARY_FREQUENCY = 0.81d;
    /**
     * Peak shell alpha, reached only where presence is 1 (see graniteShellAlpha).
     */
    private static final int GRANITE_SHELL_ALPHA = 132;

    /**
     * Unit ring points and face shades, keyed by side count and filled lazily through
     * computeIfAbsent, which builds each size at most once even under concurrent calls. The cached
     * arrays are only read afterwards; offsets builds fresh vectors from them on every call.
     */
    private static final Map<Integer, RingSample[]> RING_SAMPLES = new ConcurrentHashMap<>();

    /**
     * Private constructor; the class only holds static drawing routines.
     */
    private EnergyBeamRenderer() {
    }

    /**
     * Simplest world-space entry: no dark-core consumer, the white core profile and the standard
     * style. Every drawWorldBeam overload ends in drawCameraSpaceBeam after subtracting the camera
     * position.
     */
    public static void drawWorldBeam(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end,
            int coreColor,
            float outerRadius,
            float innerRadius
    ) {
        drawWorldBeam(
                positionMatrix, consumer, null, cameraPosition, start, end, coreColor,
                outerRadius, innerRadius,
                BeamCoreProfile.WHITE_CORE, BeamRenderStyle.STANDARD
        );
    }

    /**
     * Renders a Fisk-style beam in world space, using the lighter bloom
     * settings for first-person view and the wider ones otherwise.
     */
    public static void drawWorldFiskStyleBeam(
            Matrix4f positionMatrix,
            class_4588 bloomConsumer,
            class_4588 bodyConsumer,
            class_4588 hotCoreConsumer,
            class_4588 darkCoreConsumer,
            class_243 cameraPosition,
            class_243 worldStart,
            class_243 worldEnd,
            int bodyColor,
            float bodyRadius,
            float coreRadius,
            BeamCoreProfile coreProfile,
            boolean firstPersonCompensation
    ) {
        // Chooses each halo setting by the flag and fills the rest with defaults. -1 means no
        // explicit core colour, 1.0f is full layer opacity, 4 gives four-sided prisms, and a null
        // axis lets the cross-section turn toward the camera.
        drawWorldFiskStyleBeam(
                positionMatrix,
                bloomConsumer,
                bodyConsumer,
                hotCoreConsumer,
                darkCoreConsumer,
                cameraPosition,
                worldStart,
                worldEnd,
                bodyColor,
                bodyRadius,
                coreRadius,
                coreProfile,
                firstPersonCompensation
                        ? FISK_FIRST_PERSON_BLOOM_PASSES
                        : FISK_WORLD_BLOOM_PASSES,
                firstPersonCompensation
                        ? FISK_FIRST_PERSON_BLOOM_STRENGTH
                        : FISK_WORLD_BLOOM_STRENGTH,
                firstPersonCompensation
                        ? FISK_FIRST_PERSON_BLOOM_SPREAD
                        : FISK_WORLD_BLOOM_SPREAD,
                -1,
                1.0f,
                4,
                null
        );
    }

    /**
     * Parameterised Fisk-style prism stack. Multiple additive radius-expanded
     * passes build the halo, followed by the solid body, a transition prism
     * and the core. The optional preferred axis keeps the cross-section
     * orientation stable.
     */
    public static void drawWorldFiskStyleBeam(
            Matrix4f positionMatrix,
            class_4588 bloomConsumer,
            class_4588 bodyConsumer,
            class_4588 hotCoreConsumer,
            class_4588 darkCoreConsumer,
            class_243 cameraPosition,
            class_243 worldStart,
            class_243 worldEnd,
            int bodyColor,
            float bodyRadius,
            float coreRadius,
            BeamCoreProfile coreProfile,
            int bloomPasses,
            float bloomStrength,
            float bloomSpread,
            int hotCoreColor,
            float layerOpacity,
            int cylinderSides,
            class_243 preferredAxisTowardCamera
    ) {
        // Endpoints become camera-relative here. All later geometry is built around the origin,
        // and only the matrix maps it onward.
        class_243 localStart = worldStart.method_1020(cameraPosition);
        class_243 localEnd = worldEnd.method_1020(cameraPosition);
        // With a preferred axis the cross-section keeps that orientation; otherwise beamAxes turns
        // it toward the camera. A null result means the endpoints are closer than EPSILON.
        BeamAxes axes = beamAxes(
                localStart,
                localEnd,
                preferredAxisTowardCamera
        );
        // A zero-length beam or a non-positive body radius draws nothing, not even the halo.
        if (axes == null || bodyRadius <= 0.0f) {
            return;
        }
        // Of this style, only coreAlpha is read below; every other prism layer takes its alpha
        // from the opacity.
        BeamRenderStyle style = BeamRenderStyle.HOMELANDER_CUBIC;
        // Opacity is clamped to [0, 1]. At 0 or below the whole stack is skipped, and values above
        // 1 act as 1.
        float opacity = Math.max(0.0f, Math.min(1.0f, layerOpacity));
        if (opacity <= 0.0f) {
            return;
        }

        // A negative pass count acts as zero. The halo also needs a bloom consumer and a positive
        // strength.
        int passes = Math.max(0, bloomPasses);
        if (passes > 0 && bloomConsumer != null && bloomStrength > 0.0f) {
            // Strength is split evenly over the passes so that the stacked passes sum to roughly
            // the requested strength. The max keeps each pass at alpha 1 or more. For strength
            // 0.42, opacity 0.5 and 6 passes, 255 * 0.42 * 0.5 / 6 = 8.9, which rounds to 9.
            int alpha = Math.max(
                    1,
                    Math.round(255.0f * bloomStrength * opacity / passes)
            );
            // Passes run from widest to narrowest, so each narrower shell is emitted after the
            // wider one around it.
            for (int pass = passes; pass >= 1; pass--) {
                // Worked example for 6 passes with spread 1.75. Pass 6 has progress 1 and radius
                // 2.75 times bodyRadius; pass 3 has progress 0.5 and 1.4375 times; pass 1 is about
                // 1.049 times. A negative spread acts as zero.
                float progress = (float) pass / passes;
                /* Pass radius grows quadratically with progress, so the
                 * outermost passes spread furthest. */
                float radius = bodyRadius
                        * (1.0f + Math.max(0.0f, bloomSpread)
                        * progress * progress);
                // Halo passes use the caller's side count; the body and inner layers below use the
                // four-sided overload.
                drawStraightPrism(
                        positionMatrix, bloomConsumer, localStart, axes,
                        radius, bodyColor, alpha, cylinderSides
                );
            }
        }

        // Body alpha follows opacity alone: opacity 0.5 gives round(127.5) = 128.
        int standardAlpha = Math.round(255.0f * opacity);
        drawStraightPrism(
                positionMatrix, bodyConsumer, localStart, axes,
                bodyRadius, bodyColor, standardAlpha
        );

        // The core is capped at 68 percent of the body so some body always surrounds it. A
        // coreRadius of zero or below gives radius 0, and drawStraightPrism then draws no core.
        float visibleCoreRadius = Math.min(Math.max(0.0f, coreRadius),
                bodyRadius * 0.68f);
        // The transition shell sits between core and body: at least 52 percent of the body or 1.2
        // times the core, but never above 82 percent. For body 1.0, core 0.3 gives max(0.36, 0.52)
        // = 0.52; core 0.6 gives 0.72; core 0.68 gives 0.816.
        float transitionRadius = Math.min(
                bodyRadius * 0.82f,
                Math.max(visibleCoreRadius * 1.20f,
                        bodyRadius * 0.52f)
        );
        // Goes to the hot-core consumer, with the body colour lifted 28 percent toward full
        // brightness and alpha 205 scaled by opacity.
        drawStraightPrism(
                positionMatrix, hotCoreConsumer, localStart, axes,
                transitionRadius,
                brightenPreservingSaturation(bodyColor, 0.28f),
                Math.round(205.0f * opacity)
        );

        // A null profile falls back to the white core.
        BeamCoreProfile profile = coreProfile == null
                ? BeamCoreProfile.WHITE_CORE
                : coreProfile;
        // Any non-negative value counts as an explicit core colour. The -1 from the shorter
        // overload means the profile colour is used instead, and so does any value with the top
        // bit set.
        boolean providedCoreColor = hotCoreColor >= 0;
        // The dark-core consumer is picked only when no explicit colour is given and the profile
        // requires a normal-alpha core. If that consumer is null, drawStraightPrism returns and no
        // core is drawn.
        class_4588 coreConsumer = providedCoreColor
                || !profile.requiresNormalAlphaCore()
                ? hotCoreConsumer
                : darkCoreConsumer;
        // Core alpha is the fixed style's coreAlpha scaled by layer opacity.
        drawStraightPrism(
                positionMatrix, coreConsumer, localStart, axes,
                visibleCoreRadius,
                providedCoreColor ? hotCoreColor : profile.coreColor(),
                Math.round(style.coreAlpha() * opacity)
        );
    }

    /**
     * Subtle sinusoidal pulse scale with a period of
     * {@link #SUBTLE_PULSE_PERIOD_TICKS} ticks.
     */
    public static float subtlePulseScale(double visualTime) {
        // One full sine period every SUBTLE_PULSE_PERIOD_TICKS units of visualTime.
        double phase = visualTime * Math.PI * 2.0d / SUBTLE_PULSE_PERIOD_TICKS;
        return 1.0f + SUBTLE_PULSE_AMPLITUDE * (float) Math.sin(phase);
    }

    /** Smoothstep of the fraction clamped to [0, 1]. */
    public static float easedFraction(float fraction) {
        float x = Math.max(0.0f, Math.min(1.0f, fraction));
        // Example: 0.25 maps to 0.0625 * 2.5 = 0.15625, and 0.5 stays 0.5. Inputs below 0 give 0
        // and inputs above 1 give 1.
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Four-sided overload, used for the body, transition and core layers of the prism stack.
     */
    private static void drawStraightPrism(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            BeamAxes axes,
            float radius,
            int color,
            int alpha
    ) {
        drawStraightPrism(
                positionMatrix, consumer, localStart, axes,
                radius, color, alpha, 4
        );
    }

    /**
     * Draws one straight prism: a quad per side from the start ring to the end ring, then a fan
     * cap at each end. Unlike drawTube it is a single segment, with no taper and no fade.
     */
    private static void drawStraightPrism(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            BeamAxes axes,
            float radius,
            int color,
            int alpha,
            int cylinderSides
    ) {
        // A null consumer, non-positive radius or zero alpha returns at once, so callers can pass
        // optional consumers straight through.
        if (consumer == null || radius <= 0.0f || alpha <= 0) {
            return;
        }
        // Fewer than four sides is raised to four, so a cap always has enough points.
        int sides = Math.max(4, cylinderSides);
        RingSample[] ring = RING_SAMPLES.computeIfAbsent(
                sides, EnergyBeamRenderer::createRingSamples
        );
        // The end point is rebuilt as unit direction times length, which equals the original end
        // up to rounding.
        class_243 localEnd = localStart.method_1019(axes.direction().method_1021(axes.length()));
        // Both ends use the same radius, so the two offset arrays hold equal vectors.
        class_243[] startOffsets = offsets(ring, axes.firstAxis(), axes.secondAxis(), radius);
        class_243[] endOffsets = offsets(ring, axes.firstAxis(), axes.secondAxis(), radius);
        for (int side = 0; side < sides; side++) {
            // The last side wraps back to the first ring point, closing the ring.
            int nextSide = (side + 1) % sides;
            // The cached face shade is compressed into 90–100 percent. Cached shades lie between
            // 0.84 and 1.0, so this gives 0.984 to 1.0, a faint facet contrast.
            float shade = 0.90f + ring[side].shade() * 0.10f;
            int sideColor = rgb(
                    Math.round(red(color) * shade),
                    Math.round(green(color) * shade),
                    Math.round(blue(color) * shade)
            );
            // Each side emits start-current, start-next, end-next, end-current, walking round the
            // face in one consistent order.
            vertex(
                    positionMatrix, consumer,
                    localStart.method_1019(startOffsets[side]),
                    red(sideColor), green(sideColor), blue(sideColor), alpha
            );
            vertex(
                    positionMatrix, consumer,
                    localStart.method_1019(startOffsets[nextSide]),
                    red(sideColor), green(sideColor), blue(sideColor), alpha
            );
            vertex(
                    positionMatrix, consumer,
                    localEnd.method_1019(endOffsets[nextSide]),
                    red(sideColor), green(sideColor), blue(sideColor), alpha
            );
            vertex(
                    positionMatrix, consumer,
                    localEnd.method_1019(endOffsets[side]),
                    red(sideColor), green(sideColor), blue(sideColor), alpha
            );
        }
        // Caps use the unshaded colour and the same alpha as the sides.
        drawCap(positionMatrix, consumer, localStart, startOffsets, color, alpha);
        drawCap(positionMatrix, consumer, localEnd, endOffsets, color, alpha);
    }

    /**
     * Fills a disc around center as a fan of four-vertex groups: center, point i, point i+1,
     * center. Repeating the center turns each group into a triangle while keeping the same
     * four-vertex grouping as every other face.
     */
    private static void drawCap(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 center,
            class_243[] offsets,
            int color,
            int alpha
    ) {
        // Fewer than three points cannot enclose an area, so such a cap is skipped.
        if (consumer == null || offsets == null || offsets.length < 3 || alpha <= 0) {
            return;
        }
        for (int side = 0; side < offsets.length; side++) {
            // Wraps to the first point to close the fan.
            int next = (side + 1) % offsets.length;
            vertex(
                    positionMatrix, consumer, center,
                    red(color), green(color), blue(color), alpha
            );
            vertex(
                    positionMatrix, consumer, center.method_1019(offsets[side]),
                    red(color), green(color), blue(color), alpha
            );
            vertex(
                    positionMatrix, consumer, center.method_1019(offsets[next]),
                    red(color), green(color), blue(color), alpha
            );
            vertex(
                    positionMatrix, consumer, center,
                    red(color), green(color), blue(color), alpha
            );
        }
    }

    /**
     * Style-only overload: no dark-core consumer and the white core profile.
     */
    public static void drawWorldBeam(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamRenderStyle style
    ) {
        drawWorldBeam(
                positionMatrix, consumer, null, cameraPosition, start, end,
                coreColor, outerRadius, innerRadius,
                BeamCoreProfile.WHITE_CORE, style
        );
    }

    /**
     * Profile overload using the standard style.
     */
    public static void drawWorldBeam(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile
    ) {
        drawWorldBeam(
                positionMatrix, energyConsumer, darkCoreConsumer,
                cameraPosition, start, end, coreColor,
                outerRadius, innerRadius, coreProfile, BeamRenderStyle.STANDARD
        );
    }

    /**
     * Main world-space overload. Its only work before drawCameraSpaceBeam is subtracting the
     * camera position from both ends.
     */
    public static void drawWorldBeam(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style
    ) {
        drawCameraSpaceBeam(
                positionMatrix, energyConsumer, darkCoreConsumer,
                start.method_1020(cameraPosition), end.method_1020(cameraPosition),
                coreColor, outerRadius, innerRadius, coreProfile, style
        );
    }

    /**
     * World-space entry for the five-shell layered look. style must be non-null here, because the
     * layered routine reads its side counts and alphas directly.
     */
    public static void drawWorldLayeredGraniteBeam(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style
    ) {
        drawLayeredGraniteCameraSpaceBeam(
                positionMatrix, energyConsumer, darkCoreConsumer,
                start.method_1020(cameraPosition), end.method_1020(cameraPosition),
                coreColor, outerRadius, innerRadius, coreProfile, style
        );
    }

    /**
     * Animated counterpart of the layered entry. animationTime drives every shell's pulse and
     * spin, so passing the same time on each frame holds the beam still.
     */
    public static void drawWorldAnimatedLayeredGraniteBeam(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style,
            double animationTime
    ) {
        drawAnimatedLayeredGraniteCameraSpaceBeam(
                positionMatrix, energyConsumer, darkCoreConsumer,
                start.method_1020(cameraPosition), end.method_1020(cameraPosition),
                coreColor, outerRadius, innerRadius, coreProfile, style,
                animationTime
        );
    }

    /** Travelling flow wave in [0, 1] at the given distance along the beam. */
    public static float graniteFlowPulse(double animationTime, double distance) {
        // Phase rises with distance and falls with time, so crests move toward larger distances.
        // At time 0 the pulse is 0.5 at distance 0 and peaks at 1 near distance π / (2 * 0.58) ≈
        // 2.71.
        double phase = distance * GRANITE_FLOW_SPATIAL_FREQUENCY
                - animationTime * GRANITE_FLOW_TEMPORAL_SPEED;
        // Remaps the sine from [-1, 1] to [0, 1].
        return 0.5f + 0.5f * (float) Math.sin(phase);
    }

    /**
     * Semi-transparent Granite-energy shell around the beam. Each lane is
     * split into bands with empty gaps between them; the band presence is a
     * soft gate driven by two waves travelling along the beam.
     */
    public static void drawWorldGappedGraniteShell(
            Matrix4f positionMatrix,
            class_4588 shellConsumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end,
            int coreColor,
            float outerRadius,
            BeamRenderStyle style,
            double animationTime
    ) {
        // Converts to camera space and builds axes without a preferred axis, so the lanes are laid
        // out around the camera-facing cross-section.
        class_243 localStart = start.method_1020(cameraPosition);
        class_243 localEnd = end.method_1020(cameraPosition);
        BeamAxes axes = beamAxes(localStart, localEnd);
        // A degenerate beam or non-positive radius draws nothing.
        if (axes == null || outerRadius <= 0.0f) {
            return;
        }
        // A null style falls back to GRANITE_CHARGED_TAPER, unlike the layered entries.
        BeamRenderStyle effectiveStyle = style == null
                ? BeamRenderStyle.GRANITE_CHARGED_TAPER : style;
        drawGappedGraniteShell(
                positionMatrix, shellConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(),
                coreColor, outerRadius, effectiveStyle, animationTime
        );
    }

    /**
     * Draws four nested standard-style tubes in fixed colours and alphas, independent of any core
     * colour or profile.
     */
    public static void drawWorldBloodBeam(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end,
            float radius
    ) {
        class_243 localStart = start.method_1020(cameraPosition);
        class_243 localEnd = end.method_1020(cameraPosition);
        BeamAxes axes = beamAxes(localStart, localEnd);
        if (axes == null || radius <= 0.0f) {
            return;
        }
        BeamRenderStyle effectiveStyle = BeamRenderStyle.STANDARD;
        // Outer aura at 1.22 times the radius with alpha 54, fading in over the taper. The three
        // inner tubes keep their full alpha along the whole length.
        drawTube(
                positionMatrix, consumer, localStart, axes.direction(), axes.length(),
                axes.firstAxis(), axes.secondAxis(), radius * 1.22f,
                effectiveStyle.auraSides(), 0x240006, 54, effectiveStyle, true
        );
        // Body at the given radius with alpha 210.
        drawTube(
                positionMatrix, consumer, localStart, axes.direction(), axes.length(),
                axes.firstAxis(), axes.secondAxis(), radius,
                effectiveStyle.outerSides(), 0x4A000C, 210, effectiveStyle
        );
        // Inner transition at 70 percent with alpha 228. The innermost tube, at 34 percent, has
        // alpha 236, so opacity rises toward the centre.
        drawTube(
                positionMatrix, consumer, localStart, axes.direction(), axes.length(),
                axes.firstAxis(), axes.secondAxis(), radius * 0.70f,
                effectiveStyle.innerTransitionSides(), 0x730013, 228, effectiveStyle
        );
        drawTube(
                positionMatrix, consumer, localStart, axes.direction(), axes.length(),
                axes.firstAxis(), axes.secondAxis(), radius * 0.34f,
                effectiveStyle.coreSides(), 0xA81529, 236, effectiveStyle
        );
    }

    /**
     * Camera-space entries take points already relative to the camera. This one uses the white
     * core, no dark-core consumer and the standard style.
     */
    public static void drawCameraSpaceBeam(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            class_243 localEnd,
            int coreColor,
            float outerRadius,
            float innerRadius
    ) {
        drawCameraSpaceBeam(
                positionMatrix, consumer, null, localStart, localEnd,
                coreColor, outerRadius, innerRadius,
                BeamCoreProfile.WHITE_CORE, BeamRenderStyle.STANDARD
        );
    }

    /**
     * Style overload with the white core and no dark-core consumer.
     */
    public static void drawCameraSpaceBeam(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            class_243 localEnd,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamRenderStyle style
    ) {
        drawCameraSpaceBeam(
                positionMatrix, consumer, null, localStart, localEnd,
                coreColor, outerRadius, innerRadius,
                BeamCoreProfile.WHITE_CORE, style
        );
    }

    /**
     * Profile overload using the standard style.
     */
    public static void drawCameraSpaceBeam(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 localStart,
            class_243 localEnd,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile
    ) {
        drawCameraSpaceBeam(
                positionMatrix, energyConsumer, darkCoreConsumer,
                localStart, localEnd, coreColor, outerRadius, innerRadius,
                coreProfile, BeamRenderStyle.STANDARD
        );
    }

    /**
     * Builds the cross-section frame inline, by the same rules beamAxes uses without a preferred
     * axis, then hands it to drawSimpleMaterial.
     */
    public static void drawCameraSpaceBeam(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 localStart,
            class_243 localEnd,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style
    ) {
        class_243 beam = localEnd.method_1020(localStart);
        double length = beam.method_1033();
        // Endpoints closer than EPSILON, or a non-positive outer radius, draw nothing.
        if (length < EPSILON || outerRadius <= 0.0f) {
            return;
        }

        // Dividing by the length gives a unit direction; the check above guarantees the length
        // exceeds EPSILON.
        class_243 direction = beam.method_1021(1.0d / length);
        class_243 average = localStart.method_1019(localEnd).method_1021(0.5d);
        // With the camera at the origin, the negated midpoint points from the beam toward the
        // viewer.
        class_243 view = average.method_22882();
        // Crossing the beam with the view gives an axis perpendicular to both, so the first axis
        // runs across the screen and the tube shows its full width.
        class_243 firstAxis = direction.method_1036(view);
        // When the beam points almost straight at the camera the cross product vanishes. World up
        // is used instead, or the x axis when the beam itself is within about 18 degrees of
        // vertical (vertical component 0.95 or more).
        if (firstAxis.method_1027() < EPSILON) {
            class_243 fallback = Math.abs(direction.field_1351) < 0.95d
                    ? new class_243(0.0d, 1.0d, 0.0d)
                    : new class_243(1.0d, 0.0d, 0.0d);
            firstAxis = direction.method_1036(fallback);
        }
        // If the fallback also vanishes, the x axis is taken as is; otherwise the axis is
        // normalised.
        if (firstAxis.method_1027() < EPSILON) {
            firstAxis = new class_243(1.0d, 0.0d, 0.0d);
        } else {
            firstAxis = firstAxis.method_1029();
        }
        // Crossing the direction with firstAxis completes the frame, so firstAxis × secondAxis
        // points along the beam and both axes are unit and perpendicular to it.
        class_243 secondAxis = direction.method_1036(firstAxis).method_1029();
        int red = (coreColor >> 16) & 0xFF;
        int green = (coreColor >> 8) & 0xFF;
        int blue = coreColor & 0xFF;

        drawSimpleMaterial(
                positionMatrix, energyConsumer, darkCoreConsumer, localStart,
                direction, length, firstAxis, secondAxis, coreColor,
                outerRadius, innerRadius, coreProfile, style
        );
    }

    /**
     * Draws five nested tubes, from a 1.10x aura down to a shell hugging the core, then the core
     * itself. The outer body and the innermost shell leave out their camera-facing faces so the
     * layers inside stay visible.
     */
    private static void drawLayeredGraniteCameraSpaceBeam(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 localStart,
            class_243 localEnd,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style
    ) {
        BeamAxes axes = beamAxes(localStart, localEnd);
        if (axes == null || outerRadius <= 0.0f) {
            return;
        }
        BeamCoreProfile effectiveCoreProfile = coreProfile == null
                ? BeamCoreProfile.WHITE_CORE : coreProfile;
        // The core radius is held between 40 and 48 percent of the outer radius. For outer 1.0,
        // inner 0.2 gives 0.40, inner 0.45 stays 0.45, and inner 0.9 gives 0.48.
        float visibleCoreRadius = visibleCoreRadius(innerRadius, outerRadius);
        // Aura at 1.10 times the radius, in the colour darkened to 58 percent, fading in with the
        // taper.
        drawTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(),
                outerRadius * 1.10f, style.auraSides(), darken(coreColor, 0.58f),
                style.auraAlpha(), style, true
        );
        drawTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(), outerRadius,
                style.outerSides(), coreColor, style.outerAlpha(), style, false, true
        );
        // Two transition shells at 88 and 76 percent, lifted 12 and 24 percent toward full
        // brightness, so colour brightens toward the centre.
        drawTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(), outerRadius * 0.88f,
                style.outerTransitionSides(), brightenPreservingSaturation(coreColor, 0.12f),
                style.outerTransitionAlpha(), style, true
        );
        drawTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(), outerRadius * 0.76f,
                style.innerTransitionSides(), brightenPreservingSaturation(coreColor, 0.24f),
                style.innerTransitionAlpha(), style, true
        );
        // The innermost shell hugs the core. With the core at 0.40 of the outer radius, 1.32 *
        // 0.40 = 0.528 beats 0.52. Its alpha is fixed at 176 whatever the style.
        drawTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(),
                Math.max(visibleCoreRadius * 1.32f, outerRadius * 0.52f),
                style.innerTransitionSides(), coreColor, 176, style, true, true
        );
        // The core is drawn last, after all shells.
        drawVisibleCore(
                positionMatrix, energyConsumer, darkCoreConsumer, localStart,
                axes.direction(), axes.length(), axes.firstAxis(), axes.secondAxis(),
                outerRadius, visibleCoreRadius, effectiveCoreProfile, style
        );
    }

    /**
     * Animated variant of the layered Granite beam. Every shell follows the
     * shared flow field, pulsing in radius, shade and alpha with its own
     * amplitudes while its ring rotates along the beam.
     */
    private static void drawAnimatedLayeredGraniteCameraSpaceBeam(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 localStart,
            class_243 localEnd,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style,
            double animationTime
    ) {
        // Uses the camera-facing frame; a degenerate beam or non-positive radius draws nothing.
        BeamAxes axes = beamAxes(localStart, localEnd);
        if (axes == null || outerRadius <= 0.0f) {
            return;
        }
        BeamCoreProfile effectiveCoreProfile = coreProfile == null
                ? BeamCoreProfile.WHITE_CORE : coreProfile;
        float visibleCoreRadius = visibleCoreRadius(innerRadius, outerRadius);
        // The three trailing numbers are the radial, shade and alpha amplitudes. The aura swells
        // by up to 5.5 percent and can lose up to 30 percent of its alpha in a flow trough. Inner
        // shells move less; the innermost varies only 10 percent in shade and alpha.
        drawAnimatedTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(),
                outerRadius * 1.10f, style.auraSides(),
                darken(coreColor, 0.58f), style.auraAlpha(), style, true,
                animationTime, 0.055f, 0.18f, 0.30f
        );
        // drawAnimatedTube draws no end caps and cuts out no faces, so every animated shell is
        // open at its ends and fully closed around its sides.
        drawAnimatedTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(), outerRadius,
                style.outerSides(), coreColor, style.outerAlpha(), style, false,
                animationTime, 0.045f, 0.20f, 0.22f
        );
        drawAnimatedTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(),
                outerRadius * 0.88f, style.outerTransitionSides(),
                brightenPreservingSaturation(coreColor, 0.12f),
                style.outerTransitionAlpha(), style, true,
                animationTime, 0.055f, 0.18f, 0.18f
        );
        drawAnimatedTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(),
                outerRadius * 0.76f, style.innerTransitionSides(),
                brightenPreservingSaturation(coreColor, 0.24f),
                style.innerTransitionAlpha(), style, true,
                animationTime, 0.070f, 0.16f, 0.14f
        );
        drawAnimatedTube(
                positionMatrix, energyConsumer, localStart, axes.direction(),
                axes.length(), axes.firstAxis(), axes.secondAxis(),
                Math.max(visibleCoreRadius * 1.32f, outerRadius * 0.52f),
                style.innerTransitionSides(), coreColor, 176, style, true,
                animationTime, 0.060f, 0.10f, 0.10f
        );
        // The core uses the same static tube as the unanimated beam, so it neither pulses nor
        // rotates.
        drawVisibleCore(
                positionMatrix, energyConsumer, darkCoreConsumer, localStart,
                axes.direction(), axes.length(), axes.firstAxis(), axes.secondAxis(),
                outerRadius, visibleCoreRadius, effectiveCoreProfile, style
        );
    }

    /**
     * Twist grows with distance and the whole pattern spins with time. At distance 10 and time 0
     * the ring is turned 1.2 radians.
     */
    private static double graniteFlowRotation(double animationTime, double distance) {
        return distance * GRANITE_FLOW_TWIST_PER_BLOCK
                - animationTime * GRANITE_FLOW_ROTATION_SPEED;
    }

    /**
     * Draws GRANITE_SHELL_LANES flat strips spaced evenly around the beam, each cut into segments
     * whose width, alpha and shade follow the presence gate. Segments where the gate is closed at
     * both ends are skipped, which leaves the gaps.
     */
    private static void drawGappedGraniteShell(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            class_243 direction,
            double length,
            class_243 firstAxis,
            class_243 secondAxis,
            int coreColor,
            float outerRadius,
            BeamRenderStyle style,
            double animationTime
    ) {
        // The segment budget is the smaller of 96 and the style maximum, and at least 1.
        int maxSegments = Math.max(1, Math.min(
                GRANITE_SHELL_MAX_SEGMENTS, style.maximumSegments()
        ));
        // Segments are at least 0.55 blocks long. When the beam would need more than the budget,
        // they are stretched to length / maxSegments; with a budget of 96 and length 0.55, that
        // happens past 52.8 blocks.
        double shellSegmentLength = Math.max(
                0.55d, style.segmentLength()
        );
        if (length > shellSegmentLength * maxSegments) {
            shellSegmentLength = length / maxSegments;
        }
        // At least one segment even for a tiny beam; the last segment is clipped to the beam end
        // below.
        int segmentCount = Math.max(
                1, (int) Math.ceil(length / shellSegmentLength)
        );
        // Six lanes are π/3 radians apart.
        double laneStep = (Math.PI * 2.0d) / GRANITE_SHELL_LANES;

        for (int lane = 0; lane < GRANITE_SHELL_LANES; lane++) {
            double phase = laneStep * lane;
            // radial points from the axis to the lane's centre line, and tangent runs across the
            // strip. Both are unit length because the two axes are unit and perpendicular.
            class_243 radial = firstAxis.method_1021(Math.cos(phase))
                    .method_1019(secondAxis.method_1021(Math.sin(phase)));
            class_243 tangent = firstAxis.method_1021(-Math.sin(phase))
                    .method_1019(secondAxis.method_1021(Math.cos(phase)));
            // Half-widths cycle by lane: lanes 0 and 3 use 14 percent of the outer radius, lanes 1
            // and 4 use 17, and lanes 2 and 5 use 20.
            float segmentNearHalfWidth = outerRadius
                    * (0.14f + 0.03f * (lane % 3));
            // Lane shade lies between 0.82 and 1.0. Lanes 0 and 5 get about 0.988, and lanes 2 and
            // 3 about 0.832.
            float orientationShade = 0.82f
                    + 0.18f * (float) ((Math.cos(phase + laneStep * 0.5d) + 1.0d) * 0.5d);

            for (int segment = 0; segment < segmentCount; segment++) {
                double startDistance = shellSegmentLength * segment;
                double endDistance = Math.min(
                        length, shellSegmentLength * (segment + 1)
                );
                float startPresence = graniteShellPresence(
                        animationTime, startDistance, phase
                );
                float endPresence = graniteShellPresence(
                        animationTime, endDistance, phase
                );
                // Presence of at most 0.001 at both ends means this segment is a gap.
                if (startPresence <= 0.001f && endPresence <= 0.001f) {
                    continue;
                }
                float startTaper = radiusScale(style, startDistance);
                float endTaper = radiusScale(style, endDistance);
                // The strip radius follows the style taper and a 1.04–1.10 wobble, so once the
                // taper ends the strips float just outside outerRadius.
                float startRadius = outerRadius * startTaper
                        * graniteShellRadiusScale(animationTime, startDistance, phase);
                float endRadius = outerRadius * endTaper
                        * graniteShellRadiusScale(animationTime, endDistance, phase);
                // Width shrinks with presence, so a band narrows as the gate closes; at presence 0
                // its edge collapses onto the centre line.
                float startHalfWidth = segmentNearHalfWidth * startTaper
                        * graniteShellWidthScale(animationTime, startDistance, phase, startPresence);
                float endHalfWidth = segmentNearHalfWidth * endTaper
                        * graniteShellWidthScale(animationTime, endDistance, phase, endPresence);

                // Points on the beam axis, then pushed out along the lane's radial direction.
                class_243 startPoint = localStart.method_1019(direction.method_1021(startDistance));
                class_243 endPoint = localStart.method_1019(direction.method_1021(endDistance));
                class_243 startCenter = startPoint.method_1019(radial.method_1021(startRadius));
                class_243 endCenter = endPoint.method_1019(radial.method_1021(endRadius));
                class_243 startTangent = tangent.method_1021(startHalfWidth);
                class_243 endTangent = tangent.method_1021(endHalfWidth);
                class_243 startLeft = startCenter.method_1020(startTangent);
                class_243 startRight = startCenter.method_1019(startTangent);
                class_243 endLeft = endCenter.method_1020(endTangent);
                class_243 endRight = endCenter.method_1019(endTangent);
                // Alpha and shade are set per end, so a band fades across any segment where the
                // gate opens or closes.
                int startAlpha = graniteShellAlpha(startPresence);
                int endAlpha = graniteShellAlpha(endPresence);
                // Low presence dims a strip by at most 16 percent on top of the lane shade; the
                // min(255) calls below keep channels in range.
                float startShade = orientationShade * (0.84f + 0.16f * startPresence);
                float endShade = orientationShade * (0.84f + 0.16f * endPresence);
                int startColor = rgb(
                        Math.min(255, Math.round(red(coreColor) * startShade)),
                        Math.min(255, Math.round(green(coreColor) * startShade)),
                        Math.min(255, Math.round(blue(coreColor) * startShade))
                );
                int endColor = rgb(
                        Math.min(255, Math.round(red(coreColor) * endShade)),
                        Math.min(255, Math.round(green(coreColor) * endShade)),
                        Math.min(255, Math.round(blue(coreColor) * endShade))
                );
                // The quad is emitted twice, the second time in reverse order. Each strip thus has
                // a face in both winding orders and shows from either side when back faces are
                // culled.
                vertex(positionMatrix, consumer, startLeft, red(startColor), green(startColor), blue(startColor), startAlpha);
                vertex(positionMatrix, consumer, startRight, red(startColor), green(startColor), blue(startColor), startAlpha);
                vertex(positionMatrix, consumer, endRight, red(endColor), green(endColor), blue(endColor), endAlpha);
                vertex(positionMatrix, consumer, endLeft, red(endColor), green(endColor), blue(endColor), endAlpha);
                vertex(positionMatrix, consumer, endLeft, red(endColor), green(endColor), blue(endColor), endAlpha);
                vertex(positionMatrix, consumer, endRight, red(endColor), green(endColor), blue(endColor), endAlpha);
                vertex(positionMatrix, consumer, startRight, red(startColor), green(startColor), blue(startColor), startAlpha);
                vertex(positionMatrix, consumer, startLeft, red(startColor), green(startColor), blue(startColor), startAlpha);
            }
        }
    }

    /**
     * Gate built from two travelling waves offset by lane phase; raw mixes them 72:28 into [0, 1].
     * smoothstep maps raw at or below 0.34 to 0 (a gap), at or above 0.60 to 1 (a full band), and
     * blends in between. Example: raw 0.47 gives x = 0.5 and presence 0.5.
     */
    private static float graniteShellPresence(
            double animationTime,
            double distance,
            double lanePhase
    ) {
        double travelDistance = distance - animationTime * GRANITE_SHELL_FLOW_SPEED;
        double primaryWave = Math.sin(
                travelDistance * GRANITE_SHELL_PRIMARY_FREQUENCY + lanePhase
        );
        double secondaryWave = Math.sin(
                travelDistance * GRANITE_SHELL_SECONDARY_FREQUENCY + lanePhase * 1.7d + 0.8d
        );
        float raw = 0.5f + 0.5f * (float) (primaryWave * 0.72d + secondaryWave * 0.28d);
        return smoothstep(0.34f, 0.60f, raw);
    }

    /**
     * Radius multiplier stays within 1.04 to 1.10 and drifts with the same travel distance as the
     * gate.
     */
    private static float graniteShellRadiusScale(
            double animationTime,
            double distance,
            double lanePhase
    ) {
        double travelDistance = distance - animationTime * GRANITE_SHELL_FLOW_SPEED;
        return 1.07f + 0.03f * (float) Math.sin(travelDistance * 0.44d + lanePhase * 0.7d);
    }

    /**
     * Irregularity varies between 0.72 and 1.0. For presence p the width factor is p(0.58 + 0.42p)
     * times that: 1 at p = 1 with no dip, and about 0.395 at p = 0.5.
     */
    private static float graniteShellWidthScale(
            double animationTime,
            double distance,
            double lanePhase,
            float presence
    ) {
        double travelDistance = distance - animationTime * GRANITE_SHELL_FLOW_SPEED;
        float irregularity = 0.86f + 0.14f * (float) Math.sin(travelDistance * 0.52d + lanePhase * 1.3d);
        return presence * (0.58f + 0.42f * presence) * irregularity;
    }

    /**
     * Alpha curves with presence: 132 at 1, round(132 * 0.5 * 0.71) = 47 at 0.5, and 0 at 0.
     */
    private static int graniteShellAlpha(float presence) {
        return Math.round(GRANITE_SHELL_ALPHA * presence * (0.42f + 0.58f * presence));
    }

    /**
     * Hermite step: 0 at or below edge0, 1 at or above edge1. edge0 and edge1 must differ, or the
     * division has no finite result.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float x = Math.max(0.0f, Math.min(
                1.0f, (value - edge0) / (edge1 - edge0)
        ));
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Plain look: a coloured body, one inner wall and the core. Both tubes leave out their
     * camera-facing faces, so the viewer sees through the body to the core.
     */
    private static void drawSimpleMaterial(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 localStart,
            class_243 direction,
            double length,
            class_243 firstAxis,
            class_243 secondAxis,
            int coreColor,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style
    ) {
        BeamCoreProfile effectiveCoreProfile = coreProfile == null
                ? BeamCoreProfile.WHITE_CORE : coreProfile;
        float visibleCoreRadius = visibleCoreRadius(innerRadius, outerRadius);
        /* One coloured body shell, one transparent wall around the core,
         * and the core itself. */
        drawTube(
                positionMatrix, energyConsumer, localStart, direction, length,
                firstAxis, secondAxis, outerRadius, style.outerSides(),
                coreColor, style.outerAlpha(), style, false, true
        );
        // The inner wall is at least 58 percent of the outer radius: a core of 0.40 gives
        // max(0.528, 0.58) = 0.58. Its alpha is fixed at 168.
        drawTube(
                positionMatrix, energyConsumer, localStart, direction, length,
                firstAxis, secondAxis,
                Math.max(visibleCoreRadius * 1.32f, outerRadius * 0.58f),
                style.innerTransitionSides(), coreColor, 168, style, false, true
        );
        drawVisibleCore(
                positionMatrix, energyConsumer, darkCoreConsumer, localStart,
                direction, length, firstAxis, secondAxis, outerRadius,
                visibleCoreRadius, effectiveCoreProfile, style
        );
    }

    /**
     * Draws the core with the profile colour and the style's core side count and alpha; callers
     * pass the clamped visible core radius as innerRadius.
     */
    private static void drawVisibleCore(
            Matrix4f positionMatrix,
            class_4588 energyConsumer,
            class_4588 darkCoreConsumer,
            class_243 localStart,
            class_243 direction,
            double length,
            class_243 firstAxis,
            class_243 secondAxis,
            float outerRadius,
            float innerRadius,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style
    ) {
        // The dark consumer is used only when the profile asks for it and one was supplied. A null
        // dark consumer falls back to the energy consumer, so the core is still drawn.
        if (coreProfile.requiresNormalAlphaCore() && darkCoreConsumer != null) {
            drawTube(
                    positionMatrix, darkCoreConsumer, localStart, direction, length,
                    firstAxis, secondAxis, innerRadius, style.coreSides(),
                    coreProfile.coreColor(), style.coreAlpha(), style
            );
        } else {
            // Every other case draws the core with the energy consumer.
            drawTube(
                    positionMatrix, energyConsumer, localStart, direction, length,
                    firstAxis, secondAxis, innerRadius, style.coreSides(),
                    coreProfile.coreColor(), style.coreAlpha(), style
            );
        }
    }

    /**
     * Camera-facing frame with no preferred axis.
     */
    private static BeamAxes beamAxes(class_243 localStart, class_243 localEnd) {
        return beamAxes(localStart, localEnd, null);
    }

    /**
     * Returns null for a beam shorter than EPSILON. Otherwise it returns a unit direction and two
     * unit axes across it, with firstAxis × secondAxis pointing along the beam. The cross-section
     * either holds a supplied orientation or turns to face the camera.
     */
    private static BeamAxes beamAxes(
            class_243 localStart,
            class_243 localEnd,
            class_243 preferredAxisTowardCamera
    ) {
        class_243 beam = localEnd.method_1020(localStart);
        double length = beam.method_1033();
        if (length < EPSILON) {
            return null;
        }
        class_243 direction = beam.method_1021(1.0d / length);
        // A preferred axis shorter than about 0.001 is ignored.
        if (preferredAxisTowardCamera != null
                && preferredAxisTowardCamera.method_1027() >= EPSILON) {
            /* Use the supplied axis with its component along the beam
             * removed, so the cross-section keeps a stable orientation. */
            class_243 stableAxis = preferredAxisTowardCamera.method_1020(
                    direction.method_1021(preferredAxisTowardCamera.method_1026(direction))
            );
            // An axis parallel to the beam leaves almost nothing after projection, so it falls
            // through to the camera-facing frame.
            if (stableAxis.method_1027() >= EPSILON) {
                stableAxis = stableAxis.method_1029();
                return new BeamAxes(
                        direction, length, stableAxis,
                        direction.method_1036(stableAxis).method_1029()
                );
            }
        }
        // From here the rules match drawCameraSpaceBeam: cross with the direction toward the
        // camera, then fall back to world up or the x axis.
        class_243 average = localStart.method_1019(localEnd).method_1021(0.5d);
        class_243 view = average.method_22882();
        class_243 firstAxis = direction.method_1036(view);
        if (firstAxis.method_1027() < EPSILON) {
            class_243 fallback = Math.abs(direction.field_1351) < 0.95d
                    ? new class_243(0.0d, 1.0d, 0.0d)
                    : new class_243(1.0d, 0.0d, 0.0d);
            firstAxis = direction.method_1036(fallback);
        }
        if (firstAxis.method_1027() < EPSILON) {
            firstAxis = new class_243(1.0d, 0.0d, 0.0d);
        } else {
            firstAxis = firstAxis.method_1029();
        }
        class_243 secondAxis = direction.method_1036(firstAxis).method_1029();
        return new BeamAxes(direction, length, firstAxis, secondAxis);
    }

    /**
     * Defaults: no taper fade, and every face is drawn.
     */
    private static void drawTube(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            class_243 direction,
            double length,
            class_243 firstAxis,
            class_243 secondAxis,
            float radius,
            int sides,
            int color,
            int alpha,
            BeamRenderStyle style
    ) {
        drawTube(
                positionMatrix, consumer, localStart, direction, length,
                firstAxis, secondAxis, radius, sides, color, alpha, style,
                false, false
        );
    }

    /**
     * Defaults only drawInteriorCore, to false.
     */
    private static void drawTube(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            class_243 direction,
            double length,
            class_243 firstAxis,
            class_243 secondAxis,
            float radius,
            int sides,
            int color,
            int alpha,
            BeamRenderStyle style,
            boolean fadeWithTaper
    ) {
        drawTube(
                positionMatrix, consumer, localStart, direction, length,
                firstAxis, secondAxis, radius, sides, color, alpha, style,
                fadeWithTaper, false
        );
    }

    /**
     * Draws a segmented tube. Each segment is a ring of quads whose radius follows radiusScale at
     * its two ends, and both ends of the tube are capped.
     */
    private static void drawTube(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            class_243 direction,
            double length,
            class_243 firstAxis,
            class_243 secondAxis,
            float radius,
            int sides,
            int color,
            int alpha,
            BeamRenderStyle style,
            boolean fadeWithTaper,
            boolean drawInteriorCore
    ) {
        /* Long beams use longer segments, so the segment count stays bounded
         * by the style's maximum. */
        double maximumDetailedLength =
                style.segmentLength() * style.maximumSegments();
        // Example for a style with segmentLength 0.5 and maximumSegments 40. A 10-block beam uses
        // 20 segments of 0.5; a 30-block beam exceeds 20 blocks and uses 40 segments of 0.75.
        double effectiveSegmentLength = length > maximumDetailedLength
                ? length / style.maximumSegments()
                : style.segmentLength();
        // ceil covers any remainder: 10.2 blocks at 0.5 gives 21 segments, the last running from
        // 10.0 to 10.2.
        int segments = Math.max(
                1,
                (int) Math.ceil(length / effectiveSegmentLength)
        );
        // Unlike drawStraightPrism, sides is not raised to a minimum here; with fewer than three,
        // drawCap skips the caps.
        RingSample[] ring = RING_SAMPLES.computeIfAbsent(
                sides, EnergyBeamRenderer::createRingSamples
        );
        for (int segment = 0; segment < segments; segment++) {
            double startDistance = effectiveSegmentLength * segment;
            double endDistance = Math.min(
                    length, effectiveSegmentLength * (segment + 1)
            );
            class_243 segmentStart = localStart.method_1019(direction.method_1021(startDistance));
            class_243 segmentEnd = localStart.method_1019(direction.method_1021(endDistance));
            float startRadius = radius * radiusScale(style, startDistance);
            float endRadius = radius * radiusScale(style, endDistance);
            // With fading, alpha is sampled at each segment's start. On a tapered style the first
            // segment has visibility 0 and is skipped entirely.
            int segmentAlpha = fadeWithTaper
                    ? Math.round(alpha * taperVisibility(style, startDistance))
                    : alpha;
            if (segmentAlpha <= 0) {
                continue;
            }
            // Ring offsets at both ends give each segment the slope of the taper.
            class_243[] startOffsets = offsets(ring, firstAxis, secondAxis, startRadius);
            class_243[] endOffsets = offsets(ring, firstAxis, secondAxis, endRadius);
            class_243 segmentCenter = segmentStart.method_1019(segmentEnd).method_1021(0.5d);
            // The negated segment centre, with its component along the beam removed, points from
            // the axis toward the camera within the cross-section plane.
            class_243 towardCamera = segmentCenter.method_22882();
            towardCamera = towardCamera.method_1020(
                    direction.method_1021(towardCamera.method_1026(direction))
            );
            // When the camera lies on the beam axis there is no camera side, and every face is
            // kept.
            boolean hasCameraSide = towardCamera.method_1027() >= EPSILON;
            if (hasCameraSide) {
                towardCamera = towardCamera.method_1029();
            }
            for (int side = 0; side < sides; side++) {
                class_243 firstStartOffset = startOffsets[side];
                class_243 secondStartOffset = startOffsets[(side + 1) % sides];
                class_243 firstEndOffset = endOffsets[side];
                class_243 secondEndOffset = endOffsets[(side + 1) % sides];
                // The cut-out applies only when drawInteriorCore is set. It skips faces whose
                // normal has a dot product above 0.35 with the camera direction, that is, faces
                // within about 69.5 degrees of it.
                if (drawInteriorCore && hasCameraSide) {
                    // The sum of a face's two start corners points to the middle of that face, so
                    // its normalised form serves as the face's outward normal.
                    class_243 faceDirection = firstStartOffset.method_1019(secondStartOffset);
                    if (faceDirection.method_1027() >= EPSILON) {
                        double facing = faceDirection.method_1029()
                                .method_1026(towardCamera);
                        /* Leave out the faces turned toward the camera so
                         * the core inside stays visible. */
                        if (facing > 0.35d) {
                            continue;
                        }
                    }
                }
                // Cached face shade between 0.84 and 1.0; the clamps keep each channel within
                // 0–255.
                float shade = ring[side].shade();
                int shadedRed = Math.min(255, Math.round(red(color) * shade));
                int shadedGreen = Math.min(255, Math.round(green(color) * shade));
                int shadedBlue = Math.min(255, Math.round(blue(color) * shade));
                vertex(
                        positionMatrix, consumer, segmentStart.method_1019(firstStartOffset),
                        shadedRed, shadedGreen, shadedBlue, segmentAlpha
                );
                vertex(
                        positionMatrix, consumer, segmentStart.method_1019(secondStartOffset),
                        shadedRed, shadedGreen, shadedBlue, segmentAlpha
                );
                vertex(
                        positionMatrix, consumer, segmentEnd.method_1019(secondEndOffset),
                        shadedRed, shadedGreen, shadedBlue, segmentAlpha
                );
                vertex(
                        positionMatrix, consumer, segmentEnd.method_1019(firstEndOffset),
                        shadedRed, shadedGreen, shadedBlue, segmentAlpha
                );
            }
        }
        // Caps are drawn outside the segment loop and are never cut out. With fading, each cap's
        // alpha uses the taper at its end: the start cap vanishes on a tapered style, and the end
        // cap is fully visible once the length passes the taper.
        class_243[] startOffsets = offsets(
                ring, firstAxis, secondAxis, radius * radiusScale(style, 0.0d)
        );
        class_243[] endOffsets = offsets(
                ring, firstAxis, secondAxis, radius * radiusScale(style, length)
        );
        int startAlpha = fadeWithTaper
                ? Math.round(alpha * taperVisibility(style, 0.0d)) : alpha;
        int endAlpha = fadeWithTaper
                ? Math.round(alpha * taperVisibility(style, length)) : alpha;
        drawCap(
                positionMatrix, consumer, localStart, startOffsets,
                color, startAlpha
        );
        // The end cap's centre is rebuilt from direction and length.
        drawCap(
                positionMatrix, consumer,
                localStart.method_1019(direction.method_1021(length)), endOffsets,
                color, endAlpha
        );
    }

    /**
     * Same segmentation as drawTube, but each segment's radius, rotation, alpha and shade follow
     * the flow field at its ends. It draws no end caps and never cuts out faces.
     */
    private static void drawAnimatedTube(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 localStart,
            class_243 direction,
            double length,
            class_243 firstAxis,
            class_243 secondAxis,
            float radius,
            int sides,
            int color,
            int alpha,
            BeamRenderStyle style,
            boolean fadeWithTaper,
            double animationTime,
            float radialAmplitude,
            float shadeAmplitude,
            float alphaAmplitude
    ) {
        double maximumDetailedLength =
                style.segmentLength() * style.maximumSegments();
        double effectiveSegmentLength = length > maximumDetailedLength
                ? length / style.maximumSegments()
                : style.segmentLength();
        int segments = Math.max(
                1, (int) Math.ceil(length / effectiveSegmentLength)
        );
        RingSample[] ring = RING_SAMPLES.computeIfAbsent(
                sides, EnergyBeamRenderer::createRingSamples
        );
        double angleStep = (Math.PI * 2.0d) / sides;
        for (int segment = 0; segment < segments; segment++) {
            double startDistance = effectiveSegmentLength * segment;
            double endDistance = Math.min(
                    length, effectiveSegmentLength * (segment + 1)
            );
            class_243 segmentStart = localStart.method_1019(
                    direction.method_1021(startDistance)
            );
            class_243 segmentEnd = localStart.method_1019(direction.method_1021(endDistance));
            float startFlow = graniteFlowPulse(animationTime, startDistance);
            float endFlow = graniteFlowPulse(animationTime, endDistance);
            // The segment's flow is the mean of its two ends and drives alpha and brightness;
            // radius and rotation use each end separately.
            float flow = (startFlow + endFlow) * 0.5f;
            // Flow is remapped to a pressure in [-1, 1], so the radius swings by ±radialAmplitude:
            // an amplitude of 0.055 gives 0.945 to 1.055 times.
            float startPressure = startFlow * 2.0f - 1.0f;
            float endPressure = endFlow * 2.0f - 1.0f;
            float startRadius = radius * radiusScale(style, startDistance)
                    * (1.0f + radialAmplitude * startPressure);
            float endRadius = radius * radiusScale(style, endDistance)
                    * (1.0f + radialAmplitude * endPressure);
            double startRotation = graniteFlowRotation(
                    animationTime, startDistance
            );
            double endRotation = graniteFlowRotation(
                    animationTime, endDistance
            );
            // The mid-segment rotation lets face shading follow the spinning ring.
            double midRotation = (startRotation + endRotation) * 0.5d;
            int segmentAlpha = fadeWithTaper
                    ? Math.round(alpha * taperVisibility(style, startDistance))
                    : alpha;
            // Alpha dips in flow troughs. With amplitude 0.30 it is kept at 70 percent where flow
            // is 0 and untouched where flow is 1; alpha 160 at flow 0.5 becomes round(160 * 0.85)
            // = 136.
            segmentAlpha = Math.round(
                    segmentAlpha * (1.0f - alphaAmplitude * (1.0f - flow))
            );
            if (segmentAlpha <= 0) {
                continue;
            }
            // Each end ring is rotated by its own angle, so a segment twists slightly between its
            // ends.
            class_243[] startOffsets = animatedOffsets(
                    ring, firstAxis, secondAxis, startRadius, startRotation
            );
            class_243[] endOffsets = animatedOffsets(
                    ring, firstAxis, secondAxis, endRadius, endRotation
            );
            // Brightness follows the same trough rule as alpha, using shadeAmplitude.
            float brightness = 1.0f - shadeAmplitude * (1.0f - flow);
            for (int side = 0; side < sides; side++) {
                class_243 firstStartOffset = startOffsets[side];
                class_243 secondStartOffset = startOffsets[(side + 1) % sides];
                class_243 firstEndOffset = endOffsets[side];
                class_243 secondEndOffset = endOffsets[(side + 1) % sides];
                // Face shade comes from the rotated face angle rather than the cached ring shade,
                // so the light band turns with the ring. The 0.84–1.0 range matches
                // createRingSamples.
                double sideAngle = angleStep * (side + 0.5d) + midRotation;
                float faceCurrent = 0.84f
                        + 0.16f * (float) ((Math.cos(sideAngle) + 1.0d) * 0.5d);
                float shade = faceCurrent * brightness;
                int shadedRed = Math.min(
                        255, Math.round(red(color) * shade)
                );
                int shadedGreen = Math.min(
                        255, Math.round(green(color) * shade)
                );
                int shadedBlue = Math.min(
                        255, Math.round(blue(color) * shade)
                );
                vertex(positionMatrix, consumer, segmentStart.method_1019(firstStartOffset),
                        shadedRed, shadedGreen, shadedBlue, segmentAlpha);
                vertex(positionMatrix, consumer, segmentStart.method_1019(secondStartOffset),
                        shadedRed, shadedGreen, shadedBlue, segmentAlpha);
                vertex(positionMatrix, consumer, segmentEnd.method_1019(secondEndOffset),
                        shadedRed, shadedGreen, shadedBlue, segmentAlpha);
                vertex(positionMatrix, consumer, segmentEnd.method_1019(firstEndOffset),
                        shadedRed, shadedGreen, shadedBlue, segmentAlpha);
            }
        }
    }

    /**
     * Returns the style's start fraction at distance 0, rising to 1 at taperLength. With no taper
     * length, or a start scale of 1 or more, it returns full radius everywhere. Example with start
     * 0.3, taper 2 and distance 1: LINEAR gives 0.65, EASE_OUT 0.825, SMOOTH 0.65.
     */
    private static float radiusScale(BeamRenderStyle style, double distance) {
        if (style.taperLength() <= EPSILON || style.startRadiusScale() >= 1.0f) {
            return 1.0f;
        }
        float progress = (float) Math.max(
                0.0d, Math.min(1.0d,
                        distance / style.taperLength())
        );
        float curved = switch (style.taperCurve()) {
            case LINEAR -> progress;
            case EASE_OUT -> progress * (2.0f - progress);
            case SMOOTH -> progress * progress * (3.0f - 2.0f * progress);
            // Any other curve value is treated as linear.
            default -> progress;
        };
        return style.startRadiusScale()
                + (1.0f - style.startRadiusScale()) * curved;
    }

    /** Smoothstep visibility over the style's taper length. */
    private static float taperVisibility(BeamRenderStyle style, double distance) {
        // With no taper length the whole beam is fully visible.
        if (style.taperLength() <= EPSILON) {
            return 1.0f;
        }
        float progress = (float) Math.max(
                0.0d,
                Math.min(1.0d, distance / style.taperLength())
        );
        // Example: taper length 2 at distance 0.5 gives progress 0.25 and visibility 0.15625; at
        // distance 2 or beyond it is 1.
        return progress * progress * (3.0f - 2.0f * progress);
    }

    /**
     * Turns each unit ring point into an offset from the axis in the plane of the two axes, scaled
     * to radius.
     */
    private static class_243[] offsets(
            RingSample[] ring,
            class_243 firstAxis,
            class_243 secondAxis,
            float radius
    ) {
        class_243[] offsets = new class_243[ring.length];
        for (int side = 0; side < ring.length; side++) {
            RingSample sample = ring[side];
            offsets[side] = firstAxis.method_1021(sample.x() * radius)
                    .method_1019(secondAxis.method_1021(sample.y() * radius));
        }
        return offsets;
    }

    /**
     * Like offsets, but each unit point is first rotated by rotation radians in the axis plane; a
     * rotation of 0 gives the same result as offsets.
     */
    private static class_243[] animatedOffsets(
            RingSample[] ring,
            class_243 firstAxis,
            class_243 secondAxis,
            float radius,
            double rotation
    ) {
        class_243[] offsets = new class_243[ring.length];
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        for (int side = 0; side < ring.length; side++) {
            RingSample sample = ring[side];
            double rotatedX = sample.x() * cos - sample.y() * sin;
            double rotatedY = sample.x() * sin + sample.y() * cos;
            offsets[side] = firstAxis.method_1021(rotatedX * radius)
                    .method_1019(secondAxis.method_1021(rotatedY * radius));
        }
        return offsets;
    }

    /**
     * Ring point i sits at angle 2πi/sides. Its shade is taken at the face midpoint, halfway to
     * the next point, and ranges from 0.84 to 1.0. For four sides, face 0 (at π/4) gets about
     * 0.977 and face 2 (at 5π/4) about 0.863.
     */
    private static RingSample[] createRingSamples(int sides) {
        RingSample[] result = new RingSample[sides];
        double angleStep = (Math.PI * 2.0d) / sides;
        for (int side = 0; side < sides; side++) {
            double angle = angleStep * side;
            double faceAngle = angle + angleStep * 0.5d;
            float shade = 0.84f
                    + 0.16f * (float) ((Math.cos(faceAngle) + 1.0d) * 0.5d);
            result[side] = new RingSample(
                    Math.cos(angle), Math.sin(angle), shade
            );
        }
        return result;
    }

    private static float lerp(float first, float second, float progress) {
        return first + (second - first) * progress;
    }

    /**
     * Scales each channel and lets rgb clamp the result; a multiplier of 0.58 turns 200 into 116.
     */
    private static int darken(int color, float multiplier) {
        return rgb(
                Math.round(red(color) * multiplier),
                Math.round(green(color) * multiplier),
                Math.round(blue(color) * multiplier)
        );
    }

    /**
     * Clamps the configured core radius into 40–48 percent of outerRadius.
     */
    private static float visibleCoreRadius(
            float configuredCoreRadius,
            float outerRadius
    ) {
        float minimumHotInterior = outerRadius * 0.40f;
        return Math.max(
                0.0f,
                Math.min(Math.max(configuredCoreRadius, minimumHotInterior),
                        outerRadius * 0.48f)
        );
    }

    /**
     * Scales all channels by one factor so the brightest reaches the target, which keeps the
     * ratios between channels. Black, and any colour already at 255, is returned unchanged.
     * Example: 0x804020 with amount 0.28 lifts the maximum from 128 to 128 + 127 * 0.28 = 163.56,
     * a scale of 1.278, giving channels 164, 82 and 41.
     */
    private static int brightenPreservingSaturation(int color, float amount) {
        int maximum = Math.max(red(color), Math.max(green(color), blue(color)));
        if (maximum <= 0 || maximum >= 255) {
            return color;
        }
        float targetMaximum = maximum
                + (255.0f - maximum) * Math.max(0.0f, Math.min(1.0f, amount));
        float scale = targetMaximum / maximum;
        return rgb(
                Math.round(red(color) * scale),
                Math.round(green(color) * scale),
                Math.round(blue(color) * scale)
        );
    }

    private static int blend(int firstColor, int secondColor, float progress) {
        return rgb(
                Math.round(red(firstColor) + (red(secondColor) - red(firstColor)) * progress),
                Math.round(green(firstColor) + (green(secondColor) - green(firstColor)) * progress),
                Math.round(blue(firstColor) + (blue(secondColor) - blue(firstColor)) * progress)
        );
    }

    /**
     * Packs the clamped channels into 0xRRGGBB; no alpha byte is stored.
     */
    private static int rgb(int red, int green, int blue) {
        return (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
    }

    /**
     * Reads a channel byte of a 0xRRGGBB int; any higher bits, such as an alpha byte, are ignored.
     */
    private static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    private static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    private static int blue(int color) {
        return color & 0xFF;
    }

    /**
     * Keeps each channel in 0–255, so a value rounded past 255 cannot spill into the neighbouring
     * channel when packed.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Emits one vertex: its position transformed by positionMatrix with the doubles narrowed to
     * float, then colour with alpha, and then the vertex is finished before the next one begins.
     */
    private static void vertex(
            Matrix4f positionMatrix,
            class_4588 consumer,
            class_243 position,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        consumer.method_22918(
                        positionMatrix,
                        (float) position.field_1352,
                        (float) position.field_1351,
                        (float) position.field_1350
                )
                .method_1336(red, green, blue, alpha)
                .method_1344();
    }

    /**
     * A unit ring point (cos, sin), plus the shade of the face that starts at it.
     */
    @Environment(EnvType.CLIENT)
    private record RingSample(double x, double y, float shade) {
    }

    /**
     * Frame for one beam: unit direction, length, and two unit axes spanning the cross-section.
     */
    @Environment(EnvType.CLIENT)
    private record BeamAxes(
            class_243 direction,
            double length,
            class_243 firstAxis,
            class_243 secondAxis
    ) {
    }
}
