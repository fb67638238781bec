// Stand-in for Minecraft's ZombieEntity (Yarn net.minecraft.entity.mob.ZombieEntity): a plain hostile mob
// (a Monster), so that vehicles have something to fight.
package net.minecraft;

public class class_1642 extends class_1308 implements class_1569 {
    public class_1642(class_1299<? extends class_1642> type, class_1937 world) {
        super(type, world);
        setMaxHealth(20.0F);
    }
}
