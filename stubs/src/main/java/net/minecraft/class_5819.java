// Stand-in for Minecraft's Random (Yarn net.minecraft.util.math.random.Random): a seeded random source.
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43047() {
        return method_43049(System.nanoTime());
    }

    static class_5819 method_43049(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return new class_5819() {
            @Override
            public int method_43048(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public double method_43058() {
                return random.nextDouble();
            }

            @Override
            public float method_43057() {
                return random.nextFloat();
            }
        };
    }

    /**
     * Only three draws exist here; the game's Random also has nextLong, nextBoolean, nextGaussian
     * and more.
     */
    int method_43048(int bound);

    double method_43058();

    float method_43057();
}
