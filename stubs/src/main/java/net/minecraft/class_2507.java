// Stand-in for Minecraft's NbtIo (Yarn net.minecraft.nbt.NbtIo): binary NBT read/write (gzip files for saved data).
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static class_2487 method_30613(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path);
             DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return method_10627(data);
        }
    }

    public static void method_30614(class_2487 nbt, Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(path);
             DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            method_10628(nbt, data);
        }
    }

    /** NbtIo.write: a named root compound with an empty name. */
    public static void method_10628(class_2487 nbt, DataOutput output) throws IOException {
        output.writeByte(nbt.method_10711());
        output.writeUTF("");
        nbt.method_10713(output);
    }

    public static class_2487 method_10627(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != class_2520.field_33260) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        return (class_2487) readPayload(type, input, 0);
    }

    static class_2520 readPayload(byte type, DataInput input, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case 1:
                return class_2481.method_23233(input.readByte());
            case 2:
                return class_2516.method_23254(input.readShort());
            case 3:
                return class_2497.method_23247(input.readInt());
            case 4:
                return class_2503.method_23251(input.readLong());
            case 5:
                return class_2494.method_23244(input.readFloat());
            case 6:
                return class_2489.method_23241(input.readDouble());
            case 8:
                return class_2519.method_23256(input.readUTF());
            case 9: {
                byte elementType = input.readByte();
                int size = input.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, input, depth + 1));
                }
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                byte entryType;
                while ((entryType = input.readByte()) != 0) {
                    String key = input.readUTF();
                    compound.method_10566(key, readPayload(entryType, input, depth + 1));
                }
                return compound;
            }
            case 11: {
                int size = input.readInt();
                int[] values = new int[size];
                for (int i = 0; i < size; i++) {
                    values[i] = input.readInt();
                }
                return new class_2495(values);
            }
            // Byte array (type 7) and long array (type 12) tags, which Minecraft reads, reach this
            // case and throw.
            default:
                throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
