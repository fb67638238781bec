// Stand-in for Minecraft's NbtInt (Yarn net.minecraft.nbt.NbtInt): only what the mod and stand-ins call.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2497 extends class_2514 {
    public class_2497(int value) {
        super(value);
    }

    public static class_2497 method_23247(int value) {
        return new class_2497(value);
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(value.intValue());
    }

    @Override
    public byte method_10711() {
        return 3;
    }

    @Override
    public String method_10714() {
        return value + "";
    }
}
