/*
 * Entry configuration screen whose panel offers three buttons: edit the AI config of the entity
 * under the crosshair, request the entity clone library, and open the gimmick editor in create
 * mode. The target is read once when the panel is built, from the crosshair entity hit. The edit
 * button is enabled only when that target is a VehicleEntity. The panel has no fields to save, no
 * apply button and no refresh behaviour.
 */
package net.lorvifen.warfare.vehicle.client;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.lang.reflect.Method;

import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.client.ServerAiConfigPanel;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.api.client.DwConfigPanel;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.minecraft.class_1074;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3966;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class VehicleEntryScreen extends VehicleAddonConfigScreen {
	public VehicleEntryScreen(class_437 parent) {
		super(parent, "screen.dwvehicle.title", new EntryPanel());
	}

	/**
	 * Looks up "getEntity" on the hit's class and falls back to "method_17782" if it is absent.
	 * Any reflective failure returns null, which leaves the edit button disabled.
	 */
	private static class_1297 hitEntity(class_3966 hit) {
		try {
			Method method;
			try {
				method = WarfareReflection.getMethod(hit.getClass(), "getEntity");
			} catch (NoSuchMethodException mapped) {
				method = WarfareReflection.getMethod(hit.getClass(), "method_17782");
			}
			return (class_1297) method.invoke(hit);
		} catch (ReflectiveOperationException failure) {
			return null;
		}
	}

	private static final class EntryPanel implements DwConfigPanel {
		@Override
		public boolean refresh() {
			return false;
		}

		@Override
		public void build(int x, int y, int width, ServerAiConfigPanel.Buttons buttons, Runnable rebuild) {
			class_310 minecraft = class_310.method_1551();
			// The target is fixed when the panel is built, so the crosshair must be on the vehicle
			// at build time.
			class_1297 target = minecraft.field_1765 instanceof class_3966 hit
					? hitEntity(hit) : null;
			class_4185 editTarget = buttons.add(
					x, y, Math.min(260, width),
					class_1074.method_4662("screen.dwvehicle.edit_target"),
					() -> VehicleNetwork.requestVehicleAiConfig(target.method_5628()));
			// Enabling only for a VehicleEntity keeps the button from running its request with a
			// null or non-vehicle target.
			editTarget.field_22763 = target instanceof VehicleEntity;
			buttons.add(
					x, y + 24, Math.min(260, width),
					class_1074.method_4662("screen.dwvehicle.clones"),
					TaczNpcFireNetwork::requestEntityCloneLibrary);
			buttons.add(
					x, y + 48, Math.min(260, width),
					DwClientText.translate("dwe.gimmick.title"),
					() -> minecraft.method_1507(
							new GimmickEditorScreen(minecraft.field_1755, "create_new")));
		}

		@Override
		public void render(
				class_332 graphics, class_327 font, int x, int y, int width) {
		}

		@Override
		public void save() {
		}

		@Override
		public boolean hasApplyButton() {
			return false;
		}

		@Override
		public int contentHeight() {
			// Three button rows spaced 24 pixels apart give 3 × 24 = 72.
			return 72;
		}

		@Override
		public String status() {
			return class_1074.method_4662("screen.dwvehicle.entry.help");
		}
	}
}
