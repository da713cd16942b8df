// Stand-in for the game's AnimationState (Minecraft 1.20.1, intermediary name class_7094).
package net.minecraft;

import java.util.function.Consumer;

public class class_7094 {
    private long field_37418 = Long.MAX_VALUE;
    private long field_39112;

    public class_7094() {}

    public void method_41322(int age) {
        // The age is kept in ticks here, while the game converts it to milliseconds (age * 1000 /
        // 20), the same unit the update method uses.
        this.field_37418 = age;
        this.field_39112 = 0L;
    }

    public void method_41323(boolean running, int age) {
        if (running) {
            if (!this.method_41327()) this.method_41322(age);
        } else {
            this.method_41325();
        }
    }

    public void method_41325() { this.field_37418 = Long.MAX_VALUE; }

    public void method_41324(float animationProgress, float speedMultiplier) {
        if (!this.method_41327()) return;
        long time = (long) (animationProgress * 1000.0F / 20.0F);
        this.field_39112 += (long) ((time - this.field_37418) * speedMultiplier);
        this.field_37418 = time;
    }

    public void method_43686(Consumer<class_7094> consumer) {
        if (this.method_41327()) consumer.accept(this);
    }

    public long method_43687() { return field_39112; }
    public boolean method_41327() { return field_37418 != Long.MAX_VALUE; }
}
