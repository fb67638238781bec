/*
 * Describes one place an NPC can be taken from, either a cloned entry named by a reference string
 * or a soulstone in an inventory slot, and gives it a key that depends only on the field that
 * identifies it.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleNpcSourceOption(
        Kind kind,
        String reference,
        int inventorySlot,
        String displayName,
        String entityType
) {
    public enum Kind {
        JSON_CLONE,
        SOULSTONE
    }

    public SuperbVehicleNpcSourceOption {
        // A null kind falls back to JSON_CLONE.
        kind = kind == null ? Kind.JSON_CLONE : kind;
        reference = bounded(reference, 140);
        // Only soulstones use a slot, clamped into 0..255 (300 becomes 255); clone entries always
        // store -1.
        inventorySlot = kind == Kind.SOULSTONE
                ? Math.max(0, Math.min(255, inventorySlot))
                : -1;
        displayName = bounded(displayName, 128);
        entityType = bounded(entityType, 160);
    }

    /**
     * Soulstones are keyed by slot and clones by reference, so two clone entries with the same
     * reference share a key.
     */
    public String stableKey() {
        return kind == Kind.SOULSTONE
                ? "soulstone/" + inventorySlot
                : "clone/" + reference;
    }

    private static String bounded(String value, int maximum) {
        String safe = value == null ? "" : value.trim();
        return safe.length() <= maximum ? safe : safe.substring(0, maximum);
    }
}
