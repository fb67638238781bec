package net.lorvifen.warfare.vehicle.client;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorUi;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireFlyoutMetrics;
import net.lorvifen.tacznpcfire.client.TaczNpcFireGuiScale;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {

    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);
    private static final String[] MODES = {"OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL"};
    private static final String[] COMBAT_MODES = {"HOLD", "ADVANCE", "RETREAT"};

    private SuperbVehicleAiEditorContext editorContext;
    private SuperbVehicleAiRuntimeStatus runtimeStatus;
    private final CombatTargetSelectorModel targetSelector;
    private final EditorHelpController helpController = new EditorHelpController();
    private String mode;
    private boolean homeDefined;
    private double homeX;
    private double homeY;
    private double homeZ;
    private double vehicleYaw;
    private final double vehicleX;
    private final double vehicleY;
    private final double vehicleZ;
    private boolean useCurrentVehicleAsHome;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private String routeEditorStatus = "";
    private int routeEditorStatusColor = 0xFFC9DEFF;
    private final Map<SuperbVehicleAiModeProfile.Field, Double> numericValues = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, Boolean> toggleValues = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private boolean closeConfirmOpen;
    /**
     * Insertion order is kept, so rules stay in the order they were added.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private Picker picker = Picker.NONE;
    private int aiScroll;
    private boolean aiScrollbarDragging;
    private int aiScrollbarGrabOffset;
    /**
     * -1 means no weapon scrollbar drag is in progress.
     */
    private int weaponScrollbarGrab = -1;
    private String selectedWeaponKey = "";
    private class_342 routeXBox;
    private class_342 routeYBox;
    private class_342 routeZBox;
    private boolean targetTagRulesEnabled;
    private List<String> targetIncludeTags = List.of();
    private List<String> targetExcludeTags = List.of();
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    private String targetTagEntryText = "";
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    private int targetTagScroll;
    private boolean cloneSaveAsOpen;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private boolean vehicleProfileScrollbarDragging;
    private int vehicleProfileScrollbarGrabOffset;
    private boolean crewSourceFlyoutOpen;

    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
    }

    private enum Picker {
        NONE,
        CREW_DESTRUCTION,
        IDLE_MODE,
        COMBAT_MODE,
        FACTION,
        TARGET_TYPE,
        TARGET_MOD
    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    private double numeric(SuperbVehicleAiModeProfile.Field field) {
        return numericValues.getOrDefault(field, 0.0D);
    }

    /**
     * Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2. Missing fields read as 0.
     */
    private int integer(SuperbVehicleAiModeProfile.Field field) {
        return (int) Math.round(numeric(field));
    }

    /**
     * Missing toggles read as false.
     */
    private boolean toggle(SuperbVehicleAiModeProfile.Field field) {
        return toggleValues.getOrDefault(field, false);
    }

    private record AiSection(SuperbVehicleAiModeProfile.Page page, List<SuperbVehicleAiModeProfile.Field> fields, int offset, int height) {}

    /**
     * OFF has no sections. Offsets stack with a 6 px gap, e.g. heights 100 and 80 give offsets 0
     * and 106.
     */
    private List<AiSection> visibleAiSections() {
        if ("OFF".equals(mode)) {
            return List.of();
        }
        List<AiSection> sections = new ArrayList<>();
        int offset = 0;
        for (SuperbVehicleAiModeProfile.Page page : SuperbVehicleAiModeProfile.Page.values()) {
            // The field list depends on the current toggles, so flipping a toggle can add or
            // remove sections.
            List<SuperbVehicleAiModeProfile.Field> fields = SuperbVehicleAiModeProfile.fields(mode, page, this::toggle);
            if (fields.isEmpty()) {
                continue;
            }
            int height = SuperbVehicleAiEditorLayout.aiSectionHeight(fields.size());
            if (page == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                height += movementFieldOffset(mode);
            }
            sections.add(new AiSection(page, fields, offset, height));
            offset += height + 6;
        }
        return List.copyOf(sections);
    }

    /**
     * Numeric input is synced first so typed values are not lost. The listed toggles change which
     * fields are shown and need a full rebuild. Other toggles only refresh button states.
     */
    private void toggleAiField(SuperbVehicleAiModeProfile.Field field) {
        syncNumericValues();
        toggleValues.put(field, !toggle(field));
        if (field == SuperbVehicleAiModeProfile.Field.CLOSE_DETECTION
                || field == SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE
                || field == SuperbVehicleAiModeProfile.Field.SOUND_DETECTION
                || field == SuperbVehicleAiModeProfile.Field.BURST_FIRE
                || field == SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION) {
            rebuildForConditionalFields();
        } else {
            refreshStateButtons();
        }
    }

    /**
     * Current drafts are synced before the key changes, so they are stored under the weapon being
     * left.
     */
    private void selectWeapon(String weaponKey) {
        if (weaponKey == null || weaponKey.equals(selectedWeaponKey) || !weaponRules.containsKey(weaponKey)) {
            return;
        }
        syncWeaponRuleValues();
        selectedWeaponKey = weaponKey;
        rebuildForConditionalFields();
    }

    private void ensureSelectedWeapon() {
        if (!weaponRules.containsKey(selectedWeaponKey)) {
            // Falls back to the first weapon option, or "" when the vehicle has none.
            selectedWeaponKey = editorContext.weaponOptions().isEmpty()
                    ? "" : editorContext.weaponOptions().get(0).key();
        }
    }

    /**
     * Returns null when no option matches, for example with an empty option list.
     */
    private SuperbVehicleWeaponOption selectedWeaponOption() {
        ensureSelectedWeapon();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            if (option.key().equals(selectedWeaponKey)) {
                return option;
            }
        }
        return null;
    }

    /**
     * The largest scroll is the last section's offset, which lets the last section reach the top
     * of the viewport. The viewport is only checked for null.
     */
    private int aiMaxScroll(SuperbVehicleAiEditorLayout.Bounds viewport, List<AiSection> sections) {
        return viewport == null || sections == null || sections.isEmpty()
                ? 0
                : Math.max(0, sections.get(sections.size() - 1).offset());
    }

    private SuperbVehicleAiModeProfile.Page activeAiQuickViewPage() {
        List<AiSection> sections = visibleAiSections();
        if (sections.isEmpty()) {
            return SuperbVehicleAiModeProfile.Page.AWARENESS;
        }
        // A section counts as active once its top is within 16 px below the scroll position.
        // Offsets ascend, so the last match wins.
        int anchor = aiScroll + 16;
        SuperbVehicleAiModeProfile.Page active = sections.get(0).page();
        for (AiSection section : sections) {
            if (section.offset() <= anchor) {
                active = section.page();
            }
        }
        return active;
    }

    private void jumpToAiSection(SuperbVehicleAiModeProfile.Page page) {
        if (page == null || "OFF".equals(mode)) {
            return;
        }
        syncNumericValues();
        // The viewport is built from fixed editor sizes: top panelTop() + 80, width 820, height
        // 420. If the page is not visible, the scroll stays unchanged but the screen is still
        // rebuilt.
        int sectionY = panelTop() + 56 + 24;
        int sectionHeight = 504 - 84;
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(
                panelLeft() + 16,
                sectionY,
                820,
                sectionHeight
        );
        List<AiSection> sections = visibleAiSections();
        int maxScroll = aiMaxScroll(viewport, sections);
        for (AiSection section : sections) {
            if (section.page() == page) {
                aiScroll = Math.max(0, Math.min(section.offset(), maxScroll));
                break;
            }
        }
        rebuildForConditionalFields();
    }

    /**
     * Both syncs run before method_37067 and method_25426, so pending edits are captured first.
     */
    private void rebuildForConditionalFields() {
        syncNumericValues();
        syncWeaponRuleValues();
        method_37067();
        method_25426();
    }

    private String aiPageLabel(SuperbVehicleAiModeProfile.Page page) {
        return tr("screen.tacznpcfire.vehicle_ai.page." + page.suffix);
    }

    private String weaponHeader(SuperbVehicleWeaponOption option) {
        if (option == null) {
            return "";
        }
        return tr(
                "screen.tacznpcfire.vehicle_ai.weapon_header",
                weaponRoleLabel(option),
                weaponDisplayName(option)
        );
    }

    private String targetTypeLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.targets.type."
                + targetSelector.typeFilter().name().toLowerCase(Locale.ROOT));
    }

    private String targetViewLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.targets.view."
                + targetSelector.viewMode().name().toLowerCase(Locale.ROOT));
    }

    private String targetModLabel() {
        if (targetSelector.noMods()) {
            return tr("screen.tacznpcfire.vehicle_ai.targets.mods_none");
        }
        int count = targetSelector.selectedMods().size();
        return count == 0
                ? tr("screen.tacznpcfire.vehicle_ai.targets.mods_all")
                : tr("screen.tacznpcfire.vehicle_ai.targets.mods_count", count);
    }

    private String targetTagButtonLabel(boolean include) {
        int count = (include ? targetIncludeTags : targetExcludeTags).size();
        return tr("screen.tacznpcfire.vehicle_ai.targets.tags_count", count);
    }

    /**
     * Opening is ignored unless tag rules are enabled. Other pickers and flyouts are closed first,
     * so only one overlay is open at a time.
     */
    private void openTargetTagFlyout(TargetTagFlyoutMode mode) {
        if (!targetTagRulesEnabled || mode == null || mode == TargetTagFlyoutMode.NONE) return;
        closePicker();
        cloneSaveAsOpen = false;
        vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
        targetTagFlyoutMode = mode;
        targetTagScroll = 0;
        targetTagEntryText = "";
        method_37067();
        method_25426();
        // Focus is set after the rebuild calls, so it applies to targetTagEntryBox as it stands
        // afterwards.
        setBoxFocused(targetTagEntryBox, true);
    }

    private void closeTargetTagFlyout() {
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        targetTagScroll = 0;
        method_37067();
        method_25426();
    }

    private void layoutTargetTagFlyout() {
        TaczNpcFireFlyoutMetrics.Panel panel =
                TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        targetTagFlyoutWidth = panel.width(); targetTagFlyoutHeight = panel.height();
        targetTagFlyoutX = panel.x(); targetTagFlyoutY = panel.y();
        // The list is inset 10 px on each side and starts 64 px below the flyout top.
        targetTagListX = targetTagFlyoutX + 10;
        targetTagListY = targetTagFlyoutY + 64;
        targetTagListWidth = targetTagFlyoutWidth - 20;
    }

    private List<String> activeTargetTags() {
        // Any mode other than EXCLUDE, including NONE, reads and writes the include list.
        return targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE
                ? targetExcludeTags : targetIncludeTags;
    }

    private void setActiveTargetTags(List<String> values) {
        // Tags are always passed through CombatTargetPolicy.cleanTags before being stored.
        List<String> clean = CombatTargetPolicy.cleanTags(values);
        if (targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE) targetExcludeTags = clean;
        else targetIncludeTags = clean;
        refreshSelectionButtons();
    }

    private void addTargetTagsFromBox() {
        List<String> values = new ArrayList<>(activeTargetTags());
        String text = value(targetTagEntryBox, "");
        if (text != null) {
            // Splits on runs of commas and whitespace, so "a, b  c" adds a, b and c. The empty
            // part from a leading separator is skipped.
            for (String part : text.split("[,\\s]+")) if (!part.isBlank()) values.add(part);
        }
        setActiveTargetTags(values);
        setBoxValue(targetTagEntryBox, "");
        // Scrolls so the last 12 tags show, e.g. 20 tags gives scroll 8, and fewer than 12 gives
        // 0.
        targetTagScroll = Math.max(0, activeTargetTags().size() - 12);
    }

    private String weaponRoleLabel(SuperbVehicleWeaponOption option) {
        String suffix = switch (option.role()) {
            case PRIMARY -> "primary";
            case SECONDARY -> "secondary";
            case PASSENGER -> "passenger";
        };
        return tr("screen.tacznpcfire.vehicle_ai.weapon_role." + suffix);
    }

    private String weaponDisplayName(SuperbVehicleWeaponOption option) {
        String key = option.translationKey();
        if (key != null && !key.isBlank()) {
            String localized = tr(key, "").trim();
            // The translation is used only when it is non-blank and differs from the key itself.
            // Otherwise the label is used, then the raw key.
            if (!localized.isBlank() && !localized.equals(key)) return localized;
        }
        String label = option.label();
        return label != null && !label.isBlank() ? label : option.key();
    }

    private List<SuperbVehicleAiOverviewModel.Section> overviewSections() {
        return SuperbVehicleAiOverviewModel.build(
                currentPolicy(),
                modeLabel(),
                factionLabel(),
                weaponRulesSummary(),
                runtimeStatus.patrolPointCount(),
                vehicleYaw,
                SuperbVehicleAiConfigScreen::tr
        );
    }

    /**
     * Null or unknown values become OFF. Aliases are mapped first, e.g. " patrol " becomes
     * ROUTE_PATROL, and MOVE_TO becomes RETURN_ONLY.
     */
    private static String normalizeMode(String value) {
        String clean = value == null ? "OFF" : value.trim().toUpperCase(Locale.ROOT);
        clean = switch (clean) {
            case "WANDER" -> "AREA_PATROL";
            case "GUARD" -> "STATIONARY";
            case "ENGAGE" -> "RETURN_ONLY";
            case "PATROL" -> "ROUTE_PATROL";
            case "MOVE_TO", "RETURN_HOME" -> "RETURN_ONLY";
            default -> clean;
        };
        for (String mode : MODES) {
            if (mode.equals(clean)) {
                return clean;
            }
        }
        return "OFF";
    }

    /**
     * Null or unknown values become ADVANCE.
     */
    private static String normalizeCombatMode(String value) {
        String clean = value == null ? "ADVANCE" : value.trim().toUpperCase(Locale.ROOT);
        for (String candidate : COMBAT_MODES) {
            if (candidate.equals(clean)) {
                return clean;
            }
        }
        return "ADVANCE";
    }

    /**
     * Copies the vehicle position fixed when the screen was built. The vehicle's yaw is not
     * copied.
     */
    private void useVehiclePositionAsHome() {
        homeDefined = true;
        homeX = vehicleX;
        homeY = vehicleY;
        homeZ = vehicleZ;
        useCurrentVehicleAsHome = true;
    }

    private void addRoutePoint() {
        routeEditorStatus = "";
        // The limit is checked before addInput, so a full list (64 points) reports the limit
        // rather than invalid input.
        if (routeEditor.isFull()) {
            routeEditorStatus = tr("screen.tacznpcfire.route_points.limit");
            routeEditorStatusColor = 0xFFFFC76E;
            return;
        }
        if (!routeEditor.addInput()) {
            routeEditorStatus = tr("screen.tacznpcfire.route_points.invalid");
            routeEditorStatusColor = 0xFFFFC76E;
            return;
        }
        // Falls back to 7 visible rows while no layout has been built yet.
        routeEditor.scrollToEnd(routeEditorLayout == null ? 7 : routeEditorLayout.visibleRows());
        routeEditorStatus = tr("screen.tacznpcfire.route_points.added", routeEditor.size());
        routeEditorStatusColor = 0xFFA7FF70;
        syncRouteInputBoxes();
    }

    private void updateRoutePoint() {
        if (!routeEditor.updateInput()) {
            routeEditorStatus = tr("screen.tacznpcfire.route_points.invalid");
            routeEditorStatusColor = 0xFFFFC76E;
            return;
        }
        // The edit index is zero-based and is shown as one-based.
        routeEditorStatus = tr("screen.tacznpcfire.route_points.updated", routeEditor.editIndex() + 1);
        routeEditorStatusColor = 0xFFA7FF70;
        syncRouteInputBoxes();
    }

    private void deleteCheckedRoutePoints() {
        // The checked count is taken before deleteChecked so the message can report it. Nothing
        // changes when deleteChecked returns false.
        int deleted = routeEditor.checkedCount();
        if (!routeEditor.deleteChecked()) {
            return;
        }
        routeEditor.clampScroll(routeEditorLayout == null ? 7 : routeEditorLayout.visibleRows());
        routeEditorStatus = tr("screen.tacznpcfire.route_points.deleted", deleted);
        routeEditorStatusColor = 0xFFC9DEFF;
        syncRouteInputBoxes();
    }

    private void syncRouteInputBoxes() {
        setBoxValue(routeXBox, routeEditor.inputX());
        setBoxValue(routeYBox, routeEditor.inputY());
        setBoxValue(routeZBox, routeEditor.inputZ());
    }

    private int panelLeft() {
        return SuperbVehicleAiEditorLayout.panelLeft(editorWidth());
    }

    private int panelTop() {
        return SuperbVehicleAiEditorLayout.panelTop(editorHeight());
    }

    private double renderScale() {
        // Scale is computed against a 960x540 reference editor size. Mouse coordinates are divided
        // by it to map into editor space.
        return TaczNpcFireGuiScale.renderScale(
                field_22789, field_22790, 960, 540);
    }

    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return TaczNpcFireGuiScale.editorWidth(field_22789, renderScale(), 960);
    }

    private int editorHeight() {
        return TaczNpcFireGuiScale.editorHeight(field_22790, renderScale(), 540);
    }

    @Override
    public void method_25419() {
        // Escape closes one layer per press: while the AI lock holds it always goes straight to
        // requestClose, otherwise the first open overlay in this order is closed and the screen
        // stays up. An open close confirmation is dismissed, not accepted.
        if (aiLock.locked()) { requestClose(); return; }
        if (crewSourceFlyoutOpen) { closeCrewSourceFlyout(); return; }
        if (cloneSaveAsOpen) { closeCloneSaveAs(); return; }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) { closeVehicleProfileFlyout(); return; }
        if (picker != Picker.NONE) { closePicker(); return; }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) { closeTargetTagFlyout(); return; }
        if (closeConfirmOpen) { closeConfirmOpen = false; return; }
        requestClose();
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return handleMouseClicked(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    /**
     * Takes coordinates already divided by renderScale. Checks run in priority order: the first
     * open overlay consumes the click, so nothing underneath it can react.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // While locked, every click is consumed and only a left click on the 20x20 close button at
        // panelLeft() + 818 does anything.
        if (aiLock.locked()) {
            // With the close confirmation open, clicks other than left are swallowed without
            // action.
            if (closeConfirmOpen) return button != 0 || handleCloseConfirmClick(mouseX, mouseY);
            if (button == 0 && contains(panelLeft() + 852 - 34, topbarRenderY(), 20, 20, mouseX, mouseY)) {
                requestClose();
            }
            return true;
        }
        if (helpController.handleTourClick(mouseX, mouseY, button)) return true;
        if (cloneSaveAsOpen) return handleCloneSaveAsClick(mouseX, mouseY, button);
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) return handleVehicleProfileFlyoutClick(mouseX, mouseY, button);
        if (crewSourceFlyoutOpen) return handleCrewSourceFlyoutClick(mouseX, mouseY, button);
        if (closeConfirmOpen) return button != 0 || handleCloseConfirmClick(mouseX, mouseY);
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            // A click on the entry strip (38 px below the flyout top, 18 px high) is routed only
            // to targetTagEntryBox, so the rest of the flyout's click handling does not see it.
            if (targetTagEntryBox != null && contains(targetTagFlyoutX + 10,
                    targetTagFlyoutY + 38, targetTagFlyoutWidth - 20, 18,
                    mouseX, mouseY)) {
                return TaczNpcFireScreenInput.mouseClicked(
                        this, List.of(targetTagEntryBox),
                        mouseX, mouseY, button);
            }
            return handleTargetTagFlyoutClick(mouseX, mouseY, button);
        }
        if (picker != Picker.NONE) return handlePickerClick(mouseX, mouseY, button);
        if (handleAiScrollbarClick(mouseX, mouseY, button)) return true;
        if (button == 0 && handleWeaponListClick(mouseX, mouseY)) return true;
        if (button == 0 && handleTargetEntityListClick(mouseX, mouseY)) return true;
        if (button == 0 && handleRouteEditorClick(mouseX, mouseY)) return true;
        if (button == 0 && handleCrewSeatClick(mouseX, mouseY)) return true;
        // Reached only when no overlay is open and no list, scrollbar, route editor or crew seat
        // took the click.
        return TaczNpcFireScreenInput.mouseClicked(this, method_25396(), mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (aiLock.locked()) return true;
        // With the tag flyout open, the release goes only to the entry box and returns before the
        // drag state below is reset.
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE && targetTagEntryBox != null) {
            TaczNpcFireScreenInput.mouseReleased(this,
                    List.of(targetTagEntryBox), toEditorMouse(mouseX),
                    toEditorMouse(mouseY), button);
            return true;
        }
        // Read before the flags are cleared, so a release that ends a scrollbar drag still reports
        // as handled.
        boolean releasedScrollbar = button == 0
                && (aiScrollbarDragging || weaponScrollbarGrab >= 0);
        if (button == 0) {
            aiScrollbarDragging = false;
            aiScrollbarGrabOffset = 0;
            weaponScrollbarGrab = -1;
            vehicleProfileScrollbarDragging = false;
            vehicleProfileScrollbarGrabOffset = 0;
        }
        // Drag state has already been reset above. Any open overlay swallows the release so
        // widgets underneath never see it.
        if (closeConfirmOpen || picker != Picker.NONE || cloneSaveAsOpen
                || vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE
                || targetTagFlyoutMode != TargetTagFlyoutMode.NONE
                || crewSourceFlyoutOpen) {
            return true;
        }
        return releasedScrollbar || TaczNpcFireScreenInput.mouseReleased(this, method_25396(), toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }
}
