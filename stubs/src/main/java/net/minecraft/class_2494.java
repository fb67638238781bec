// Stand-in for Minecraft's NbtFloat (Yarn net.minecraft.nbt.NbtFloat): only what the mod and stand-ins call.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2494 extends class_2514 {
    public class_2494(float value) {
        super(value);
    }

    public static class_2494 method_23244(float value) {
        return new class_2494(value);
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeFloat(value.floatValue());
    }

    @Override
    public byte method_10711() {
        return 5;
    }

    @Override
    public String method_10714() {
        return value + "f";
    }
}
