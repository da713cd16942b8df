/*
 * Holds an entity's scale, a target scale it moves toward over a number of ticks, and a size
 * profile, and saves them under one NBT key. begin starts a timed move from the current scale, and
 * tick advances it one step per call. force, synchronize, freeze, copyFrom and readNbt each end
 * any transition at once. Every scale stored passes through clamp.
 */
package lorvalin.compoundv.size;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3532;

/**
 * Persistent per-entity scale and transition state.
 */
public final class EntitySizeState {
    private float currentScale = 1.0F;
    private float targetScale = 1.0F;
    /**
     * Scale recorded when begin was called; each tick measures from here, so a transition
     * restarted midway continues from the partial scale.
     */
    private float transitionStartScale = 1.0F;
    /**
     * A transition runs while transitionTicks is below transitionDuration; both are zero whenever
     * none is running.
     */
    private int transitionTicks;
    private int transitionDuration;
    private EntitySizeProfile profile = EntitySizeProfile.STANDARD;

    public float currentScale() {
        return this.currentScale;
    }

    public float targetScale() {
        return this.targetScale;
    }

    public EntitySizeProfile profile() {
        return this.profile;
    }

    public boolean transitioning() {
        return this.transitionTicks < this.transitionDuration;
    }

    public void begin(float target, int duration, EntitySizeProfile newProfile) {
        this.transitionStartScale = this.currentScale;
        this.targetScale = clamp(target);
        // A negative duration counts as zero, and a zero duration applies the target at once,
        // leaving transitioning() false.
        this.transitionDuration = Math.max(0, duration);
        this.transitionTicks = 0;
        this.profile = newProfile == null ? EntitySizeProfile.STANDARD : newProfile;
        if (this.transitionDuration == 0) {
            this.currentScale = this.targetScale;
        }
    }

    public boolean tick() {
        if (!transitioning()) {
            return false;
        }
        this.transitionTicks++;
        // Example: with duration 20, the fifth tick gives progress 0.25 and the twentieth gives 1,
        // after which transitioning() is false and tick returns false.
        float progress = Math.min(1.0F, (float)this.transitionTicks / (float)this.transitionDuration);
        this.currentScale = class_3532.method_16439(progress, this.transitionStartScale, this.targetScale);
        return true;
    }

    public void force(float scale, EntitySizeProfile newProfile) {
        float clamp = clamp(scale);
        this.currentScale = clamp;
        this.targetScale = clamp;
        this.transitionStartScale = clamp;
        this.transitionDuration = 0;
        this.transitionTicks = 0;
        this.profile = newProfile == null ? EntitySizeProfile.STANDARD : newProfile;
    }

    /**
     * Sets current and target without starting a transition, so tick leaves currentScale where it
     * is until begin or force is called.
     */
    public void synchronize(float current, float target, EntitySizeProfile newProfile) {
        this.currentScale = clamp(current);
        this.transitionStartScale = this.currentScale;
        this.targetScale = clamp(target);
        this.transitionDuration = 0;
        this.transitionTicks = 0;
        this.profile = newProfile == null ? EntitySizeProfile.STANDARD : newProfile;
    }

    /**
     * Stops a running transition at the scale reached so far by making that scale the target.
     */
    public void freeze() {
        force(this.currentScale, this.profile);
    }

    public boolean isDefault() {
        return Math.abs(this.currentScale - 1.0F) < 0.0001F
                && Math.abs(this.targetScale - 1.0F) < 0.0001F
                && this.profile == EntitySizeProfile.STANDARD;
    }

    /**
     * Copies only the current scale and the profile, not the target or transition; a null source
     * leaves this state unchanged.
     */
    public void copyFrom(EntitySizeState other) {
        if (other == null) {
            return;
        }
        force(other.currentScale, other.profile);
    }

    /**
     * A default state writes nothing, and only currentScale is stored, so a transition in progress
     * is saved as the scale reached so far.
     */
    public void writeNbt(class_2487 root) {
        if (isDefault()) {
            return;
        }
        class_2487 nbt = new class_2487();
        nbt.method_10548("Scale", this.currentScale);
        nbt.method_10582("Profile", this.profile.id().toString());
        root.method_10566("CompoundVEntitySize", nbt);
    }

    public void readNbt(class_2487 root) {
        // An absent compound resets to scale 1 and STANDARD, so entities saved without it load at
        // default size.
        if (!root.method_10545("CompoundVEntitySize")) {
            force(1.0F, EntitySizeProfile.STANDARD);
            return;
        }
        class_2487 nbt = root.method_10562("CompoundVEntitySize");
        class_2960 id = class_2960.method_12829(nbt.method_10558("Profile"));
        force(nbt.method_10545("Scale") ? nbt.method_10583("Scale") : 1.0F, EntitySizeProfile.byId(id));
    }

    /**
     * Non-finite input such as NaN becomes 1.0; finite values go to method_15363 with the bounds
     * 0.01 and 32.
     */
    public static float clamp(float scale) {
        return Float.isFinite(scale) ? class_3532.method_15363(scale, 0.01F, 32.0F) : 1.0F;
    }
}
