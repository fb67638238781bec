package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorUi;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireSaveAsFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleNpcSourceOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);

    private final int entityId;
    private SuperbVehicleAiEditorContext editorContext;
    private final CombatTargetSelectorModel targetSelector;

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
         * Every category key expands to three translation keys. AI gives
         * "screen.tacznpcfire.vehicle_ai.category.ai", plus the same key with ".title" and with
         * ".subtitle".
         */
        Category(String key) {
            String prefix = "screen.tacznpcfire.vehicle_ai.category." + key;
            this.labelKey = prefix;
            this.titleKey = prefix + ".title";
            this.subtitleKey = prefix + ".subtitle";
        }
    }

    private Category activeCategory = Category.OVERVIEW;
    private String mode;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private String routeEditorStatus = "";
    private int routeEditorStatusColor = 0xFFC9DEFF;
    private boolean closeConfirmOpen;

    private record AiSection(
            SuperbVehicleAiModeProfile.Page page,
            List<SuperbVehicleAiModeProfile.Field> fields,
            int offset,
            int height) {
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

    private Picker picker = Picker.NONE;
    private int aiScroll;
    private boolean aiScrollbarDragging;
    private int aiScrollbarGrabOffset;
    private int weaponRuleScroll;
    /**
     * Holds -1 when no weapon scrollbar drag is active; otherwise it is the pointer's offset from
     * the thumb top.
     */
    private int weaponScrollbarGrab = -1;
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private int targetEntityScroll;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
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
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private class_342 vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final List<String> vehicleProfileNames = new ArrayList<>();
    private String vehicleProfileName = "vehicle_ai";
    private int vehicleProfileScroll;
    private boolean vehicleProfileOverwriteArmed;
    private boolean vehicleProfileScrollbarDragging;
    private int vehicleProfileScrollbarGrabOffset;
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * Holds -1 when no seat is selected. Crew assignment is skipped until a seat is chosen.
     */
    private int selectedCrewSeat = -1;
    private double crewMapZoom = 1.0D;
    private boolean crewSourceFlyoutOpen;
    private int crewSourceScroll;

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // While the lock is held, every drag is reported as handled, so no control underneath can
        // change.
        if (this.aiLock.locked()) {
            return true;
        }
        // Pointer position and drag deltas are divided by the same render scale, so the hit tests
        // below compare them against unscaled layout coordinates. At scale 2.0, a pointer at
        // 300,200 is tested as 150,100.
        double scale = this.renderScale();
        double scaledMouseX = mouseX / scale;
        double scaledMouseY = mouseY / scale;
        double scaledDeltaX = deltaX / scale;
        double scaledDeltaY = deltaY / scale;
        // An open tag flyout forwards the drag to the shared input handler and consumes it, so
        // nothing outside the flyout reacts.
        if (this.targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            TaczNpcFireScreenInput.mouseDragged(
                    this, scaledMouseX, scaledMouseY, button, scaledDeltaX, scaledDeltaY);
            return true;
        }
        // With a profile flyout open, a drag can only move its scrollbar. The drag is still
        // consumed when no scrollbar drag is under way.
        if (this.vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            this.handleVehicleProfileScrollbarDrag(scaledMouseY, button);
            return true;
        }
        // Any other overlay swallows drags without acting on them.
        if (this.closeConfirmOpen || this.picker != Picker.NONE || this.cloneSaveAsOpen
                || this.targetTagFlyoutMode != TargetTagFlyoutMode.NONE || this.crewSourceFlyoutOpen) {
            return true;
        }
        // A non-negative grab offset means a left-button press began on the weapon scrollbar. The
        // value -1 means no such drag is active.
        if (button == 0 && this.weaponScrollbarGrab >= 0) {
            this.scrollWeaponListTo(scaledMouseY, this.weaponListViewport());
            return true;
        }
        // Drags fall through to the generic handler only after both list scrollbars have declined
        // them.
        if (this.handleAiScrollbarDrag(scaledMouseY, button)) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseDragged(
                this, scaledMouseX, scaledMouseY, button, scaledDeltaX, scaledDeltaY);
    }

    private boolean handleTargetEntityListClick(double mouseX, double mouseY) {
        if (this.activeCategory != Category.TARGETS) {
            return false;
        }
        // The list is 132 pixels tall, which is 6 rows of 22. This matches the 6 visible rows used
        // by scrollTargetEntities.
        int listHeight = 132;
        if (!this.contains(this.targetEntityListX, this.targetEntityListY, this.targetEntityListWidth, listHeight, mouseX,
                mouseY)) {
            return false;
        }
        // Rows are 22 pixels tall and offset by the scroll position. With the list top at 20 and
        // scroll at 3, a click at y 75 lands in row 2, which is entry 5.
        int row = ((int) mouseY - this.targetEntityListY) / 22;
        int index = this.targetEntityScroll + row;
        List<TargetEntityOption> filtered = this.targetSelector.filtered();
        if (index >= 0 && index < filtered.size()) {
            this.targetSelector.toggle(filtered.get(index).id());
            this.refreshSelectionButtons();
        }
        // A click inside the list below the last entry is still consumed, but it toggles nothing.
        return true;
    }

    private boolean handleCrewSeatClick(double mouseX, double mouseY) {
        if (this.activeCategory != Category.CREW) {
            return false;
        }
        SuperbVehicleCrewUiLayout.Layout layout = this.crewLayout();
        if (!layout.map().contains(mouseX, mouseY)) {
            return false;
        }
        // Seat points and the projection are rebuilt from the same snapshot and zoom, so the
        // markers tested here sit where the seats are shown.
        List<SuperbVehicleCrewUiLayout.SeatPoint> seatPoints =
                SuperbVehiclePreviewRenderer.resolveSeatPoints(this.entityId, this.crewSnapshot);
        SuperbVehicleCrewUiLayout.Projection projection = SuperbVehicleCrewUiLayout.projection(
                layout.map(), this.crewSnapshot, seatPoints, this.crewMapZoom);
        for (SuperbVehicleCrewUiLayout.Marker marker
                : SuperbVehicleCrewUiLayout.markers(projection, this.crewSnapshot, seatPoints)) {
            if (!marker.contains(mouseX, mouseY)) {
                continue;
            }
            // Selecting a seat runs method_37067 then method_25426, the same pair used after a
            // crew assignment.
            this.selectedCrewSeat = marker.seatIndex();
            this.method_37067();
            this.method_25426();
            return true;
        }
        // A click on empty map space is consumed, so it does not reach controls behind the map.
        return true;
    }

    private boolean handleCrewSourceFlyoutClick(double mouseX, double mouseY, int button) {
        // Only the left button acts inside the flyout; other buttons are swallowed.
        if (button != 0) {
            return true;
        }
        SuperbVehicleCrewUiLayout.SourceFlyout layout = SuperbVehicleCrewUiLayout.sourceFlyout(
                this.editorWidth(), this.editorHeight());
        if (layout.search().contains(mouseX, mouseY)) {
            return TaczNpcFireScreenInput.mouseClicked(this, this.method_25396(), mouseX, mouseY, button);
        }
        if (layout.cloneFilter().contains(mouseX, mouseY)) {
            // Switching the source filter changes the list length, so the scroll offset is reset
            // to the top.
            this.crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
            this.crewSourceScroll = 0;
            return true;
        }
        if (layout.soulstoneFilter().contains(mouseX, mouseY)) {
            this.crewSourceKind = SuperbVehicleNpcSourceOption.Kind.SOULSTONE;
            this.crewSourceScroll = 0;
            return true;
        }
        // The close button and any click outside the panel both close the flyout. This test comes
        // after the filter buttons, so those are handled first.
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
        // An assignment needs both a valid row and a selected seat. Otherwise the click is
        // consumed without effect.
        if (index >= 0 && index < sources.size() && this.selectedCrewSeat >= 0) {
            SuperbVehicleNpcSourceOption source = sources.get(index);
            this.beginCrewOperation();
            // The flyout flag is cleared before the request is sent and before the
            // re-initialisation calls, so those calls see the flyout as closed.
            this.crewSourceFlyoutOpen = false;
            VehicleNetwork.assignVehicleCrew(this.entityId, this.selectedCrewSeat, source);
            this.method_37067();
            this.method_25426();
        }
        return true;
    }

    private boolean scrollCrewSources(double mouseX, double mouseY, double scrollY) {
        SuperbVehicleCrewUiLayout.SourceFlyout layout = SuperbVehicleCrewUiLayout.sourceFlyout(
                this.editorWidth(), this.editorHeight());
        if (!layout.list().contains(mouseX, mouseY)) {
            return true;
        }
        // At least one row is assumed, so a very short list area still yields a usable limit. With
        // 10 sources and a 110-pixel list, there are 5 rows and the scroll limit is 5.
        int rows = Math.max(1, layout.list().height() / 22);
        int maximum = Math.max(0, this.filteredCrewSources().size() - rows);
        if (scrollY != 0.0D) {
            // Each wheel event moves exactly one row, whatever its size, because only its sign is
            // used. Scrolling up (positive) lowers the offset, clamped to 0..maximum.
            this.crewSourceScroll = Math.max(0, Math.min(maximum, this.crewSourceScroll - (int) Math.signum(scrollY)));
        }
        return true;
    }

    private boolean handleTargetTagFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        if (!this.contains(this.targetTagFlyoutX, this.targetTagFlyoutY, this.targetTagFlyoutWidth,
                this.targetTagFlyoutHeight, mouseX, mouseY)) {
            this.closeTargetTagFlyout();
            return true;
        }

        // The button row sits 28 pixels above the flyout bottom. It holds three 62 by 18 buttons:
        // add at +10, clear at +78, and close at 72 from the right edge.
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

        // The tag list is 240 pixels tall, which is 12 rows of 20. The scroll limit uses the same
        // 12.
        int listHeight = 240;
        if (this.contains(this.targetTagListX, this.targetTagListY, this.targetTagListWidth, listHeight, mouseX, mouseY)) {
            int row = ((int) mouseY - this.targetTagListY) / 20;
            int index = this.targetTagScroll + row;
            // The removal is made on a copy, and the edited list is handed back through
            // setActiveTargetTags.
            List<String> tags = new ArrayList<>(this.activeTargetTags());
            if (index >= 0 && index < tags.size()) {
                tags.remove(index);
                this.setActiveTargetTags(tags);
                // The scroll is re-clamped after a removal. With 13 tags and scroll 1, removing
                // one leaves 12 tags and the scroll drops to 0.
                this.targetTagScroll = Math.max(0, Math.min(this.targetTagScroll, Math.max(0, tags.size() - 12)));
            }
        }
        return true;
    }

    private boolean scrollTargetEntities(double mouseX, double mouseY, double scrollY) {
        if (this.activeCategory != Category.TARGETS) {
            return false;
        }
        int listHeight = 132;
        if (!this.contains(this.targetEntityListX, this.targetEntityListY, this.targetEntityListWidth, listHeight, mouseX,
                mouseY)) {
            return false;
        }
        // Six rows are visible, so the limit is the entry count minus 6, never below 0. A zero
        // wheel delta leaves the scroll unchanged.
        int maximum = Math.max(0, this.targetSelector.filtered().size() - 6);
        this.targetEntityScroll = Math.max(0, Math.min(maximum, this.targetEntityScroll - (int) Math.signum(scrollY)));
        return true;
    }

    private boolean scrollTargetTagFlyout(double mouseX, double mouseY, double scrollY) {
        if (this.targetTagFlyoutMode == TargetTagFlyoutMode.NONE) {
            return false;
        }
        // While the flyout is open, wheel events are consumed even outside its list.
        int maximum = Math.max(0, this.activeTargetTags().size() - 12);
        if (this.contains(this.targetTagListX, this.targetTagListY, this.targetTagListWidth, 240, mouseX, mouseY)) {
            this.targetTagScroll = Math.max(0, Math.min(maximum, this.targetTagScroll - (int) Math.signum(scrollY)));
        }
        return true;
    }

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
        // The scroll is clamped before hit testing, because the option count may have shrunk since
        // the last frame.
        this.weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(
                this.weaponRuleScroll, options.size(), capacity);
        SuperbVehicleAiEditorLayout.Bounds scrollbar =
                SuperbVehicleAiEditorLayout.weaponListScrollbar(viewport);
        // The scrollbar only reacts when there are more options than visible rows.
        if (options.size() > capacity
                && this.contains(scrollbar.x(), scrollbar.y(), scrollbar.width(), scrollbar.height(), mouseX, mouseY)) {
            SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                    scrollbar, this.weaponRuleScroll, options.size(), capacity);
            if (this.contains(thumb.x(), thumb.y(), thumb.width(), thumb.height(), mouseX, mouseY)) {
                // A press on the thumb keeps the pointer's offset within it, so dragging does not
                // make the thumb jump.
                this.weaponScrollbarGrab = (int) Math.floor(mouseY) - thumb.y();
            } else {
                // A press on the track centres the thumb on the pointer and jumps the list there
                // at once.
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
            // The update button is consumed even when no point is selected for editing; in that
            // case it does nothing.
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
        // A checkbox hit only toggles the checked mark. A hit elsewhere on the row selects the
        // point for editing and copies it into the input boxes.
        if (PatrolRouteEditorUi.checkboxContains(this.routeEditorLayout, this.routeEditor, mouseX, mouseY)) {
            this.routeEditor.toggleChecked(index);
        } else {
            this.routeEditor.selectForEdit(index);
            // The status shows the point number one-based, so index 0 is reported as point 1.
            this.routeEditorStatus = this.tr("screen.tacznpcfire.route_points.editing", index + 1);
            this.routeEditorStatusColor = 0xFFC9DEFF;
            this.syncRouteInputBoxes();
        }
        return true;
    }

    private boolean handleCloneSaveAsClick(double mouseX, double mouseY, int button) {
        // When there is no layout yet, or the button is not the left one, the click is swallowed.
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
            // Picking a listed name clears the overwrite arm state left from the previous name.
            this.cloneSaveOverwriteArmed = false;
        }
        return true;
    }

    private boolean handleVehicleProfileFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        // Save-as and load share one flyout state but use different layouts, and each layout may
        // still be null.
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
                    // The grab offset is at least 0, so the computed thumb top never passes the
                    // pointer.
                    this.vehicleProfileScrollbarGrabOffset = Math.max(0, (int) mouseY - scrollbar.thumbY());
                } else {
                    this.vehicleProfileScrollbarGrabOffset = scrollbar.thumbHeight() / 2;
                    this.vehicleProfileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                            this.vehicleProfileLoadLayout, filtered.size(),
                            mouseY - this.vehicleProfileScrollbarGrabOffset, scrollbar.thumbHeight());
                }
                // Dragging only starts when the scrollbar is visible, which means the filtered
                // list overflows.
                this.vehicleProfileScrollbarDragging = true;
            }
            return true;
        }
        int index = TaczNpcFireLoadFlyout.profileIndexAt(
                this.vehicleProfileLoadLayout, mouseX, mouseY, this.vehicleProfileScroll, filtered.size());
        if (index >= 0) {
            // In load mode, picking a row only selects the name; loading happens through the
            // action button.
            this.vehicleProfileName = filtered.get(index);
        }
        return true;
    }

    private boolean handleVehicleProfileScrollbarDrag(double mouseY, int button) {
        if (!this.vehicleProfileScrollbarDragging || button != 0 || this.vehicleProfileLoadLayout == null) {
            return false;
        }
        List<String> filtered = this.filteredVehicleProfileNames();
        // The scrollbar is rebuilt from the current filtered count on every move, because the
        // filter may change while the flyout is open.
        TaczNpcFireLoadFlyout.Scrollbar scrollbar = TaczNpcFireLoadFlyout.scrollbar(
                this.vehicleProfileLoadLayout, filtered.size(), this.vehicleProfileScroll);
        this.vehicleProfileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                this.vehicleProfileLoadLayout, filtered.size(),
                mouseY - this.vehicleProfileScrollbarGrabOffset, scrollbar.thumbHeight());
        return true;
    }

    private boolean handleAiScrollbarClick(double mouseX, double mouseY, int button) {
        // In OFF mode the AI page has no fields to scroll, so the scrollbar is ignored.
        if (button != 0 || this.activeCategory != Category.AI || "OFF".equals(this.mode)) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = this.aiViewport();
        List<AiSection> visibleSections = this.visibleAiSections();
        int maximum = this.aiMaxScroll(viewport, visibleSections);
        // A maximum of zero or less means the content fits the viewport, so there is no scrollbar
        // to press.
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
        // The thumb is sized from the content height (maximum plus viewport) against the viewport
        // height. A 200-pixel viewport with maximum 300 gives a thumb 40% of the track.
        SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                track, this.aiScroll, maximum + viewport.height(), viewport.height());
        if (this.contains(
                thumb.x(), thumb.y(), thumb.width(), thumb.height(), mouseX, mouseY)) {
            // The grab offset is kept within 0 to thumb height - 1.
            this.aiScrollbarGrabOffset =
                    Math.max(0, Math.min(thumb.height() - 1, (int) Math.floor(mouseY) - thumb.y()));
        } else {
            this.aiScrollbarGrabOffset = thumb.height() / 2;
            this.updateAiScrollFromScrollbar(mouseY, viewport, maximum);
        }
        this.aiScrollbarDragging = true;
        return true;
    }

}
