/*
 * Registers the "dw tactical" command tree with Brigadier and routes each branch to the tactical
 * runtime. reload asks TacticalOrderService to re-read its definitions and replies from a
 * callback. cooldown reset clears one player's ledger entries and resyncs and saves only when
 * something was cleared. editor opens the editor for the caller, and give hands order items to
 * each selected player. Every branch hangs under a root whose requires predicate calls
 * method_9259(2), so no branch can be reached by a source that fails that check.
 */
package net.lorvifen.warfare.vehicle.tactical;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.lorvifen.warfare.fabric.event.RegisterCommandsEvent;
import net.lorvifen.warfare.vehicle.network.TacticalOrderPackets;
import net.lorvifen.warfare.vehicle.runtime.TacticalOrderService;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2186;
import net.minecraft.class_2300;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class TacticalOrderCommands {
    private TacticalOrderCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<class_2168> root = LiteralArgumentBuilder.<class_2168>literal("dw")
                .requires(source -> source.method_9259(2));
        LiteralArgumentBuilder<class_2168> tactical = LiteralArgumentBuilder.literal("tactical");
        tactical.then(LiteralArgumentBuilder.<class_2168>literal("reload")
                .requires(source -> source.method_9259(2))
                .executes(c -> reload(c.getSource())));
        // The group argument is optional: the bare player form passes null as the group, which
        // resetCooldowns answers with the reset_all message instead of reset_group.
        tactical.then(LiteralArgumentBuilder.<class_2168>literal("cooldown")
                .requires(source -> source.method_9259(2))
                .then(LiteralArgumentBuilder.<class_2168>literal("reset")
                        .then(RequiredArgumentBuilder.<class_2168, class_2300>argument("player",
                                        class_2186.method_9305())
                                .executes(c -> resetCooldowns(c, null))
                                .then(RequiredArgumentBuilder.<class_2168, String>argument("group",
                                                StringArgumentType.word())
                                        .executes(c -> resetCooldowns(c,
                                                StringArgumentType.getString(c, "group"))))))
        );
        tactical.then(LiteralArgumentBuilder.<class_2168>literal("editor")
                .executes(c -> {
                    // method_9207 resolves the executing source to a player before the editor is
                    // opened; the command then always reports 1.
                    TacticalOrderPackets.open(c.getSource().method_9207());
                    return 1;
                }));
        // Built on its own so it can be attached under give's players argument. Suggestions
        // re-parse catalogJson on every completion request and offer each entry of its files array
        // that starts with the typed text; typing "ar" offers "artillery" but not "air_support".
        // Run with only a tactic, it gives one item with an empty appearance string.
        RequiredArgumentBuilder<class_2168, String> tacticArg =
                RequiredArgumentBuilder.<class_2168, String>argument("tactic", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            JsonObject catalog = JsonParser.parseString(TacticalOrderService.catalogJson())
                                    .getAsJsonObject();
                            for (JsonElement file : catalog.getAsJsonArray("files")) {
                                if (file.getAsString().startsWith(builder.getRemaining())) {
                                    builder.suggest(file.getAsString());
                                }
                            }
                            return builder.buildFuture();
                        })
                        .executes(c -> give(c, "", 1));
        // The suggestions list only the two appearance constants, but the argument parses any
        // single word. The count argument is bounded to 1..16, so a value such as 17 fails parsing
        // before give runs.
        tacticArg.then(RequiredArgumentBuilder.<class_2168, String>argument("appearance",
                        StringArgumentType.word())
                .suggests((context, builder) -> {
                    builder.suggest(TacticalOrderDefinition.RADIO);
                    builder.suggest(TacticalOrderDefinition.TABLET);
                    return builder.buildFuture();
                })
                .executes(c -> give(c, StringArgumentType.getString(c, "appearance"), 1))
                .then(RequiredArgumentBuilder.<class_2168, Integer>argument("count",
                                IntegerArgumentType.integer(1, 16))
                        .executes(c -> give(c, StringArgumentType.getString(c, "appearance"),
                                IntegerArgumentType.getInteger(c, "count")))));
        // give reads the matched players back under the name "players" as a collection, so one
        // command can target several players.
        tactical.then(LiteralArgumentBuilder.<class_2168>literal("give")
                .then(RequiredArgumentBuilder.<class_2168, class_2300>argument("players",
                                class_2186.method_9308())
                        .then(tacticArg)));
        root.then(tactical);
        event.getDispatcher().register(root);
    }

    private static int reload(class_2168 source) {
        // The command result is 1 whatever the outcome. The reply comes from the callback, whose
        // flag picks the green complete message or the failure message, with the detail value
        // inserted into either.
        TacticalOrderService.reload(source.method_9211(), (success, detail) -> {
            if (success) {
                source.method_45068(class_2561.method_43469("dwe.tactical.admin.reload.complete", detail)
                        .method_27692(class_124.field_1060));
            } else {
                source.method_9213(class_2561.method_43469("dwe.tactical.admin.reload.failed", detail));
            }
        });
        return 1;
    }

    private static int resetCooldowns(
            CommandContext<class_2168> context,
            String group
    ) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        // The group must be 1 to 64 characters, start with a lowercase letter or digit, and
        // continue with lowercase letters, digits, "_" or "-". "air_support" passes; "Air" or "_x"
        // fails. A rejected group returns 0 before any player lookup or ledger change.
        if (group != null && !group.matches("[a-z0-9][a-z0-9_-]{0,63}")) {
            source.method_9213(class_2561.method_43469("dwe.tactical.admin.cooldown.invalid_group", group));
            return 0;
        }
        class_3222 player = class_2186.method_9315(context, "player");
        MinecraftServer server = source.method_9211();
        TacticalOrderSavedData data = TacticalOrderSavedData.get(server);
        // Passes the player's method_5667 value, the group (null for every group) and the
        // method_8510 value of the server's method_30002 level. The ledger returns how many
        // entries it cleared.
        int cleared = data.ledger.resetCooldowns(
                player.method_5667(),
                group,
                server.method_30002().method_8510()
        );
        // Both the cooldown resync and the method_80 call on the saved data are skipped when
        // nothing was cleared, so a reset with nothing to clear changes nothing.
        if (cleared > 0) {
            TacticalOrderService.syncCooldowns(player);
        }
        if (cleared > 0) {
            data.method_80();
        }
        class_2561 player_name = player.method_5477();
        source.method_45068(group == null
                ? class_2561.method_43469("dwe.tactical.admin.cooldown.reset_all", player_name, cleared)
                : class_2561.method_43469("dwe.tactical.admin.cooldown.reset_group", player_name, cleared, group));
        // The cleared count is the command result, so a reset that found nothing reports 0.
        return cleared;
    }

    /**
     * Gives count items of the tactic to each matched player in turn and returns the number of
     * players. An IllegalArgumentException from any give ends the loop. Players handled before it
     * keep their items and no success line is sent. The error reply uses the exception message as
     * a translation key when it starts with "dwe.", otherwise the generic invalid-item key.
     */
    private static int give(CommandContext<class_2168> context, String appearance, int count)
            throws CommandSyntaxException {
        try {
            String id = StringArgumentType.getString(context, "tactic");
            Collection<class_3222> players = class_2186.method_9312(context, "players");
            for (class_3222 player : players) {
                TacticalOrders.give(player, id, appearance, count);
            }
            // The success text is built through a supplier with the tactic id, the per-player
            // count and the number of players.
            context.getSource().method_9226(
                    () -> class_2561.method_43469("dwe.tactical.given", id, count, players.size()),
                    false
            );
            return players.size();
        } catch (IllegalArgumentException error) {
            context.getSource().method_9213(class_2561.method_43471(
                    error.getMessage().startsWith("dwe.") ? error.getMessage() : "dwe.tactical.invalid_item"));
            return 0;
        }
    }
}
