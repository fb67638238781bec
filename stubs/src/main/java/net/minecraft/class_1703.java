// Stand-in for Minecraft's ScreenHandler (Yarn net.minecraft.screen.ScreenHandler): an open container view.
package net.minecraft;

public abstract class class_1703 {
    private int revision;

    /** ScreenHandler.sendContentUpdates: pushes slot changes to the viewer (counted here). */
    public void method_7623() {
        revision++;
    }

    /** How many times contents were synced. */
    public int revision() {
        return revision;
    }
}
