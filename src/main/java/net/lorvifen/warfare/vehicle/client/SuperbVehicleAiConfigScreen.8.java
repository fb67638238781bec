package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.client.DwEditorSaveTracker;
import net.lorvifen.warfare.api.combat.FactionOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);
    /**
     * The order here is the picker order. Each name, in lower case, is the suffix of its
     * translation key.
     */
    private static final String[] MODES = {"OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL"};
    private static final String[] COMBAT_MODES = {"HOLD", "ADVANCE", "RETREAT"};

    private final int entityId;
    private SuperbVehicleAiEditorContext editorContext;
    private final CombatTargetSelectorModel targetSelector;
    private final VehicleGimmickDraft gimmicks;
    /**
     * The policy and movement exactly as sent, kept with the pending save.
     */
    private record SubmittedSave(SuperbVehicleAiPolicySnapshot policy, SuperbVehicleMovementSnapshot movement) {}

    private final DwEditorSaveTracker<SubmittedSave> saveTracker = new DwEditorSaveTracker<>();
    private String saveStatus = "";
    /**
     * Empty means no clone is queued.
     */
    private String queuedClone = "";

    private boolean enabled;
    private String mode;
    private String selectedFactionId;
    private String combatMode;

    /**
     * Insertion order is kept, so rules always list in the same order.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private Picker picker = Picker.NONE;
    private int pickerScroll;
    private String selectedWeaponKey = "";

    private final Map<SuperbVehicleAiModeProfile.Field, class_4185> toggleButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private class_4185 enabledButton;
    private class_4185 modeButton;
    private class_4185 factionButton;
    private class_4185 combatModeButton;
    private class_4185 weaponUseModeButton;
    private class_4185 weaponEnabledButton;
    private class_342 weaponPreferenceBox;
    private class_4185 weaponCrewRequirementButton;
    private class_4185 weaponPauseMovementButton;
    private int targetEntityScroll;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;

    private final Map<SuperbVehicleAiModeProfile.Page, class_4185> aiPageButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);

    private enum Picker { NONE, CREW_DESTRUCTION, IDLE_MODE, COMBAT_MODE, FACTION, TARGET_TYPE, TARGET_MOD }
    private enum TargetTagFlyoutMode { NONE, INCLUDE, EXCLUDE }
    /**
     * The short constructor makes an enabled option. Use color -1 for no swatch.
     */
    private record PickerOption(String key, String label, int color, boolean selected, boolean enabled) {
        private PickerOption(String key, String label, int color, boolean selected) { this(key, label, color, selected, true); }
    }
    private record PickerLayout(SuperbVehicleAiEditorLayout.Bounds outer, SuperbVehicleAiEditorLayout.Bounds list,
                                int rows, boolean anchored) {}

    /**
     * Draws only the part of the section that lies inside the scrolling viewport, and nothing when
     * they do not overlap.
     */
    private void drawClippedAiSection(class_332 graphics, SuperbVehicleAiEditorLayout.Bounds section,
                                      SuperbVehicleAiEditorLayout.Bounds viewport, String title) {
        int visibleTop = Math.max(section.y(), viewport.y());
        int visibleBottom = Math.min(section.bottom(), viewport.bottom());
        if (visibleTop >= visibleBottom) return;
        graphics.method_25294(section.x(), visibleTop, section.right(), visibleBottom,
                -1256644825);
        // The top and bottom borders are drawn only when that edge is itself inside the viewport.
        // Otherwise they would cut across content that is partly scrolled out.
        if (section.y() >= viewport.y())
            graphics.method_25294(section.x(), section.y(), section.right(), section.y() + 1,
                    -12959926);
        if (section.bottom() <= viewport.bottom())
            graphics.method_25294(section.x(), section.bottom() - 1, section.right(), section.bottom(),
                    -12959926);
        graphics.method_25294(section.x(), visibleTop, section.x() + 1, visibleBottom,
                -12959926);
        graphics.method_25294(section.right() - 1, visibleTop, section.right(), visibleBottom,
                -12959926);
        int titleY = section.y() + 6;
        // The title is drawn only when its whole 9-pixel line fits in the viewport. A partly
        // visible title is not drawn at all.
        if (titleY >= viewport.y() && titleY + 9 <= viewport.bottom()) {
            String safeTitle = title == null ? "" : title;
            graphics.method_51433(this.field_22793, safeTitle,
                    section.x() + 10, titleY, -5767312, false);
        }
        int dividerY = section.y() + 16;
        if (dividerY >= visibleTop && dividerY < visibleBottom) {
            VehicleEditorSection.drawDivider(graphics, section.x(), section.y(), section.width());
        }
    }

    private void drawWeaponRuleDetailLabel(class_332 graphics, int x, int y, int width,
                                           String suffix, int color) {
        drawWeaponLabel(graphics, x, y, width, tr("screen.tacznpcfire.vehicle_ai.weapon_rule." + suffix), color);
    }

    private void drawWeaponLabel(class_332 graphics, int x, int y, int width, String text, int color) {
        if (this.field_22793.method_1727(text) <= width) {
            graphics.method_51433(this.field_22793, text, x, y, color, false);
            return;
        }
        // Too wide for one line: wrap onto at most two lines, shifted up to stay centred on the row
        TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, text, x, y - 5, width, color, 2);
    }

    private void drawBoundedLabel(class_332 graphics, SuperbVehicleAiEditorLayout.RowBounds row,
                                  String suffix) {
        drawBoundedText(graphics, row.labelX(), row.labelY(), row.labelWidth(),
                tr("screen.tacznpcfire.vehicle_ai." + suffix), -1511688);
    }

    /**
     * Null is drawn as empty text, and the trim width is at least 1.
     */
    private void drawBoundedText(class_332 graphics, int x, int y, int width, String value, int color) {
        graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793,
                value == null ? "" : value, Math.max(1, width)), x, y, color, false);
    }

    private void drawInputFrame(class_332 graphics, class_342 box, int x, int y, int width) {
        drawInputFrame(graphics, box, x, y, width, true);
    }

    private void drawInputFrame(class_332 graphics, class_342 box, int x, int y, int width,
                                boolean active) {
        TaczNpcFireUiTheme.drawInputFrame(graphics, x, y, width, 18,
                box != null && box.method_25370(), active);
    }

    private void drawScrollBar(class_332 graphics, int x, int y, int width, int height,
                               int scroll, int total, int visible) {
        SuperbVehicleAiEditorLayout.Bounds track = new SuperbVehicleAiEditorLayout.Bounds(x, y, width, height);
        SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                track, scroll, total, visible);
        TaczNpcFireUiTheme.drawScrollbar(graphics, x, y, width, height,
                thumb.y(), thumb.height(), false);
    }

    /**
     * Opening a picker closes any target tag flyout. Null is treated as NONE, and the list starts
     * at the top.
     */
    private void openPicker(Picker value) {
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        picker = value == null ? Picker.NONE : value;
        pickerScroll = 0;
    }

    /**
     * Refreshes the faction button because a faction pick changes only the stored id.
     */
    private void closePicker() { picker = Picker.NONE; pickerScroll = 0; refreshSelectionButtons(); }

    /**
     * The list is rebuilt on every call. Render, click and scroll each rebuild it, and a row index
     * only means the same option if the order is stable.
     */
    private List<PickerOption> pickerOptions() {
        List<PickerOption> result = new ArrayList<>();
        if (picker == Picker.CREW_DESTRUCTION) {
            for (SuperbVehicleGimmickPolicy.CrewDestruction option : SuperbVehicleGimmickPolicy.CrewDestruction.values()) {
                result.add(new PickerOption(option.name(), tr("dwe.crew.destruction."
                        + option.name().toLowerCase(Locale.ROOT)), -1, option.name().equals(gimmicks.crewDestruction)));
            }
        } else if (picker == Picker.IDLE_MODE) {
            for (String option : MODES) result.add(new PickerOption(option, tr("screen.tacznpcfire.vehicle_ai.mode."
                    + option.toLowerCase(Locale.ROOT)), -1, option.equals(mode)));
        } else if (picker == Picker.COMBAT_MODE) {
            for (String option : COMBAT_MODES) result.add(new PickerOption(option, tr("screen.tacznpcfire.vehicle_ai.combat_mode."
                    + option.toLowerCase(Locale.ROOT)), -1, option.equals(combatMode)));
        } else if (picker == Picker.FACTION) {
            // The "none" entry uses an empty key, which the label and this check treat as no
            // faction.
            result.add(new PickerOption("", tr("screen.tacznpcfire.vehicle_ai.faction_none"), -1,
                    selectedFactionId.isBlank()));
            for (FactionOption option : editorContext.factionOptions()) {
                // The stored faction may be either the id or a name, and names are compared
                // without regard to case.
                boolean selected = option.id().equals(selectedFactionId) || option.name().equalsIgnoreCase(selectedFactionId);
                result.add(new PickerOption(option.id(), option.name() + "  [#" + option.id() + "]", option.color(), selected));
            }
        } else if (picker == Picker.TARGET_TYPE) {
            for (CombatTargetSelectorModel.TypeFilter type : CombatTargetSelectorModel.TypeFilter.values())
                result.add(new PickerOption(type.name(), tr("screen.tacznpcfire.vehicle_ai.targets.type."
                        + type.name().toLowerCase(Locale.ROOT)), -1, type == targetSelector.typeFilter()));
        } else if (picker == Picker.TARGET_MOD) {
            // With no mods selected and "none" not set, all mods count as shown, so "all" is
            // marked as selected.
            result.add(new PickerOption("__all__", tr("screen.tacznpcfire.vehicle_ai.targets.mods_all"),
                    -1, !targetSelector.noMods() && targetSelector.selectedMods().isEmpty()));
            result.add(new PickerOption("__none__", tr("screen.tacznpcfire.vehicle_ai.targets.mods_none"),
                    -1, targetSelector.noMods()));
            for (String modId : targetSelector.modIds())
                result.add(new PickerOption(modId, modId, -1, targetSelector.selectedMods().contains(modId)));
        }
        return result;
    }

    private void renderPicker(class_332 graphics, int mouseX, int mouseY) {
        if (picker == Picker.NONE) return;
        List<PickerOption> options = pickerOptions();
        PickerLayout layout = pickerLayout(options.size());
        int rows = layout.rows();
        // The option count can change while the picker stays open, so the scroll is clamped again
        // on every frame.
        int maxScroll = Math.max(0, options.size() - rows);
        pickerScroll = Math.max(0, Math.min(pickerScroll, maxScroll));
        int x = layout.outer().x(), y = layout.outer().y(), width = layout.outer().width(), height = layout.outer().height();
        int listX = layout.list().x(), listY = layout.list().y(), listWidth = layout.list().width();
        boolean overflow = options.size() > rows;
        // Leaves room for the 13-pixel scrollbar plus a 2-pixel gap.
        int rowWidth = listWidth - (overflow ? 15 : 0);
        graphics.method_51448().method_22903();
        // Lift the popup above the rest of the editor
        graphics.method_51448().method_22904(0.0, 0.0, 1100.0);
        // Only an unanchored popup dims the whole editor and shows a title.
        if (!layout.anchored()) graphics.method_25294(0, 0, editorWidth(), editorHeight(), -2013265920);
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, width, height);
        TaczNpcFireUiTheme.drawFrame(graphics, x, y, width, height);
        if (!layout.anchored()) graphics.method_51433(this.field_22793, tr(pickerTitleKey()), x + 8, y + 8, -5767312, false);
        TaczNpcFireUiTheme.drawInsetFrame(graphics, listX, listY, listWidth, rows * 22);
        for (int row = 0; row < rows; row++) {
            int index = pickerScroll + row;
            if (index >= options.size()) break;
            PickerOption option = options.get(index);
            int rowY = listY + row * 22;
            boolean hovered = option.enabled() && contains(listX, rowY, rowWidth, 21, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, listX, rowY, rowWidth, 22,
                    option.selected(), hovered);
            int textX = listX + 5;
            // A negative colour means no swatch. Colours are treated as RGB, and the alpha is
            // forced opaque.
            if (option.color() >= 0) {
                graphics.method_25294(textX, rowY + 6, textX + 10, rowY + 16, 0xff000000 | option.color());
                textX += 15;
            }
            String label = option.label();
            graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, label,
                    Math.max(1, listX + rowWidth - textX - 5)), textX, rowY + 6,
                    !option.enabled() ? -3547393
                            : option.selected() ? -5767312 : -1511688,
                    false);
        }
        if (overflow) {
            int listHeight = rows * 22;
            int trackX = listX + listWidth - 13;
            // The thumb is sized to the visible share of the list, at least 12 pixels. With 9 rows
            // and 30 options: listHeight 198, thumb 198*9/30 = 59, travel 139. At scroll 10 of
            // maxScroll 21 the thumb sits 139*10/21 = 66 pixels down.
            int thumbHeight = Math.max(12, listHeight * rows / options.size());
            int travel = Math.max(0, listHeight - thumbHeight);
            int thumbY = listY + (maxScroll == 0 ? 0 : travel * pickerScroll / maxScroll);
            TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, listY, 13, listHeight, thumbY, thumbHeight, false);
        }
        graphics.method_51448().method_22909();
    }

    /**
     * While the picker is open it takes every click. A click outside the popup closes it, and true
     * is always returned so nothing beneath reacts. Only the left button picks a row, and disabled
     * rows are ignored.
     */
    private boolean handlePickerClick(double mouseX, double mouseY, int button) {
        List<PickerOption> options = pickerOptions();
        PickerLayout layout = pickerLayout(options.size());
        int rows = layout.rows();
        if (!contains(layout.outer().x(), layout.outer().y(), layout.outer().width(), layout.outer().height(), mouseX, mouseY)) { closePicker(); return true; }
        int listX = layout.list().x(), listY = layout.list().y(), listWidth = layout.list().width(), listHeight = rows * 22;
        if (button == 0 && contains(listX, listY, listWidth, listHeight, mouseX, mouseY)) {
            // The row comes from the offset into the 22-pixel grid: with listY 100 and mouseY 150
            // it is row 2, which maps to option pickerScroll + 2.
            int row = ((int) mouseY - listY) / 22;
            int index = pickerScroll + row;
            if (index >= 0 && index < options.size()) {
                PickerOption option = options.get(index);
                if (option.enabled()) applyPickerOption(option);
            }
        }
        return true;
    }

    private void applyPickerOption(PickerOption option) {
        if (picker == Picker.CREW_DESTRUCTION) {
            gimmicks.crewDestruction = option.key(); closePicker(); rebuildForConditionalFields();
        } else if (picker == Picker.IDLE_MODE) {
            syncNumericValues(); mode = normalizeMode(option.key());
            // Choosing a mode also sets the enabled flag: OFF turns the AI off and any other mode
            // turns it on.
            enabled = !"OFF".equals(mode); closePicker(); rebuildForConditionalFields();
        } else if (picker == Picker.COMBAT_MODE) {
            combatMode = normalizeCombatMode(option.key());
            closePicker(); refreshStateButtons();
        } else if (picker == Picker.FACTION) {
            selectedFactionId = option.key(); closePicker();
        } else if (picker == Picker.TARGET_TYPE) {
            // A key that is not a known type falls back to ALL.
            try { targetSelector.typeFilter(CombatTargetSelectorModel.TypeFilter.valueOf(option.key())); }
            catch (IllegalArgumentException ignored) { targetSelector.typeFilter(CombatTargetSelectorModel.TypeFilter.ALL); }
            // The filtered target list changes, so its scroll starts over at the top.
            targetEntityScroll = 0; closePicker(); method_37067(); method_25426();
        } else if (picker == Picker.TARGET_MOD) {
            // Mod filter is multi-select, so the picker stays open
            if ("__all__".equals(option.key())) targetSelector.showAllMods();
            else if ("__none__".equals(option.key())) targetSelector.showNoMods();
            else targetSelector.toggleMod(option.key());
            targetEntityScroll = 0;
        }
    }

    /**
     * Returns true whenever a picker is open, so the wheel never scrolls the editor behind it.
     * Each wheel event moves exactly one row, whatever the delta's size, and positive delta
     * scrolls up.
     */
    private boolean scrollPicker(double mouseX, double mouseY, double delta) {
        if (picker == Picker.NONE) return false;
        List<PickerOption> options = pickerOptions();
        PickerLayout layout = pickerLayout(options.size());
        int rows = layout.rows();
        if (contains(layout.outer().x(), layout.outer().y(), layout.outer().width(), layout.outer().height(), mouseX, mouseY)) {
            int maxScroll = Math.max(0, options.size() - rows);
            if (delta != 0.0 && maxScroll > 0)
                pickerScroll = Math.max(0, Math.min(maxScroll, pickerScroll - (int) Math.signum(delta)));
        }
        return true;
    }

    private int pickerX() { return panelLeft() + 226; }

    private int pickerY() { return panelTop() + 72; }

    private PickerLayout pickerLayout(int optionCount) {
        // Shows between 1 and 9 rows, and an empty option list still gets one row.
        int rows = Math.max(1, Math.min(9, Math.max(1, optionCount)));
        SuperbVehicleAiEditorLayout.Bounds outer = new SuperbVehicleAiEditorLayout.Bounds(
                pickerX(), pickerY(), 400, pickerHeight(rows));

        SuperbVehicleAiEditorLayout.Bounds list = new SuperbVehicleAiEditorLayout.Bounds(
                outer.x() + 8, outer.y() + 28, 400 - 16, rows * 22);
        return new PickerLayout(outer, list, rows, false);
    }

    private static int pickerHeight(int rows) { return 36 + rows * 22; }

    /**
     * Ranges are half-open: the right and bottom edges lie outside.
     */
    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) { return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height; }

    /**
     * False if either bound is null. Shared edges still count as inside.
     */
    private static boolean inside(SuperbVehicleAiEditorLayout.Bounds inner,
                                  SuperbVehicleAiEditorLayout.Bounds outer) {
        return inner != null && outer != null
                && inner.x() >= outer.x() && inner.y() >= outer.y()
                && inner.right() <= outer.right() && inner.bottom() <= outer.bottom();
    }
    /**
     * NONE falls back to the screen title.
     */
    private String pickerTitleKey() { return switch (picker) { case CREW_DESTRUCTION -> "dwe.crew.destruction"; case IDLE_MODE -> "screen.tacznpcfire.vehicle_ai.pick_idle_mode"; case COMBAT_MODE -> "screen.tacznpcfire.vehicle_ai.pick_combat_mode"; case FACTION -> "screen.tacznpcfire.vehicle_ai.pick_faction"; case TARGET_TYPE -> "screen.tacznpcfire.vehicle_ai.targets.pick_type"; case TARGET_MOD -> "screen.tacznpcfire.vehicle_ai.targets.pick_mod"; default -> "screen.tacznpcfire.vehicle_ai.title"; }; }

    private void refreshStateButtons() {
        setButtonLabel(enabledButton, enabledLabel()); setButtonLabel(modeButton, modeLabel());
        setButtonLabel(combatModeButton, combatModeLabel());
        setButtonLabel(weaponUseModeButton, weaponUseModeLabel());
        WeaponRuleDraft selectedRule = weaponRules.get(selectedWeaponKey);
        // When no rule matches the selected key, the weapon buttons show off and the preference
        // box is inactive.
        setButtonLabel(weaponEnabledButton, onOff(selectedRule != null && selectedRule.enabled));
        setBoxActive(weaponPreferenceBox, selectedRule != null && selectedRule.enabled);
        setButtonLabel(weaponCrewRequirementButton, weaponCrewRequirementLabel());
        setButtonLabel(weaponPauseMovementButton, onOff(selectedRule != null && selectedRule.pauseMovementBeforeFire));
        for (Map.Entry<SuperbVehicleAiModeProfile.Field, class_4185> entry : toggleButtons.entrySet())
            setButtonLabel(entry.getValue(), onOff(toggle(entry.getKey())));
        for (Map.Entry<SuperbVehicleAiModeProfile.Page, class_4185> entry : aiPageButtons.entrySet())
            setButtonLabel(entry.getValue(), aiPageLabel(entry.getKey()));
        refreshSelectionButtons();
    }

    private void refreshSelectionButtons() { setButtonLabel(factionButton, factionLabel()); }

    /**
     * A stored faction that matches no option shows the "missing" label instead of the raw value.
     */
    private String factionLabel() {
        if (selectedFactionId == null || selectedFactionId.isBlank()) return tr("screen.tacznpcfire.vehicle_ai.faction_none");
        for (FactionOption option : editorContext.factionOptions()) {
            if (option.id().equals(selectedFactionId) || option.name().equalsIgnoreCase(selectedFactionId))
                return option.name() + "  [#" + option.id() + "]";
        }
        return tr("screen.tacznpcfire.vehicle_ai.faction_missing");
    }

    private String weaponRulesSummary() {
        if (weaponRules.isEmpty()) return tr("screen.tacznpcfire.vehicle_ai.weapon_rules_empty");
        int enabledCount = 0;
        for (WeaponRuleDraft rule : weaponRules.values()) if (rule.enabled) enabledCount++;
        return tr("screen.tacznpcfire.vehicle_ai.weapon_preferences_summary", enabledCount, weaponRules.size());
    }

    /**
     * Buttons that have not been created are skipped.
     */
    private static void setButtonLabel(class_4185 button, String label) {
        if (button != null) button.method_25355(TaczNpcFireText.literal(label));
    }

    private String aiEnabledCaption() { return tr("screen.tacznpcfire.vehicle_ai.enabled"); }

    private String enabledLabel() { return onOff(enabled); }

    private String modeLabel() { return tr("screen.tacznpcfire.vehicle_ai.mode." + mode.toLowerCase(Locale.ROOT)); }

    private String combatModeLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.combat_mode." + combatMode.toLowerCase(Locale.ROOT));
    }

    private static String onOff(boolean value) { return tr(value ? "screen.tacznpcfire.vehicle_ai.on" : "screen.tacznpcfire.vehicle_ai.off"); }

    /**
     * Does nothing while the AI lock is held or an earlier save is still waiting, so at most one
     * save is in flight. The snapshot is built once and used both for the packet and for the
     * tracker, so the tracker holds exactly what was sent.
     */
    private void save() {
        if (aiLock.locked() || saveTracker.pending()) return;
        SubmittedSave submitted = new SubmittedSave(currentPolicy(), currentMovement());
        long id = VehicleNetwork.saveVehicleAiConfig(entityId, submitted.policy(), submitted.movement());
        saveTracker.begin(id, System.nanoTime(), submitted);
        VehicleClient.trackVehicleSave(id, this);
        saveStatus = tr("dwe.save.pending");
    }

    /**
     * Acts only if this id is still pending in the tracker. A timeout for a save that has already
     * finished does nothing. An expired save also drops any queued clone.
     */
    void expireSave(long id) {
        if (saveTracker.finish(id).isPresent()) {
            queuedClone = "";
            saveStatus = tr("dwe.save.timeout");
        }
    }

}
