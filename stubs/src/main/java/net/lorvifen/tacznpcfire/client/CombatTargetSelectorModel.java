// Stand-in for the maker's CombatTargetSelectorModel: the target-entity picker's list, filters and selection.
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.lorvifen.warfare.api.combat.TargetEntityOption;

public class CombatTargetSelectorModel {
    public enum TypeFilter {
        ALL,
        PLAYER,
        VEHICLE,
        HOSTILE,
        CREATURE,
        AMBIENT,
        WATER,
        MISC;

        boolean accepts(TargetEntityOption.Type type) {
            return this == ALL || name().equals(type.name());
        }
    }

    /** Which options the list shows: all, only selected, or only unselected ones. */
    public enum ViewMode {
        ALL,
        SELECTED,
        UNSELECTED
    }

    private final List<TargetEntityOption> options;
    private final Set<String> selected = new LinkedHashSet<>();
    private final Set<String> selectedMods = new TreeSet<>();
    private boolean noMods;
    private String search = "";
    private TypeFilter typeFilter = TypeFilter.ALL;
    private ViewMode viewMode = ViewMode.ALL;

    public CombatTargetSelectorModel(List<TargetEntityOption> options, List<String> selectedIds) {
        this.options = List.copyOf(options);
        if (selectedIds != null) selected.addAll(selectedIds);
    }

    /** Options passing the search text, type filter, mod filter and view mode, in their original order. */
    public List<TargetEntityOption> filtered() {
        String term = search.trim().toLowerCase(Locale.ROOT);
        List<TargetEntityOption> result = new ArrayList<>();
        for (TargetEntityOption option : options) {
            if (!term.isEmpty() && !option.id().toLowerCase(Locale.ROOT).contains(term)) continue;
            if (!typeFilter.accepts(option.type())) continue;
            if (!modShown(namespace(option.id()))) continue;
            boolean isSelected = selected.contains(option.id());
            if (viewMode == ViewMode.SELECTED && !isSelected) continue;
            if (viewMode == ViewMode.UNSELECTED && isSelected) continue;
            result.add(option);
        }
        return result;
    }

    private boolean modShown(String modId) {
        if (noMods) return false;
        return selectedMods.isEmpty() || selectedMods.contains(modId);
    }

    public boolean isSelected(String id) {
        return selected.contains(id);
    }

    public void toggle(String id) {
        if (!selected.remove(id)) selected.add(id);
    }

    /** Selects (or clears) every option currently shown. */
    public void selectFiltered(boolean select) {
        for (TargetEntityOption option : filtered()) {
            if (select) {
                selected.add(option.id());
            } else {
                selected.remove(option.id());
            }
        }
    }

    public void replaceSelected(List<String> ids) {
        selected.clear();
        if (ids != null) selected.addAll(ids);
    }

    public List<String> selectedIds() {
        return List.copyOf(selected);
    }

    public int selectedCount() {
        return selected.size();
    }

    public int totalCount() {
        return options.size();
    }

    public String search() {
        return search;
    }

    public void search(String value) {
        search = value == null ? "" : value;
    }

    public TypeFilter typeFilter() {
        return typeFilter;
    }

    public void typeFilter(TypeFilter filter) {
        typeFilter = filter == null ? TypeFilter.ALL : filter;
    }

    public ViewMode viewMode() {
        return viewMode;
    }

    public void nextViewMode() {
        viewMode = ViewMode.values()[(viewMode.ordinal() + 1) % ViewMode.values().length];
    }

    /** Namespaces of the option ids, sorted. */
    public List<String> modIds() {
        Set<String> mods = new TreeSet<>();
        for (TargetEntityOption option : options) mods.add(namespace(option.id()));
        return List.copyOf(mods);
    }

    public Set<String> selectedMods() {
        return Set.copyOf(selectedMods);
    }

    public boolean noMods() {
        return noMods;
    }

    public void showAllMods() {
        noMods = false;
        selectedMods.clear();
    }

    public void showNoMods() {
        noMods = true;
        selectedMods.clear();
    }

    /** Adds or removes one mod from the shown set (leaving the "none" state). */
    public void toggleMod(String modId) {
        noMods = false;
        if (!selectedMods.remove(modId)) selectedMods.add(modId);
    }

    private static String namespace(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? "minecraft" : id.substring(0, colon);
    }
}
