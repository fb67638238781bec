/*
 * Keeps two pieces of state for tactical orders: a per-player cooldown for each cooldown group,
 * and a bounded log of receipts keyed by request id. accept runs check first, so a duplicate
 * request, an active cooldown or a full cooldown table stops it before anything is recorded. After
 * that it stores the cooldown and a receipt marked "accepted", which finish can later overwrite
 * with another state. The restore methods refill both maps from saved data, and the two list
 * methods give snapshots for saving.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TacticalOrderLedger {
    public static final int MAX_COOLDOWNS = 8192;
    public static final int MAX_RECEIPTS = 512;
    /**
     * duration is the cooldown length passed to accept. The three-argument form stores 0, and
     * activeCooldowns then reports the remaining time as the duration.
     */
    public record Cooldown(java.util.UUID player, String group, long until, int duration) {
        public Cooldown(java.util.UUID player, String group, long until) { this(player, group, until, 0); }
    }
    public record Receipt(java.util.UUID request, java.util.UUID player, String tactic, long at, String state) {}
    private final Map<String, Cooldown> cooldowns = new LinkedHashMap<>();
    private final LinkedHashMap<java.util.UUID, Receipt> receipts = new LinkedHashMap<>();
    /**
     * Builds one key per player and group, so a new cooldown for the same pair replaces the old
     * entry rather than adding another.
     */
    private static String key(java.util.UUID player, String group) { return player + "/" + group; }
    /**
     * An expired entry and a missing entry both give 0. For example, until 120 with now 100
     * returns 20; with now 130 it returns 0.
     */
    public long remaining(java.util.UUID player, String group, long now) {
        Cooldown c = cooldowns.get(key(player, group));
        return c == null ? 0L : Math.max(0L, c.until - now);
    }

    /**
     * A null group clears every group for the player. Only entries still running (until > now) are
     * removed and counted; expired ones are left for check to purge.
     */
    public int resetCooldowns(java.util.UUID player, String group, long now) {
        int before = cooldowns.size();
        cooldowns.values().removeIf(cooldown -> cooldown.player().equals(player)
            && (group == null || cooldown.group().equals(group)) && cooldown.until() > now);
        return before - cooldowns.size();
    }
    /**
     * The duplicate test runs before the cooldown test, and expired entries are purged only after
     * both pass. The capacity test lets an existing key through because put will replace it rather
     * than grow the map.
     */
    public void check(java.util.UUID request, java.util.UUID player, String group, long now) {
        if (receipts.containsKey(request)) throw new IllegalArgumentException("dwe.tactical.duplicate");
        if (remaining(player, group, now) > 0) throw new IllegalArgumentException("dwe.tactical.cooldown");
        cooldowns.values().removeIf(c -> c.until <= now);
        if (cooldowns.size() >= MAX_COOLDOWNS && !cooldowns.containsKey(key(player, group))) throw new IllegalArgumentException("dwe.tactical.capacity");
    }
    public void accept(java.util.UUID request, java.util.UUID player, TacticalOrderDefinition definition, long now) {
        check(request, player, definition.cooldownGroup(), now);
        // A zero-tick definition records no cooldown. Any older entry for this key has already
        // expired, since check would have thrown otherwise.
        if (definition.cooldownTicks() > 0) cooldowns.put(key(player, definition.cooldownGroup()),
            new Cooldown(player, definition.cooldownGroup(), now + definition.cooldownTicks(), definition.cooldownTicks()));
        while (receipts.size() >= MAX_RECEIPTS) receipts.remove(receipts.keySet().iterator().next());
        receipts.put(request, new Receipt(request, player, definition.id(), now, "accepted"));
    }
    public void finish(java.util.UUID request, String state) {
        Receipt r = receipts.get(request);
        // Unknown requests are ignored. Putting to an existing key keeps its place in insertion
        // order, so finishing a receipt does not delay its eviction.
        if (r != null) receipts.put(request, new Receipt(r.request, r.player, r.tactic, r.at, state));
    }

    public List<TacticalCooldownState> activeCooldowns(java.util.UUID player, long now) {
        java.util.ArrayList<TacticalCooldownState> active = new java.util.ArrayList<>();
        for (Cooldown cooldown : cooldowns.values()) {
            if (cooldown.player().equals(player) && cooldown.until() > now) {
                // Remaining time is capped at 72000. For example, until - now = 100000 with
                // duration 0 gives remaining 72000 and duration 72000, because duration is never
                // below remaining.
                int remaining = (int) Math.min(72_000L, cooldown.until() - now);
                int duration = Math.max(remaining, Math.min(cooldown.duration(), 72_000));
                active.add(new TacticalCooldownState(cooldown.group(), now + remaining, duration));
            }
        }
        return List.copyOf(active);
    }
    public List<Cooldown> cooldowns() { return List.copyOf(cooldowns.values()); }
    public List<Receipt> receipts() { return List.copyOf(receipts.values()); }
    public void restoreCooldown(Cooldown c) {
        // Entries are dropped when the table is full, the group fails the pattern (lowercase
        // letter or digit first, at most 64 characters) or until is negative.
        if (cooldowns.size() < MAX_COOLDOWNS && c.group.matches("[a-z0-9][a-z0-9_-]{0,63}") && c.until >= 0) cooldowns.put(key(c.player, c.group), c);
    }
    public void restoreReceipt(Receipt r) {
        // A receipt saved while still "accepted" never reached finish, so it comes back as
        // "interrupted".
        if (receipts.size() < MAX_RECEIPTS) receipts.put(r.request, new Receipt(r.request, r.player, r.tactic, r.at, r.state.equals("accepted") ? "interrupted" : r.state));
    }
}
