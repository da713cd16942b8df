// Stand-in for the game's Particle (Minecraft 1.20.1, intermediary name class_703): position, motion, age and colour; never drawn.
package net.minecraft;

public abstract class class_703 {
    protected final class_638 world;
    protected double field_3858;
    protected double field_3838;
    protected double field_3856;
    protected double field_3874;
    protected double field_3854;
    protected double field_3871;
    protected double field_3852;
    protected double field_3869;
    protected double field_3850;
    protected boolean field_3862 = true;
    protected boolean dead;
    protected final class_5819 random = class_5819.method_43047();
    protected int field_3866;
    protected int field_3847;
    protected float gravityStrength;
    protected float red = 1.0F;
    protected float green = 1.0F;
    protected float blue = 1.0F;
    protected float field_3841 = 1.0F;
    protected float velocityMultiplier = 0.98F;

    protected class_703(class_638 world, double x, double y, double z) {
        this.world = world;
        this.field_3874 = x;
        this.field_3854 = y;
        this.field_3871 = z;
        this.field_3858 = x;
        this.field_3838 = y;
        this.field_3856 = z;
        this.field_3847 = (int) (4.0F / (random.method_43057() * 0.9F + 0.1F));
    }

    public class_703(class_638 world, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        this(world, x, y, z);
        // Velocities are stored as given here. The game's constructor adds random spread to them,
        // rescales them and adds 0.1 upward.
        this.field_3852 = velocityX;
        this.field_3869 = velocityY;
        this.field_3850 = velocityZ;
    }

    public void method_3070() {
        field_3858 = field_3874;
        field_3838 = field_3854;
        field_3856 = field_3871;
        if (field_3866++ >= field_3847) {
            method_3085();
            return;
        }
        field_3869 -= 0.04 * gravityStrength;
        method_3069(field_3852, field_3869, field_3850);
        // The game also slows horizontal motion while the particle is on the ground. This stub
        // never does.
        field_3852 *= velocityMultiplier;
        field_3869 *= velocityMultiplier;
        field_3850 *= velocityMultiplier;
    }

    /** Moves by the given amount; the stand-in's world has no particle collisions. */
    public void method_3069(double dx, double dy, double dz) {
        field_3874 += dx;
        field_3854 += dy;
        field_3871 += dz;
    }

    public abstract void method_3074(class_4588 vertexConsumer, class_4184 camera, float tickDelta);

    public abstract class_3999 method_18122();

    public class_703 method_3087(float scale) {
        // The scale is ignored here, while the game resizes the bounding box by it.
        return this;
    }

    public void method_34753(double velocityX, double velocityY, double velocityZ) {
        this.field_3852 = velocityX;
        this.field_3869 = velocityY;
        this.field_3850 = velocityZ;
    }

    public void method_3084(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    protected void method_3083(float alpha) {
        this.field_3841 = alpha;
    }

    public void method_3077(int maxAge) {
        this.field_3847 = maxAge;
    }

    public void method_3085() {
        dead = true;
    }

    public boolean method_3086() {
        return !dead;
    }

    protected int method_3068(float tint) {
        // There is no loaded-chunk check here. The game gives 0 for a position in an unloaded
        // chunk.
        return class_761.method_23794(world, class_2338.method_49637(field_3874, field_3854, field_3871));
    }
}
