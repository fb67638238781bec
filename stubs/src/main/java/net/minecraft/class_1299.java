// Stand-in for Minecraft's EntityType (Yarn net.minecraft.entity.EntityType): registered entity kinds with
// their factory, spawn group, size and save flag.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;

public class class_1299<T extends class_1297> {
    /**
     * Only nine types are registered in this stub, so a lookup by any other vanilla id, which
     * Minecraft would resolve, gives an empty result.
     */
    public static final class_1299<class_1531> field_6131 = register("armor_stand",
            class_1300.<class_1531>method_5903(class_1531::new, class_1311.field_17715).method_17687(0.5F, 1.975F));
    public static final class_1299<class_1511> field_6110 = register("end_crystal",
            class_1300.<class_1511>method_5903(class_1511::new, class_1311.field_17715).method_17687(2.0F, 2.0F));
    public static final class_1299<class_1303> field_6044 = register("experience_orb",
            class_1300.<class_1303>method_5903(class_1303::new, class_1311.field_17715).method_17687(0.5F, 0.5F));
    public static final class_1299<class_1542> field_6052 = register("item",
            class_1300.<class_1542>method_5903(class_1542::new, class_1311.field_17715).method_17687(0.25F, 0.25F));
    public static final class_1299<class_1533> field_6043 = register("item_frame",
            class_1300.<class_1533>method_5903(class_1533::new, class_1311.field_17715).method_17687(0.5F, 0.5F));
    public static final class_1299<class_6335> field_33456 = register("marker",
            class_1300.<class_6335>method_5903(class_6335::new, class_1311.field_17715).method_17687(0.0F, 0.0F));
    public static final class_1299<class_1452> field_6093 = register("pig",
            class_1300.<class_1452>method_5903(class_1452::new, class_1311.field_6294).method_17687(0.9F, 0.9F));
    public static final class_1299<class_1642> field_6051 = register("zombie",
            class_1300.<class_1642>method_5903(class_1642::new, class_1311.field_6302).method_17687(0.6F, 1.95F));
    public static final class_1299<class_3222> field_6097 = register("player",
            class_1300.<class_3222>method_5904(class_1311.field_17715).method_5901().method_17687(0.6F, 1.8F));

    private final class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final boolean saveable;
    private final float width;
    private final float height;
    private String translationKey;

    public class_1299(class_4049<T> factory, class_1311 spawnGroup, boolean saveable, float width, float height) {
        this.factory = factory;
        this.spawnGroup = spawnGroup;
        this.saveable = saveable;
        this.width = width;
        this.height = height;
    }

    private static <T extends class_1297> class_1299<T> register(String id, class_1300<T> builder) {
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), builder.method_5905(id));
    }

    /** EntityType.EntityFactory. */
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    /** EntityType.Builder. */
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 spawnGroup;
        private boolean saveable = true;
        private float width = 0.6F;
        private float height = 1.8F;

        private class_1300(class_4049<T> factory, class_1311 spawnGroup) {
            this.factory = factory;
            this.spawnGroup = spawnGroup;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
            return new class_1300<>(factory, spawnGroup);
        }

        public static <T extends class_1297> class_1300<T> method_5904(class_1311 spawnGroup) {
            return new class_1300<>((type, world) -> null, spawnGroup);
        }

        public class_1300<T> method_17687(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** Builder.disableSaving. */
        public class_1300<T> method_5901() {
            this.saveable = false;
            return this;
        }

        public class_1299<T> method_5905(String id) {
            // The id is ignored here; Minecraft's builder uses it to look up the data-fixer type
            // for the entity.
            return new class_1299<>(factory, spawnGroup, saveable, width, height);
        }
    }

    public static class_2960 method_5890(class_1299<?> type) {
        return class_7923.field_41177.method_10221(type);
    }

    public static Optional<class_1299<?>> method_5898(String id) {
        class_2960 key = class_2960.method_12829(id);
        return key != null && class_7923.field_41177.method_10250(key)
                ? Optional.of(class_7923.field_41177.method_10223(key)) : Optional.empty();
    }

    /**
     * The factory is always called here, while Minecraft's create returns null when the type's
     * feature flags are not enabled in the world.
     */
    public T method_5883(class_1937 world) {
        return factory.create(this, world);
    }

    public class_1311 method_5891() {
        return spawnGroup;
    }

    public boolean method_5893() {
        return saveable;
    }

    public float method_17685() {
        return width;
    }

    public float method_17686() {
        return height;
    }

    public String method_5882() {
        if (translationKey == null) {
            class_2960 id = method_5890(this);
            translationKey = "entity." + id.method_12836() + "." + id.method_12832().replace('/', '.');
        }
        return translationKey;
    }

    public class_2561 method_5897() {
        return class_2561.method_43471(method_5882());
    }

    /** EntityType.getEntityFromNbt: creates the entity named by "id" and loads the compound into it. */
    public static Optional<class_1297> method_5892(class_2487 nbt, class_1937 world) {
        class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
        // An unknown or unregistered id gives empty without logging, where Minecraft logs a
        // warning that the entity is skipped.
        if (id == null || !class_7923.field_41177.method_10250(id)) {
            return Optional.empty();
        }
        class_1297 entity = class_7923.field_41177.method_10223(id).method_5883(world);
        if (entity == null) {
            return Optional.empty();
        }
        entity.method_5651(nbt);
        return Optional.of(entity);
    }

    /** EntityType.loadEntityWithPassengers: the entity, then each saved passenger mounted on it. */
    public static class_1297 method_17842(class_2487 nbt, class_1937 world, Function<class_1297, class_1297> processor) {
        return method_5892(nbt, world).map(processor).map(entity -> {
            if (nbt.method_10573("Passengers", class_2520.field_33259)) {
                class_2499 list = nbt.method_10554("Passengers", class_2520.field_33260);
                for (int i = 0; i < list.size(); i++) {
                    class_1297 passenger = method_17842(list.method_10602(i), world, processor);
                    if (passenger != null) {
                        passenger.method_5873(entity, true);
                    }
                }
            }
            return entity;
        }).orElse(null);
    }

    @Override
    public String toString() {
        class_2960 id = method_5890(this);
        return id == null ? "EntityType{unregistered}" : id.toString();
    }
}
