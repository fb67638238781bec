// Stand-in for CustomNPCs' item data components: the soulstone's stored entity.
package noppes.npcs.items;

import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9331;

public final class ItemDataComponents {
    public static final class_9331<class_9279> SOULSTONE_DATA = new class_9331<>("customnpcs:soulstone_data",
            data -> data.method_57461(),
            nbt -> nbt instanceof class_2487 compound ? class_9279.method_57456(compound) : class_9279.field_49302);

    private ItemDataComponents() {
    }
}
