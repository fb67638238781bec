// Stand-in for Minecraft's Monster (Yarn net.minecraft.entity.mob.Monster): marker for hostile mobs.
package net.minecraft;

public interface class_1569 {
}
