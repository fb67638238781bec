/*
 * Registers the tactical order item, the command hook and two listeners: server ticks go to
 * TacticalOrderService.tick and player logouts to TacticalOrderService.logout. give builds stacks
 * of that item for a tactic the service knows, so register must run before give, because give uses
 * the item field it sets. installSamples copies the bundled presets into the default storage
 * directory.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.io.Serializable;

import net.lorvifen.warfare.fabric.event.PlayerEvent;
import net.lorvifen.warfare.fabric.event.ServerTickEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.vehicle.runtime.TacticalOrderService;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

public final class TacticalOrders {
    /**
     * Null until register runs.
     */
    private static class_1792 item;
    private TacticalOrders() {}
    public static void register(WarfareEventBus modBus) {
        // Registered under the id lorvifen_warfare_vehicle:tactical_order.
        item = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("lorvifen_warfare_vehicle", "tactical_order"), new TacticalOrderItem());
        WarfarePlatform.EVENT_BUS.addListener(TacticalOrderCommands::register);
        // Each lambda casts the incoming event to the type it handles; an event of any other type
        // would throw ClassCastException.
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener & Serializable)event -> onServerTick((ServerTickEvent.Post)event));
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener & Serializable)event -> onPlayerLoggedOut((PlayerEvent.PlayerLoggedOutEvent)event));
    }
    public static void installSamples() { TacticalOrderPresets.install(); }
    /**
     * Failures throw IllegalArgumentException with a message key. A blank appearance means the
     * definition's default, and count must be 1..16.
     */
    public static void give(class_3222 player, String tactic, String appearance, int count) {
        var entry = TacticalOrderService.entry(tactic); if (entry == null) throw new IllegalArgumentException("dwe.tactical.unavailable");
        var definition = entry.file().definition();
        if (appearance.isBlank()) appearance = definition.defaultAppearance();
        if (!definition.appearances().contains(appearance) || count < 1 || count > 16) throw new IllegalArgumentException("dwe.tactical.invalid_item");
        // The tactic and appearance are stored on the stack before refresh is called on it.
        class_1799 stack = new class_1799(item, count); TacticalItemData.set(stack, tactic, appearance); TacticalItemData.refresh(stack);
        // A custom name is set, as literal text, only when the definition's name is not blank.
        if (!definition.name().isBlank()) stack.method_57379(class_9334.field_49631, class_2561.method_43470(definition.name()));
        if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false); player.field_7498.method_7623();
    }
    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side player instances are forwarded to the service.
        class_1657 entity = event.getEntity(); if (entity instanceof class_3222 player) TacticalOrderService.logout(player);
    }
    private static void onServerTick(ServerTickEvent.Post event) { TacticalOrderService.tick(); }
}
