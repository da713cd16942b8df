// Stand-in for the game's Random (Minecraft 1.20.1, intermediary name class_5819).
package net.minecraft;

/** The game's random source, backed here by java.util.Random. */
public interface class_5819 {
    static class_5819 method_43047() { return new JavaRandom(new java.util.Random()); }
    /**
     * A seed gives java.util.Random's sequence, so seeded numbers differ from those the game's own
     * generator gives for the same seed.
     */
    static class_5819 method_43049(long seed) { return new JavaRandom(new java.util.Random(seed)); }

    int method_43048(int bound);
    int method_43054();
    long method_43055();
    boolean method_43056();
    float method_43057();
    double method_43058();
    double method_43059();

    final class JavaRandom implements class_5819 {
        private final java.util.Random random;

        JavaRandom(java.util.Random random) { this.random = random; }

        @Override public int method_43048(int bound) { return random.nextInt(bound); }
        @Override public int method_43054() { return random.nextInt(); }
        @Override public long method_43055() { return random.nextLong(); }
        @Override public boolean method_43056() { return random.nextBoolean(); }
        @Override public float method_43057() { return random.nextFloat(); }
        @Override public double method_43058() { return random.nextDouble(); }
        @Override public double method_43059() { return random.nextGaussian(); }
    }
}
