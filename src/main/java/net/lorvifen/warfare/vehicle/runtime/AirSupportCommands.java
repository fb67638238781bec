/*
 * Registers the dw command tree, usable only by sources that pass method_9259(2). The bombard
 * branch builds a one-step Bombard gimmick document for a point or a square area and hands it to
 * AirSupportRuntime. The callgimmicks branch loads a stored gimmick by name through GimmickPackets
 * and invokes it from a callback. Both bombard shapes share the aircraft, payload and optional
 * delay arguments that tail builds. Failures are reported to the command source as messages rather
 * than thrown.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.event.RegisterCommandsEvent;
import net.lorvifen.warfare.vehicle.gimmick.AirSupportCatalog;
import net.lorvifen.warfare.vehicle.gimmick.GimmickCodec;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.lorvifen.warfare.vehicle.gimmick.GimmickStorage;
import net.lorvifen.warfare.vehicle.network.GimmickPackets;
import net.minecraft.class_2168;
import net.minecraft.class_2232;
import net.minecraft.class_2267;
import net.minecraft.class_243;
import net.minecraft.class_2960;

public final class AirSupportCommands {
    private AirSupportCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<class_2168> root = LiteralArgumentBuilder.<class_2168>literal("dw")
                .requires(source -> source.method_9259(2));
        LiteralArgumentBuilder<class_2168> bomb = LiteralArgumentBuilder.literal("bombard");
        bomb.then(tail(RequiredArgumentBuilder.argument("position", GimmickMinecraftAccess.vec3()), "point"));
        // The radius range 8 to 64 limits the square side computed in plan to 16 to 128 blocks.
        bomb.then(LiteralArgumentBuilder.<class_2168>literal("area")
                .then(RequiredArgumentBuilder.<class_2168, class_2267>argument("position", GimmickMinecraftAccess.vec3())
                        .then(tail(RequiredArgumentBuilder.argument("radius", DoubleArgumentType.doubleArg(8.0, 64.0)), "area"))));
        root.then(bomb);
        // Without an origin, call passes positioned false and the runtime receives a null origin;
        // with one, the parsed point is used.
        root.then(LiteralArgumentBuilder.<class_2168>literal("callgimmicks")
                .then(RequiredArgumentBuilder.<class_2168, String>argument("name", StringArgumentType.word())
                        .suggests((ctx, b) -> suggest(GimmickStorage.list(), b))
                        .executes(ctx -> call(ctx, false))
                        .then(RequiredArgumentBuilder.<class_2168, class_2267>argument("origin", GimmickMinecraftAccess.vec3())
                                .executes(ctx -> call(ctx, true)))));
        event.getDispatcher().register(root);
    }

    /**
     * Chains aircraft, then payload, then an optional delay under the given prefix, and captures
     * shape for each executes. Payload suggestions are looked up in availablePayloads for the
     * source's world, using the aircraft already typed.
     */
    private static <T> RequiredArgumentBuilder<class_2168, T> tail(RequiredArgumentBuilder<class_2168, T> prefix,
                                                                   String shape) {
        RequiredArgumentBuilder<class_2168, class_2960> aircraft = RequiredArgumentBuilder
                .<class_2168, class_2960>argument("aircraft", new class_2232())
                .suggests((ctx, b) -> suggestIds(AirSupportRuntime.availablePayloads(ctx.getSource().method_9225()).keySet().stream().sorted().toList(), b));
        RequiredArgumentBuilder<class_2168, class_2960> payload = RequiredArgumentBuilder
                .<class_2168, class_2960>argument("payload", new class_2232())
                .suggests((ctx, b) -> suggestIds(AirSupportRuntime.availablePayloads(ctx.getSource().method_9225()).getOrDefault(identifier(ctx, "aircraft"), List.of()), b))
                .executes(ctx -> bombard(ctx, shape, 0));
        // The delay is in ticks from 0 to 72000; leaving it out runs with 0.
        payload.then(RequiredArgumentBuilder.<class_2168, Integer>argument("delay", IntegerArgumentType.integer(0, 72000))
                .executes(ctx -> bombard(ctx, shape, IntegerArgumentType.getInteger(ctx, "delay"))));
        return prefix.then(aircraft.then(payload));
    }

    /**
     * A case-sensitive prefix filter of the candidates against the text typed so far.
     */
    private static CompletableFuture<Suggestions> suggest(List<String> values, SuggestionsBuilder b) {
        for (String value : values) {
            if (value.startsWith(b.getRemaining())) {
                b.suggest(value);
            }
        }
        return b.buildFuture();
    }

    /**
     * The point shape uses a fixed 96 by 32 corridor, while the area shape uses a square of twice
     * the radius, for example radius 20 gives 40 by 40. The heading is the source's yaw, wrapped
     * by SuperbFixedWingFlightPolicy.wrapDegrees.
     */
    static GimmickDocument plan(CommandContext<class_2168> ctx, String shape, int delay) {
        class_2168 source = ctx.getSource();
        class_243 point = GimmickMinecraftAccess.position(ctx, "position");
        double heading = SuperbFixedWingFlightPolicy.wrapDegrees(GimmickMinecraftAccess.yaw(source));
        double length = 96.0;
        double width = 32.0;
        if (shape.equals("area")) {
            length = width = DoubleArgumentType.getDouble(ctx, "radius") * 2.0;
        }
        GimmickDocument.Bombard action = new GimmickDocument.Bombard(
                identifier(ctx, "aircraft"),
                identifier(ctx, "payload"),
                shape,
                new GimmickDocument.Point(
                        DwEntityRuntimeAccess.x(point),
                        DwEntityRuntimeAccess.y(point),
                        DwEntityRuntimeAccess.z(point)),
                heading,
                length,
                width,
                "LEVEL",
                120.0,
                10
        );
        // The document has an empty name and a single step with a random UUID and the requested
        // delay.
        GimmickDocument doc = new GimmickDocument("", List.of(new GimmickDocument.Step(UUID.randomUUID(), delay, action)));
        // Encoding and then decoding sends command-built plans through the same
        // GimmickCodec.decode path as stored documents, so its exceptions reach bombard's catch.
        return GimmickCodec.decode(GimmickCodec.encode(doc));
    }

    private static int bombard(CommandContext<class_2168> ctx, String shape, int delay) {
        try {
            class_2168 source = ctx.getSource();
            AirSupportRuntime.invoke(plan(ctx, shape, delay), source);
            // The delay is reported in ticks and in seconds at 20 ticks per second; for example,
            // 30 ticks shows as 1.50.
            source.method_9226(() -> TaczNpcFireText.translatable("dwe.gimmick.scheduled", delay, String.format(Locale.ROOT, "%.2f", delay / 20.0)), false);
            return 1;
        } catch (Exception bad) {
            ctx.getSource().method_9213(TaczNpcFireText.literal(bad.getMessage()));
            return 0;
        }
    }

    private static String identifier(CommandContext<class_2168> ctx, String key) {
        String value = ctx.getArgument(key, class_2960.class).toString();
        // IDs under the minecraft namespace have that 10-character prefix removed and are
        // re-qualified by AirSupportCatalog.qualified; any other namespace is kept as given.
        return value.startsWith("minecraft:") ? AirSupportCatalog.qualified(value.substring(10)) : value;
    }

    private static CompletableFuture<Suggestions> suggestIds(List<String> values, SuggestionsBuilder b) {
        // Until a colon is typed, superbwarfare IDs are offered without their namespace
        // (superbwarfare:x becomes x). Once a colon is typed, full IDs are offered so the prefix
        // match still applies.
        return suggest(b.getRemaining().contains(":") ? values : values.stream()
                .map(value -> value.startsWith("superbwarfare:")
                        ? value.substring(value.indexOf(':') + 1)
                        : value)
                .toList(), b);
    }

    static GimmickDocument.Point callOrigin(CommandContext<class_2168> ctx) {
        // contextualPosition resolves the origin argument in the context of the command source.
        class_243 value = GimmickMinecraftAccess.contextualPosition(ctx, "origin");
        return new GimmickDocument.Point(
                DwEntityRuntimeAccess.x(value),
                DwEntityRuntimeAccess.y(value),
                DwEntityRuntimeAccess.z(value));
    }

    /**
     * Returns 1 as soon as the read is requested; whether the gimmick actually starts is reported
     * later by the callback.
     */
    private static int call(CommandContext<class_2168> ctx, boolean positioned) {
        class_2168 source = ctx.getSource();
        try {
            GimmickDocument.Point origin = positioned ? callOrigin(ctx) : null;
            String name = GimmickStorage.id(StringArgumentType.getString(ctx, "name"));
            // The world time is captured when the command runs and passed to invoke, so scheduling
            // counts from the command rather than from when loading finishes.
            long started = source.method_9225().method_8510();
            GimmickPackets.readForCommand(name, source.method_9211(), (loaded, error) -> {
                try {
                    if (error != null) {
                        // A load error is rethrown into the local catch, so it shares the message
                        // path with invocation failures; a null message falls back to a fixed
                        // text.
                        throw error;
                    }
                    AirSupportRuntime.invoke(loaded.document(), source, started, origin);
                    source.method_9226(() -> TaczNpcFireText.translatable("dwe.gimmick.started", name), false);
                } catch (Exception failure) {
                    source.method_9213(TaczNpcFireText.literal(failure.getMessage() == null
                            ? "Gimmick invocation failed"
                            : failure.getMessage()));
                }
            });
            return 1;
        } catch (Exception bad) {
            source.method_9213(TaczNpcFireText.literal(bad.getMessage()));
            return 0;
        }
    }
}
