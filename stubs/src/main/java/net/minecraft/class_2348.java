// Stand-in for Minecraft's SimpleDefaultedRegistry (Yarn net.minecraft.registry.SimpleDefaultedRegistry).
package net.minecraft;

public class class_2348<T> extends class_2370<T> implements class_7922<T> {
    private final class_2960 defaultId;

    /**
     * Takes the registry's id here, where Minecraft's constructor takes a registry key, a
     * lifecycle and an intrusive flag after the default id.
     */
    public class_2348(String defaultId, class_2960 registryId) {
        super(registryId);
        this.defaultId = class_2960.method_60654(defaultId);
    }

    @Override
    public class_2960 method_10137() {
        return defaultId;
    }

    @Override
    public T method_10223(class_2960 id) {
        T value = super.method_10223(id);
        return value != null ? value : super.method_10223(defaultId);
    }

    @Override
    public class_2960 method_10221(T value) {
        class_2960 id = super.method_10221(value);
        return id != null ? id : defaultId;
    }
}
