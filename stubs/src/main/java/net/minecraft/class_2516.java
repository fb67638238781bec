// Stand-in for Minecraft's NbtShort (Yarn net.minecraft.nbt.NbtShort): only what the mod and stand-ins call.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2516 extends class_2514 {
    public class_2516(short value) {
        super(value);
    }

    public static class_2516 method_23254(short value) {
        return new class_2516(value);
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeShort(value.shortValue());
    }

    @Override
    public byte method_10711() {
        return 2;
    }

    @Override
    public String method_10714() {
        return value + "s";
    }
}
