// Stand-in for Minecraft's Vec3ArgumentType (Yarn net.minecraft.command.argument.Vec3ArgumentType): "x y z" with
// ~ or ^ coordinates.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public class class_2277 implements ArgumentType<class_2267> {
    public static final SimpleCommandExceptionType field_10737 = new SimpleCommandExceptionType(
            class_2561.method_48322("argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)"));

    private final boolean centerIntegers;

    public class_2277(boolean centerIntegers) {
        this.centerIntegers = centerIntegers;
    }

    public static class_2277 method_9737() {
        return new class_2277(true);
    }

    public static class_2277 method_9738(boolean centerIntegers) {
        return new class_2277(centerIntegers);
    }

    public static class_243 method_9736(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2267.class).method_9708(context.getSource());
    }

    public static class_2267 method_9734(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2267.class);
    }

    @Override
    public class_2267 parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            return parseLocal(reader);
        }
        int start = reader.getCursor();
        class_2278 x = class_2278.method_9739(reader, centerIntegers);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw field_10737.createWithContext(reader);
        }
        reader.skip();
        class_2278 y = class_2278.method_9739(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw field_10737.createWithContext(reader);
        }
        reader.skip();
        class_2278 z = class_2278.method_9739(reader, centerIntegers);
        return new class_2265(x, y, z);
    }

    private static class_2267 parseLocal(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw field_10737.createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead() || reader.peek() != '^') {
                throw class_2278.field_10757.createWithContext(reader);
            }
            reader.skip();
            values[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        }
        return new class_2268(values[0], values[1], values[2]);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only "~ ~ ~" is suggested, and only when nothing is typed; Minecraft also completes
        // partly typed positions and offers "^ ^ ^" after a leading caret.
        if (builder.getRemaining().isEmpty()) {
            builder.suggest("~ ~ ~");
        }
        return builder.buildFuture();
    }
}
