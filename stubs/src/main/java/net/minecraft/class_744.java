// Stand-in for Minecraft's Input (Yarn net.minecraft.client.input.Input): movement keys and impulses of the player.
package net.minecraft;

public class class_744 {
    public float field_3907;
    public float field_3905;
    public boolean field_3910;
    public boolean field_3909;
    public boolean field_3908;
    public boolean field_3906;
    public boolean field_3904;
    public boolean field_3903;

    public void method_3129(boolean slowDown, float slowDownFactor) {
    }

    public class_241 method_3128() {
        return new class_241(field_3907, field_3905);
    }
}
