package net.lorvifen.warfare.vehicle.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoMode;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Editor screen for a vehicle's AI settings. It keeps drafts of weapon rules and ammo policies and
 * rebuilds its widgets whenever a choice changes which fields are shown.
 */
final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private SuperbVehicleAiEditorContext editorContext;
    private final EditorHelpController helpController = new EditorHelpController();
    private final VehicleGimmickPanel gimmickPanel = new VehicleGimmickPanel();
    private final VehicleGimmickDraft gimmicks;

    private Category activeCategory = Category.OVERVIEW;
    private SuperbVehicleWeaponUseMode weaponUseMode;
    private int weaponsPerAttack;
    private String ammoPolicyScope;
    private AmmoPolicyDraft globalAmmoPolicy;
    private final Map<String, AmmoPolicyDraft> weaponAmmoPolicies = new LinkedHashMap<>();
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private int weaponRuleScroll;
    private String selectedWeaponKey = "";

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
         * Each category derives its three translation keys from one suffix, e.g. WEAPONS gives
         * "...category.weapons", "...weapons.title" and "...weapons.subtitle".
         */
        Category(String suffix) {
            String base = "screen.tacznpcfire.vehicle_ai.category." + suffix;
            this.labelKey = base;
            this.titleKey = base + ".title";
            this.subtitleKey = base + ".subtitle";
        }
    }

    static SuperbVehicleAiEditorLayout.Bounds aiMovementRouteArea(SuperbVehicleAiEditorLayout.Bounds section) {
        // The route area sits 102 px below the section top (24 + 56 + 22), is inset 8 px on each
        // side and is 130 px tall. For a section at y 40 and 400 wide, that gives y 142 and width
        // 384.
        return new SuperbVehicleAiEditorLayout.Bounds(section.x() + 8, section.y() + 24 + 56 + 22, section.width() - 16, 130);
    }

    /**
     * Builds the weapons category: the use-policy row, then the weapon list and the selected
     * weapon's detail fields. Widgets read their values from the drafts, so callers must flush
     * typed text before calling this again.
     */
    private void addWeaponWidgets(int x, int y, int width) {
        // The weapon rows start 80 px below the category origin.
        int ruleY = y + 56 + 24;
        weaponUseModeButton = addButton(x + 142, ruleY + 2, 150, 18, weaponUseModeLabel(), button -> cycleWeaponUseMode());
        weaponsPerAttackBox = addTextBox(x + 500, ruleY + 2, 68, Integer.toString(weaponsPerAttack), 2, "screen.tacznpcfire.vehicle_ai.weapons_per_attack");
        setNumericFilter(weaponsPerAttackBox, true);
        // The per-attack count is only editable in COUNT mode.
        setBoxActive(weaponsPerAttackBox, weaponUseMode == SuperbVehicleWeaponUseMode.COUNT);
        ammoPolicyScopeButton = addButton(x + 686, ruleY + 2, 130, 18, ammoPolicyScopeLabel(), button -> cycleAmmoPolicyScope());
        helpController.addRegion(x, ruleY, width, 28, () -> tr("screen.tacznpcfire.vehicle_ai.weapon_use_policy"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_use_policy"), true);

        List<SuperbVehicleWeaponOption> options = editorContext.weaponOptions();
        // With no weapon options only the use-policy row is built; selection and scroll are reset
        // so a stale key or offset is not used later.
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
        // Clamp the scroll against the option count and the rows that fit, so a shrunk list never
        // leaves the view past its end.
        weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(weaponRuleScroll, options.size(), visibleRows);

        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        // With no selection or no draft for it, the list is shown without a detail panel.
        if (selected == null) {
            return;
        }
        WeaponRuleDraft rule = weaponRules.get(selected.key());
        if (rule == null) {
            return;
        }
        // The draft's fire wait is never allowed below the weapon's native fire wait, e.g. native
        // 10 ticks with a draft of 4 becomes 10; a draft of 15 stays 15.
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
        // Crew requirements only apply to weapons bound to a seat; with a negative seat index the
        // button is inactive.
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
        String cueLabel = tr("dwe.cue." + gimmicks.cue(selected.key()));
        String gimmickLabel = tr("dwe.gimmick.back");
        // Both shortcut buttons are sized to their label plus 18 px. The gimmick button sits 8 px
        // after the cue button, and the help region spans both.
        int cueWidth = field_22793.method_1727(cueLabel) + 18;
        int gimmickWidth = field_22793.method_1727(gimmickLabel) + 18;
        addButton(cueRow.controlX(), cueRow.controlY(), cueWidth, cueRow.controlHeight(), cueLabel, button -> {
            // Flush pending edits before the rebuild, which recreates every box from the drafts.
            syncWeaponRuleValues();
            gimmicks.cycleCue(selected.key());
            rebuildForConditionalFields();
        });
        addButton(cueRow.controlX() + cueWidth + 8, cueRow.controlY(), gimmickWidth, cueRow.controlHeight(),
                gimmickLabel, button -> { gimmickPanel.select(0); switchCategory(Category.GIMMICKS); });
        helpController.addRegion(cueRow.labelX(), cueRow.controlY(),
                (cueRow.controlX() + cueWidth + 8 + gimmickWidth) - cueRow.labelX(), cueRow.controlHeight(),
                () -> tr("dwe.gimmick.cue"), () -> tr("dwe.gimmick.cue_help"), true);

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
        // Reserve rounds only matter for limited ammo, so the box is read-only when ammo is
        // infinite.
        setBoxActive(ammoReserveBox, ammo.mode == SuperbVehicleAmmoMode.LIMITED);
        SuperbVehicleAiEditorLayout.RowBounds reloadRow = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 3);
        ammoReloadSecondsBox = addTextBox(reloadRow.controlX(), reloadRow.controlY(), reloadRow.controlWidth(),
                number(ammo.reloadTicks / 20.0D), 5, "screen.tacznpcfire.vehicle_ai.ammo.reload_seconds");
        setNumericFilter(ammoReloadSecondsBox, false);
        helpController.addRegion(ammoModeRow.labelX(), ammoModeRow.controlY(), detail.width() - 20,
                reloadRow.controlBounds().bottom() - ammoModeRow.controlY(), () -> tr("screen.tacznpcfire.vehicle_ai.ammo.section"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.ammo.section"), true);
    }

    private SuperbVehicleAiEditorLayout.Bounds weaponListViewport() {
        // This must give the same viewport that addWeaponWidgets builds, so the 16 and 80 offsets
        // and the 820 width have to stay in step with the x, y + 80 and width passed there.
        SuperbVehicleAiEditorLayout.Bounds rulesArea = SuperbVehicleAiEditorLayout.weaponRulesArea(panelLeft() + 16, panelTop() + 80,
                820);
        return SuperbVehicleAiEditorLayout.weaponListViewport(SuperbVehicleAiEditorLayout.weaponList(rulesArea));
    }

    private void cycleWeaponUseMode() {
        // The typed count is read back before the mode changes so an edit is not lost, then
        // rounded and clamped to 1..64, e.g. "0" becomes 1 and "100" becomes 64.
        weaponsPerAttack = Math.max(1, Math.min(64, (int) Math.round(decimal(weaponsPerAttackBox, weaponsPerAttack))));
        weaponUseMode = switch (weaponUseMode) {
            case SINGLE -> SuperbVehicleWeaponUseMode.COUNT;
            case COUNT -> SuperbVehicleWeaponUseMode.ALL_ELIGIBLE;
            case ALL_ELIGIBLE -> SuperbVehicleWeaponUseMode.SINGLE;
        };
        setButtonLabel(weaponUseModeButton, weaponUseModeLabel());
        setBoxActive(weaponsPerAttackBox, weaponUseMode == SuperbVehicleWeaponUseMode.COUNT);
    }

    private void toggleSelectedWeapon() {
        syncWeaponRuleValues();
        WeaponRuleDraft rule = weaponRules.get(selectedWeaponKey);
        if (rule == null) {
            return;
        }
        rule.setEnabled(!rule.enabled);
        // The preference box's active state is set only when widgets are built, so the screen is
        // rebuilt after the enabled flag flips.
        method_37067();
        method_25426();
    }

    private void cycleWeaponCrewRequirement() {
        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        WeaponRuleDraft rule = weaponRules.get(selectedWeaponKey);
        // Without a seat or a draft, nothing changes; this matches the inactive button.
        if (selected == null || selected.seatIndex() < 0 || rule == null) {
            return;
        }
        // Alternates between ALWAYS and REQUIRE_NPC; any other value becomes ALWAYS.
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
        return rule.crewRequirement == SuperbVehicleWeaponCrewRequirement.REQUIRE_NPC
                ? tr("screen.tacznpcfire.vehicle_ai.weapon_rule.crew_requirement.require_npc", selected.seatIndex() + 1)
                : tr("screen.tacznpcfire.vehicle_ai.weapon_rule.crew_requirement.always");
    }

    private void cycleAmmoPolicyScope() {
        // Typed values are flushed first so they land in the draft of the scope being left, not
        // the one being entered.
        syncWeaponRuleValues();
        // Any parsed scope other than GLOBAL switches to GLOBAL, so the stored value is always one
        // of the two enum names afterwards.
        ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope) == SuperbVehicleAmmoPolicyScope.GLOBAL
                ? SuperbVehicleAmmoPolicyScope.PER_WEAPON.name()
                : SuperbVehicleAmmoPolicyScope.GLOBAL.name();
        rebuildForConditionalFields();
    }

    private void cycleAmmoMode() {
        // Flush the ammo boxes before flipping the mode, since the rebuild reads the draft and
        // would discard unsaved text.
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
        // A missing draft is labelled as infinite.
        SuperbVehicleAmmoMode mode = ammo == null ? SuperbVehicleAmmoMode.INFINITE : ammo.mode;
        return tr("screen.tacznpcfire.vehicle_ai.ammo.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private AmmoPolicyDraft currentAmmoPolicyDraft() {
        return ammoPolicyForWeapon(selectedWeaponKey);
    }

    private AmmoPolicyDraft ammoPolicyForWeapon(String weaponKey) {
        // In global scope every weapon shares the single global draft, so an edit here changes all
        // weapons.
        if (SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope) == SuperbVehicleAmmoPolicyScope.GLOBAL) {
            return globalAmmoPolicy;
        }
        // A null key shares the "" entry. A weapon's first per-weapon draft is seeded from the
        // global policy's current values.
        return weaponAmmoPolicies.computeIfAbsent(weaponKey == null ? "" : weaponKey,
                ignored -> new AmmoPolicyDraft(globalAmmoPolicy.toPolicy()));
    }

    private String weaponUseModeLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.weapon_use_mode." + weaponUseMode.name().toLowerCase(Locale.ROOT));
    }

    private class_4185 addSwitch(int x, int y, BooleanSupplier selected,
            Supplier<String> label, class_4185.class_4241 onPress) {
        // Switches have a fixed 40 x 18 size; only the position varies.
        class_4185 button = TaczNpcFireUiTheme.switchButton(x, y, 40, 18, label.get(), selected, onPress);
        method_37063(button);
        return button;
    }

    private class_4185 addButton(int x, int y, int width, int height, String label, class_4185.class_4241 onPress) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, onPress);
        method_37063(button);
        return button;
    }

    private class_4185 addToolbarButton(int x, int y, String label, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, boolean drawTooltip,
            class_4185.class_4241 onPress) {
        // Toolbar buttons are always 20 x 20.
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

    private class_342 addTextBoxWithLabel(int x, int y, int width, String value, int maxLength, String label) {
        // The box is inset 6 px right and 4 px down inside its slot and narrowed by 12 px, but
        // never below 12 px, e.g. a 68 px slot gives a 56 px box.
        class_342 box = new class_342(field_22793, x + 6, y + 4, Math.max(12, width - 12), 10, TaczNpcFireText.literal(label));
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
        invokeBox(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, false);
        invokeBox(box, "m_94202_", "setTextColor", new Class<?>[]{int.class}, 0xFFE8EEF8);
        invokeBox(box, "m_94205_", "setTextColorUneditable", new Class<?>[]{int.class}, 0xFFC9DEFF);
        // A null value becomes an empty box.
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value == null ? "" : value);
        method_37063(box);
        return box;
    }

    /**
     * A null box is ignored, since boxes may not exist on every layout. Otherwise, both the widget
     * flag and the editable state are set together.
     */
    private static void setBoxActive(class_342 box, boolean active) {
        if (box == null) {
            return;
        }
        box.field_22763 = active;
        invokeBox(box, "m_94186_", "setEditable", new Class<?>[]{boolean.class}, active);
    }

}
