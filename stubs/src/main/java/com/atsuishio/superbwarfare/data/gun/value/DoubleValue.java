// Stand-in for the vehicle mod's DoubleValue: a mutable double.
package com.atsuishio.superbwarfare.data.gun.value;

public class DoubleValue {
    private double value;

    public DoubleValue(double initial) {
        this.value = initial;
    }

    public double get() {
        return value;
    }

    public void set(double value) {
        this.value = value;
    }
}
