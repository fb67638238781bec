// Stand-in for the vehicle mod's BooleanValue: a mutable boolean.
package com.atsuishio.superbwarfare.data.gun.value;

public class BooleanValue {
    private boolean value;

    public BooleanValue(boolean initial) {
        this.value = initial;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
