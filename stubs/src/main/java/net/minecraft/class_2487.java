// Stand-in for Minecraft's NbtCompound (Yarn net.minecraft.nbt.NbtCompound): a string-keyed map of tags.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class class_2487 implements class_2520 {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, class_2520> entries;

    /**
     * Keys keep insertion order here, unlike the game's NbtCompound, which is backed by a HashMap;
     * this shows in method_10541, method_10713 output and copies.
     */
    public class_2487() {
        this(new LinkedHashMap<>());
    }

    protected class_2487(Map<String, class_2520> entries) {
        this.entries = entries;
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public int method_10546() {
        return entries.size();
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public class_2520 method_10566(String key, class_2520 element) {
        if (element == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return entries.put(key, element);
    }

    public void method_10567(String key, byte value) {
        entries.put(key, class_2481.method_23233(value));
    }

    public void method_10575(String key, short value) {
        entries.put(key, class_2516.method_23254(value));
    }

    public void method_10569(String key, int value) {
        entries.put(key, class_2497.method_23247(value));
    }

    public void method_10544(String key, long value) {
        entries.put(key, class_2503.method_23251(value));
    }

    public void method_10548(String key, float value) {
        entries.put(key, class_2494.method_23244(value));
    }

    public void method_10549(String key, double value) {
        entries.put(key, class_2489.method_23241(value));
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, class_2481.method_23234(value));
    }

    public void method_10539(String key, int[] value) {
        entries.put(key, new class_2495(value));
    }

    public void method_25927(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        method_10539(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public UUID method_25926(String key) {
        int[] value = method_10561(key);
        if (value.length != 4) {
            throw new IllegalArgumentException("Could not read UUID from " + key);
        }
        return new UUID((long) value[0] << 32 | value[1] & 0xFFFFFFFFL, (long) value[2] << 32 | value[3] & 0xFFFFFFFFL);
    }

    public boolean method_25928(String key) {
        class_2520 element = entries.get(key);
        return element instanceof class_2495 array && array.method_10588().length == 4;
    }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public byte method_10540(String key) {
        class_2520 element = entries.get(key);
        return element == null ? 0 : element.method_10711();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** NbtCompound.contains(key, type); type 99 accepts any number. */
    public boolean method_10573(String key, int type) {
        int actual = method_10540(key);
        if (actual == type) {
            return true;
        }
        return type == field_33263 && actual >= 1 && actual <= 6;
    }

    private class_2514 number(String key) {
        return entries.get(key) instanceof class_2514 number ? number : null;
    }

    public byte method_10571(String key) {
        class_2514 n = number(key);
        return n == null ? 0 : n.method_10698();
    }

    public short method_10568(String key) {
        class_2514 n = number(key);
        return n == null ? 0 : n.method_10696();
    }

    public int method_10550(String key) {
        class_2514 n = number(key);
        return n == null ? 0 : n.method_10701();
    }

    public long method_10537(String key) {
        class_2514 n = number(key);
        return n == null ? 0L : n.method_10699();
    }

    public float method_10583(String key) {
        class_2514 n = number(key);
        return n == null ? 0.0F : n.method_10700();
    }

    public double method_10574(String key) {
        class_2514 n = number(key);
        return n == null ? 0.0 : n.method_10697();
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 string ? string.method_10714() : "";
    }

    public int[] method_10561(String key) {
        return entries.get(key) instanceof class_2495 array ? array.method_10588() : new int[0];
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    /** NbtCompound.getList(key, elementType): an empty list unless the stored list holds that type. */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.method_10601() == type)) {
            return list;
        }
        return new class_2499();
    }

    public boolean method_10577(String key) {
        return method_10571(key) != 0;
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    @Override
    public class_2487 method_10707() {
        Map<String, class_2520> copy = new LinkedHashMap<>();
        entries.forEach((key, value) -> copy.put(key, value.method_10707()));
        return new class_2487(copy);
    }

    public class_2487 method_10553() {
        return method_10707();
    }

    /** NbtCompound.copyFrom: merges the source in, compounds recursively. */
    public class_2487 method_10543(class_2487 source) {
        for (String key : source.entries.keySet()) {
            class_2520 element = source.entries.get(key);
            if (element instanceof class_2487 sourceCompound && entries.get(key) instanceof class_2487 target) {
                target.method_10543(sourceCompound);
            } else {
                method_10566(key, element.method_10707());
            }
        }
        return this;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            output.writeByte(entry.getValue().method_10711());
            output.writeUTF(entry.getKey());
            entry.getValue().method_10713(output);
        }
        output.writeByte(0);
    }

    @Override
    public byte method_10711() {
        return field_33260;
    }

    @Override
    public String method_10714() {
        // Lists keys in insertion order, whereas the game's string writer sorts the keys before
        // writing them.
        StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            String key = entry.getKey();
            builder.append(SIMPLE_KEY.matcher(key).matches() ? key : class_2519.method_10706(key)).append(':');
            class_2520 value = entry.getValue();
            builder.append(value instanceof class_2519 ? value.toString() : value.method_10714());
        }
        return builder.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_2487 other && other.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return method_10714();
    }
}
