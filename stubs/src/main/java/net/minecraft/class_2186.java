// Stand-in for Minecraft's EntityArgumentType (Yarn net.minecraft.command.argument.EntityArgumentType): parses an
// entity selector and resolves it to entities or players.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class class_2186 implements ArgumentType<class_2300> {
    public static final SimpleCommandExceptionType field_9860 = new SimpleCommandExceptionType(class_2561.method_48322(
            "argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType field_9864 = new SimpleCommandExceptionType(class_2561.method_48322(
            "argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType field_9862 = new SimpleCommandExceptionType(class_2561.method_48322(
            "argument.player.entities",
            "Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType field_9863 = new SimpleCommandExceptionType(
            class_2561.method_48322("argument.entity.notfound.entity", "No entity was found"));
    public static final SimpleCommandExceptionType field_9856 = new SimpleCommandExceptionType(
            class_2561.method_48322("argument.entity.notfound.player", "No player was found"));
    private static final SimpleCommandExceptionType INVALID_SELECTOR = new SimpleCommandExceptionType(
            class_2561.method_48322("argument.entity.selector.unknown", "Unknown selector type"));

    private final boolean singleTarget;
    private final boolean playersOnly;

    protected class_2186(boolean singleTarget, boolean playersOnly) {
        this.singleTarget = singleTarget;
        this.playersOnly = playersOnly;
    }

    public static class_2186 method_9309() {
        return new class_2186(true, false);
    }

    public static class_2186 method_9306() {
        return new class_2186(false, false);
    }

    public static class_2186 method_9305() {
        return new class_2186(true, true);
    }

    public static class_2186 method_9308() {
        return new class_2186(false, true);
    }

    public static class_1297 method_9313(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, class_2300.class).method_9809(context.getSource());
    }

    public static Collection<? extends class_1297> method_9317(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        Collection<? extends class_1297> entities = context.getArgument(name, class_2300.class)
                .method_9816(context.getSource());
        if (entities.isEmpty()) {
            throw field_9863.create();
        }
        return entities;
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, class_2300.class).method_9811(context.getSource());
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        List<class_3222> players = context.getArgument(name, class_2300.class).method_9813(context.getSource());
        if (players.isEmpty()) {
            throw field_9856.create();
        }
        return players;
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        class_2300 selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw INVALID_SELECTOR.createWithContext(reader);
            }
            // Only the single selector letter is read, so bracketed options such as [type=...] are
            // not parsed here, whereas Minecraft's selector reader accepts them.
            char type = reader.read();
            class_2300.Kind kind = switch (type) {
                case 's' -> class_2300.Kind.SELF;
                case 'p' -> class_2300.Kind.NEAREST_PLAYER;
                case 'a' -> class_2300.Kind.ALL_PLAYERS;
                case 'e' -> class_2300.Kind.ALL_ENTITIES;
                case 'r' -> class_2300.Kind.RANDOM_PLAYER;
                default -> null;
            };
            if (kind == null) {
                reader.setCursor(start);
                throw INVALID_SELECTOR.createWithContext(reader);
            }
            selector = new class_2300(kind, null, null);
        } else {
            String text = readName(reader);
            UUID uuid = null;
            try {
                uuid = text.length() == 36 ? UUID.fromString(text) : null;
            } catch (IllegalArgumentException notUuid) {
                uuid = null;
            }
            selector = uuid != null ? new class_2300(class_2300.Kind.UUID, null, uuid)
                    : new class_2300(class_2300.Kind.NAME, text, null);
        }
        if (selector.method_35008() > 1 && singleTarget) {
            reader.setCursor(start);
            throw (playersOnly ? field_9864 : field_9860).createWithContext(reader);
        }
        // Only @e is refused for a players-only argument; Minecraft refuses any selector that may
        // include non-players other than @s, so a UUID that this stub accepts is refused there.
        if (playersOnly && selector.kind() == class_2300.Kind.ALL_ENTITIES) {
            reader.setCursor(start);
            throw field_9862.createWithContext(reader);
        }
        return selector;
    }

    private static String readName(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) {
            throw field_9863.createWithContext(reader);
        }
        return text;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> options = new ArrayList<>(List.of("@s", "@p", "@a", "@r"));
        if (!playersOnly) {
            options.add("@e");
        }
        if (context.getSource() instanceof class_2168 source && source.method_9211() != null) {
            for (class_3222 player : source.method_9211().method_3760().method_14571()) {
                options.add(player.method_7334().getName());
            }
        }
        for (String option : options) {
            // This is a case-sensitive prefix test on the raw remaining text, unlike Minecraft's
            // suggestion matching, which compares lower-cased text.
            if (option.startsWith(builder.getRemaining())) {
                builder.suggest(option);
            }
        }
        return builder.buildFuture();
    }
}
