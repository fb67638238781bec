// Stand-in for Minecraft's ComponentType (Yarn net.minecraft.component.ComponentType): a typed item data slot,
// with the NBT codec used when a stack is saved.
package net.minecraft;

import java.util.function.Function;

public final class class_9331<T> {
    private final String id;
    private final Function<T, class_2520> encoder;
    private final Function<class_2520, T> decoder;

    public class_9331(String id, Function<T, class_2520> encoder, Function<class_2520, T> decoder) {
        this.id = id;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public String id() {
        return id;
    }

    public class_2520 encode(Object value) {
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return encoder == null ? null : encoder.apply(typed);
    }

    public T decode(class_2520 nbt) {
        return decoder == null ? null : decoder.apply(nbt);
    }

    @Override
    public String toString() {
        return id;
    }
}
