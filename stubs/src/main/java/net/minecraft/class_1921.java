// Stand-in for Minecraft's RenderLayer (Yarn net.minecraft.client.render.RenderLayer): a named draw layer (no drawing).
package net.minecraft;

public class class_1921 {
    private final String name;

    protected class_1921(String name) {
        this.name = name;
    }

    public static class_1921 method_23028(class_2960 texture) {
        return new class_1921("text[" + texture + "]");
    }

    public static class_1921 method_23594() {
        return new class_1921("lines");
    }

    @Override
    public String toString() {
        return name;
    }
}
