/*
 * Checks the ledger of tactical orders, which keeps a receipt per request id and a cooldown per
 * player and cooldown group. A reused request id is refused as a duplicate, and a second order in
 * the same group waits out the cooldown. Restored state is filtered.
 */
package net.lorvifen.warfare.vehicle.tactical;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class TacticalOrderLedgerTest {
    private static final UUID PLAYER = UUID.randomUUID();
    private static final TacticalOrderDefinition STRIKE = TacticalOrderDefinition.defaults("strike", "default");

    @Test
    void cooldownRefusesUntilItRunsOut() {
        TacticalOrderLedger ledger = new TacticalOrderLedger();
        UUID first = UUID.randomUUID();
        ledger.accept(first, PLAYER, STRIKE, 100);
        assertEquals(STRIKE.cooldownTicks(), ledger.remaining(PLAYER, STRIKE.cooldownGroup(), 100));
        // At 100 + cooldownTicks the cooldown is over, as the last assertion shows, yet the reused
        // request id still fails with the duplicate message.
        assertEquals("dwe.tactical.duplicate", assertThrows(IllegalArgumentException.class,
                () -> ledger.check(first, PLAYER, STRIKE.cooldownGroup(), 100 + STRIKE.cooldownTicks())).getMessage());
        assertEquals("dwe.tactical.cooldown", assertThrows(IllegalArgumentException.class,
                () -> ledger.accept(UUID.randomUUID(), PLAYER, STRIKE, 101)).getMessage());
        // Cooldowns are per player, and ordering again at exactly 100 + cooldownTicks is allowed,
        // so the cooldown ends at that tick.
        assertDoesNotThrow(() -> ledger.accept(UUID.randomUUID(), UUID.randomUUID(), STRIKE, 101));
        assertDoesNotThrow(() -> ledger.accept(UUID.randomUUID(), PLAYER, STRIKE, 100 + STRIKE.cooldownTicks()));
    }

    @Test
    void resetAndActiveCooldowns() {
        TacticalOrderLedger ledger = new TacticalOrderLedger();
        ledger.accept(UUID.randomUUID(), PLAYER, STRIKE, 0);
        List<TacticalCooldownState> active = ledger.activeCooldowns(PLAYER, 200);
        assertEquals(1, active.size());
        // Accepted at tick 0 and read at tick 200, the cooldown has cooldownTicks - 200 left. A
        // reset with a null group clears it and reports 1.
        assertEquals(STRIKE.cooldownTicks() - 200, active.get(0).remaining(200));
        assertEquals(1, ledger.resetCooldowns(PLAYER, null, 200));
        assertEquals(0, ledger.remaining(PLAYER, STRIKE.cooldownGroup(), 200));
    }

    @Test
    void restoredReceiptsAndCooldowns() {
        TacticalOrderLedger ledger = new TacticalOrderLedger();
        UUID request = UUID.randomUUID();
        ledger.restoreReceipt(new TacticalOrderLedger.Receipt(request, PLAYER, "strike", 5, "accepted"));
        ledger.restoreCooldown(new TacticalOrderLedger.Cooldown(PLAYER, "Bad Group", 500));
        ledger.restoreCooldown(new TacticalOrderLedger.Cooldown(PLAYER, "strike", 500));
        // A receipt restored as accepted reads back as interrupted, and the "Bad Group" cooldown
        // is dropped while strike is kept.
        assertEquals("interrupted", ledger.receipts().get(0).state());
        assertEquals(1, ledger.cooldowns().size());
        ledger.finish(request, "finished");
        assertEquals("finished", ledger.receipts().get(0).state());
    }
}
