// Stand-in for Minecraft's NbtLong (Yarn net.minecraft.nbt.NbtLong): only what the mod and stand-ins call.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2503 extends class_2514 {
    public class_2503(long value) {
        super(value);
    }

    public static class_2503 method_23251(long value) {
        return new class_2503(value);
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeLong(value.longValue());
    }

    @Override
    public byte method_10711() {
        return 4;
    }

    @Override
    public String method_10714() {
        return value + "L";
    }
}
