package net.lorvifen.warfare.vehicle.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.DoubleConsumer;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireSaveAsFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.client.DwEditorSaveTracker;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.lorvifen.warfare.vehicle.storage.SuperbVehicleAiProfileCodec;
import net.lorvifen.warfare.vehicle.storage.SuperbVehicleAiProfileStorage;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Edits are made to a local draft. Saving sends the draft to the server and matches the reply by
 * request id, and clone or profile actions are layered on top of that round trip.
 */
final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);
    private final int entityId;
    private SuperbVehicleAiEditorContext editorContext;
    private SuperbVehicleAiRuntimeStatus runtimeStatus;
    private SuperbVehicleMovementSnapshot savedMovement;
    private final SuperbVehicleAiConfigViewModel viewModel;
    private final CombatTargetSelectorModel targetSelector;
    private final EditorHelpController helpController = new EditorHelpController();
    private final VehicleGimmickPanel gimmickPanel = new VehicleGimmickPanel();
    private final VehicleGimmickDraft gimmicks;
    private final List<GimmickNumber> gimmickNumbers = new ArrayList<>();
    private record GimmickNumber(class_342 box, int x, int y) {
    }
    private record SubmittedSave(
            SuperbVehicleAiPolicySnapshot policy,
            SuperbVehicleMovementSnapshot movement) {
    }
    private final DwEditorSaveTracker<SubmittedSave> saveTracker = new DwEditorSaveTracker<>();
    private String saveStatus = "";
    private String queuedClone = "";

    private boolean enabled;
    private String mode;
    private String selectedFactionId;
    private String doctrineId;
    private boolean debug;
    private SuperbVehicleWeaponUseMode weaponUseMode;
    private int weaponsPerAttack;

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

    private String cloneStatus = "";
    /**
     * The colors are ARGB and fully opaque. 0xFFFFC76E marks warnings and failures, and 0xFF7DFF8E
     * marks success.
     */
    private int cloneStatusColor = 0xFFC9DEFF;
    private int overviewScroll;
    private int aiScroll;
    private int weaponRuleScroll;
    private String selectedWeaponKey = "";
    private int targetEntityScroll;
    private boolean targetTagRulesEnabled;
    private boolean targetTagsAttackSameFaction;
    private List<String> targetIncludeTags = List.of();
    private List<String> targetExcludeTags = List.of();
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private boolean cloneSaveAsOpen;
    private class_342 cloneSaveNameBox;
    private String cloneSaveName = "";
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    private boolean cloneSaveOverwriteArmed;
    private String cloneLibraryRoot = "config/lorvifen_warfare/entity_clones/vehicle";
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private class_342 vehicleProfileBox;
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
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    private boolean crewLoading;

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

        Category(String suffix) {
            // Keys derive from the suffix; for example "ai" gives
            // "screen.tacznpcfire.vehicle_ai.category.ai" plus ".title" and ".subtitle".
            String base = "screen.tacznpcfire.vehicle_ai.category." + suffix;
            this.labelKey = base;
            this.titleKey = base + ".title";
            this.subtitleKey = base + ".subtitle";
        }
    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
    }

    void receiveSaveResult(
            int vehicleId,
            long requestId,
            SuperbVehicleAiConfigSnapshot snapshot) {
        // Replies for another vehicle can arrive while this screen is open; they are ignored.
        if (vehicleId != entityId) {
            return;
        }
        // Results that are stale or unknown give an empty tracker entry and are ignored, so an
        // older reply can never overwrite the draft or trigger a queued clone.
        Optional<SubmittedSave> submitted = saveTracker.finish(requestId);
        if (submitted.isEmpty()) {
            return;
        }
        // A null snapshot means the save failed. The queued clone is dropped so it is not written
        // from settings the server never accepted.
        if (snapshot == null) {
            saveStatus = tr("dwe.save.failed");
            queuedClone = "";
            return;
        }
        // This comparison must run before the saved snapshot is accepted below. It only holds if
        // the user has not edited anything since pressing save, and only then is the server's
        // answer copied into the editable fields; otherwise the newer edits stay in place.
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
        closeConfirmOpen = false;
        // The clone is sent only after the server confirms the save, so it captures the settings
        // the server just stored rather than an older state.
        if (!queuedClone.isBlank()) {
            TaczNpcFireNetwork.saveEntityClone(entityId, queuedClone);
            queuedClone = "";
        }
    }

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
                class_342 box = addTextBoxWithLabel(bx, by, 68, SuperbVehicleAiConfigScreen.number(value), 6, label);
                setNumericFilter(box, false);
                setBoxActive(box, active);
                // Unparsable or non-finite input is ignored, so the draft keeps the last valid
                // number while the user is still typing.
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

            @Override
            public void ai() {
                switchCategory(Category.AI);
                // This opens the AI page scrolled to its fire section, not at the top.
                jumpToAiSection(SuperbVehicleAiModeProfile.Page.FIRE);
            }

            @Override
            public void crew() {
                switchCategory(Category.CREW);
            }

            @Override
            public void refreshCrew() {
                // No new crew request is sent while one is already loading.
                if (!crewLoading) {
                    requestCrewSnapshot();
                }
            }
        }, gimmicks, editorContext, selectedWeaponKey,
                selected == null ? tr("dwe.gimmick.no_weapon") : weaponDisplayName(selected),
                toggle(SuperbVehicleAiModeProfile.Field.BURST_FIRE), crewSnapshot,
                x, top + 56 + 28, width, SuperbVehicleAiConfigScreen::tr);
    }

    private void openCloneSaveAs() {
        syncNumericValues();
        syncWeaponRuleValues();
        // Only one flyout is open at a time, so the picker, tag flyout and profile flyout are
        // closed first.
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
        cloneSaveAsOpen = true;
        cloneSaveOverwriteArmed = false;
        cloneSaveScroll = 0;
        // The library is fetched on every open, so the overwrite check below compares against
        // current names.
        TaczNpcFireNetwork.requestEntityCloneLibrary();
        method_37067();
        method_25426();
        focusCloneSaveNameBox();
    }

    private void closeCloneSaveAs() {
        // The typed name is kept so that reopening the flyout shows it again.
        cloneSaveName = value(cloneSaveNameBox, cloneSaveName);
        cloneSaveAsOpen = false;
        cloneSaveOverwriteArmed = false;
        method_37067();
        method_25426();
    }

    public boolean isCloneSaveAsOpen() {
        return cloneSaveAsOpen;
    }

    public void receiveEntityCloneLibrary(List<EntityCloneSummary> entries, String displayRoot) {
        vehicleCloneNames.clear();
        vehicleCloneNames.addAll(TaczNpcFireSaveAsFlyout.cloneNames(entries, EntityCloneKind.VEHICLE));
        // The server's root gets "/vehicle" appended. A blank root keeps the current one.
        cloneLibraryRoot = displayRoot == null || displayRoot.isBlank()
                ? cloneLibraryRoot
                : displayRoot + "/vehicle";
        // The scroll offset is clamped because the new list may be shorter than the old one.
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

    private void saveEntityCloneAs() {
        String raw = value(cloneSaveNameBox, cloneSaveName);
        if (raw.isBlank()) {
            return;
        }
        String target = EntityCloneStorage.cleanName(raw);
        // Overwriting an existing clone takes two presses: the first only arms the overwrite and
        // shows a warning.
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
        // The clone name is queued before save() so that receiveSaveResult sends the clone once
        // the save is confirmed. If a save is already pending or the editor is locked, nothing is
        // queued and the overwrite stays armed for the next press.
        queuedClone = target;
        save();
    }

    private void openVehicleProfileFlyout(VehicleProfileFlyoutMode requestedMode) {
        VehicleProfileFlyoutMode mode = requestedMode == null
                ? VehicleProfileFlyoutMode.NONE : requestedMode;
        // Typed values are synced before the screen rebuilds, so nothing typed is lost when the
        // widgets are recreated.
        syncNumericValues();
        syncWeaponRuleValues();
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        cloneSaveAsOpen = false;
        // Asking for the mode that is already open closes the flyout, so one button can both open
        // and close it. A null request counts as NONE.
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
        // Focus is set after the rebuild calls so it lands on the box they recreate.
        focusVehicleProfileBox();
    }

    private void closeVehicleProfileFlyout() {
        if (vehicleProfileBox != null) {
            // In SAVE_AS mode this box holds the profile name, and in LOAD mode it holds the
            // search text. Its text is written back to whichever field matches the mode being
            // closed.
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

    private void saveVehicleProfileAs() {
        String raw = value(vehicleProfileBox, vehicleProfileName);
        if (raw.isBlank()) {
            return;
        }
        String target = SuperbVehicleAiProfileStorage.cleanProfileName(raw);
        // Same two-press overwrite rule as for clones, checked against the cleaned name because
        // that is the name the server stores.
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

    private void loadSelectedVehicleProfile() {
        if (!vehicleProfileNames.contains(vehicleProfileName)) {
            return;
        }
        VehicleNetwork.requestVehicleAiProfile(vehicleProfileName);
    }

    void receiveVehicleAiProfiles(List<String> profiles, String displayRoot) {
        vehicleProfileNames.clear();
        if (profiles != null) {
            for (String profile : profiles) {
                // Different raw names can clean to the same name, so only the first of each is
                // kept. A null list leaves the names empty.
                String clean = SuperbVehicleAiProfileStorage.cleanProfileName(profile);
                if (!vehicleProfileNames.contains(clean)) {
                    vehicleProfileNames.add(clean);
                }
            }
        }
        vehicleProfileNames.sort(String.CASE_INSENSITIVE_ORDER);
        // A null or blank root keeps the previous root. The save-result path relies on this by
        // passing null.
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

    void receiveVehicleAiProfileData(
            String profileName,
            boolean success,
            String displayPath,
            String json) {
        vehicleProfileName = SuperbVehicleAiProfileStorage.cleanProfileName(profileName);
        // A failed load leaves the current draft untouched and only reports the path.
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
        // The profile list is refreshed from the save reply so a newly saved name is found by the
        // next overwrite check.
        receiveVehicleAiProfiles(profiles, null);
        // After a failed save the flyout stays open so the user can retry or choose another name.
        if (success) {
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            method_37067();
            method_25426();
        }
    }

    private void applyVehicleProfile(SuperbVehicleAiProfileSnapshot profile) {
        // A null profile is treated as the defaults.
        SuperbVehicleAiProfileSnapshot safe = profile == null
                ? SuperbVehicleAiProfileSnapshot.defaults() : profile;
        SuperbVehicleAiPolicySnapshot policy = safe.policy();
        SuperbVehicleMovementSnapshot movement = safe.movement();
        gimmicks.replace(policy.gimmicks());
        enabled = policy.enabled();
        mode = normalizeMode(policy.mode());
        // A disabled profile always shows mode OFF, whatever mode it stores.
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
        // The route input point always restarts at the vehicle's current position, not at a
        // position from the profile.
        routeEditor.setInputPoint(
                new PatrolRouteEditorModel.Point(vehicleX, vehicleY, vehicleZ));
        // Scroll offsets are reset because the lists behind them may now be shorter.
        targetEntityScroll = 0;
        overviewScroll = 0;
        aiScroll = 0;
        weaponRuleScroll = 0;
    }

    public void receiveEntityCloneResult(boolean success, String messageKey, String detail) {
        cloneStatus = detail == null || detail.isBlank()
                ? tr(messageKey)
                : tr(messageKey, detail);
        cloneStatusColor = success ? 0xFF7DFF8E : 0xFFFFC76E;
        // The saved name is added locally so that saving it again asks for overwrite confirmation
        // without waiting for a new library fetch.
        if (success) {
            String target = EntityCloneStorage.cleanName(value(cloneSaveNameBox, cloneSaveName));
            if (!vehicleCloneNames.contains(target)) {
                vehicleCloneNames.add(target);
                vehicleCloneNames.sort(String.CASE_INSENSITIVE_ORDER);
            }
            cloneSaveOverwriteArmed = false;
        }
    }

    private static String value(class_342 box, String fallback) {
        // A missing box returns the fallback, and a null fallback becomes "".
        if (box == null) {
            return fallback == null ? "" : fallback;
        }
        Object value = invokeBox(box, "m_94155_", "getValue", new Class[0]);
        return value == null ? "" : value.toString();
    }

    private static double decimal(class_342 box, double fallback) {
        try {
            // Surrounding spaces are trimmed. Text that does not parse returns the fallback, while
            // "NaN" or "Infinity" parse and are returned as they are.
            return Double.parseDouble(value(box, Double.toString(fallback)).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String number(double value) {
        // Whole values print without a fraction: 3.0 gives "3" and 2.5 gives "2.5".
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
