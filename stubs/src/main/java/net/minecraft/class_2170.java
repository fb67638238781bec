// Stand-in for Minecraft's CommandManager (Yarn net.minecraft.server.command.CommandManager): the server's
// dispatcher with the game's /summon, /give, /tp, /setblock and /save-all; runs a command line and reports errors
// to the source.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Holds one brigadier dispatcher. The constructor registers a reduced set of game commands, each
 * gated by a permission level. execute turns syntax errors and runtime exceptions into red error
 * text on the source and returns 0.
 */
public class class_2170 {
    private static final DynamicCommandExceptionType UNKNOWN_ENTITY = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Unknown entity type '" + id + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_ITEM = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Unknown item '" + id + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Unknown block '" + id + "'"));
    private static final SimpleCommandExceptionType SUMMON_FAILED = new SimpleCommandExceptionType(
            new LiteralMessage("Unable to summon entity"));

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** CommandManager's constructor: the game's own commands (/summon, /give, /tp) go in first. */
    public class_2170() {
        registerSummon();
        registerGive();
        registerTeleport();
        registerSetBlock();
        registerSaveAll();
        registerDeop();
    }

    /** /save-all: writes the worlds' saved data and entities now. */
    private void registerSaveAll() {
        dispatcher.register(method_9247("save-all").requires(source -> source.method_9259(4))
                .executes(context -> {
                    context.getSource().method_9226(
                            () -> class_2561.method_43470("Saving the game (this may take a moment!)"), true);
                    context.getSource().method_9211().saveData();
                    context.getSource().method_9226(() -> class_2561.method_43470("Saved the game"), true);
                    return 1;
                }));
    }

    /** /deop <targets>: takes the operator level away (permission level 0). */
    private void registerDeop() {
        // Unlike the game, which removes targets from the operator list, this only sets each
        // target's permission level to 0.
        dispatcher.register(method_9247("deop").requires(source -> source.method_9259(3))
                .then(method_9244("targets", class_2186.method_9308())
                        .executes(context -> {
                            Collection<class_3222> targets = class_2186.method_9312(context, "targets");
                            for (class_3222 target : targets) {
                                target.setPermissionLevel(0);
                                context.getSource().method_9226(() -> class_2561.method_43470("Made "
                                        + target.method_5477().getString() + " no longer a server operator"), true);
                            }
                            return targets.size();
                        })));
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    // ---- the game's own commands ----

    /** /summon <entity> [<pos>] */
    private void registerSummon() {
        dispatcher.register(method_9247("summon").requires(source -> source.method_9259(2))
                .then(method_9244("entity", class_2232.method_9441())
                        .suggests((context, builder) -> suggestIds(class_7923.field_41177.method_10235(), builder))
                        .executes(context -> summon(context.getSource(), class_2232.method_9443(context, "entity"),
                                context.getSource().method_9222()))
                        .then(method_9244("pos", class_2277.method_9737())
                                .executes(context -> summon(context.getSource(),
                                        class_2232.method_9443(context, "entity"),
                                        class_2277.method_9736(context, "pos"))))));
    }

    private static int summon(class_2168 source, class_2960 id, class_243 pos) throws CommandSyntaxException {
        // Entities are named by a plain identifier with no NBT argument, and the position is not
        // checked for validity as the game does.
        if (!class_7923.field_41177.method_10250(id)) {
            throw UNKNOWN_ENTITY.create(id);
        }
        class_1299<?> type = class_7923.field_41177.method_10223(id);
        if (type == class_1299.field_6097) {
            throw SUMMON_FAILED.create();
        }
        class_3218 world = source.method_9225();
        class_1297 entity = type.method_5883(world);
        if (entity == null) {
            throw SUMMON_FAILED.create();
        }
        entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, entity.method_36454(),
                entity.method_36455());
        if (!world.method_30736(entity)) {
            throw SUMMON_FAILED.create();
        }
        // The id in parentheses is added here; the game's message stops at the name.
        source.method_9226(() -> class_2561.method_43470("Summoned new " + entity.method_5476().getString()
                + " (id " + entity.method_5628() + ")"), true);
        return 1;
    }

    /** /give <targets> <item> [<count>] */
    private void registerGive() {
        dispatcher.register(method_9247("give").requires(source -> source.method_9259(2))
                .then(method_9244("targets", class_2186.method_9308())
                        .then(method_9244("item", class_2232.method_9441())
                                .suggests((context, builder) -> suggestIds(class_7923.field_41178.method_10235(),
                                        builder))
                                .executes(context -> give(context.getSource(),
                                        class_2186.method_9312(context, "targets"),
                                        class_2232.method_9443(context, "item"), 1))
                                .then(method_9244("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context.getSource(),
                                                class_2186.method_9312(context, "targets"),
                                                class_2232.method_9443(context, "item"),
                                                IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(class_2168 source, Collection<class_3222> targets, class_2960 id, int count)
            throws CommandSyntaxException {
        // Items are plain ids without components; a leftover or rejected stack is dropped at the
        // player, and no pickup sound is played.
        if (!class_7923.field_41178.method_10250(id) || class_7923.field_41178.method_10223(id) == class_1802.field_8162) {
            throw UNKNOWN_ITEM.create(id);
        }
        class_1792 item = class_7923.field_41178.method_10223(id);
        for (class_3222 player : targets) {
            int left = count;
            while (left > 0) {
                int size = Math.min(item.method_7882(), left);
                left -= size;
                class_1799 stack = new class_1799(item, size);
                if (!player.method_31548().method_7394(stack) || !stack.method_7960()) {
                    player.method_7328(stack, false);
                }
            }
        }
        String name = new class_1799(item).method_7964().getString();
        String who = targets.size() == 1 ? targets.iterator().next().method_5476().getString()
                : targets.size() + " players";
        source.method_9226(() -> class_2561.method_43470("Gave " + count + " [" + name + "] to " + who), true);
        return targets.size();
    }

    /** /tp <location> [<yaw> <pitch>]: moves the command's entity (a player through its connection). */
    private void registerTeleport() {
        // Only the executing entity can be moved, and only to coordinates; the game's forms with
        // target selectors or a destination entity are absent.
        dispatcher.register(method_9247("tp").requires(source -> source.method_9259(2))
                .then(method_9244("location", class_2277.method_9737())
                        .executes(context -> teleport(context.getSource(), class_2277.method_9736(context, "location"),
                                null))
                        .then(method_9244("yaw", DoubleArgumentType.doubleArg())
                                .then(method_9244("pitch", DoubleArgumentType.doubleArg(-90.0, 90.0))
                                        .executes(context -> teleport(context.getSource(),
                                                class_2277.method_9736(context, "location"),
                                                new class_241((float) DoubleArgumentType.getDouble(context, "pitch"),
                                                        (float) DoubleArgumentType.getDouble(context, "yaw"))))))));
    }

    private static int teleport(class_2168 source, class_243 pos, class_241 rotation) throws CommandSyntaxException {
        class_1297 entity = source.method_9229();
        float yaw = rotation == null ? entity.method_36454() : rotation.field_1342;
        float pitch = rotation == null ? entity.method_36455() : rotation.field_1343;
        entity.method_5848();
        if (entity instanceof class_3222 player) {
            player.field_13987.method_14363(pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch);
        } else {
            entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch);
            entity.method_5847(yaw);
        }
        source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                entity.method_5476().getString(), pos.field_1352, pos.field_1351, pos.field_1350)), true);
        return 1;
    }

    /** /setblock <pos> <block>: changes the block at the position (coordinates floored). */
    private void registerSetBlock() {
        // There is no replace, keep or destroy mode, and no block state or NBT in the block
        // argument, unlike the game's /setblock.
        dispatcher.register(method_9247("setblock").requires(source -> source.method_9259(2))
                .then(method_9244("pos", class_2277.method_9737())
                        .then(method_9244("block", class_2232.method_9441())
                                .executes(context -> setBlock(context.getSource(),
                                        class_2338.method_49638(class_2277.method_9736(context, "pos")),
                                        class_2232.method_9443(context, "block"))))));
    }

    private static int setBlock(class_2168 source, class_2338 pos, class_2960 id) throws CommandSyntaxException {
        if (!class_7923.field_41175.method_10250(id)) {
            throw UNKNOWN_BLOCK.create(id);
        }
        class_2248 block = class_7923.field_41175.method_10223(id);
        // The result is ignored, so an out-of-range or unchanged position still reports success,
        // where the game reports a failure.
        source.method_9225().method_8652(pos, block.method_9564(), 3);
        source.method_9226(() -> class_2561.method_43470("Changed the block at " + pos.method_10263() + ", "
                + pos.method_10264() + ", " + pos.method_10260()), true);
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestIds(Iterable<class_2960> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (class_2960 id : ids) {
            String full = id.toString();
            if (full.startsWith(typed) || id.method_12836().equals("minecraft") && id.method_12832().startsWith(typed)) {
                builder.suggest(full);
            }
        }
        return builder.buildFuture();
    }

    /** CommandManager.executeWithPrefix: runs "/command" or "command". */
    public void method_44252(class_2168 source, String command) {
        execute(source, command.startsWith("/") ? command.substring(1) : command);
    }

    /** Runs a command; returns its result, or 0 after reporting an error to the source. */
    public int execute(class_2168 source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException syntax) {
            source.method_9213(class_2561.method_43470(syntax.getMessage()));
            return 0;
        } catch (RuntimeException failure) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: "
                    + failure));
            failure.printStackTrace();
            return 0;
        }
    }
}
