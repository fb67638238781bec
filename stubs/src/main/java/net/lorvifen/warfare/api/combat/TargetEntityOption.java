// Stand-in for the maker's TargetEntityOption: an entity type id with its target category.
package net.lorvifen.warfare.api.combat;

import java.util.Locale;

public record TargetEntityOption(String id, Type type) {
    public enum Type {
        PLAYER,
        VEHICLE,
        HOSTILE,
        CREATURE,
        AMBIENT,
        WATER,
        MISC;

        /** Case-insensitive; blank or unknown text gives MISC. */
        public static Type parse(String value) {
            if (value == null || value.isBlank()) return MISC;
            try {
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return MISC;
            }
        }
    }
}
