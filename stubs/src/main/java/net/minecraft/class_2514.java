// Stand-in for Minecraft's AbstractNbtNumber (Yarn net.minecraft.nbt.AbstractNbtNumber): numeric NBT tags.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    protected final Number value;

    protected class_2514(Number value) {
        this.value = value;
    }

    public long method_10699() {
        return value.longValue();
    }

    public int method_10701() {
        return value.intValue();
    }

    public short method_10696() {
        return value.shortValue();
    }

    public byte method_10698() {
        return value.byteValue();
    }

    public double method_10697() {
        return value.doubleValue();
    }

    public float method_10700() {
        return value.floatValue();
    }

    public Number method_10702() {
        return value;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Boxed equals: NaN tags match and 0.0 differs from -0.0, unlike Minecraft, which compares
        // primitives with ==.
        return o != null && o.getClass() == getClass() && ((class_2514) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return method_10714();
    }
}
