// Stand-in for Minecraft's DataComponentTypes (Yarn net.minecraft.component.DataComponentTypes): the item data
// component types the mod reads and writes.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data",
            data -> data.method_57461(),
            nbt -> nbt instanceof class_2487 compound ? class_9279.method_57456(compound) : class_9279.field_49302);
    /**
     * Saves only the name's plain string and reads it back as literal text, losing styling, unlike
     * the game's text codec.
     */
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name",
            text -> class_2519.method_23256(text.getString()),
            nbt -> class_2561.method_43470(nbt.method_10714()));
    public static final class_9331<class_9280> field_49637 = new class_9331<>("minecraft:custom_model_data",
            data -> class_2497.method_23247(data.value()),
            nbt -> new class_9280(nbt instanceof class_2514 number ? number.method_10701() : 0));

    private class_9334() {
    }

    static class_9331<?> byId(String id) {
        for (class_9331<?> type : new class_9331<?>[]{field_49628, field_49631, field_49637}) {
            if (type.id().equals(id)) {
                return type;
            }
        }
        return null;
    }
}
