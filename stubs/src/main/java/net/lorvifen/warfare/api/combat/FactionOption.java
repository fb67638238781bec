// Stand-in for the maker's FactionOption: one faction shown in the editor picker.
package net.lorvifen.warfare.api.combat;

public record FactionOption(String id, String name, int color) {
}
