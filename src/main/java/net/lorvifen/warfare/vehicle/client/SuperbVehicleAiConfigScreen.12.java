package net.lorvifen.warfare.vehicle.client;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorUi;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireSaveAsFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleNpcSourceOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.minecraft.class_342;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private final int entityId;
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);
    private SuperbVehicleAiEditorContext editorContext;
    private final DwEditorNavigation<EditorLocation> navigation = new DwEditorNavigation<>(
            new EditorLocation(Category.OVERVIEW, "", 0));
    private boolean restoringNavigation;
    private final VehicleGimmickPanel gimmickPanel = new VehicleGimmickPanel();
    private final VehicleGimmickDraft gimmicks;

    private Category activeCategory = Category.OVERVIEW;
    private String mode;
    private int weaponsPerAttack;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private final Map<SuperbVehicleAiModeProfile.Field, Double> numericValues = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private boolean closeConfirmOpen;
    private Picker picker = Picker.NONE;
    private int overviewScroll;
    private int aiScroll;
    private boolean aiScrollbarDragging;
    private int aiScrollbarGrabOffset;
    private int weaponRuleScroll;
    private int weaponScrollbarGrab = -1;
    private String selectedWeaponKey = "";
    private final Map<SuperbVehicleAiModeProfile.Field, class_342> numericBoxes =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private class_342 weaponsPerAttackBox;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    private boolean cloneSaveAsOpen;
    private class_342 cloneSaveNameBox;
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private class_342 vehicleProfileBox;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final List<String> vehicleProfileNames = new ArrayList<>();
    private int vehicleProfileScroll;
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind =
            SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * -1 means no seat is selected. crewSeat finds no match for it and returns null.
     */
    private int selectedCrewSeat = -1;
    private double crewMapZoom = 1.0D;
    private boolean crewLoading;
    private long crewRequestStartedAtMs;
    private boolean crewSourceFlyoutOpen;
    private String crewSourceSearch = "";
    private int crewSourceScroll;
    private class_342 crewSourceSearchBox;
    private String crewStatus = "";
    private int crewStatusColor = -3547393;

    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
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

    private boolean handleAiScrollbarDrag(double mouseY, int button) {
        // Only a left-button drag that has already begun moves the AI list. Other buttons fall
        // through to the normal handlers.
        if (!aiScrollbarDragging || button != 0) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = aiViewport();
        int maxScroll = aiMaxScroll(viewport, visibleAiSections());
        updateAiScrollFromScrollbar(mouseY, viewport, maxScroll);
        return true;
    }

    private void updateAiScrollFromScrollbar(
            double mouseY,
            SuperbVehicleAiEditorLayout.Bounds viewport,
            int maxScroll) {
        // With no overflow there is nothing to drag, and the current scroll is left as it is.
        if (maxScroll <= 0) {
            return;
        }
        SuperbVehicleAiEditorLayout.Bounds track =
                SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport);
        // The content height is rebuilt as maxScroll plus the viewport height. For example, with a
        // 420 px viewport and maxScroll 300, the track maps 720 px of content.
        int next = SuperbVehicleAiEditorLayout.scrollbarScrollForMouse(
                track,
                mouseY,
                aiScrollbarGrabOffset,
                maxScroll + viewport.height(),
                viewport.height());
        if (next == aiScroll) {
            return;
        }
        // Box text is copied into numericValues before the scroll changes, so typed values carry
        // over into the rebuild that follows.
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
     * Scroll input goes to the first open layer in a fixed order. The lock, then the open flyouts,
     * then the close confirmation take every event even when nothing scrolls, so panels underneath
     * never move while one of these is showing. After that, regions are tried in order and the
     * first one under the cursor takes the event.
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
            // Only the sign of delta is used, so each event moves exactly 32 px whatever its size.
            // The result is clamped to 0..maxScroll.
            next = Math.max(0, Math.min(maxScroll, aiScroll - (int) Math.signum(delta) * 32));
        }
        if (next != aiScroll) {
            syncNumericValues();
            aiScroll = next;
            rebuildForConditionalFields();
        }
        // Returns true even when the position did not change, so the wheel over the viewport never
        // falls through to later regions.
        return true;
    }

    private boolean scrollOverview(double mouseX, double mouseY, double delta) {
        if (activeCategory != Category.OVERVIEW) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds bounds = SuperbVehicleAiEditorLayout.contentBounds(panelLeft(), panelTop());
        if (!contains(bounds.x(), bounds.y(), bounds.width(), bounds.height(), mouseX, mouseY)) {
            return false;
        }
        // Overview scrolls by whole sections, one per event. With zero or one section, maxScroll
        // is 0 and the view stays put.
        int maxScroll = Math.max(0, overviewSections().size() - 1);
        if (delta != 0.0D) {
            overviewScroll = Math.max(0, Math.min(maxScroll, overviewScroll - (int) Math.signum(delta)));
        }
        return true;
    }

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
        // Moves one row per event, in the direction of delta's sign.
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
            // Keys come from the suffix. For example, "crew" yields ...category.crew,
            // ...category.crew.title and ...category.crew.subtitle.
            String base = "screen.tacznpcfire.vehicle_ai.category." + suffix;
            this.labelKey = base;
            this.titleKey = base + ".title";
            this.subtitleKey = base + ".subtitle";
        }
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        return handleCharTyped(codePoint, modifiers);
    }

    /**
     * Typed characters go to the box of the first open flyout, checked in the same order as key
     * presses.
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

    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // While locked, only Escape does anything. It first dismisses an open close confirmation,
        // and otherwise asks to close. Every other key is swallowed.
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
        // Each open flyout takes all keys, so typing never reaches the editor behind it. Escape
        // closes the flyout and the rest go to its text box.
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
            // Enter, on either keyboard, commits the flyout. It saves in SAVE_AS mode and loads in
            // LOAD mode.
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
        // With a picker open, only Escape has an effect.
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

    private void switchCategory(Category category) {
        // The same category is ignored unless history is being restored. A restore must re-apply
        // the location even when it matches.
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
            // The current entry is rewritten with the present weapon and gimmick selection before
            // the new entry is pushed. Going back then returns to what was selected when the user
            // left.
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
        // A fresh crew snapshot is fetched for the crew page and for gimmick index 4.
        if (category == Category.CREW
                || category == Category.GIMMICKS && gimmickPanel.selected() == 4) {
            requestCrewSnapshot();
        }
        method_37067();
        method_25426();
    }

    void receiveVehicleCrewSnapshot(
            int vehicleEntityId,
            boolean success,
            String messageKey,
            SuperbVehicleCrewSnapshot snapshot) {
        // Replies for any other vehicle are dropped. A reply that arrives after the timeout is
        // still applied.
        if (vehicleEntityId != entityId) {
            return;
        }
        syncNumericValues();
        syncWeaponRuleValues();
        crewLoading = false;
        crewRequestStartedAtMs = 0L;
        // A null snapshot is treated as an empty one.
        crewSnapshot = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
        // The seat selection is cleared when that seat no longer exists in the new snapshot.
        if (selectedCrewSeat >= 0 && crewSnapshot.seats().stream()
                .noneMatch(seat -> seat.seatIndex() == selectedCrewSeat)) {
            selectedCrewSeat = -1;
        }
        // A message key from the server takes precedence, coloured by success. A failure without a
        // key gets the generic unavailable message.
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

    private void beginCrewOperation() {
        crewLoading = true;
        crewRequestStartedAtMs = System.currentTimeMillis();
        crewStatus = tr("screen.tacznpcfire.vehicle_crew.loading");
        crewStatusColor = -3547393;
    }

    private void updateCrewRequestTimeout() {
        // A start time of 0 means no request is pending, so there is nothing to time out.
        if (!crewLoading || crewRequestStartedAtMs <= 0L) {
            return;
        }
        // After 5 seconds with no reply, loading ends and a timeout message is shown.
        if (System.currentTimeMillis() - crewRequestStartedAtMs < 5_000L) {
            return;
        }
        crewLoading = false;
        crewRequestStartedAtMs = 0L;
        crewStatus = tr("message.tacznpcfire.vehicle_crew.snapshot_timeout");
        crewStatusColor = -29570;
    }

    private void openCrewSourceFlyout() {
        SuperbVehicleSeatSnapshot seat = selectedCrewSeat();
        // Sources can only be picked for an empty seat that is selected, and never while a crew
        // request is pending.
        if (crewLoading || seat == null || seat.occupied()) {
            return;
        }
        crewSourceFlyoutOpen = true;
        crewSourceScroll = 0;
        // Every open starts from the top with an empty search.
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

    private int crewPolicyControlWidth() {
        // Control width is the label width plus 28, clamped to 100..804. A 60 px label gives 100,
        // and a 300 px label gives 328.
        return Math.min(804, Math.max(
                100,
                field_22793.method_1727(tr(
                                "dwe.crew.destruction." + gimmicks.crewDestruction
                                        .toLowerCase(Locale.ROOT))) + 28));
    }

    private boolean crewPolicyFlow() {
        // The flowed layout is used once the label, a 12 px gap and the control no longer fit in
        // 804 px.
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
        // The flowed height is 32 plus 10 per wrapped label line, so two lines give 52. Otherwise
        // the row is 28.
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

    private List<SuperbVehicleNpcSourceOption> filteredCrewSources() {
        String query = value(crewSourceSearchBox, crewSourceSearch);
        // A null or blank query shows every source of the current kind. Matching ignores case and
        // checks name, entity type and reference.
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Only sources of the selected kind are ever listed, whatever the query.
        return crewSnapshot.sources().stream()
                .filter(source -> source.kind() == crewSourceKind)
                .filter(source -> normalized.isBlank()
                        || source.displayName().toLowerCase(Locale.ROOT).contains(normalized)
                        || source.entityType().toLowerCase(Locale.ROOT).contains(normalized)
                        || source.reference().toLowerCase(Locale.ROOT).contains(normalized))
                .toList();
    }

    private String crewSeatRole(SuperbVehicleSeatSnapshot seat) {
        // Roles are joined with " / " when a seat has several. A seat with none is labelled as a
        // passenger.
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

    private void syncNumericValues() {
        for (var entry : numericBoxes.entrySet()) {
            SuperbVehicleAiModeProfile.Field field = entry.getKey();
            numericValues.put(field, decimal(entry.getValue(), numeric(field)));
        }
        // Weapons per attack is rounded and clamped to 1..64. For example, 2.6 becomes 3, 0
        // becomes 1 and 100 becomes 64.
        weaponsPerAttack = Math.max(1, Math.min(64, (int) Math.round(
                decimal(weaponsPerAttackBox, weaponsPerAttack))));
        syncTargetPriorityValues();
    }

    /**
     * One history entry: the category with the weapon key and gimmick index selected there.
     */
    private record EditorLocation(Category category, String weapon, int gimmick) {}

}
