// Stand-in for Minecraft's InvalidIdentifierException (Yarn net.minecraft.util.InvalidIdentifierException).
package net.minecraft;

public class class_151 extends RuntimeException {
    public class_151(String message) {
        super(message);
    }
}
