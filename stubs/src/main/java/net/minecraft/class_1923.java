// Stand-in for Minecraft's ChunkPos (Yarn net.minecraft.util.math.ChunkPos): a 16x16 column position.
package net.minecraft;

/**
 * Chunk coordinates come from block ones by >> 4 (block -17 gives -2); the long key holds x low, z
 * high.
 */
public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(class_2338 pos) {
        this(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    public static long method_8331(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long method_8324() {
        return method_8331(field_9181, field_9180);
    }

    public int method_8326() {
        return field_9181 << 4;
    }

    public int method_8328() {
        return field_9180 << 4;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(method_8324());
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}
