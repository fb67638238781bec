package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.client.CombatTargetSelectorModel;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireSaveAsFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleNpcSourceOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.lorvifen.warfare.vehicle.storage.SuperbVehicleAiProfileStorage;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Vehicle AI editor screen covering crew seats, target rules and clone and profile flyouts.
 */
final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private class_342 targetSearchBox;

    private final CombatTargetSelectorModel targetSelector;
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private int targetEntityScroll;

    private boolean targetTagRulesEnabled;
    private String targetPriorityMode;
    private class_342 personnelPriorityBox;
    private class_342 groundVehiclePriorityBox;
    private class_342 airVehiclePriorityBox;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    private int targetTagScroll;

    private class_342 cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    private String cloneSaveName = "";
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    private String cloneLibraryRoot = "config/lorvifen_warfare/entity_clones/vehicle";

    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private class_342 vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final List<String> vehicleProfileNames = new ArrayList<>();
    private String vehicleProfileName = "vehicle_ai";
    private int vehicleProfileScroll;
    private String vehicleProfileRoot = "config/lorvifen_warfare/vehicle_ai/profiles";
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * -1 means no crew seat is selected.
     */
    private int selectedCrewSeat = -1;
    private int crewSourceScroll;
    private class_342 crewSourceSearchBox;

    /**
     * Draws an L-shaped leader: a horizontal leg along startY to endX, then a vertical leg at endX
     * down to endY. The 3-pixel dark pass must come before the 1-pixel coloured pass, leaving a
     * 1-pixel dark border on each side; swapping the order would hide the colour.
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
     * Draws only axis-aligned segments: equal Y values give a horizontal run, and anything else is
     * drawn as a vertical run at startX with endX ignored. The run is centred on the line, so
     * thickness 3 gives half 1 and covers startY-1 to startY+2, while thickness 1 covers startY to
     * startY+1.
     */
    private static void drawCrewLineSegment(class_332 graphics, int startX, int startY, int endX, int endY,
            int color, int thickness) {
        int half = thickness / 2;
        if (startY == endY) {
            // The +1 on the larger X takes the far end into the span, so a segment from 5 to 5 is
            // still one pixel long.
            graphics.method_25294(Math.min(startX, endX), startY - half,
                    Math.max(startX, endX) + 1, startY - half + thickness, color);
            return;
        }
        graphics.method_25294(startX - half, Math.min(startY, endY),
                startX - half + thickness, Math.max(startY, endY) + 1, color);
    }

    /**
     * Lays the seat details out with a running y cursor; each optional line moves the cursor so
     * later lines do not overlap it. With no selected seat, only the hint is drawn.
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
            // An occupant that is not a custom NPC gets the locked note; the 26-pixel step covers
            // its two wrapped lines.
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
            // 34 pixels cover the three wrapped lines of the assign hint.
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
        // Weapons come last and do not move y, since nothing is drawn below them.
        if (!seat.weapons().isEmpty()) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                    tr("screen.tacznpcfire.vehicle_crew.weapons") + ": "
                            + String.join(", ", seat.weapons()), x, y, width,
                    -1511688, 4);
        }
    }

    private void renderCrewSourceFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        SuperbVehicleCrewUiLayout.SourceFlyout flyout = SuperbVehicleCrewUiLayout.sourceFlyout(
                editorWidth(), editorHeight());
        graphics.method_51448().method_22903();
        // The 1600 third argument is higher than the 1500 used by the tag flyout. This pair of
        // calls must stay matched with the method_22909 call at the end, with no early return
        // between them.
        graphics.method_51448().method_22904(0.0, 0.0, 1600.0);
        graphics.method_25294(0, 0, editorWidth(), editorHeight(), 0xB0000000);
        TaczNpcFireUiTheme.drawPanel(graphics, flyout.panel().x(), flyout.panel().y(),
                flyout.panel().width(), flyout.panel().height());
        // The seat number is shown one-based, so the unselected value -1 would show as 0.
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
        // Rows are 22 pixels tall, and at least one row is kept even when the list is shorter than
        // that; a 150-pixel list gives 6 rows.
        int visibleRows = Math.max(1, flyout.list().height() / 22);
        // Pulls a stale offset back after the source list shrinks: 10 sources with 4 visible rows
        // allow 0 to 6, and an empty list forces 0.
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
            // Soulstone sources show their inventory slot one-based; clone sources show their
            // reference instead.
            String suffix = source.kind() == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
                    ? tr("screen.tacznpcfire.vehicle_crew.inventory_slot", source.inventorySlot() + 1)
                    : source.reference();
            drawBoundedText(graphics, flyout.list().x() + 8, rowY + 7, flyout.list().width() - 16,
                    source.displayName() + "  ·  " + source.entityType() + "  ·  " + suffix,
                    -1511688);
            // Each row ends with a 1-pixel separator on its last pixel line.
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
        // Priority labels and inputs look active only in CUSTOM mode; any other mode, including
        // null, draws them dimmed.
        int priorityColor = "CUSTOM".equals(targetPriorityMode)
                ? -1511688 : -3547393;
        // These three arrays are parallel by index (personnel, ground, air) and must stay in the
        // same order.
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
        // Six rows are visible, so 10 matches allow a scroll of 0 to 4.
        int maxScroll = Math.max(0, filtered.size() - 6);
        targetEntityScroll = Math.max(0, Math.min(targetEntityScroll, maxScroll));
        String status = tr("screen.tacznpcfire.vehicle_ai.targets.count",
                targetSelector.selectedCount(), filtered.size(), targetSelector.totalCount());
        drawBoundedText(graphics, targetEntityListX, targetEntityListY - 15,
                targetEntityListWidth, status, -3547393);

        // With more than six matches, rows give up 10 pixels on the right to the scroll bar.
        int rowWidth = targetEntityListWidth - (filtered.size() > 6 ? 10 : 0);
        for (int row = 0; row < 6; row++) {
            int index = targetEntityScroll + row;
            int rowY = targetEntityListY + row * 22;
            if (index >= filtered.size()) break;
            TargetEntityOption option = filtered.get(index);
            // Rows are 21 pixels tall on a 22-pixel pitch, leaving a 1-pixel gap; the list is 6 ×
            // 22 = 132 pixels high.
            boolean hovered = contains(targetEntityListX, rowY, rowWidth, 21, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetEntityListX, rowY, rowWidth, 21,
                    targetSelector.isSelected(option.id()), hovered);
            TaczNpcFireUiTheme.drawCheckbox(graphics, targetEntityListX + 5, rowY + 5,
                    targetSelector.isSelected(option.id()), true);
            drawBoundedText(graphics, targetEntityListX + 24, rowY + 7, rowWidth - 30, option.id(),
                    targetSelector.isSelected(option.id()) ? -5767312
                            : -1511688);
        }
        if (filtered.size() > 6) {
            drawScrollBar(graphics, targetEntityListX + targetEntityListWidth - 5, targetEntityListY,
                    4, 132, targetEntityScroll, filtered.size(), 6);
        }

        // The tag-rule rows start 16 pixels below the 132-pixel entity list.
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

    private void renderTargetTagFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Layout is recomputed on every frame before drawing, so positions follow the current
        // editor size.
        layoutTargetTagFlyout();
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1500.0);
        graphics.method_25294(0, 0, editorWidth(), editorHeight(), 0x99000000);
        TaczNpcFireUiTheme.drawPanel(graphics, targetTagFlyoutX, targetTagFlyoutY,
                targetTagFlyoutWidth, targetTagFlyoutHeight);
        // Any mode other than INCLUDE, NONE included, shows the exclude title.
        String title = targetTagFlyoutMode == TargetTagFlyoutMode.INCLUDE
                ? tr("screen.tacznpcfire.vehicle_ai.targets.include_tags")
                : tr("screen.tacznpcfire.vehicle_ai.targets.exclude_tags");
        graphics.method_51433(field_22793, title, targetTagFlyoutX + 10, targetTagFlyoutY + 10,
                -5767312, false);
        if (targetTagEntryBox != null) {
            targetTagEntryBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }
        List<String> tags = activeTargetTags();
        // Twelve 20-pixel rows are visible, which makes up the 240-pixel scroll-bar height; 15
        // tags allow a scroll of 0 to 3.
        int maxScroll = Math.max(0, tags.size() - 12);
        targetTagScroll = Math.max(0, Math.min(targetTagScroll, maxScroll));
        for (int row = 0; row < 12; row++) {
            int index = targetTagScroll + row;
            int rowY = targetTagListY + row * 20;
            if (index >= tags.size()) break;
            boolean hovered = contains(targetTagListX, rowY, targetTagListWidth, 19, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetTagListX, rowY,
                    targetTagListWidth, 19, false, hovered);
            drawBoundedText(graphics, targetTagListX + 5, rowY + 6, targetTagListWidth - 10,
                    tags.get(index), -1511688);
        }
        if (tags.size() > 12) {
            drawScrollBar(graphics, targetTagListX + targetTagListWidth - 5, targetTagListY,
                    4, 240, targetTagScroll, tags.size(), 12);
        }
        // Action buttons sit 28 pixels above the panel bottom. Each hover test uses the same
        // rectangle the button is drawn with.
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
        // Nothing is drawn until a layout exists.
        if (cloneSaveAsLayout == null) return;
        cloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(cloneSaveScroll, vehicleCloneNames.size());
        String selected = EntityCloneStorage.cleanName(value(cloneSaveNameBox, cloneSaveName));
        TaczNpcFireSaveAsFlyout.render(graphics, field_22793, cloneSaveAsLayout,
                tr("screen.tacznpcfire.entity_clone.vehicle_clone_title"), cloneLibraryRoot,
                cloneSaveNameBox, vehicleCloneNames, selected, cloneSaveScroll,
                tr("screen.tacznpcfire.entity_clone.vehicle_empty"),
                tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.entity_clone.save"),
                cloneSaveNameBox != null && !value(cloneSaveNameBox, "").isBlank(),
                mouseX, mouseY, partialTick);
    }

    /**
     * SAVE_AS with a layout draws the save form; every other case, including NONE and SAVE_AS
     * without a save layout, falls through to the load form whenever a load layout exists.
     */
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
            // Scroll is clamped against the filtered list, not the full profile list, so narrowing
            // the search pulls a stale offset back into range.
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

}
