/*
 * Computes every rectangle the vehicle AI editor draws or hit-tests, using static functions that
 * take an editor size, a panel origin or a parent rectangle and return Bounds, RowBounds or
 * ListFlyout records. Positions flow top-down: editor size gives the panel origin, the panel
 * origin gives tabs and the content box, and the content box gives the AI and weapon areas, whose
 * own helpers then place sections, lists and field rows. No state is kept, so each result depends
 * only on its arguments and the constants here. scrollbarThumb and scrollbarScrollForMouse convert
 * between a scroll offset and a thumb position and are inverses of each other.
 */
package net.lorvifen.warfare.vehicle.client;

/** Pure geometry for the vehicle AI editor. */
final class SuperbVehicleAiEditorLayout {
	static final int MIN_EDITOR_WIDTH = 960;
	static final int MIN_EDITOR_HEIGHT = 540;
	static final int PANEL_WIDTH = 852;
	static final int PANEL_HEIGHT = 516;
	static final int TAB_WIDTH = 76;
	static final int TAB_GAP = 8;
	static final int PADDING = 16;
	static final int TOPBAR_HEIGHT = 38;
	/**
	 * Tabs and content both begin this far below the panel top, leaving 18 px under the top bar.
	 */
	static final int CONTENT_TOP_OFFSET = TOPBAR_HEIGHT + 18;
	static final int IDENTITY_CONTROL_WIDTH = 244;
	static final int AI_QUICK_VIEW_WIDTH = 132;
	static final int AI_QUICK_VIEW_GAP = 10;
	static final int AI_SCROLL_TOP = 134;
	static final int AI_SCROLL_BOTTOM_PADDING = 8;
	static final int AI_SECTION_GAP = 6;
	static final int AI_SECTION_HEADER_HEIGHT = 24;
	static final int AI_FIELD_ROW_STEP = 32;
	static final int AI_WIDE_FIELD_LABEL_WIDTH = 200;
	static final int AI_WIDE_FIELD_CONTROL_GAP = 12;
	static final int AI_SCROLLBAR_WIDTH = 13;
	static final int AI_SCROLLBAR_GAP = 12;
	static final int SCROLLBAR_MIN_THUMB_HEIGHT = 18;
	static final int WEAPON_POLICY_HEIGHT = 34;
	static final int WEAPON_SECTION_Y_OFFSET = 80;
	static final int WEAPON_AREA_HEIGHT = 420;
	static final int WEAPON_LIST_WIDTH = 232;
	static final int WEAPON_COLUMN_GAP = 8;
	static final int WEAPON_LIST_HEADER_HEIGHT = 24;
	static final int WEAPON_LIST_ROW_HEIGHT = 22;
	static final int WEAPON_LIST_ROW_GAP = 2;
	static final int WEAPON_DETAIL_HEADER_HEIGHT = 30;
	static final int WEAPON_DETAIL_ROW_STEP = 26;
	static final int WEAPON_DETAIL_LABEL_WIDTH = 240;
	static final int WEAPON_DETAIL_CONTROL_GAP = 10;
	static final int TARGET_PRIORITY_INSET_TOP = 20;
	static final int TARGET_PRIORITY_INSET_HEIGHT = 78;
	static final int TARGET_PRIORITY_COLUMN_GAP = 12;
	static final int TARGET_PRIORITY_LABEL_WIDTH = 80;
	static final int TARGET_PRIORITY_CONTROL_GAP = 6;
	static final int TARGET_PRIORITY_FIELD_WIDTH = 72;

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private SuperbVehicleAiEditorLayout() {
	}

	/**
	 * The label's right edge sits 8 px left of the switch; with panelLeft 100 and labelWidth 60,
	 * the switch is at 858 and the label at 790.
	 */
	static int enabledLabelX(int panelLeft, int labelWidth) {
		return enabledSwitchX(panelLeft) - 8 - labelWidth;
	}

	/**
	 * Help buttons begin 50 px left of the label start, at 740 in the same example.
	 */
	static int helpButtonsX(int panelLeft, int labelWidth) {
		return enabledLabelX(panelLeft, labelWidth) - 50;
	}

	/**
	 * The switch keeps a 78 px slot inside the right padding.
	 */
	static int enabledSwitchX(int panelLeft) {
		return panelLeft + PANEL_WIDTH - PADDING - 78;
	}

	/**
	 * Centres tab strip, gap and panel (936 px together) in a width of at least 960, then adds the
	 * tab strip so the value is the panel's own left edge; for 1280 this is (1280-936)/2+84=256,
	 * and any width up to 960 gives 96.
	 */
	static int panelLeft(int editorWidth) {
		final int completeWidth = TAB_WIDTH + TAB_GAP + PANEL_WIDTH;
		int rawPanelLeft = (Math.max(MIN_EDITOR_WIDTH, editorWidth) - completeWidth) / 2 + TAB_WIDTH + TAB_GAP;
		int minimumPanelLeft = 90;
		return Math.max(minimumPanelLeft, rawPanelLeft);
	}

	/**
	 * Centres the 516 px panel in a height of at least 540, with a floor of 6; for 540 this gives
	 * 12 and for 720 it gives 102.
	 */
	static int panelTop(int editorHeight) {
		return Math.max(6, (Math.max(MIN_EDITOR_HEIGHT, editorHeight) - PANEL_HEIGHT) / 2);
	}

	/**
	 * Tabs stack 26 px apart from the content top, and each tab's right edge lies at panelLeft+8,
	 * so it overlaps the panel by 8 px. The active tab grows 5 px to the left while keeping that
	 * right edge. For panelTop 12 and visibleIndex 2, y=12+56+52=120.
	 */
	static Bounds tabBounds(int panelLeft, int panelTop, int visibleIndex, boolean active) {
		final int height = 21;
		final int gap = 5;
		final int activeOutset = 5;
		final int x = panelLeft - TAB_WIDTH + TAB_GAP - (active ? activeOutset : 0);
		final int y = panelTop + CONTENT_TOP_OFFSET + visibleIndex * (height + gap);
		final int width = TAB_WIDTH + (active ? activeOutset : 0);
		return new Bounds(x, y, width, height);
	}

	/**
	 * Panel minus side and bottom padding, starting under the top offset, gives 820 by 444 with
	 * these constants.
	 */
	static Bounds contentBounds(int panelLeft, int panelTop) {
		return new Bounds(panelLeft + PADDING, panelTop + CONTENT_TOP_OFFSET,
				PANEL_WIDTH - PADDING * 2, PANEL_HEIGHT - CONTENT_TOP_OFFSET - PADDING);
	}

	/**
	 * Rows sit 26 px apart under an 18 px header, and a negative row counts as row 0. The control
	 * starts 126 px in and is at most 244 and at least 40 wide. The label spans the 106 px before
	 * it, and its y is 5 px lower so the text lines up inside the 18 px control.
	 */
	static RowBounds aiIdentityRow(int contentX, int sectionY, int contentWidth, int row) {
		final int headerHeight = 18;
		final int rowStep = 26;
		final int labelInset = 12;
		final int controlInset = 126;
		final int controlGap = 12;
		final int y = sectionY + headerHeight + Math.max(0, row) * rowStep;
		final int labelX = contentX + labelInset;
		final int controlX = contentX + controlInset;
		final int availableControlWidth = Math.max(40, contentWidth - (controlX - contentX) - controlGap);
		final int controlWidth = Math.min(IDENTITY_CONTROL_WIDTH, availableControlWidth);
		return new RowBounds(labelX, y + 5, Math.max(24, controlX - labelX - 8), controlX, y, controlWidth, 18);
	}

	/**
	 * Width left after the quick-view column and its gap, with a floor of 260; an 820 content
	 * width gives 678.
	 */
	static int aiBodyWidth(int contentWidth) {
		return Math.max(260, contentWidth - AI_QUICK_VIEW_WIDTH - AI_QUICK_VIEW_GAP);
	}

	/**
	 * The quick view sits right of the body and takes the rest of the width, at least 80; for 820
	 * it starts 688 px in and is 132 wide. Its height is at least 80.
	 */
	static Bounds aiQuickView(int contentX, int sectionY, int contentWidth, int contentHeight) {
		final int bodyWidth = aiBodyWidth(contentWidth);
		final int x = contentX + bodyWidth + AI_QUICK_VIEW_GAP;
		final int width = Math.max(80, contentWidth - bodyWidth - AI_QUICK_VIEW_GAP);
		return new Bounds(x, sectionY, width, Math.max(80, contentHeight));
	}

	/**
	 * Rows start 24 px below the quick view's top, 24 px apart and 18 high, inset 8 px on each
	 * side.
	 */
	static Bounds aiQuickViewRow(Bounds quickView, int index) {
		final int insetX = 8;
		final int insetY = 24;
		final int rowStep = 24;
		return new Bounds(quickView.x() + insetX, quickView.y() + insetY + Math.max(0, index) * rowStep,
				Math.max(40, quickView.width() - insetX * 2), 18);
	}

	/**
	 * A 78 px band 20 px below the section top, at least 300 wide.
	 */
	static Bounds targetPriorityArea(int contentX, int sectionY, int contentWidth) {
		final int insetX = 8;
		final int insetY = TARGET_PRIORITY_INSET_TOP;
		final int minimumWidth = 300;
		return new Bounds(contentX + insetX, sectionY + insetY,
				Math.max(minimumWidth, contentWidth - insetX * 2), TARGET_PRIORITY_INSET_HEIGHT);
	}

	/**
	 * The button width is the area's inner width clamped to 118..190.
	 */
	static Bounds targetPriorityModeButton(Bounds area) {
		final int insetX = 8;
		final int insetY = 24;
		return new Bounds(area.x() + insetX, area.y() + insetY,
				Math.min(190, Math.max(118, area.width() - insetX * 2)), 18);
	}

	/**
	 * The column is clamped to 0..2. For an 820 wide area the inner width is 804, so each column
	 * is (804-24)/3=260 wide and the label gets min(80, 260-72-6)=80. The control starts 86 px
	 * into the column and is always 72 wide.
	 */
	static RowBounds targetPriorityField(Bounds area, int column) {
		final int cleanColumn = Math.max(0, Math.min(2, column));
		final int insetX = 8;
		final int fieldY = 50;
		final int availableWidth = Math.max(180, area.width() - insetX * 2);
		final int columnWidth = Math.max(60,
				(availableWidth - TARGET_PRIORITY_COLUMN_GAP * 2) / 3);
		final int columnX = area.x() + insetX + cleanColumn * (columnWidth + TARGET_PRIORITY_COLUMN_GAP);
		final int y = area.y() + fieldY;
		final int labelWidth = Math.max(20, Math.min(TARGET_PRIORITY_LABEL_WIDTH,
				columnWidth - TARGET_PRIORITY_FIELD_WIDTH - TARGET_PRIORITY_CONTROL_GAP));
		final int controlX = columnX + labelWidth + TARGET_PRIORITY_CONTROL_GAP;
		return new RowBounds(columnX, y + 5, labelWidth, controlX, y,
				TARGET_PRIORITY_FIELD_WIDTH, 18);
	}

	/**
	 * The search row begins 10 px below the priority band.
	 */
	static int targetSearchY(Bounds priorityArea) {
		return priorityArea.bottom() + 10;
	}

	/**
	 * The viewport begins 134 px below the section top, is inset 8 px on each side of the body
	 * width, and takes the remaining height minus bottom padding, at least 40.
	 */
	static Bounds aiScrollViewport(int contentX, int sectionY, int contentWidth, int sectionHeight) {
		final int bodyWidth = aiBodyWidth(contentWidth);
		final int x = contentX + 8;
		final int y = sectionY + AI_SCROLL_TOP;
		final int width = Math.max(80, bodyWidth - 16);
		final int height = Math.max(40, sectionHeight - AI_SCROLL_TOP - AI_SCROLL_BOTTOM_PADDING);
		return new Bounds(x, y, width, height);
	}

	/**
	 * Same height for sections whose fields are all paired.
	 */
	static int aiSectionHeight(int fieldCount) {
		return aiSectionHeight(fieldCount, false);
	}

	/**
	 * Fields pair two per row, and a wide trailing field takes a row of its own. With 4 fields
	 * this gives 2 rows (24+64+8=96) normally, but 3 rows (128) with a wide trailing field,
	 * because the first 3 fields still fill 2 rows.
	 */
	static int aiSectionHeight(int fieldCount, boolean hasWideTrailingField) {
		final int cleanFieldCount = Math.max(0, fieldCount);
		final int rows = hasWideTrailingField
				? 1 + (Math.max(0, cleanFieldCount - 1) + 1) / 2
				: (cleanFieldCount + 1) / 2;
		return AI_SECTION_HEADER_HEIGHT + rows * AI_FIELD_ROW_STEP + AI_SCROLL_BOTTOM_PADDING;
	}

	/**
	 * virtualOffset is the section's place in the unscrolled content and scroll is subtracted from
	 * it, so the result can lie above or below the viewport. The height is never less than a
	 * header.
	 */
	static Bounds aiSection(Bounds viewport, int virtualOffset, int height, int scroll) {
		final Bounds content = aiScrollContent(viewport);
		return new Bounds(content.x(), content.y() + Math.max(0, virtualOffset) - Math.max(0, scroll),
				content.width(), Math.max(AI_SECTION_HEADER_HEIGHT, height));
	}

	/**
	 * Keeps 25 px on the right for the 13 px scrollbar and its 12 px gap.
	 */
	static Bounds aiScrollContent(Bounds viewport) {
		final int reserved = AI_SCROLLBAR_WIDTH + AI_SCROLLBAR_GAP;
		return new Bounds(viewport.x(), viewport.y(), Math.max(40, viewport.width() - reserved), viewport.height());
	}

	/**
	 * The track sits flush with the viewport's right edge.
	 */
	static Bounds aiScrollbarTrack(Bounds viewport) {
		return new Bounds(viewport.right() - AI_SCROLLBAR_WIDTH, viewport.y(), AI_SCROLLBAR_WIDTH, viewport.height());
	}

	/**
	 * Spans both the gap and the track, 25 px normally, so a click in the gap also reaches the
	 * scrollbar.
	 */
	static Bounds aiScrollbarHitbox(Bounds viewport) {
		final Bounds content = aiScrollContent(viewport);
		return new Bounds(content.right(), viewport.y(),
				Math.max(AI_SCROLLBAR_WIDTH, viewport.right() - content.right()), viewport.height());
	}

	/**
	 * Total and visible are clamped so neither is below 1 and visible never exceeds total. Thumb
	 * height is proportional to visible/total, at least 18 and at most the track height, and the
	 * clamped scroll maps linearly onto the travel. With track 200, total 500 and visible 200:
	 * thumb 80, travel 120, maxScroll 300, and scroll 150 puts the thumb 60 px down.
	 */
	static Bounds scrollbarThumb(Bounds track, int scroll, int total, int visible) {
		final int safeTotal = Math.max(1, total);
		final int safeVisible = Math.max(1, Math.min(visible, safeTotal));
		final int maxScroll = Math.max(0, safeTotal - safeVisible);
		final int thumbHeight = Math.min(track.height(),
				Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, track.height() * safeVisible / safeTotal));
		final int travel = Math.max(0, track.height() - thumbHeight);
		final int thumbY = maxScroll == 0 ? track.y()
				: track.y() + travel * Math.max(0, Math.min(scroll, maxScroll)) / maxScroll;
		return new Bounds(track.x(), thumbY, track.width(), thumbHeight);
	}

	/**
	 * Inverts scrollbarThumb, taking the thumb height from it at scroll 0. When nothing can scroll
	 * or the thumb fills the track it returns 0 before dividing. With the numbers above, a thumb
	 * dragged 60 px down gives round(60*300/120)=150.
	 */
	static int scrollbarScrollForMouse(Bounds track, double mouseY, int grabOffset, int total, int visible) {
		final int safeTotal = Math.max(1, total);
		final int safeVisible = Math.max(1, Math.min(visible, safeTotal));
		final int maxScroll = Math.max(0, safeTotal - safeVisible);
		final Bounds probeThumb = scrollbarThumb(track, 0, safeTotal, safeVisible);
		final int travel = Math.max(0, track.height() - probeThumb.height());
		if (maxScroll == 0 || travel == 0) {
			return 0;
		}
		// grabOffset is where the thumb was grabbed, so the thumb does not jump to the pointer.
		final double requested = mouseY - Math.max(0, grabOffset) - track.y();
		final int thumbOffset = (int) Math.round(Math.max(0, Math.min(travel, requested)));
		return (int) Math.round((double) thumbOffset * maxScroll / travel);
	}

	/**
	 * Even indices go in the left column and odd ones in the right, with index/2 as the row and a
	 * 16 px gap between columns. The control is right-aligned 6 px inside its column and the label
	 * fills the space to its left. With a 600 wide section, index 3 has columns 292 wide, starts
	 * 308 px in and sits 24+32 px down.
	 */
	static RowBounds aiSectionFieldRow(Bounds section, int index, int controlWidth) {
		final int columnGap = 16;
		final int columnWidth = (section.width() - columnGap) / 2;
		// floorMod keeps the column at 0 or 1 even for negative indices, while the row clamps them
		// to 0.
		final int column = Math.floorMod(index, 2);
		final int row = Math.max(0, index) / 2;
		final int columnX = section.x() + column * (columnWidth + columnGap);
		final int y = section.y() + 24 + row * AI_FIELD_ROW_STEP;
		final int cleanControlWidth = Math.max(40, controlWidth);
		final int controlX = columnX + columnWidth - cleanControlWidth - 6;
		final int labelX = columnX + 8;
		final int labelWidth = Math.max(20, controlX - labelX - 8);
		return new RowBounds(labelX, y + 5, labelWidth, controlX, y, cleanControlWidth, 18);
	}

	/**
	 * Placed under the rows that the preceding paired fields use, which matches aiSectionHeight
	 * with a wide trailing field. The label is a third of the section clamped to 80..200, and the
	 * control stretches to 6 px from the right edge, at least 80 wide.
	 */
	static RowBounds aiSectionWideFieldRow(Bounds section, int precedingFieldCount) {
		final int labelX = section.x() + 8;
		final int y = section.y() + AI_SECTION_HEADER_HEIGHT
				+ ((Math.max(0, precedingFieldCount) + 1) / 2) * AI_FIELD_ROW_STEP;
		final int labelWidth = Math.min(AI_WIDE_FIELD_LABEL_WIDTH, Math.max(80, section.width() / 3));
		final int controlX = labelX + labelWidth + AI_WIDE_FIELD_CONTROL_GAP;
		final int controlWidth = Math.max(80, section.right() - controlX - 6);
		return new RowBounds(labelX, y + 5, labelWidth, controlX, y, controlWidth, 18);
	}

	/**
	 * Always opens 4 px below the anchor. The width is at least the anchor and 80 px, but no more
	 * than the editor width minus 8 px margins, and x is clamped so the flyout stays inside those
	 * margins. Rows are the smallest of maxRows, optionCount and what fits below, but never fewer
	 * than 1. With editorHeight 540, anchor bottom 400 and rowHeight 20: y=404, available 132,
	 * (132-8)/20=6 rows fit, so maxRows 8 with 12 options gives 6 rows and an outer height of 128.
	 */
	static ListFlyout anchoredListFlyout(
			Bounds anchor, int editorWidth, int editorHeight, int preferredWidth, int rowHeight,
			int maxRows, int optionCount) {
		final int safeEditorWidth = Math.max(80, editorWidth);
		final int safeEditorHeight = Math.max(40, editorHeight);
		rowHeight = Math.max(1, rowHeight);
		final int margin = 8;
		final int gap = 4;
		final int width = Math.min(Math.max(Math.max(80, preferredWidth), anchor.width()),
				Math.max(80, safeEditorWidth - margin * 2));
		final int x = Math.max(margin, Math.min(anchor.x(), safeEditorWidth - width - margin));
		final int y = anchor.bottom() + gap;
		final int availableHeight = Math.max(rowHeight + margin, safeEditorHeight - y - 4);
		final int rowsBySpace = Math.max(1, (availableHeight - margin) / rowHeight);
		final int safeMaxRows = Math.max(1, maxRows);
		final int safeOptionCount = Math.max(1, optionCount);
		final int rows = Math.max(1, Math.min(Math.min(safeMaxRows, safeOptionCount), rowsBySpace));
		final int outerHeight = margin + rows * rowHeight;
		final Bounds outer = new Bounds(x, y, width, outerHeight);
		// The list is inset 4 px inside the outer frame on every side, because the outer height
		// adds the 8 px margin.
		final Bounds list = new Bounds(x + gap, y + gap, Math.max(40, width - margin), rows * rowHeight);
		return new ListFlyout(outer, list, rows);
	}

	/**
	 * Full content width (at least 360) and a fixed 420 px height.
	 */
	static Bounds weaponArea(int contentX, int sectionY, int contentWidth) {
		return new Bounds(contentX, sectionY, Math.max(360, contentWidth), WEAPON_AREA_HEIGHT);
	}

	/**
	 * Rules start below the 34 px policy strip.
	 */
	static Bounds weaponRulesArea(int contentX, int sectionY, int contentWidth) {
		final Bounds outer = weaponArea(contentX, sectionY, contentWidth);
		return new Bounds(outer.x(), outer.y() + WEAPON_POLICY_HEIGHT, outer.width(),
				outer.height() - WEAPON_POLICY_HEIGHT);
	}

	/**
	 * The list is 232 wide unless that would leave less than 180 for the detail column, but it is
	 * never narrower than 180; an 820 wide area keeps 232.
	 */
	static Bounds weaponList(Bounds area) {
		final int maxListWidth = Math.max(180, area.width() - WEAPON_COLUMN_GAP - 180);
		return new Bounds(area.x(), area.y(), Math.min(WEAPON_LIST_WIDTH, maxListWidth), area.height());
	}

	/**
	 * Sits under the 24 px header, inset 4 px on the sides and the bottom, and is at least one row
	 * high.
	 */
	static Bounds weaponListViewport(Bounds list) {
		return new Bounds(list.x() + 4, list.y() + WEAPON_LIST_HEADER_HEIGHT, Math.max(40, list.width() - 8),
				Math.max(WEAPON_LIST_ROW_HEIGHT, list.height() - WEAPON_LIST_HEADER_HEIGHT - 4));
	}

	/**
	 * Rows step 24 px (22 plus a 2 px gap) and leave 15 px on the right for the scrollbar.
	 */
	static Bounds weaponListRow(Bounds viewport, int visibleIndex) {
		final int row = Math.max(0, visibleIndex);
		return new Bounds(viewport.x(), viewport.y() + row * (WEAPON_LIST_ROW_HEIGHT + WEAPON_LIST_ROW_GAP),
				viewport.width() - AI_SCROLLBAR_WIDTH - 2, WEAPON_LIST_ROW_HEIGHT);
	}

	/**
	 * Uses the same right-aligned track as the AI scroll area.
	 */
	static Bounds weaponListScrollbar(Bounds viewport) {
		return aiScrollbarTrack(viewport);
	}

	/**
	 * Adding one gap accounts for the last row having no gap after it; a 94 px viewport fits
	 * (94+2)/24=4 rows, which is exactly 4*22+3*2.
	 */
	static int weaponVisibleRowCount(Bounds viewport) {
		final int step = WEAPON_LIST_ROW_HEIGHT + WEAPON_LIST_ROW_GAP;
		return Math.max(1, (viewport.height() + WEAPON_LIST_ROW_GAP) / step);
	}

	/**
	 * Clamps to 0..count-visible; 10 weapons with 4 visible turn a request of 9 into 6.
	 */
	static int weaponListScroll(int requestedScroll, int weaponCount, int visibleRows) {
		final int maxScroll = Math.max(0, Math.max(0, weaponCount) - Math.max(1, visibleRows));
		return Math.max(0, Math.min(requestedScroll, maxScroll));
	}

	/**
	 * Fills from the list's right edge plus the gap to the area's right edge, at least 180 wide.
	 */
	static Bounds weaponDetail(Bounds area) {
		final Bounds list = weaponList(area);
		final int x = list.right() + WEAPON_COLUMN_GAP;
		return new Bounds(x, area.y(), Math.max(WEAPON_DETAIL_LABEL_WIDTH - 60, area.right() - x), area.height());
	}

	/**
	 * A 72 px box 34 px below the area top, as wide as the area.
	 */
	static Bounds weaponEmptyState(Bounds area) {
		return new Bounds(area.x(), area.y() + 34, area.width(), 72);
	}

	/**
	 * Slots 1 to 6 go to the wrappers here, and weaponUseField places its own narrower control at
	 * slot 0's position.
	 */
	static RowBounds weaponCueField(Bounds detail) {
		return weaponRuleField(detail, 6);
	}

	static RowBounds weaponPreferenceField(Bounds detail) {
		return weaponRuleField(detail, 1);
	}

	static RowBounds weaponAccuracyField(Bounds detail) {
		return weaponRuleField(detail, 2);
	}

	static RowBounds weaponCrewRequirementField(Bounds detail) {
		return weaponRuleField(detail, 3);
	}

	static RowBounds weaponFirePauseField(Bounds detail) {
		return weaponRuleField(detail, 4);
	}

	static RowBounds weaponFireWaitField(Bounds detail) {
		return weaponRuleField(detail, 5);
	}

	/**
	 * Slots are 26 px apart starting 33 px below the detail top. The label is a fixed 240 wide and
	 * the control starts 250 px in, sized to the remaining width within 120..180; a 580 wide
	 * detail gives 580-240-42=298, so 180.
	 */
	private static RowBounds weaponRuleField(Bounds detail, int index) {
		final int labelX = detail.x() + 10;
		final int controlWidth = Math.max(120, Math.min(180,
				detail.width() - WEAPON_DETAIL_LABEL_WIDTH - 42));
		final int controlX = labelX + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
		final int controlY = detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 3 + index * WEAPON_DETAIL_ROW_STEP;
		return new RowBounds(labelX, controlY + 5, WEAPON_DETAIL_LABEL_WIDTH, controlX, controlY,
				controlWidth, 18);
	}

	/**
	 * The cue control's bottom is 207 px below the detail top, so the range text sits at 220.
	 */
	static int weaponRangeDisplayY(Bounds detail) {
		return weaponCueField(detail).controlBounds().bottom() + 13;
	}

	/**
	 * 242 px below the detail top.
	 */
	static int weaponAmmoTitleY(Bounds detail) {
		return weaponRangeDisplayY(detail) + 22;
	}

	/**
	 * The index is clamped to 0..3, and labels are three quarters of the rule label width (180).
	 * The first row sits 22 px below the ammo title, at 264, and later rows are 26 px apart.
	 */
	static RowBounds weaponAmmoField(Bounds detail, int index) {
		final int safeIndex = Math.max(0, Math.min(3, index));
		final int labelX = detail.x() + 10;
		final int labelWidth = WEAPON_DETAIL_LABEL_WIDTH * 3 / 4;
		final int controlWidth = Math.max(120, Math.min(180, detail.width() - labelWidth - 42));
		final int controlX = labelX + labelWidth + WEAPON_DETAIL_CONTROL_GAP;
		final int y = weaponAmmoTitleY(detail) + WEAPON_DETAIL_HEADER_HEIGHT - 8 + safeIndex * WEAPON_DETAIL_ROW_STEP;
		return new RowBounds(labelX, y + 5, labelWidth, controlX, y, controlWidth, 18);
	}

	/**
	 * A 40 px control in the first rule slot, with its label 5 px lower.
	 */
	static RowBounds weaponUseField(Bounds detail) {
		final int labelX = detail.x() + 10;
		final int controlWidth = 40;
		final int controlX = labelX + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
		return new RowBounds(labelX, detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 8, WEAPON_DETAIL_LABEL_WIDTH,
				controlX, detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 3, controlWidth, 18);
	}

	/**
	 * Row 4's label is at 134 and its control at 129. The control width stops 14 px before the
	 * second column, which starts at the detail's midpoint plus 8, with a floor of 70.
	 */
	static RowBounds weaponConditionsField(Bounds detail) {
		final int labelX = detail.x() + 10;
		final int controlX = labelX + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
		final int secondRuleColumnX = detail.x() + detail.width() / 2 + 8;
		final int controlWidth = Math.max(70, secondRuleColumnX - controlX - 14);
		return new RowBounds(labelX, detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + WEAPON_DETAIL_ROW_STEP * 4,
				WEAPON_DETAIL_LABEL_WIDTH, controlX,
				detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + WEAPON_DETAIL_ROW_STEP * 4 - 5, controlWidth, 18);
	}

	/**
	 * A fixed 70 px control 65 px below the detail top.
	 */
	static RowBounds weaponPriorityField(Bounds detail) {
		final int labelX = detail.x() + 10;
		final int controlWidth = 70;
		final int controlX = labelX + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
		final int y = detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 35;
		return new RowBounds(labelX, y + 5, WEAPON_DETAIL_LABEL_WIDTH, controlX, y, controlWidth, 18);
	}

	/**
	 * The index is clamped to 0..1. Rows start just after rule row 5 (161 px down) and are 32 px
	 * apart.
	 */
	static RowBounds weaponConditionValueField(Bounds detail, int index) {
		final int safeIndex = Math.max(0, Math.min(1, index));
		final int controlWidth = 70;
		final int labelX = detail.x() + 10;
		final int controlX = labelX + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
		final int y = detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + WEAPON_DETAIL_ROW_STEP * 5
				+ 1 + safeIndex * (WEAPON_DETAIL_ROW_STEP + 6);
		return new RowBounds(labelX, y + 5, WEAPON_DETAIL_LABEL_WIDTH, controlX, y, controlWidth, 18);
	}

	/**
	 * Sized like the conditions control, 225 px below the detail top.
	 */
	static RowBounds weaponRuleArgumentField(Bounds detail) {
		final int labelX = detail.x() + 10;
		final int controlX = labelX + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
		final int secondRuleColumnX = detail.x() + detail.width() / 2 + 8;
		final int controlWidth = Math.max(70, secondRuleColumnX - controlX - 14);
		final int y = detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 195;
		return new RowBounds(labelX, y + 5, WEAPON_DETAIL_LABEL_WIDTH, controlX, y, controlWidth, 18);
	}

	/**
	 * The index is clamped to 0..2. Rows start 282 px down, 32 px apart, with 40 px controls.
	 */
	static RowBounds weaponTargetField(Bounds detail, int index) {
		final int safeIndex = Math.max(0, Math.min(2, index));
		final int labelX = detail.x() + 10;
		final int controlWidth = 40;
		final int controlX = labelX + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
		final int y = detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 252 + safeIndex * (WEAPON_DETAIL_ROW_STEP + 6);
		return new RowBounds(labelX, y + 5, WEAPON_DETAIL_LABEL_WIDTH, controlX, y, controlWidth, 18);
	}

	/**
	 * 26 px above the first target field.
	 */
	static int weaponTargetsTitleY(Bounds detail) {
		return detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 226;
	}

	/**
	 * Right half of the detail; the index is clamped to 0..3 and rows start 65 px down, 32 px
	 * apart. The control is at most 70, shrinks to stay 10 px from the right edge, and is at least
	 * 40.
	 */
	static RowBounds weaponPhysicalRangeField(Bounds detail, int index) {
		final int safeIndex = Math.max(0, Math.min(3, index));
		final int labelX = detail.x() + detail.width() / 2 + 8;
		final int labelWidth = 106;
		final int controlW = 70;
		final int controlX = labelX + labelWidth + WEAPON_DETAIL_CONTROL_GAP;
		final int y = detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 5 + 30 + safeIndex
				* (WEAPON_DETAIL_ROW_STEP + 6);
		return new RowBounds(labelX, y + 5, labelWidth, controlX, y,
				Math.max(40, Math.min(controlW, detail.right() - controlX - WEAPON_DETAIL_CONTROL_GAP)), 18);
	}

	/**
	 * 198 px below the detail top.
	 */
	static int weaponRangeSourceY(Bounds detail) {
		return detail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 168;
	}

	/**
	 * right() and bottom() lie just past the last covered pixel. overlaps uses strict comparisons,
	 * so rectangles that only touch do not overlap, and a null other never overlaps.
	 */
	record Bounds(int x, int y, int width, int height) {
		int right() {
			return x + width;
		}

		int bottom() {
			return y + height;
		}

		boolean overlaps(Bounds other) {
			return other != null
					&& x < other.right() && right() > other.x
					&& y < other.bottom() && bottom() > other.y;
		}
	}

	/**
	 * Pairs a label's position and width with its control's rectangle. Builders here set labelY 5
	 * px below controlY in most cases, and the label box is always 10 high.
	 */
	record RowBounds(
			int labelX, int labelY, int labelWidth,
			int controlX, int controlY, int controlWidth, int controlHeight) {
		Bounds labelBounds() {
			return new Bounds(labelX, labelY, labelWidth, 10);
		}

		Bounds controlBounds() {
			return new Bounds(controlX, controlY, controlWidth, controlHeight);
		}
	}

	/**
	 * The outer frame, the inset list area and the number of rows that fit.
	 */
	record ListFlyout(Bounds outer, Bounds list, int rows) {
	}
}
