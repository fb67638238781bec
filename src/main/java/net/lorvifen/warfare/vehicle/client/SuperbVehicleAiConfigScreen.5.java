package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.ServerAiEditorLock;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenRender;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.client.DwEditorSaveTracker;
import net.lorvifen.warfare.api.client.DwEditorTopbar;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Editor screen for one vehicle entity's AI settings. The layout is fixed at 852 by 516 editor
 * units and is drawn through a scale transform; overlays, the help tour and the AI lock all take
 * part in input routing.
 */
final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer {
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(this::editorReadOnly);
    private final int entityId;
    private SuperbVehicleAiEditorContext editorContext;
    private final EditorHelpController helpController = new EditorHelpController();
    private final VehicleGimmickPanel gimmickPanel = new VehicleGimmickPanel();
    private final List<GimmickNumber> gimmickNumbers = new ArrayList<>();

    /** A numeric gimmick input box and the position of its frame. */
    private record GimmickNumber(class_342 box, int x, int y) {}

    private final DwEditorSaveTracker<SubmittedSave> saveTracker = new DwEditorSaveTracker<>();
    private String saveStatus = "";
    private String queuedClone = "";
    private class_4185 closeButton;

    private Category activeCategory = Category.OVERVIEW;
    private boolean closeConfirmOpen;
    private String cloneStatus = "";
    private int cloneStatusColor = 0xffc9deff;
    private Picker picker = Picker.NONE;
    private int overviewScroll;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private boolean cloneSaveAsOpen;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private String vehicleProfileStatus = "";
    private int vehicleProfileStatusColor = 0xffc9deff;
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    /**
     * Starts at -1 so no marker is drawn as selected, as long as seat indices are non-negative.
     */
    private int selectedCrewSeat = -1;
    private double crewMapZoom = 1.0;
    private boolean crewLoading;
    private boolean crewSourceFlyoutOpen;
    private String crewStatus = "";
    private int crewStatusColor = 0xffc9deff;

    private enum Picker {
        NONE,
        CREW_DESTRUCTION,
        IDLE_MODE,
        COMBAT_MODE,
        FACTION,
        TARGET_TYPE,
        TARGET_MOD
    }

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

    /**
     * Partial entries such as "" or "12." must pass, or the user could not type a number digit by
     * digit. The value is trimmed before matching, so surrounding spaces pass too. A null value is
     * treated as empty.
     */
    private static void setNumericFilter(class_342 box, boolean integerOnly) {
        if (box == null) {
            return;
        }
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
        // Like the decimal filter, but also accepts a leading minus. That means "-" and "-." alone
        // pass while the value is being typed.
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
        invokeBox(box, "m_94153_", "setFilter", new Class[]{Predicate.class},
                (Predicate<String>) SuperbVehicleAiConfigScreen::isVehicleYawInput);
    }

    /** Yaw accepts an optional sign, up to three integer digits and at most one decimal digit. */
    static boolean isVehicleYawInput(String value) {
        // Accepts partial states such as "", "-" and "12.". Rejects "1234" (four integer digits)
        // and "1.25" (two decimal digits).
        String clean = value == null ? "" : value.trim();
        return clean.matches("-?[0-9]{0,3}(?:\\.[0-9]?)?");
    }

    /** Rounds the yaw entry to one decimal and normalizes it. */
    static double normalizeVehicleYawInput(double value) {
        // Rounds before normalizing, so the result stays normalized. For example, 12.34 becomes
        // 123.4, then 123, then 12.3.
        double rounded = Math.round(value * 10.0) / 10.0;
        return SuperbVehicleMovementSnapshot.normalizeYaw(rounded);
    }

    /** Formats the normalized yaw with one decimal. */
    static String formatVehicleYaw(double value) {
        // Locale.ROOT keeps '.' as the decimal separator. The yaw filter only accepts '.', so a
        // locale comma would make the formatted text unusable in the box.
        return String.format(Locale.ROOT, "%.1f", normalizeVehicleYawInput(value));
    }

    private static SuperbVehicleMovementSnapshot normalizeMovementYaw(SuperbVehicleMovementSnapshot movement) {
        // A null movement falls back to the empty snapshot. Every field is copied unchanged except
        // the yaw, which is rounded and normalized.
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
        // Null is written as an empty string so the box never receives null.
        invokeBox(box, "m_94144_", "setValue", new Class[]{String.class}, value == null ? "" : value);
    }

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
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The lock state is refreshed every frame before anything is drawn, so widget read-only
        // state matches the current lock.
        aiLock.refresh(method_25396(), closeButton);
        double scale = renderScale();
        // Pointer coordinates are converted into editor space once. All hit tests below use these
        // values, not the raw screen values.
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // The background is drawn before the scale push, so it covers the whole window at its real
        // size.
        method_25420(graphics, mouseX, mouseY, partialTick);
        // Within 0.01 of 1.0 the matrix push is skipped and the screen is drawn unscaled.
        if (Math.abs(scale - 1.0) < 0.01) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        // The push here and the pop below must stay paired, or the scale would leak into later
        // rendering.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private int topbarRenderY() {
        return DwEditorTopbar.y();
    }

    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelLeft();
        int top = panelTop();
        int innerX = left + 16;
        int innerWidth = 820;
        TaczNpcFireUiTheme.drawPanel(graphics, left, top, 852, 516);
        TaczNpcFireUiTheme.drawInsetFrame(graphics, 8, 8, editorWidth() - 16, 38);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.vehicle_ai.title"), 284, topbarRenderY() + 5,
                0xffa7ff70, false);
        String aiCaption = aiEnabledCaption();
        graphics.method_51433(field_22793, aiCaption,
                SuperbVehicleAiEditorLayout.enabledLabelX(left, field_22793.method_1727(aiCaption)),
                topbarRenderY() + 5, 0xffe8eef8, false);

        int contentY = top + 56;
        graphics.method_51433(field_22793, tr(activeCategory.titleKey), innerX, contentY + 4, 0xffa7ff70, false);
        // The timeout is 10,000,000,000 ns, which is 10 seconds. On expiry the queued clone is
        // dropped so it is not sent after a reply that never came.
        if (saveTracker.expire(System.nanoTime(), 10000000000L)) {
            queuedClone = "";
            saveStatus = tr("dwe.save.timeout");
        }
        // Priority order: save status first, then the lock message, then the vehicle profile
        // status, then the clone status.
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
        int backgroundMouseX = TaczNpcFireScreenInput.backgroundPointer(mouseX, pointerBlocked);
        int backgroundMouseY = TaczNpcFireScreenInput.backgroundPointer(mouseY, pointerBlocked);
        switch (activeCategory) {
            case OVERVIEW -> renderOverview(graphics, innerX, top, innerWidth);
            case AI -> renderAi(graphics, innerX, top, innerWidth, backgroundMouseX, backgroundMouseY);
            case TARGETS -> renderTargets(graphics, innerX, top, innerWidth, backgroundMouseX, backgroundMouseY);
            case WEAPONS -> renderWeapons(graphics, innerX, top, innerWidth, backgroundMouseX, backgroundMouseY);
            case GIMMICKS -> {
                gimmickPanel.render(graphics, field_22793);
                for (GimmickNumber field : gimmickNumbers) {
                    drawInputFrame(graphics, field.box(), field.x(), field.y(), 68);
                }
            }
            case CREW -> renderCrew(graphics, backgroundMouseX, backgroundMouseY, partialTick);
            default -> {
            }
        }
        // Widgets draw after the category content so they appear on top of it. They receive the
        // blocked pointer like the content does.
        TaczNpcFireScreenRender.renderWidgets(this, graphics, backgroundMouseX, backgroundMouseY, partialTick);
        // Overlays draw after the widgets and use the real pointer, so only the open overlay
        // reacts to hover.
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
        // Hover help is suppressed while any overlay is open, so it does not draw over it.
        if (picker == Picker.NONE && targetTagFlyoutMode == TargetTagFlyoutMode.NONE && !cloneSaveAsOpen
                && vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.NONE && !crewSourceFlyoutOpen
                && !closeConfirmOpen) {
            helpController.renderHover(graphics, field_22793, mouseX, mouseY, editorWidth(), editorHeight());
        }
        // Passing "%s" as both arguments leaves two placeholders in the translated step text. The
        // tour is drawn last, so it sits above everything.
        helpController.renderTour(graphics, field_22793, editorWidth(), editorHeight(),
                tr("screen.tacznpcfire.help.step", "%s", "%s"), tr("screen.tacznpcfire.help.skip"),
                tr("screen.tacznpcfire.help.next"), tr("screen.tacznpcfire.help.done"));
    }

    private void renderOverview(class_332 graphics, int x, int top, int width) {
        int sectionY = top + 56 + 24;
        List<SuperbVehicleAiOverviewModel.Section> sections = overviewSections();
        // Scrolling moves one whole section at a time. The limit of size - 1 lets the last section
        // reach the top, and an empty list clamps to 0.
        int maxScroll = Math.max(0, sections.size() - 1);
        overviewScroll = Math.max(0, Math.min(overviewScroll, maxScroll));
        int drawY = sectionY;
        int contentBottom = top + 516 - 16;
        for (int index = overviewScroll; index < sections.size(); index++) {
            SuperbVehicleAiOverviewModel.Section section = sections.get(index);
            // Rows are laid out in two columns.
            int rows = (section.rows().size() + 1) / 2;
            // Example: 5 rows take 3 lines, giving a height of 28 + 3 * 20 = 88.
            int sectionHeight = 28 + rows * 20;
            // The first visible section is always drawn, even if it overflows, so a tall section
            // can still be shown.
            if (drawY > sectionY && drawY + sectionHeight > contentBottom) {
                break;
            }
            VehicleEditorSection.draw(graphics, field_22793, x, drawY, width, sectionHeight, tr(section.titleKey()));
            int columnGap = 14;
            // With a width of 820, each column is (820 - 24 - 14) / 2 = 391.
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
            // The scroll bar is at least 24 tall and counts sections, with one visible step per
            // position.
            drawScrollBar(graphics, x + width - 6, sectionY, 4, Math.max(24, contentBottom - sectionY), overviewScroll,
                    sections.size(), 1);
        }
    }

    private void renderCrew(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The crew request timeout is checked on every frame while this category is shown.
        updateCrewRequestTimeout();
        SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        VehicleEditorSection.draw(graphics, field_22793, layout.section().x(), layout.section().y(),
                layout.section().width(), layout.section().height(), tr("screen.tacznpcfire.vehicle_crew.section"), 24);
        VehicleEditorSection.drawInset(graphics, field_22793, layout.map().x(), layout.map().y(), layout.map().width(),
                layout.map().height(), tr("screen.tacznpcfire.vehicle_crew.map_top"));
        VehicleEditorSection.drawInset(graphics, field_22793, layout.detail().x(), layout.detail().y(),
                layout.detail().width(), layout.detail().height(), tr("screen.tacznpcfire.vehicle_crew.details"));
        // The loading text appears only while no seats are known. Seats from an earlier snapshot
        // stay visible during a reload.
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
        // Without the flow layout the text is limited to the policy text width. The line count is
        // unlimited.
        TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, tr("dwe.crew.destruction"),
                layout.section().x() + 8, layout.section().y() + 33,
                crewPolicyFlow() ? layout.section().width() - 16 : crewPolicyTextWidth(),
                0xffe8eef8, Integer.MAX_VALUE);
        renderCrewDetails(graphics, layout.detail());
        if (!crewStatus.isBlank()) {
            // Leaves 188 units on each side of the section, which is why 376 is subtracted from
            // the width.
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, crewStatus, layout.section().x() + 188,
                    layout.section().y() + 6, layout.section().width() - 376, crewStatusColor, 1);
        }
    }

    private void renderCrewMap(class_332 graphics, SuperbVehicleCrewUiLayout.Bounds map, int mouseX, int mouseY,
            float partialTick) {
        // Seat points are resolved once and shared by the projection and the markers, so the
        // markers line up with the projected seats.
        List<SuperbVehicleCrewUiLayout.SeatPoint> seatPoints = SuperbVehiclePreviewRenderer.resolveSeatPoints(entityId, crewSnapshot);
        SuperbVehicleCrewUiLayout.Projection projection = SuperbVehicleCrewUiLayout.projection(map, crewSnapshot,
                seatPoints, crewMapZoom);
        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        // The viewport is cleared before the model so no earlier frame content shows through.
        graphics.method_25294(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0xff18212a);
        boolean vehicleRendered = SuperbVehiclePreviewRenderer.render(graphics, entityId, projection, partialTick,
                renderScale());
        // Markers and overlays are drawn above the rendered vehicle model.
        graphics.method_51448().method_22903();
        // The +300 z offset lifts the markers above the rendered model's depth. The pop after the
        // marker loop ends this offset.
        graphics.method_51448().method_22904(0.0, 0.0, 300.0);
        if (!vehicleRendered) {
            // Without a rendered model, a box spanning the snapshot bounds stands in for the body.
            renderCrewFallbackBody(graphics, projection);
        }
        // A translucent layer over the model keeps the markers readable.
        graphics.method_25294(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0x70101820);
        renderCrewFrontIndicator(graphics, projection);
        List<SuperbVehicleCrewUiLayout.Marker> markers = SuperbVehicleCrewUiLayout.markers(projection, crewSnapshot, seatPoints);
        // Leader lines are drawn in a separate first pass so that every marker box is painted over
        // them.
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
            // Markers whose seat index is not in the snapshot are skipped.
            SuperbVehicleSeatSnapshot seat = crewSeat(marker.seatIndex());
            if (seat == null) {
                continue;
            }
            boolean selected = seat.seatIndex() == selectedCrewSeat;
            boolean hovered = marker.contains(mouseX, mouseY);
            // The fill separates three states: empty, occupied by a custom NPC, and any other
            // occupant.
            int fill = !seat.occupied() ? 0xff2e9251
                    : seat.customNpcOccupant() ? 0xff267db8 : 0xffae4650;
            // Selection outranks hover for the border.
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
            // Seat numbers are shown 1-based.
            String number = Integer.toString(seat.seatIndex() + 1);
            int textX = marker.x() + (marker.size() - field_22793.method_1727(number)) / 2;
            graphics.method_51433(field_22793, number, textX, marker.y() + 8, 0xffffffff, false);
            // If markers overlap, the last hovered marker in list order supplies the tooltip.
            if (hovered) {
                hoveredSeat = seat;
            }
        }
        // The depth offset is popped before the zoom label and tooltip are drawn.
        graphics.method_51448().method_22909();
        // The zoom is shown as a whole percentage; for example, 1.25 shows as 125.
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
            // The occupant name is added only when the seat is occupied and the name is not blank.
            if (hoveredSeat.occupied() && !hoveredSeat.occupantName().isBlank()) {
                tooltip += " | " + tr("screen.tacznpcfire.vehicle_crew.occupant") + ": "
                        + hoveredSeat.occupantName();
            }
            TaczNpcFireUiTheme.drawTextTooltip(graphics, field_22793, tooltip, mouseX, mouseY,
                    editorWidth(), editorHeight());
        }
    }

    private void renderCrewFallbackBody(class_332 graphics, SuperbVehicleCrewUiLayout.Projection projection) {
        // The opposite corners of the bounds are projected. Using min and abs below keeps the box
        // valid even if the projection flips an axis.
        int left = (int) Math.round(projection.screenX(crewSnapshot.minX(), crewSnapshot.minY(), crewSnapshot.minZ()));
        int right = (int) Math.round(projection.screenX(crewSnapshot.maxX(), crewSnapshot.maxY(), crewSnapshot.maxZ()));
        int top = (int) Math.round(projection.screenY(crewSnapshot.minX(), crewSnapshot.maxY(), crewSnapshot.maxZ()));
        int bottom = (int) Math.round(projection.screenY(crewSnapshot.maxX(), crewSnapshot.minY(), crewSnapshot.minZ()));
        int x = Math.min(left, right);
        int y = Math.min(top, bottom);
        // Width and height are at least 1, so flat bounds still draw.
        int width = Math.max(1, Math.abs(right - left));
        int height = Math.max(1, Math.abs(bottom - top));
        graphics.method_25294(x, y, x + width, y + height, 0x80526270);
        graphics.method_49601(x, y, width, height, 0x665f6b7a);
    }

    private void renderCrewFrontIndicator(class_332 graphics, SuperbVehicleCrewUiLayout.Projection projection) {
        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        String front = tr("screen.tacznpcfire.vehicle_crew.front");
        int textX = viewport.x() + (viewport.width() - field_22793.method_1727(front)) / 2;
        // The arrow is centred in the viewport and the label is centred below it.
        int arrowX = viewport.x() + viewport.width() / 2;
        int y = viewport.y() + 4;
        graphics.method_25294(arrowX - 1, y, arrowX + 2, y + 7, 0xffffffff);
        graphics.method_25294(arrowX - 3, y, arrowX + 4, y + 2, 0xffffffff);
        graphics.method_51433(field_22793, front, textX, y + 9, 0xffffffff, false);
    }

}
