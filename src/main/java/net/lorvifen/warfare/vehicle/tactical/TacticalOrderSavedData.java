/*
 * Saves the tactical order ledger with the server's world data under the name
 * "dwe_tactical_orders". get returns that instance, built by the load function from a saved tag or
 * created empty. Cooldowns and receipts are written as compounds numbered from 0, each list
 * preceded by a count. Loading reads that many entries back through the ledger's restore methods,
 * which apply their own limits.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class TacticalOrderSavedData extends class_18 {
    public final TacticalOrderLedger ledger = new TacticalOrderLedger();
    public static TacticalOrderSavedData get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(new net.minecraft.class_18.class_8645(TacticalOrderSavedData::new, (t, r) -> load(t), null), "dwe_tactical_orders");
    }
    private static TacticalOrderSavedData load(class_2487 tag) {
        TacticalOrderSavedData data = new TacticalOrderSavedData();
        // The stored count is clamped to 0..MAX_COOLDOWNS. An entry whose Player text is not a
        // UUID throws IllegalArgumentException, is skipped, and loading moves on to the next
        // index.
        for (int i = 0; i < Math.min(TacticalOrderLedger.MAX_COOLDOWNS, Math.max(0, tag.method_10550("CooldownCount"))); i++) try {
            class_2487 c = tag.method_10562("C" + i); data.ledger.restoreCooldown(new TacticalOrderLedger.Cooldown(UUID.fromString(c.method_10558("Player")), c.method_10558("Group"), c.method_10537("Until"), c.method_10550("Duration")));
        } catch (IllegalArgumentException ignored) {}
        // Receipts are clamped to MAX_RECEIPTS the same way; a bad Request or Player UUID skips
        // only that entry.
        for (int i = 0; i < Math.min(TacticalOrderLedger.MAX_RECEIPTS, Math.max(0, tag.method_10550("ReceiptCount"))); i++) try {
            class_2487 r = tag.method_10562("R" + i); data.ledger.restoreReceipt(new TacticalOrderLedger.Receipt(UUID.fromString(r.method_10558("Request")), UUID.fromString(r.method_10558("Player")), r.method_10558("Tactic"), r.method_10537("At"), r.method_10558("State")));
        } catch (IllegalArgumentException ignored) {}
        data.method_80();
        return data;
    }
    @Override public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        // Indexes are written without gaps from 0, which the count-driven load loop depends on.
        // Duration is stored so that activeCooldowns can still report it after a restart.
        int i = 0; for (var c : ledger.cooldowns()) { class_2487 v = new class_2487(); v.method_10582("Player", c.player().toString()); v.method_10582("Group", c.group()); v.method_10544("Until", c.until()); v.method_10569("Duration", c.duration()); tag.method_10566("C" + i++, v); }
        tag.method_10569("CooldownCount", i);
        // The ledger lists receipts oldest first, so reloading them in index order keeps the same
        // eviction order.
        i = 0; for (var r : ledger.receipts()) { class_2487 v = new class_2487(); v.method_10582("Request", r.request().toString()); v.method_10582("Player", r.player().toString()); v.method_10582("Tactic", r.tactic()); v.method_10544("At", r.at()); v.method_10582("State", r.state()); tag.method_10566("R" + i++, v); }
        tag.method_10569("ReceiptCount", i); return tag;
    }
}
