// Stand-in for Minecraft's CoordinateArgument (Yarn net.minecraft.command.argument.CoordinateArgument): one
// coordinate, absolute or relative (~).
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2278 {
    public static final SimpleCommandExceptionType field_10755 = new SimpleCommandExceptionType(
            class_2561.method_48322("argument.pos.missing.double", "Expected a coordinate"));
    public static final SimpleCommandExceptionType field_10757 = new SimpleCommandExceptionType(
            class_2561.method_48322("argument.pos.mixed",
                    "Cannot mix world & local coordinates (everything must either use ^ or not)"));

    private final boolean relative;
    private final double value;

    public class_2278(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    public double method_9740(double offset) {
        return relative ? value + offset : value;
    }

    public boolean method_9741() {
        return relative;
    }

    /** CoordinateArgument.parse(reader, centerIntegers): integers get +0.5 when centred. */
    public static class_2278 method_9739(StringReader reader, boolean centerIntegers) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            throw field_10757.createWithContext(reader);
        }
        if (!reader.canRead()) {
            throw field_10755.createWithContext(reader);
        }
        boolean relative = reader.peek() == '~';
        if (relative) {
            reader.skip();
        }
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        String text = reader.getString().substring(start, reader.getCursor());
        if (relative && text.isEmpty()) {
            return new class_2278(true, 0.0);
        }
        if (!text.contains(".") && !relative && centerIntegers) {
            value += 0.5;
        }
        return new class_2278(relative, value);
    }
}
