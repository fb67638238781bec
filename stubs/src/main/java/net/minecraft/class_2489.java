// Stand-in for Minecraft's NbtDouble (Yarn net.minecraft.nbt.NbtDouble): only what the mod and stand-ins call.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2489 extends class_2514 {
    public class_2489(double value) {
        super(value);
    }

    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeDouble(value.doubleValue());
    }

    @Override
    public byte method_10711() {
        return 6;
    }

    @Override
    public String method_10714() {
        return value + "d";
    }
}
