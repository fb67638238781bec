package net.lorvifen.warfare.vehicle.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.lorvifen.warfare.vehicle.tactical.TacticalItemData;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderItem;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TacticalServiceRulesTest {
    /**
     * Clears state left by begin so that a later test's throttle window starts fresh.
     */
    @AfterEach
    void resetService() {
        TacticalOrderService.reset();
    }

    /** The reason key inside a "request failed" chat message. */
    private static String reason(class_2561 message) {
        // The cast assumes a translatable message whose first argument is itself translatable text
        // that carries the reason key.
        class_5250 text = (class_5250) message;
        assertEquals("dwe.tactical.request_failed", text.translationKey());
        return ((class_5250) text.translationArgs()[0]).translationKey();
    }

    @Test
    void beginRefusesWrongItemsUnknownTacticsAndRapidRetries(@TempDir Path run) {
        // Resets first as well, because a test that ran earlier may have left service state
        // behind.
        TacticalOrderService.reset();
        StandInWorld stand = new StandInWorld(run);
        class_3222 player = new class_3222(stand.server, stand.world, new GameProfile(UUID.randomUUID(), "Tester"));

        // Not a tactical order item.
        assertFalse(TacticalOrderService.begin(player, class_1268.field_5808, class_1799.field_8037));
        assertEquals(1, player.receivedMessages().size());
        assertEquals("dwe.tactical.invalid_item", reason(player.receivedMessages().get(0)));

        // Within 5 ticks of the last attempt: refused silently, and the window restarts.
        class_1799 order = new class_1799(new TacticalOrderItem());
        TacticalItemData.set(order, "air_strike", "default");
        // Four ticks keeps this second attempt inside the 5-tick window that started with the
        // first call.
        for (int i = 0; i < 4; i++) stand.world.tickEntities();
        assertFalse(TacticalOrderService.begin(player, class_1268.field_5808, order));
        // The count is unchanged, which shows this refusal sent no message.
        assertEquals(1, player.receivedMessages().size());

        // A tactic that the (empty) catalog does not hold.
        for (int i = 0; i < 5; i++) stand.world.tickEntities();
        // The window restarted at the refused attempt, so five more ticks are needed before begin
        // checks the tactic again.
        assertFalse(TacticalOrderService.begin(player, class_1268.field_5808, order));
        assertEquals(2, player.receivedMessages().size());
        assertEquals("dwe.tactical.unavailable", reason(player.receivedMessages().get(1)));

        // A spectator cannot use an order at all.
        player.setGameMode(false, true);
        for (int i = 0; i < 5; i++) stand.world.tickEntities();
        // A spectator is reported as invalid_item, not unavailable, even though the catalog still
        // lacks the tactic.
        assertFalse(TacticalOrderService.begin(player, class_1268.field_5808, order));
        assertEquals("dwe.tactical.invalid_item", reason(player.receivedMessages().get(2)));
    }

    @Test
    void supportDecisionSucceedsFailsOrWaits() {
        // Four supported against four required succeeds, however many remain.
        assertEquals(1, VehicleSupportDecision.decide(4, 0, 4));
        assertEquals(1, VehicleSupportDecision.decide(5, 3, 4));
        // Worked example: 2 supported, 1 remaining, 4 required cannot succeed.
        assertEquals(-1, VehicleSupportDecision.decide(2, 1, 4));
        // Two supported plus two remaining could still reach four, so the verdict is to wait (0).
        assertEquals(0, VehicleSupportDecision.decide(2, 2, 4));
    }
}
