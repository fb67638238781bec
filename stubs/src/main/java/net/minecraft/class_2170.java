// Stand-in for Minecraft's CommandManager (Yarn net.minecraft.server.command.CommandManager): the server's
// dispatcher; runs a command line and reports errors to the source.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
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
