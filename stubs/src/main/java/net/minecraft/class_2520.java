// Stand-in for Minecraft's NbtElement (Yarn net.minecraft.nbt.NbtElement): a tag of the NBT tree.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    byte field_33250 = 0;
    byte field_33251 = 1;
    byte field_33252 = 2;
    byte field_33253 = 3;
    byte field_33254 = 4;
    byte field_33255 = 5;
    byte field_33256 = 6;
    byte field_33257 = 7;
    byte field_33258 = 8;
    byte field_33259 = 9;
    byte field_33260 = 10;
    byte field_33261 = 11;
    byte field_33262 = 12;
    int field_33263 = 99;

    /** NbtElement.write: the payload in the binary NBT format. */
    void method_10713(DataOutput output) throws IOException;

    byte method_10711();

    class_2520 method_10707();

    /** NbtElement.asString: SNBT text for compounds, lists and numbers; the raw text for strings. */
    String method_10714();
}
