// Stand-in for Minecraft's ServerCommandSource (Yarn net.minecraft.server.command.ServerCommandSource): who runs a
// command, where, with which permission level; feedback and errors go to its output.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/**
 * Each with-method copies every field into a new instance and changes only one, so a source never
 * changes after it is built.
 */
public class class_2168 {
    public static final SimpleCommandExceptionType field_9823 = new SimpleCommandExceptionType(
            class_2561.method_48322("permissions.requires.player", "A player is required to run this command here"));
    public static final SimpleCommandExceptionType field_9827 = new SimpleCommandExceptionType(
            class_2561.method_48322("permissions.requires.entity", "An entity is required to run this command here"));

    private final class_2165 field_9819;
    private final class_243 position;
    private final class_241 rotation;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final class_2561 displayName;
    private final MinecraftServer server;
    private final class_1297 entity;
    private final boolean silent;

    public class_2168(class_2165 output, class_243 pos, class_241 rot, class_3218 world, int level, String name,
                      class_2561 displayName, MinecraftServer server, class_1297 entity) {
        this(output, pos, rot, world, level, name, displayName, server, entity, false);
    }

    private class_2168(class_2165 output, class_243 pos, class_241 rot, class_3218 world, int level, String name,
                       class_2561 displayName, MinecraftServer server, class_1297 entity, boolean silent) {
        this.field_9819 = output;
        this.position = pos;
        this.rotation = rot;
        this.world = world;
        this.level = level;
        this.name = name;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public class_2168 method_9232(class_1297 entity) {
        return new class_2168(field_9819, position, rotation, world, level, entity.method_5477().getString(),
                entity.method_5476(), server, entity, silent);
    }

    public class_2168 method_9208(class_243 position) {
        return new class_2168(field_9819, position, rotation, world, level, name, displayName, server, entity, silent);
    }

    public class_2168 method_9216(class_241 rotation) {
        return new class_2168(field_9819, position, rotation, world, level, name, displayName, server, entity, silent);
    }

    public class_2168 method_9206(int level) {
        return new class_2168(field_9819, position, rotation, world, level, name, displayName, server, entity, silent);
    }

    public class_2168 method_9217() {
        return new class_2168(field_9819, position, rotation, world, level, name, displayName, server, entity, true);
    }

    public class_2168 method_9227(class_3218 world) {
        return new class_2168(field_9819, position, rotation, world, level, name, displayName, server, entity, silent);
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public String method_9214() {
        return name;
    }

    public class_2561 method_9223() {
        return displayName;
    }

    public class_243 method_9222() {
        return position;
    }

    public class_241 method_9210() {
        return rotation;
    }

    public class_3218 method_9225() {
        return world;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public class_1297 method_9229() throws CommandSyntaxException {
        if (entity == null) {
            throw field_9827.create();
        }
        return entity;
    }

    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) {
            return player;
        }
        throw field_9823.create();
    }

    public boolean method_43737() {
        return entity instanceof class_3222;
    }

    /** ServerCommandSource.sendFeedback: to the output unless silent. */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        // broadcastToOps is ignored; the game also relays such feedback to operators, but here it
        // only reaches this output.
        if (!silent && field_9819.method_9200()) {
            field_9819.method_43496(feedbackSupplier.get());
        }
    }

    public void method_45068(class_2561 message) {
        // Always sent to the output, even when the entity is a player, whom the game would message
        // directly.
        if (!silent) {
            field_9819.method_43496(message);
        }
    }

    /** ServerCommandSource.sendError: the message in red to the output. */
    public void method_9213(class_2561 message) {
        if (field_9819.method_9201() && !silent) {
            field_9819.method_43496(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
        }
    }
}
