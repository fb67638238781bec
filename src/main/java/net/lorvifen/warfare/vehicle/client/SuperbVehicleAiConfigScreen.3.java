package net.lorvifen.warfare.vehicle.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorUi;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireSaveAsFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Editor screen for one vehicle's AI: target priorities, target filters and tag rules, mode and
 * combat settings, per-page AI fields with the movement route, and flyouts for saving and loading
 * profiles and for naming a clone.
 */
final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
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

    private final CombatTargetSelectorModel targetSelector;
    private final EditorHelpController helpController = new EditorHelpController();

    private Category activeCategory = Category.OVERVIEW;
    private String mode;
    private String combatMode;
    private double vehicleYaw;
    private boolean applyVehicleYaw;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private int aiScroll;
    /**
     * Only fields whose control row lay fully inside the AI viewport at build time get an entry
     * here and in toggleButtons. A field scrolled out of view, or any field while the mode is
     * "OFF", has no entry.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, class_342> numericBoxes = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, class_4185> toggleButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private class_4185 modeButton;
    private class_4185 factionButton;
    private class_4185 combatModeButton;
    private class_342 routeXBox;
    private class_342 routeYBox;
    private class_342 routeZBox;
    private class_342 vehicleYawBox;
    private final Map<SuperbVehicleAiModeProfile.Page, class_4185> aiPageButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);

    private class_342 targetSearchBox;
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private int targetEntityScroll;
    private boolean targetTagRulesEnabled;
    private boolean targetTagsAttackSameFaction;
    private String targetPriorityMode;
    private int personnelPriority;
    private int groundVehiclePriority;
    private int airVehiclePriority;
    private class_4185 targetPriorityModeButton;
    private class_342 personnelPriorityBox;
    private class_342 groundVehiclePriorityBox;
    private class_342 airVehiclePriorityBox;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    /**
     * Text responders map null to "", so this and the other flyout strings are never null.
     */
    private String targetTagEntryText = "";
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private String cloneSaveName = "";
    private boolean cloneSaveOverwriteArmed;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private class_342 vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    /**
     * Prefilled name shown in the save-as flyout until the user edits it.
     */
    private String vehicleProfileName = "vehicle_ai";
    private String vehicleProfileSearch = "";
    private int vehicleProfileScroll;
    private boolean vehicleProfileOverwriteArmed;

    /**
     * Stacks the target section downward from top + 80: priority area, search box, a filter row 24
     * below it, the entity list, then tag switches and tag buttons 28 apart. For example, with the
     * filter row at 200, the list starts at 240 and the tag switches sit at 388.
     */
    private void addTargetWidgets(int left, int top, int width) {
        int sectionY = top + 56 + 24;
        var priorityArea = SuperbVehicleAiEditorLayout.targetPriorityArea(left, sectionY, width);
        var priorityMode = SuperbVehicleAiEditorLayout.targetPriorityModeButton(priorityArea);
        this.targetPriorityModeButton = this.addButton(priorityMode.x(), priorityMode.y(), priorityMode.width(),
                priorityMode.height(),
                tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode") + ": " + this.targetPriorityMode, button -> {
            // Priority values are synced before the mode flips.
            syncTargetPriorityValues();
            // Flips between "CUSTOM" and "NEAREST". Any value other than "CUSTOM", including null,
            // becomes "CUSTOM".
            this.targetPriorityMode = "CUSTOM".equals(this.targetPriorityMode) ? "NEAREST" : "CUSTOM";
            this.method_37067();
            this.method_25426();
        });
        this.helpController.addRegion(priorityMode.x(), priorityMode.y(), priorityMode.width(), priorityMode.height(),
                () -> tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode"),
                () -> tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode.tooltip"), false);
        var personnel = SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 0);
        this.personnelPriorityBox = this.addPriorityBox(personnel.controlX(), personnel.controlY(), personnel.controlWidth(),
                this.personnelPriority, "screen.tacznpcfire.vehicle_ai.targets.personnel_priority");
        var ground = SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 1);
        this.groundVehiclePriorityBox = this.addPriorityBox(ground.controlX(), ground.controlY(), ground.controlWidth(),
                this.groundVehiclePriority, "screen.tacznpcfire.vehicle_ai.targets.ground_priority");
        var air = SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 2);
        this.airVehiclePriorityBox = this.addPriorityBox(air.controlX(), air.controlY(), air.controlWidth(),
                this.airVehiclePriority, "screen.tacznpcfire.vehicle_ai.targets.air_priority");
        // The three priority boxes are always created, so the layout does not shift. They are only
        // editable in "CUSTOM" mode.
        boolean priorityActive = "CUSTOM".equals(this.targetPriorityMode);
        setBoxActive(this.personnelPriorityBox, priorityActive);
        setBoxActive(this.groundVehiclePriorityBox, priorityActive);
        setBoxActive(this.airVehiclePriorityBox, priorityActive);
        int controlsY = SuperbVehicleAiEditorLayout.targetSearchY(priorityArea);
        // The search box allows at most 96 characters and starts from the selector's current
        // search.
        this.targetSearchBox = this.addTextBox(left + 10, controlsY, width - 20, this.targetSelector.search(), 96,
                "screen.tacznpcfire.vehicle_ai.targets.search");
        // A new search can shorten the filtered list, so the list scroll returns to the top.
        setBoxResponder(this.targetSearchBox, value -> {
            this.targetSelector.search(value);
            this.targetEntityScroll = 0;
        });
        controlsY += 24;
        // The filter row uses fixed offsets and runs from left + 10 to left + 524, whatever the
        // width.
        this.addButton(left + 10, controlsY, 108, 18, targetTypeLabel(), button -> openPicker(Picker.TARGET_TYPE));
        this.addButton(left + 124, controlsY, 112, 18, targetViewLabel(), button -> {
            this.targetSelector.nextViewMode();
            this.targetEntityScroll = 0;
            this.method_37067();
            this.method_25426();
        });
        this.addButton(left + 242, controlsY, 112, 18, targetModLabel(), button -> openPicker(Picker.TARGET_MOD));
        this.addButton(left + 360, controlsY, 76, 18, tr("screen.tacznpcfire.vehicle_ai.targets.select_all"), button -> {
            this.targetSelector.selectFiltered(true);
            this.refreshSelectionButtons();
        });
        this.addButton(left + 442, controlsY, 82, 18, tr("screen.tacznpcfire.vehicle_ai.targets.select_none"), button -> {
            this.targetSelector.selectFiltered(false);
            this.refreshSelectionButtons();
        });
        this.targetEntityListX = left + 10;
        // The list begins 16 + 24 below the filter row and is given 132 pixels of height before
        // the tag switches.
        this.targetEntityListY = controlsY + 16 + 24;
        this.targetEntityListWidth = width - 20;
        controlsY = this.targetEntityListY + 132 + 16;
        this.addSwitch(left + 166, controlsY - 2, () -> this.targetTagRulesEnabled,
                () -> onOff(this.targetTagRulesEnabled), button -> {
            this.targetTagRulesEnabled = !this.targetTagRulesEnabled;
            // Switching tag rules off also closes any open include or exclude flyout.
            if (!this.targetTagRulesEnabled) {
                this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            }
            this.refreshSelectionButtons();
            this.method_37067();
            this.method_25426();
        });
        class_4185 factionSwitch = this.addSwitch(left + 482, controlsY - 2, () -> this.targetTagsAttackSameFaction,
                () -> onOff(this.targetTagsAttackSameFaction), button -> this.targetTagsAttackSameFaction = !this.targetTagsAttackSameFaction);
        // field_22763 on this switch and on both tag buttons is read from targetTagRulesEnabled
        // only when the widgets are built, not on each change.
        factionSwitch.field_22763 = this.targetTagRulesEnabled;
        controlsY += 28;
        class_4185 includeTags = this.addButton(left + 166, controlsY, 144, 18, targetTagButtonLabel(true),
                button -> openTargetTagFlyout(TargetTagFlyoutMode.INCLUDE));
        class_4185 excludeTags = this.addButton(left + 482, controlsY, 144, 18, targetTagButtonLabel(false),
                button -> openTargetTagFlyout(TargetTagFlyoutMode.EXCLUDE));
        includeTags.field_22763 = this.targetTagRulesEnabled;
        excludeTags.field_22763 = this.targetTagRulesEnabled;
        // Covers the whole 420-pixel section, the same height that addAiWidgets uses.
        this.helpController.addRegion(left, sectionY, width, 420,
                () -> tr("screen.tacznpcfire.vehicle_ai.category.targets.title"),
                () -> tr("screen.tacznpcfire.vehicle_ai.category.targets.subtitle"), true);
    }

    /**
     * Priority boxes take at most three characters and register an 18-pixel help region matching
     * the control height.
     */
    private class_342 addPriorityBox(int x, int y, int width, int value, String labelKey) {
        class_342 box = this.addTextBox(x, y, width, Integer.toString(value), 3, labelKey);
        setNumericFilter(box, true);
        this.helpController.addRegion(x, y, width, 18, () -> tr(labelKey), () -> tr(labelKey + ".tooltip"), false);
        return box;
    }

    private void addTargetTagFlyoutWidget() {
        // The layout must run first because the entry box position comes from the flyout
        // coordinates.
        this.layoutTargetTagFlyout();
        this.targetTagEntryBox = this.addTextBox(this.targetTagFlyoutX + 10,
                this.targetTagFlyoutY + 38, this.targetTagFlyoutWidth - 20,
                this.targetTagEntryText, 64, "screen.tacznpcfire.vehicle_ai.targets.new_tag");
        // The typed tag is kept in targetTagEntryText, so it survives when the widgets are built
        // again.
        setBoxResponder(this.targetTagEntryBox, value -> this.targetTagEntryText = value == null ? "" : value);
        // Focus goes to the entry box at once, so typing lands in it without a click.
        setBoxFocused(this.targetTagEntryBox, true);
        TaczNpcFireScreenInput.focus(this, this.targetTagEntryBox);
    }

    private class_342 cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;

    private void addCloneSaveAsWidget() {
        this.cloneSaveAsLayout = TaczNpcFireSaveAsFlyout.layout(this.editorWidth(), this.editorHeight());
        this.cloneSaveNameBox = this.addTextBox(this.cloneSaveAsLayout.inputX(), this.cloneSaveAsLayout.inputY(),
                this.cloneSaveAsLayout.inputWidth(), this.cloneSaveName, 64,
                "screen.tacznpcfire.entity_clone.vehicle_clone_name");
        // Any edit to the name clears the armed overwrite, so it has to be armed again for the new
        // name.
        setBoxResponder(this.cloneSaveNameBox, value -> {
            this.cloneSaveName = value == null ? "" : value;
            this.cloneSaveOverwriteArmed = false;
        });
    }

    /**
     * One box field serves both modes. SAVE_AS edits the profile name, and every other mode builds
     * the load layout and edits the search text.
     */
    private void addVehicleProfileFlyoutWidget() {
        if (this.vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
            this.vehicleProfileSaveAsLayout = TaczNpcFireSaveAsFlyout.layout(this.editorWidth(), this.editorHeight());
            this.vehicleProfileBox = this.addTextBox(this.vehicleProfileSaveAsLayout.inputX(),
                    this.vehicleProfileSaveAsLayout.inputY(), this.vehicleProfileSaveAsLayout.inputWidth(),
                    this.vehicleProfileName, 64, "screen.tacznpcfire.vehicle_ai.profile.name");
            setBoxResponder(this.vehicleProfileBox, value -> {
                this.vehicleProfileName = value == null ? "" : value;
                this.vehicleProfileOverwriteArmed = false;
            });
            return;
        }
        this.vehicleProfileLoadLayout = TaczNpcFireLoadFlyout.layout(this.editorWidth(), this.editorHeight());
        this.vehicleProfileBox = this.addTextBox(this.vehicleProfileLoadLayout.searchX(),
                this.vehicleProfileLoadLayout.searchY(), this.vehicleProfileLoadLayout.searchWidth(),
                this.vehicleProfileSearch, 64, "screen.tacznpcfire.vehicle_ai.profile.search");
        setBoxResponder(this.vehicleProfileBox, value -> {
            this.vehicleProfileSearch = value == null ? "" : value;
            // A changed search resets the profile list scroll to the top.
            this.vehicleProfileScroll = 0;
        });
    }

    /**
     * In "OFF" mode only the identity rows, yaw box and disabled page buttons are built, and no
     * section fields.
     */
    private void addAiWidgets(int left, int top, int width) {
        int sectionY = top + 56 + 24;
        int sectionHeight = 420;
        int aiWidth = SuperbVehicleAiEditorLayout.aiBodyWidth(width);
        this.helpController.addRegion(left, sectionY, aiWidth, sectionHeight,
                () -> tr("screen.tacznpcfire.vehicle_ai.section_mode_policy"),
                () -> "OFF".equals(this.mode) ? tr("screen.tacznpcfire.vehicle_ai.mode_off_hint") : tr(this.activeCategory.subtitleKey),
                true);
        var modeRow = SuperbVehicleAiEditorLayout.aiIdentityRow(left, sectionY, aiWidth, 0);
        this.modeButton = this.addButton(modeRow.controlX(), modeRow.controlY(), modeRow.controlWidth(),
                modeRow.controlHeight(), this.modeLabel(), button -> openPicker(Picker.IDLE_MODE));
        var factionRow = SuperbVehicleAiEditorLayout.aiIdentityRow(left, sectionY, aiWidth, 1);
        this.factionButton = this.addButton(factionRow.controlX(), factionRow.controlY(), factionRow.controlWidth(),
                factionRow.controlHeight(), this.factionLabel(), button -> openPicker(Picker.FACTION));
        var combatRow = SuperbVehicleAiEditorLayout.aiIdentityRow(left, sectionY, aiWidth, 2);
        this.combatModeButton = this.addButton(combatRow.controlX(), combatRow.controlY(), combatRow.controlWidth(),
                combatRow.controlHeight(), this.combatModeLabel(), button -> openPicker(Picker.COMBAT_MODE));
        var yawRow = SuperbVehicleAiEditorLayout.aiIdentityRow(left, sectionY, aiWidth, 3);
        this.vehicleYawBox = this.addTextBox(yawRow.controlX(), yawRow.controlY(), yawRow.controlWidth(),
                formatVehicleYaw(this.vehicleYaw), 7, "screen.tacznpcfire.vehicle_ai.movement.vehicle_yaw");
        setVehicleYawFilter(this.vehicleYawBox);
        // Any edit to the yaw box sets applyVehicleYaw. The typed value itself is not stored here.
        setBoxResponder(this.vehicleYawBox, value -> this.applyVehicleYaw = true);
        this.helpController.addRegion(combatRow.controlX(), combatRow.controlY(), combatRow.controlWidth(),
                combatRow.controlHeight(), () -> tr("screen.tacznpcfire.vehicle_ai.movement.combat"),
                () -> tr("screen.tacznpcfire.vehicle_ai.movement.combat_help." + this.combatMode.toLowerCase(Locale.ROOT)), true);
        this.helpController.addRegion(yawRow.controlX(), yawRow.controlY(), yawRow.controlWidth(), yawRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.movement.vehicle_yaw"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.movement.vehicle_yaw"), true);

        var quickView = SuperbVehicleAiEditorLayout.aiQuickView(left, sectionY, width, sectionHeight);
        var viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(left, sectionY, width, sectionHeight);
        List<AiSection> sections = visibleAiSections();
        // Clamps the scroll before any section is placed, since the visible sections depend on the
        // mode. For example, with a maximum of 300, a scroll of 350 becomes 300; with a maximum of
        // -10, it becomes 0.
        this.aiScroll = Math.max(0, Math.min(this.aiScroll, this.aiMaxScroll(viewport, sections)));
        // One quick-view button per page. The page's ordinal picks its row.
        for (int i = 0; i < SuperbVehicleAiModeProfile.Page.values().length; i++) {
            SuperbVehicleAiModeProfile.Page page = SuperbVehicleAiModeProfile.Page.values()[i];
            var row = SuperbVehicleAiEditorLayout.aiQuickViewRow(quickView, i);
            class_4185 button = this.addSelectedButton(row.x(), row.y(), row.width(), row.height(), aiPageLabel(page),
                    () -> page == this.activeAiQuickViewPage(), ignored -> this.jumpToAiSection(page));
            button.field_22763 = !"OFF".equals(this.mode);
            this.aiPageButtons.put(page, button);
        }
        if ("OFF".equals(this.mode)) {
            return;
        }
        for (AiSection aiSection : sections) {
            var section = SuperbVehicleAiEditorLayout.aiSection(viewport, aiSection.offset(), aiSection.height(), this.aiScroll);
            if (aiSection.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                this.addAiMovementWidgets(section, viewport);
            }
            var fieldSection = aiFieldsSection(aiSection, section);
            for (int i = 0; i < aiSection.fields().size(); i++) {
                SuperbVehicleAiModeProfile.Field field = aiSection.fields().get(i);
                // Toggle switches are 40 pixels wide and numeric boxes are 86.
                int controlWidth = field.kind == SuperbVehicleAiModeProfile.Kind.TOGGLE ? 40 : 86;
                var row = aiFieldRow(fieldSection, i, field, controlWidth);
                // Only rows whose control lies fully inside the scrolled viewport get widgets.
                if (!inside(row.controlBounds(), viewport)) {
                    continue;
                }
                if (field.kind == SuperbVehicleAiModeProfile.Kind.TOGGLE) {
                    class_4185 button = this.addSwitch(row.controlX(), row.controlY(), () -> this.toggle(field), () -> onOff(this.toggle(field)),
                            ignored -> this.toggleAiField(field));
                    this.toggleButtons.put(field, button);
                } else {
                    class_342 box = this.addTextBox(row.controlX(), row.controlY(), row.controlWidth(),
                            number(this.numeric(field)), 12, "screen.tacznpcfire.vehicle_ai." + field.suffix);
                    this.numericBoxes.put(field, box);
                }
                this.addAiFieldHelp(row, field);
            }
        }
    }

    /**
     * Adds a help region only for the three listed fields; a null row adds nothing. The region
     * runs from the label to the control's right edge, and the label is taken as 10 pixels tall.
     * For example, labelX 20, controlX 120 and width 86 give a 186-pixel-wide region. Width and
     * height never drop below 1.
     */
    private void addAiFieldHelp(SuperbVehicleAiEditorLayout.RowBounds row, SuperbVehicleAiModeProfile.Field field) {
        if (row == null
                || (field != SuperbVehicleAiModeProfile.Field.ACQUISITION_RANGE
                && field != SuperbVehicleAiModeProfile.Field.AWARENESS_FOV
                && field != SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION)) {
            return;
        }
        int left = row.labelX();
        int top = Math.min(row.labelY(), row.controlY());
        int right = row.controlX() + row.controlWidth();
        int bottom = Math.max(row.labelY() + 10, row.controlY() + row.controlHeight());
        String labelKey = "screen.tacznpcfire.vehicle_ai." + field.suffix;
        String tooltipKey = "tooltip.tacznpcfire.vehicle_ai." + field.suffix;
        this.helpController.addRegion(left, top, Math.max(1, right - left), Math.max(1, bottom - top),
                () -> tr(labelKey), () -> tr(tooltipKey), false);
    }

    private static SuperbVehicleAiEditorLayout.RowBounds aiFieldRow(SuperbVehicleAiEditorLayout.Bounds section,
                                                                    int index, SuperbVehicleAiModeProfile.Field field,
                                                                    int controlWidth) {
        return SuperbVehicleAiEditorLayout.aiSectionFieldRow(section, index, controlWidth);
    }

    private void addAiMovementWidgets(SuperbVehicleAiEditorLayout.Bounds section,
                                      SuperbVehicleAiEditorLayout.Bounds viewport) {
        // The home button is offered in every mode, but only while it is fully inside the
        // viewport.
        SuperbVehicleAiEditorLayout.Bounds home = aiMovementHomeButton(section);
        if (inside(home, viewport)) {
            this.addButton(home.x(), home.y(), home.width(), home.height(),
                    tr("screen.tacznpcfire.vehicle_ai.home.use_current"), button -> this.useVehiclePositionAsHome());
        }
        // The route editor appears only for modes that showsRouteEditor accepts, and only when its
        // whole area is visible.
        if (!SuperbVehicleAiModeProfile.showsRouteEditor(this.mode)) {
            return;
        }
        SuperbVehicleAiEditorLayout.Bounds route = aiMovementRouteArea(section);
        if (!inside(route, viewport)) {
            return;
        }
        this.routeEditorLayout = PatrolRouteEditorUi.layout(route.x(), route.y(), route.width(), route.height());
        this.routeXBox = this.addTextBox(this.routeEditorLayout.xField().x(), this.routeEditorLayout.xField().y(),
                this.routeEditorLayout.xField().width(), this.routeEditor.inputX(), 32, "screen.tacznpcfire.route_points.x");
        this.routeYBox = this.addTextBox(this.routeEditorLayout.yField().x(), this.routeEditorLayout.yField().y(),
                this.routeEditorLayout.yField().width(), this.routeEditor.inputY(), 32, "screen.tacznpcfire.route_points.y");
        this.routeZBox = this.addTextBox(this.routeEditorLayout.zField().x(), this.routeEditorLayout.zField().y(),
                this.routeEditorLayout.zField().width(), this.routeEditor.inputZ(), 32, "screen.tacznpcfire.route_points.z");
        // Each coordinate box passes its raw text straight into the route editor model.
        setBoxResponder(this.routeXBox, this.routeEditor::inputX);
        setBoxResponder(this.routeYBox, this.routeEditor::inputY);
        setBoxResponder(this.routeZBox, this.routeEditor::inputZ);
    }

    /**
     * Offset and height place a section within the scrollable content before the scroll is
     * applied.
     */
    private record AiSection(SuperbVehicleAiModeProfile.Page page,
                             List<SuperbVehicleAiModeProfile.Field> fields,
                             int offset,
                             int height) {
    }

    /**
     * Movement fields start below the home button row and any route editor. They keep at least 24
     * pixels of height: a 300-pixel section with the route editor (offset 240) leaves 60, and a
     * 200-pixel one leaves 24.
     */
    private SuperbVehicleAiEditorLayout.Bounds aiFieldsSection(AiSection aiSection,
                                                               SuperbVehicleAiEditorLayout.Bounds section) {
        if (aiSection.page() != SuperbVehicleAiModeProfile.Page.MOVEMENT) {
            return section;
        }
        int offset = movementFieldOffset(this.mode);
        return new SuperbVehicleAiEditorLayout.Bounds(section.x(), section.y() + offset, section.width(),
                Math.max(24, section.height() - offset));
    }

    // Space taken above the movement fields by the home button row and, if shown, the route editor.
    static int movementFieldOffset(String mode) {
        // That is 80 pixels, or 240 with the route editor. The home button ends 50 pixels below
        // the section top, inside the first 80.
        return 80
                + (SuperbVehicleAiModeProfile.showsRouteEditor(mode) ? 160 : 0);
    }

    /**
     * Right-aligned with a 10-pixel inset (right - 166 + 156), 32 pixels below the section top,
     * 156 by 18 pixels.
     */
    static SuperbVehicleAiEditorLayout.Bounds aiMovementHomeButton(
            SuperbVehicleAiEditorLayout.Bounds section) {
        return new SuperbVehicleAiEditorLayout.Bounds(section.right() - 166,
                section.y() + 24 + 8, 156, 18);
    }
}
