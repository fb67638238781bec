// Stand-in for Minecraft's NbtByte (Yarn net.minecraft.nbt.NbtByte): only what the mod and stand-ins call.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2481 extends class_2514 {
    public class_2481(byte value) {
        super(value);
    }

    /**
     * Allocates a new tag on each call, unlike the game's NbtByte, which hands out cached shared
     * instances.
     */
    public static class_2481 method_23233(byte value) {
        return new class_2481(value);
    }

    public static class_2481 method_23234(boolean value) {
        return new class_2481((byte) (value ? 1 : 0));
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeByte(value.byteValue());
    }

    @Override
    public byte method_10711() {
        return 1;
    }

    @Override
    public String method_10714() {
        return value + "b";
    }
}
