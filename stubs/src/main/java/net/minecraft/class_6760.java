// Stand-in for Minecraft's OrderedTick (Yarn net.minecraft.world.tick.OrderedTick): a scheduled block/fluid tick.
package net.minecraft;

public record class_6760<T>(T type, class_2338 pos, long triggerTick, long subTickOrder) {
}
