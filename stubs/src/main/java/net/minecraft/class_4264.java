// Stand-in for Minecraft's PressableWidget (Yarn net.minecraft.client.gui.widget.PressableWidget): a widget pressed
// by click, Enter or Space.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (field_22763 && field_22764 && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            class_310 client = class_310.method_1551();
            method_25354(client == null ? null : client.method_1483());
            method_25306();
            return true;
        }
        return false;
    }

    /**
     * Only the label is drawn, centred; Minecraft's pressable widget also draws the button's
     * background texture behind it.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_310 client = class_310.method_1551();
        if (client != null && method_25369() != null) {
            context.method_27534(client.field_1772, method_25369(), method_46426() + method_25368() / 2,
                    method_46427() + (method_25364() - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
        }
    }
}
