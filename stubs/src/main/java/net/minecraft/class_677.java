// Stand-in for the game's FireworksSparkParticle (Minecraft 1.20.1, intermediary name class_677): a rocket's burst and its sparks.
package net.minecraft;

public class class_677 {
    private class_677() {}

    /** Explosion: one spark, which may leave a trail of smaller sparks. */
    public static class class_680 extends class_4003 {
        private final class_702 particleManager;
        private boolean trail;

        public class_680(class_638 world, double x, double y, double z, double velocityX, double velocityY, double velocityZ,
                class_702 particleManager, class_4002 spriteProvider) {
            super(world, x, y, z);
            this.field_3852 = velocityX;
            this.field_3869 = velocityY;
            this.field_3850 = velocityZ;
            this.particleManager = particleManager;
            this.field_17867 *= 0.75F;
            this.field_3847 = 48 + random.method_43048(12);
            if (spriteProvider != null) method_18140(spriteProvider);
        }

        void setTrail(boolean trail) {
            this.trail = trail;
        }

        @Override
        public void method_3070() {
            super.method_3070();
            // The trail spark takes no colour from its parent here, unlike the game's.
            if (trail && field_3866 < field_3847 / 2 && (field_3866 + field_3847) % 2 == 0) {
                class_680 spark = new class_680(world, field_3874, field_3854, field_3871, 0.0, 0.0, 0.0, particleManager, null);
                spark.method_3083(0.99F);
                spark.field_3866 = spark.field_3847 / 2;
                particleManager.addParticle(spark);
            }
        }

        @Override
        public class_3999 method_18122() {
            return class_3999.field_17829;
        }
    }

    /** FireworkParticle: bursts each explosion of the rocket's NBT, two ticks apart. */
    public static class class_681 extends class_703 {
        private final class_702 particleManager;
        private final class_2499 explosions;

        public class_681(class_638 world, double x, double y, double z, double velocityX, double velocityY, double velocityZ,
                class_702 particleManager, class_2487 nbt) {
            super(world, x, y, z);
            this.field_3852 = velocityX;
            this.field_3869 = velocityY;
            this.field_3850 = velocityZ;
            this.particleManager = particleManager;
            this.explosions = nbt == null ? null : nbt.method_10554("Explosions", 10);
            if (explosions == null || explosions.isEmpty()) {
                this.field_3847 = 0;
            } else {
                this.field_3847 = explosions.size() * 2 - 1;
            }
        }

        @Override
        public void method_3070() {
            // The game plays launch and blast sounds, colours sparks from the NBT and draws star,
            // creeper and burst shapes with a flash; here every type but 0 is the larger ball,
            // with no sound, colour or flash.
            if (field_3866 % 2 == 0 && explosions != null && field_3866 / 2 < explosions.size()) {
                class_2487 explosion = explosions.method_10602(field_3866 / 2);
                explodeBall(explosion.method_10571("Type") == 0 ? 0.25 : 0.5, explosion.method_10577("Trail"), explosion.method_10577("Flicker"));
            }
            if (++field_3866 > field_3847) method_3085();
        }

        /** Sparks spread over a sphere of the given speed. */
        private void explodeBall(double speed, boolean trail, boolean flicker) {
            int size = speed < 0.3 ? 2 : 4;
            for (int i = -size; i <= size; i++) {
                for (int j = -size; j <= size; j++) {
                    for (int k = -size; k <= size; k++) {
                        double dx = j + (random.method_43058() - random.method_43058()) * 0.5;
                        double dy = i + (random.method_43058() - random.method_43058()) * 0.5;
                        double dz = k + (random.method_43058() - random.method_43058()) * 0.5;
                        double length = Math.sqrt(dx * dx + dy * dy + dz * dz) / speed + random.method_43059() * 0.05;
                        method_3030(field_3874, field_3854, field_3871, dx / length, dy / length, dz / length, new int[0], new int[0], trail, flicker);
                        if (i != -size && i != size && j != -size && j != size) k += size * 2 - 1;
                    }
                }
            }
        }

        /**
         * colors, fadeColors and flicker go unused here, where the game gives the spark its
         * colours and flicker.
         */
        private void method_3030(double x, double y, double z, double velocityX, double velocityY, double velocityZ,
                int[] colors, int[] fadeColors, boolean trail, boolean flicker) {
            class_680 spark = new class_680(world, x, y, z, velocityX, velocityY, velocityZ, particleManager, null);
            spark.setTrail(trail);
            particleManager.addParticle(spark);
        }

        @Override
        public void method_3074(class_4588 vertexConsumer, class_4184 camera, float tickDelta) {}

        @Override
        public class_3999 method_18122() {
            return class_3999.field_17829;
        }
    }
}
