// Stand-in for Minecraft's KeyBinding (Yarn net.minecraft.client.option.KeyBinding): a named key with pressed state.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final String category;
    private int keyCode;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.keyCode = code;
        this.category = category;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == this.keyCode;
    }

    public boolean method_1434() {
        return pressed;
    }

    /**
     * Unlike Minecraft, where setPressed only stores the flag, each release-to-press change here
     * also queues one press for method_1436.
     */
    public void method_23481(boolean pressed) {
        if (pressed && !this.pressed) {
            timesPressed++;
        }
        this.pressed = pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }

    public int keyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }
}
