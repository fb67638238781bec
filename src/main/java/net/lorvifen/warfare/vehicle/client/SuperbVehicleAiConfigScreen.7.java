package net.lorvifen.warfare.vehicle.client;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorModel;
import net.lorvifen.tacznpcfire.client.PatrolRouteEditorUi;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Editor screen for a vehicle's AI: mode and movement settings, home point, patrol route, and
 * per-weapon rules with ammo settings.
 */
final class SuperbVehicleAiConfigScreen extends class_437 implements DwCloneScreenConsumer
{
	private SuperbVehicleAiEditorContext editorContext;
	private String mode;
	private SuperbVehicleWeaponUseMode weaponUseMode;
	private String homeDimension;
	private boolean homeDefined;
	private double homeX;
	private double homeY;
	private double homeZ;
	private boolean useCurrentVehicleAsHome;
	private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
	private PatrolRouteEditorUi.Layout routeEditorLayout;
	private String routeEditorStatus = "";
	private int routeEditorStatusColor = -3547393;
	/**
	 * Insertion order is kept. Drafts are looked up by weapon option key, and an option with no
	 * draft is skipped when drawing.
	 */
	private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
	private int aiScroll;
	private int weaponRuleScroll;
	/**
	 * -1 means no scrollbar drag is active. Any value of 0 or more renders the thumb as grabbed.
	 */
	private int weaponScrollbarGrab = -1;
	private final GimmickListCaption weaponCaption = new GimmickListCaption();
	/**
	 * An empty key means nothing is selected yet. ensureSelectedWeapon resolves it before the
	 * detail panel is drawn.
	 */
	private String selectedWeaponKey = "";
	/**
	 * Only non-toggle fields are expected to have a box here.
	 */
	private final Map<SuperbVehicleAiModeProfile.Field, class_342> numericBoxes = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
	private class_342 weaponsPerAttackBox;
	private class_342 weaponPreferenceBox;
	private class_342 weaponAccuracyBox;
	private class_342 weaponFireWaitTicksBox;
	private class_342 ammoMagazineBox;
	private class_342 ammoReserveBox;
	private class_342 ammoReloadSecondsBox;
	private class_342 routeXBox;
	private class_342 routeYBox;
	private class_342 routeZBox;
	private class_342 vehicleYawBox;

	// One page of AI fields, placed at a vertical offset inside the scrollable viewport.
	private record AiSection(SuperbVehicleAiModeProfile.Page page, List<SuperbVehicleAiModeProfile.Field> fields,
			int offset, int height)
	{
	}

	/**
	 * Draws the AI page: fixed identity rows, then scrollable per-page field sections inside a
	 * viewport, with a scrollbar when the content overflows.
	 */
	private void renderAi(class_332 graphics, int x, int top, int width, int mouseX, int mouseY)
	{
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

		// OFF mode shows only the identity rows and a hint. It returns before the scroll viewport
		// is used, so aiScroll is left unclamped here.
		if ("OFF".equals(this.mode))
		{
			drawBoundedText(graphics, x + 12, sectionY + 134 + 8,
					bodyWidth - 24, tr("screen.tacznpcfire.vehicle_ai.mode_off_hint"), -3547393);
			return;
		}

		SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(
				x, sectionY, width, sectionHeight);
		List<AiSection> sections = visibleAiSections();
		// Clamp the stored scroll to 0..max on every frame, because the visible sections and
		// viewport can change between frames. Math.max keeps it at 0 when the content fits and the
		// computed maximum is not positive.
		this.aiScroll = Math.max(0, Math.min(this.aiScroll, aiMaxScroll(viewport, sections)));
		for (AiSection aiSection : sections)
		{
			SuperbVehicleAiEditorLayout.Bounds section = SuperbVehicleAiEditorLayout.aiSection(
					viewport, aiSection.offset(), aiSection.height(), this.aiScroll);
			drawClippedAiSection(graphics, section, viewport, aiPageLabel(aiSection.page()));
			// The movement page adds the home and route block, then a policy subtitle above its
			// fields.
			if (aiSection.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT)
			{
				renderAiMovementSection(graphics, section, viewport, mouseX, mouseY);
			}
			SuperbVehicleAiEditorLayout.Bounds fieldsSection = aiFieldsSection(aiSection, section);
			if (aiSection.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT)
			{
				drawAiSubsectionTitle(graphics, fieldsSection, viewport,
						tr("screen.tacznpcfire.vehicle_ai.movement.policy"));
			}
			for (int index = 0; index < aiSection.fields().size(); index++)
			{
				SuperbVehicleAiModeProfile.Field field = aiSection.fields().get(index);
				// Toggle fields get a 40-pixel control and no input box. Other kinds get 86 pixels
				// and a box from numericBoxes.
				int controlWidth = field.kind == SuperbVehicleAiModeProfile.Kind.TOGGLE ? 40 : 86;
				SuperbVehicleAiEditorLayout.RowBounds row = aiFieldRow(fieldsSection, index, field, controlWidth);
				// A row is drawn only when its control lies inside the viewport. Rows partly
				// scrolled out are skipped entirely rather than clipped.
				if (inside(row.controlBounds(), viewport))
				{
					drawBoundedLabel(graphics, row, field.suffix);
					if (field.kind != SuperbVehicleAiModeProfile.Kind.TOGGLE)
					{
						class_342 box = this.numericBoxes.get(field);
						drawInputFrame(graphics, box, row.controlX(), row.controlY(), row.controlWidth());
					}
				}
			}
		}
		int maxScroll = aiMaxScroll(viewport, sections);
		if (maxScroll > 0)
		{
			SuperbVehicleAiEditorLayout.Bounds track = SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport);
			// Content height is passed as maxScroll plus the viewport height, so the thumb size
			// reflects the visible fraction. For example, maxScroll 200 with a 300-pixel viewport
			// gives 500 and a thumb covering 60% of the track.
			drawScrollBar(graphics, track.x(), track.y(), track.width(), track.height(), this.aiScroll, maxScroll + viewport.height(), viewport.height());
		}
	}

	/**
	 * Draws the home summary and, for modes that use it, the patrol route editor inside a movement
	 * section. Every line is tested against the viewport.
	 */
	private void renderAiMovementSection(class_332 graphics, SuperbVehicleAiEditorLayout.Bounds section,
			SuperbVehicleAiEditorLayout.Bounds viewport, int mouseX, int mouseY)
	{
		int homeTitleY = section.y() + 24 + 5;
		// Each text line is drawn only if its whole 9-pixel height fits between the viewport top
		// and bottom, so partial lines never show.
		if (homeTitleY >= viewport.y() && homeTitleY + 9 <= viewport.bottom())
		{
			drawBoundedText(graphics, section.x() + 10, homeTitleY, section.width() - 190,
					tr("screen.tacznpcfire.vehicle_ai.home.title"), -3547393);
		}
		int homeValueY = homeTitleY + 18;
		if (homeValueY >= viewport.y() && homeValueY + 9 <= viewport.bottom())
		{
			// A pending "use current vehicle" choice overrides any stored home. The text reads
			// unset only when neither applies.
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
		// Modes without a route editor stop after the home block.
		if (!SuperbVehicleAiModeProfile.showsRouteEditor(this.mode))
		{
			return;
		}
		// Fixed offsets inside the movement section: the home title is at y + 29, the home value
		// at y + 47 and the route title at y + 86.
		int routeTitleY = section.y() + 24
				+ 56 + 6;
		if (routeTitleY >= viewport.y() && routeTitleY + 9 <= viewport.bottom())
		{
			drawBoundedText(graphics, section.x() + 10, routeTitleY, section.width() - 20,
					tr("screen.tacznpcfire.vehicle_ai.route.title"), -3547393);
		}
		// Without a route layout, only the route title is shown.
		if (this.routeEditorLayout == null)
		{
			return;
		}
		// An explicit status message takes precedence. Without one, a route with exactly one point
		// is flagged as incomplete in the warning colour. Any other size shows the point count.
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

	/**
	 * The title is drawn only when it fits vertically within the viewport.
	 */
	private void drawAiSubsectionTitle(class_332 graphics, SuperbVehicleAiEditorLayout.Bounds section,
			SuperbVehicleAiEditorLayout.Bounds viewport, String title)
	{
		int titleY = section.y() + 6;
		if (titleY >= viewport.y() && titleY + 9 <= viewport.bottom())
		{
			drawBoundedText(graphics, section.x() + 10, titleY, section.width() - 20, title, -3547393);
		}
	}

	/**
	 * Draws the weapon page: the use policy header, a scrollable weapon list, and a detail panel
	 * for the selected weapon's rule and ammo.
	 */
	private void renderWeapons(class_332 graphics, int x, int top, int width, int mouseX, int mouseY)
	{
		int sectionY = top + 56 + 24;
		drawBoundedText(graphics, x + 8, sectionY + 7, 126,
				tr("screen.tacznpcfire.vehicle_ai.weapon_use_policy"), -1511688);
		// The weapons-per-attack label is dimmed unless the use mode is COUNT.
		drawBoundedText(graphics, x + 318, sectionY + 7, 174,
				tr("screen.tacznpcfire.vehicle_ai.weapons_per_attack"),
				this.weaponUseMode == SuperbVehicleWeaponUseMode.COUNT ? -1511688 : -3547393);
		drawInputFrame(graphics, this.weaponsPerAttackBox, x + 500, sectionY + 2, 68);
		drawBoundedText(graphics, x + 584, sectionY + 7, 96,
				tr("screen.tacznpcfire.vehicle_ai.ammo.scope"), -1511688);
		List<SuperbVehicleWeaponOption> options = this.editorContext.weaponOptions();
		// With no weapon options, only an empty-state panel is drawn. The return comes before
		// ensureSelectedWeapon, so the selection is left untouched.
		if (options.isEmpty())
		{
			SuperbVehicleAiEditorLayout.Bounds emptyState = SuperbVehicleAiEditorLayout.weaponEmptyState(
					SuperbVehicleAiEditorLayout.weaponArea(x, sectionY, width));
			VehicleEditorSection.drawInset(graphics, this.field_22793, emptyState.x(), emptyState.y(),
					emptyState.width(), emptyState.height(), tr("screen.tacznpcfire.vehicle_ai.section_weapon_rules"));
			drawBoundedText(graphics, emptyState.x() + 10, emptyState.y() + 28, emptyState.width() - 20,
					tr("screen.tacznpcfire.vehicle_ai.weapon_rules_empty"), -3547393);
			return;
		}
		// The selection must be resolved before the list and detail are drawn, so that
		// selectedWeaponOption below can find it.
		ensureSelectedWeapon();
		SuperbVehicleAiEditorLayout.Bounds area = SuperbVehicleAiEditorLayout.weaponRulesArea(x, sectionY, width);
		SuperbVehicleAiEditorLayout.Bounds list = SuperbVehicleAiEditorLayout.weaponList(area);
		SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.weaponListViewport(list);
		int visibleRows = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
		// Re-clamp the list scroll against the current option count and row capacity before
		// computing the visible range.
		this.weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(
				this.weaponRuleScroll, options.size(), visibleRows);
		VehicleEditorSection.drawInset(graphics, this.field_22793, list.x(), list.y(), list.width(), list.height(),
				tr("screen.tacznpcfire.vehicle_ai.weapon_list"));
		// The end index is capped at the option count, so the last page may show fewer rows than
		// fit.
		int end = Math.min(options.size(), this.weaponRuleScroll + visibleRows);
		for (int index = this.weaponRuleScroll; index < end; index++)
		{
			SuperbVehicleWeaponOption option = options.get(index);
			WeaponRuleDraft rule = this.weaponRules.get(option.key());
			if (rule == null)
			{
				continue;
			}
			// The row slot comes from the option index, not from a count of drawn rows, so an
			// option without a draft leaves an empty slot instead of shifting later rows up.
			int visibleIndex = index - this.weaponRuleScroll;
			SuperbVehicleAiEditorLayout.Bounds row = SuperbVehicleAiEditorLayout.weaponListRow(
					viewport, visibleIndex);
			boolean selected = option.key().equals(this.selectedWeaponKey);
			boolean hovered = contains(row.x(), row.y(), row.width(), row.height(), mouseX, mouseY);
			TaczNpcFireUiTheme.drawSelectableListRow(graphics, row.x(), row.y(), row.width(),
					row.height(), selected, hovered);
			// The preference weight appears only for enabled rules. The ammo mode label is always
			// appended after the separator.
			String state = onOff(rule.enabled) + (rule.enabled ? " " + rule.preferenceWeight : "")
					+ " · " + ammoModeLabel(ammoPolicyForWeapon(option.key()));
			int stateWidth = this.field_22793.method_1727(state);
			int nameColor = rule.enabled ? -1511688 : -3547393;
			this.weaponCaption.draw(graphics, this.field_22793, weaponDisplayName(option),
					row.x() + 6, row.y() + 2, row.width() - 12, mouseX, mouseY, nameColor);
			// The role caption is narrowed by the state text width plus 18 pixels so it cannot run
			// under the right-aligned state drawn on the same line.
			this.weaponCaption.draw(graphics, this.field_22793, weaponRoleLabel(option),
					row.x() + 6, row.y() + 12, row.width() - stateWidth - 18,
					mouseX, mouseY, -3547393);
			graphics.method_51433(this.field_22793, state, row.right() - stateWidth - 6, row.y() + 12,
					rule.enabled ? -5767312 : -3547393, false);
		}
		// The scrollbar appears only when options outnumber the visible rows. It is shown as
		// active while a thumb drag is in progress.
		if (options.size() > visibleRows)
		{
			SuperbVehicleAiEditorLayout.Bounds track = SuperbVehicleAiEditorLayout.weaponListScrollbar(viewport);
			SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
					track, this.weaponRuleScroll, options.size(), visibleRows);
			TaczNpcFireUiTheme.drawScrollbar(graphics, track.x(), track.y(), track.width(),
					track.height(), thumb.y(), thumb.height(), this.weaponScrollbarGrab >= 0);
		}
		SuperbVehicleWeaponOption option = selectedWeaponOption();
		if (option == null)
		{
			return;
		}
		WeaponRuleDraft rule = this.weaponRules.get(option.key());
		if (rule == null)
		{
			return;
		}
		SuperbVehicleAiEditorLayout.Bounds detail = SuperbVehicleAiEditorLayout.weaponDetail(area);
		String header = weaponHeader(option);
		// A header that fits uses the normal titled section. A longer header is drawn through
		// weaponCaption, limited to the inner width, with the divider drawn separately.
		if (this.field_22793.method_1727(header) <= detail.width() - 20)
		{
			VehicleEditorSection.draw(graphics, this.field_22793, detail.x(), detail.y(), detail.width(),
					detail.height(), header);
		}
		else
		{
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
		// The crew requirement label uses the warning colour when the option has no seat, which is
		// a negative seatIndex.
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
		// Shows the option's range bounds followed by whether it fires entity projectiles or
		// hitscan.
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
}
