// Stand-in for Minecraft's Window (Yarn net.minecraft.client.util.Window): a fixed 960x540 scaled window.
package net.minecraft;

public class class_1041 {
    private final int scaledWidth;
    private final int scaledHeight;

    public class_1041(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }

    public int method_4489() {
        return scaledWidth * 2;
    }

    public int method_4506() {
        return scaledHeight * 2;
    }

    /**
     * Always 2.0 here, while Minecraft's Window works out its scale factor from the GUI scale
     * setting and the framebuffer size.
     */
    public double method_4495() {
        return 2.0;
    }
}
