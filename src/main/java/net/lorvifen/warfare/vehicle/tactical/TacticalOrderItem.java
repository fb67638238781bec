/*
 * Item for tactical orders whose server-side behaviour is delegated to TacticalOrderService. Using
 * it asks the service to begin, the per-use callback calls hold, and the stop callback calls
 * cancel. Every server inventory tick refreshes the stack's data and the holder's cooldown view.
 * The use duration of 72000 ticks is far beyond the largest hold_ticks a definition may carry
 * (200). Tooltips read the id and cached values through TacticalItemData.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.util.List;

import net.lorvifen.warfare.vehicle.runtime.TacticalOrderService;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class TacticalOrderItem extends class_1792 {
    public TacticalOrderItem() {
        // method_7889(16) caps stacks at 16, the same upper bound as the give command's count
        // argument.
        super(new class_1792.class_1793().method_7889(16));
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Only a server player can be refused: when begin returns false, method_22431 is returned
        // without starting use. On any other player, such as the client-side copy, use always
        // starts.
        if (player instanceof class_3222 serverPlayer
                && !TacticalOrderService.begin(serverPlayer, hand, stack)) {
            return class_1271.method_22431(stack);
        }
        player.method_6019(hand);
        return class_1271.method_22428(stack);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1657 player = context.method_8036();
        // Use on a block goes through the same path as use in the air. Without a player it returns
        // field_5811.
        return player == null ? class_1269.field_5811
                : method_7836(context.method_8045(), player, context.method_20287()).method_5467();
    }

    @Override
    public int method_7881(class_1799 stack, class_1309 user) {
        return 72_000;
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8952;
    }

    @Override
    public void method_7852(class_1937 level, class_1309 user, class_1799 stack, int remaining) {
        // Only server players are forwarded, and remaining is not passed on; the service works
        // from the player and stack.
        if (user instanceof class_3222 player) {
            TacticalOrderService.hold(player, stack);
        }
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 level, class_1309 user, int remaining) {
        if (user instanceof class_3222 player) {
            // The service cancel takes only the player, so it cannot tell which stack stopped.
            TacticalOrderService.cancel(player);
        }
    }

    @Override
    public void method_7888(class_1799 stack, class_1937 level, class_1297 holder, int slot, boolean selected) {
        // Runs for stacks in every slot, not only the selected one, and only where field_9236 is
        // false, so the service is asked to set up the cooldown view on each such tick.
        if (!level.field_9236) {
            TacticalItemData.refresh(stack);
            if (holder instanceof class_3222 player) {
                TacticalOrderService.initCooldownView(player);
            }
        }
    }

    @Override
    public void method_7851(
            class_1799 stack,
            class_1792.class_9635 context,
            List<class_2561> tooltip,
            class_1836 flag
    ) {
        // The id line is shown only when the stored tactic is not blank. With cached data the
        // hold, range and movement lines follow; without it a status key from TacticalItemData is
        // shown. The help line is always added last.
        String id = TacticalItemData.tactic(stack);
        if (!id.isBlank()) {
            tooltip.add(class_2561.method_43470(id).method_27692(class_124.field_1080));
        }
        TacticalItemData.Tooltip snapshot = TacticalItemData.tooltip(stack);
        if (snapshot != null) {
            tooltip.add(class_2561.method_43469("dwe.tactical.tooltip.hold", snapshot.seconds())
                    .method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43469("dwe.tactical.tooltip.range", snapshot.distance())
                    .method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43471(snapshot.allowMovement()
                            ? "dwe.tactical.tooltip.move_allowed"
                            : "dwe.tactical.tooltip.move_cancel")
                    .method_27692(class_124.field_1080));
        } else {
            tooltip.add(class_2561.method_43471(TacticalItemData.tooltipStatus(stack))
                    .method_27692(class_124.field_1063));
        }
        tooltip.add(class_2561.method_43471("dwe.tactical.item_help")
                .method_27692(class_124.field_1063));
    }
}
