package net.lorvifen.warfare.vehicle.client;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorUi;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireConfigTabPanel;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireSaveAsFlyout;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.lorvifen.warfare.api.client.DwEditorSaveTracker;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleNpcSourceOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Vehicle AI editor for one entity id. Every field below is a client-side draft seeded from the
 * snapshot, and the save tracker pairs each submitted policy with its movement.
 */
final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private enum Category {
        OVERVIEW("overview"),
        AI("ai"),
        TARGETS("targets"),
        WEAPONS("weapons"),
        GIMMICKS("gimmicks"),
        CREW("crew");

        private final String labelKey;
        private final String titleKey;
        private final String subtitleKey;

        // Translation keys are derived from a shared prefix plus the category suffix.
        Category(String suffix) {
            String base = "screen.tacznpcfire.vehicle_ai.category." + suffix;
            labelKey = base;
            // For OVERVIEW the title key is
            // "screen.tacznpcfire.vehicle_ai.category.overview.title".
            titleKey = base + ".title";
            subtitleKey = base + ".subtitle";
        }
    }
    private enum Picker { NONE, CREW_DESTRUCTION, IDLE_MODE, COMBAT_MODE, FACTION, TARGET_TYPE, TARGET_MOD }
    private enum TargetTagFlyoutMode { NONE, INCLUDE, EXCLUDE }
    /**
     * The lock takes a method reference, so it sees the current context each time rather than the
     * one present at construction.
     */
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);
    private static final int PANEL_WIDTH = 852;
    private static final int PANEL_HEIGHT = 516;
    private static final int PADDING = 16;
    private static final int PICKER_WIDTH = 400;
    private static final int PICKER_ROW_HEIGHT = 22;
    private static final int PICKER_VISIBLE_ROWS = 9;
    private static final int TARGET_ENTITY_ROW_HEIGHT = 22;
    private static final int TARGET_ENTITY_VISIBLE_ROWS = 6;
    private static final int TARGET_TAG_ROW_HEIGHT = 20;
    private static final int TARGET_TAG_VISIBLE_ROWS = 12;
    private static final int MOVEMENT_HOME_BODY_HEIGHT = 56;
    private static final int MOVEMENT_ROUTE_BODY_HEIGHT = 160;
    private static final int MOVEMENT_ROUTE_EDITOR_HEIGHT = 130;
    private static final long CREW_REQUEST_TIMEOUT_MS = 5000L;
    private static final String[] MODES = {"OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL"};
    private static final String[] COMBAT_MODES = {"HOLD", "ADVANCE", "RETREAT"};
    private final int entityId;
    private final class_437 parent;
    private final SuperbVehicleAiPolicySnapshot initialPolicy;
    private SuperbVehicleAiEditorContext editorContext;
    private SuperbVehicleAiRuntimeStatus runtimeStatus;
    private SuperbVehicleMovementSnapshot savedMovement;
    private final SuperbVehicleAiConfigViewModel viewModel;
    private final CombatTargetSelectorModel targetSelector;
    private final TaczNpcFireConfigTabPanel<Category, Category> categoryTabPanel =
            new TaczNpcFireConfigTabPanel<>();
    private final VehicleCategoryTabHost categoryTabHost = new VehicleCategoryTabHost();
    private final EditorHelpController helpController = new EditorHelpController();
    private record EditorLocation(Category category, String weapon, int gimmick) {}
    /**
     * Navigation starts at the overview with no weapon selected and gimmick 0.
     */
    private final DwEditorNavigation<EditorLocation> navigation =
            new DwEditorNavigation<>(new EditorLocation(Category.OVERVIEW, "", 0));
    /**
     * Marks navigation replays so that restoring a location does not record itself as a new step.
     */
    private boolean restoringNavigation;
    private final VehicleGimmickPanel gimmickPanel = new VehicleGimmickPanel();
    private final VehicleGimmickDraft gimmicks;
    private final List<GimmickNumber> gimmickNumbers = new ArrayList<>();
    private record GimmickNumber(class_342 box, int x, int y) {}
    /**
     * A save carries the policy and movement together, so a pending submission can be matched
     * against both halves.
     */
    private record SubmittedSave(SuperbVehicleAiPolicySnapshot policy, SuperbVehicleMovementSnapshot movement) {}
    private final DwEditorSaveTracker<SubmittedSave> saveTracker = new DwEditorSaveTracker<>();
    private String saveStatus = "";
    private String queuedClone = "";
    private class_4185 closeButton;
    /**
     * A missing editor context counts as read-only, as does a locked server state or a policy the
     * context marks as not writable.
     */
    private boolean editorReadOnly() {
        return VehicleServerClientState.locked()
                || editorContext == null
                || !editorContext.policyWritable();
    }

    private Category activeCategory = Category.OVERVIEW;
    private boolean enabled;
    private String mode;
    private String selectedFactionId;
    private String doctrineId;
    private boolean debug;
    private SuperbVehicleWeaponUseMode weaponUseMode;
    private int weaponsPerAttack;
    private String ammoPolicyScope;
    private AmmoPolicyDraft globalAmmoPolicy;
    /**
     * A LinkedHashMap keeps the weapon option order used to build it.
     */
    private final Map<String, AmmoPolicyDraft> weaponAmmoPolicies = new LinkedHashMap<>();
    private String combatMode;
    private String homeDimension;
    private boolean homeDefined;
    private double homeX;
    private double homeY;
    private double homeZ;
    private double vehicleYaw;
    private boolean applyVehicleYaw;
    /**
     * The vehicle position is final, taken once from the movement snapshot. It serves as the route
     * input point and the current-position home.
     */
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
    private String cloneStatus = "";
    private int cloneStatusColor = 0xFFC9DEFF;
    /**
     * Filled in editorContext.weaponOptions() order, so iteration matches the weapon list.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private Picker picker = Picker.NONE;
    private int pickerScroll;
    private int overviewScroll;
    private int aiScroll;
    private boolean aiScrollbarDragging;
    private int aiScrollbarGrabOffset;
    private int weaponRuleScroll;
    private int weaponScrollbarGrab = -1;
    private final GimmickListCaption weaponCaption = new GimmickListCaption();
    private String selectedWeaponKey = "";
    private final Map<SuperbVehicleAiModeProfile.Field, class_342> numericBoxes = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, class_4185> toggleButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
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
    private int retaliationPriorityBonus;
    private int currentTargetPriorityBonus;
    private int targetSwitchThreshold;
    private class_4185 targetPriorityModeButton;
    private class_342 personnelPriorityBox;
    private class_342 groundVehiclePriorityBox;
    private class_342 airVehiclePriorityBox;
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
    private class_342 cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    private String cloneSaveName = "";
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    private boolean cloneSaveOverwriteArmed;
    private String cloneLibraryRoot = "config/lorvifen_warfare/entity_clones/vehicle";
    private enum VehicleProfileFlyoutMode { NONE, LOAD, SAVE_AS }
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private class_342 vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final List<String> vehicleProfileNames = new ArrayList<>();
    private String vehicleProfileName = "vehicle_ai";
    private String vehicleProfileSearch = "";
    private int vehicleProfileScroll;
    private boolean vehicleProfileOverwriteArmed;
    private boolean vehicleProfileScrollbarDragging;
    private int vehicleProfileScrollbarGrabOffset;
    private String vehicleProfileRoot = "config/lorvifen_warfare/vehicle_ai/profiles";
    private String vehicleProfileStatus = "";
    private int vehicleProfileStatusColor = 0xFFC9DEFF;
    private final Map<SuperbVehicleAiModeProfile.Page, class_4185> aiPageButtons =
            new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    private int selectedCrewSeat = -1;
    private double crewMapZoom = 1f;
    private boolean crewLoading;
    private long crewRequestStartedAtMs;
    private boolean crewSourceFlyoutOpen;
    private String crewSourceSearch = "";
    private int crewSourceScroll;
    private class_342 crewSourceSearchBox;
    private String crewStatus = "";
    private int crewStatusColor = 0xFFC9DEFF;

    SuperbVehicleAiConfigScreen(int entityId, SuperbVehicleAiConfigSnapshot snapshot, class_437 parent) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.vehicle_ai.title")));
        VehicleServerClientState.refresh();
        this.entityId = entityId;
        // Reopening from another vehicle AI screen leaves no parent, so these screens never chain
        // back to one another.
        this.parent = parent instanceof SuperbVehicleAiConfigScreen ? null : parent;
        // A null snapshot falls back to defaults, so the reads below always have a snapshot to
        // work from.
        SuperbVehicleAiConfigSnapshot initial = snapshot == null ? SuperbVehicleAiConfigSnapshot.defaults() : snapshot;
        this.activeCategory = Category.OVERVIEW;
        this.initialPolicy = initial.policy();
        // Gimmicks get their own draft built from the initial policy, separate from the other
        // policy fields.
        this.gimmicks = new VehicleGimmickDraft(initialPolicy.gimmicks());
        this.editorContext = initial.editorContext();
        this.runtimeStatus = initial.runtimeStatus();
        // The yaw is normalized once here, so the saved baseline and the editable yaw field start
        // from the same value.
        SuperbVehicleMovementSnapshot movement = normalizeMovementYaw(initial.movement());
        this.savedMovement = movement;
        // The view model is built from the initial policy, independent of the draft fields
        // assigned below.
        this.viewModel = new SuperbVehicleAiConfigViewModel(initialPolicy);
        CombatTargetPolicy initialTargets = initialPolicy.targetPolicy();
        // The selector starts from the available target options and the entity ids already chosen
        // in the policy.
        this.targetSelector = new CombatTargetSelectorModel(
                editorContext.targetEntityOptions(),
                initialTargets.entityIds());
        this.targetTagRulesEnabled = initialTargets.tagRulesEnabled();
        this.targetTagsAttackSameFaction = initialTargets.tagsAttackSameFaction();
        this.targetIncludeTags = initialTargets.includeTags();
        this.targetExcludeTags = initialTargets.excludeTags();
        SuperbVehicleTargetPriorityPolicy priorityPolicy = initialPolicy.targetPriorityPolicy();
        this.targetPriorityMode = priorityPolicy.mode();
        this.personnelPriority = priorityPolicy.personnelPriority();
        this.groundVehiclePriority = priorityPolicy.groundVehiclePriority();
        this.airVehiclePriority = priorityPolicy.airVehiclePriority();
        this.retaliationPriorityBonus = priorityPolicy.retaliationBonus();
        this.currentTargetPriorityBonus = priorityPolicy.currentTargetBonus();
        this.targetSwitchThreshold = priorityPolicy.switchThreshold();
        this.enabled = initialPolicy.enabled();
        // Mode and combat mode go through normalizers so the drafts hold canonical names, such as
        // those listed in MODES and COMBAT_MODES.
        this.mode = normalizeMode(initialPolicy.mode());
        this.selectedFactionId = initialPolicy.factionId();
        this.doctrineId = initialPolicy.doctrineId();
        this.debug = initialPolicy.debug();
        // The raw strings are parsed into typed values before drafting, so the fields hold parsed
        // forms rather than the stored text.
        this.weaponUseMode = SuperbVehicleWeaponUseMode.parse(initialPolicy.weaponUseMode());
        this.weaponsPerAttack = initialPolicy.weaponsPerAttack();
        // Stored as the parsed enum's name, so later comparisons see a canonical constant name.
        this.ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(initialPolicy.ammoPolicyScope()).name();
        this.globalAmmoPolicy = new AmmoPolicyDraft(initialPolicy.globalAmmoPolicy());
        this.combatMode = normalizeCombatMode(movement.combatMode());
        this.homeDimension = movement.homeDimension();
        this.homeDefined = movement.homeDefined();
        this.homeX = movement.homeX();
        this.homeY = movement.homeY();
        this.homeZ = movement.homeZ();
        this.vehicleX = movement.vehicleX();
        this.vehicleY = movement.vehicleY();
        this.vehicleZ = movement.vehicleZ();
        this.vehicleYaw = movement.vehicleYaw();
        this.applyVehicleYaw = movement.applyVehicleYaw();
        this.useCurrentVehicleAsHome = movement.useCurrentVehicleAsHome();
        // Route points are copied into the editor's own point type. The snapshot's point objects
        // are not kept.
        this.routeEditor.replacePoints(movement.routePoints().stream()
                .map(point -> new PatrolRouteEditorModel.Point(point.x(), point.y(), point.z()))
                .toList());
        // New route points are seeded from the vehicle's position at the time the screen opened.
        this.routeEditor.setInputPoint(new PatrolRouteEditorModel.Point(vehicleX, vehicleY, vehicleZ));
        // Order matters: the weapon helpers below read editorContext, so it must be assigned above
        // before they run.
        initializeFieldValues(initialPolicy);
        replaceWeaponRules(initialPolicy);
        // This rebuild assigns the ammo scope and global ammo draft again from the same policy, so
        // the earlier assignments are overwritten with equal values.
        replaceWeaponAmmoPolicies(initialPolicy);
    }

    /**
     * Rebuilds one draft per weapon in editorContext, in option order. Rules and legacy entries
     * for keys that are not current weapons are dropped. If two rules share a key, the later one
     * wins.
     */
    private void replaceWeaponRules(SuperbVehicleAiPolicySnapshot policy) {
        SuperbVehicleAiPolicySnapshot safe = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
        Set<String> actualWeaponKeys = new LinkedHashSet<>();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            actualWeaponKeys.add(option.key());
        }
        Map<String, SuperbVehicleWeaponRule> configuredRules = new LinkedHashMap<>();
        for (SuperbVehicleWeaponRule rule : safe.weaponRules()) {
            if (actualWeaponKeys.contains(rule.weaponKey())) {
                configuredRules.put(rule.weaponKey(), rule);
            }
        }
        Set<String> legacyAllowed = new LinkedHashSet<>();
        for (String value : safe.allowedWeapons()) {
            // Null entries become blank and are skipped. Surrounding spaces are trimmed so " B "
            // still matches key "B".
            String clean = value == null ? "" : value.trim();
            if (!clean.isBlank() && actualWeaponKeys.contains(clean)) {
                legacyAllowed.add(clean);
            }
        }
        // With no rules and no legacy allow-list, every weapon is allowed.
        boolean legacyAllowsAll = configuredRules.isEmpty() && legacyAllowed.isEmpty();
        weaponRules.clear();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            SuperbVehicleWeaponRule configured = configuredRules.get(option.key());
            if (configured == null) {
                configured = SuperbVehicleWeaponRule.unconditional(
                        option.key(),
                        legacyAllowsAll || legacyAllowed.contains(option.key()));
            }
            WeaponRuleDraft draft = new WeaponRuleDraft(configured);
            // A weapon with a negative seat index is forced to ALWAYS, whatever its configured
            // crew requirement.
            if (option.seatIndex() < 0) {
                draft.crewRequirement = SuperbVehicleWeaponCrewRequirement.ALWAYS;
            }
            weaponRules.put(option.key(), draft);
        }
        // Keeps the current selection while that weapon still exists. Otherwise it picks the first
        // weapon, or "" when there are none.
        if (!weaponRules.containsKey(selectedWeaponKey)) {
            selectedWeaponKey = editorContext.weaponOptions().isEmpty()
                    ? ""
                    : editorContext.weaponOptions().get(0).key();
        }
    }

    /**
     * Gives every current weapon its own ammo draft. Weapons with no per-weapon entry copy the
     * global policy. Entries for unknown keys are dropped, and with duplicate keys the later one
     * wins.
     */
    private void replaceWeaponAmmoPolicies(SuperbVehicleAiPolicySnapshot policy) {
        // The scope and global draft are reset from the same policy as the per-weapon drafts, so
        // all three stay consistent with each other.
        SuperbVehicleAiPolicySnapshot safe = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
        this.ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(safe.ammoPolicyScope()).name();
        this.globalAmmoPolicy = new AmmoPolicyDraft(safe.globalAmmoPolicy());
        Map<String, SuperbVehicleAmmoPolicy> configured = new LinkedHashMap<>();
        for (SuperbVehicleWeaponAmmoPolicy value : safe.weaponAmmoPolicies()) {
            configured.put(value.weaponKey(), value.policy());
        }
        weaponAmmoPolicies.clear();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            weaponAmmoPolicies.put(option.key(), new AmmoPolicyDraft(
                    configured.getOrDefault(option.key(), safe.globalAmmoPolicy())));
        }
    }
}
