package net.lorvifen.warfare.vehicle.client;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorUi;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireConfigTabPanel;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireSaveAsFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.lorvifen.warfare.api.client.DwEditorTopbar;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    /**
     * The lock consults editorReadOnly and is reset at the start of every init.
     */
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);
    private final int entityId;
    private SuperbVehicleMovementSnapshot savedMovement;
    private final SuperbVehicleAiConfigViewModel viewModel;
    private final TaczNpcFireConfigTabPanel<Category, Category> categoryTabPanel = new TaczNpcFireConfigTabPanel<>();
    private final VehicleCategoryTabHost categoryTabHost = new VehicleCategoryTabHost();
    private final EditorHelpController helpController = new EditorHelpController();

    /**
     * History starts at the overview category with no weapon key and gimmick 0.
     */
    private final DwEditorNavigation<EditorLocation> navigation = new DwEditorNavigation<>(new EditorLocation(Category.OVERVIEW, "", 0));
    /**
     * True only while a history location is being restored, so code reached from switchCategory
     * can tell a restore apart from a user-driven switch.
     */
    private boolean restoringNavigation;
    private final VehicleGimmickPanel gimmickPanel = new VehicleGimmickPanel();
    private final VehicleGimmickDraft gimmicks;
    private final List<GimmickNumber> gimmickNumbers = new ArrayList<>();
    private class_4185 closeButton;

    private Category activeCategory = Category.OVERVIEW;
    private boolean enabled;
    private String mode;
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private final Map<SuperbVehicleAiModeProfile.Field, Double> numericValues =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, Boolean> toggleValues =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private String selectedWeaponKey = "";
    private final Map<SuperbVehicleAiModeProfile.Field, class_342> numericBoxes =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, class_4185> toggleButtons =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private class_4185 enabledButton;
    private class_4185 modeButton;
    private class_4185 factionButton;
    private class_4185 combatModeButton;
    private class_4185 weaponUseModeButton;
    private class_342 weaponsPerAttackBox;
    private class_4185 weaponEnabledButton;
    private class_342 weaponPreferenceBox;
    private class_342 weaponAccuracyBox;
    private class_4185 weaponCrewRequirementButton;
    private class_4185 weaponPauseMovementButton;
    private class_342 weaponFireWaitTicksBox;
    private class_4185 ammoPolicyScopeButton;
    private class_4185 ammoModeButton;
    private class_342 ammoMagazineBox;
    private class_342 ammoReserveBox;
    private class_342 ammoReloadSecondsBox;
    private class_4185 hoverHelpButton;
    private class_342 routeXBox;
    private class_342 routeYBox;
    private class_342 routeZBox;
    private class_342 vehicleYawBox;
    private class_342 targetSearchBox;
    private class_4185 targetPriorityModeButton;
    private class_342 personnelPriorityBox;
    private class_342 groundVehiclePriorityBox;
    private class_342 airVehiclePriorityBox;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    private boolean cloneSaveAsOpen;
    private class_342 cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private class_342 vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final Map<SuperbVehicleAiModeProfile.Page, class_4185> aiPageButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);

    /**
     * Stays -1 until a crew seat is chosen.
     */
    private int selectedCrewSeat = -1;

    // Mount-source flyout state.
    private boolean crewSourceFlyoutOpen;
    private String crewSourceSearch = "";
    private int crewSourceScroll;
    private class_342 crewSourceSearchBox;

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

    /**
     * Tick counts are widened to double so every numeric field shares one map. Fields not listed
     * here stay absent from both maps.
     */
    private void initializeFieldValues(final SuperbVehicleAiPolicySnapshot policy) {
        numericValues.put(SuperbVehicleAiModeProfile.Field.GUARD_RADIUS, policy.guardRadius());
        numericValues.put(SuperbVehicleAiModeProfile.Field.ACQUISITION_RANGE, policy.acquisitionRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.ENGAGEMENT_RANGE, policy.engagementRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.MOVEMENT_SPEED, policy.movementSpeedPolicy());
        numericValues.put(SuperbVehicleAiModeProfile.Field.AWARENESS_FOV, policy.awarenessFovDegrees());
        numericValues.put(SuperbVehicleAiModeProfile.Field.DETECTION_DELAY, (double) policy.detectionDelayTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.CLOSE_DISTANCE, policy.closeDetectionDistance());
        numericValues.put(SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE_RADIUS, policy.factionDefenseRadius());
        numericValues.put(SuperbVehicleAiModeProfile.Field.TARGET_RETENTION, (double) policy.targetRetentionTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.SOUND_GUNSHOT_RANGE, policy.soundGunshotRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.SOUND_RELOAD_RANGE, policy.soundReloadRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.SOUND_BLOCK_BREAK_RANGE, policy.soundBlockBreakRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.SOUND_BLOCK_PLACE_RANGE, policy.soundBlockPlaceRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.WANDER_PAUSE_MIN, (double) policy.wanderPauseMinTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.WANDER_PAUSE_MAX, (double) policy.wanderPauseMaxTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.PATROL_WAIT, (double) policy.patrolWaitTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.APPROACH_DISTANCE, policy.approachDistance());
        numericValues.put(SuperbVehicleAiModeProfile.Field.RETREAT_DISTANCE, policy.retreatDistance());
        numericValues.put(SuperbVehicleAiModeProfile.Field.BURST_MIN_SHOTS, (double) policy.burstFireMinShots());
        numericValues.put(SuperbVehicleAiModeProfile.Field.BURST_MAX_SHOTS, (double) policy.burstFireMaxShots());
        numericValues.put(SuperbVehicleAiModeProfile.Field.BURST_PAUSE, (double) policy.burstFirePauseTicks());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.CLOSE_DETECTION, policy.closeDetectionEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.DAMAGE_ALERT, policy.damageAlertEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE, policy.factionDefenseEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.FRIENDLY_FIRE, policy.friendlyFireProtection());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.SOUND_DETECTION, policy.soundDetectionEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION,
                policy.weaponMinimumRangeRepositionEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.BURST_FIRE, policy.burstFireEnabled());
    }

    /**
     * This runs again on every rebuild. Widget references, gimmick numbers and help regions are
     * cleared first so no stale widget or duplicate region survives from the previous layout.
     */
    protected void method_25426() {
        aiLock.reset();
        resetWidgetReferences();
        gimmickNumbers.clear();
        helpController.clearRegions();
        final int left = panelLeft();
        final int top = panelTop();
        final int innerX = left + 16;
        final int innerWidth = 820;
        // The tab column is 76 px wide and starts 68 px left of the panel, so it overlaps the
        // panel edge by 8 px.
        categoryTabPanel.rebuild(categoryTabHost, left - 76 + 8, top + 56, 76);
        final int topbarY = DwEditorTopbar.y();
        // Pending edits are committed before navigating; restoring a location rebuilds its category.
        navigation.addButtons(this,
                (bx, by, forward, label, action) -> addToolbarButton(bx, by,
                        tr(forward ? "dwe.topbar.forward" : "dwe.topbar.back"),
                        forward ? TaczNpcFireUiSkinRenderer.ToolbarIcon.FORWARD : TaczNpcFireUiSkinRenderer.ToolbarIcon.BACK,
                        true, action),
                () -> {
                    // Always returns true, so navigation is never blocked here.
                    currentPolicy();
                    currentMovement();
                    return true;
                },
                location -> {
                    // Both sync calls must run before selectedWeaponKey is overwritten, so edits
                    // on the screen being left are stored under the old weapon key and not the
                    // restored one.
                    syncNumericValues();
                    syncWeaponRuleValues();
                    restoringNavigation = true;
                    selectedWeaponKey = location.weapon();
                    gimmickPanel.select(location.gimmick());
                    // The try/finally clears restoringNavigation even if switchCategory throws; a
                    // stuck flag would make every later category switch look like a history
                    // restore.
                    try {
                        switchCategory(location.category());
                    } finally {
                        restoringNavigation = false;
                    }
                });
        addToolbarButton(DwEditorTopbar.Slot.EDITORS.x(), topbarY, tr("dwe.topbar.editors"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.EDITORS, true, ignored -> {
                    // Pending edits are committed before handing off to the editors screen, which
                    // receives this screen as its parent.
                    currentPolicy();
                    currentMovement();
                    class_310.method_1551().method_1507(new VehicleEditorsScreen(this));
                });
        addToolbarButton(DwEditorTopbar.Slot.CREATE_NEW.x(), topbarY, tr("dwe.topbar.new"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CREATE_NEW, true,
                ignored -> applyVehicleProfile(SuperbVehicleAiProfileSnapshot.defaults()));
        // Reset builds the profile from the last saved policy and savedMovement, discarding
        // unsaved edits rather than reloading from the entity.
        addToolbarButton(DwEditorTopbar.Slot.RESET.x(), topbarY, tr("dwe.topbar.reset"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.RESET, true,
                ignored -> applyVehicleProfile(new SuperbVehicleAiProfileSnapshot(viewModel.savedPolicy(),
                        savedMovement)));
        // The close button is placed 34 px in from the right end of the 852 px panel width.
        closeButton = addToolbarButton(left + 852 - 34, topbarY, tr("dwe.topbar.close"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CLOSE, true, ignored -> requestClose());
        int toolbarX = DwEditorTopbar.Slot.SAVE.x();
        addToolbarButton(toolbarX, topbarY, tr("screen.tacznpcfire.vehicle_ai.save"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE, true, ignored -> save());
        toolbarX = DwEditorTopbar.Slot.LOAD.x();
        addToolbarButton(toolbarX, topbarY, tr("screen.tacznpcfire.load"), TaczNpcFireUiSkinRenderer.ToolbarIcon.LOAD,
                true, ignored -> openVehicleProfileFlyout(VehicleProfileFlyoutMode.LOAD));
        toolbarX = DwEditorTopbar.Slot.SAVE_AS.x();
        addToolbarButton(toolbarX, topbarY, tr("screen.tacznpcfire.save_as"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE_AS, true,
                ignored -> openVehicleProfileFlyout(VehicleProfileFlyoutMode.SAVE_AS));
        // The clone button uses a fixed x position instead of a topbar slot.
        toolbarX = 228;
        addToolbarButton(toolbarX, topbarY, tr("screen.tacznpcfire.entity_clone.save"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CLONE, true, ignored -> openCloneSaveAs());
        enabledButton = addSwitch(SuperbVehicleAiEditorLayout.enabledSwitchX(left), topbarY + 1, () -> enabled,
                this::enabledLabel, ignored -> {
                    // After a toggle, disabled always means mode "OFF". Enabling from "OFF" picks
                    // "AREA_PATROL", and enabling with any other mode keeps that mode. The
                    // constant-first equals also tolerates a null mode.
                    enabled = !enabled;
                    if (enabled && "OFF".equals(mode)) {
                        mode = "AREA_PATROL";
                    } else if (!enabled) {
                        mode = "OFF";
                    }
                    // The screen is rebuilt because the visible fields depend on the enabled state
                    // and mode.
                    rebuildForConditionalFields();
                });
        // The help buttons are positioned after the measured width of the AI-enabled caption.
        final int helpX = SuperbVehicleAiEditorLayout.helpButtonsX(left, field_22793.method_1727(aiEnabledCaption()));
        addToolbarButton(helpX, topbarY, tr("tooltip.tacznpcfire.editor_help"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.HELP, false, ignored -> helpController.startTour());
        // After toggling, the button label is replaced with the current hover glyph so it reflects
        // the new state.
        hoverHelpButton = addToolbarButton(helpX + 22, topbarY, tr("tooltip.tacznpcfire.hover_tooltips"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.TOOLTIP, helpController::hoverEnabled, false, button -> {
                    helpController.toggleHover();
                    button.method_25355(TaczNpcFireText.literal(helpController.hoverGlyph()));
                });
        // The 20 by 21 help regions match the toolbar buttons they describe.
        helpController.addRegion(helpX, topbarY, 20, 21, () -> tr("screen.tacznpcfire.vehicle_ai.title"),
                () -> tr("tooltip.tacznpcfire.editor_help"), false);
        helpController.addRegion(helpX + 22, topbarY, 20, 21, () -> tr("tooltip.tacznpcfire.hover_tooltips"),
                () -> tr("tooltip.tacznpcfire.hover_tooltips"), false);
        final int contentY = top + 56;
        // Title and subtitle are looked up lazily, so the header region follows activeCategory
        // without being re-registered.
        helpController.addRegion(innerX, contentY, innerWidth, 22, () -> tr(activeCategory.titleKey),
                () -> tr(activeCategory.subtitleKey), true);
        // Only the active category builds widgets. Any category without a case gets none.
        switch (activeCategory) {
            case OVERVIEW:
                addOverviewWidgets(innerX, top, innerWidth);
                break;
            case AI:
                addAiWidgets(innerX, top, innerWidth);
                break;
            case TARGETS:
                addTargetWidgets(innerX, top, innerWidth);
                break;
            case WEAPONS:
                addWeaponWidgets(innerX, top, innerWidth);
                break;
            case GIMMICKS:
                addGimmickWidgets(innerX, top, innerWidth);
                break;
            case CREW:
                addCrewWidgets();
                break;
            default:
                break;
        }
        // Runs after the category widgets are added, so the state buttons it updates already
        // exist.
        refreshStateButtons();
        // Flyout open states are plain fields and outlive the rebuild. Each open flyout is
        // recreated after the category widgets on every init.
        if (cloneSaveAsOpen) {
            addCloneSaveAsWidget();
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            addVehicleProfileFlyoutWidget();
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            addTargetTagFlyoutWidget();
        }
        if (crewSourceFlyoutOpen) {
            addCrewSourceFlyoutWidget();
        }
    }

    /**
     * Every widget and layout reference is nulled, so a category that does not create a widget
     * leaves its reference null instead of pointing at a widget from an earlier layout.
     */
    private void resetWidgetReferences() {
        numericBoxes.clear();
        toggleButtons.clear();
        aiPageButtons.clear();
        enabledButton = null;
        modeButton = null;
        factionButton = null;
        combatModeButton = null;
        weaponUseModeButton = null;
        weaponsPerAttackBox = null;
        weaponEnabledButton = null;
        weaponPreferenceBox = null;
        weaponAccuracyBox = null;
        weaponCrewRequirementButton = null;
        weaponPauseMovementButton = null;
        weaponFireWaitTicksBox = null;
        ammoPolicyScopeButton = null;
        ammoModeButton = null;
        ammoMagazineBox = null;
        ammoReserveBox = null;
        ammoReloadSecondsBox = null;
        hoverHelpButton = null;
        routeXBox = null;
        routeYBox = null;
        routeZBox = null;
        vehicleYawBox = null;
        targetSearchBox = null;
        targetPriorityModeButton = null;
        personnelPriorityBox = null;
        groundVehiclePriorityBox = null;
        airVehiclePriorityBox = null;
        targetTagEntryBox = null;
        routeEditorLayout = null;
        cloneSaveNameBox = null;
        cloneSaveAsLayout = null;
        vehicleProfileBox = null;
        vehicleProfileSaveAsLayout = null;
        vehicleProfileLoadLayout = null;
        crewSourceSearchBox = null;
    }

    // The overview category adds no widgets of its own.
    private void addOverviewWidgets(final int x, final int top, final int width) {
    }

    private void addCrewWidgets() {
        final SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        final int actionY = layout.section().y() + 3;
        // In flow layout the control goes below the wrapped policy text. Otherwise it sits to the
        // right of the text with a 12 px gap. For example, 2 text lines give policyY = section y +
        // 28 + 26 = y + 54.
        final int policyX = layout.section().x() + 8 + (crewPolicyFlow() ? 0 : crewPolicyTextWidth() + 12);
        final int policyY = layout.section().y() + 28 + (crewPolicyFlow() ? crewPolicyLines() * 10 + 6 : 0);
        // Locale.ROOT keeps the translation key stable under locales with special case rules, such
        // as Turkish dotted and dotless i.
        addButton(policyX, policyY, crewPolicyControlWidth(), 20,
                tr("dwe.crew.destruction." + gimmicks.crewDestruction.toLowerCase(Locale.ROOT)),
                ignored -> openPicker(Picker.CREW_DESTRUCTION));
        // The refresh button is 72 px wide, right-aligned with a 10 px margin.
        addButton(layout.section().x() + layout.section().width() - 82, actionY, 72, 18,
                tr("screen.tacznpcfire.vehicle_crew.refresh"), ignored -> requestCrewSnapshot());
        final SuperbVehicleSeatSnapshot selected = selectedCrewSeat();
        // An empty seat offers boarding and a seat held by a custom NPC offers dismount. Any other
        // occupant, or no selected seat, gets no action button.
        if (selected != null && !selected.occupied()) {
            final SuperbVehicleCrewUiLayout.Bounds detail = layout.detail();
            // The action button spans the detail box with 10 px insets and sits 28 px above its
            // bottom edge.
            addButton(detail.x() + 10, detail.y() + detail.height() - 28, detail.width() - 20, 18,
                    tr("screen.tacznpcfire.vehicle_crew.board_npc"), ignored -> openCrewSourceFlyout());
        } else if (selected != null && selected.occupied() && selected.customNpcOccupant()) {
            final SuperbVehicleCrewUiLayout.Bounds detail = layout.detail();
            addButton(detail.x() + 10, detail.y() + detail.height() - 28, detail.width() - 20, 18,
                    tr("screen.tacznpcfire.vehicle_crew.dismount"), ignored -> {
                        // The crew operation is marked as begun before the dismount request is
                        // sent.
                        beginCrewOperation();
                        VehicleNetwork.dismountVehicleCrew(entityId, selected.seatIndex());
                    });
        }
    }

    private void addCrewSourceFlyoutWidget() {
        final SuperbVehicleCrewUiLayout.SourceFlyout flyout = SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(),
                editorHeight());
        // Search input is capped at 80 characters.
        crewSourceSearchBox = addTextBox(flyout.search().x(), flyout.search().y(), flyout.search().width(),
                crewSourceSearch, 80, "screen.tacznpcfire.vehicle_crew.search");
        // A null value is stored as an empty search. Scroll resets to 0 so a new filter starts at
        // the top of the list.
        setBoxResponder(crewSourceSearchBox, value -> {
            crewSourceSearch = value == null ? "" : value;
            crewSourceScroll = 0;
        });
        // The search box takes focus as soon as the flyout opens, so typing goes straight into the
        // filter.
        setBoxFocused(crewSourceSearchBox, true);
    }
}
