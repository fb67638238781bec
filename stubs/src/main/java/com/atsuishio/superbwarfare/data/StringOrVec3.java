// Stand-in for the vehicle mod's StringOrVec3: a value that is either a name or a vector.
package com.atsuishio.superbwarfare.data;

import net.minecraft.class_243;

public class StringOrVec3 {
    private final String string;
    private final class_243 vec3;

    public StringOrVec3(String string) {
        this.string = string;
        this.vec3 = null;
    }

    public StringOrVec3(class_243 vec3) {
        this.string = null;
        this.vec3 = vec3;
    }

    public boolean isString() {
        return string != null;
    }

    public String getString() {
        return string;
    }

    public class_243 getVec3() {
        return vec3;
    }
}
