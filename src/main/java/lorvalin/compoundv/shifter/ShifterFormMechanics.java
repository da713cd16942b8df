/*
 * Resolves the disguise an entity currently presents, through ShifterManager for players and
 * ShifterMobManager for mobs. From it, this class derives dimensions, eye height, creature group,
 * entity-type tag traits, fire immunity and sounds. Player forms answer from fixed values. Mob
 * forms build a new scratch entity through createForm on each query and ask it. Null or false
 * means no override applies and the caller keeps the entity's own behaviour; nothing is stored
 * between calls.
 */
package lorvalin.compoundv.shifter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.mixin.EntitySoundInvoker;
import lorvalin.compoundv.mixin.LivingEntitySoundInvoker;
import lorvalin.compoundv.mixin.MobEntitySoundInvoker;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1310;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Answers which form a Shifter player or mob currently presents, and how that
 * form is sized and sounds. Form-specific state is never stored here.
 */
public final class ShifterFormMechanics {
    private ShifterFormMechanics() {
    }

    /**
     * Any other living entity has no form.
     */
    public static ShifterDisguise active(class_1309 owner) {
        if (owner instanceof class_1657 player) {
            return ShifterManager.active(player);
        }
        if (owner instanceof class_1308 mob) {
            return ShifterMobManager.active(mob);
        }
        return null;
    }

    public static boolean hasPresentedForm(class_1309 owner) {
        return active(owner) != null;
    }

    /** Scratch-instantiated species dimensions; null means the native entity owns its own dimensions. */
    public static class_4048 dimensions(class_1309 owner, class_4050 pose) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return null;
        }
        // A real player disguised as a player keeps its own size; a mob wearing a player form
        // takes the player table.
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            return owner instanceof class_1657 ? null : playerDimensions(pose);
        }
        // A new scratch entity is built for every call, and its dimensions reflect the loaded
        // appearance compound.
        class_1309 scratch = createForm(owner, form);
        return scratch == null ? null : scratch.method_18377(pose);
    }

    /** Dimensions for an explicitly given form, which need not be the active one. */
    public static class_4048 dimensions(class_1309 owner, ShifterDisguise form, class_4050 pose) {
        if (form == null) {
            return null;
        }
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            return owner instanceof class_1657 ? null : playerDimensions(pose);
        }
        class_1309 scratch = createForm(owner, form);
        return scratch == null ? null : scratch.method_18377(pose);
    }

    /** Eye height of the presented form; null means the native entity keeps its own. */
    public static Float eyeHeight(class_1309 owner, class_4050 pose, class_4048 dimensions) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return null;
        }
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            // Real players keep their own eye height; other owners take the player's.
            return owner instanceof class_1657 ? null : Float.valueOf(playerEyeHeight(pose));
        }
        // Mob forms report the eye height the scratch entity gives for this pose.
        class_1309 scratch = createForm(owner, form);
        return scratch == null ? null : Float.valueOf(scratch.method_18381(pose));
    }

    /** Tag traits are read from the imitated mob type. */
    public static boolean hasTrait(class_1309 owner, class_6862<class_1299<?>> tag) {
        ShifterDisguise form = active(owner);
        // Player forms and unregistered type ids have no traits.
        if (form == null || form.kind() != ShifterDisguise.Kind.MOB || form.entityTypeId() == null) {
            return false;
        }
        class_1299<?> type = class_7923.field_41177.method_17966(form.entityTypeId()).orElse(null);
        return type != null && type.method_20210(tag);
    }

    public static boolean hasTrait(class_1309 owner, String traitPath) {
        // Builds the tag id under the mod's namespace, e.g. traitPath "climber" becomes
        // shifter/traits/climber.
        return hasTrait(owner, class_6862.method_40092(class_7924.field_41266, TheBoysMod.id("shifter/traits/" + traitPath)));
    }

    public static boolean isFireImmune(class_1309 owner) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return false;
        }
        // Player forms and unresolved mob types are never fire immune here.
        if (form.kind() == ShifterDisguise.Kind.MOB && form.entityTypeId() != null) {
            class_1299<?> type = class_7923.field_41177.method_17966(form.entityTypeId()).orElse(null);
            return type != null && type.method_19946();
        }
        return false;
    }

    public static boolean isUndead(class_1309 owner) {
        // True only when group() returns field_6289; with no form, group() is null and this is
        // false.
        return group(owner) == class_1310.field_6289;
    }

    public static class_1310 group(class_1309 owner) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return null;
        }
        // Player forms always report field_6290.
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            return class_1310.field_6290;
        }
        class_1309 scratch = createForm(owner, form);
        return scratch == null ? null : scratch.method_6046();
    }

    /**
     * Looks the type up in the registry and constructs it in the owner's world. It loads a
     * non-empty appearance compound and places the entity at the owner's position. Unknown ids,
     * non-living types and runtime exceptions (which are logged) all give null. This code does not
     * add the entity to the world.
     */
    public static class_1309 createForm(class_1309 owner, ShifterDisguise form) {
        if (owner == null || form == null || form.kind() != ShifterDisguise.Kind.MOB
                || form.entityTypeId() == null) {
            return null;
        }
        try {
            class_1299<?> type = class_7923.field_41177.method_17966(form.entityTypeId()).orElse(null);
            class_1297 created = type == null ? null : type.method_5883(owner.method_37908());
            if (!(created instanceof class_1309 living)) {
                return null;
            }
            class_2487 appearance = form.appearanceNbt();
            if (appearance != null && !appearance.method_33133()) {
                living.method_5651(appearance);
            }
            living.method_33574(owner.method_19538());
            return living;
        } catch (RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not instantiate Shifter presented form {}",
                    form.entityTypeId(), exception);
            return null;
        }
    }

    /**
     * Pose-specific player sizes; every other pose uses class_1657.field_18135.
     */
    private static class_4048 playerDimensions(class_4050 pose) {
        return switch (pose) {
            case field_18081 -> class_4048.method_18384(0.6f, 1.5f);
            case field_18079, field_18077, field_18080 -> class_4048.method_18384(0.6f, 0.6f);
            case field_18078, field_18082 -> class_4048.method_18385(0.2f, 0.2f);
            default -> class_1657.field_18135;
        };
    }

    /**
     * Eye heights matching the pose groups in playerDimensions; other poses use 1.62.
     */
    private static float playerEyeHeight(class_4050 pose) {
        return switch (pose) {
            case field_18081 -> 1.27f;
            case field_18079, field_18077, field_18080 -> 0.4f;
            case field_18078, field_18082 -> 0.2f;
            default -> 1.62f;
        };
    }

    public static class_3414 hurtSound(class_1309 owner, class_1282 source) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return null;
        }
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            // Player forms use a fixed hurt sound whatever the damage source.
            return class_3417.field_15115;
        }
        class_1309 scratch = createForm(owner, form);
        return scratch == null ? null : ((LivingEntitySoundInvoker) scratch).compoundv$invokeGetHurtSound(source);
    }

    public static class_3414 deathSound(class_1309 owner) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return null;
        }
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            return class_3417.field_14904;
        }
        class_1309 scratch = createForm(owner, form);
        return scratch == null ? null : ((LivingEntitySoundInvoker) scratch).compoundv$invokeGetDeathSound();
    }

    public static class_1309.class_6823 fallSounds(class_1309 owner) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return null;
        }
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            // A fixed small and big fall-sound pair for player forms.
            return new class_1309.class_6823(class_3417.field_14778,
                    class_3417.field_14794);
        }
        class_1309 scratch = createForm(owner, form);
        return scratch == null ? null : scratch.method_39760();
    }

    public static class_3414 ambientSound(class_1308 owner) {
        ShifterDisguise form = active(owner);
        // Player forms have no ambient sound, and the scratch must itself be a class_1308 to
        // supply one.
        if (form == null || form.kind() == ShifterDisguise.Kind.PLAYER) {
            return null;
        }
        class_1309 scratch = createForm(owner, form);
        return scratch instanceof class_1308 mob ? ((MobEntitySoundInvoker) mob).compoundv$invokeGetAmbientSound() : null;
    }

    public static class_3414 swimSound(class_1309 owner) {
        // active(owner) is passed straight in; createForm returns null for no form or a player
        // form, so these fall back to the native sound.
        class_1309 scratch = createForm(owner, active(owner));
        return scratch == null ? null : ((EntitySoundInvoker) scratch).compoundv$invokeGetSwimSound();
    }

    public static class_3414 splashSound(class_1309 owner, boolean strong) {
        class_1309 scratch = createForm(owner, active(owner));
        if (scratch == null) {
            return null;
        }
        EntitySoundInvoker accessor = (EntitySoundInvoker) scratch;
        // strong selects the high-speed splash.
        return strong ? accessor.compoundv$invokeGetHighSpeedSplashSound() : accessor.compoundv$invokeGetSplashSound();
    }

    public static class_3419 soundCategory(class_1309 owner) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return null;
        }
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            // Player forms use field_15248.
            return class_3419.field_15248;
        }
        class_1309 scratch = createForm(owner, form);
        return scratch == null ? null : scratch.method_5634();
    }

    public static boolean playStepSound(class_1309 owner, class_2338 pos, class_2680 state) {
        ShifterDisguise form = active(owner);
        if (form == null) {
            return false;
        }
        if (form.kind() == ShifterDisguise.Kind.PLAYER) {
            class_2498 group = state.method_26231();
            // Plays the block's step sound from the owner at 0.15 times its volume, e.g. a group
            // volume of 1.0 plays at 0.15. Returning true tells the caller the step sound was
            // handled.
            owner.method_5783(group.method_10594(), group.method_10597() * 0.15f, group.method_10599());
            return true;
        }
        class_1309 scratch = createForm(owner, form);
        if (scratch == null) {
            return false;
        }
        // Returning true after this call means the imitated mob's step sound replaces the native
        // one for this block.
        scratch.method_33574(owner.method_19538());
        ((EntitySoundInvoker) scratch).compoundv$invokePlayStepSound(pos, state);
        return true;
    }
}
