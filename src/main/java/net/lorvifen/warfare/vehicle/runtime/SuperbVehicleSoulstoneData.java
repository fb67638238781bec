/*
 * Reads and writes the compound tag that a soul stone item carries in its data components. read
 * prefers the soulstone component and falls back to a second component only when the first is
 * absent, while write always stores into the soulstone component.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import noppes.npcs.items.ItemDataComponents;

final class SuperbVehicleSoulstoneData {
    private SuperbVehicleSoulstoneData() {
    }

    static class_2487 read(class_1799 stack) {
        // Null or empty stacks, and stacks with neither component, give null.
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_2487 nativeTag = copy(stack.method_57824(ItemDataComponents.SOULSTONE_DATA));
        return nativeTag != null ? nativeTag : copy(stack.method_57824(class_9334.field_49628));
    }

    static void write(class_1799 stack, class_2487 tag) {
        // A null tag leaves the stack's existing data untouched.
        if (stack == null || stack.method_7960() || tag == null) {
            return;
        }
        stack.method_57379(ItemDataComponents.SOULSTONE_DATA, class_9279.method_57456(tag.method_10553()));
    }

    private static class_2487 copy(class_9279 data) {
        return data == null ? null : data.method_57461();
    }
}
