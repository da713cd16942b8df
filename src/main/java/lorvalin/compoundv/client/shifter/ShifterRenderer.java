package lorvalin.compoundv.client.shifter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.mixin.LimbAnimatorAccessor;
import lorvalin.compoundv.client.naqib.NaqibBloom;
import lorvalin.compoundv.client.speed.ShifterPlayerRenderProxy;
import lorvalin.compoundv.shifter.ShifterDisguise;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_898;

/**
 * Draws a player's Shifter disguise in the player's place: the mob of a mob disguise, posed as the
 * player, and the transition between two forms. Player disguises need nothing here; the skin,
 * cape and model-part mixins show them on the player's own model.
 *
 * <p>The render cache: the mob built for each entry, and the library entries whose disguise could
 * not be rendered. Such an entry cannot be morphed into until the cache is cleared, which happens
 * on a resource reload and on disconnect.
 */
@Environment(EnvType.CLIENT)
public final class ShifterRenderer {
    private static final Set<UUID> BROKEN_ENTRIES = ConcurrentHashMap.newKeySet();
    /** The mob built from each mob entry, reused across frames while it stays in the player's world. */
    private static final Map<UUID, class_1309> FORMS = new HashMap<>();

    private ShifterRenderer() {
    }

    public static void clear() {
        BROKEN_ENTRIES.clear();
        FORMS.clear();
    }

    public static boolean isBroken(UUID entryId) {
        return entryId != null && BROKEN_ENTRIES.contains(entryId);
    }

    /**
     * Draws the player's disguise or transition in place of the player model. False leaves the
     * player model to be drawn as usual: no mob disguise and no transition, a broken entry, or a
     * form drawn inside a disguise render (the player's own model captured for a transition).
     */
    public static boolean render(class_742 player, float yaw, float tickDelta, class_4587 matrices,
                                 class_4597 consumers, int light) {
        if (ShifterRenderContext.isRendering()) {
            return false;
        }
        UUID owner = player.method_5667();
        ShifterClient.TransitionAppearance transition = ShifterClient.transitionAppearance(owner);
        if (transition != null) {
            return renderTransition(player, transition, yaw, tickDelta, matrices, consumers, light);
        }
        if (!ShifterClient.isMobDisguise(owner)) {
            return false;
        }
        ShifterDisguise disguise = ShifterClient.renderedDisguise(owner, tickDelta);
        if (isBroken(disguise.entryId())) {
            return false;
        }
        try {
            draw(player, form(player, disguise), false, yaw, tickDelta, matrices, consumers, light);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            markBroken(disguise, exception);
            return false;
        }
    }

    /**
     * Draws the first-person arm of a mob disguise: the limb its hand mapping names, cut from the
     * mob's model. True hides the player's own arm, which a mob form never shows, even when no
     * limb maps.
     */
    public static boolean renderFirstPersonArm(class_742 player, boolean leftSide, class_4587 matrices,
                                               class_4597 consumers, int light) {
        if (ShifterRenderContext.isRendering() || !ShifterClient.isMobDisguise(player.method_5667())) {
            return false;
        }
        float tickDelta = class_310.method_1551().method_1488();
        ShifterDisguise disguise = ShifterClient.renderedDisguise(player.method_5667(), tickDelta);
        if (isBroken(disguise.entryId())) {
            return false;
        }
        try {
            class_1309 form = form(player, disguise);
            class_897<? super class_1309> renderer = dispatcher().method_3953(form);
            String modelKey = modelKey(renderer);
            // Without a mapping no limb can be picked, so the mob is not captured at all.
            if (ShifterHandMappings.resolve(modelKey).isPresent()) {
                ShifterTransitionGeometry.CaptureProvider capture =
                        ShifterTransitionGeometry.capture(renderer.method_3931(form), modelKey, true);
                draw(player, form, false, form.field_6283, tickDelta, new class_4587(), capture, light);
                ShifterTransitionGeometry.renderFirstPersonLimb(capture, leftSide, matrices, consumers, light);
            }
            return true;
        } catch (RuntimeException | LinkageError exception) {
            markBroken(disguise, exception);
            return false;
        }
    }

    /**
     * A side that is the player's own form (null) dissolves, the player's model breaking into
     * fragments on the way out and gathering on the way back; the disguised sides morph into each
     * other, or grow from and shrink into the form's centre against the player's own form.
     */
    private static boolean renderTransition(class_742 player, ShifterClient.TransitionAppearance transition, float yaw,
                                            float tickDelta, class_4587 matrices, class_4597 consumers, int light) {
        ShifterDisguise source = transition.source();
        ShifterDisguise target = transition.target();
        if (source != null && isBroken(source.entryId()) || target != null && isBroken(target.entryId())) {
            return false;
        }
        ShifterDisguise drawing = null;
        try {
            drawing = source;
            ShifterTransitionGeometry.CaptureProvider from = capture(player, source, yaw, tickDelta, matrices, light);
            drawing = target;
            ShifterTransitionGeometry.CaptureProvider to = capture(player, target, yaw, tickDelta, matrices, light);
            drawing = null;
            float progress = transition.progress();
            long seed = player.method_5667().getLeastSignificantBits();
            if (source == null) {
                ShifterTransitionGeometry.renderPlayerDissolve(from, consumers, progress, seed);
            }
            if (target == null) {
                ShifterTransitionGeometry.renderPlayerDissolve(to, consumers, 1.0F - progress, seed);
            }
            ShifterTransitionGeometry.renderModelTransition(
                    source == null ? ShifterTransitionGeometry.capture(null, null, true) : from,
                    target == null ? ShifterTransitionGeometry.capture(null, null, true) : to,
                    consumers, progress);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            if (drawing != null) {
                markBroken(drawing, exception);
            }
            return false;
        }
    }

    /** One side's model geometry, drawn where the player stands: the player's own, a player disguise's or a mob's. */
    private static ShifterTransitionGeometry.CaptureProvider capture(class_742 player, ShifterDisguise disguise, float yaw,
                                                                     float tickDelta, class_4587 matrices, int light) {
        if (disguise == null) {
            class_897<? super class_742> renderer = dispatcher().method_3953(player);
            ShifterTransitionGeometry.CaptureProvider capture =
                    ShifterTransitionGeometry.capture(player.method_3117(), modelKey(renderer), true);
            draw(player, player, false, yaw, tickDelta, matrices, capture, light);
            return capture;
        }
        if (disguise.kind() == ShifterDisguise.Kind.PLAYER) {
            ShifterPlayerRenderProxy.Prepared prepared = ShifterPlayerRenderProxy.prepare(player, disguise, tickDelta);
            class_897<? super class_742> renderer = dispatcher().method_3953(prepared.entity());
            ShifterTransitionGeometry.CaptureProvider capture =
                    ShifterTransitionGeometry.capture(prepared.entity().method_3117(), modelKey(renderer), true);
            draw(player, prepared.entity(), true, prepared.bodyYaw(), prepared.tickDelta(), matrices, capture, light);
            return capture;
        }
        class_1309 form = form(player, disguise);
        class_897<? super class_1309> renderer = dispatcher().method_3953(form);
        ShifterTransitionGeometry.CaptureProvider capture =
                ShifterTransitionGeometry.capture(renderer.method_3931(form), modelKey(renderer), true);
        draw(player, form, false, yaw, tickDelta, matrices, capture, light);
        return capture;
    }

    /** Draws the entity at the player's place inside the Shifter render context, with the player as its morph owner. */
    private static void draw(class_742 player, class_1309 entity, boolean playerDisguise, float yaw, float tickDelta,
                             class_4587 matrices, class_4597 consumers, int light) {
        ShifterRenderContext.enter(playerDisguise);
        NaqibBloom.pushMorphOwner(player);
        try {
            dispatcher().method_3954(entity, 0.0D, 0.0D, 0.0D, yaw, tickDelta, matrices, consumers, light);
        } finally {
            NaqibBloom.popMorphOwner();
            ShifterRenderContext.exit();
        }
    }

    /** The mob built from the disguise, as the server builds the form (never added to the world), posed as the player. */
    private static class_1309 form(class_742 player, ShifterDisguise disguise) {
        class_1309 form = FORMS.get(disguise.entryId());
        if (form == null || form.method_37908() != player.method_37908()) {
            class_1299<?> type = class_7923.field_41177.method_17966(disguise.entityTypeId()).orElse(null);
            class_1297 entity = type == null ? null : type.method_5883(player.method_37908());
            if (!(entity instanceof class_1309 living)) {
                throw new IllegalStateException("Shifter form " + disguise.entityTypeId() + " is not a living entity");
            }
            living.method_5651(disguise.appearanceNbt());
            FORMS.put(disguise.entryId(), living);
            form = living;
        }
        form.method_23327(player.method_23317(), player.method_23318(), player.method_23321());
        form.field_6014 = player.field_6014;
        form.field_6036 = player.field_6036;
        form.field_5969 = player.field_5969;
        form.field_6038 = player.field_6038;
        form.field_5971 = player.field_5971;
        form.field_5989 = player.field_5989;
        form.method_36456(player.method_36454());
        form.field_5982 = player.field_5982;
        form.method_36457(player.method_36455());
        form.field_6004 = player.field_6004;
        form.field_6283 = player.field_6283;
        form.field_6220 = player.field_6220;
        form.field_6241 = player.field_6241;
        form.field_6259 = player.field_6259;
        form.field_6012 = player.field_6012;
        form.method_24830(player.method_24828());
        form.method_5660(player.method_5715());
        LimbAnimatorAccessor from = (LimbAnimatorAccessor) player.field_42108;
        LimbAnimatorAccessor to = (LimbAnimatorAccessor) form.field_42108;
        to.compoundv$setPreviousSpeed(from.compoundv$getPreviousSpeed());
        to.compoundv$setSpeed(from.compoundv$getSpeed());
        to.compoundv$setPosition(from.compoundv$getPosition());
        return form;
    }

    /** The hand mappings and the transition's part matching know a form by its model's class name. */
    private static String modelKey(class_897<?> renderer) {
        if (renderer == null) {
            throw new IllegalStateException("No renderer");
        }
        return renderer instanceof class_3883<?, ?> context ? context.method_4038().getClass().getName()
                : renderer.getClass().getName();
    }

    private static class_898 dispatcher() {
        return class_310.method_1551().method_1561();
    }

    private static void markBroken(ShifterDisguise disguise, Throwable exception) {
        if (BROKEN_ENTRIES.add(disguise.entryId())) {
            TheBoysMod.LOGGER.warn("Could not render Shifter form {}", disguise.entityTypeId(), exception);
        }
    }
}
