// Stand-in for Minecraft's NbtList (Yarn net.minecraft.nbt.NbtList): a list tag of one element type.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> value;
    private byte type;

    public class_2499() {
        this(new ArrayList<>(), (byte) 0);
    }

    class_2499(List<class_2520> value, byte type) {
        this.value = value;
        this.type = type;
    }

    private boolean canAdd(class_2520 element) {
        if (element.method_10711() == 0) {
            return false;
        }
        if (type == 0) {
            type = element.method_10711();
            return true;
        }
        return type == element.method_10711();
    }

    @Override
    public class_2520 get(int index) {
        return value.get(index);
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        class_2520 old = get(index);
        if (!canAdd(element)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711()
                    + " to list of " + type);
        }
        value.set(index, element);
        return old;
    }

    @Override
    public void add(int index, class_2520 element) {
        if (!canAdd(element)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711()
                    + " to list of " + type);
        }
        value.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        class_2520 old = value.remove(index);
        if (value.isEmpty()) {
            type = 0;
        }
        return old;
    }

    @Override
    public int size() {
        return value.size();
    }

    /** NbtList.getHeldType. */
    public int method_10601() {
        return type;
    }

    public class_2487 method_10602(int index) {
        return index >= 0 && index < size() && get(index) instanceof class_2487 compound ? compound : new class_2487();
    }

    public class_2499 method_10603(int index) {
        return index >= 0 && index < size() && get(index) instanceof class_2499 list ? list : new class_2499();
    }

    public String method_10608(int index) {
        if (index < 0 || index >= size()) {
            return "";
        }
        class_2520 element = get(index);
        return element instanceof class_2519 ? element.method_10714() : element.toString();
    }

    public int method_10600(int index) {
        // Takes any numeric tag, so a short or double element gives its int value; Minecraft's
        // list gives 0 unless the element is an int tag.
        return index >= 0 && index < size() && get(index) instanceof class_2514 n ? n.method_10701() : 0;
    }

    public double method_10611(int index) {
        // Likewise converts any numeric tag, where Minecraft returns 0.0 for anything but a double
        // tag.
        return index >= 0 && index < size() && get(index) instanceof class_2514 n ? n.method_10697() : 0.0;
    }

    public float method_10604(int index) {
        // Likewise converts any numeric tag, where Minecraft returns 0 for anything but a float
        // tag.
        return index >= 0 && index < size() && get(index) instanceof class_2514 n ? n.method_10700() : 0.0F;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeByte(value.isEmpty() ? 0 : type);
        output.writeInt(value.size());
        for (class_2520 element : value) {
            element.method_10713(output);
        }
    }

    @Override
    public byte method_10711() {
        return field_33259;
    }

    @Override
    public class_2499 method_10707() {
        List<class_2520> copy = new ArrayList<>();
        for (class_2520 element : value) {
            copy.add(element.method_10707());
        }
        return new class_2499(copy, type);
    }

    @Override
    public String method_10714() {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < value.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            class_2520 element = value.get(i);
            builder.append(element instanceof class_2519 ? element.toString() : element.method_10714());
        }
        return builder.append(']').toString();
    }

    @Override
    public String toString() {
        return method_10714();
    }
}
