package net.lorvifen.warfare.vehicle.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.TaczNpcFireConfigTabPanel;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoMode;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWaypoint;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponPreference;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private final class_437 parent;
    private SuperbVehicleAiEditorContext editorContext;
    private SuperbVehicleMovementSnapshot savedMovement;
    private final SuperbVehicleAiConfigViewModel viewModel;
    private final CombatTargetSelectorModel targetSelector;
    private final EditorHelpController helpController = new EditorHelpController();
    private final VehicleGimmickDraft gimmicks;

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
    private final Map<String, AmmoPolicyDraft> weaponAmmoPolicies = new LinkedHashMap<>();
    private String combatMode;
    private String homeDimension;
    private boolean homeDefined;
    private double homeX;
    private double homeY;
    private double homeZ;
    private double vehicleYaw;
    private boolean applyVehicleYaw;
    private final double vehicleX;
    private final double vehicleY;
    private final double vehicleZ;
    private boolean useCurrentVehicleAsHome;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private boolean closeConfirmOpen;
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private String selectedWeaponKey = "";
    private class_342 weaponPreferenceBox;
    private class_342 weaponAccuracyBox;
    private class_342 weaponFireWaitTicksBox;
    private class_342 ammoMagazineBox;
    private class_342 ammoReserveBox;
    private class_342 ammoReloadSecondsBox;
    private class_342 vehicleYawBox;
    private boolean targetTagRulesEnabled;
    private boolean targetTagsAttackSameFaction;
    private String targetPriorityMode;
    private int personnelPriority;
    private int groundVehiclePriority;
    private int airVehiclePriority;
    private int retaliationPriorityBonus;
    private int currentTargetPriorityBonus;
    private int targetSwitchThreshold;
    private class_342 personnelPriorityBox;
    private class_342 groundVehiclePriorityBox;
    private class_342 airVehiclePriorityBox;
    private List<String> targetIncludeTags = List.of();
    private List<String> targetExcludeTags = List.of();

    private void syncTargetPriorityValues() {
        personnelPriority = priorityValue(personnelPriorityBox, personnelPriority);
        groundVehiclePriority = priorityValue(groundVehiclePriorityBox, groundVehiclePriority);
        airVehiclePriority = priorityValue(airVehiclePriorityBox, airVehiclePriority);
    }

    /**
     * Rounds and clamps to 0..100. For example, 57.6 gives 58, 150 gives 100 and -3 gives 0.
     */
    private int priorityValue(class_342 box, int fallback) {
        return Math.max(0, Math.min(100, (int) Math.round(decimal(box, fallback))));
    }

    private void syncWeaponRuleValues() {
        WeaponRuleDraft rule = weaponRules.get(selectedWeaponKey);
        if (rule != null && weaponPreferenceBox != null) {
            int preference = priorityValue(weaponPreferenceBox, rule.preferenceWeight);
            // An enabled rule keeps a weight of at least 1, so typing 0 in the box cannot silently
            // disable it; only a disabled rule stores 0. For example, 0 typed while enabled saves
            // as 1.
            rule.setPreferenceWeight(rule.enabled ? Math.max(1, preference) : 0);
        }
        if (rule != null && weaponAccuracyBox != null) rule.setAccuracy(decimal(weaponAccuracyBox, rule.accuracy));
        SuperbVehicleWeaponOption option = selectedWeaponOption();
        if (rule != null && weaponFireWaitTicksBox != null) {
            int nativeMinimum = option == null ? 0 : option.nativeFireWaitTicks();
            int configured = (int) Math.round(decimal(weaponFireWaitTicksBox, rule.fireWaitTicks));
            // The configured wait is never below the weapon's native fire wait. With no selected
            // option the floor is 0; for example, native 8 and typed 5 gives 8.
            rule.setFireWaitTicks(Math.max(nativeMinimum, configured));
        }
        syncAmmoPolicyValues();
    }

    private void syncAmmoPolicyValues() {
        AmmoPolicyDraft ammo = currentAmmoPolicyDraft();
        if (ammoMagazineBox != null) ammo.setMagazineCapacity((int) Math.round(decimal(ammoMagazineBox, ammo.magazineCapacity)));
        if (ammoReserveBox != null) ammo.setReserveRounds((int) Math.round(decimal(ammoReserveBox, ammo.reserveRounds)));
        if (ammoReloadSecondsBox != null) {
            // The box shows seconds but the draft stores ticks at 20 per second. For example, 2.5
            // s becomes 50 ticks. The setter then clamps to 1..1200, so 0 s saves as 1 tick and
            // anything above 60 s saves as 1200.
            double seconds = decimal(ammoReloadSecondsBox, ammo.reloadTicks / 20.0D);
            ammo.setReloadTicks((int) Math.round(seconds * 20.0D));
        }
    }

    private List<SuperbVehicleWeaponRule> currentWeaponRules() {
        List<SuperbVehicleWeaponRule> result = new ArrayList<>();
        // Output order follows editorContext.weaponOptions(), not map insertion order. Options
        // without a draft are left out, and drafts whose key is not an option are never emitted.
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            WeaponRuleDraft rule = weaponRules.get(option.key());
            if (rule != null) result.add(rule.toRule());
        }
        // Callers get an unmodifiable snapshot, detached from later draft edits.
        return List.copyOf(result);
    }

    private List<SuperbVehicleWeaponAmmoPolicy> currentWeaponAmmoPolicies() {
        List<SuperbVehicleWeaponAmmoPolicy> result = new ArrayList<>();
        // Same ordering and filtering as currentWeaponRules().
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            AmmoPolicyDraft ammo = weaponAmmoPolicies.get(option.key());
            if (ammo != null) result.add(new SuperbVehicleWeaponAmmoPolicy(option.key(), ammo.toPolicy()));
        }
        return List.copyOf(result);
    }

    private SuperbVehicleAiPolicySnapshot currentPolicy() {
        // Both syncs must run before any field is read below, or values typed into boxes since the
        // last sync would be missed.
        syncNumericValues();
        syncWeaponRuleValues();
        List<SuperbVehicleWeaponRule> rules = currentWeaponRules();
        // Allowed weapons are exactly the rules whose weight is above zero, in weapon option
        // order.
        List<String> allowedWeapons = rules.stream().filter(SuperbVehicleWeaponRule::enabled).map(SuperbVehicleWeaponRule::weaponKey).toList();
        // A disabled policy always reports mode "OFF", whatever mode is selected.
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

    private SuperbVehicleMovementSnapshot currentMovement() {
        vehicleYaw = normalizeVehicleYawInput(decimal(vehicleYawBox, vehicleYaw));
        return new SuperbVehicleMovementSnapshot(combatMode, homeDimension, homeDefined, homeX, homeY, homeZ,
                vehicleX, vehicleY, vehicleZ, vehicleYaw, applyVehicleYaw,
                useCurrentVehicleAsHome,
                routeEditor.points().stream().map(point -> new SuperbVehicleWaypoint(point.x(), point.y(), point.z())).toList());
    }

    private boolean hasUnsavedChanges() {
        // This is not a pure check. currentPolicy() writes every edit box back into the fields and
        // drafts, and currentMovement() rewrites vehicleYaw. Movement is only compared when the
        // policy is unchanged.
        return viewModel.hasUnsavedChanges(currentPolicy()) || !currentMovement().equals(savedMovement);
    }

    /**
     * With unsaved changes the screen stays open and the confirm dialog replaces any open picker.
     */
    private void requestClose() { if (!hasUnsavedChanges()) { closeToParent(); return; } closeConfirmOpen = true; closePicker(); }

    private void renderCloseConfirm(class_332 graphics, int mouseX, int mouseY) {
        // This geometry must match handleCloseConfirmClick exactly, or clicks will miss the drawn
        // buttons. For example, with x at the panel's left edge, the close button spans
        // x+126..x+196 and the stay button x+204..x+268, both at y+74.
        int width = 280; int height = 104; int x = (editorWidth() - width) / 2; int y = (editorHeight() - height) / 2;
        int buttonY = y + height - 30;
        int closeX = x + width - 154; int stayX = x + width - 76;
        // The pushed pose is lifted far along z so the dialog and its dimming overlay draw over
        // the rest of the editor. The pop at the end restores the transform.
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
        // Keep in sync with renderCloseConfirm; both compute the same button rectangles.
        int width = 280; int height = 104; int x = (editorWidth() - width) / 2; int y = (editorHeight() - height) / 2;
        int buttonY = y + height - 30;
        int closeX = x + width - 154; int stayX = x + width - 76;
        // The modal flag is cleared before switching screens, so the dialog never stays armed.
        if (contains(closeX, buttonY, 70, 18, mouseX, mouseY)) { closeConfirmOpen = false; closeToParent(); return true; }
        if (contains(stayX, buttonY, 64, 18, mouseX, mouseY)) { closeConfirmOpen = false; return true; }
        // The dialog is modal: clicks outside its buttons are swallowed.
        return true;
    }

    private void closeToParent() { class_310.method_1551().method_1507(this.parent); }

    // Looks the edit box method up by its runtime name first, then by its mapped name.
    private static Object invokeBox(class_342 box, String runtimeName, String mappedName, Class<?>[] parameterTypes, Object... args) {
        // Any reflective failure, including the mapped name also being absent, surfaces as an
        // IllegalStateException naming the mapped method.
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

    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
    }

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

        /**
         * The suffix "ai", for example, gives the label key, plus ".title" and ".subtitle"
         * variants of it.
         */
        Category(String suffix) {
            String base = "screen.tacznpcfire.vehicle_ai.category." + suffix;
            labelKey = base;
            titleKey = base + ".title";
            subtitleKey = base + ".subtitle";
        }
    }

    private final class VehicleCategoryTabHost implements TaczNpcFireConfigTabPanel.Host<Category, Category> {
        public Iterable<Category> tabs() { return List.of(Category.values()); }
        /**
         * Every category is always selectable.
         */
        @Override public boolean isAvailable(Category tab) { return tab != null; }
        @Override public boolean isActive(Category tab) { return tab == activeCategory; }
        @Override public String label(Category tab) { return tr(tab.labelKey); }
        /**
         * Returns the raw key; addTooltip translates it when the help region is queried.
         */
        @Override public String tooltip(Category tab) { return tab.subtitleKey; }
        @Override public void select(Category tab) { switchCategory(tab); }
        @Override public boolean showSubTabs(Category tab) { return false; }
        public Iterable<Category> subTabs() { return List.of(); }
        @Override public String subLabel(Category subTab) { return ""; }
        @Override public String subTooltip(Category subTab) { return ""; }
        @Override public void selectSubTab(Category subTab) {}
        public void addButton(int x, int y, int width, int height, String label, Runnable action) {
            String value = label == null ? "" : label;
            // A label wrapped in brackets marks the selected tab.
            boolean selected = value.startsWith("[") && value.endsWith("]") && value.length() >= 2;
            // For example, "[AI]" is shown as "AI" with the selected style.
            String visible = selected ? value.substring(1, value.length() - 1) : value;
            // The selected state is fixed when the button is built, so a tab change needs the
            // buttons rebuilt to show.
            class_4185 button = TaczNpcFireUiTheme.selectedCategoryButton(x, y, width, height, visible, () -> selected, ignored -> action.run());
            method_37063(button);
        }
        public void addTooltip(int x, int y, int width, int height, String tooltipKey) {
            helpController.addRegion(x, y, width, height, () -> tr(tooltipKey), () -> tr(tooltipKey), false);
        }
    }

    private record AiSection(SuperbVehicleAiModeProfile.Page page, List<SuperbVehicleAiModeProfile.Field> fields,
            int offset, int height) {}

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

    private record PickerOption(String key, String label, int color, boolean selected, boolean enabled) {
        /**
         * Options built without the flag are enabled.
         */
        private PickerOption(String key, String label, int color, boolean selected) { this(key, label, color, selected, true); }
    }

    private record PickerLayout(SuperbVehicleAiEditorLayout.Bounds outer, SuperbVehicleAiEditorLayout.Bounds list, int rows, boolean anchored) {}

    private static final class AmmoPolicyDraft {
        private SuperbVehicleAmmoMode mode;
        private int magazineCapacity;
        private int reserveRounds;
        private int reloadTicks;

        private AmmoPolicyDraft(SuperbVehicleAmmoPolicy policy) {
            // A null policy starts the draft from the defaults.
            SuperbVehicleAmmoPolicy safe = policy == null ? SuperbVehicleAmmoPolicy.defaults() : policy;
            this.mode = safe.parsedMode();
            this.magazineCapacity = safe.magazineCapacity();
            this.reserveRounds = safe.reserveRounds();
            this.reloadTicks = safe.reloadTicks();
        }

        /**
         * Magazine capacity is kept within 0..4096.
         */
        private void setMagazineCapacity(int value) { magazineCapacity = Math.max(0, Math.min(4096, value)); }
        /**
         * Reserve rounds are kept within 0..999999.
         */
        private void setReserveRounds(int value) { reserveRounds = Math.max(0, Math.min(999_999, value)); }
        /**
         * Reload is kept within 1..1200 ticks, so it never reaches zero.
         */
        private void setReloadTicks(int value) { reloadTicks = Math.max(1, Math.min(1200, value)); }
        private SuperbVehicleAmmoPolicy toPolicy() { return new SuperbVehicleAmmoPolicy(mode.name(), magazineCapacity, reserveRounds, reloadTicks); }
    }

    private static final class WeaponRuleDraft {
        private final String weaponKey;
        private int preferenceWeight;
        /**
         * A rule loaded as disabled restores the NORMAL weight when first enabled.
         */
        private int lastEnabledPreferenceWeight = SuperbVehicleWeaponPreference.NORMAL.weight();
        private double accuracy;
        private SuperbVehicleWeaponCrewRequirement crewRequirement;
        private boolean pauseMovementBeforeFire;
        private int fireWaitTicks;
        private boolean enabled;

        /**
         * The enabled flag is derived from the loaded weight rather than read from the rule.
         */
        private WeaponRuleDraft(SuperbVehicleWeaponRule rule) {
            this.weaponKey = rule.weaponKey();
            setPreferenceWeight(rule.preferenceWeight());
            setAccuracy(rule.accuracy());
            this.crewRequirement = rule.crewRequirement();
            this.pauseMovementBeforeFire = rule.pauseMovementBeforeFire();
            setFireWaitTicks(rule.fireWaitTicks());
        }

        /**
         * The enabled flag always follows the clamped weight, and every positive weight is
         * remembered for a later re-enable.
         */
        private void setPreferenceWeight(int preferenceWeight) {
            this.preferenceWeight = SuperbVehicleWeaponRule.clampPreferenceWeight(preferenceWeight);
            this.enabled = this.preferenceWeight > 0;
            if (this.enabled) lastEnabledPreferenceWeight = this.preferenceWeight;
        }

        /**
         * Re-enabling restores the last positive weight, at least 1. Disabling zeroes the weight
         * but keeps that memory.
         */
        private void setEnabled(boolean enabled) {
            if (enabled) {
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
