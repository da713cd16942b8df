/*
 * Applies a Satin post-processing shader while SandevistanClient reports the local player inside a
 * Sandevistan field. register hooks a single ShaderEffectRenderCallback that sets the Time,
 * Movement and ActivationPulse uniforms and renders the effect each frame. prepareAfterimageTarget
 * hands out the shader's "afterimages" framebuffer for other drawing. Both paths share the static
 * disabled flag: any shader error or runtime exception sets it, and nothing here clears it, so the
 * filter then stays off.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.TheBoysMod;

import ladysnake.satin.api.event.ShaderEffectRenderCallback;
import ladysnake.satin.api.managed.ManagedFramebuffer;
import ladysnake.satin.api.managed.ManagedShaderEffect;
import ladysnake.satin.api.managed.ShaderEffectManager;
import ladysnake.satin.api.managed.uniform.Uniform1f;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class SandevistanSatinFilter {
    private static final ManagedShaderEffect SHADER =
        ShaderEffectManager.getInstance().manage(TheBoysMod.id("shaders/post/sandevistan_filter.json"));
    private static final Uniform1f TIME = SHADER.findUniform1f("Time");
    private static final Uniform1f MOVEMENT = SHADER.findUniform1f("Movement");
    private static final Uniform1f ACTIVATION_PULSE = SHADER.findUniform1f("ActivationPulse");
    /**
     * Makes repeated register calls add the callback only once.
     */
    private static boolean registered;
    private static boolean disabled;
    /**
     * Together with activatedAtMillis, this restarts the pulse on every new entry into the field.
     */
    private static boolean activeLastFrame;
    private static long activatedAtMillis;

    private SandevistanSatinFilter() {
    }

    static void register() {
        if (registered) return;
        registered = true;

        ShaderEffectRenderCallback.EVENT.register(tickDelta -> {
            boolean active = !disabled && SandevistanClient.isLocalInsideSandevistanField();
            if (!active) {
                // Clearing the flag makes the next active frame record a fresh activation time.
                activeLastFrame = false;
                return;
            }

            try {
                class_310 client = class_310.method_1551();
                if (!activeLastFrame) {
                    activatedAtMillis = class_156.method_658();
                    activeLastFrame = true;
                }
                float time = client.field_1687 == null ? tickDelta : client.field_1687.method_8510() + tickDelta;
                double horizontalSpeed = client.field_1724 == null
                    ? 0.0
                    : Math.sqrt(
                        client.field_1724.method_18798().field_1352 * client.field_1724.method_18798().field_1352
                            + client.field_1724.method_18798().field_1350 * client.field_1724.method_18798().field_1350
                    );
                // Speed is scaled by 5 and held to 0..1, so 0.1 gives 0.5, and 0.2 or more gives
                // 1.
                float movement = (float) Math.max(0.0, Math.min(1.0, horizontalSpeed * 5.0));
                // Falls linearly from 1 to 0 over 350 units of the class_156.method_658() clock:
                // 175 in gives 0.5, and from 350 on it stays 0.
                float pulse = Math.max(0.0f, 1.0f - (class_156.method_658() - activatedAtMillis) / 350.0f);

                TIME.set(time);
                MOVEMENT.set(movement);
                ACTIVATION_PULSE.set(pulse);
                SHADER.render(tickDelta);

                if (SHADER.isErrored()) {
                    disabled = true;
                }
            } catch (RuntimeException exception) {
                disabled = true;
            }
        });
    }

    /**
     * Returns null when the effect is inactive, disabled, not loaded, errored or has no
     * framebuffer yet, so callers must treat null as nothing to draw.
     */
    static ManagedFramebuffer prepareAfterimageTarget() {
        if (disabled || !SandevistanClient.isLocalInsideSandevistanField()) return null;

        try {
            if (SHADER.getShaderEffect() == null || SHADER.isErrored()) {
                disabled = true;
                return null;
            }

            ManagedFramebuffer target = SHADER.getTarget("afterimages");
            if (target.getFramebuffer() == null) return null;

            // The target is emptied before each use, then given the depth of
            // class_310.method_1551().method_1522().
            target.clear();
            target.copyDepthFrom(class_310.method_1551().method_1522());
            return target;
        } catch (RuntimeException exception) {
            disabled = true;
            return null;
        }
    }
}
