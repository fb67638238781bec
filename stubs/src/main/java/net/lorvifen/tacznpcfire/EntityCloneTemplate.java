// Stand-in for the maker's EntityCloneTemplate: a stored entity clone (saved entity NBT, kind, mods it needs).
package net.lorvifen.tacznpcfire;

import java.util.List;

import net.minecraft.class_2487;

public record EntityCloneTemplate(String templateId, String name, EntityCloneKind kind, class_2487 entityNbt,
                                  List<String> requiredMods) {
    public EntityCloneTemplate {
        requiredMods = requiredMods == null ? List.of() : List.copyOf(requiredMods);
    }
}
