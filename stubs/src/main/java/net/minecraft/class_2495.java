// Stand-in for Minecraft's NbtIntArray (Yarn net.minecraft.nbt.NbtIntArray): an int array tag (UUIDs are stored so).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Only a tag here; Minecraft's int array tag is also a list of int tags, whose list methods this
 * stub lacks.
 */
public class class_2495 implements class_2520 {
    private int[] value;

    public class_2495(int[] value) {
        this.value = value;
    }

    public int[] method_10588() {
        return value;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(value.length);
        for (int i : value) {
            output.writeInt(i);
        }
    }

    @Override
    public byte method_10711() {
        return field_33261;
    }

    @Override
    public class_2520 method_10707() {
        return new class_2495(value.clone());
    }

    @Override
    public String method_10714() {
        StringBuilder builder = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(value[i]);
        }
        return builder.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2495 other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return method_10714();
    }
}
