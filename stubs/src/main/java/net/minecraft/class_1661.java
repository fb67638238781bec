// Stand-in for Minecraft's PlayerInventory (Yarn net.minecraft.entity.player.PlayerInventory): 36 main slots
// (0-8 hotbar), 4 armour slots, 1 off-hand slot.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    public static final int MAIN_SIZE = 36;
    public static final int OFF_HAND_SLOT = 40;

    private final class_1799[] slots = new class_1799[41];
    public final class_1657 field_7546;
    public int field_7545;
    private int changeCount;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
        Arrays.fill(slots, class_1799.field_8037);
    }

    public int method_5439() {
        return slots.length;
    }

    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : class_1799.field_8037;
    }

    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < slots.length) {
            slots[slot] = stack;
        }
    }

    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = method_5438(slot);
        return stack.method_7960() ? class_1799.field_8037 : stack.method_7971(amount);
    }

    public class_1799 method_5441(int slot) {
        class_1799 stack = method_5438(slot);
        method_5447(slot, class_1799.field_8037);
        return stack;
    }

    public class_1799 method_7391() {
        return field_7545 >= 0 && field_7545 < 9 ? slots[field_7545] : class_1799.field_8037;
    }

    public class_1799 offHandStack() {
        return slots[OFF_HAND_SLOT];
    }

    /** PlayerInventory.updateItems: each stack's inventory tick (selected = the held hotbar slot). */
    public void method_7381() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (!slots[slot].method_7960()) {
                // Slot numbers here run 0 to 40 across the whole array, so the off-hand stack gets
                // 40, whereas Minecraft numbers each of the main, armour and off-hand lists from
                // 0.
                slots[slot].method_7917(field_7546.method_37908(), field_7546, slot, slot == field_7545);
            }
        }
    }

    public void method_5431() {
        changeCount++;
    }

    public int method_7364() {
        return changeCount;
    }

    public int method_7376() {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (slots[i].method_7960()) {
                return i;
            }
        }
        return -1;
    }

    private static boolean canStack(class_1799 a, class_1799 b) {
        return !a.method_7960() && class_1799.method_31577(a, b) && a.method_7946()
                && a.method_7947() < a.method_7914();
    }

    private int occupiedSlotWithRoom(class_1799 stack) {
        if (canStack(method_7391(), stack)) {
            return field_7545;
        }
        if (canStack(slots[OFF_HAND_SLOT], stack)) {
            return OFF_HAND_SLOT;
        }
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (canStack(slots[i], stack)) {
                return i;
            }
        }
        return -1;
    }

    private int addStack(class_1799 stack) {
        int slot = occupiedSlotWithRoom(stack);
        if (slot == -1) {
            slot = method_7376();
        }
        if (slot == -1) {
            return stack.method_7947();
        }
        class_1799 target = slots[slot];
        if (target.method_7960()) {
            target = stack.method_46651(0);
            slots[slot] = target;
        }
        int move = Math.min(stack.method_7947(), target.method_7914() - target.method_7947());
        if (move <= 0) {
            return stack.method_7947();
        }
        target.method_7933(move);
        return stack.method_7947() - move;
    }

    /** PlayerInventory.insertStack: true when the whole stack went in; the stack keeps what did not fit. */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) {
            return false;
        }
        int before;
        do {
            before = stack.method_7947();
            stack.method_7939(addStack(stack));
        } while (!stack.method_7960() && stack.method_7947() < before);
        // There is no creative-mode case here, whereas Minecraft's inventory voids a creative
        // player's stack that did not fit and returns true.
        return stack.method_7947() < before;
    }
}
