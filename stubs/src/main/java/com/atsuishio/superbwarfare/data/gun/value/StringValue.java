// Stand-in for the vehicle mod's StringValue: a mutable string.
package com.atsuishio.superbwarfare.data.gun.value;

public class StringValue {
    private String value;

    public StringValue(String initial) {
        this.value = initial;
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
    }
}
