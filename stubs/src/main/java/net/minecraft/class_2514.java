// Stand-in for Minecraft's AbstractNbtNumber (Yarn net.minecraft.nbt.AbstractNbtNumber): numeric NBT tags.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    public abstract long method_10699();

    public abstract int method_10701();

    public abstract short method_10696();

    public abstract byte method_10698();

    public abstract double method_10697();

    public abstract float method_10700();

    public abstract Number method_10702();

    @Override
    public String toString() {
        return method_10714();
    }
}
