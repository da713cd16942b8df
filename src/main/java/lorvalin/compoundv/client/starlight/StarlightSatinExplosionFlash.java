/*
 * Draws the Starlight explosion flash as a Satin post-process pass that combines two independent
 * effects: an expanding wave started by trigger and a short point flash started by triggerPoint.
 * init hooks render into ShaderEffectRenderCallback. Each frame, render expires finished effects
 * and builds an EffectFrame for each from camera distance, a line-of-sight ray and a projection to
 * screen fractions. It then sends the stronger frame to the shader uniforms. A shader error or
 * runtime exception sets disabled, which nothing here clears, so rendering then stops for this
 * instance.
 */
package lorvalin.compoundv.client.starlight;

import lorvalin.compoundv.TheBoysMod;

import ladysnake.satin.api.event.ShaderEffectRenderCallback;
import ladysnake.satin.api.managed.ManagedShaderEffect;
import ladysnake.satin.api.managed.ShaderEffectManager;
import ladysnake.satin.api.managed.uniform.Uniform1f;
import ladysnake.satin.api.managed.uniform.Uniform2f;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class StarlightSatinExplosionFlash implements StarlightExplosionFlashEffect {
    /**
     * Point flashes end this long after triggerPoint, on the class_156.method_658() clock.
     */
    private static final long POINT_FLASH_DURATION_MILLIS = 1450L;

    private final ManagedShaderEffect shader =
        ShaderEffectManager.getInstance().manage(TheBoysMod.id("shaders/post/starlight_explosion_flash.json"));
    private final Uniform2f centerUv = this.shader.findUniform2f("CenterUv");
    private final Uniform2f endUv = this.shader.findUniform2f("EndUv");
    private final Uniform1f intensityUniform = this.shader.findUniform1f("Intensity");
    private final Uniform1f insideUniform = this.shader.findUniform1f("InsideWave");
    private final Uniform1f modeUniform = this.shader.findUniform1f("EffectMode");
    private final Uniform1f beamWidthUniform = this.shader.findUniform1f("BeamWidth");

    private class_243 center = class_243.field_1353;
    private float radius;
    private long startedAtMillis;
    private long expansionMillis;
    private boolean active;
    private class_243 pointSource = class_243.field_1353;
    private long pointStartedAtMillis;
    private boolean pointActive;
    private boolean disabled;

    @Override
    public void init() {
        ShaderEffectRenderCallback.EVENT.register(tickDelta -> render(tickDelta));
    }

    @Override
    public void trigger(class_243 center, float radius, int expansionTicks) {
        this.center = center;
        this.radius = Math.max(0.1f, radius);
        // Same rules as the fallback: radius at least 0.1, and 50 per tick with a floor of 50.
        this.expansionMillis = Math.max(50L, expansionTicks * 50L);
        this.startedAtMillis = class_156.method_658();
        this.active = true;
    }

    @Override
    public void triggerPoint(class_243 worldPosition) {
        // A new call restarts any running point flash instead of adding a second one.
        this.pointSource = worldPosition;
        this.pointStartedAtMillis = class_156.method_658();
        this.pointActive = true;
    }

    @Override
    public void reset() {
        this.active = false;
        this.pointActive = false;
    }

    private void render(float tickDelta) {
        if ((!this.active && !this.pointActive) || this.disabled) return;

        class_310 client = class_310.method_1551();
        // Without a player or world, both effects are cancelled, which also keeps the frame
        // builders' ray casts from reaching a null client.field_1687.
        if (client.field_1724 == null || client.field_1687 == null) {
            this.active = false;
            this.pointActive = false;
            return;
        }

        long now = class_156.method_658();
        long elapsed = now - this.startedAtMillis;
        // The explosion expires 700 after its expansion time, and the check happens here, so
        // explosionFrame sees only live explosions.
        if (this.active && elapsed > this.expansionMillis + 700L) this.active = false;

        class_4184 camera = client.field_1773.method_19418();
        EffectFrame explosionFrame = explosionFrame(client, camera, elapsed);
        EffectFrame pointFrame = pointFrame(client, camera, now);
        // Only one effect is drawn per frame: the stronger one wins, and a tie goes to the
        // explosion.
        EffectFrame frame = explosionFrame.intensity >= pointFrame.intensity ? explosionFrame : pointFrame;

        if (frame.intensity <= 0.001f) return;

        try {
            // The bounds passed are -0.25 and 1.25, so a point slightly off screen keeps a
            // position past the edge instead of being pinned to it.
            this.centerUv.set(
                class_3532.method_15363(frame.start.x, -0.25f, 1.25f),
                class_3532.method_15363(frame.start.y, -0.25f, 1.25f)
            );
            this.endUv.set(
                class_3532.method_15363(frame.end.x, -0.25f, 1.25f),
                class_3532.method_15363(frame.end.y, -0.25f, 1.25f)
            );
            this.intensityUniform.set(class_3532.method_15363(frame.intensity, 0.0f, 1.0f));
            this.insideUniform.set(frame.inside ? 1.0f : 0.0f);
            this.modeUniform.set(frame.beam ? 1.0f : 0.0f);
            this.beamWidthUniform.set(frame.width);
            this.shader.render(tickDelta);

            if (this.shader.isErrored()) this.disabled = true;
        } catch (RuntimeException exception) {
            this.disabled = true;
        }
    }

    /**
     * Build-up lasts 140 up to 0.24, then intensity decays over 360. With radius 10, expansion
     * 1000 and the camera 5 away, the wave arrives at 500, gives 0.12 at elapsed 430 and e^-1 ≈
     * 0.37 at 860.
     */
    private EffectFrame explosionFrame(class_310 client, class_4184 camera, long elapsed) {
        if (!this.active) return EffectFrame.NONE;

        double distance = camera.method_19326().method_1022(this.center);
        float distanceFade = class_3532.method_15363(1.0f - (float) Math.max(0.0, distance - this.radius) / 32.0f, 0.0f, 1.0f);
        float arrivalProgress = class_3532.method_15363((float) (distance / this.radius), 0.0f, 1.0f);
        long arrivalMillis = Math.round(arrivalProgress * this.expansionMillis);
        long sinceArrival = elapsed - arrivalMillis;

        float intensity;
        if (sinceArrival < -140L) {
            intensity = 0.0f;
        } else if (sinceArrival < 0L) {
            intensity = 0.24f * (1.0f + sinceArrival / 140.0f);
        } else {
            intensity = (float) Math.exp(-sinceArrival / 360.0);
        }
        intensity *= distanceFade;

        class_239 obstruction = client.field_1687.method_17742(new class_3959(
            camera.method_19326(),
            this.center,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            client.field_1724
        ));
        // A field_1332 hit counts as blocking only if it is nearer the camera than the center by
        // more than 0.25 in method_1025 terms, so a hit at the center itself is ignored. A blocked
        // explosion keeps 28% of its intensity.
        if (obstruction.method_17783() == class_239.class_240.field_1332
            && obstruction.method_17784().method_1025(camera.method_19326()) + 0.25
                < this.center.method_1025(camera.method_19326())) {
            intensity *= 0.28f;
        }

        float progress = class_3532.method_15363((float) elapsed / this.expansionMillis, 0.0f, 1.0f);
        // The wave front grows with progress, plus 1: with radius 10 and progress 0.5, inside
        // holds while distance is at most 6.
        boolean inside = distance <= this.radius * progress + 1.0;
        ScreenPoint projected = project(client, this.center);
        // If the center is behind the camera, the flash is centred on screen, at full strength
        // when inside the wave and 35% otherwise.
        if (projected == null) {
            projected = new ScreenPoint(0.5f, 0.5f);
            intensity *= inside ? 1.0f : 0.35f;
        }

        return new EffectFrame(projected, projected, intensity, inside, false, 0.1f);
    }

    private EffectFrame pointFrame(class_310 client, class_4184 camera, long now) {
        if (!this.pointActive) return EffectFrame.NONE;

        long elapsed = now - this.pointStartedAtMillis;
        if (elapsed >= POINT_FLASH_DURATION_MILLIS) {
            this.pointActive = false;
            return EffectFrame.NONE;
        }

        double distance = camera.method_19326().method_1022(this.pointSource);
        // Full strength within 12 of the source, fading to zero at 128. Blocked or unprojectable
        // point flashes are dropped, not dimmed.
        float distanceFade = class_3532.method_15363(1.0f - (float) Math.max(0.0, distance - 12.0) / 116.0f, 0.0f, 1.0f);
        if (distanceFade <= 0.0f || isObstructed(client, camera.method_19326(), this.pointSource)) return EffectFrame.NONE;

        ScreenPoint projected = project(client, this.pointSource);
        if (projected == null) return EffectFrame.NONE;

        // At elapsed 20, attack is 0.5 and intensity is 0.5 × e^(-20/360) × 0.72 ≈ 0.34 times
        // distanceFade. At 40 it peaks near 0.64.
        float attack = Math.min(1.0f, elapsed / 40.0f);
        float intensity = attack * (float) Math.exp(-elapsed / 360.0) * 0.72f * distanceFade;
        return new EffectFrame(projected, projected, intensity, false, false, 0.1f);
    }

    /**
     * Same test as the explosion's obstruction check, applied between any two points.
     */
    private static boolean isObstructed(class_310 client, class_243 start, class_243 end) {
        class_239 obstruction = client.field_1687.method_17742(new class_3959(
            start,
            end,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            client.field_1724
        ));
        return obstruction.method_17783() == class_239.class_240.field_1332
            && obstruction.method_17784().method_1025(start) + 0.25 < end.method_1025(start);
    }

    /**
     * Subtracts the camera position and rotates by the conjugate of the camera rotation to get
     * camera-space coordinates. It then divides by depth times the tangent of half the degree
     * angle read from field_1690.method_41808(). The horizontal term is also divided by the
     * width/height ratio, whose height is at least 1, and is mirrored.
     */
    private static ScreenPoint project(class_310 client, class_243 worldPosition) {
        class_4184 camera = client.field_1773.method_19418();
        class_243 relative = worldPosition.method_1020(camera.method_19326());
        Vector3f view = new Vector3f((float) relative.field_1352, (float) relative.field_1351, (float) relative.field_1350);
        new Quaternionf(camera.method_23767()).conjugate().transform(view);

        float depth = view.z;
        // Points more than 0.25 behind return null, and smaller depths are raised to 0.15 so the
        // division stays bounded.
        if (depth < -0.25f) return null;

        float projectionDepth = Math.max(0.15f, depth);
        float tangent = (float) Math.tan(Math.toRadians(client.field_1690.method_41808().method_41753()) * 0.5);
        float aspect = (float) client.method_22683().method_4489()
            / Math.max(1, client.method_22683().method_4506());
        // A point on the view axis lands at (0.5, 0.5), and one whose view.y equals
        // projectionDepth × tangent lands at y = 1.0.
        return new ScreenPoint(
            0.5f - (view.x / Math.max(0.001f, projectionDepth * tangent * aspect)) * 0.5f,
            0.5f + (view.y / Math.max(0.001f, projectionDepth * tangent)) * 0.5f
        );
    }

    @Environment(EnvType.CLIENT)
    private record ScreenPoint(float x, float y) {
    }

    @Environment(EnvType.CLIENT)
    private record EffectFrame(
        ScreenPoint start,
        ScreenPoint end,
        float intensity,
        boolean inside,
        boolean beam,
        float width
    ) {
        /**
         * Zero intensity lets render's 0.001 cutoff skip drawing when neither effect contributes.
         */
        private static final EffectFrame NONE = new EffectFrame(
            new ScreenPoint(0.5f, 0.5f),
            new ScreenPoint(0.5f, 0.5f),
            0.0f,
            false,
            false,
            0.1f
        );
    }

}
