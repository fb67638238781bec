// Stand-in for the vehicle mod's IntValue: a mutable int with a reset value.
package com.atsuishio.superbwarfare.data.gun.value;

public class IntValue {
    private final int initial;
    private int value;

    public IntValue(int initial) {
        this.initial = initial;
        this.value = initial;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }

    public void reset() {
        this.value = initial;
    }
}
