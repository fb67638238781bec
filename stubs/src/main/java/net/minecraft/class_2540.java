// Stand-in for Minecraft's PacketByteBuf (Yarn net.minecraft.network.PacketByteBuf): a netty ByteBuf view
// over a parent buffer with Minecraft's string/varint/UUID/NBT codecs.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    public static final int field_33283 = 32767;

    /**
     * As a netty DuplicatedByteBuf this view keeps its own reader and writer indices, copied from
     * the parent here, so its reads and writes leave the parent's indices unmoved; Minecraft's
     * buffer forwards every index call to the parent.
     */
    public class_2540(ByteBuf parent) {
        super(parent);
    }

    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int result = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 128) == 128);
        return result;
    }

    public class_2540 method_10791(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long method_10792() {
        long result = 0L;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) {
                throw new IllegalStateException("VarLong too big");
            }
        } while ((b & 128) == 128);
        return result;
    }

    public class_2540 method_10788(String string, int maxLength) {
        // Throws IllegalArgumentException on an oversized string where Minecraft throws netty's
        // EncoderException, so code catching that type misses it.
        if (string.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + string.length()
                    + " characters, max " + maxLength + ")");
        }
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max "
                    + maxBytes + ")");
        }
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public class_2540 method_10814(String string) {
        return method_10788(string, field_33283);
    }

    public String method_10800(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = method_10816();
        // These checks throw IllegalStateException or IndexOutOfBoundsException where Minecraft
        // throws netty's DecoderException; the same holds for the byte array and NBT readers
        // below.
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("Not enough bytes for a string of " + length + " bytes");
        }
        String string = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (string.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + string.length() + " > " + maxLength + ")");
        }
        return string;
    }

    public String method_19772() {
        return method_10800(field_33283);
    }

    public class_2540 method_10797(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    public class_2540 method_10807(class_2338 pos) {
        writeLong(pos.method_10063());
        return this;
    }

    public class_2338 method_10811() {
        return class_2338.method_10092(readLong());
    }

    public class_2540 method_10812(class_2960 id) {
        return method_10814(id.toString());
    }

    public class_2960 method_10810() {
        return class_2960.method_60654(method_10800(field_33283));
    }

    public class_2540 method_10817(Enum<?> value) {
        return method_10804(value.ordinal());
    }

    public <T extends Enum<T>> T method_10818(Class<T> type) {
        return type.getEnumConstants()[method_10816()];
    }

    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] method_10795() {
        int length = method_10816();
        if (length < 0 || length > readableBytes()) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    /** PacketByteBuf.writeNbt: type byte then payload, a null element as type 0. */
    public class_2540 method_10794(class_2520 nbt) {
        if (nbt == null) {
            writeByte(0);
            return this;
        }
        try (ByteBufOutputStream out = new ByteBufOutputStream(this)) {
            out.writeByte(nbt.method_10711());
            nbt.method_10713(out);
        } catch (IOException bad) {
            throw new UncheckedIOException(bad);
        }
        return this;
    }

    public class_2487 method_10798() {
        // Only the depth limit applies; Minecraft's readNbt also caps the total bytes a tag may
        // take.
        try (ByteBufInputStream in = new ByteBufInputStream(this)) {
            byte type = in.readByte();
            if (type == 0) {
                return null;
            }
            if (type != class_2520.field_33260) {
                throw new IllegalStateException("Expected a compound tag, found type " + type);
            }
            return (class_2487) class_2507.readPayload(type, in, 0);
        } catch (IOException bad) {
            throw new UncheckedIOException(bad);
        }
    }

    public class_2540 method_52940(double value) {
        writeDouble(value);
        return this;
    }

    public class_2540 method_52941(float value) {
        writeFloat(value);
        return this;
    }

    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    public class_2540 method_52974(long value) {
        writeLong(value);
        return this;
    }

    public class_2540 method_52979(byte[] bytes) {
        readBytes(bytes);
        return this;
    }

    public class_2540 method_52983(byte[] bytes) {
        writeBytes(bytes);
        return this;
    }

    public class_2540 method_52997(int value) {
        writeByte(value);
        return this;
    }

    public class_2540 method_53002(int value) {
        writeInt(value);
        return this;
    }
}
