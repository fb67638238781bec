/*
 * Edits a client-side draft of one vehicle's AI policy and movement across six category tabs, then
 * sends the draft to the server and reconciles the reply. The constructor seeds every draft field
 * from a snapshot. method_25426 then adds widgets for the active category and any open overlay,
 * and it runs again after method_37067 whenever a choice changes what is shown. Before anything
 * reads the draft, the sync methods copy text-box contents back into the fields, so currentPolicy
 * and currentMovement include what was typed. Input handlers convert pointer coordinates into
 * editor units and offer each event to the open overlays before the category content.
 * Package-level receive methods take server replies for saves, profiles, clones and crew data,
 * update the draft and rebuild.
 */
package net.lorvifen.warfare.vehicle.client;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorUi;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireConfigTabPanel;
import net.lorvifen.tacznpcfire.client.TaczNpcFireFlyoutMetrics;
import net.lorvifen.tacznpcfire.client.TaczNpcFireGuiScale;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireSaveAsFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenRender;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.lorvifen.warfare.api.client.DwEditorSaveTracker;
import net.lorvifen.warfare.api.client.DwEditorTopbar;
import net.lorvifen.warfare.api.combat.FactionOption;
import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoMode;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleNpcSourceOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWaypoint;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponPreference;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.lorvifen.warfare.vehicle.storage.SuperbVehicleAiProfileCodec;
import net.lorvifen.warfare.vehicle.storage.SuperbVehicleAiProfileStorage;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Vehicle AI editor for one entity id. Every field below is a client-side draft seeded from the
 * snapshot, and the save tracker pairs each submitted policy with its movement.
 *
 * <p>It covers mode and combat settings, per-page AI fields with the home point and patrol route,
 * target priorities, target filters and tag rules, per-weapon rules with ammo policies, gimmicks,
 * crew seats, and flyouts for saving and loading profiles and for naming a clone. Widgets are
 * rebuilt whenever a choice changes which fields are shown.
 *
 * <p>The layout is fixed at 852 by 516 editor units and is drawn through a scale transform;
 * overlays, the help tour and the AI lock all take part in input routing.
 *
 * <p>Edits are made to a local draft. Saving sends the draft to the server and matches the reply by
 * request id, and clone or profile actions are layered on top of that round trip.
 */
final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    /**
     * The editor's tabs. VehicleCategoryTabHost.tabs returns Category.values(), so the declaration
     * order here is the order of the tab strip. method_25426 switches on the active constant to
     * pick the widget builder, and renderScreen switches on it to pick the drawing routine. Adding
     * a constant therefore needs a case in both switches, because a default branch does nothing
     * and the new tab would show an empty panel.
     */
    private enum Category {
        OVERVIEW("overview"),
        AI("ai"),
        TARGETS("targets"),
        WEAPONS("weapons"),
        GIMMICKS("gimmicks"),
        CREW("crew");

        /**
         * The keys are computed once in the constructor. labelKey names the tab button, and
         * titleKey is the heading drawn at the top of the content area. subtitleKey has two uses:
         * it is the body of the heading's help region, and it is the raw tooltip key that the tab
         * host hands back for the tab.
         */
        private final String labelKey;
        private final String titleKey;
        private final String subtitleKey;

        // Translation keys are derived from a shared prefix plus the category suffix.
        // Each category gets three: e.g. WEAPONS gives "...category.weapons", "...weapons.title"
        // and "...weapons.subtitle".
        Category(String suffix) {
            String base = "screen.tacznpcfire.vehicle_ai.category." + suffix;
            labelKey = base;
            titleKey = base + ".title";
            subtitleKey = base + ".subtitle";
        }
    }
    /**
     * Names the choice list that is open, with NONE meaning no picker. openPicker sets it and
     * resets the scroll. pickerOptions builds the rows for it, pickerTitleKey picks the heading,
     * and applyPickerOption uses it to decide which draft field the chosen option writes. While it
     * is not NONE, the picker takes every click, wheel and key event.
     */
    private enum Picker { NONE, CREW_DESTRUCTION, IDLE_MODE, COMBAT_MODE, FACTION, TARGET_TYPE, TARGET_MOD }
    /**
     * Says which tag list the tag flyout edits: INCLUDE edits targetIncludeTags and EXCLUDE edits
     * targetExcludeTags. NONE means the flyout is closed. activeTargetTags and setActiveTargetTags
     * branch on this value, so the add, clear and remove actions always act on the list whose
     * title is shown.
     */
    private enum TargetTagFlyoutMode { NONE, INCLUDE, EXCLUDE }
    /**
     * The lock takes a method reference, so it sees the current context each time rather than the
     * one present at construction.
     * The lock consults editorReadOnly and is reset at the start of every init.
     */
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);
    /**
     * The panel size in editor units. panelLeft and panelTop place this box inside the scaled
     * editor area. The close button sits 34 units in from the right edge of the panel, and the
     * locked-click path tests that same spot, so a change to the width moves both.
     */
    private static final int PANEL_WIDTH = 852;
    private static final int PANEL_HEIGHT = 516;
    private static final int PADDING = 16;
    /**
     * The picker popup is 400 units wide, lists up to 9 rows of 22 units, and pickerHeight adds 36
     * units for the title and margins. A full picker is therefore 36 + 9 * 22 = 234 units tall,
     * and a picker with one option is 58 units tall.
     */
    private static final int PICKER_WIDTH = 400;
    private static final int PICKER_ROW_HEIGHT = 22;
    private static final int PICKER_VISIBLE_ROWS = 9;
    /**
     * Six rows 22 units apart make the 132-unit list height that is hard-coded in the click,
     * scroll and render paths for the target list. Rows are drawn 21 units tall, which leaves a
     * one-unit gap between them. Changing either constant means updating those literal 132 values
     * as well.
     */
    private static final int TARGET_ENTITY_ROW_HEIGHT = 22;
    private static final int TARGET_ENTITY_VISIBLE_ROWS = 6;
    /**
     * The tag flyout lists 12 rows 20 units apart, which is the 240-unit list height used for hit
     * testing, scrolling and the scrollbar track. Rows are drawn 19 units tall, so a one-unit gap
     * separates them.
     */
    private static final int TARGET_TAG_ROW_HEIGHT = 20;
    private static final int TARGET_TAG_VISIBLE_ROWS = 12;
    /**
     * These heights make up the movement section. The home block body is 56 units. When the mode
     * shows a route editor, movementFieldOffset adds 160 units. The editor itself is 130 units
     * tall and starts 24 + 56 + 22 units below the section top, after the title band, the home
     * block and the route title line.
     */
    private static final int MOVEMENT_HOME_BODY_HEIGHT = 56;
    private static final int MOVEMENT_ROUTE_BODY_HEIGHT = 160;
    private static final int MOVEMENT_ROUTE_EDITOR_HEIGHT = 130;
    /**
     * A crew request that has no reply 5000 ms after it started is dropped by
     * updateCrewRequestTimeout. That clears the loading flag and shows a timeout message, so the
     * board and refresh actions become usable again.
     */
    private static final long CREW_REQUEST_TIMEOUT_MS = 5000L;
    /**
     * The idle modes, in the order the picker lists them. normalizeMode maps every other value
     * onto one of these, so mode always holds an entry of this array, and OFF is the fallback.
     */
    private static final String[] MODES = {"OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL"};
    /**
     * The combat modes the picker offers. normalizeCombatMode returns ADVANCE for null or for any
     * value not listed here.
     */
    private static final String[] COMBAT_MODES = {"HOLD", "ADVANCE", "RETREAT"};
    /**
     * The entity being edited. Every save, crew and dismount request carries it, and
     * receiveSaveResult and receiveVehicleCrewSnapshot ignore replies that name a different
     * vehicle.
     */
    private final int entityId;
    /**
     * The screen closeToParent passes on when the editor closes. It is null when the opener was
     * another SuperbVehicleAiConfigScreen, so closing never hands control back to a second copy of
     * this editor.
     */
    private final class_437 parent;
    /**
     * The policy from the opening snapshot. Only the constructor reads it, to seed the gimmick
     * draft, the view model, the target selector and every policy-derived field.
     */
    private final SuperbVehicleAiPolicySnapshot initialPolicy;
    /**
     * Replaced whenever a save is confirmed. It supplies the weapon, faction and target options
     * and the writable flag. editorReadOnly, the status line and every weapon list read the
     * current instance, so weapon drafts follow the options it lists.
     */
    private SuperbVehicleAiEditorContext editorContext;
    /**
     * Runtime state from the most recent snapshot. The overview reads its patrol point count from
     * here.
     */
    private SuperbVehicleAiRuntimeStatus runtimeStatus;
    /**
     * The movement the server last accepted, with its yaw normalized. hasUnsavedChanges compares
     * the current movement against it, and the Reset button reloads it into the draft together
     * with the view model's saved policy.
     */
    private SuperbVehicleMovementSnapshot savedMovement;
    /**
     * Holds the saved policy baseline. hasUnsavedChanges asks it whether the current policy
     * differs, Reset reads savedPolicy from it, and receiveSaveResult moves the baseline with
     * acceptSaved.
     */
    private final SuperbVehicleAiConfigViewModel viewModel;
    /**
     * Holds the target list's filter and selection state: search text, type filter, mod filter,
     * view mode and selected entity ids. The Targets tab reads and changes it, and currentPolicy
     * copies the selected ids into the policy it sends.
     */
    private final CombatTargetSelectorModel targetSelector;
    /**
     * The tab strip, rebuilt at the start of every method_25426 pass from categoryTabHost. It sits
     * 68 units left of the panel and below the topbar, with 76-unit tabs.
     */
    private final TaczNpcFireConfigTabPanel<Category, Category> categoryTabPanel =
            new TaczNpcFireConfigTabPanel<>();
    private final VehicleCategoryTabHost categoryTabHost = new VehicleCategoryTabHost();
    /**
     * Collects help regions while widgets are built, and drives both the hover tooltips and the
     * guided tour. method_25426 clears its regions at the start of every pass, so regions from
     * earlier builds never pile up or point at stale positions.
     */
    private final EditorHelpController helpController = new EditorHelpController();
    /**
     * One navigation stop: the category, the selected weapon key and the gimmick panel index.
     * Going back or forward restores all three, so returning to Weapons also reselects the weapon
     * that was open.
     */
    private record EditorLocation(Category category, String weapon, int gimmick) {}
    /**
     * Back and forward history, starting at the overview with no weapon and gimmick 0.
     * switchCategory records visits, and the restore callback in method_25426 replays them.
     */
    private final DwEditorNavigation<EditorLocation> navigation =
            new DwEditorNavigation<>(new EditorLocation(Category.OVERVIEW, "", 0));
    /**
     * Marks navigation replays so that restoring a location does not record itself as a new step.
     * True only while a history location is being restored, so code reached from switchCategory
     * can tell a restore apart from a user-driven switch.
     */
    private boolean restoringNavigation;
    /**
     * The gimmick editor's UI. It is built only while the GIMMICKS category is active, and its
     * selected index is stored with each navigation stop. Entering GIMMICKS while index 4 is
     * selected also starts a crew request.
     */
    private final VehicleGimmickPanel gimmickPanel = new VehicleGimmickPanel();
    /**
     * The mutable gimmick settings, seeded from the initial policy. The weapon cue button, the
     * crew destruction picker and the gimmick panel all change it. currentPolicy reads its policy,
     * and applyVehicleProfile replaces its contents.
     */
    private final VehicleGimmickDraft gimmicks;
    /**
     * The numeric gimmick boxes added in the current build, kept so renderScreen can draw a
     * 68-unit input frame behind each one. method_25426 clears the list at the start of every
     * pass.
     */
    private final List<GimmickNumber> gimmickNumbers = new ArrayList<>();
    /** A numeric gimmick input box and the position of its frame. */
    private record GimmickNumber(class_342 box, int x, int y) {}
    /**
     * A save carries the policy and movement together, so a pending submission can be matched
     * against both halves.
     * The policy and movement exactly as sent, kept with the pending save.
     */
    private record SubmittedSave(SuperbVehicleAiPolicySnapshot policy, SuperbVehicleMovementSnapshot movement) {}
    /**
     * Tracks the outstanding save request. save and saveEntityCloneAs do nothing while one is
     * pending. receiveSaveResult and expireSave finish it by request id, and renderScreen expires
     * it after 10 seconds.
     */
    private final DwEditorSaveTracker<SubmittedSave> saveTracker = new DwEditorSaveTracker<>();
    /**
     * Message for the save round trip. When it is not blank it wins over the lock, profile and
     * clone messages on the status line. It is never cleared back to blank; a later save replaces
     * it.
     */
    private String saveStatus = "";
    /**
     * Name of a clone waiting for the current save. receiveSaveResult sends the clone request only
     * after the server confirms the policy. A failed reply, a null snapshot, an expiry or a
     * timeout clears it, so a clone is never taken from an unsaved policy.
     */
    private String queuedClone = "";
    /**
     * The close button from the latest build. It is handed to aiLock.refresh, together with the
     * child widgets, on every frame.
     */
    private class_4185 closeButton;
    /**
     * True when the server state is locked, when no editor context exists, or when the context
     * marks the policy as not writable. The null check comes before the writable check, so a
     * missing context counts as read-only instead of failing.
     */
    private boolean editorReadOnly() {
        return VehicleServerClientState.locked()
                || editorContext == null
                || !editorContext.policyWritable();
    }

    /**
     * The category whose widgets and content are shown. After construction it changes only in
     * switchCategory, which also records navigation and closes the picker and tag flyout.
     */
    private Category activeCategory = Category.OVERVIEW;
    /**
     * enabled and mode are kept consistent in three places. Switching enabled off forces mode to
     * OFF. Switching it on while mode is OFF picks AREA_PATROL. Picking a mode sets enabled to
     * whether that mode is not OFF. currentPolicy also sends OFF whenever enabled is false.
     */
    private boolean enabled;
    private String mode;
    /**
     * The faction id, blank for none. factionLabel and the faction picker treat it as a match for
     * an option whose id equals it exactly or whose name equals it ignoring case, so a stored
     * faction name still shows as selected.
     */
    private String selectedFactionId;
    /**
     * doctrineId and debug have no controls here. They are taken from the loaded policy and passed
     * into currentPolicy unchanged, so saving keeps whatever value the server held.
     */
    private String doctrineId;
    private boolean debug;
    /**
     * How weapons are chosen for an attack. weaponsPerAttack matters in COUNT mode, and its box is
     * active only then. Whenever it is read back from the box it is rounded and clamped to 1..64,
     * so 80 becomes 64 and text that does not parse keeps the old value.
     */
    private SuperbVehicleWeaponUseMode weaponUseMode;
    private int weaponsPerAttack;
    /**
     * Stored as the canonical enum name. In GLOBAL scope every weapon uses globalAmmoPolicy. In
     * PER_WEAPON scope each weapon uses its own entry in weaponAmmoPolicies. Both kinds of draft
     * are sent with every save, whichever scope is active.
     */
    private String ammoPolicyScope;
    private AmmoPolicyDraft globalAmmoPolicy;
    /**
     * Per-weapon ammo drafts keyed by weapon option key, in the order the context lists its
     * weapons. They are rebuilt whenever a policy is applied and kept while the scope is GLOBAL,
     * so switching back to PER_WEAPON finds the earlier per-weapon values.
     */
    private final Map<String, AmmoPolicyDraft> weaponAmmoPolicies = new LinkedHashMap<>();
    /**
     * Always one of COMBAT_MODES after normalizeCombatMode. It also selects the help text key for
     * the combat row, so a value outside the array would point at a missing translation.
     */
    private String combatMode;
    /**
     * The home position draft. homeDefined says whether the coordinates mean anything. The
     * movement section shows a pending note, the coordinates with their dimension, or an unset
     * note, checked in that order.
     */
    private String homeDimension;
    private boolean homeDefined;
    private double homeX;
    private double homeY;
    private double homeZ;
    /**
     * vehicleYaw is normalized to one decimal every time currentMovement reads the yaw box.
     * applyVehicleYaw turns on when the yaw box is edited and nothing here turns it off, so it
     * then travels with every movement snapshot until a profile or a reply replaces it.
     */
    private double vehicleYaw;
    private boolean applyVehicleYaw;
    /**
     * The vehicle position from the opening snapshot. These are final, and applyVehicleProfile
     * leaves them alone, so they serve as the starting route input point and as the home position
     * when the user picks the current vehicle.
     */
    private final double vehicleX;
    private final double vehicleY;
    private final double vehicleZ;
    /**
     * Set by the use-current button. While it is true the movement section shows a pending note
     * instead of the copied coordinates, and the flag travels in the movement snapshot.
     */
    private boolean useCurrentVehicleAsHome;
    /**
     * The patrol route draft, with its coordinate inputs, checked rows and edit selection. The
     * route boxes write into its inputs through responders, and currentMovement turns its points
     * into waypoints.
     */
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    /**
     * Set only when the route editor lay fully inside the AI viewport during the last build, and
     * null otherwise. A null layout switches off route clicks and route scrolling and skips the
     * route panel when rendering.
     */
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    /**
     * The message from the last route action. While it is blank, the route panel shows the point
     * count instead, or an incomplete warning when exactly one point exists.
     */
    private String routeEditorStatus = "";
    private int routeEditorStatusColor = 0xFFC9DEFF;
    /**
     * AI page values keyed by field. Tick counts are stored as doubles, and integer rounds them
     * back when the policy is built. The fields are filled together by initializeFieldValues, and
     * a field with no entry reads as 0 or false.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, Double> numericValues = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, Boolean> toggleValues = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    /**
     * The unsaved-changes dialog. While it is open it takes all pointer input, hides hover help,
     * and closes when Escape is pressed.
     */
    private boolean closeConfirmOpen;
    /**
     * Result of the last clone request, shown on the status line when no save, lock or profile
     * message takes precedence. Green marks success and amber a failure or confirmation prompt.
     */
    private String cloneStatus = "";
    private int cloneStatusColor = 0xFFC9DEFF;
    /**
     * Filled in editorContext.weaponOptions() order, so iteration matches the weapon list.
     * Drafts are looked up by weapon option key, and an option with no draft is skipped when
     * drawing.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    /**
     * The open picker. Any value other than NONE blocks the background pointer and takes clicks,
     * wheel and keys first.
     */
    private Picker picker = Picker.NONE;
    /**
     * Scroll position of the picker list, in rows. openPicker and closePicker reset it, and every
     * render clamps it to the current option count.
     */
    private int pickerScroll;
    /**
     * The first overview section drawn. Scrolling moves one whole section at a time, so the
     * maximum is the section count minus one.
     */
    private int overviewScroll;
    /**
     * Scroll of the AI viewport, in editor units. A change of value rebuilds the widgets, because
     * only rows lying fully inside the viewport get a box or switch.
     */
    private int aiScroll;
    /**
     * State of a drag on the AI scrollbar. The grab offset keeps the thumb at the same point under
     * the pointer while it moves, and a left-button release clears both.
     */
    private boolean aiScrollbarDragging;
    private int aiScrollbarGrabOffset;
    /**
     * Index of the first weapon row shown. It is clamped by weaponListScroll against the option
     * count and the number of rows that fit.
     */
    private int weaponRuleScroll;
    /**
     * Holds -1 when no weapon scrollbar drag is active; otherwise it is the pointer's offset from
     * the thumb top.
     * Any value of 0 or more renders the thumb as grabbed.
     */
    private int weaponScrollbarGrab = -1;
    /**
     * Draws weapon names and headers that may not fit their width. It receives the pointer
     * position, so what it draws can depend on hover.
     */
    private final GimmickListCaption weaponCaption = new GimmickListCaption();
    /**
     * Key of the weapon whose details are shown. ensureSelectedWeapon moves it to the first
     * option, or to blank, whenever it stops naming a rule, for example after a save reply changes
     * the weapon options.
     */
    private String selectedWeaponKey = "";
    /**
     * Only fields whose control row lay fully inside the AI viewport at build time get an entry
     * here and in toggleButtons. A field scrolled out of view, or any field while the mode is
     * "OFF", has no entry.
     * Only non-toggle fields are expected to have a box here.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, class_342> numericBoxes = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    /**
     * The switches for toggle AI fields built in the last pass. refreshStateButtons relabels them
     * without a rebuild.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, class_4185> toggleButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    /**
     * Widget references from the current build. resetWidgetReferences sets them to null, and the
     * sync and label methods skip null references, so a value is read back only from a widget that
     * exists in this build.
     */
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
    /**
     * Origin and width of the target entity list, set by addTargetWidgets and reused by the click,
     * scroll and render paths. The list height is the fixed 132 units.
     */
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private int targetEntityScroll;
    /**
     * The tag rules switch and the same-faction option. While tag rules are off, the include,
     * exclude and same-faction controls are set inactive through field_22763, and
     * openTargetTagFlyout refuses to open.
     */
    private boolean targetTagRulesEnabled;
    private boolean targetTagsAttackSameFaction;
    /**
     * The target priority mode. The toggle makes CUSTOM from any other value and NEAREST from
     * CUSTOM. Only CUSTOM makes the three priority boxes active.
     */
    private String targetPriorityMode;
    /**
     * The priority draft. The three category priorities are edited in boxes and clamped to 0..100.
     * The retaliation bonus, current-target bonus and switch threshold have no controls and are
     * passed through from the loaded policy.
     */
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
    /**
     * The include and exclude tag lists. They are replaced as whole lists rather than changed in
     * place: edits build a new list and setActiveTargetTags stores the cleaned result.
     */
    private List<String> targetIncludeTags = List.of();
    private List<String> targetExcludeTags = List.of();
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    /**
     * Text in the tag entry box, kept here so typing survives the rebuild that any other tag
     * action triggers.
     */
    private String targetTagEntryText = "";
    /**
     * Geometry of the tag flyout, recomputed by layoutTargetTagFlyout during each build and each
     * render so it follows the current editor size.
     */
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    private int targetTagScroll;
    /**
     * State of the clone flyout. The name and scroll survive rebuilds. The library names come from
     * the server and from clones this screen has saved.
     */
    private boolean cloneSaveAsOpen;
    private class_342 cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    private String cloneSaveName = "";
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    /**
     * A two-step overwrite. The first save onto an existing name arms this flag and shows a
     * warning, and the next press saves. Editing the name, picking a row, or a successful save
     * disarms it.
     */
    private boolean cloneSaveOverwriteArmed;
    /**
     * The library path shown in the clone flyout. When the server sends a non-blank root, it
     * becomes that root followed by /vehicle.
     */
    private String cloneLibraryRoot = "config/lorvifen_warfare/entity_clones/vehicle";
    /**
     * Which profile flyout is open. Requesting the mode that is already open closes it instead.
     */
    private enum VehicleProfileFlyoutMode { NONE, LOAD, SAVE_AS }
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private class_342 vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final List<String> vehicleProfileNames = new ArrayList<>();
    /**
     * The profile name typed in Save As or picked in Load. It is cleaned by the storage name rule
     * whenever a reply arrives, and Load only requests a name present in the server's list.
     */
    private String vehicleProfileName = "vehicle_ai";
    private String vehicleProfileSearch = "";
    private int vehicleProfileScroll;
    private boolean vehicleProfileOverwriteArmed;
    /**
     * Drag state for the Load flyout's scrollbar. A left-button release and closing the flyout
     * both clear it.
     */
    private boolean vehicleProfileScrollbarDragging;
    private int vehicleProfileScrollbarGrabOffset;
    /**
     * Path shown in the profile flyouts, replaced by any non-blank root the server sends.
     */
    private String vehicleProfileRoot = "config/lorvifen_warfare/vehicle_ai/profiles";
    private String vehicleProfileStatus = "";
    private int vehicleProfileStatusColor = 0xFFC9DEFF;
    /**
     * The quick-view page buttons from the last AI build, relabelled by refreshStateButtons and
     * cleared on each rebuild.
     */
    private final Map<SuperbVehicleAiModeProfile.Page, class_4185> aiPageButtons =
            new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);
    /**
     * The latest crew snapshot with seats, bounds and boarding sources. It starts empty, so the
     * map shows the no-seats note until a reply arrives.
     */
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    /**
     * Which kind of boarding source the flyout lists; it starts with JSON clones.
     */
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * -1 means no seat is selected, and it stays -1 until a crew seat is chosen. While it is -1 no
     * marker is drawn as selected (seat indices are non-negative), crew assignment is skipped, and
     * crewSeat finds no match for it and returns null.
     */
    private int selectedCrewSeat = -1;
    /**
     * Zoom factor of the seat map. Scrolling over the map changes it through zoomAfterScroll, and
     * the label shows it as a rounded percentage.
     */
    private double crewMapZoom = 1f;
    /**
     * crewLoading marks a crew request in flight and blocks opening the source flyout. The start
     * time drives the 5-second timeout, and 0 means no request is timed.
     */
    private boolean crewLoading;
    private long crewRequestStartedAtMs;
    // Mount-source flyout state.
    private boolean crewSourceFlyoutOpen;
    /**
     * Search text of the source flyout, kept apart from its box so the text survives rebuilds.
     */
    private String crewSourceSearch = "";
    private int crewSourceScroll;
    private class_342 crewSourceSearchBox;
    /**
     * Crew status line, drawn above the map. Loading is shown in grey, success in green and
     * failure in red.
     */
    private String crewStatus = "";
    private int crewStatusColor = 0xFFC9DEFF;

    /**
     * The seeding order matters. The editor context is stored before the target selector and the
     * weapon rules are built, because both read its option lists. The draft fields are then
     * filled, and acceptSaved runs last on currentPolicy, so the baseline already includes the
     * editor's own cleaning, such as mode normalization and clamped weights, and a fresh editor
     * reports no changes.
     */
    SuperbVehicleAiConfigScreen(int entityId, SuperbVehicleAiConfigSnapshot snapshot, class_437 parent) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.vehicle_ai.title")));
        // Refreshes the server-state flags before any code asks VehicleServerClientState.locked(),
        // which editorReadOnly depends on.
        VehicleServerClientState.refresh();
        this.entityId = entityId;
        // Opening from another editor instance stores no parent, so closeToParent passes null
        // instead of returning to that other editor.
        this.parent = parent instanceof SuperbVehicleAiConfigScreen ? null : parent;
        // A null snapshot falls back to defaults, so the reads below of policy, context and
        // movement need no null checks.
        SuperbVehicleAiConfigSnapshot initial = snapshot == null ? SuperbVehicleAiConfigSnapshot.defaults() : snapshot;
        this.activeCategory = Category.OVERVIEW;
        this.initialPolicy = initial.policy();
        this.gimmicks = new VehicleGimmickDraft(initialPolicy.gimmicks());
        this.editorContext = initial.editorContext();
        this.runtimeStatus = initial.runtimeStatus();
        // The yaw is normalized here so savedMovement matches what currentMovement later builds.
        // For example, a stored yaw of 12.34 is shown as 12.3, and without this step the unedited
        // editor would compare 12.3 against 12.34 and report unsaved changes.
        SuperbVehicleMovementSnapshot movement = normalizeMovementYaw(initial.movement());
        this.savedMovement = movement;
        // The view model is built from the initial policy; once the draft fields below are
        // seeded, the draft as seeded becomes its saved baseline.
        this.viewModel = new SuperbVehicleAiConfigViewModel(initialPolicy);
        CombatTargetPolicy initialTargets = initialPolicy.targetPolicy();
        // The selector is built from the target options and the ids already chosen in the policy.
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
        // normalizeMode guarantees mode holds one of MODES. The constructor does not force OFF
        // when the policy is disabled.
        this.mode = normalizeMode(initialPolicy.mode());
        this.selectedFactionId = initialPolicy.factionId();
        this.doctrineId = initialPolicy.doctrineId();
        this.debug = initialPolicy.debug();
        this.weaponUseMode = SuperbVehicleWeaponUseMode.parse(initialPolicy.weaponUseMode());
        this.weaponsPerAttack = initialPolicy.weaponsPerAttack();
        // Parsing and then taking name() turns any stored spelling of the scope into its canonical
        // enum name.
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
        // Route points are copied into editor points. The input point starts at the vehicle's
        // position, so Add places the first point where the vehicle stands.
        this.routeEditor.replacePoints(movement.routePoints().stream()
                .map(point -> new PatrolRouteEditorModel.Point(point.x(), point.y(), point.z()))
                .toList());
        this.routeEditor.setInputPoint(new PatrolRouteEditorModel.Point(vehicleX, vehicleY, vehicleZ));
        // Field values, weapon rules and ammo drafts are all filled before acceptSaved, so the
        // policy built for the baseline is complete.
        initializeFieldValues(initialPolicy);
        replaceWeaponRules(initialPolicy);
        replaceWeaponAmmoPolicies(initialPolicy);
        viewModel.acceptSaved(currentPolicy());
    }

    /**
     * Builds one draft for each weapon the editor context offers. Rules for weapons that are not
     * offered are dropped. A weapon with no rule gets an unconditional rule, enabled when there
     * are no rules and no allowed list at all, or when the allowed list names it. Example: no
     * rules, allowedWeapons [" cannon "], options cannon and mg gives cannon enabled and mg
     * disabled.
     */
    private void replaceWeaponRules(SuperbVehicleAiPolicySnapshot policy) {
        SuperbVehicleAiPolicySnapshot safe = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
        Set<String> actualWeaponKeys = new LinkedHashSet<>();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            actualWeaponKeys.add(option.key());
        }
        Map<String, SuperbVehicleWeaponRule> configuredRules = new LinkedHashMap<>();
        // Only rules whose key matches an offered weapon are kept. A later rule with the same key
        // replaces an earlier one.
        for (SuperbVehicleWeaponRule rule : safe.weaponRules()) {
            if (actualWeaponKeys.contains(rule.weaponKey())) {
                configuredRules.put(rule.weaponKey(), rule);
            }
        }
        Set<String> legacyAllowed = new LinkedHashSet<>();
        for (String value : safe.allowedWeapons()) {
            // Null and blank entries are skipped, and whitespace is trimmed before the key is
            // matched.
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
            // A weapon with no seat cannot require an NPC crew, so its draft is forced to ALWAYS
            // whatever the stored rule says. cycleWeaponCrewRequirement refuses to change it
            // later.
            if (option.seatIndex() < 0) {
                draft.crewRequirement = SuperbVehicleWeaponCrewRequirement.ALWAYS;
            }
            weaponRules.put(option.key(), draft);
        }
        // If the selected key no longer names a rule, the selection moves to the first option, or
        // to blank when there are no options.
        if (!weaponRules.containsKey(selectedWeaponKey)) {
            selectedWeaponKey = editorContext.weaponOptions().isEmpty()
                    ? ""
                    : editorContext.weaponOptions().get(0).key();
        }
    }

    /**
     * Rebuilds the ammo state from a policy. The scope and the global draft are replaced, and each
     * offered weapon gets its stored per-weapon policy or, without one, a copy of the global
     * policy. Entries for weapons that are not offered are dropped.
     */
    private void replaceWeaponAmmoPolicies(SuperbVehicleAiPolicySnapshot policy) {
        SuperbVehicleAiPolicySnapshot safe = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
        this.ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(safe.ammoPolicyScope()).name();
        this.globalAmmoPolicy = new AmmoPolicyDraft(safe.globalAmmoPolicy());
        Map<String, SuperbVehicleAmmoPolicy> configured = new LinkedHashMap<>();
        for (SuperbVehicleWeaponAmmoPolicy value : safe.weaponAmmoPolicies()) {
            // A later entry for the same weapon key replaces an earlier one.
            configured.put(value.weaponKey(), value.policy());
        }
        weaponAmmoPolicies.clear();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            // Each weapon gets its own draft object with copied values, so editing one weapon's
            // ammo in PER_WEAPON scope does not change the global draft or any other weapon.
            weaponAmmoPolicies.put(option.key(), new AmmoPolicyDraft(
                    configured.getOrDefault(option.key(), safe.globalAmmoPolicy())));
        }
    }

    /**
     * Copies every AI page value from a policy into numericValues and toggleValues. Tick counts
     * are converted to doubles here and rounded back by integer when currentPolicy builds the
     * policy. The constructor and applyVehicleProfile both use it, so a field added here also
     * needs a matching argument in currentPolicy to reach the server.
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
     * Builds every widget for the current state. It resets the lock, the widget references, the
     * gimmick boxes and the help regions. It then adds the tab strip, the navigation and toolbar
     * buttons, the enabled switch and the help buttons, the active category's widgets, and last
     * the widgets of any open overlay. Callers change the draft first and then call method_37067
     * and this method, so whatever a widget shows must already be in the draft fields.
     */
    protected void method_25426() {
        // Each pass starts clean. Without this, the sync methods could read boxes from a previous
        // build, and help regions and gimmick frames would be added again on every rebuild.
        aiLock.reset();
        resetWidgetReferences();
        gimmickNumbers.clear();
        helpController.clearRegions();
        final int left = panelLeft();
        final int top = panelTop();
        // The content starts 16 units inside the panel and is 820 wide, which is PANEL_WIDTH 852
        // minus 16 on each side.
        final int innerX = left + 16;
        final int innerWidth = 820;
        // The tabs are 76 units wide and start at left - 68, level with the content top at top +
        // 56.
        categoryTabPanel.rebuild(categoryTabHost, left - 76 + 8, top + 56, 76);
        final int topbarY = DwEditorTopbar.y();
        // Pending edits are committed before navigating; restoring a location rebuilds its category.
        navigation.addButtons(this,
                (bx, by, forward, label, action) -> addToolbarButton(bx, by,
                        tr(forward ? "dwe.topbar.forward" : "dwe.topbar.back"),
                        forward ? TaczNpcFireUiSkinRenderer.ToolbarIcon.FORWARD : TaczNpcFireUiSkinRenderer.ToolbarIcon.BACK,
                        true, action),
                () -> {
                    // These two calls are made for their sync side effects: typed values reach the
                    // draft before the move rebuilds the widgets. Their results are discarded.
                    currentPolicy();
                    currentMovement();
                    return true;
                },
                location -> {
                    // The boxes are synced here because restoringNavigation makes switchCategory
                    // skip its own sync.
                    syncNumericValues();
                    syncWeaponRuleValues();
                    // While set, switchCategory records no history and rebuilds even when the
                    // category is unchanged. A stop in the same category with a different weapon
                    // or gimmick therefore still takes effect.
                    restoringNavigation = true;
                    selectedWeaponKey = location.weapon();
                    gimmickPanel.select(location.gimmick());
                    try {
                        switchCategory(location.category());
                    } finally {
                        // The finally block clears the flag even if switching throws, so later
                        // user-driven switches are recorded again.
                        restoringNavigation = false;
                    }
                });
        addToolbarButton(DwEditorTopbar.Slot.EDITORS.x(), topbarY, tr("dwe.topbar.editors"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.EDITORS, true, ignored -> {
                    // Typed values are committed to the draft before VehicleEditorsScreen opens
                    // with this screen as its parent.
                    currentPolicy();
                    currentMovement();
                    class_310.method_1551().method_1507(new VehicleEditorsScreen(this));
                });
        addToolbarButton(DwEditorTopbar.Slot.CREATE_NEW.x(), topbarY, tr("dwe.topbar.new"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CREATE_NEW, true,
                ignored -> { applyVehicleProfile(SuperbVehicleAiProfileSnapshot.defaults()); method_37067(); method_25426(); });
        addToolbarButton(DwEditorTopbar.Slot.RESET.x(), topbarY, tr("dwe.topbar.reset"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.RESET, true,
                ignored -> { applyVehicleProfile(new SuperbVehicleAiProfileSnapshot(viewModel.savedPolicy(),
                        savedMovement)); method_37067(); method_25426(); });
        // The close button asks before closing when the draft differs from the saved state.
        closeButton = addToolbarButton(left + PANEL_WIDTH - 34, topbarY, tr("dwe.topbar.close"),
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
        // The clone button sits at a fixed x of 228 rather than at a DwEditorTopbar slot.
        toolbarX = 228;
        addToolbarButton(toolbarX, topbarY, tr("screen.tacznpcfire.entity_clone.save"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CLONE, true, ignored -> openCloneSaveAs());
        enabledButton = addSwitch(SuperbVehicleAiEditorLayout.enabledSwitchX(left), topbarY + 1, () -> enabled,
                this::enabledLabel, ignored -> {
                    // Keeps the mode in step with the switch and rebuilds, because OFF hides every
                    // AI section. Example: enabled false with mode OFF becomes enabled true with
                    // mode AREA_PATROL. If mode was STATIONARY while disabled, enabling keeps
                    // STATIONARY.
                    enabled = !enabled;
                    if (enabled && "OFF".equals(mode)) {
                        mode = "AREA_PATROL";
                    } else if (!enabled) {
                        mode = "OFF";
                    }
                    rebuildForConditionalFields();
                });
        // The help buttons are placed after the enabled caption, so their x depends on the
        // caption's text width.
        final int helpX = SuperbVehicleAiEditorLayout.helpButtonsX(left, field_22793.method_1727(aiEnabledCaption()));
        addToolbarButton(helpX, topbarY, tr("tooltip.tacznpcfire.editor_help"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.HELP, false, ignored -> helpController.startTour());
        hoverHelpButton = addToolbarButton(helpX + 22, topbarY, tr("tooltip.tacznpcfire.hover_tooltips"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.TOOLTIP, helpController::hoverEnabled, false, button -> {
                    helpController.toggleHover();
                    // After toggling, the button label becomes the controller's hover glyph, so it
                    // shows the current hover state.
                    button.method_25355(TaczNpcFireText.literal(helpController.hoverGlyph()));
                });
        helpController.addRegion(helpX, topbarY, 20, 21, () -> tr("screen.tacznpcfire.vehicle_ai.title"),
                () -> tr("tooltip.tacznpcfire.editor_help"), false);
        helpController.addRegion(helpX + 22, topbarY, 20, 21, () -> tr("tooltip.tacznpcfire.hover_tooltips"),
                () -> tr("tooltip.tacznpcfire.hover_tooltips"), false);
        final int contentY = top + 56;
        // A help region over the category heading, spanning the full 820-unit inner width.
        helpController.addRegion(innerX, contentY, innerWidth, 22, () -> tr(activeCategory.titleKey),
                () -> tr(activeCategory.subtitleKey), true);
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
        // State buttons are relabelled after the category widgets exist. Buttons this category did
        // not build are null and are skipped.
        refreshStateButtons();
        // Open overlays keep their flags across rebuilds. Their widgets are added after the
        // category widgets, so an overlay stays open and keeps its box when the content under it
        // rebuilds.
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
     * Sets every cached widget and layout reference to null and empties the widget maps. The next
     * build then defines exactly which boxes exist, and the sync methods read only those.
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

    /**
     * Adds the crew destruction picker button, a refresh button, and at most one action for the
     * selected seat: board an NPC when the seat is empty, or dismount when a custom NPC occupies
     * it. Seats with other occupants get no action button.
     */
    private void addCrewWidgets() {
        final SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        final int actionY = layout.section().y() + 3;
        // The policy control sits after its label on the same line unless crewPolicyFlow says the
        // pair is too wide; then it drops below the wrapped label. Example: with flow and two
        // label lines the control starts at x + 8 and y + 28 + 2 * 10 + 6.
        final int policyX = layout.section().x() + 8 + (crewPolicyFlow() ? 0 : crewPolicyTextWidth() + 12);
        final int policyY = layout.section().y() + 28 + (crewPolicyFlow() ? crewPolicyLines() * 10 + 6 : 0);
        addButton(policyX, policyY, crewPolicyControlWidth(), 20,
                tr("dwe.crew.destruction." + gimmicks.crewDestruction.toLowerCase(Locale.ROOT)),
                ignored -> openPicker(Picker.CREW_DESTRUCTION));
        addButton(layout.section().x() + layout.section().width() - 82, actionY, 72, 18,
                tr("screen.tacznpcfire.vehicle_crew.refresh"), ignored -> requestCrewSnapshot());
        final SuperbVehicleSeatSnapshot selected = selectedCrewSeat();
        if (selected != null && !selected.occupied()) {
            final SuperbVehicleCrewUiLayout.Bounds detail = layout.detail();
            addButton(detail.x() + 10, detail.y() + detail.height() - 28, detail.width() - 20, 18,
                    tr("screen.tacznpcfire.vehicle_crew.board_npc"), ignored -> openCrewSourceFlyout());
        } else if (selected != null && selected.occupied() && selected.customNpcOccupant()) {
            final SuperbVehicleCrewUiLayout.Bounds detail = layout.detail();
            addButton(detail.x() + 10, detail.y() + detail.height() - 28, detail.width() - 20, 18,
                    tr("screen.tacznpcfire.vehicle_crew.dismount"), ignored -> {
                        // Loading starts before the request is sent, so the timeout covers the
                        // dismount. The seat index comes from the snapshot that was current when
                        // the button was built.
                        beginCrewOperation();
                        VehicleNetwork.dismountVehicleCrew(entityId, selected.seatIndex());
                    });
        }
    }

    /**
     * The search box of the source flyout. Every edit resets the scroll, because the filtered list
     * changes and an old offset could point past its end.
     */
    private void addCrewSourceFlyoutWidget() {
        final SuperbVehicleCrewUiLayout.SourceFlyout flyout = SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(),
                editorHeight());
        crewSourceSearchBox = addTextBox(flyout.search().x(), flyout.search().y(), flyout.search().width(),
                crewSourceSearch, 80, "screen.tacznpcfire.vehicle_crew.search");
        setBoxResponder(crewSourceSearchBox, value -> {
            crewSourceSearch = value == null ? "" : value;
            crewSourceScroll = 0;
        });
        setBoxFocused(crewSourceSearchBox, true);
    }

    /**
     * Lays out the Targets tab from top to bottom: the priority area with its mode toggle and
     * three boxes, the search box, a row of filter buttons, the entity list (which has no
     * widgets), and the tag rule controls 148 units below the list top. The list geometry is
     * stored in fields because clicking and scrolling test it outside this method.
     */
    private void addTargetWidgets(int left, int top, int width) {
        int sectionY = top + 56 + 24;
        var priorityArea = SuperbVehicleAiEditorLayout.targetPriorityArea(left, sectionY, width);
        var priorityMode = SuperbVehicleAiEditorLayout.targetPriorityModeButton(priorityArea);
        this.targetPriorityModeButton = this.addButton(priorityMode.x(), priorityMode.y(), priorityMode.width(),
                priorityMode.height(),
                tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode") + ": " + this.targetPriorityMode, button -> {
            // The boxes are synced before the mode flips, so typed priorities are not lost in the
            // rebuild.
            syncTargetPriorityValues();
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
        // The priority boxes stay visible but are inactive and not editable unless the mode is
        // CUSTOM.
        boolean priorityActive = "CUSTOM".equals(this.targetPriorityMode);
        setBoxActive(this.personnelPriorityBox, priorityActive);
        setBoxActive(this.groundVehiclePriorityBox, priorityActive);
        setBoxActive(this.airVehiclePriorityBox, priorityActive);
        int controlsY = SuperbVehicleAiEditorLayout.targetSearchY(priorityArea);
        this.targetSearchBox = this.addTextBox(left + 10, controlsY, width - 20, this.targetSelector.search(), 96,
                "screen.tacznpcfire.vehicle_ai.targets.search");
        setBoxResponder(this.targetSearchBox, value -> {
            // A new search resets the list scroll, because the filtered list may now be shorter.
            this.targetSelector.search(value);
            this.targetEntityScroll = 0;
        });
        controlsY += 24;
        this.addButton(left + 10, controlsY, 108, 18, targetTypeLabel(), button -> openPicker(Picker.TARGET_TYPE));
        this.addButton(left + 124, controlsY, 112, 18, targetViewLabel(), button -> {
            this.targetSelector.nextViewMode();
            this.targetEntityScroll = 0;
            this.method_37067();
            this.method_25426();
        });
        this.addButton(left + 242, controlsY, 112, 18, targetModLabel(), button -> openPicker(Picker.TARGET_MOD));
        // Select all and select none act only on the entries the current filters show.
        this.addButton(left + 360, controlsY, 76, 18, tr("screen.tacznpcfire.vehicle_ai.targets.select_all"), button -> {
            this.targetSelector.selectFiltered(true);
            this.refreshSelectionButtons();
        });
        this.addButton(left + 442, controlsY, 82, 18, tr("screen.tacznpcfire.vehicle_ai.targets.select_none"), button -> {
            this.targetSelector.selectFiltered(false);
            this.refreshSelectionButtons();
        });
        this.targetEntityListX = left + 10;
        // The list starts 40 units below the filter row, leaving room for the count line drawn 15
        // units above it.
        this.targetEntityListY = controlsY + 16 + 24;
        this.targetEntityListWidth = width - 20;
        controlsY = this.targetEntityListY + 132 + 16;
        this.addSwitch(left + 166, controlsY - 2, () -> this.targetTagRulesEnabled,
                () -> onOff(this.targetTagRulesEnabled), button -> {
            // Turning tag rules off also closes any open tag flyout, so no flyout is left editing
            // a disabled list.
            this.targetTagRulesEnabled = !this.targetTagRulesEnabled;
            if (!this.targetTagRulesEnabled) {
                this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            }
            this.refreshSelectionButtons();
            this.method_37067();
            this.method_25426();
        });
        class_4185 factionSwitch = this.addSwitch(left + 482, controlsY - 2, () -> this.targetTagsAttackSameFaction,
                () -> onOff(this.targetTagsAttackSameFaction), button -> this.targetTagsAttackSameFaction = !this.targetTagsAttackSameFaction);
        // The same-faction switch, like the tag buttons below, is set inactive while tag rules are
        // off.
        factionSwitch.field_22763 = this.targetTagRulesEnabled;
        controlsY += 28;
        class_4185 includeTags = this.addButton(left + 166, controlsY, 144, 18, targetTagButtonLabel(true),
                button -> openTargetTagFlyout(TargetTagFlyoutMode.INCLUDE));
        class_4185 excludeTags = this.addButton(left + 482, controlsY, 144, 18, targetTagButtonLabel(false),
                button -> openTargetTagFlyout(TargetTagFlyoutMode.EXCLUDE));
        includeTags.field_22763 = this.targetTagRulesEnabled;
        excludeTags.field_22763 = this.targetTagRulesEnabled;
        this.helpController.addRegion(left, sectionY, width, 420,
                () -> tr("screen.tacznpcfire.vehicle_ai.category.targets.title"),
                () -> tr("screen.tacznpcfire.vehicle_ai.category.targets.subtitle"), true);
    }

    /**
     * An integer-only box limited to 3 characters, so typed values run 0..999 before priorityValue
     * clamps them to 0..100. Its help region uses the label key plus .tooltip.
     */
    private class_342 addPriorityBox(int x, int y, int width, int value, String labelKey) {
        class_342 box = this.addTextBox(x, y, width, Integer.toString(value), 3, labelKey);
        setNumericFilter(box, true);
        this.helpController.addRegion(x, y, width, 18, () -> tr(labelKey), () -> tr(labelKey + ".tooltip"), false);
        return box;
    }

    /**
     * The flyout geometry is recomputed first because the entry box position depends on it. Focus
     * is set on the box and also through TaczNpcFireScreenInput.focus.
     */
    private void addTargetTagFlyoutWidget() {
        this.layoutTargetTagFlyout();
        this.targetTagEntryBox = this.addTextBox(this.targetTagFlyoutX + 10,
                this.targetTagFlyoutY + 38, this.targetTagFlyoutWidth - 20,
                this.targetTagEntryText, 64, "screen.tacznpcfire.vehicle_ai.targets.new_tag");
        setBoxResponder(this.targetTagEntryBox, value -> this.targetTagEntryText = value == null ? "" : value);
        setBoxFocused(this.targetTagEntryBox, true);
        TaczNpcFireScreenInput.focus(this, this.targetTagEntryBox);
    }

    /**
     * Any edit to the name disarms the overwrite confirmation, so a changed name needs its own
     * confirmation before it overwrites.
     */
    private void addCloneSaveAsWidget() {
        this.cloneSaveAsLayout = TaczNpcFireSaveAsFlyout.layout(this.editorWidth(), this.editorHeight());
        this.cloneSaveNameBox = this.addTextBox(this.cloneSaveAsLayout.inputX(), this.cloneSaveAsLayout.inputY(),
                this.cloneSaveAsLayout.inputWidth(), this.cloneSaveName, 64,
                "screen.tacznpcfire.entity_clone.vehicle_clone_name");
        setBoxResponder(this.cloneSaveNameBox, value -> {
            this.cloneSaveName = value == null ? "" : value;
            this.cloneSaveOverwriteArmed = false;
        });
    }

    /**
     * One box serves both modes. In Save As it edits vehicleProfileName and disarms the overwrite
     * confirmation. In Load it edits the search and resets the scroll. The layout of the other
     * mode stays null, and the render and click paths check which layout is present.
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
            this.vehicleProfileScroll = 0;
        });
    }

    /**
     * Builds the identity rows (mode, faction, combat mode and yaw), the quick-view page buttons,
     * and then the widgets for the fields of each visible section. When the mode is OFF the page
     * buttons are inactive and no field widgets are built.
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
        // Any edit of the yaw text sets applyVehicleYaw. Nothing here clears it again, even if the
        // original text is typed back.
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
        // The scroll is clamped before use, so a shorter section list cannot leave the viewport
        // past its end. Example: sections at offsets 0, 140 and 300 give a maximum of 300, so an
        // aiScroll of 450 becomes 300.
        this.aiScroll = Math.max(0, Math.min(this.aiScroll, this.aiMaxScroll(viewport, sections)));
        for (int i = 0; i < SuperbVehicleAiModeProfile.Page.values().length; i++) {
            SuperbVehicleAiModeProfile.Page page = SuperbVehicleAiModeProfile.Page.values()[i];
            var row = SuperbVehicleAiEditorLayout.aiQuickViewRow(quickView, i);
            class_4185 button = this.addSelectedButton(row.x(), row.y(), row.width(), row.height(), aiPageLabel(page),
                    () -> page == this.activeAiQuickViewPage(), ignored -> this.jumpToAiSection(page));
            // Page buttons are inactive in OFF mode, since there are no sections to jump to.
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
                // Switches are 40 units wide and numeric boxes 86, the same widths renderAi uses,
                // so labels and frames line up with the widgets.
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
                    // Numeric AI boxes have no character filter and accept up to 12 characters.
                    // Text that does not parse leaves the stored value in place when decimal reads
                    // it back.
                    class_342 box = this.addTextBox(row.controlX(), row.controlY(), row.controlWidth(),
                            number(this.numeric(field)), 12, "screen.tacznpcfire.vehicle_ai." + field.suffix);
                    this.numericBoxes.put(field, box);
                }
                this.addAiFieldHelp(row, field);
            }
        }
    }

    /**
     * Only three fields get a help region. The region spans both label and control, taking the
     * outermost edges of the two, with a minimum size of 1 by 1.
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

    /**
     * Adds the use-current home button and, for modes that show a route, the three coordinate
     * boxes. Each piece is added only when it lies fully inside the viewport; otherwise
     * routeEditorLayout stays null, which also switches off route clicks and route scrolling.
     */
    private void addAiMovementWidgets(SuperbVehicleAiEditorLayout.Bounds section,
                                      SuperbVehicleAiEditorLayout.Bounds viewport) {
        SuperbVehicleAiEditorLayout.Bounds home = aiMovementHomeButton(section);
        if (inside(home, viewport)) {
            this.addButton(home.x(), home.y(), home.width(), home.height(),
                    tr("screen.tacznpcfire.vehicle_ai.home.use_current"), button -> this.useVehiclePositionAsHome());
        }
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
        // The responders write straight into the route model, so a click on Add uses the
        // coordinates exactly as typed.
        setBoxResponder(this.routeXBox, this.routeEditor::inputX);
        setBoxResponder(this.routeYBox, this.routeEditor::inputY);
        setBoxResponder(this.routeZBox, this.routeEditor::inputZ);
    }

    /**
     * Movement fields start below the home block and, when shown, the route editor; other pages
     * use their section unchanged. Example: with the route editor shown the offset is 80 + 160 =
     * 240, so a 400-tall section leaves 160 units for the fields. The height never drops below 24.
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
        // The 80 units cover the 24-unit title band and the 56-unit home body.
        return 80
                + (SuperbVehicleAiModeProfile.showsRouteEditor(mode) ? MOVEMENT_ROUTE_BODY_HEIGHT : 0);
    }

    /**
     * The button is 156 units wide, right-aligned 10 units inside the section, and 8 units below
     * the 24-unit title band.
     */
    static SuperbVehicleAiEditorLayout.Bounds aiMovementHomeButton(
            SuperbVehicleAiEditorLayout.Bounds section) {
        return new SuperbVehicleAiEditorLayout.Bounds(section.right() - 166,
                section.y() + 24 + 8, 156, 18);
    }

    /**
     * The route area spans the section width minus 8 units on each side, and starts after the
     * title band, the home body and 22 units for the route title.
     */
    static SuperbVehicleAiEditorLayout.Bounds aiMovementRouteArea(SuperbVehicleAiEditorLayout.Bounds section) {
        return new SuperbVehicleAiEditorLayout.Bounds(section.x() + 8, section.y() + 24 + MOVEMENT_HOME_BODY_HEIGHT + 22, section.width() - 16, MOVEMENT_ROUTE_EDITOR_HEIGHT);
    }

    /**
     * Builds the use-policy row and, when weapons exist, the detail controls for the selected
     * weapon. The list rows are drawn and hit-tested without widgets. The boxes show the selected
     * rule and the ammo draft that the scope selects, so syncWeaponRuleValues has to run before
     * the selection or the scope changes.
     */
    private void addWeaponWidgets(int x, int y, int width) {
        int ruleY = y + 56 + 24;
        weaponUseModeButton = addButton(x + 142, ruleY + 2, 150, 18, weaponUseModeLabel(), button -> cycleWeaponUseMode());
        weaponsPerAttackBox = addTextBox(x + 500, ruleY + 2, 68, Integer.toString(weaponsPerAttack), 2, "screen.tacznpcfire.vehicle_ai.weapons_per_attack");
        setNumericFilter(weaponsPerAttackBox, true);
        // The count box is active only in COUNT mode.
        setBoxActive(weaponsPerAttackBox, weaponUseMode == SuperbVehicleWeaponUseMode.COUNT);
        ammoPolicyScopeButton = addButton(x + 686, ruleY + 2, 130, 18, ammoPolicyScopeLabel(), button -> cycleAmmoPolicyScope());
        helpController.addRegion(x, ruleY, width, 28, () -> tr("screen.tacznpcfire.vehicle_ai.weapon_use_policy"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_use_policy"), true);

        List<SuperbVehicleWeaponOption> options = editorContext.weaponOptions();
        // With no weapons the selection and scroll reset, and only the policy row is built.
        if (options.isEmpty()) {
            selectedWeaponKey = "";
            weaponRuleScroll = 0;
            return;
        }
        ensureSelectedWeapon();
        SuperbVehicleAiEditorLayout.Bounds rulesArea = SuperbVehicleAiEditorLayout.weaponRulesArea(x, ruleY, width);
        helpController.addRegion(rulesArea.x(), rulesArea.y(), rulesArea.width(), rulesArea.height(),
                () -> tr("screen.tacznpcfire.vehicle_ai.section_weapon_rules"), () -> tr(activeCategory.subtitleKey), true);
        SuperbVehicleAiEditorLayout.Bounds list = SuperbVehicleAiEditorLayout.weaponList(rulesArea);
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.weaponListViewport(list);
        int visibleRows = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
        // The scroll is clamped against the option count and the number of rows that fit.
        weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(weaponRuleScroll, options.size(), visibleRows);

        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        if (selected == null) {
            return;
        }
        WeaponRuleDraft rule = weaponRules.get(selected.key());
        if (rule == null) {
            return;
        }
        // The stored wait is raised to at least the weapon's native fire wait before it is shown.
        // Example: native 8 and stored 5 shows 8.
        rule.setFireWaitTicks(Math.max(selected.nativeFireWaitTicks(), rule.fireWaitTicks));

        SuperbVehicleAiEditorLayout.Bounds detail = SuperbVehicleAiEditorLayout.weaponDetail(rulesArea);
        SuperbVehicleAiEditorLayout.RowBounds useRow = SuperbVehicleAiEditorLayout.weaponUseField(detail);
        weaponEnabledButton = addSwitch(useRow.controlX(), useRow.controlY(), () -> rule.enabled,
                () -> onOff(rule.enabled), button -> toggleSelectedWeapon());
        helpController.addRegion(useRow.labelX(), useRow.controlY(), useRow.controlX() + useRow.controlWidth() - useRow.labelX(), useRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.use"), () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_rule.use"), true);

        SuperbVehicleAiEditorLayout.RowBounds preferenceRow = SuperbVehicleAiEditorLayout.weaponPreferenceField(detail);
        weaponPreferenceBox = addTextBox(preferenceRow.controlX(), preferenceRow.controlY(), preferenceRow.controlWidth(),
                Integer.toString(rule.preferenceWeight), 3, "screen.tacznpcfire.vehicle_ai.weapon_rule.preference");
        setNumericFilter(weaponPreferenceBox, true);
        // The preference box is inactive while the weapon is disabled.
        setBoxActive(weaponPreferenceBox, rule.enabled);
        helpController.addRegion(preferenceRow.controlX(), preferenceRow.controlY(), preferenceRow.controlWidth(), preferenceRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.preference"), () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_preference_weight"), true);

        SuperbVehicleAiEditorLayout.RowBounds accuracyRow = SuperbVehicleAiEditorLayout.weaponAccuracyField(detail);
        weaponAccuracyBox = addTextBox(accuracyRow.controlX(), accuracyRow.controlY(), accuracyRow.controlWidth(),
                number(rule.accuracy), 5, "screen.tacznpcfire.vehicle_ai.weapon_rule.accuracy");
        setNumericFilter(weaponAccuracyBox, false);
        helpController.addRegion(accuracyRow.controlX(), accuracyRow.controlY(), accuracyRow.controlWidth(), accuracyRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.accuracy"), () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_accuracy"), true);

        SuperbVehicleAiEditorLayout.RowBounds crewReqRow = SuperbVehicleAiEditorLayout.weaponCrewRequirementField(detail);
        weaponCrewRequirementButton = addButton(crewReqRow.controlX(), crewReqRow.controlY(), crewReqRow.controlWidth(), crewReqRow.controlHeight(),
                weaponCrewRequirementLabel(), button -> cycleWeaponCrewRequirement());
        // The crew requirement button is inactive for weapons that are not tied to a seat.
        weaponCrewRequirementButton.field_22763 = selected.seatIndex() >= 0;
        helpController.addRegion(crewReqRow.controlX(), crewReqRow.controlY(), crewReqRow.controlWidth(), crewReqRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.crew_requirement"), () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_crew_requirement"), true);

        SuperbVehicleAiEditorLayout.RowBounds pauseRow = SuperbVehicleAiEditorLayout.weaponFirePauseField(detail);
        weaponPauseMovementButton = addButton(pauseRow.controlX(), pauseRow.controlY(), pauseRow.controlWidth(), pauseRow.controlHeight(),
                onOff(rule.pauseMovementBeforeFire), button -> toggleWeaponMovementPause());
        helpController.addRegion(pauseRow.controlX(), pauseRow.controlY(), pauseRow.controlWidth(), pauseRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.pause_movement_before_fire"), () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_fire_pause"), true);

        SuperbVehicleAiEditorLayout.RowBounds fireWaitRow = SuperbVehicleAiEditorLayout.weaponFireWaitField(detail);
        weaponFireWaitTicksBox = addTextBox(fireWaitRow.controlX(), fireWaitRow.controlY(), fireWaitRow.controlWidth(),
                Integer.toString(rule.fireWaitTicks), 4, "screen.tacznpcfire.vehicle_ai.weapon_rule.fire_wait_ticks");
        setNumericFilter(weaponFireWaitTicksBox, true);
        helpController.addRegion(fireWaitRow.controlX(), fireWaitRow.controlY(), fireWaitRow.controlWidth(), fireWaitRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.fire_wait_ticks"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_fire_wait", selected.nativeFireWaitTicks()), true);

        // Weapon cue and gimmick editor shortcut.
        SuperbVehicleAiEditorLayout.RowBounds cueRow = SuperbVehicleAiEditorLayout.weaponCueField(detail);
        // The cue label comes from the gimmick draft for this weapon, and the button width is the
        // label's text width plus 18.
        String cueLabel = tr("dwe.cue." + gimmicks.cue(selected.key()));
        String gimmickLabel = tr("dwe.gimmick.back");
        int cueWidth = field_22793.method_1727(cueLabel) + 18;
        int gimmickWidth = field_22793.method_1727(gimmickLabel) + 18;
        addButton(cueRow.controlX(), cueRow.controlY(), cueWidth, cueRow.controlHeight(), cueLabel, button -> {
            // The weapon boxes are synced first, so the rebuild after cycling the cue keeps typed
            // values.
            syncWeaponRuleValues();
            gimmicks.cycleCue(selected.key());
            rebuildForConditionalFields();
        });
        addButton(cueRow.controlX() + cueWidth + 8, cueRow.controlY(), gimmickWidth, cueRow.controlHeight(),
                gimmickLabel, button -> { gimmickPanel.select(0); switchCategory(Category.GIMMICKS); });
        helpController.addRegion(cueRow.labelX(), cueRow.controlY(),
                (cueRow.controlX() + cueWidth + 8 + gimmickWidth) - cueRow.labelX(), cueRow.controlHeight(),
                () -> tr("dwe.gimmick.cue"), () -> tr("dwe.gimmick.cue_help"), true);

        // Which ammo draft the boxes edit depends on the scope: the shared global draft or this
        // weapon's own draft.
        AmmoPolicyDraft ammo = currentAmmoPolicyDraft();
        SuperbVehicleAiEditorLayout.RowBounds ammoModeRow = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 0);
        ammoModeButton = addButton(ammoModeRow.controlX(), ammoModeRow.controlY(), ammoModeRow.controlWidth(), ammoModeRow.controlHeight(),
                ammoModeLabel(ammo), button -> cycleAmmoMode());
        SuperbVehicleAiEditorLayout.RowBounds magazineRow = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 1);
        ammoMagazineBox = addTextBox(magazineRow.controlX(), magazineRow.controlY(), magazineRow.controlWidth(), Integer.toString(ammo.magazineCapacity),
                4, "screen.tacznpcfire.vehicle_ai.ammo.magazine");
        setNumericFilter(ammoMagazineBox, true);
        SuperbVehicleAiEditorLayout.RowBounds reserveRow = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 2);
        ammoReserveBox = addTextBox(reserveRow.controlX(), reserveRow.controlY(), reserveRow.controlWidth(), Integer.toString(ammo.reserveRounds),
                6, "screen.tacznpcfire.vehicle_ai.ammo.reserve");
        setNumericFilter(ammoReserveBox, true);
        // The reserve count is active only in LIMITED mode.
        setBoxActive(ammoReserveBox, ammo.mode == SuperbVehicleAmmoMode.LIMITED);
        SuperbVehicleAiEditorLayout.RowBounds reloadRow = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 3);
        // The reload time is shown in seconds. 30 ticks appears as 1.5, and syncAmmoPolicyValues
        // multiplies by 20 and rounds when reading it back.
        ammoReloadSecondsBox = addTextBox(reloadRow.controlX(), reloadRow.controlY(), reloadRow.controlWidth(),
                number(ammo.reloadTicks / 20.0D), 5, "screen.tacznpcfire.vehicle_ai.ammo.reload_seconds");
        setNumericFilter(ammoReloadSecondsBox, false);
        helpController.addRegion(ammoModeRow.labelX(), ammoModeRow.controlY(), detail.width() - 20,
                reloadRow.controlBounds().bottom() - ammoModeRow.controlY(), () -> tr("screen.tacznpcfire.vehicle_ai.ammo.section"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.ammo.section"), true);
    }

    /**
     * Rebuilds the list viewport from the panel position with the constants addWeaponWidgets uses
     * (left + 16, top + 80, width 820), so hit testing matches the drawn list without storing a
     * layout.
     */
    private SuperbVehicleAiEditorLayout.Bounds weaponListViewport() {
        SuperbVehicleAiEditorLayout.Bounds rulesArea = SuperbVehicleAiEditorLayout.weaponRulesArea(panelLeft() + 16, panelTop() + 80,
                820);
        return SuperbVehicleAiEditorLayout.weaponListViewport(SuperbVehicleAiEditorLayout.weaponList(rulesArea));
    }

    private void cycleWeaponUseMode() {
        // The count box is read before the mode switches, so an edited count is kept. Example:
        // text 80 stores 64, and text that does not parse keeps the old count.
        weaponsPerAttack = Math.max(1, Math.min(64, (int) Math.round(decimal(weaponsPerAttackBox, weaponsPerAttack))));
        // Cycles SINGLE, COUNT, ALL_ELIGIBLE and back to SINGLE, relabelling the button in place
        // without a rebuild.
        weaponUseMode = switch (weaponUseMode) {
            case SINGLE -> SuperbVehicleWeaponUseMode.COUNT;
            case COUNT -> SuperbVehicleWeaponUseMode.ALL_ELIGIBLE;
            case ALL_ELIGIBLE -> SuperbVehicleWeaponUseMode.SINGLE;
        };
        setButtonLabel(weaponUseModeButton, weaponUseModeLabel());
        setBoxActive(weaponsPerAttackBox, weaponUseMode == SuperbVehicleWeaponUseMode.COUNT);
    }

    private void toggleSelectedWeapon() {
        // Syncing first saves typed preference and ammo values into the rule before the rebuild
        // replaces the boxes.
        syncWeaponRuleValues();
        WeaponRuleDraft rule = weaponRules.get(selectedWeaponKey);
        if (rule == null) {
            return;
        }
        rule.setEnabled(!rule.enabled);
        method_37067();
        method_25426();
    }

    private void cycleWeaponCrewRequirement() {
        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        WeaponRuleDraft rule = weaponRules.get(selectedWeaponKey);
        // Only a weapon tied to a seat can require an NPC; seatless weapons keep ALWAYS.
        if (selected == null || selected.seatIndex() < 0 || rule == null) {
            return;
        }
        rule.crewRequirement = rule.crewRequirement == SuperbVehicleWeaponCrewRequirement.ALWAYS
                ? SuperbVehicleWeaponCrewRequirement.REQUIRE_NPC : SuperbVehicleWeaponCrewRequirement.ALWAYS;
        setButtonLabel(weaponCrewRequirementButton, weaponCrewRequirementLabel());
    }

    private void toggleWeaponMovementPause() {
        WeaponRuleDraft rule = weaponRules.get(selectedWeaponKey);
        if (rule == null) {
            return;
        }
        rule.pauseMovementBeforeFire = !rule.pauseMovementBeforeFire;
        setButtonLabel(weaponPauseMovementButton, onOff(rule.pauseMovementBeforeFire));
    }

    private String weaponCrewRequirementLabel() {
        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        WeaponRuleDraft rule = weaponRules.get(selectedWeaponKey);
        if (selected == null || selected.seatIndex() < 0 || rule == null) {
            return tr("screen.tacznpcfire.vehicle_ai.weapon_rule.crew_requirement.no_seat");
        }
        // Seat numbers are shown one-based, so seat index 0 appears as seat 1.
        return rule.crewRequirement == SuperbVehicleWeaponCrewRequirement.REQUIRE_NPC
                ? tr("screen.tacznpcfire.vehicle_ai.weapon_rule.crew_requirement.require_npc", selected.seatIndex() + 1)
                : tr("screen.tacznpcfire.vehicle_ai.weapon_rule.crew_requirement.always");
    }

    private void cycleAmmoPolicyScope() {
        // The boxes are synced into the old scope's draft before the scope flips, because
        // afterwards currentAmmoPolicyDraft returns a different draft. The rebuild then fills the
        // boxes from the new draft.
        syncWeaponRuleValues();
        ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope) == SuperbVehicleAmmoPolicyScope.GLOBAL
                ? SuperbVehicleAmmoPolicyScope.PER_WEAPON.name()
                : SuperbVehicleAmmoPolicyScope.GLOBAL.name();
        syncNumericValues();
        method_37067();
        method_25426();
    }

    private void cycleAmmoMode() {
        // The typed ammo values are saved before the mode flips, then the widgets are rebuilt,
        // because the reserve box's active state depends on the mode.
        syncAmmoPolicyValues();
        AmmoPolicyDraft ammo = currentAmmoPolicyDraft();
        ammo.mode = ammo.mode == SuperbVehicleAmmoMode.INFINITE ? SuperbVehicleAmmoMode.LIMITED : SuperbVehicleAmmoMode.INFINITE;
        rebuildForConditionalFields();
    }

    private String ammoPolicyScopeLabel() {
        SuperbVehicleAmmoPolicyScope scope = SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope);
        return tr("screen.tacznpcfire.vehicle_ai.ammo.scope." + scope.name().toLowerCase(Locale.ROOT));
    }

    private String ammoModeLabel(AmmoPolicyDraft ammo) {
        SuperbVehicleAmmoMode mode = ammo == null ? SuperbVehicleAmmoMode.INFINITE : ammo.mode;
        return tr("screen.tacznpcfire.vehicle_ai.ammo.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private AmmoPolicyDraft currentAmmoPolicyDraft() {
        return ammoPolicyForWeapon(selectedWeaponKey);
    }

    /**
     * In GLOBAL scope every weapon shares globalAmmoPolicy. Otherwise a missing entry is created
     * from a copy of the global policy, so even drawing a row label can add an entry. A null key
     * maps to the blank key.
     */
    private AmmoPolicyDraft ammoPolicyForWeapon(String weaponKey) {
        if (SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope) == SuperbVehicleAmmoPolicyScope.GLOBAL) {
            return globalAmmoPolicy;
        }
        return weaponAmmoPolicies.computeIfAbsent(weaponKey == null ? "" : weaponKey,
                ignored -> new AmmoPolicyDraft(globalAmmoPolicy.toPolicy()));
    }

    private String weaponUseModeLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.weapon_use_mode." + weaponUseMode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Switches are fixed at 40 by 18. The label supplier is read only once here, so later label
     * changes go through setButtonLabel.
     */
    private class_4185 addSwitch(int x, int y, BooleanSupplier selected,
            Supplier<String> label, class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.switchButton(x, y, 40, 18, label.get(), selected, onPress);
        method_37063(button);
        return button;
    }

    private class_4185 addButton(int x, int y, int width, int height, String label, class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, onPress);
        method_37063(button);
        return button;
    }

    /**
     * Toolbar buttons are fixed at 20 by 20. The second overload adds a selected-state supplier.
     */
    private class_4185 addToolbarButton(int x, int y, String label, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, boolean drawTooltip,
            class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.toolbarButton(x, y, 20, 20, label, icon, drawTooltip, onPress);
        method_37063(button);
        return button;
    }

    private class_4185 addToolbarButton(int x, int y, String label, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, BooleanSupplier selected,
            boolean drawTooltip, class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.toolbarButton(x, y, 20, 20, label, icon, selected, drawTooltip, onPress);
        method_37063(button);
        return button;
    }

    private class_4185 addSelectedButton(int x, int y, int width, int height, String label,
            BooleanSupplier selected, class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.selectedFlatButton(x, y, width, height, label, selected, onPress);
        method_37063(button);
        return button;
    }

    private class_342 addTextBox(int x, int y, int width, String value, int maxLength, String labelKey) {
        return addTextBoxWithLabel(x, y, width, value, maxLength, tr(labelKey));
    }

    /**
     * The text box is inset 6 units horizontally and 4 vertically from its drawn frame, is 12
     * units narrower but at least 12 wide, and is 10 tall. drawInputFrame draws the frame
     * separately at the outer coordinates. The settings are applied by reflection, and a null
     * value becomes blank.
     */
    private class_342 addTextBoxWithLabel(int x, int y, int width, String value, int maxLength, String label) {
        class_342 box = new class_342(field_22793, x + 6, y + 4, Math.max(12, width - 12), 10, TaczNpcFireText.literal(label));
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
        invokeBox(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, false);
        invokeBox(box, "m_94202_", "setTextColor", new Class<?>[]{int.class}, 0xFFE8EEF8);
        invokeBox(box, "m_94205_", "setTextColorUneditable", new Class<?>[]{int.class}, 0xFFC9DEFF);
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value == null ? "" : value);
        method_37063(box);
        return box;
    }

    /**
     * Sets field_22763 and the editable flag together, and does nothing for a null box, so callers
     * can pass widgets that were not built.
     */
    private static void setBoxActive(class_342 box, boolean active) {
        if (box == null) {
            return;
        }
        box.field_22763 = active;
        invokeBox(box, "m_94186_", "setEditable", new Class<?>[]{boolean.class}, active);
    }

    private static void setNumericFilter(class_342 box, boolean integerOnly) {
        if (box == null) {
            return;
        }
        // Integer boxes accept digits only. Decimal boxes accept digits with at most one point,
        // such as "12.", ".5" or "3.25". Neither accepts a sign, and an empty string passes so a
        // box can be cleared.
        Predicate<String> filter = value -> {
            String clean = value == null ? "" : value.trim();
            return integerOnly ? clean.matches("[0-9]*") : clean.matches("[0-9]*(?:\\.[0-9]*)?");
        };
        invokeBox(box, "m_94153_", "setFilter", new Class[]{Predicate.class}, filter);
    }

    private static void setSignedDecimalFilter(class_342 box) {
        if (box == null) {
            return;
        }
        Predicate<String> filter = value -> {
            String clean = value == null ? "" : value.trim();
            return clean.matches("-?[0-9]*(?:\\.[0-9]*)?");
        };
        invokeBox(box, "m_94153_", "setFilter", new Class[]{Predicate.class}, filter);
    }

    private static void setVehicleYawFilter(class_342 box) {
        if (box == null) {
            return;
        }
        // The yaw box uses isVehicleYawInput as its filter, so it takes only short signed values
        // with at most one decimal digit.
        invokeBox(box, "m_94153_", "setFilter", new Class[]{Predicate.class},
                (Predicate<String>) SuperbVehicleAiConfigScreen::isVehicleYawInput);
    }

    /** Yaw accepts an optional sign, up to three integer digits and at most one decimal digit. */
    static boolean isVehicleYawInput(String value) {
        String clean = value == null ? "" : value.trim();
        // Example: "-12.5", "360." and "" pass, while "1234" and "12.34" do not.
        return clean.matches("-?[0-9]{0,3}(?:\\.[0-9]?)?");
    }

    /** Rounds the yaw entry to one decimal and normalizes it. */
    static double normalizeVehicleYawInput(double value) {
        // Example: 12.36 times 10 is 123.6, which rounds to 124 and gives 12.4, before
        // normalizeYaw brings it into its range.
        double rounded = Math.round(value * 10.0) / 10.0;
        return SuperbVehicleMovementSnapshot.normalizeYaw(rounded);
    }

    /** Formats the normalized yaw with one decimal. */
    static String formatVehicleYaw(double value) {
        // Example: an input of 7 is shown as "7.0".
        return String.format(Locale.ROOT, "%.1f", normalizeVehicleYawInput(value));
    }

    /**
     * Copies a movement snapshot with only its yaw normalized. A null movement becomes empty().
     */
    private static SuperbVehicleMovementSnapshot normalizeMovementYaw(SuperbVehicleMovementSnapshot movement) {
        SuperbVehicleMovementSnapshot safe = movement == null ? SuperbVehicleMovementSnapshot.empty() : movement;
        return new SuperbVehicleMovementSnapshot(safe.combatMode(), safe.homeDimension(), safe.homeDefined(),
                safe.homeX(), safe.homeY(), safe.homeZ(), safe.vehicleX(), safe.vehicleY(), safe.vehicleZ(),
                normalizeVehicleYawInput(safe.vehicleYaw()), safe.applyVehicleYaw(), safe.useCurrentVehicleAsHome(),
                safe.routePoints());
    }

    private static void setBoxValue(class_342 box, String value) {
        if (box == null) {
            return;
        }
        invokeBox(box, "m_94144_", "setValue", new Class[]{String.class}, value == null ? "" : value);
    }

    /**
     * Does nothing for a null box, which lets flyout code call it before checking whether the box
     * exists.
     */
    private static void setBoxResponder(class_342 box, Consumer<String> responder) {
        if (box != null) {
            invokeBox(box, "m_94151_", "setResponder", new Class[]{Consumer.class}, responder);
        }
    }

    private static void setBoxFocused(class_342 box, boolean focused) {
        if (box != null) {
            invokeBox(box, "m_93692_", "setFocused", new Class[]{boolean.class}, focused);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // All drawing goes through renderScaled, so the content is drawn in editor units.
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Refreshes the lock every frame and converts the pointer into editor units before drawing.
     * Within 0.01 of scale 1 the transform is skipped; otherwise the editor is drawn inside a
     * method_22903 and method_22909 pair with the scale applied. Example: at scale 1.5, a pointer
     * at (300, 150) becomes (200, 100).
     */
    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        aiLock.refresh(method_25396(), closeButton);
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // The background is drawn with the raw pointer before any scaling.
        method_25420(graphics, mouseX, mouseY, partialTick);
        if (Math.abs(scale - 1.0) < 0.01) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private int topbarRenderY() {
        return DwEditorTopbar.y();
    }

    /**
     * Draws the panel, the topbar captions, the active category's content and then the widgets,
     * followed by the overlays in a fixed order: picker, tag flyout, clone, profile, crew source,
     * close confirm. Overlays drawn later cover earlier ones. Hover help appears only with no
     * overlay open, and the tour is drawn last.
     */
    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelLeft();
        int top = panelTop();
        int innerX = left + 16;
        int innerWidth = 820;
        TaczNpcFireUiTheme.drawPanel(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        TaczNpcFireUiTheme.drawInsetFrame(graphics, 8, 8, editorWidth() - 16, 38);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.vehicle_ai.title"), 284, topbarRenderY() + 5,
                0xffa7ff70, false);
        String aiCaption = aiEnabledCaption();
        graphics.method_51433(field_22793, aiCaption,
                SuperbVehicleAiEditorLayout.enabledLabelX(left, field_22793.method_1727(aiCaption)),
                topbarRenderY() + 5, 0xffe8eef8, false);

        int contentY = top + 56;
        graphics.method_51433(field_22793, tr(activeCategory.titleKey), innerX, contentY + 4, 0xffa7ff70, false);
        // The save timeout is checked on every frame with a 10-second limit in nanoseconds. Expiry
        // also drops any queued clone, so it is not sent for a save that never confirmed.
        if (saveTracker.expire(System.nanoTime(), 10000000000L)) {
            queuedClone = "";
            saveStatus = tr("dwe.save.timeout");
        }
        // The status line shows, in order of precedence: the save message; the lock message
        // (vehicle disabled when the policy is writable, read-only otherwise); the profile
        // message; and the clone message. The colour is picked separately: the profile colour
        // whenever a profile message exists, otherwise the clone colour.
        String operationStatus = !saveStatus.isBlank() ? saveStatus
                : aiLock.locked()
                ? tr(editorContext.policyWritable() ? "screen.tacznpcfire.server_ai.vehicle_disabled"
                : "dwe.save.readonly") : !vehicleProfileStatus.isBlank() ? vehicleProfileStatus : cloneStatus;
        int operationStatusColor = !vehicleProfileStatus.isBlank() ? vehicleProfileStatusColor : cloneStatusColor;
        if (!operationStatus.isBlank()) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, operationStatus, innerX + 154, contentY + 4,
                    innerWidth - 154, operationStatusColor, 2);
        }

        // While a flyout, picker or tour is open the background widgets get no pointer.
        boolean pointerBlocked = picker != Picker.NONE || targetTagFlyoutMode != TargetTagFlyoutMode.NONE
                || cloneSaveAsOpen || vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE || crewSourceFlyoutOpen
                || closeConfirmOpen || helpController.isTourActive();
        // While any overlay is open, the background content gets a substitute pointer from
        // backgroundPointer, so rows and buttons under the overlay do not react to hover.
        int backgroundMouseX = TaczNpcFireScreenInput.backgroundPointer(mouseX, pointerBlocked);
        int backgroundMouseY = TaczNpcFireScreenInput.backgroundPointer(mouseY, pointerBlocked);
        switch (activeCategory) {
            case OVERVIEW -> renderOverview(graphics, innerX, top, innerWidth);
            case AI -> renderAi(graphics, innerX, top, innerWidth, backgroundMouseX, backgroundMouseY);
            case TARGETS -> renderTargets(graphics, innerX, top, innerWidth, backgroundMouseX, backgroundMouseY);
            case WEAPONS -> renderWeapons(graphics, innerX, top, innerWidth, backgroundMouseX, backgroundMouseY);
            case GIMMICKS -> {
                gimmickPanel.render(graphics, field_22793);
                // Each numeric gimmick box gets a 68-unit frame at the position it was built with.
                for (GimmickNumber field : gimmickNumbers) {
                    drawInputFrame(graphics, field.box(), field.x(), field.y(), 68);
                }
            }
            case CREW -> renderCrew(graphics, backgroundMouseX, backgroundMouseY, partialTick);
            default -> {
            }
        }
        // Widgets are drawn after the category content and before the overlays, so they sit on the
        // content but under every overlay.
        TaczNpcFireScreenRender.renderWidgets(this, graphics, backgroundMouseX, backgroundMouseY, partialTick);
        renderPicker(graphics, mouseX, mouseY);
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            renderTargetTagFlyout(graphics, mouseX, mouseY, partialTick);
        }
        if (cloneSaveAsOpen) {
            renderCloneSaveAs(graphics, mouseX, mouseY, partialTick);
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            renderVehicleProfileFlyout(graphics, mouseX, mouseY, partialTick);
        }
        if (crewSourceFlyoutOpen) {
            renderCrewSourceFlyout(graphics, mouseX, mouseY, partialTick);
        }
        if (closeConfirmOpen) {
            renderCloseConfirm(graphics, mouseX, mouseY);
        }
        if (picker == Picker.NONE && targetTagFlyoutMode == TargetTagFlyoutMode.NONE && !cloneSaveAsOpen
                && vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.NONE && !crewSourceFlyoutOpen
                && !closeConfirmOpen) {
            helpController.renderHover(graphics, field_22793, mouseX, mouseY, editorWidth(), editorHeight());
        }
        helpController.renderTour(graphics, field_22793, editorWidth(), editorHeight(),
                tr("screen.tacznpcfire.help.step", "%s", "%s"), tr("screen.tacznpcfire.help.skip"),
                tr("screen.tacznpcfire.help.next"), tr("screen.tacznpcfire.help.done"));
    }

    /**
     * Draws sections starting at overviewScroll. Each section is 28 units tall plus 20 per line of
     * two rows, with a 6-unit gap after it. Drawing stops before a section that would pass the
     * content bottom, but the first section is always drawn. Example: 5 rows make 3 lines, so 28 +
     * 60 = 88 units.
     */
    private void renderOverview(class_332 graphics, int x, int top, int width) {
        int sectionY = top + 56 + 24;
        List<SuperbVehicleAiOverviewModel.Section> sections = overviewSections();
        // Scrolling moves whole sections, so the maximum is the last section index.
        int maxScroll = Math.max(0, sections.size() - 1);
        overviewScroll = Math.max(0, Math.min(overviewScroll, maxScroll));
        int drawY = sectionY;
        int contentBottom = top + PANEL_HEIGHT - 16;
        for (int index = overviewScroll; index < sections.size(); index++) {
            SuperbVehicleAiOverviewModel.Section section = sections.get(index);
            // Rows are laid out in two columns.
            int rows = (section.rows().size() + 1) / 2;
            int sectionHeight = 28 + rows * 20;
            if (drawY > sectionY && drawY + sectionHeight > contentBottom) {
                break;
            }
            VehicleEditorSection.draw(graphics, field_22793, x, drawY, width, sectionHeight, tr(section.titleKey()));
            int columnGap = 14;
            // Two columns share the width minus 24 units of padding and a 14-unit gap; with width
            // 820 each column is (820 - 24 - 14) / 2 = 391 units.
            int columnWidth = (width - 24 - columnGap) / 2;
            for (int rowIndex = 0; rowIndex < section.rows().size(); rowIndex++) {
                SuperbVehicleAiOverviewModel.Row row = section.rows().get(rowIndex);
                int column = rowIndex % 2;
                int logicalRow = rowIndex / 2;
                int entryX = x + 12 + column * (columnWidth + columnGap);
                int entryY = drawY + 22 + logicalRow * 20;
                drawBoundedText(graphics, entryX, entryY, columnWidth,
                        tr(row.labelKey()) + ": " + row.value(), 0xffe8eef8);
            }
            drawY += sectionHeight + 6;
        }
        if (maxScroll > 0) {
            // The scrollbar counts sections, with one section treated as visible at a time.
            drawScrollBar(graphics, x + width - 6, sectionY, 4, Math.max(24, contentBottom - sectionY), overviewScroll,
                    sections.size(), 1);
        }
    }

    private void renderCrew(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The crew timeout is checked first, so a stale loading state ends before this frame is
        // drawn.
        updateCrewRequestTimeout();
        SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        VehicleEditorSection.draw(graphics, field_22793, layout.section().x(), layout.section().y(),
                layout.section().width(), layout.section().height(), tr("screen.tacznpcfire.vehicle_crew.section"), 24);
        VehicleEditorSection.drawInset(graphics, field_22793, layout.map().x(), layout.map().y(), layout.map().width(),
                layout.map().height(), tr("screen.tacznpcfire.vehicle_crew.map_top"));
        VehicleEditorSection.drawInset(graphics, field_22793, layout.detail().x(), layout.detail().y(),
                layout.detail().width(), layout.detail().height(), tr("screen.tacznpcfire.vehicle_crew.details"));
        // The loading note replaces the map only while no seats are known. During a reload with
        // seats already present, the old map stays visible.
        if (crewLoading && crewSnapshot.seats().isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.vehicle_crew.loading"),
                    layout.map().x() + 14, layout.map().y() + 34, 0xffc9deff, false);
        } else if (crewSnapshot.seats().isEmpty()) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                    tr("screen.tacznpcfire.vehicle_crew.no_seats"), layout.map().x() + 14, layout.map().y() + 34,
                    layout.map().width() - 28, 0xffc9deff, 3);
        } else {
            renderCrewMap(graphics, layout.map(), mouseX, mouseY, partialTick);
        }
        // The policy label wraps to the full section width when flowed, and to its own text width
        // otherwise.
        TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, tr("dwe.crew.destruction"),
                layout.section().x() + 8, layout.section().y() + 33,
                crewPolicyFlow() ? layout.section().width() - 16 : crewPolicyTextWidth(),
                0xffe8eef8, Integer.MAX_VALUE);
        renderCrewDetails(graphics, layout.detail());
        if (!crewStatus.isBlank()) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, crewStatus, layout.section().x() + 188,
                    layout.section().y() + 6, layout.section().width() - 376, crewStatusColor, 1);
        }
    }

    /**
     * Projects the seats through the zoomed view, draws the vehicle model if possible and a
     * fallback box otherwise, then draws the markers. Displaced markers first get a leader line
     * and an anchor dot, so the marker squares drawn afterwards cover the line ends. Fill colour:
     * green for empty, blue for a custom NPC, red for any other occupant.
     */
    private void renderCrewMap(class_332 graphics, SuperbVehicleCrewUiLayout.Bounds map, int mouseX, int mouseY,
            float partialTick) {
        List<SuperbVehicleCrewUiLayout.SeatPoint> seatPoints = SuperbVehiclePreviewRenderer.resolveSeatPoints(entityId, crewSnapshot);
        SuperbVehicleCrewUiLayout.Projection projection = SuperbVehicleCrewUiLayout.projection(map, crewSnapshot,
                seatPoints, crewMapZoom);
        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        graphics.method_25294(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0xff18212a);
        boolean vehicleRendered = SuperbVehiclePreviewRenderer.render(graphics, entityId, projection, partialTick,
                renderScale());
        // Markers and overlays are drawn above the rendered vehicle model.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 300.0);
        if (!vehicleRendered) {
            renderCrewFallbackBody(graphics, projection);
        }
        // A translucent layer over the model keeps the markers and text readable.
        graphics.method_25294(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0x70101820);
        renderCrewFrontIndicator(graphics, projection);
        List<SuperbVehicleCrewUiLayout.Marker> markers = SuperbVehicleCrewUiLayout.markers(projection, crewSnapshot, seatPoints);
        for (SuperbVehicleCrewUiLayout.Marker marker : markers) {
            if (!marker.displaced()) {
                continue;
            }
            drawCrewLeaderLine(graphics, marker.anchorX(), marker.anchorY(),
                    marker.centerX(), marker.centerY(), 0xffedf4f8);
            graphics.method_25294(marker.anchorX() - 2, marker.anchorY() - 2,
                    marker.anchorX() + 3, marker.anchorY() + 3, 0xff0a0e12);
            graphics.method_25294(marker.anchorX() - 1, marker.anchorY() - 1,
                    marker.anchorX() + 2, marker.anchorY() + 2, 0xffffffff);
        }
        SuperbVehicleSeatSnapshot hoveredSeat = null;
        for (SuperbVehicleCrewUiLayout.Marker marker : markers) {
            // Markers without a matching seat in the snapshot are skipped.
            SuperbVehicleSeatSnapshot seat = crewSeat(marker.seatIndex());
            if (seat == null) {
                continue;
            }
            boolean selected = seat.seatIndex() == selectedCrewSeat;
            boolean hovered = marker.contains(mouseX, mouseY);
            int fill = !seat.occupied() ? 0xff2e9251
                    : seat.customNpcOccupant() ? 0xff267db8 : 0xffae4650;
            // The border is green when the seat is selected, white on hover, and pale grey
            // otherwise. Selection also adds an outer frame.
            int border = selected ? 0xffa7ff70 : hovered ? 0xffffffff : 0xffd7e1e8;
            if (selected) {
                graphics.method_25294(marker.x() - 4, marker.y() - 4,
                        marker.x() + marker.size() + 4, marker.y() + marker.size() + 4, 0xff10161b);
                graphics.method_49601(marker.x() - 3, marker.y() - 3,
                        marker.size() + 6, marker.size() + 6, 0xffa7ff70);
            }
            graphics.method_25294(marker.x() - 2, marker.y() - 2,
                    marker.x() + marker.size() + 2, marker.y() + marker.size() + 2, 0xff080c10);
            graphics.method_49601(marker.x() - 1, marker.y() - 1,
                    marker.size() + 2, marker.size() + 2, border);
            graphics.method_25294(marker.x(), marker.y(), marker.x() + marker.size(),
                    marker.y() + marker.size(), fill);
            // Seat numbers are shown one-based.
            String number = Integer.toString(seat.seatIndex() + 1);
            int textX = marker.x() + (marker.size() - field_22793.method_1727(number)) / 2;
            graphics.method_51433(field_22793, number, textX, marker.y() + 8, 0xffffffff, false);
            if (hovered) {
                hoveredSeat = seat;
            }
        }
        graphics.method_51448().method_22909();
        // The zoom is shown as a rounded percentage, so a zoom of 1.25 reads 125.
        String zoomLabel = tr("screen.tacznpcfire.vehicle_crew.zoom", Math.round(crewMapZoom * 100.0));
        graphics.method_51433(field_22793, zoomLabel, map.right() - 10 - field_22793.method_1727(zoomLabel),
                map.y() + 5, 0xffc9deff, false);
        if (hoveredSeat != null) {
            String state = tr("screen.tacznpcfire.vehicle_crew.state") + ": "
                    + tr(hoveredSeat.occupied() ? "screen.tacznpcfire.vehicle_crew.occupied"
                    : "screen.tacznpcfire.vehicle_crew.empty");
            String tooltip = tr("screen.tacznpcfire.vehicle_crew.seat", hoveredSeat.seatIndex() + 1)
                    + " | " + tr("screen.tacznpcfire.vehicle_crew.role") + ": "
                    + crewSeatRole(hoveredSeat) + " | " + state;
            if (hoveredSeat.occupied() && !hoveredSeat.occupantName().isBlank()) {
                tooltip += " | " + tr("screen.tacznpcfire.vehicle_crew.occupant") + ": "
                        + hoveredSeat.occupantName();
            }
            TaczNpcFireUiTheme.drawTextTooltip(graphics, field_22793, tooltip, mouseX, mouseY,
                    editorWidth(), editorHeight());
        }
    }

    /**
     * Projects opposite corners of the bounds and takes the minimum and absolute difference, so
     * the box comes out right even if the projection flips an axis. Width and height are at least
     * 1.
     */
    private void renderCrewFallbackBody(class_332 graphics, SuperbVehicleCrewUiLayout.Projection projection) {
        int left = (int) Math.round(projection.screenX(crewSnapshot.minX(), crewSnapshot.minY(), crewSnapshot.minZ()));
        int right = (int) Math.round(projection.screenX(crewSnapshot.maxX(), crewSnapshot.maxY(), crewSnapshot.maxZ()));
        int top = (int) Math.round(projection.screenY(crewSnapshot.minX(), crewSnapshot.maxY(), crewSnapshot.maxZ()));
        int bottom = (int) Math.round(projection.screenY(crewSnapshot.maxX(), crewSnapshot.minY(), crewSnapshot.minZ()));
        int x = Math.min(left, right);
        int y = Math.min(top, bottom);
        int width = Math.max(1, Math.abs(right - left));
        int height = Math.max(1, Math.abs(bottom - top));
        graphics.method_25294(x, y, x + width, y + height, 0x80526270);
        graphics.method_49601(x, y, width, height, 0x665f6b7a);
    }

    /**
     * Draws a small arrow and label centred at the top of the viewport, marking the vehicle's
     * front.
     */
    private void renderCrewFrontIndicator(class_332 graphics, SuperbVehicleCrewUiLayout.Projection projection) {
        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        String front = tr("screen.tacznpcfire.vehicle_crew.front");
        int textX = viewport.x() + (viewport.width() - field_22793.method_1727(front)) / 2;
        int arrowX = viewport.x() + viewport.width() / 2;
        int y = viewport.y() + 4;
        graphics.method_25294(arrowX - 1, y, arrowX + 2, y + 7, 0xffffffff);
        graphics.method_25294(arrowX - 3, y, arrowX + 4, y + 2, 0xffffffff);
        graphics.method_51433(field_22793, front, textX, y + 9, 0xffffffff, false);
    }

    /**
     * Draws an L-shaped line: horizontally from the anchor to the marker's x along the anchor's y,
     * then vertically to the marker's centre.
     */
    private static void drawCrewLeaderLine(class_332 graphics, int startX, int startY, int endX, int endY,
            int color) {
        // Dark underlay first, then the functional line.
        drawCrewLineSegment(graphics, startX, startY, endX, startY, -16249840, 3);
        drawCrewLineSegment(graphics, endX, startY, endX, endY, -16249840, 3);
        drawCrewLineSegment(graphics, startX, startY, endX, startY, color, 1);
        drawCrewLineSegment(graphics, endX, startY, endX, endY, color, 1);
    }

    /**
     * A segment is horizontal when both y values match and vertical otherwise, using startX.
     * Thickness is centred by subtracting half of it, so thickness 3 covers y - 1 to y + 1. The
     * extra 1 at the far end includes the end pixel.
     */
    private static void drawCrewLineSegment(class_332 graphics, int startX, int startY, int endX, int endY,
            int color, int thickness) {
        int half = thickness / 2;
        if (startY == endY) {
            graphics.method_25294(Math.min(startX, endX), startY - half,
                    Math.max(startX, endX) + 1, startY - half + thickness, color);
            return;
        }
        graphics.method_25294(startX - half, Math.min(startY, endY),
                startX - half + thickness, Math.max(startY, endY) + 1, color);
    }

    /**
     * Lists the selected seat's number, role, local position, state, occupant, flags and weapons.
     * Each line moves y by a fixed step, so later lines shift when optional lines are absent. With
     * no seat selected only a hint is drawn.
     */
    private void renderCrewDetails(class_332 graphics, SuperbVehicleCrewUiLayout.Bounds detail) {
        SuperbVehicleSeatSnapshot seat = selectedCrewSeat();
        int x = detail.x() + 10;
        int y = detail.y() + 28;
        int width = detail.width() - 20;
        if (seat == null) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                    tr("screen.tacznpcfire.vehicle_crew.select_hint"), x, y, width,
                    -3547393, 4);
            return;
        }

        drawBoundedText(graphics, x, y, width,
                tr("screen.tacznpcfire.vehicle_crew.seat", seat.seatIndex() + 1),
                -5767312);
        y += 20;
        drawBoundedText(graphics, x, y, width,
                tr("screen.tacznpcfire.vehicle_crew.role") + ": " + crewSeatRole(seat),
                -1511688);
        y += 18;
        drawBoundedText(graphics, x, y, width,
                tr("screen.tacznpcfire.vehicle_crew.position",
                        number(seat.localX()), number(seat.localY()), number(seat.localZ())),
                -3547393);
        y += 22;

        String state = seat.occupied()
                ? tr("screen.tacznpcfire.vehicle_crew.occupied")
                : tr("screen.tacznpcfire.vehicle_crew.empty");
        drawBoundedText(graphics, x, y, width,
                tr("screen.tacznpcfire.vehicle_crew.state") + ": " + state,
                seat.occupied() ? -14482 : -8519794);
        y += 18;
        if (seat.occupied()) {
            drawBoundedText(graphics, x, y, width,
                    tr("screen.tacznpcfire.vehicle_crew.occupant") + ": " + seat.occupantName(),
                    -1511688);
            y += 18;
            // Occupants that are not custom NPCs get a note instead of a dismount action, matching
            // addCrewWidgets.
            if (!seat.customNpcOccupant()) {
                TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                        tr("screen.tacznpcfire.vehicle_crew.occupant_locked"), x, y, width,
                        -3547393, 2);
                y += 26;
            }
        } else {
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                    tr("screen.tacznpcfire.vehicle_crew.assign_hint"), x, y, width,
                    -3547393, 3);
            y += 34;
        }

        if (seat.hidePassenger()) {
            drawBoundedText(graphics, x, y, width,
                    tr("screen.tacznpcfire.vehicle_crew.hidden"), -14482);
            y += 18;
        }
        if (seat.banHand()) {
            drawBoundedText(graphics, x, y, width,
                    tr("screen.tacznpcfire.vehicle_crew.ban_hand"), -14482);
            y += 18;
        }
        if (!seat.weapons().isEmpty()) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                    tr("screen.tacznpcfire.vehicle_crew.weapons") + ": "
                            + String.join(", ", seat.weapons()), x, y, width,
                    -1511688, 4);
        }
    }

    /**
     * Draws at a depth of 1600 with a dimming fill over the editor, and titles the flyout with the
     * one-based seat number. The list uses 22-unit rows with the scroll clamped each frame.
     * Soulstone sources show their one-based inventory slot, and other sources show their
     * reference.
     */
    private void renderCrewSourceFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        SuperbVehicleCrewUiLayout.SourceFlyout flyout = SuperbVehicleCrewUiLayout.sourceFlyout(
                editorWidth(), editorHeight());
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1600.0);
        graphics.method_25294(0, 0, editorWidth(), editorHeight(), 0xB0000000);
        TaczNpcFireUiTheme.drawPanel(graphics, flyout.panel().x(), flyout.panel().y(),
                flyout.panel().width(), flyout.panel().height());
        graphics.method_51433(field_22793,
                tr("screen.tacznpcfire.vehicle_crew.sources", selectedCrewSeat + 1),
                flyout.panel().x() + 14, flyout.panel().y() + 14,
                -5767312, false);

        TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, flyout.cloneFilter().x(), flyout.cloneFilter().y(),
                flyout.cloneFilter().width(), flyout.cloneFilter().height(),
                tr("screen.tacznpcfire.vehicle_crew.source.clone"),
                flyout.cloneFilter().contains(mouseX, mouseY), true,
                crewSourceKind == SuperbVehicleNpcSourceOption.Kind.JSON_CLONE);
        TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, flyout.soulstoneFilter().x(),
                flyout.soulstoneFilter().y(),
                flyout.soulstoneFilter().width(), flyout.soulstoneFilter().height(),
                tr("screen.tacznpcfire.vehicle_crew.source.soulstone"),
                flyout.soulstoneFilter().contains(mouseX, mouseY), true,
                crewSourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE);

        graphics.method_25294(flyout.search().x(), flyout.search().y(), flyout.search().x() + flyout.search().width(),
                flyout.search().y() + flyout.search().height(), -14670804);
        if (crewSourceSearchBox != null) {
            crewSourceSearchBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }

        List<SuperbVehicleNpcSourceOption> sources = filteredCrewSources();
        // At least one row is shown even if the list area is shorter than 22 units.
        int visibleRows = Math.max(1, flyout.list().height() / 22);
        crewSourceScroll = Math.max(0, Math.min(crewSourceScroll, Math.max(0, sources.size() - visibleRows)));
        graphics.method_25294(flyout.list().x(), flyout.list().y(),
                flyout.list().x() + flyout.list().width(), flyout.list().y() + flyout.list().height(),
                -1256644825);
        if (sources.isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.vehicle_crew.source.empty"),
                    flyout.list().x() + 8, flyout.list().y() + 8,
                    -3547393, false);
        }
        for (int row = 0; row < visibleRows; row++) {
            int index = crewSourceScroll + row;
            if (index >= sources.size()) break;
            SuperbVehicleNpcSourceOption source = sources.get(index);
            int rowY = flyout.list().y() + row * 22;
            boolean hovered = contains(flyout.list().x(), rowY, flyout.list().width(), 22, mouseX, mouseY);
            if (hovered) {
                graphics.method_25294(flyout.list().x() + 1, rowY + 1,
                        flyout.list().x() + flyout.list().width() - 1, rowY + 22 - 1,
                        -13683392);
            }
            String suffix = source.kind() == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
                    ? tr("screen.tacznpcfire.vehicle_crew.inventory_slot", source.inventorySlot() + 1)
                    : source.reference();
            drawBoundedText(graphics, flyout.list().x() + 8, rowY + 7, flyout.list().width() - 16,
                    source.displayName() + "  ·  " + source.entityType() + "  ·  " + suffix,
                    -1511688);
            graphics.method_25294(flyout.list().x() + 1, rowY + 22 - 1,
                    flyout.list().x() + flyout.list().width() - 1, rowY + 22,
                    1717529466);
        }
        if (sources.size() > visibleRows) {
            drawScrollBar(graphics, flyout.list().x() + flyout.list().width() - 5,
                    flyout.list().y(), 4, flyout.list().height(), crewSourceScroll,
                    sources.size(), visibleRows);
        }
        TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, flyout.close().x(), flyout.close().y(),
                flyout.close().width(), flyout.close().height(),
                tr("screen.tacznpcfire.vehicle_crew.close"),
                flyout.close().contains(mouseX, mouseY), true);
        graphics.method_51448().method_22909();
    }

    /**
     * Draws the targets frame, the priority labels and frames (dimmed unless the mode is CUSTOM),
     * the search frame, the count line, the visible entity rows with checkboxes, and the tag
     * captions, which are dimmed while tag rules are off.
     */
    private void renderTargets(class_332 graphics, int x, int top, int width, int mouseX, int mouseY) {
        int sectionY = top + 56 + 24;
        int sectionHeight = 420;
        VehicleEditorSection.draw(graphics, field_22793, x, sectionY, width, sectionHeight,
                tr("screen.tacznpcfire.vehicle_ai.targets.entity_section"));

        SuperbVehicleAiEditorLayout.Bounds priorityArea =
                SuperbVehicleAiEditorLayout.targetPriorityArea(x, sectionY, width);
        VehicleEditorSection.drawInset(graphics, field_22793, priorityArea.x(), priorityArea.y(),
                priorityArea.width(), priorityArea.height(),
                tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode"));
        int priorityColor = "CUSTOM".equals(targetPriorityMode)
                ? -1511688 : -3547393;
        SuperbVehicleAiEditorLayout.RowBounds[] priorityFields = {
                SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 0),
                SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 1),
                SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 2)
        };
        String[] priorityLabels = {
                "screen.tacznpcfire.vehicle_ai.targets.personnel_priority",
                "screen.tacznpcfire.vehicle_ai.targets.ground_priority",
                "screen.tacznpcfire.vehicle_ai.targets.air_priority"
        };
        class_342[] priorityBoxes = {
                personnelPriorityBox, groundVehiclePriorityBox, airVehiclePriorityBox
        };
        for (int index = 0; index < priorityFields.length; index++) {
            SuperbVehicleAiEditorLayout.RowBounds field = priorityFields[index];
            drawBoundedText(graphics, field.labelX(), field.labelY(), field.labelWidth(),
                    tr(priorityLabels[index]), priorityColor);
            drawInputFrame(graphics, priorityBoxes[index], field.controlX(),
                    field.controlY(), field.controlWidth(),
                    "CUSTOM".equals(targetPriorityMode));
        }

        int searchY = SuperbVehicleAiEditorLayout.targetSearchY(priorityArea);
        drawInputFrame(graphics, targetSearchBox, x + 10, searchY,
                width - 20);
        List<TargetEntityOption> filtered = targetSelector.filtered();
        // Clamped here because filters may have shrunk the list since the last scroll.
        int maxScroll = Math.max(0, filtered.size() - TARGET_ENTITY_VISIBLE_ROWS);
        targetEntityScroll = Math.max(0, Math.min(targetEntityScroll, maxScroll));
        String status = tr("screen.tacznpcfire.vehicle_ai.targets.count",
                targetSelector.selectedCount(), filtered.size(), targetSelector.totalCount());
        drawBoundedText(graphics, targetEntityListX, targetEntityListY - 15,
                targetEntityListWidth, status, -3547393);

        // Rows give up 10 units of width when the scrollbar is shown.
        int rowWidth = targetEntityListWidth - (filtered.size() > TARGET_ENTITY_VISIBLE_ROWS ? 10 : 0);
        for (int row = 0; row < TARGET_ENTITY_VISIBLE_ROWS; row++) {
            int index = targetEntityScroll + row;
            int rowY = targetEntityListY + row * TARGET_ENTITY_ROW_HEIGHT;
            if (index >= filtered.size()) break;
            TargetEntityOption option = filtered.get(index);
            boolean hovered = contains(targetEntityListX, rowY, rowWidth, 21, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetEntityListX, rowY, rowWidth, 21,
                    targetSelector.isSelected(option.id()), hovered);
            TaczNpcFireUiTheme.drawCheckbox(graphics, targetEntityListX + 5, rowY + 5,
                    targetSelector.isSelected(option.id()), true);
            drawBoundedText(graphics, targetEntityListX + 24, rowY + 7, rowWidth - 30, option.id(),
                    targetSelector.isSelected(option.id()) ? -5767312
                            : -1511688);
        }
        if (filtered.size() > TARGET_ENTITY_VISIBLE_ROWS) {
            drawScrollBar(graphics, targetEntityListX + targetEntityListWidth - 5, targetEntityListY,
                    4, 132, targetEntityScroll, filtered.size(), TARGET_ENTITY_VISIBLE_ROWS);
        }

        int tagY = targetEntityListY + 132 + 16;
        drawBoundedText(graphics, x + 10, tagY + 3, 148,
                tr("screen.tacznpcfire.vehicle_ai.targets.tag_rules"), -1511688);
        drawBoundedText(graphics, x + 326, tagY + 3, 148,
                tr("screen.tacznpcfire.vehicle_ai.targets.same_faction"),
                targetTagRulesEnabled ? -1511688 : -3547393);
        drawBoundedText(graphics, x + 10, tagY + 33, 148,
                tr("screen.tacznpcfire.vehicle_ai.targets.include_tags"),
                targetTagRulesEnabled ? -1511688 : -3547393);
        drawBoundedText(graphics, x + 326, tagY + 33, 148,
                tr("screen.tacznpcfire.vehicle_ai.targets.exclude_tags"),
                targetTagRulesEnabled ? -1511688 : -3547393);
    }

    /**
     * Draws at a depth of 1500 over a dimming fill. The layout is recomputed first, so the panel
     * follows the current editor size. Twelve rows of tags are shown, with the scroll clamped to
     * the active list, and three action buttons sit along the bottom edge.
     */
    private void renderTargetTagFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        layoutTargetTagFlyout();
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1500.0);
        graphics.method_25294(0, 0, editorWidth(), editorHeight(), 0x99000000);
        TaczNpcFireUiTheme.drawPanel(graphics, targetTagFlyoutX, targetTagFlyoutY,
                targetTagFlyoutWidth, targetTagFlyoutHeight);
        String title = targetTagFlyoutMode == TargetTagFlyoutMode.INCLUDE
                ? tr("screen.tacznpcfire.vehicle_ai.targets.include_tags")
                : tr("screen.tacznpcfire.vehicle_ai.targets.exclude_tags");
        graphics.method_51433(field_22793, title, targetTagFlyoutX + 10, targetTagFlyoutY + 10,
                -5767312, false);
        if (targetTagEntryBox != null) {
            targetTagEntryBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }
        List<String> tags = activeTargetTags();
        int maxScroll = Math.max(0, tags.size() - TARGET_TAG_VISIBLE_ROWS);
        targetTagScroll = Math.max(0, Math.min(targetTagScroll, maxScroll));
        for (int row = 0; row < TARGET_TAG_VISIBLE_ROWS; row++) {
            int index = targetTagScroll + row;
            int rowY = targetTagListY + row * TARGET_TAG_ROW_HEIGHT;
            if (index >= tags.size()) break;
            boolean hovered = contains(targetTagListX, rowY, targetTagListWidth, 19, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetTagListX, rowY,
                    targetTagListWidth, 19, false, hovered);
            drawBoundedText(graphics, targetTagListX + 5, rowY + 6, targetTagListWidth - 10,
                    tags.get(index), -1511688);
        }
        if (tags.size() > TARGET_TAG_VISIBLE_ROWS) {
            drawScrollBar(graphics, targetTagListX + targetTagListWidth - 5, targetTagListY,
                    4, 240, targetTagScroll, tags.size(), TARGET_TAG_VISIBLE_ROWS);
        }
        int actionY = targetTagFlyoutY + targetTagFlyoutHeight - 28;
        TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, targetTagFlyoutX + 10, actionY, 62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.add_tag"),
                contains(targetTagFlyoutX + 10, actionY, 62, 18, mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, targetTagFlyoutX + 78, actionY, 62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.clear_tags"),
                contains(targetTagFlyoutX + 78, actionY, 62, 18, mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, targetTagFlyoutX + targetTagFlyoutWidth - 72, actionY,
                62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.close_tags"),
                contains(targetTagFlyoutX + targetTagFlyoutWidth - 72, actionY, 62, 18, mouseX, mouseY), true);
        graphics.method_51448().method_22909();
    }

    private void renderCloneSaveAs(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (cloneSaveAsLayout == null) return;
        // The scroll is clamped each frame because the library can change while the flyout is
        // open.
        cloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(cloneSaveScroll, vehicleCloneNames.size());
        // The highlighted row is the cleaned form of the typed name, so text that cleans to an
        // existing entry highlights it. The action is enabled only while the box holds non-blank
        // text.
        String selected = EntityCloneStorage.cleanName(value(cloneSaveNameBox, cloneSaveName));
        TaczNpcFireSaveAsFlyout.render(graphics, field_22793, cloneSaveAsLayout,
                tr("screen.tacznpcfire.entity_clone.vehicle_clone_title"), cloneLibraryRoot,
                cloneSaveNameBox, vehicleCloneNames, selected, cloneSaveScroll,
                tr("screen.tacznpcfire.entity_clone.vehicle_empty"),
                tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.entity_clone.save"),
                cloneSaveNameBox != null && !value(cloneSaveNameBox, "").isBlank(),
                mouseX, mouseY, partialTick);
    }

    private void renderVehicleProfileFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS
                && vehicleProfileSaveAsLayout != null) {
            vehicleProfileScroll = TaczNpcFireSaveAsFlyout.clampScroll(
                    vehicleProfileScroll, vehicleProfileNames.size());
            String selected = SuperbVehicleAiProfileStorage.cleanProfileName(
                    value(vehicleProfileBox, vehicleProfileName));
            TaczNpcFireSaveAsFlyout.render(graphics, field_22793, vehicleProfileSaveAsLayout,
                    tr("screen.tacznpcfire.vehicle_ai.profile.save_as_title"), vehicleProfileRoot,
                    vehicleProfileBox, vehicleProfileNames, selected, vehicleProfileScroll,
                    tr("screen.tacznpcfire.vehicle_ai.profile.empty"),
                    tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.save_as"),
                    vehicleProfileBox != null && !value(vehicleProfileBox, "").isBlank(),
                    mouseX, mouseY, partialTick);
        } else if (vehicleProfileLoadLayout != null) {
            List<String> filtered = filteredVehicleProfileNames();
            vehicleProfileScroll = TaczNpcFireLoadFlyout.clampScroll(
                    vehicleProfileScroll, filtered.size(), vehicleProfileLoadLayout);
            TaczNpcFireLoadFlyout.render(graphics, field_22793, vehicleProfileLoadLayout,
                    tr("screen.tacznpcfire.vehicle_ai.profile.load_title"), vehicleProfileRoot,
                    tr("screen.tacznpcfire.vehicle_ai.profile.search"), vehicleProfileBox,
                    filtered, vehicleProfileName, vehicleProfileScroll,
                    tr("screen.tacznpcfire.vehicle_ai.profile.empty"),
                    tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.load"),
                    filtered.contains(vehicleProfileName), mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws the section frames, the identity labels and yaw frame, then each visible section
     * clipped to the viewport with its labels and numeric frames. A row is drawn only when its
     * control lies fully inside the viewport, the same test the widget build uses. In OFF mode a
     * hint replaces the sections.
     */
    private void renderAi(class_332 graphics, int x, int top, int width, int mouseX, int mouseY) {
        int sectionY = top + 56 + 24;
        int sectionHeight = 420;
        int bodyWidth = SuperbVehicleAiEditorLayout.aiBodyWidth(width);
        SuperbVehicleAiEditorLayout.Bounds quickView = SuperbVehicleAiEditorLayout.aiQuickView(
                x, sectionY, width, sectionHeight);
        VehicleEditorSection.draw(graphics, this.field_22793, x, sectionY, bodyWidth, sectionHeight,
                tr("screen.tacznpcfire.vehicle_ai.section_mode_policy"));
        VehicleEditorSection.draw(graphics, this.field_22793, quickView.x(), quickView.y(), quickView.width(), quickView.height(),
                tr("screen.tacznpcfire.quick_view"));

        SuperbVehicleAiEditorLayout.RowBounds modeRow = SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, bodyWidth, 0);
        drawBoundedLabel(graphics, modeRow, "mode");
        SuperbVehicleAiEditorLayout.RowBounds factionRow = SuperbVehicleAiEditorLayout.aiIdentityRow(
                x, sectionY, bodyWidth, 1);
        drawBoundedLabel(graphics, factionRow, "faction");
        SuperbVehicleAiEditorLayout.RowBounds combatRow = SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, bodyWidth, 2);
        drawBoundedText(graphics, combatRow.labelX(), combatRow.labelY(), combatRow.labelWidth(),
                tr("screen.tacznpcfire.vehicle_ai.movement.combat"), -1511688);
        SuperbVehicleAiEditorLayout.RowBounds yawRow = SuperbVehicleAiEditorLayout.aiIdentityRow(
                x, sectionY, bodyWidth, 3);
        drawBoundedText(graphics, yawRow.labelX(), yawRow.labelY(), yawRow.labelWidth(),
                tr("screen.tacznpcfire.vehicle_ai.movement.vehicle_yaw"), -1511688);
        drawInputFrame(graphics, this.vehicleYawBox, yawRow.controlX(), yawRow.controlY(), yawRow.controlWidth());

        if ("OFF".equals(this.mode)) {
            drawBoundedText(graphics, x + 12, sectionY + 134 + 8,
                    bodyWidth - 24, tr("screen.tacznpcfire.vehicle_ai.mode_off_hint"), -3547393);
            return;
        }

        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(
                x, sectionY, width, sectionHeight);
        List<AiSection> sections = visibleAiSections();
        this.aiScroll = Math.max(0, Math.min(this.aiScroll, aiMaxScroll(viewport, sections)));
        for (AiSection aiSection : sections) {
            SuperbVehicleAiEditorLayout.Bounds section = SuperbVehicleAiEditorLayout.aiSection(
                    viewport, aiSection.offset(), aiSection.height(), this.aiScroll);
            drawClippedAiSection(graphics, section, viewport, aiPageLabel(aiSection.page()));
            if (aiSection.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                renderAiMovementSection(graphics, section, viewport, mouseX, mouseY);
            }
            SuperbVehicleAiEditorLayout.Bounds fieldsSection = aiFieldsSection(aiSection, section);
            if (aiSection.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                drawAiSubsectionTitle(graphics, fieldsSection, viewport,
                        tr("screen.tacznpcfire.vehicle_ai.movement.policy"));
            }
            for (int index = 0; index < aiSection.fields().size(); index++) {
                SuperbVehicleAiModeProfile.Field field = aiSection.fields().get(index);
                int controlWidth = field.kind == SuperbVehicleAiModeProfile.Kind.TOGGLE ? 40 : 86;
                SuperbVehicleAiEditorLayout.RowBounds row = aiFieldRow(fieldsSection, index, field, controlWidth);
                if (inside(row.controlBounds(), viewport)) {
                    drawBoundedLabel(graphics, row, field.suffix);
                    if (field.kind != SuperbVehicleAiModeProfile.Kind.TOGGLE) {
                        class_342 box = this.numericBoxes.get(field);
                        drawInputFrame(graphics, box, row.controlX(), row.controlY(), row.controlWidth());
                    }
                }
            }
        }
        int maxScroll = aiMaxScroll(viewport, sections);
        if (maxScroll > 0) {
            SuperbVehicleAiEditorLayout.Bounds track = SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport);
            // The content height is taken as maxScroll + viewport height, so the thumb reaches the
            // bottom exactly when the last section's top is at the viewport top.
            drawScrollBar(graphics, track.x(), track.y(), track.width(), track.height(), this.aiScroll, maxScroll + viewport.height(), viewport.height());
        }
    }

    /**
     * Each text line is drawn only when all 9 units of it fit inside the viewport. The route panel
     * is drawn only when the route editor was built in this pass.
     */
    private void renderAiMovementSection(class_332 graphics, SuperbVehicleAiEditorLayout.Bounds section,
            SuperbVehicleAiEditorLayout.Bounds viewport, int mouseX, int mouseY) {
        int homeTitleY = section.y() + 24 + 5;
        if (homeTitleY >= viewport.y() && homeTitleY + 9 <= viewport.bottom()) {
            drawBoundedText(graphics, section.x() + 10, homeTitleY, section.width() - 190,
                    tr("screen.tacznpcfire.vehicle_ai.home.title"), -3547393);
        }
        int homeValueY = homeTitleY + 18;
        if (homeValueY >= viewport.y() && homeValueY + 9 <= viewport.bottom()) {
            String homeText = this.useCurrentVehicleAsHome
                    ? tr("screen.tacznpcfire.vehicle_ai.home.pending_current")
                    : this.homeDefined
                            ? tr("screen.tacznpcfire.vehicle_ai.home.position",
                                    PatrolRouteEditorModel.displayCoordinate(this.homeX),
                                    PatrolRouteEditorModel.displayCoordinate(this.homeY),
                                    PatrolRouteEditorModel.displayCoordinate(this.homeZ),
                                    this.homeDimension)
                            : tr("screen.tacznpcfire.vehicle_ai.home.unset");
            drawBoundedText(graphics, section.x() + 10, homeValueY, section.width() - 190, homeText, -1511688);
        }
        if (!SuperbVehicleAiModeProfile.showsRouteEditor(this.mode)) {
            return;
        }
        int routeTitleY = section.y() + 24
                + MOVEMENT_HOME_BODY_HEIGHT + 6;
        if (routeTitleY >= viewport.y() && routeTitleY + 9 <= viewport.bottom()) {
            drawBoundedText(graphics, section.x() + 10, routeTitleY, section.width() - 20,
                    tr("screen.tacznpcfire.vehicle_ai.route.title"), -3547393);
        }
        if (this.routeEditorLayout == null) {
            return;
        }
        // Example: one point reads as incomplete in the warning colour, and three points show a
        // count of 3.
        String routeStatus = this.routeEditorStatus.isBlank()
                ? this.routeEditor.size() == 1
                        ? tr("screen.tacznpcfire.vehicle_ai.route.incomplete")
                        : tr("screen.tacznpcfire.vehicle_ai.route.count", this.routeEditor.size())
                : this.routeEditorStatus;
        int routeStatusColor = this.routeEditorStatus.isBlank()
                ? this.routeEditor.size() == 1 ? -14482 : -3547393
                : this.routeEditorStatusColor;
        PatrolRouteEditorUi.render(graphics, this.field_22793, this.routeEditorLayout, this.routeEditor,
                this.routeXBox, this.routeYBox, this.routeZBox,
                new PatrolRouteEditorUi.Labels(
                        tr("screen.tacznpcfire.route_points.x"),
                        tr("screen.tacznpcfire.route_points.y"),
                        tr("screen.tacznpcfire.route_points.z"),
                        tr("screen.tacznpcfire.route_points.add"),
                        tr("screen.tacznpcfire.route_points.update"),
                        tr("screen.tacznpcfire.route_points.delete_selected")),
                "", routeStatus, routeStatusColor, mouseX, mouseY, true);
    }

    private void drawAiSubsectionTitle(class_332 graphics, SuperbVehicleAiEditorLayout.Bounds section,
            SuperbVehicleAiEditorLayout.Bounds viewport, String title) {
        int titleY = section.y() + 6;
        if (titleY >= viewport.y() && titleY + 9 <= viewport.bottom()) {
            drawBoundedText(graphics, section.x() + 10, titleY, section.width() - 20, title, -3547393);
        }
    }

    /**
     * Draws the policy captions and then either the empty state or the weapon list with the
     * selected weapon's details. Each row shows its name, role and a state string: on or off, the
     * preference when enabled, and the ammo mode of that weapon's draft.
     */
    private void renderWeapons(class_332 graphics, int x, int top, int width, int mouseX, int mouseY) {
        int sectionY = top + 56 + 24;
        drawBoundedText(graphics, x + 8, sectionY + 7, 126,
                tr("screen.tacznpcfire.vehicle_ai.weapon_use_policy"), -1511688);
        drawBoundedText(graphics, x + 318, sectionY + 7, 174,
                tr("screen.tacznpcfire.vehicle_ai.weapons_per_attack"),
                this.weaponUseMode == SuperbVehicleWeaponUseMode.COUNT ? -1511688 : -3547393);
        drawInputFrame(graphics, this.weaponsPerAttackBox, x + 500, sectionY + 2, 68);
        drawBoundedText(graphics, x + 584, sectionY + 7, 96,
                tr("screen.tacznpcfire.vehicle_ai.ammo.scope"), -1511688);
        List<SuperbVehicleWeaponOption> options = this.editorContext.weaponOptions();
        if (options.isEmpty()) {
            SuperbVehicleAiEditorLayout.Bounds emptyState = SuperbVehicleAiEditorLayout.weaponEmptyState(
                    SuperbVehicleAiEditorLayout.weaponArea(x, sectionY, width));
            VehicleEditorSection.drawInset(graphics, this.field_22793, emptyState.x(), emptyState.y(),
                    emptyState.width(), emptyState.height(), tr("screen.tacznpcfire.vehicle_ai.section_weapon_rules"));
            drawBoundedText(graphics, emptyState.x() + 10, emptyState.y() + 28, emptyState.width() - 20,
                    tr("screen.tacznpcfire.vehicle_ai.weapon_rules_empty"), -3547393);
            return;
        }
        ensureSelectedWeapon();
        SuperbVehicleAiEditorLayout.Bounds area = SuperbVehicleAiEditorLayout.weaponRulesArea(x, sectionY, width);
        SuperbVehicleAiEditorLayout.Bounds list = SuperbVehicleAiEditorLayout.weaponList(area);
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.weaponListViewport(list);
        int visibleRows = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
        this.weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(
                this.weaponRuleScroll, options.size(), visibleRows);
        VehicleEditorSection.drawInset(graphics, this.field_22793, list.x(), list.y(), list.width(), list.height(),
                tr("screen.tacznpcfire.vehicle_ai.weapon_list"));
        int end = Math.min(options.size(), this.weaponRuleScroll + visibleRows);
        for (int index = this.weaponRuleScroll; index < end; index++) {
            SuperbVehicleWeaponOption option = options.get(index);
            WeaponRuleDraft rule = this.weaponRules.get(option.key());
            if (rule == null) {
                continue;
            }
            int visibleIndex = index - this.weaponRuleScroll;
            SuperbVehicleAiEditorLayout.Bounds row = SuperbVehicleAiEditorLayout.weaponListRow(
                    viewport, visibleIndex);
            boolean selected = option.key().equals(this.selectedWeaponKey);
            boolean hovered = contains(row.x(), row.y(), row.width(), row.height(), mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, row.x(), row.y(), row.width(),
                    row.height(), selected, hovered);
            String state = onOff(rule.enabled) + (rule.enabled ? " " + rule.preferenceWeight : "")
                    + " · " + ammoModeLabel(ammoPolicyForWeapon(option.key()));
            int stateWidth = this.field_22793.method_1727(state);
            int nameColor = rule.enabled ? -1511688 : -3547393;
            this.weaponCaption.draw(graphics, this.field_22793, weaponDisplayName(option),
                    row.x() + 6, row.y() + 2, row.width() - 12, mouseX, mouseY, nameColor);
            this.weaponCaption.draw(graphics, this.field_22793, weaponRoleLabel(option),
                    row.x() + 6, row.y() + 12, row.width() - stateWidth - 18,
                    mouseX, mouseY, -3547393);
            graphics.method_51433(this.field_22793, state, row.right() - stateWidth - 6, row.y() + 12,
                    rule.enabled ? -5767312 : -3547393, false);
        }
        if (options.size() > visibleRows) {
            SuperbVehicleAiEditorLayout.Bounds track = SuperbVehicleAiEditorLayout.weaponListScrollbar(viewport);
            SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                    track, this.weaponRuleScroll, options.size(), visibleRows);
            TaczNpcFireUiTheme.drawScrollbar(graphics, track.x(), track.y(), track.width(),
                    track.height(), thumb.y(), thumb.height(), this.weaponScrollbarGrab >= 0);
        }
        SuperbVehicleWeaponOption option = selectedWeaponOption();
        if (option == null) {
            return;
        }
        WeaponRuleDraft rule = this.weaponRules.get(option.key());
        if (rule == null) {
            return;
        }
        SuperbVehicleAiEditorLayout.Bounds detail = SuperbVehicleAiEditorLayout.weaponDetail(area);
        String header = weaponHeader(option);
        // A header that fits is drawn as a normal section title. A longer header goes through
        // weaponCaption with a divider drawn separately.
        if (this.field_22793.method_1727(header) <= detail.width() - 20) {
            VehicleEditorSection.draw(graphics, this.field_22793, detail.x(), detail.y(), detail.width(),
                    detail.height(), header);
        } else {
            TaczNpcFireUiTheme.drawInsetFrame(graphics, detail.x(), detail.y(), detail.width(),
                    detail.height());
            this.weaponCaption.draw(graphics, this.field_22793, header, detail.x() + 10, detail.y() + 6,
                    detail.width() - 20, mouseX, mouseY, -5767312);
            VehicleEditorSection.drawDivider(graphics, detail.x(), detail.y(), detail.width());
        }
        SuperbVehicleAiEditorLayout.RowBounds useField = SuperbVehicleAiEditorLayout.weaponUseField(detail);
        drawWeaponRuleDetailLabel(graphics, useField.labelX(), useField.labelY(), useField.labelWidth(), "use",
                rule.enabled ? -1511688 : -3547393);
        SuperbVehicleAiEditorLayout.RowBounds preferenceField = SuperbVehicleAiEditorLayout.weaponPreferenceField(detail);
        drawWeaponRuleDetailLabel(graphics, preferenceField.labelX(), preferenceField.labelY(),
                preferenceField.labelWidth(), "preference", -3547393);
        drawInputFrame(graphics, this.weaponPreferenceBox, preferenceField.controlX(), preferenceField.controlY(),
                preferenceField.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds accuracyField = SuperbVehicleAiEditorLayout.weaponAccuracyField(detail);
        drawWeaponRuleDetailLabel(graphics, accuracyField.labelX(), accuracyField.labelY(),
                accuracyField.labelWidth(), "accuracy", -3547393);
        drawInputFrame(graphics, this.weaponAccuracyBox, accuracyField.controlX(), accuracyField.controlY(),
                accuracyField.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds crewField = SuperbVehicleAiEditorLayout.weaponCrewRequirementField(detail);
        drawWeaponRuleDetailLabel(graphics, crewField.labelX(), crewField.labelY(), crewField.labelWidth(),
                "crew_requirement", option.seatIndex() >= 0 ? -3547393 : -14482);
        SuperbVehicleAiEditorLayout.RowBounds pauseField = SuperbVehicleAiEditorLayout.weaponFirePauseField(detail);
        drawWeaponRuleDetailLabel(graphics, pauseField.labelX(), pauseField.labelY(),
                pauseField.labelWidth(), "pause_movement_before_fire", -3547393);
        SuperbVehicleAiEditorLayout.RowBounds waitField = SuperbVehicleAiEditorLayout.weaponFireWaitField(detail);
        drawWeaponRuleDetailLabel(graphics, waitField.labelX(), waitField.labelY(),
                waitField.labelWidth(), "fire_wait_ticks", -3547393);
        drawInputFrame(graphics, this.weaponFireWaitTicksBox, waitField.controlX(), waitField.controlY(),
                waitField.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds cue = SuperbVehicleAiEditorLayout.weaponCueField(detail);
        drawWeaponLabel(graphics, cue.labelX(), cue.labelY(), cue.labelWidth(),
                tr("dwe.gimmick.cue"), -3547393);
        drawBoundedText(graphics, detail.x() + 10, SuperbVehicleAiEditorLayout.weaponRangeDisplayY(detail),
                detail.width() - 20, tr("screen.tacznpcfire.vehicle_ai.weapon_rule.range_display",
                        number(option.minimumRange()),
                        number(option.maximumRange())) + "  ·  " + tr(option.entityProjectile()
                                ? "screen.tacznpcfire.vehicle_ai.weapon_rule.projectile.entity"
                                : "screen.tacznpcfire.vehicle_ai.weapon_rule.projectile.hitscan"),
                -3547393);
        drawBoundedText(graphics, detail.x() + 10, SuperbVehicleAiEditorLayout.weaponAmmoTitleY(detail),
                detail.width() - 20, tr("screen.tacznpcfire.vehicle_ai.ammo.section"),
                -5767312);
        SuperbVehicleAiEditorLayout.RowBounds ammoModeField = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 0);
        drawWeaponLabel(graphics, ammoModeField.labelX(), ammoModeField.labelY(),
                ammoModeField.labelWidth(), tr("screen.tacznpcfire.vehicle_ai.ammo.mode"), -1511688);
        SuperbVehicleAiEditorLayout.RowBounds magazineField = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 1);
        drawWeaponLabel(graphics, magazineField.labelX(), magazineField.labelY(),
                magazineField.labelWidth(), tr("screen.tacznpcfire.vehicle_ai.ammo.magazine"), -1511688);
        drawInputFrame(graphics, this.ammoMagazineBox, magazineField.controlX(), magazineField.controlY(),
                magazineField.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds reserveField = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 2);
        drawWeaponLabel(graphics, reserveField.labelX(), reserveField.labelY(),
                reserveField.labelWidth(), tr("screen.tacznpcfire.vehicle_ai.ammo.reserve"), -1511688);
        drawInputFrame(graphics, this.ammoReserveBox, reserveField.controlX(), reserveField.controlY(),
                reserveField.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds reloadField = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 3);
        drawWeaponLabel(graphics, reloadField.labelX(), reloadField.labelY(),
                reloadField.labelWidth(), tr("screen.tacznpcfire.vehicle_ai.ammo.reload_seconds"), -1511688);
        drawInputFrame(graphics, this.ammoReloadSecondsBox, reloadField.controlX(), reloadField.controlY(),
                reloadField.controlWidth());
    }

    /**
     * Draws only the part of a section inside the viewport. The fill and side borders cover the
     * visible span; the top and bottom borders, the title and the divider appear only when they
     * fall inside. Example: a section from y 150 to 300 in a viewport from 200 to 400 draws 200 to
     * 300 with no top border and no title.
     */
    private void drawClippedAiSection(class_332 graphics, SuperbVehicleAiEditorLayout.Bounds section,
                                      SuperbVehicleAiEditorLayout.Bounds viewport, String title) {
        int visibleTop = Math.max(section.y(), viewport.y());
        int visibleBottom = Math.min(section.bottom(), viewport.bottom());
        if (visibleTop >= visibleBottom) return;
        graphics.method_25294(section.x(), visibleTop, section.right(), visibleBottom,
                -1256644825);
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
     * Trims the text to the width; null text becomes blank and widths below 1 count as 1.
     */
    private void drawBoundedText(class_332 graphics, int x, int y, int width, String value, int color) {
        graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793,
                value == null ? "" : value, Math.max(1, width)), x, y, color, false);
    }

    private void drawInputFrame(class_332 graphics, class_342 box, int x, int y, int width) {
        drawInputFrame(graphics, box, x, y, width, true);
    }

    /**
     * Frames are 18 units tall. A null box draws as unfocused.
     */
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
     * Opening a picker closes the tag flyout, so the two never stack.
     */
    private void openPicker(Picker value) {
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        picker = value == null ? Picker.NONE : value;
        pickerScroll = 0;
    }

    private void closePicker() { picker = Picker.NONE; pickerScroll = 0; refreshSelectionButtons(); }

    /**
     * Builds the rows for the open picker, where a colour of -1 means no swatch. The faction list
     * starts with a none row, selected when the id is blank. The mod picker has two special keys:
     * __all__, selected when no mods are chosen and none-mode is off, and __none__.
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
            result.add(new PickerOption("", tr("screen.tacznpcfire.vehicle_ai.faction_none"), -1,
                    selectedFactionId.isBlank()));
            for (FactionOption option : editorContext.factionOptions()) {
                boolean selected = option.id().equals(selectedFactionId) || option.name().equalsIgnoreCase(selectedFactionId);
                result.add(new PickerOption(option.id(), option.name() + "  [#" + option.id() + "]", option.color(), selected));
            }
        } else if (picker == Picker.TARGET_TYPE) {
            for (CombatTargetSelectorModel.TypeFilter type : CombatTargetSelectorModel.TypeFilter.values())
                result.add(new PickerOption(type.name(), tr("screen.tacznpcfire.vehicle_ai.targets.type."
                        + type.name().toLowerCase(Locale.ROOT)), -1, type == targetSelector.typeFilter()));
        } else if (picker == Picker.TARGET_MOD) {
            result.add(new PickerOption("__all__", tr("screen.tacznpcfire.vehicle_ai.targets.mods_all"),
                    -1, !targetSelector.noMods() && targetSelector.selectedMods().isEmpty()));
            result.add(new PickerOption("__none__", tr("screen.tacznpcfire.vehicle_ai.targets.mods_none"),
                    -1, targetSelector.noMods()));
            for (String modId : targetSelector.modIds())
                result.add(new PickerOption(modId, modId, -1, targetSelector.selectedMods().contains(modId)));
        }
        return result;
    }

    /**
     * Draws the picker at a depth of 1100 with a dimming fill, since pickerLayout never marks it
     * anchored. The thumb is at least 12 units tall. Example: 20 options in 9 rows give a 198-unit
     * list, a thumb of 198 * 9 / 20 = 89, travel of 109, and at scroll 11 of 11 the thumb sits at
     * the bottom.
     */
    private void renderPicker(class_332 graphics, int mouseX, int mouseY) {
        if (picker == Picker.NONE) return;
        List<PickerOption> options = pickerOptions();
        PickerLayout layout = pickerLayout(options.size());
        int rows = layout.rows();
        int maxScroll = Math.max(0, options.size() - rows);
        pickerScroll = Math.max(0, Math.min(pickerScroll, maxScroll));
        int x = layout.outer().x(), y = layout.outer().y(), width = layout.outer().width(), height = layout.outer().height();
        int listX = layout.list().x(), listY = layout.list().y(), listWidth = layout.list().width();
        boolean overflow = options.size() > rows;
        int rowWidth = listWidth - (overflow ? 15 : 0);
        graphics.method_51448().method_22903();
        // Lift the popup above the rest of the editor
        graphics.method_51448().method_22904(0.0, 0.0, 1100.0);
        if (!layout.anchored()) graphics.method_25294(0, 0, editorWidth(), editorHeight(), -2013265920);
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, width, height);
        TaczNpcFireUiTheme.drawFrame(graphics, x, y, width, height);
        if (!layout.anchored()) graphics.method_51433(this.field_22793, tr(pickerTitleKey()), x + 8, y + 8, -5767312, false);
        TaczNpcFireUiTheme.drawInsetFrame(graphics, listX, listY, listWidth, rows * PICKER_ROW_HEIGHT);
        for (int row = 0; row < rows; row++) {
            int index = pickerScroll + row;
            if (index >= options.size()) break;
            PickerOption option = options.get(index);
            int rowY = listY + row * PICKER_ROW_HEIGHT;
            boolean hovered = option.enabled() && contains(listX, rowY, rowWidth, 21, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, listX, rowY, rowWidth, PICKER_ROW_HEIGHT,
                    option.selected(), hovered);
            int textX = listX + 5;
            if (option.color() >= 0) {
                // The faction colour is drawn as a 10-unit opaque swatch by forcing the alpha
                // byte.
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
            int listHeight = rows * PICKER_ROW_HEIGHT;
            int trackX = listX + listWidth - 13;
            int thumbHeight = Math.max(12, listHeight * rows / options.size());
            int travel = Math.max(0, listHeight - thumbHeight);
            int thumbY = listY + (maxScroll == 0 ? 0 : travel * pickerScroll / maxScroll);
            TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, listY, 13, listHeight, thumbY, thumbHeight, false);
        }
        graphics.method_51448().method_22909();
    }

    /**
     * A click outside the popup closes it. Clicks inside are consumed even when they hit no row,
     * and only the left button picks a row. Example: a click 50 units below the list top gives row
     * 50 / 22 = 2, plus the scroll.
     */
    private boolean handlePickerClick(double mouseX, double mouseY, int button) {
        List<PickerOption> options = pickerOptions();
        PickerLayout layout = pickerLayout(options.size());
        int rows = layout.rows();
        if (!contains(layout.outer().x(), layout.outer().y(), layout.outer().width(), layout.outer().height(), mouseX, mouseY)) { closePicker(); return true; }
        int listX = layout.list().x(), listY = layout.list().y(), listWidth = layout.list().width(), listHeight = rows * PICKER_ROW_HEIGHT;
        if (button == 0 && contains(listX, listY, listWidth, listHeight, mouseX, mouseY)) {
            int row = ((int) mouseY - listY) / PICKER_ROW_HEIGHT;
            int index = pickerScroll + row;
            if (index >= 0 && index < options.size()) {
                PickerOption option = options.get(index);
                if (option.enabled()) applyPickerOption(option);
            }
        }
        return true;
    }

    /**
     * Mode changes sync the boxes and rebuild, because the mode decides which AI fields exist.
     * Combat mode only relabels, and faction only closes the picker. The type filter resets the
     * scroll and rebuilds. The mod picker stays open for several toggles.
     */
    private void applyPickerOption(PickerOption option) {
        if (picker == Picker.CREW_DESTRUCTION) {
            gimmicks.crewDestruction = option.key(); closePicker(); rebuildForConditionalFields();
        } else if (picker == Picker.IDLE_MODE) {
            syncNumericValues(); mode = normalizeMode(option.key());
            enabled = !"OFF".equals(mode); closePicker(); rebuildForConditionalFields();
        } else if (picker == Picker.COMBAT_MODE) {
            combatMode = normalizeCombatMode(option.key());
            closePicker(); refreshStateButtons();
        } else if (picker == Picker.FACTION) {
            selectedFactionId = option.key(); closePicker();
        } else if (picker == Picker.TARGET_TYPE) {
            // An unknown type key falls back to the ALL filter.
            try { targetSelector.typeFilter(CombatTargetSelectorModel.TypeFilter.valueOf(option.key())); }
            catch (IllegalArgumentException ignored) { targetSelector.typeFilter(CombatTargetSelectorModel.TypeFilter.ALL); }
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
     * Returns true whenever a picker is open, so the wheel never reaches the content behind it.
     * Each notch moves one row; a positive delta moves towards the top.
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

    /**
     * Rows are capped at 9 and never fewer than 1, even with no options. Example: 3 options give 3
     * rows and a height of 36 + 66 = 102 units.
     */
    private PickerLayout pickerLayout(int optionCount) {
        int rows = Math.max(1, Math.min(PICKER_VISIBLE_ROWS, Math.max(1, optionCount)));
        SuperbVehicleAiEditorLayout.Bounds outer = new SuperbVehicleAiEditorLayout.Bounds(
                pickerX(), pickerY(), PICKER_WIDTH, pickerHeight(rows));

        SuperbVehicleAiEditorLayout.Bounds list = new SuperbVehicleAiEditorLayout.Bounds(
                outer.x() + 8, outer.y() + 28, PICKER_WIDTH - 16, rows * PICKER_ROW_HEIGHT);
        return new PickerLayout(outer, list, rows, false);
    }

    private static int pickerHeight(int rows) { return 36 + rows * PICKER_ROW_HEIGHT; }

    /**
     * Left and top edges count as inside, right and bottom edges as outside, so x + width belongs
     * to the next cell.
     */
    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) { return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height; }

    /**
     * True only when inner lies fully within outer; a null on either side gives false, so a piece
     * whose bounds are missing is never built.
     */
    private static boolean inside(SuperbVehicleAiEditorLayout.Bounds inner,
                                  SuperbVehicleAiEditorLayout.Bounds outer) {
        return inner != null && outer != null
                && inner.x() >= outer.x() && inner.y() >= outer.y()
                && inner.right() <= outer.right() && inner.bottom() <= outer.bottom();
    }

    private String pickerTitleKey() { return switch (picker) { case CREW_DESTRUCTION -> "dwe.crew.destruction"; case IDLE_MODE -> "screen.tacznpcfire.vehicle_ai.pick_idle_mode"; case COMBAT_MODE -> "screen.tacznpcfire.vehicle_ai.pick_combat_mode"; case FACTION -> "screen.tacznpcfire.vehicle_ai.pick_faction"; case TARGET_TYPE -> "screen.tacznpcfire.vehicle_ai.targets.pick_type"; case TARGET_MOD -> "screen.tacznpcfire.vehicle_ai.targets.pick_mod"; default -> "screen.tacznpcfire.vehicle_ai.title"; }; }

    /**
     * Relabels every state button and sets the preference box's active state, all without a
     * rebuild. Null buttons are skipped.
     */
    private void refreshStateButtons() {
        setButtonLabel(enabledButton, enabledLabel()); setButtonLabel(modeButton, modeLabel());
        setButtonLabel(combatModeButton, combatModeLabel());
        setButtonLabel(weaponUseModeButton, weaponUseModeLabel());
        WeaponRuleDraft selectedRule = weaponRules.get(selectedWeaponKey);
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
     * An id or a case-insensitive name matches an option. A non-blank id that matches nothing
     * shows a missing label instead of the raw id.
     */
    private String factionLabel() {
        if (selectedFactionId == null || selectedFactionId.isBlank()) return tr("screen.tacznpcfire.vehicle_ai.faction_none");
        for (FactionOption option : editorContext.factionOptions()) {
            if (option.id().equals(selectedFactionId) || option.name().equalsIgnoreCase(selectedFactionId))
                return option.name() + "  [#" + option.id() + "]";
        }
        return tr("screen.tacznpcfire.vehicle_ai.faction_missing");
    }

    /**
     * Counts enabled rules against all rules, for example 3 of 5.
     */
    private String weaponRulesSummary() {
        if (weaponRules.isEmpty()) return tr("screen.tacznpcfire.vehicle_ai.weapon_rules_empty");
        int enabledCount = 0;
        for (WeaponRuleDraft rule : weaponRules.values()) if (rule.enabled) enabledCount++;
        return tr("screen.tacznpcfire.vehicle_ai.weapon_preferences_summary", enabledCount, weaponRules.size());
    }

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
     * Ignored while locked or while another save is pending. The sent policy and movement are
     * stored with the request id, so the reply can be matched and compared with the draft as it is
     * when the reply arrives.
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
     * Finishing an id yields the pending save only if it is still the outstanding one, so a late
     * expiry for a request that was already answered changes nothing.
     */
    void expireSave(long id) {
        if (saveTracker.finish(id).isPresent()) {
            queuedClone = "";
            saveStatus = tr("dwe.save.timeout");
        }
    }

    /**
     * Ignores replies for another vehicle or for an id the tracker no longer holds. A null
     * snapshot is a failure and cancels any queued clone. On success the context, runtime status,
     * policy baseline and saved movement are replaced, but the draft is overwritten from the
     * server copy only if it was not edited since submitting, so edits made during the round trip
     * survive.
     */
    void receiveSaveResult(
            int vehicleId,
            long requestId,
            SuperbVehicleAiConfigSnapshot snapshot) {
        if (vehicleId != entityId) {
            return;
        }
        Optional<SubmittedSave> submitted = saveTracker.finish(requestId);
        if (submitted.isEmpty()) {
            return;
        }
        if (snapshot == null) {
            saveStatus = tr("dwe.save.failed");
            queuedClone = "";
            return;
        }
        // The draft is compared before editorContext is replaced, because currentPolicy builds its
        // weapon lists from the context's weapon options.
        boolean unchangedDraft = currentPolicy().equals(submitted.get().policy())
                && currentMovement().equals(submitted.get().movement());
        editorContext = snapshot.editorContext();
        runtimeStatus = snapshot.runtimeStatus();
        viewModel.acceptSaved(snapshot.policy());
        savedMovement = normalizeMovementYaw(snapshot.movement());
        if (unchangedDraft) {
            applyVehicleProfile(new SuperbVehicleAiProfileSnapshot(snapshot.policy(), savedMovement));
        }
        saveStatus = tr("dwe.save.confirmed");
        // A confirmed save also dismisses the close dialog.
        closeConfirmOpen = false;
        if (!queuedClone.isBlank()) {
            TaczNpcFireNetwork.saveEntityClone(entityId, queuedClone);
            queuedClone = "";
        }
    }

    /**
     * Builds the gimmick panel through an anonymous host that turns the panel's requests into this
     * screen's buttons, number boxes, help regions, translations and category jumps. The panel
     * receives the gimmick draft, the selected weapon's key and name, the burst-fire toggle and
     * the crew snapshot.
     */
    private void addGimmickWidgets(int x, int top, int width) {
        ensureSelectedWeapon();
        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        gimmickPanel.build(new VehicleGimmickPanel.Host() {
            @Override
            public void button(int bx, int by, int bw, String label, boolean active, Runnable action) {
                class_4185 button = addButton(bx, by, bw, 18, label, ignored -> action.run());
                button.field_22763 = active;
            }

            @Override
            public void number(int bx, int by, String label, double value, boolean active, DoubleConsumer update) {
                // Gimmick number boxes are 68 units wide with the decimal filter. The responder
                // forwards only finite parsed values, so a blank box or a lone point leaves the
                // draft unchanged.
                class_342 box = addTextBoxWithLabel(bx, by, 68, SuperbVehicleAiConfigScreen.number(value), 6, label);
                setNumericFilter(box, false);
                setBoxActive(box, active);
                setBoxResponder(box, raw -> {
                    try {
                        double v = Double.parseDouble(raw);
                        if (Double.isFinite(v)) {
                            update.accept(v);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                });
                gimmickNumbers.add(new GimmickNumber(box, bx, by));
            }

            @Override
            public void help(int bx, int by, int bw, String title, String body) {
                helpController.addRegion(bx, by, bw, 18, () -> tr(title), () -> tr(body), true);
            }

            @Override
            public String format(String key, Object... arguments) {
                return tr(key, arguments);
            }

            @Override
            public String mode() {
                return mode;
            }

            @Override
            public String combatMode() {
                return combatMode;
            }

            @Override
            public void rebuild() {
                rebuildForConditionalFields();
            }

            @Override
            public void weapons() {
                switchCategory(Category.WEAPONS);
            }

            // Opens the AI tab and scrolls to the fire page section.
            @Override
            public void ai() {
                switchCategory(Category.AI);
                jumpToAiSection(SuperbVehicleAiModeProfile.Page.FIRE);
            }

            @Override
            public void crew() {
                switchCategory(Category.CREW);
            }

            @Override
            public void refreshCrew() {
                // No new request is started while one is already in flight.
                if (!crewLoading) {
                    requestCrewSnapshot();
                }
            }
        }, gimmicks, editorContext, selectedWeaponKey,
                selected == null ? tr("dwe.gimmick.no_weapon") : weaponDisplayName(selected),
                toggle(SuperbVehicleAiModeProfile.Field.BURST_FIRE), crewSnapshot,
                x, top + 56 + 28, width, SuperbVehicleAiConfigScreen::tr);
    }

    /**
     * Syncs the draft, closes the picker and the other overlays, asks the server for the clone
     * library, and rebuilds so the name box exists before it is focused.
     */
    private void openCloneSaveAs() {
        syncNumericValues();
        syncWeaponRuleValues();
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
        cloneSaveAsOpen = true;
        cloneSaveOverwriteArmed = false;
        cloneSaveScroll = 0;
        TaczNpcFireNetwork.requestEntityCloneLibrary();
        method_37067();
        method_25426();
        focusCloneSaveNameBox();
    }

    private void closeCloneSaveAs() {
        // The typed name is kept, so reopening the flyout shows it again.
        cloneSaveName = value(cloneSaveNameBox, cloneSaveName);
        cloneSaveAsOpen = false;
        cloneSaveOverwriteArmed = false;
        method_37067();
        method_25426();
    }

    public boolean isCloneSaveAsOpen() {
        return cloneSaveAsOpen;
    }

    /**
     * Keeps only vehicle clones, and a blank root keeps the previous path. The widgets are rebuilt
     * only while the flyout is open.
     */
    public void receiveEntityCloneLibrary(List<EntityCloneSummary> entries, String displayRoot) {
        vehicleCloneNames.clear();
        vehicleCloneNames.addAll(TaczNpcFireSaveAsFlyout.cloneNames(entries, EntityCloneKind.VEHICLE));
        cloneLibraryRoot = displayRoot == null || displayRoot.isBlank()
                ? cloneLibraryRoot
                : displayRoot + "/vehicle";
        cloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(
                cloneSaveScroll, vehicleCloneNames.size());
        if (cloneSaveAsOpen) {
            method_37067();
            method_25426();
            focusCloneSaveNameBox();
        }
    }

    private void focusCloneSaveNameBox() {
        if (cloneSaveNameBox == null) {
            return;
        }
        setBoxFocused(cloneSaveNameBox, true);
        TaczNpcFireScreenInput.focus(this, cloneSaveNameBox);
    }

    /**
     * Cleans the name and asks for confirmation once if it already exists. It then queues the
     * clone and starts a save; the clone itself is requested only after receiveSaveResult
     * confirms. Nothing is queued while locked or while a save is pending, but the cleaned name is
     * still written back to the box.
     */
    private void saveEntityCloneAs() {
        String raw = value(cloneSaveNameBox, cloneSaveName);
        if (raw.isBlank()) {
            return;
        }
        String target = EntityCloneStorage.cleanName(raw);
        if (vehicleCloneNames.contains(target) && !cloneSaveOverwriteArmed) {
            cloneSaveOverwriteArmed = true;
            cloneStatus = tr("screen.tacznpcfire.entity_clone.overwrite_confirm");
            cloneStatusColor = 0xFFFFC76E;
            return;
        }
        cloneSaveName = target;
        setBoxValue(cloneSaveNameBox, target);
        if (saveTracker.pending() || aiLock.locked()) {
            return;
        }
        queuedClone = target;
        save();
    }

    /**
     * Requesting the mode that is already open closes it. Opening either mode first syncs the
     * draft, closes the other overlays, and asks the server for the profile list.
     */
    private void openVehicleProfileFlyout(VehicleProfileFlyoutMode requestedMode) {
        VehicleProfileFlyoutMode mode = requestedMode == null
                ? VehicleProfileFlyoutMode.NONE : requestedMode;
        syncNumericValues();
        syncWeaponRuleValues();
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        cloneSaveAsOpen = false;
        vehicleProfileFlyoutMode = vehicleProfileFlyoutMode == mode
                ? VehicleProfileFlyoutMode.NONE : mode;
        vehicleProfileOverwriteArmed = false;
        vehicleProfileScrollbarDragging = false;
        vehicleProfileScrollbarGrabOffset = 0;
        vehicleProfileScroll = 0;
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            VehicleNetwork.requestVehicleAiProfiles();
        }
        method_37067();
        method_25426();
        focusVehicleProfileBox();
    }

    /**
     * Copies the box text into the field that matches the current mode before closing.
     */
    private void closeVehicleProfileFlyout() {
        if (vehicleProfileBox != null) {
            if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
                vehicleProfileName = value(vehicleProfileBox, vehicleProfileName);
            } else {
                vehicleProfileSearch = value(vehicleProfileBox, vehicleProfileSearch);
            }
        }
        vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
        vehicleProfileOverwriteArmed = false;
        vehicleProfileScrollbarDragging = false;
        vehicleProfileScrollbarGrabOffset = 0;
        method_37067();
        method_25426();
    }

    private void focusVehicleProfileBox() {
        if (vehicleProfileBox == null) {
            return;
        }
        setBoxFocused(vehicleProfileBox, true);
        TaczNpcFireScreenInput.focus(this, vehicleProfileBox);
    }

    private List<String> filteredVehicleProfileNames() {
        return TaczNpcFireLoadFlyout.filter(vehicleProfileNames, vehicleProfileSearch);
    }

    /**
     * Uses the same two-step overwrite as clones. The profile is encoded as JSON and sent under
     * the cleaned name, and the result arrives in receiveVehicleAiProfileSaveResult.
     */
    private void saveVehicleProfileAs() {
        String raw = value(vehicleProfileBox, vehicleProfileName);
        if (raw.isBlank()) {
            return;
        }
        String target = SuperbVehicleAiProfileStorage.cleanProfileName(raw);
        if (vehicleProfileNames.contains(target) && !vehicleProfileOverwriteArmed) {
            vehicleProfileOverwriteArmed = true;
            vehicleProfileStatus = tr("screen.tacznpcfire.save_as.overwrite_confirm");
            vehicleProfileStatusColor = 0xFFFFC76E;
            return;
        }
        vehicleProfileName = target;
        setBoxValue(vehicleProfileBox, target);
        SuperbVehicleAiProfileSnapshot profile = new SuperbVehicleAiProfileSnapshot(
                currentPolicy(), currentMovement());
        VehicleNetwork.saveVehicleAiProfile(target, SuperbVehicleAiProfileCodec.toJson(profile));
    }

    /**
     * Only a name present in the server's list is requested.
     */
    private void loadSelectedVehicleProfile() {
        if (!vehicleProfileNames.contains(vehicleProfileName)) {
            return;
        }
        VehicleNetwork.requestVehicleAiProfile(vehicleProfileName);
    }

    /**
     * Names are cleaned, de-duplicated and sorted ignoring case. A null list empties the names,
     * and a blank root keeps the old path. The widgets are rebuilt only while a profile flyout is
     * open.
     */
    void receiveVehicleAiProfiles(List<String> profiles, String displayRoot) {
        vehicleProfileNames.clear();
        if (profiles != null) {
            for (String profile : profiles) {
                String clean = SuperbVehicleAiProfileStorage.cleanProfileName(profile);
                if (!vehicleProfileNames.contains(clean)) {
                    vehicleProfileNames.add(clean);
                }
            }
        }
        vehicleProfileNames.sort(String.CASE_INSENSITIVE_ORDER);
        if (displayRoot != null && !displayRoot.isBlank()) {
            vehicleProfileRoot = displayRoot;
        }
        vehicleProfileScroll = 0;
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            method_37067();
            method_25426();
            focusVehicleProfileBox();
        }
    }

    /**
     * Every outcome closes the flyout and rebuilds. A RuntimeException from decoding or applying
     * the profile reports it as invalid. Loading never moves the saved baseline, so a loaded
     * profile counts as unsaved changes until it is saved.
     */
    void receiveVehicleAiProfileData(
            String profileName,
            boolean success,
            String displayPath,
            String json) {
        vehicleProfileName = SuperbVehicleAiProfileStorage.cleanProfileName(profileName);
        if (!success) {
            vehicleProfileStatus = tr(
                    "screen.tacznpcfire.vehicle_ai.profile.load_failed", displayPath);
            vehicleProfileStatusColor = 0xFFFFC76E;
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            method_37067();
            method_25426();
            return;
        }
        try {
            applyVehicleProfile(SuperbVehicleAiProfileCodec.fromJson(json));
            vehicleProfileStatus = tr(
                    "screen.tacznpcfire.vehicle_ai.profile.loaded", displayPath);
            vehicleProfileStatusColor = 0xFF7DFF8E;
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            method_37067();
            method_25426();
        } catch (RuntimeException exception) {
            vehicleProfileStatus = tr(
                    "screen.tacznpcfire.vehicle_ai.profile.invalid", displayPath);
            vehicleProfileStatusColor = 0xFFFFC76E;
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            method_37067();
            method_25426();
        }
    }

    /**
     * The status shows whether the save worked, and the profile list is refreshed from the reply.
     * Only a success closes the flyout, so a failed save can be retried.
     */
    void receiveVehicleAiProfileSaveResult(
            String profileName,
            boolean success,
            String displayPath,
            List<String> profiles) {
        vehicleProfileName = SuperbVehicleAiProfileStorage.cleanProfileName(profileName);
        vehicleProfileStatus = tr(success
                ? "screen.tacznpcfire.vehicle_ai.profile.saved"
                : "screen.tacznpcfire.vehicle_ai.profile.save_failed", displayPath);
        vehicleProfileStatusColor = success ? 0xFF7DFF8E : 0xFFFFC76E;
        vehicleProfileOverwriteArmed = false;
        receiveVehicleAiProfiles(profiles, null);
        if (success) {
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            method_37067();
            method_25426();
        }
    }

    /**
     * Overwrites every draft field from a profile. It forces mode OFF when the policy is disabled,
     * rebuilds the weapon rules and ammo drafts for the current weapon options, and resets scroll
     * positions. It neither rebuilds widgets nor moves the saved baseline. The vehicle position is
     * unchanged, so the route input point returns to the vehicle.
     */
    private void applyVehicleProfile(SuperbVehicleAiProfileSnapshot profile) {
        SuperbVehicleAiProfileSnapshot safe = profile == null
                ? SuperbVehicleAiProfileSnapshot.defaults() : profile;
        SuperbVehicleAiPolicySnapshot policy = safe.policy();
        SuperbVehicleMovementSnapshot movement = safe.movement();
        gimmicks.replace(policy.gimmicks());
        enabled = policy.enabled();
        mode = normalizeMode(policy.mode());
        if (!enabled) {
            mode = "OFF";
        }
        selectedFactionId = policy.factionId();
        doctrineId = policy.doctrineId();
        debug = policy.debug();
        weaponUseMode = SuperbVehicleWeaponUseMode.parse(policy.weaponUseMode());
        weaponsPerAttack = policy.weaponsPerAttack();
        initializeFieldValues(policy);
        CombatTargetPolicy targets = policy.targetPolicy();
        targetSelector.replaceSelected(targets.entityIds());
        targetTagRulesEnabled = targets.tagRulesEnabled();
        targetTagsAttackSameFaction = targets.tagsAttackSameFaction();
        targetIncludeTags = targets.includeTags();
        targetExcludeTags = targets.excludeTags();
        SuperbVehicleTargetPriorityPolicy priorityPolicy = policy.targetPriorityPolicy();
        targetPriorityMode = priorityPolicy.mode();
        personnelPriority = priorityPolicy.personnelPriority();
        groundVehiclePriority = priorityPolicy.groundVehiclePriority();
        airVehiclePriority = priorityPolicy.airVehiclePriority();
        retaliationPriorityBonus = priorityPolicy.retaliationBonus();
        currentTargetPriorityBonus = priorityPolicy.currentTargetBonus();
        targetSwitchThreshold = priorityPolicy.switchThreshold();
        replaceWeaponRules(policy);
        replaceWeaponAmmoPolicies(policy);
        combatMode = normalizeCombatMode(movement.combatMode());
        homeDimension = movement.homeDimension();
        homeDefined = movement.homeDefined();
        homeX = movement.homeX();
        homeY = movement.homeY();
        homeZ = movement.homeZ();
        vehicleYaw = movement.vehicleYaw();
        applyVehicleYaw = movement.applyVehicleYaw();
        useCurrentVehicleAsHome = movement.useCurrentVehicleAsHome();
        routeEditor.replacePoints(movement.routePoints().stream()
                .map(point -> new PatrolRouteEditorModel.Point(point.x(), point.y(), point.z()))
                .toList());
        routeEditor.setInputPoint(
                new PatrolRouteEditorModel.Point(vehicleX, vehicleY, vehicleZ));
        targetEntityScroll = 0;
        overviewScroll = 0;
        aiScroll = 0;
        weaponRuleScroll = 0;
    }

    /**
     * On success the cleaned name is added to the local list, so saving the same name again at
     * once asks for overwrite confirmation without waiting for a library refresh.
     */
    public void receiveEntityCloneResult(boolean success, String messageKey, String detail) {
        cloneStatus = detail == null || detail.isBlank()
                ? tr(messageKey)
                : tr(messageKey, detail);
        cloneStatusColor = success ? 0xFF7DFF8E : 0xFFFFC76E;
        if (success) {
            String target = EntityCloneStorage.cleanName(value(cloneSaveNameBox, cloneSaveName));
            if (!vehicleCloneNames.contains(target)) {
                vehicleCloneNames.add(target);
                vehicleCloneNames.sort(String.CASE_INSENSITIVE_ORDER);
            }
            cloneSaveOverwriteArmed = false;
        }
    }

    /**
     * Reads the box text by reflection. A null box returns the fallback, or blank for a null
     * fallback, and null text becomes blank.
     */
    private static String value(class_342 box, String fallback) {
        if (box == null) {
            return fallback == null ? "" : fallback;
        }
        Object value = invokeBox(box, "m_94155_", "getValue", new Class[0]);
        return value == null ? "" : value.toString();
    }

    /**
     * Parses the trimmed box text and falls back for anything that does not parse. Example: "" and
     * "." return the fallback, while "2.5" returns 2.5.
     */
    private static double decimal(class_342 box, double fallback) {
        try {
            return Double.parseDouble(value(box, Double.toString(fallback)).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Whole values print without a decimal point: 20.0 becomes "20" and 1.5 stays "1.5".
     */
    private static String number(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    private double numeric(SuperbVehicleAiModeProfile.Field field) {
        return numericValues.getOrDefault(field, 0.0D);
    }

    private int integer(SuperbVehicleAiModeProfile.Field field) {
        return (int) Math.round(numeric(field));
    }

    private boolean toggle(SuperbVehicleAiModeProfile.Field field) {
        return toggleValues.getOrDefault(field, false);
    }

    /**
     * Lists each page that has fields for the current mode and toggles, stacking the pages with a
     * 6-unit gap; the movement page is taller by the home and route block. Example: heights 120
     * and 200 give offsets 0 and 126. OFF returns an empty list.
     */
    private List<AiSection> visibleAiSections() {
        if ("OFF".equals(mode)) {
            return List.of();
        }
        List<AiSection> sections = new ArrayList<>();
        int offset = 0;
        for (SuperbVehicleAiModeProfile.Page page : SuperbVehicleAiModeProfile.Page.values()) {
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
     * Toggles that change which fields are listed trigger a full rebuild; the others only relabel.
     * The boxes are synced first, so a rebuild keeps typed values.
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
     * left; the boxes are then rebuilt from the new weapon's draft without syncing them again.
     */
    private void selectWeapon(String weaponKey) {
        if (weaponKey == null || weaponKey.equals(selectedWeaponKey) || !weaponRules.containsKey(weaponKey)) {
            return;
        }
        syncNumericValues();
        syncWeaponRuleValues();
        selectedWeaponKey = weaponKey;
        method_37067();
        method_25426();
    }

    /**
     * Moves the selection to the first weapon, or to blank, when the key no longer names a rule.
     */
    private void ensureSelectedWeapon() {
        if (!weaponRules.containsKey(selectedWeaponKey)) {
            selectedWeaponKey = editorContext.weaponOptions().isEmpty()
                    ? "" : editorContext.weaponOptions().get(0).key();
        }
    }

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
     * The scroll can reach the last section's offset, which puts that section's top at the
     * viewport top. The result is zero when there are no sections.
     */
    private int aiMaxScroll(SuperbVehicleAiEditorLayout.Bounds viewport, List<AiSection> sections) {
        return viewport == null || sections == null || sections.isEmpty()
                ? 0
                : Math.max(0, sections.get(sections.size() - 1).offset());
    }

    /**
     * The active page is the last section whose offset is at most 16 units past the scroll, so a
     * page lights up shortly before its top reaches the viewport. With no sections it returns
     * AWARENESS.
     */
    private SuperbVehicleAiModeProfile.Page activeAiQuickViewPage() {
        List<AiSection> sections = visibleAiSections();
        if (sections.isEmpty()) {
            return SuperbVehicleAiModeProfile.Page.AWARENESS;
        }
        int anchor = aiScroll + 16;
        SuperbVehicleAiModeProfile.Page active = sections.get(0).page();
        for (AiSection section : sections) {
            if (section.offset() <= anchor) {
                active = section.page();
            }
        }
        return active;
    }

    /**
     * Scrolls so the page's section starts at the viewport top, clamped to the maximum, and
     * rebuilds. The height 504 - 84 equals the 420 used everywhere else.
     */
    private void jumpToAiSection(SuperbVehicleAiModeProfile.Page page) {
        if (page == null || "OFF".equals(mode)) {
            return;
        }
        syncNumericValues();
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
     * Syncs every box into the draft before method_37067 and method_25426 run, so a rebuild never
     * drops typed values.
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

    /**
     * Shows none-mode, all mods when none are chosen, or the count of chosen mods.
     */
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
     * Refuses while tag rules are off. It closes the picker, clone and profile overlays, clears
     * the entry text, and rebuilds so the entry box exists before it is focused.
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
        setBoxFocused(targetTagEntryBox, true);
    }

    private void closeTargetTagFlyout() {
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        targetTagScroll = 0;
        method_37067();
        method_25426();
    }

    /**
     * The list starts 64 units below the flyout top, under the title and the entry box at +38.
     */
    private void layoutTargetTagFlyout() {
        TaczNpcFireFlyoutMetrics.Panel panel =
                TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        targetTagFlyoutWidth = panel.width(); targetTagFlyoutHeight = panel.height();
        targetTagFlyoutX = panel.x(); targetTagFlyoutY = panel.y();
        targetTagListX = targetTagFlyoutX + 10;
        targetTagListY = targetTagFlyoutY + 64;
        targetTagListWidth = targetTagFlyoutWidth - 20;
    }

    private List<String> activeTargetTags() {
        return targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE
                ? targetExcludeTags : targetIncludeTags;
    }

    /**
     * Stores a cleaned copy in the list for the current mode and relabels the faction button.
     */
    private void setActiveTargetTags(List<String> values) {
        List<String> clean = CombatTargetPolicy.cleanTags(values);
        if (targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE) targetExcludeTags = clean;
        else targetIncludeTags = clean;
        refreshSelectionButtons();
    }

    /**
     * Splits on commas and whitespace, so "a, b c" adds a, b and c. cleanTags then cleans the
     * combined list, the box is emptied, and the scroll jumps so the end of the list is visible.
     */
    private void addTargetTagsFromBox() {
        List<String> values = new ArrayList<>(activeTargetTags());
        String text = value(targetTagEntryBox, "");
        if (text != null) {
            for (String part : text.split("[,\\s]+")) if (!part.isBlank()) values.add(part);
        }
        setActiveTargetTags(values);
        setBoxValue(targetTagEntryBox, "");
        targetTagScroll = Math.max(0, activeTargetTags().size() - TARGET_TAG_VISIBLE_ROWS);
    }

    private String weaponRoleLabel(SuperbVehicleWeaponOption option) {
        String suffix = switch (option.role()) {
            case PRIMARY -> "primary";
            case SECONDARY -> "secondary";
            case PASSENGER -> "passenger";
        };
        return tr("screen.tacznpcfire.vehicle_ai.weapon_role." + suffix);
    }

    /**
     * Uses the translation only when it resolves to something other than the key itself; otherwise
     * the option label, and then the raw key.
     */
    private String weaponDisplayName(SuperbVehicleWeaponOption option) {
        String key = option.translationKey();
        if (key != null && !key.isBlank()) {
            String localized = tr(key, "").trim();
            if (!localized.isBlank() && !localized.equals(key)) return localized;
        }
        String label = option.label();
        return label != null && !label.isBlank() ? label : option.key();
    }

    /**
     * Runs on every overview render and scroll, and each call syncs the boxes through
     * currentPolicy.
     */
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
     * Example: " patrol " becomes ROUTE_PATROL, "guard" becomes STATIONARY, and any unlisted value
     * becomes OFF.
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
     * Copies the vehicle position into home at once and flags that the current position is meant.
     * No rebuild follows, because the home text is drawn from these fields on every frame.
     */
    private void useVehiclePositionAsHome() {
        homeDefined = true;
        homeX = vehicleX;
        homeY = vehicleY;
        homeZ = vehicleZ;
        useCurrentVehicleAsHome = true;
    }

    /**
     * Refuses when the route is full or the input is invalid, each with a warning. After adding,
     * it scrolls to the end using the visible row count (7 when no layout exists) and copies the
     * model's input back into the boxes.
     */
    private void addRoutePoint() {
        routeEditorStatus = "";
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
        routeEditorStatus = tr("screen.tacznpcfire.route_points.updated", routeEditor.editIndex() + 1);
        routeEditorStatusColor = 0xFFA7FF70;
        syncRouteInputBoxes();
    }

    /**
     * The checked count is read before deletion so the message reports how many points were
     * removed.
     */
    private void deleteCheckedRoutePoints() {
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

    /**
     * The scale fits a 960 by 540 reference editor into the screen. editorWidth and editorHeight
     * give the editor-unit size that panelLeft and panelTop centre the panel in.
     */
    private double renderScale() {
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
        // Each call closes only the topmost overlay, in the order crew source, clone, profile,
        // picker, tag flyout, close dialog. With none open it requests a close. While locked it
        // goes straight to requestClose.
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
        // Converts the pointer into editor units before any hit testing.
        return handleMouseClicked(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    /**
     * While locked, only the close button and the close dialog respond. Otherwise the tour gets
     * the click first, then each open overlay, which consumes it. With none open, the scrollbars
     * and the custom lists come before the widgets. In the tag flyout, clicks go to the entry box
     * only when they land on it.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (aiLock.locked()) {
            if (closeConfirmOpen) return button != 0 || handleCloseConfirmClick(mouseX, mouseY);
            if (button == 0 && contains(panelLeft() + PANEL_WIDTH - 34, topbarRenderY(), 20, 20, mouseX, mouseY)) {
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
        return TaczNpcFireScreenInput.mouseClicked(this, method_25396(), mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // A left-button release ends every scrollbar drag. The release is consumed when a drag
        // ended or an overlay is open.
        if (aiLock.locked()) return true;
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE && targetTagEntryBox != null) {
            TaczNpcFireScreenInput.mouseReleased(this,
                    List.of(targetTagEntryBox), toEditorMouse(mouseX),
                    toEditorMouse(mouseY), button);
            return true;
        }
        boolean releasedScrollbar = button == 0
                && (aiScrollbarDragging || weaponScrollbarGrab >= 0);
        if (button == 0) {
            aiScrollbarDragging = false;
            aiScrollbarGrabOffset = 0;
            weaponScrollbarGrab = -1;
            vehicleProfileScrollbarDragging = false;
            vehicleProfileScrollbarGrabOffset = 0;
        }
        if (closeConfirmOpen || picker != Picker.NONE || cloneSaveAsOpen
                || vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE
                || targetTagFlyoutMode != TargetTagFlyoutMode.NONE
                || crewSourceFlyoutOpen) {
            return true;
        }
        return releasedScrollbar || TaczNpcFireScreenInput.mouseReleased(this, method_25396(), toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    /**
     * Divides the pointer and deltas by the scale. The tag flyout forwards drags to the widgets,
     * the profile flyout drives its scrollbar, and other overlays consume the drag. Otherwise an
     * active weapon or AI scrollbar drag takes precedence over the widgets.
     */
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.aiLock.locked()) {
            return true;
        }
        double scale = this.renderScale();
        double scaledMouseX = mouseX / scale;
        double scaledMouseY = mouseY / scale;
        double scaledDeltaX = deltaX / scale;
        double scaledDeltaY = deltaY / scale;
        if (this.targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            TaczNpcFireScreenInput.mouseDragged(
                    this, scaledMouseX, scaledMouseY, button, scaledDeltaX, scaledDeltaY);
            return true;
        }
        if (this.vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            this.handleVehicleProfileScrollbarDrag(scaledMouseY, button);
            return true;
        }
        if (this.closeConfirmOpen || this.picker != Picker.NONE || this.cloneSaveAsOpen
                || this.targetTagFlyoutMode != TargetTagFlyoutMode.NONE || this.crewSourceFlyoutOpen) {
            return true;
        }
        if (button == 0 && this.weaponScrollbarGrab >= 0) {
            this.scrollWeaponListTo(scaledMouseY, this.weaponListViewport());
            return true;
        }
        if (this.handleAiScrollbarDrag(scaledMouseY, button)) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseDragged(
                this, scaledMouseX, scaledMouseY, button, scaledDeltaX, scaledDeltaY);
    }

    /**
     * Rows are 22 units apart, so a click 47 units below the list top toggles row 2 plus the
     * scroll. Clicks inside the list are consumed even past the last row.
     */
    private boolean handleTargetEntityListClick(double mouseX, double mouseY) {
        if (this.activeCategory != Category.TARGETS) {
            return false;
        }
        int listHeight = 132;
        if (!this.contains(this.targetEntityListX, this.targetEntityListY, this.targetEntityListWidth, listHeight, mouseX,
                mouseY)) {
            return false;
        }
        int row = ((int) mouseY - this.targetEntityListY) / TARGET_ENTITY_ROW_HEIGHT;
        int index = this.targetEntityScroll + row;
        List<TargetEntityOption> filtered = this.targetSelector.filtered();
        if (index >= 0 && index < filtered.size()) {
            this.targetSelector.toggle(filtered.get(index).id());
            this.refreshSelectionButtons();
        }
        return true;
    }

    /**
     * Clicks on the map are consumed even when they miss every marker. A hit selects that seat and
     * rebuilds so its action button appears.
     */
    private boolean handleCrewSeatClick(double mouseX, double mouseY) {
        if (this.activeCategory != Category.CREW) {
            return false;
        }
        SuperbVehicleCrewUiLayout.Layout layout = this.crewLayout();
        if (!layout.map().contains(mouseX, mouseY)) {
            return false;
        }
        List<SuperbVehicleCrewUiLayout.SeatPoint> seatPoints =
                SuperbVehiclePreviewRenderer.resolveSeatPoints(this.entityId, this.crewSnapshot);
        SuperbVehicleCrewUiLayout.Projection projection = SuperbVehicleCrewUiLayout.projection(
                layout.map(), this.crewSnapshot, seatPoints, this.crewMapZoom);
        for (SuperbVehicleCrewUiLayout.Marker marker
                : SuperbVehicleCrewUiLayout.markers(projection, this.crewSnapshot, seatPoints)) {
            if (!marker.contains(mouseX, mouseY)) {
                continue;
            }
            this.selectedCrewSeat = marker.seatIndex();
            this.method_37067();
            this.method_25426();
            return true;
        }
        return true;
    }

    /**
     * Assigning needs a selected seat. It starts loading, closes the flyout and sends the source.
     * A click outside the panel or on close closes the flyout, and a click in the search area goes
     * to the widgets.
     */
    private boolean handleCrewSourceFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        SuperbVehicleCrewUiLayout.SourceFlyout layout = SuperbVehicleCrewUiLayout.sourceFlyout(
                this.editorWidth(), this.editorHeight());
        if (layout.search().contains(mouseX, mouseY)) {
            return TaczNpcFireScreenInput.mouseClicked(this, this.method_25396(), mouseX, mouseY, button);
        }
        if (layout.cloneFilter().contains(mouseX, mouseY)) {
            this.crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
            this.crewSourceScroll = 0;
            return true;
        }
        if (layout.soulstoneFilter().contains(mouseX, mouseY)) {
            this.crewSourceKind = SuperbVehicleNpcSourceOption.Kind.SOULSTONE;
            this.crewSourceScroll = 0;
            return true;
        }
        if (layout.close().contains(mouseX, mouseY) || !layout.panel().contains(mouseX, mouseY)) {
            this.closeCrewSourceFlyout();
            return true;
        }
        if (!layout.list().contains(mouseX, mouseY)) {
            return true;
        }
        int row = ((int) mouseY - layout.list().y()) / 22;
        List<SuperbVehicleNpcSourceOption> sources = this.filteredCrewSources();
        int index = this.crewSourceScroll + row;
        if (index >= 0 && index < sources.size() && this.selectedCrewSeat >= 0) {
            SuperbVehicleNpcSourceOption source = sources.get(index);
            this.beginCrewOperation();
            this.crewSourceFlyoutOpen = false;
            VehicleNetwork.assignVehicleCrew(this.entityId, this.selectedCrewSeat, source);
            this.method_37067();
            this.method_25426();
        }
        return true;
    }

    /**
     * Returns true everywhere while the flyout is open, so the wheel never reaches the content
     * behind it.
     */
    private boolean scrollCrewSources(double mouseX, double mouseY, double scrollY) {
        SuperbVehicleCrewUiLayout.SourceFlyout layout = SuperbVehicleCrewUiLayout.sourceFlyout(
                this.editorWidth(), this.editorHeight());
        if (!layout.list().contains(mouseX, mouseY)) {
            return true;
        }
        int rows = Math.max(1, layout.list().height() / 22);
        int maximum = Math.max(0, this.filteredCrewSources().size() - rows);
        if (scrollY != 0.0D) {
            this.crewSourceScroll = Math.max(0, Math.min(maximum, this.crewSourceScroll - (int) Math.signum(scrollY)));
        }
        return true;
    }

    /**
     * Clicking a tag row removes that tag. The scroll is clamped afterwards so a shorter list
     * stays in view.
     */
    private boolean handleTargetTagFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        if (!this.contains(this.targetTagFlyoutX, this.targetTagFlyoutY, this.targetTagFlyoutWidth,
                this.targetTagFlyoutHeight, mouseX, mouseY)) {
            this.closeTargetTagFlyout();
            return true;
        }

        int buttonY = this.targetTagFlyoutY + this.targetTagFlyoutHeight - 28;
        if (this.contains(this.targetTagFlyoutX + 10, buttonY, 62, 18, mouseX, mouseY)) {
            this.addTargetTagsFromBox();
            return true;
        }
        if (this.contains(this.targetTagFlyoutX + 78, buttonY, 62, 18, mouseX, mouseY)) {
            this.setActiveTargetTags(List.of());
            this.targetTagScroll = 0;
            return true;
        }
        if (this.contains(this.targetTagFlyoutX + this.targetTagFlyoutWidth - 72, buttonY, 62, 18, mouseX, mouseY)) {
            this.closeTargetTagFlyout();
            return true;
        }

        int listHeight = 240;
        if (this.contains(this.targetTagListX, this.targetTagListY, this.targetTagListWidth, listHeight, mouseX, mouseY)) {
            int row = ((int) mouseY - this.targetTagListY) / TARGET_TAG_ROW_HEIGHT;
            int index = this.targetTagScroll + row;
            List<String> tags = new ArrayList<>(this.activeTargetTags());
            if (index >= 0 && index < tags.size()) {
                tags.remove(index);
                this.setActiveTargetTags(tags);
                this.targetTagScroll = Math.max(0, Math.min(this.targetTagScroll, Math.max(0, tags.size() - TARGET_TAG_VISIBLE_ROWS)));
            }
        }
        return true;
    }

    /**
     * Each notch moves one row, clamped so the last page stays full.
     */
    private boolean scrollTargetEntities(double mouseX, double mouseY, double scrollY) {
        if (this.activeCategory != Category.TARGETS) {
            return false;
        }
        int listHeight = 132;
        if (!this.contains(this.targetEntityListX, this.targetEntityListY, this.targetEntityListWidth, listHeight, mouseX,
                mouseY)) {
            return false;
        }
        int maximum = Math.max(0, this.targetSelector.filtered().size() - TARGET_ENTITY_VISIBLE_ROWS);
        this.targetEntityScroll = Math.max(0, Math.min(maximum, this.targetEntityScroll - (int) Math.signum(scrollY)));
        return true;
    }

    private boolean scrollTargetTagFlyout(double mouseX, double mouseY, double scrollY) {
        if (this.targetTagFlyoutMode == TargetTagFlyoutMode.NONE) {
            return false;
        }
        int maximum = Math.max(0, this.activeTargetTags().size() - TARGET_TAG_VISIBLE_ROWS);
        if (this.contains(this.targetTagListX, this.targetTagListY, this.targetTagListWidth, 240, mouseX, mouseY)) {
            this.targetTagScroll = Math.max(0, Math.min(maximum, this.targetTagScroll - (int) Math.signum(scrollY)));
        }
        return true;
    }

    /**
     * A click on the track grabs the scrollbar. On the thumb it keeps the pointer's offset;
     * elsewhere it centres the thumb on the pointer and jumps there. A click on a row selects that
     * weapon.
     */
    private boolean handleWeaponListClick(double mouseX, double mouseY) {
        if (this.activeCategory != Category.WEAPONS) {
            return false;
        }
        List<SuperbVehicleWeaponOption> options = this.editorContext.weaponOptions();
        if (options.isEmpty()) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = this.weaponListViewport();
        int capacity = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
        this.weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(
                this.weaponRuleScroll, options.size(), capacity);
        SuperbVehicleAiEditorLayout.Bounds scrollbar =
                SuperbVehicleAiEditorLayout.weaponListScrollbar(viewport);
        if (options.size() > capacity
                && this.contains(scrollbar.x(), scrollbar.y(), scrollbar.width(), scrollbar.height(), mouseX, mouseY)) {
            SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                    scrollbar, this.weaponRuleScroll, options.size(), capacity);
            if (this.contains(thumb.x(), thumb.y(), thumb.width(), thumb.height(), mouseX, mouseY)) {
                this.weaponScrollbarGrab = (int) Math.floor(mouseY) - thumb.y();
            } else {
                this.weaponScrollbarGrab = thumb.height() / 2;
                this.scrollWeaponListTo(mouseY, viewport);
            }
            return true;
        }
        int first = this.weaponRuleScroll;
        int last = Math.min(options.size(), first + capacity);
        for (int index = first; index < last; index++) {
            SuperbVehicleAiEditorLayout.Bounds row =
                    SuperbVehicleAiEditorLayout.weaponListRow(viewport, index - first);
            if (this.contains(row.x(), row.y(), row.width(), row.height(), mouseX, mouseY)) {
                this.selectWeapon(options.get(index).key());
                return true;
            }
        }
        return false;
    }

    /**
     * Works only on the AI tab with a route editor built and a click inside the viewport. A
     * checkbox click toggles a point; a click elsewhere on the row selects the point for editing
     * and loads its coordinates into the boxes.
     */
    private boolean handleRouteEditorClick(double mouseX, double mouseY) {
        if (this.activeCategory != Category.AI || !SuperbVehicleAiModeProfile.showsRouteEditor(this.mode)
                || this.routeEditorLayout == null
                || !this.contains(this.aiViewport().x(), this.aiViewport().y(), this.aiViewport().width(),
                        this.aiViewport().height(), mouseX, mouseY)) {
            return false;
        }
        if (this.routeEditorLayout.add().contains(mouseX, mouseY)) {
            this.addRoutePoint();
            return true;
        }
        if (this.routeEditorLayout.update().contains(mouseX, mouseY)) {
            // Update does nothing without an edit selection but still consumes the click.
            if (this.routeEditor.hasEditSelection()) {
                this.updateRoutePoint();
            }
            return true;
        }
        if (this.routeEditorLayout.delete().contains(mouseX, mouseY)) {
            this.deleteCheckedRoutePoints();
            return true;
        }
        int index = PatrolRouteEditorUi.pointIndex(this.routeEditorLayout, this.routeEditor, mouseX, mouseY);
        if (index < 0) {
            return false;
        }
        if (PatrolRouteEditorUi.checkboxContains(this.routeEditorLayout, this.routeEditor, mouseX, mouseY)) {
            this.routeEditor.toggleChecked(index);
        } else {
            this.routeEditor.selectForEdit(index);
            this.routeEditorStatus = this.tr("screen.tacznpcfire.route_points.editing", index + 1);
            this.routeEditorStatusColor = 0xFFC9DEFF;
            this.syncRouteInputBoxes();
        }
        return true;
    }

    /**
     * Handles clicks in the clone flyout: the name box, cancel, save, and picking a listed name,
     * which fills the box and disarms overwrite. All left and right clicks are consumed.
     */
    private boolean handleCloneSaveAsClick(double mouseX, double mouseY, int button) {
        if (button != 0 || this.cloneSaveAsLayout == null) {
            return true;
        }
        if (this.cloneSaveAsLayout.inputContains(mouseX, mouseY) && this.cloneSaveNameBox != null) {
            TaczNpcFireScreenInput.mouseClicked(
                    this, List.of(this.cloneSaveNameBox), mouseX, mouseY, button);
            this.focusCloneSaveNameBox();
            return true;
        }
        if (this.cloneSaveAsLayout.cancelContains(mouseX, mouseY)) {
            this.closeCloneSaveAs();
            return true;
        }
        if (this.cloneSaveAsLayout.actionContains(mouseX, mouseY)) {
            this.saveEntityCloneAs();
            return true;
        }
        int index = TaczNpcFireSaveAsFlyout.profileIndexAt(
                this.cloneSaveAsLayout, mouseX, mouseY, this.cloneSaveScroll, this.vehicleCloneNames.size());
        if (index >= 0) {
            this.cloneSaveName = this.vehicleCloneNames.get(index);
            this.setBoxValue(this.cloneSaveNameBox, this.cloneSaveName);
            this.cloneSaveOverwriteArmed = false;
        }
        return true;
    }

    /**
     * Handles clicks in the profile flyouts. In Save As the list fills the name box; in Load it
     * selects a filtered name and the scrollbar can be grabbed. All clicks are consumed.
     */
    private boolean handleVehicleProfileFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        if (this.vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
            if (this.vehicleProfileSaveAsLayout == null) {
                return true;
            }
            if (this.vehicleProfileSaveAsLayout.inputContains(mouseX, mouseY)) {
                TaczNpcFireScreenInput.mouseClicked(this, List.of(this.vehicleProfileBox), mouseX, mouseY, button);
                this.focusVehicleProfileBox();
                return true;
            }
            if (this.vehicleProfileSaveAsLayout.cancelContains(mouseX, mouseY)) {
                this.closeVehicleProfileFlyout();
                return true;
            }
            if (this.vehicleProfileSaveAsLayout.actionContains(mouseX, mouseY)) {
                this.saveVehicleProfileAs();
                return true;
            }
            int index = TaczNpcFireSaveAsFlyout.profileIndexAt(
                    this.vehicleProfileSaveAsLayout, mouseX, mouseY,
                    this.vehicleProfileScroll, this.vehicleProfileNames.size());
            if (index >= 0) {
                this.vehicleProfileName = this.vehicleProfileNames.get(index);
                this.setBoxValue(this.vehicleProfileBox, this.vehicleProfileName);
                this.vehicleProfileOverwriteArmed = false;
            }
            return true;
        }
        if (this.vehicleProfileLoadLayout == null) {
            return true;
        }
        if (this.vehicleProfileLoadLayout.searchContains(mouseX, mouseY)) {
            TaczNpcFireScreenInput.mouseClicked(this, List.of(this.vehicleProfileBox), mouseX, mouseY, button);
            this.focusVehicleProfileBox();
            return true;
        }
        if (this.vehicleProfileLoadLayout.cancelContains(mouseX, mouseY)) {
            this.closeVehicleProfileFlyout();
            return true;
        }
        if (this.vehicleProfileLoadLayout.actionContains(mouseX, mouseY)) {
            this.loadSelectedVehicleProfile();
            return true;
        }
        List<String> filtered = this.filteredVehicleProfileNames();
        if (this.vehicleProfileLoadLayout.scrollbarHitContains(mouseX, mouseY)) {
            TaczNpcFireLoadFlyout.Scrollbar scrollbar = TaczNpcFireLoadFlyout.scrollbar(
                    this.vehicleProfileLoadLayout, filtered.size(), this.vehicleProfileScroll);
            if (scrollbar.visible()) {
                if (scrollbar.thumbContains(mouseX, mouseY)) {
                    // Grabbing the thumb keeps the offset at zero or more. A click on the track
                    // centres the thumb and jumps.
                    this.vehicleProfileScrollbarGrabOffset = Math.max(0, (int) mouseY - scrollbar.thumbY());
                } else {
                    this.vehicleProfileScrollbarGrabOffset = scrollbar.thumbHeight() / 2;
                    this.vehicleProfileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                            this.vehicleProfileLoadLayout, filtered.size(),
                            mouseY - this.vehicleProfileScrollbarGrabOffset, scrollbar.thumbHeight());
                }
                this.vehicleProfileScrollbarDragging = true;
            }
            return true;
        }
        int index = TaczNpcFireLoadFlyout.profileIndexAt(
                this.vehicleProfileLoadLayout, mouseX, mouseY, this.vehicleProfileScroll, filtered.size());
        if (index >= 0) {
            this.vehicleProfileName = filtered.get(index);
        }
        return true;
    }

    private boolean handleVehicleProfileScrollbarDrag(double mouseY, int button) {
        if (!this.vehicleProfileScrollbarDragging || button != 0 || this.vehicleProfileLoadLayout == null) {
            return false;
        }
        List<String> filtered = this.filteredVehicleProfileNames();
        TaczNpcFireLoadFlyout.Scrollbar scrollbar = TaczNpcFireLoadFlyout.scrollbar(
                this.vehicleProfileLoadLayout, filtered.size(), this.vehicleProfileScroll);
        this.vehicleProfileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                this.vehicleProfileLoadLayout, filtered.size(),
                mouseY - this.vehicleProfileScrollbarGrabOffset, scrollbar.thumbHeight());
        return true;
    }

    /**
     * The grab offset is clamped into the thumb's height, so a drag never moves the thumb away
     * from the pointer.
     */
    private boolean handleAiScrollbarClick(double mouseX, double mouseY, int button) {
        if (button != 0 || this.activeCategory != Category.AI || "OFF".equals(this.mode)) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = this.aiViewport();
        List<AiSection> visibleSections = this.visibleAiSections();
        int maximum = this.aiMaxScroll(viewport, visibleSections);
        if (maximum <= 0) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds hitbox =
                SuperbVehicleAiEditorLayout.aiScrollbarHitbox(viewport);
        if (!this.contains(
                hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height(), mouseX, mouseY)) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds track =
                SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport);
        SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                track, this.aiScroll, maximum + viewport.height(), viewport.height());
        if (this.contains(
                thumb.x(), thumb.y(), thumb.width(), thumb.height(), mouseX, mouseY)) {
            this.aiScrollbarGrabOffset =
                    Math.max(0, Math.min(thumb.height() - 1, (int) Math.floor(mouseY) - thumb.y()));
        } else {
            this.aiScrollbarGrabOffset = thumb.height() / 2;
            this.updateAiScrollFromScrollbar(mouseY, viewport, maximum);
        }
        this.aiScrollbarDragging = true;
        return true;
    }

    private boolean handleAiScrollbarDrag(double mouseY, int button) {
        if (!aiScrollbarDragging || button != 0) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = aiViewport();
        int maxScroll = aiMaxScroll(viewport, visibleAiSections());
        updateAiScrollFromScrollbar(mouseY, viewport, maxScroll);
        return true;
    }

    /**
     * Rebuilds only when the scroll actually changes, because each rebuild recreates the visible
     * field boxes. The boxes are synced first so typed values reach the draft.
     */
    private void updateAiScrollFromScrollbar(
            double mouseY,
            SuperbVehicleAiEditorLayout.Bounds viewport,
            int maxScroll) {
        if (maxScroll <= 0) {
            return;
        }
        SuperbVehicleAiEditorLayout.Bounds track =
                SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport);
        int next = SuperbVehicleAiEditorLayout.scrollbarScrollForMouse(
                track,
                mouseY,
                aiScrollbarGrabOffset,
                maxScroll + viewport.height(),
                viewport.height());
        if (next == aiScroll) {
            return;
        }
        syncNumericValues();
        aiScroll = next;
        rebuildForConditionalFields();
    }

    private SuperbVehicleAiEditorLayout.Bounds aiViewport() {
        int sectionY = panelTop() + 56 + 24;
        int sectionHeight = 420;
        return SuperbVehicleAiEditorLayout.aiScrollViewport(
                panelLeft() + 16,
                sectionY,
                820,
                sectionHeight);
    }

    /**
     * Sends the wheel to the open overlay first, then to the scrollable region under the pointer
     * for the active category, and finally to the widgets. Each region handler returns false when
     * the pointer is outside it.
     */
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        double delta = scrollY;
        if (aiLock.locked()) {
            return true;
        }
        if (cloneSaveAsOpen) {
            cloneSaveScroll = TaczNpcFireSaveAsFlyout.scroll(cloneSaveScroll, vehicleCloneNames.size(), delta);
            return true;
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
                vehicleProfileScroll = TaczNpcFireSaveAsFlyout.scroll(
                        vehicleProfileScroll, vehicleProfileNames.size(), delta);
            } else if (vehicleProfileLoadLayout != null) {
                vehicleProfileScroll = TaczNpcFireLoadFlyout.scroll(
                        vehicleProfileScroll,
                        filteredVehicleProfileNames().size(),
                        vehicleProfileLoadLayout,
                        delta);
            }
            return true;
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            return scrollTargetTagFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), delta);
        }
        if (crewSourceFlyoutOpen) {
            return scrollCrewSources(toEditorMouse(mouseX), toEditorMouse(mouseY), delta);
        }
        if (closeConfirmOpen) {
            return true;
        }
        if (scrollCrewMap(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        if (scrollPicker(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        if (scrollRoutePoints(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        if (scrollAi(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        if (scrollOverview(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        if (scrollWeaponRules(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        if (scrollTargetEntities(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseScrolled(
                method_25396(),
                toEditorMouse(mouseX),
                toEditorMouse(mouseY),
                delta);
    }

    private boolean scrollCrewMap(double mouseX, double mouseY, double delta) {
        if (activeCategory != Category.CREW
                || !crewLayout().map().contains(mouseX, mouseY)) {
            return false;
        }
        crewMapZoom = SuperbVehicleCrewUiLayout.zoomAfterScroll(crewMapZoom, delta);
        return true;
    }

    /**
     * Each notch moves 32 units. Example: aiScroll 40 with a delta of 1 becomes 8, and the next
     * notch gives 0.
     */
    private boolean scrollAi(double mouseX, double mouseY, double delta) {
        if (activeCategory != Category.AI || "OFF".equals(mode)) {
            return false;
        }
        int sectionY = panelTop() + 56 + 24;
        int sectionHeight = 420;
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(
                panelLeft() + 16,
                sectionY,
                820,
                sectionHeight);
        if (!contains(viewport.x(), viewport.y(), viewport.width(), viewport.height(), mouseX, mouseY)) {
            return false;
        }
        List<AiSection> sections = visibleAiSections();
        int maxScroll = aiMaxScroll(viewport, sections);
        int next = aiScroll;
        if (delta != 0.0D) {
            next = Math.max(0, Math.min(maxScroll, aiScroll - (int) Math.signum(delta) * 32));
        }
        if (next != aiScroll) {
            syncNumericValues();
            aiScroll = next;
            rebuildForConditionalFields();
        }
        return true;
    }

    /**
     * The pointer must be within the content bounds. Each notch moves one section.
     */
    private boolean scrollOverview(double mouseX, double mouseY, double delta) {
        if (activeCategory != Category.OVERVIEW) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds bounds = SuperbVehicleAiEditorLayout.contentBounds(panelLeft(), panelTop());
        if (!contains(bounds.x(), bounds.y(), bounds.width(), bounds.height(), mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, overviewSections().size() - 1);
        if (delta != 0.0D) {
            overviewScroll = Math.max(0, Math.min(maxScroll, overviewScroll - (int) Math.signum(delta)));
        }
        return true;
    }

    /**
     * Sets the scroll from the pointer, using the grab offset so the thumb keeps its hold point.
     */
    private void scrollWeaponListTo(double mouseY, SuperbVehicleAiEditorLayout.Bounds viewport) {
        weaponRuleScroll = SuperbVehicleAiEditorLayout.scrollbarScrollForMouse(
                SuperbVehicleAiEditorLayout.weaponListScrollbar(viewport),
                mouseY,
                weaponScrollbarGrab,
                editorContext.weaponOptions().size(),
                SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport));
    }

    private boolean scrollWeaponRules(double mouseX, double mouseY, double delta) {
        if (activeCategory != Category.WEAPONS) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = weaponListViewport();
        if (!contains(viewport.x(), viewport.y(), viewport.width(), viewport.height(), mouseX, mouseY)) {
            return false;
        }
        int weaponCount = editorContext.weaponOptions().size();
        int visibleRows = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
        weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(
                weaponRuleScroll - (int) Math.signum(delta),
                weaponCount,
                visibleRows);
        return true;
    }

    private boolean scrollRoutePoints(double mouseX, double mouseY, double delta) {
        if (activeCategory != Category.AI
                || !SuperbVehicleAiModeProfile.showsRouteEditor(mode)
                || routeEditorLayout == null) {
            return false;
        }
        if (!routeEditorLayout.list().contains(mouseX, mouseY)) {
            return false;
        }
        routeEditor.scrollBy(delta, routeEditorLayout.visibleRows());
        return true;
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        return handleCharTyped(codePoint, modifiers);
    }

    /**
     * While an overlay is open, typed characters go only to its box, so they never reach category
     * boxes behind it.
     */
    private boolean handleCharTyped(char codePoint, int modifiers) {
        if (aiLock.locked()) {
            return true;
        }
        if (crewSourceFlyoutOpen) {
            return TaczNpcFireScreenInput.charTyped(
                    crewSourceSearchBox,
                    codePoint,
                    modifiers);
        }
        if (cloneSaveAsOpen) {
            return TaczNpcFireScreenInput.charTyped(
                    cloneSaveNameBox,
                    codePoint,
                    modifiers);
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            return TaczNpcFireScreenInput.charTyped(
                    vehicleProfileBox,
                    codePoint,
                    modifiers);
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            return TaczNpcFireScreenInput.charTyped(targetTagEntryBox, codePoint, modifiers);
        }
        return TaczNpcFireScreenInput.charTyped(this, codePoint, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Overlays consume every key. Enter saves or loads in the profile flyout and adds tags in the
     * tag flyout. Ctrl+S saves when no overlay is open.
     */
    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (aiLock.locked()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                if (closeConfirmOpen) {
                    closeConfirmOpen = false;
                } else {
                    requestClose();
                }
            }
            return true;
        }
        if (crewSourceFlyoutOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeCrewSourceFlyout();
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(crewSourceSearchBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (cloneSaveAsOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeCloneSaveAs();
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(cloneSaveNameBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeVehicleProfileFlyout();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
                    saveVehicleProfileAs();
                } else {
                    loadSelectedVehicleProfile();
                }
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(vehicleProfileBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeTargetTagFlyout();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                addTargetTagsFromBox();
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(targetTagEntryBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (closeConfirmOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeConfirmOpen = false;
            }
            return true;
        }
        if (picker != Picker.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closePicker();
            }
            return true;
        }
        // Ctrl+S saves, unless Alt or Super is also held.
        if (keyCode == GLFW.GLFW_KEY_S && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0
                && (modifiers & (GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) == 0) {
            save();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Syncs unless restoring, closes the picker and tag flyout, and ends scrollbar drags. It
     * records history by updating the current stop with the present weapon and gimmick, then
     * visiting the new one. Entering CREW, or GIMMICKS at index 4, starts a crew request before
     * the rebuild.
     */
    private void switchCategory(Category category) {
        if (category == null || (category == activeCategory && !restoringNavigation)) {
            return;
        }
        if (!restoringNavigation) {
            syncNumericValues();
            syncWeaponRuleValues();
        }
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        aiScrollbarDragging = false;
        aiScrollbarGrabOffset = 0;
        weaponScrollbarGrab = -1;
        if (!restoringNavigation) {
            navigation.replaceCurrent(new EditorLocation(
                    activeCategory,
                    selectedWeaponKey,
                    gimmickPanel.selected()));
            navigation.visit(new EditorLocation(
                    category,
                    selectedWeaponKey,
                    gimmickPanel.selected()));
        }
        activeCategory = category;
        crewSourceFlyoutOpen = false;
        if (category == Category.CREW
                || category == Category.GIMMICKS && gimmickPanel.selected() == 4) {
            requestCrewSnapshot();
        }
        method_37067();
        method_25426();
    }

    /**
     * Clears the loading state and keeps the selected seat only if it still exists. The status
     * comes from the message key, with a default message on failure. The boxes are synced before
     * the rebuild.
     */
    void receiveVehicleCrewSnapshot(
            int vehicleEntityId,
            boolean success,
            String messageKey,
            SuperbVehicleCrewSnapshot snapshot) {
        if (vehicleEntityId != entityId) {
            return;
        }
        syncNumericValues();
        syncWeaponRuleValues();
        crewLoading = false;
        crewRequestStartedAtMs = 0L;
        crewSnapshot = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
        if (selectedCrewSeat >= 0 && crewSnapshot.seats().stream()
                .noneMatch(seat -> seat.seatIndex() == selectedCrewSeat)) {
            selectedCrewSeat = -1;
        }
        if (messageKey != null && !messageKey.isBlank()) {
            crewStatus = tr(messageKey);
            crewStatusColor = success
                    ? -8519794
                    : -29570;
        } else if (!success) {
            crewStatus = tr("message.tacznpcfire.vehicle_crew.unavailable");
            crewStatusColor = -29570;
        } else {
            crewStatus = "";
        }
        method_37067();
        method_25426();
    }

    private void requestCrewSnapshot() {
        beginCrewOperation();
        VehicleNetwork.requestVehicleCrew(entityId);
    }

    /**
     * Marks crew as loading and records the start time, so the timeout and the blocked actions
     * apply.
     */
    private void beginCrewOperation() {
        crewLoading = true;
        crewRequestStartedAtMs = System.currentTimeMillis();
        crewStatus = tr("screen.tacznpcfire.vehicle_crew.loading");
        crewStatusColor = -3547393;
    }

    /**
     * Checked while the crew tab renders. Example: a request started at 1000 ms is still loading
     * at 5999 and times out at 6000.
     */
    private void updateCrewRequestTimeout() {
        if (!crewLoading || crewRequestStartedAtMs <= 0L) {
            return;
        }
        if (System.currentTimeMillis() - crewRequestStartedAtMs < CREW_REQUEST_TIMEOUT_MS) {
            return;
        }
        crewLoading = false;
        crewRequestStartedAtMs = 0L;
        crewStatus = tr("message.tacznpcfire.vehicle_crew.snapshot_timeout");
        crewStatusColor = -29570;
    }

    /**
     * Opens only for a known, empty seat with no request in flight, and clears the previous
     * search.
     */
    private void openCrewSourceFlyout() {
        SuperbVehicleSeatSnapshot seat = selectedCrewSeat();
        if (crewLoading || seat == null || seat.occupied()) {
            return;
        }
        crewSourceFlyoutOpen = true;
        crewSourceScroll = 0;
        crewSourceSearch = "";
        method_37067();
        method_25426();
    }

    private void closeCrewSourceFlyout() {
        crewSourceFlyoutOpen = false;
        crewSourceSearch = value(crewSourceSearchBox, crewSourceSearch);
        method_37067();
        method_25426();
    }

    private int crewPolicyTextWidth() {
        return field_22793.method_1727(tr("dwe.crew.destruction"));
    }

    /**
     * The control is as wide as its option label plus 28, kept between 100 and 804.
     */
    private int crewPolicyControlWidth() {
        return Math.min(804, Math.max(
                100,
                field_22793.method_1727(tr(
                                "dwe.crew.destruction." + gimmicks.crewDestruction
                                        .toLowerCase(Locale.ROOT))) + 28));
    }

    private boolean crewPolicyFlow() {
        // Example: a label 300 wide and a control 520 wide need 300 + 12 + 520 = 832, more than
        // 804, so the control moves below the label.
        return crewPolicyTextWidth() + 12 + crewPolicyControlWidth() > 804;
    }

    private int crewPolicyLines() {
        return TaczNpcFireUiTheme.wrap(
                field_22793,
                tr("dwe.crew.destruction"),
                804,
                Integer.MAX_VALUE).size();
    }

    private int crewPolicyHeight() {
        // Example: flowed with two label lines gives 32 + 20 = 52.
        return crewPolicyFlow() ? 32 + crewPolicyLines() * 10 : 28;
    }

    private SuperbVehicleCrewUiLayout.Layout crewLayout() {
        return SuperbVehicleCrewUiLayout.editor(
                panelLeft(), panelTop(), crewPolicyHeight());
    }

    private SuperbVehicleSeatSnapshot selectedCrewSeat() {
        return crewSeat(selectedCrewSeat);
    }

    private SuperbVehicleSeatSnapshot crewSeat(int seatIndex) {
        for (SuperbVehicleSeatSnapshot seat : crewSnapshot.seats()) {
            if (seat.seatIndex() == seatIndex) {
                return seat;
            }
        }
        return null;
    }

    /**
     * Filters by the chosen kind, then by a case-insensitive substring of the display name, entity
     * type or reference. The live box text is used when the box exists.
     */
    private List<SuperbVehicleNpcSourceOption> filteredCrewSources() {
        String query = value(crewSourceSearchBox, crewSourceSearch);
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        return crewSnapshot.sources().stream()
                .filter(source -> source.kind() == crewSourceKind)
                .filter(source -> normalized.isBlank()
                        || source.displayName().toLowerCase(Locale.ROOT).contains(normalized)
                        || source.entityType().toLowerCase(Locale.ROOT).contains(normalized)
                        || source.reference().toLowerCase(Locale.ROOT).contains(normalized))
                .toList();
    }

    /**
     * Joins every role that applies, such as "Driver / Turret", and falls back to passenger.
     */
    private String crewSeatRole(SuperbVehicleSeatSnapshot seat) {
        List<String> roles = new ArrayList<>();
        if (seat.driver()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.driver"));
        }
        if (seat.turretController()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.turret"));
        }
        if (seat.passengerWeaponController()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.passenger_weapon"));
        }
        if (roles.isEmpty()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.passenger"));
        }
        return String.join(" / ", roles);
    }

    /**
     * Copies the numeric AI boxes, the count box and the priority boxes into the draft. Fields
     * without a box in this build keep their stored values.
     */
    private void syncNumericValues() {
        for (var entry : numericBoxes.entrySet()) {
            SuperbVehicleAiModeProfile.Field field = entry.getKey();
            numericValues.put(field, decimal(entry.getValue(), numeric(field)));
        }
        weaponsPerAttack = Math.max(1, Math.min(64, (int) Math.round(
                decimal(weaponsPerAttackBox, weaponsPerAttack))));
        syncTargetPriorityValues();
    }

    private void syncTargetPriorityValues() {
        personnelPriority = priorityValue(personnelPriorityBox, personnelPriority);
        groundVehiclePriority = priorityValue(groundVehiclePriorityBox, groundVehiclePriority);
        airVehiclePriority = priorityValue(airVehiclePriorityBox, airVehiclePriority);
    }

    /**
     * Example: 150 becomes 100, and a blank box keeps the fallback.
     */
    private int priorityValue(class_342 box, int fallback) {
        return Math.max(0, Math.min(100, (int) Math.round(decimal(box, fallback))));
    }

    /**
     * An enabled weapon keeps a preference of at least 1, so typing 0 does not disable it; a
     * disabled weapon stores 0. The fire wait never goes below the weapon's native wait. Ammo
     * values are synced last.
     */
    private void syncWeaponRuleValues() {
        WeaponRuleDraft rule = weaponRules.get(selectedWeaponKey);
        if (rule != null && weaponPreferenceBox != null) {
            int preference = priorityValue(weaponPreferenceBox, rule.preferenceWeight);
            rule.setPreferenceWeight(rule.enabled ? Math.max(1, preference) : 0);
        }
        if (rule != null && weaponAccuracyBox != null) rule.setAccuracy(decimal(weaponAccuracyBox, rule.accuracy));
        SuperbVehicleWeaponOption option = selectedWeaponOption();
        if (rule != null && weaponFireWaitTicksBox != null) {
            int nativeMinimum = option == null ? 0 : option.nativeFireWaitTicks();
            int configured = (int) Math.round(decimal(weaponFireWaitTicksBox, rule.fireWaitTicks));
            rule.setFireWaitTicks(Math.max(nativeMinimum, configured));
        }
        syncAmmoPolicyValues();
    }

    /**
     * The draft setters clamp the magazine to 0..4096, the reserve to 0..999999 and the reload to
     * 1..1200 ticks. Example: 2.3 seconds becomes 46 ticks.
     */
    private void syncAmmoPolicyValues() {
        AmmoPolicyDraft ammo = currentAmmoPolicyDraft();
        if (ammoMagazineBox != null) ammo.setMagazineCapacity((int) Math.round(decimal(ammoMagazineBox, ammo.magazineCapacity)));
        if (ammoReserveBox != null) ammo.setReserveRounds((int) Math.round(decimal(ammoReserveBox, ammo.reserveRounds)));
        if (ammoReloadSecondsBox != null) {
            double seconds = decimal(ammoReloadSecondsBox, ammo.reloadTicks / 20.0D);
            ammo.setReloadTicks((int) Math.round(seconds * 20.0D));
        }
    }

    /**
     * Rules are listed in weapon option order, and options without a draft are skipped.
     */
    private List<SuperbVehicleWeaponRule> currentWeaponRules() {
        List<SuperbVehicleWeaponRule> result = new ArrayList<>();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            WeaponRuleDraft rule = weaponRules.get(option.key());
            if (rule != null) result.add(rule.toRule());
        }
        return List.copyOf(result);
    }

    private List<SuperbVehicleWeaponAmmoPolicy> currentWeaponAmmoPolicies() {
        List<SuperbVehicleWeaponAmmoPolicy> result = new ArrayList<>();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            AmmoPolicyDraft ammo = weaponAmmoPolicies.get(option.key());
            if (ammo != null) result.add(new SuperbVehicleWeaponAmmoPolicy(option.key(), ammo.toPolicy()));
        }
        return List.copyOf(result);
    }

    /**
     * Syncs every box, then builds the full policy. The mode is sent as OFF when disabled, and the
     * allowed-weapon list is derived from enabled rules. Because it syncs, callers also use it to
     * commit typed values.
     */
    private SuperbVehicleAiPolicySnapshot currentPolicy() {
        syncNumericValues();
        syncWeaponRuleValues();
        List<SuperbVehicleWeaponRule> rules = currentWeaponRules();
        List<String> allowedWeapons = rules.stream().filter(SuperbVehicleWeaponRule::enabled).map(SuperbVehicleWeaponRule::weaponKey).toList();
        return new SuperbVehicleAiPolicySnapshot(enabled, enabled ? mode : "OFF", selectedFactionId, doctrineId,
                numeric(SuperbVehicleAiModeProfile.Field.GUARD_RADIUS), numeric(SuperbVehicleAiModeProfile.Field.ACQUISITION_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.ENGAGEMENT_RANGE), numeric(SuperbVehicleAiModeProfile.Field.MOVEMENT_SPEED),
                toggle(SuperbVehicleAiModeProfile.Field.FRIENDLY_FIRE), debug, allowedWeapons,
                numeric(SuperbVehicleAiModeProfile.Field.AWARENESS_FOV), integer(SuperbVehicleAiModeProfile.Field.DETECTION_DELAY),
                toggle(SuperbVehicleAiModeProfile.Field.CLOSE_DETECTION), numeric(SuperbVehicleAiModeProfile.Field.CLOSE_DISTANCE),
                toggle(SuperbVehicleAiModeProfile.Field.DAMAGE_ALERT), toggle(SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE),
                numeric(SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE_RADIUS),
                integer(SuperbVehicleAiModeProfile.Field.TARGET_RETENTION), toggle(SuperbVehicleAiModeProfile.Field.SOUND_DETECTION),
                numeric(SuperbVehicleAiModeProfile.Field.SOUND_GUNSHOT_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.SOUND_RELOAD_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.SOUND_BLOCK_BREAK_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.SOUND_BLOCK_PLACE_RANGE),
                integer(SuperbVehicleAiModeProfile.Field.WANDER_PAUSE_MIN),
                integer(SuperbVehicleAiModeProfile.Field.WANDER_PAUSE_MAX),
                integer(SuperbVehicleAiModeProfile.Field.PATROL_WAIT),
                numeric(SuperbVehicleAiModeProfile.Field.APPROACH_DISTANCE),
                numeric(SuperbVehicleAiModeProfile.Field.RETREAT_DISTANCE),
                toggle(SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION), "",
                toggle(SuperbVehicleAiModeProfile.Field.BURST_FIRE),
                integer(SuperbVehicleAiModeProfile.Field.BURST_MIN_SHOTS),
                integer(SuperbVehicleAiModeProfile.Field.BURST_MAX_SHOTS),
                integer(SuperbVehicleAiModeProfile.Field.BURST_PAUSE),
                weaponUseMode.name(), weaponsPerAttack,
                new CombatTargetPolicy(targetSelector.selectedIds(), targetTagRulesEnabled, targetTagsAttackSameFaction, targetIncludeTags, targetExcludeTags),
                rules, new SuperbVehicleTargetPriorityPolicy(targetPriorityMode, personnelPriority, groundVehiclePriority,
                airVehiclePriority, retaliationPriorityBonus, currentTargetPriorityBonus, targetSwitchThreshold),
                ammoPolicyScope, globalAmmoPolicy.toPolicy(), currentWeaponAmmoPolicies(), gimmicks.policy());
    }

    /**
     * Reads and normalizes the yaw box into vehicleYaw, then builds the movement from the draft
     * fields and route points.
     */
    private SuperbVehicleMovementSnapshot currentMovement() {
        vehicleYaw = normalizeVehicleYawInput(decimal(vehicleYawBox, vehicleYaw));
        return new SuperbVehicleMovementSnapshot(combatMode, homeDimension, homeDefined, homeX, homeY, homeZ,
                vehicleX, vehicleY, vehicleZ, vehicleYaw, applyVehicleYaw,
                useCurrentVehicleAsHome,
                routeEditor.points().stream().map(point -> new SuperbVehicleWaypoint(point.x(), point.y(), point.z())).toList());
    }

    /**
     * True when either the policy or the movement differs from the saved state. Both checks sync
     * the boxes.
     */
    private boolean hasUnsavedChanges() {
        return viewModel.hasUnsavedChanges(currentPolicy()) || !currentMovement().equals(savedMovement);
    }

    /**
     * Closes at once when nothing is unsaved; otherwise it opens the dialog and closes any picker.
     */
    private void requestClose() { if (!hasUnsavedChanges()) { closeToParent(); return; } closeConfirmOpen = true; closePicker(); }

    /**
     * A 280 by 104 dialog, centred, at a depth of 1600. handleCloseConfirmClick repeats its button
     * geometry, so the two must change together.
     */
    private void renderCloseConfirm(class_332 graphics, int mouseX, int mouseY) {
        int width = 280; int height = 104; int x = (editorWidth() - width) / 2; int y = (editorHeight() - height) / 2;
        int buttonY = y + height - 30;
        int closeX = x + width - 154; int stayX = x + width - 76;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0D, 0.0D, 1600.0D);
        graphics.method_25294(0, 0, editorWidth(), editorHeight(), -1342177280);
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, width, height);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.close_unsaved_title"), x + 12, y + 12, -5767312, false);
        TaczNpcFireUiTheme.drawWrappedText(graphics, this.field_22793, tr("screen.tacznpcfire.close_unsaved_body"), x + 12, y + 34, width - 24, -1511688, 2);
        TaczNpcFireUiTheme.drawFlatButton(graphics, this.field_22793, closeX, buttonY, 70, 18, tr("screen.tacznpcfire.close_unsaved_yes"), contains(closeX, buttonY, 70, 18, mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, this.field_22793, stayX, buttonY, 64, 18, tr("screen.tacznpcfire.close_unsaved_no"), contains(stayX, buttonY, 64, 18, mouseX, mouseY), true);
        graphics.method_51448().method_22909();
    }

    private boolean handleCloseConfirmClick(double mouseX, double mouseY) {
        int width = 280; int height = 104; int x = (editorWidth() - width) / 2; int y = (editorHeight() - height) / 2;
        int buttonY = y + height - 30;
        int closeX = x + width - 154; int stayX = x + width - 76;
        if (contains(closeX, buttonY, 70, 18, mouseX, mouseY)) { closeConfirmOpen = false; closeToParent(); return true; }
        if (contains(stayX, buttonY, 64, 18, mouseX, mouseY)) { closeConfirmOpen = false; return true; }
        // The dialog is modal: clicks outside its buttons are swallowed.
        return true;
    }

    private void closeToParent() { class_310.method_1551().method_1507(this.parent); }

    // Looks the edit box method up by its runtime name first, then by its mapped name.
    private static Object invokeBox(class_342 box, String runtimeName, String mappedName, Class<?>[] parameterTypes, Object... args) {
        // Any reflection failure, including a method missing under both names, is rethrown
        // unchecked naming the second name, so a broken box setup stops the build.
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_342.class, runtimeName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_342.class, mappedName, parameterTypes);
            }
            return method.invoke(box, args);
        } catch (ReflectiveOperationException exception) { throw new IllegalStateException("Could not access EditBox method " + mappedName, exception); }
    }

    private static String tr(String key, Object... args) { return DwClientText.translate(key, args); }

    /**
     * One page of AI fields, placed at a vertical offset inside the scrollable viewport.
     * Offset and height place a section within the scrollable content before the scroll is
     * applied.
     */
    private record AiSection(SuperbVehicleAiModeProfile.Page page,
                             List<SuperbVehicleAiModeProfile.Field> fields,
                             int offset,
                             int height) {
    }

    /**
     * The four-argument form marks the row as enabled.
     */
    private record PickerOption(String key, String label, int color, boolean selected, boolean enabled) {
        private PickerOption(String key, String label, int color, boolean selected) { this(key, label, color, selected, true); }
    }

    private record PickerLayout(SuperbVehicleAiEditorLayout.Bounds outer, SuperbVehicleAiEditorLayout.Bounds list,
                                int rows, boolean anchored) {}

    /**
     * Adapts the categories to the tab panel. Every category is available, and there are no
     * sub-tabs.
     */
    private final class VehicleCategoryTabHost implements TaczNpcFireConfigTabPanel.Host<Category, Category> {
        public Iterable<Category> tabs() { return List.of(Category.values()); }
        @Override public boolean isAvailable(Category tab) { return tab != null; }
        @Override public boolean isActive(Category tab) { return tab == activeCategory; }
        @Override public String label(Category tab) { return tr(tab.labelKey); }
        /**
         * Returns the raw key; addTooltip translates it when the help region is shown.
         */
        @Override public String tooltip(Category tab) { return tab.subtitleKey; }
        @Override public void select(Category tab) { switchCategory(tab); }
        @Override public boolean showSubTabs(Category tab) { return false; }
        public Iterable<Category> subTabs() { return List.of(); }
        @Override public String subLabel(Category subTab) { return ""; }
        @Override public String subTooltip(Category subTab) { return ""; }
        @Override public void selectSubTab(Category subTab) {}
        /**
         * A label wrapped in brackets is drawn without them and marked selected, so "[AI]" shows
         * AI as the selected tab.
         */
        public void addButton(int x, int y, int width, int height, String label, Runnable action) {
            String value = label == null ? "" : label;
            // A label wrapped in brackets marks the selected tab.
            boolean selected = value.startsWith("[") && value.endsWith("]") && value.length() >= 2;
            String visible = selected ? value.substring(1, value.length() - 1) : value;
            class_4185 button = TaczNpcFireUiTheme.selectedCategoryButton(x, y, width, height, visible, () -> selected, ignored -> action.run());
            method_37063(button);
        }
        public void addTooltip(int x, int y, int width, int height, String tooltipKey) {
            helpController.addRegion(x, y, width, height, () -> tr(tooltipKey), () -> tr(tooltipKey), false);
        }
    }

    /**
     * An editable copy of an ammo policy. A null policy starts from defaults, and the setters
     * clamp every number.
     */
    private static final class AmmoPolicyDraft {
        private SuperbVehicleAmmoMode mode;
        private int magazineCapacity;
        private int reserveRounds;
        private int reloadTicks;

        private AmmoPolicyDraft(SuperbVehicleAmmoPolicy policy) {
            SuperbVehicleAmmoPolicy safe = policy == null ? SuperbVehicleAmmoPolicy.defaults() : policy;
            this.mode = safe.parsedMode();
            this.magazineCapacity = safe.magazineCapacity();
            this.reserveRounds = safe.reserveRounds();
            this.reloadTicks = safe.reloadTicks();
        }

        private void setMagazineCapacity(int value) { magazineCapacity = Math.max(0, Math.min(4096, value)); }
        private void setReserveRounds(int value) { reserveRounds = Math.max(0, Math.min(999_999, value)); }
        private void setReloadTicks(int value) { reloadTicks = Math.max(1, Math.min(1200, value)); }
        private SuperbVehicleAmmoPolicy toPolicy() { return new SuperbVehicleAmmoPolicy(mode.name(), magazineCapacity, reserveRounds, reloadTicks); }
    }

    /**
     * enabled follows preferenceWeight > 0, and lastEnabledPreferenceWeight holds the weight to
     * restore. Example: a weight of 7 disabled becomes 0 with 7 remembered, and enabling it
     * restores 7.
     */
    private static final class WeaponRuleDraft {
        private final String weaponKey;
        private int preferenceWeight;
        /**
         * Starts at the NORMAL weight, so a rule loaded as disabled is re-enabled at that weight.
         */
        private int lastEnabledPreferenceWeight = SuperbVehicleWeaponPreference.NORMAL.weight();
        private double accuracy;
        private SuperbVehicleWeaponCrewRequirement crewRequirement;
        private boolean pauseMovementBeforeFire;
        private int fireWaitTicks;
        private boolean enabled;

        private WeaponRuleDraft(SuperbVehicleWeaponRule rule) {
            this.weaponKey = rule.weaponKey();
            setPreferenceWeight(rule.preferenceWeight());
            setAccuracy(rule.accuracy());
            this.crewRequirement = rule.crewRequirement();
            this.pauseMovementBeforeFire = rule.pauseMovementBeforeFire();
            setFireWaitTicks(rule.fireWaitTicks());
        }

        private void setPreferenceWeight(int preferenceWeight) {
            // Clamping happens before the enabled flag is derived, so the flag matches the weight
            // actually stored.
            this.preferenceWeight = SuperbVehicleWeaponRule.clampPreferenceWeight(preferenceWeight);
            this.enabled = this.preferenceWeight > 0;
            if (this.enabled) lastEnabledPreferenceWeight = this.preferenceWeight;
        }

        private void setEnabled(boolean enabled) {
            if (enabled) {
                // Re-enabling restores the remembered weight, and never less than 1.
                setPreferenceWeight(Math.max(1, lastEnabledPreferenceWeight));
                return;
            }
            if (preferenceWeight > 0) lastEnabledPreferenceWeight = preferenceWeight;
            preferenceWeight = 0;
            this.enabled = false;
        }
        private void setAccuracy(double accuracy) { this.accuracy = SuperbVehicleWeaponRule.clampAccuracy(accuracy); }
        private void setFireWaitTicks(int fireWaitTicks) { this.fireWaitTicks = SuperbVehicleWeaponRule.clampFireWaitTicks(fireWaitTicks); }
        private SuperbVehicleWeaponRule toRule() { return new SuperbVehicleWeaponRule(weaponKey, preferenceWeight, accuracy, crewRequirement, pauseMovementBeforeFire, fireWaitTicks); }
    }
}
