// Stand-in for Minecraft's PigEntity (Yarn net.minecraft.entity.passive.PigEntity): a plain passive mob (the
// entity-type registry's default entry).
package net.minecraft;

public class class_1452 extends class_1308 {
    public class_1452(class_1299<? extends class_1452> type, class_1937 world) {
        super(type, world);
        setMaxHealth(10.0F);
    }
}
