// Stand-in for the game's StatusEffectInstance (Minecraft 1.20.1, intermediary name class_1293).
package net.minecraft;

import java.util.Optional;

public class class_1293 implements Comparable<class_1293> {
    public static final int field_40729 = -1;
    private final class_1291 type;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean showParticles;
    private boolean showIcon;
    private class_1293 hiddenEffect;

    public class_1293(class_1291 type) { this(type, 0, 0); }
    public class_1293(class_1291 type, int duration) { this(type, duration, 0); }
    public class_1293(class_1291 type, int duration, int amplifier) { this(type, duration, amplifier, false, true); }
    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean visible) { this(type, duration, amplifier, ambient, visible, visible); }
    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this(type, duration, amplifier, ambient, showParticles, showIcon, null, Optional.empty());
    }
    /**
     * The last argument is dropped in this stub; the game keeps it for effects such as darkness
     * that fade in and out.
     */
    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon, class_1293 hiddenEffect, Optional<?> factorCalculationData) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }
    public class_1293(class_1293 instance) {
        this(instance.type, instance.duration, instance.amplifier, instance.ambient, instance.showParticles, instance.showIcon,
                instance.hiddenEffect == null ? null : new class_1293(instance.hiddenEffect), Optional.empty());
    }

    public class_1291 method_5579() { return type; }
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }
    public boolean method_5591() { return ambient; }
    public boolean method_5581() { return showParticles; }
    public boolean method_5592() { return showIcon; }
    public boolean method_48559() { return duration == field_40729; }

    /** Takes a stronger or longer instance of the same effect, keeping the weaker one to come back after it. */
    public boolean method_5590(class_1293 that) {
        boolean changed = false;
        if (that.amplifier > this.amplifier) {
            if (that.isShorterThan(this)) {
                class_1293 previous = this.hiddenEffect;
                this.hiddenEffect = new class_1293(this);
                this.hiddenEffect.hiddenEffect = previous;
            }
            this.amplifier = that.amplifier;
            this.duration = that.duration;
            changed = true;
        } else if (this.isShorterThan(that)) {
            if (that.amplifier == this.amplifier) {
                this.duration = that.duration;
                changed = true;
            } else if (this.hiddenEffect == null) {
                this.hiddenEffect = new class_1293(that);
            } else {
                this.hiddenEffect.method_5590(that);
            }
        }
        if (!that.ambient && this.ambient || changed) {
            this.ambient = that.ambient;
            changed = true;
        }
        if (that.showParticles != this.showParticles) {
            this.showParticles = that.showParticles;
            changed = true;
        }
        if (that.showIcon != this.showIcon) {
            this.showIcon = that.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterThan(class_1293 that) {
        return !this.method_48559() && (this.duration < that.duration || that.method_48559());
    }

    /** One tick of the effect; false once it has run out. */
    public boolean method_5585(class_1309 entity, Runnable overwriteCallback) {
        if (this.duration > 0 || this.method_48559()) {
            // For an infinite effect the game tests the interval against the entity's age; this
            // stub passes -1, which no interval above 1 divides, so a weak infinite regeneration,
            // poison or wither never acts.
            if (this.type.method_5552(this.duration, this.amplifier)) this.type.method_5572(entity, this.amplifier);
            if (!this.method_48559()) this.duration--;
            if (this.duration == 0 && this.hiddenEffect != null) {
                this.copyFrom(this.hiddenEffect);
                this.hiddenEffect = this.hiddenEffect.hiddenEffect;
                overwriteCallback.run();
            }
        }
        return this.duration > 0 || this.method_48559();
    }

    private void copyFrom(class_1293 that) {
        this.duration = that.duration;
        this.amplifier = that.amplifier;
        this.ambient = that.ambient;
        this.showParticles = that.showParticles;
        this.showIcon = that.showIcon;
    }

    public String method_5586() { return type.method_5567(); }

    /**
     * The game writes a numeric "Id", a byte amplifier and the hidden effect; this stub writes a
     * string id and no hidden effect.
     */
    public class_2487 method_5582(class_2487 nbt) {
        class_2960 id = class_7923.field_41174.method_10221(type);
        nbt.method_10582("id", id == null ? "" : id.toString());
        nbt.method_10569("Amplifier", amplifier);
        nbt.method_10569("Duration", duration);
        nbt.method_10556("Ambient", ambient);
        nbt.method_10556("ShowParticles", showParticles);
        nbt.method_10556("ShowIcon", showIcon);
        return nbt;
    }

    /**
     * The game reads the hidden effect back and defaults a missing ShowParticles or ShowIcon to
     * true; here both default to false.
     */
    public static class_1293 method_5583(class_2487 nbt) {
        class_1291 type = class_7923.field_41174.method_10223(class_2960.method_12829(nbt.method_10558("id")));
        if (type == null) return null;
        return new class_1293(type, nbt.method_10550("Duration"), nbt.method_10550("Amplifier"), nbt.method_10577("Ambient"),
                nbt.method_10577("ShowParticles"), nbt.method_10577("ShowIcon"));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_1293 that && duration == that.duration && amplifier == that.amplifier
                && ambient == that.ambient && type.equals(that.type);
    }

    @Override
    public int hashCode() { return 31 * (31 * type.hashCode() + duration) + amplifier; }

    @Override
    public int compareTo(class_1293 that) {
        // Longest first in this stub; the game orders by the ambient and infinite flags, then by
        // rising duration, then by colour.
        return Integer.compare(that.duration, this.duration);
    }

    @Override
    public String toString() { return this.method_5586() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
