// Stand-in for Minecraft's PlayerScreenHandler (Yarn net.minecraft.screen.PlayerScreenHandler).
package net.minecraft;

public class class_1723 extends class_1703 {
    private final class_1657 owner;

    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        // The inventory and onServer are ignored and no slots are built.
        this.owner = owner;
    }

    public class_1657 owner() {
        return owner;
    }
}
