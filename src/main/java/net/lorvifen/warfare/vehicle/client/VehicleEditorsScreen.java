/*
 * Hub screen that opens when the configurator item is used in the air and lets the player choose
 * between the gimmick editor and the tactical order editor. Layout uses a fixed 820×396 virtual
 * panel centred in a scaled editor viewport. Rendering scales the pose stack, and input divides
 * mouse coordinates by the same scale so clicks match the drawn buttons. Choosing a category
 * stores its index and rebuilds the widgets, and init clears and re-adds the buttons for that
 * category. Closing returns to the parent screen, which is null when opened from the item.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenRender;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiSounds;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.tacznpcfire.item.TaczNpcFireConfiguratorItem;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.minecraft.class_1269;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class VehicleEditorsScreen extends class_437 {
	private final class_437 parent;
	/**
	 * Category index: 0 shows the gimmick actions and any other value shows the tactical action.
	 * It is a field, so it survives widget rebuilds.
	 */
	private int selected;
	private final List<class_4185> controls = new ArrayList<>();
	private final EditorHelpController help = new EditorHelpController();

	public VehicleEditorsScreen(class_437 parent) {
		super(TaczNpcFireText.translatable("dwe.editors.title"));
		this.parent = parent;
	}

	private static String tr(String key, Object... args) {
		return DwClientText.translate(key, args);
	}

	private double scale() {
		return GimmickEditorViewport.scale(this.field_22789, this.field_22790);
	}

	private int editorWidth() {
		return GimmickEditorViewport.width(this.field_22789, this.field_22790);
	}

	private int editorHeight() {
		return GimmickEditorViewport.height(this.field_22789, this.field_22790);
	}

	/**
	 * Centres the 820-wide panel, so a viewport width of 1000 gives (1000-820)/2 = 90.
	 */
	private int left() {
		return (editorWidth() - 820) / 2;
	}

	/**
	 * Centres the 396-tall panel, so a viewport height of 500 gives 52.
	 */
	private int top() {
		return (editorHeight() - 396) / 2;
	}

	/**
	 * Builds a 20-pixel-high flat button with a translated label, adds it as a screen child and
	 * records it in controls.
	 */
	private class_4185 add(int x, int y, int w, String key, Runnable action) {
		class_4185 b = TaczNpcFireUiTheme.flatButton(x, y, w, 20, tr(key), ignored -> action.run());
		method_37063(b);
		controls.add(b);
		b.method_47400(null);
		return b;
	}

	/**
	 * Acts only on the client side, for the local player, holding the configurator item, when that
	 * player is allowed to use it.
	 */
	public static void onAirUse(PlayerInteractEvent.RightClickItem event) {
		class_310 client = class_310.method_1551();
		if (!event.getLevel().field_9236
				|| event.getEntity() != client.field_1724
				|| !(event.getItemStack().method_7909() instanceof TaczNpcFireConfiguratorItem)
				|| !TaczNpcFireMod.canUseConfigurator(event.getEntity())) {
			return;
		}
		// Only open the editors when the player is not aiming at a block or entity.
		if (client.field_1765 != null
				&& GimmickMinecraftAccess.hitType(client.field_1765)
						!= class_239.class_240.field_1333) {
			return;
		}
		// Cancelling with a result makes this handler consume the right-click before the screen
		// opens.
		event.setCanceled(true);
		event.setCancellationResult(class_1269.field_5812);
		TaczNpcFireUiSounds.playOpen();
		client.method_1507(new VehicleEditorsScreen(null));
	}

	@Override
	protected void method_25426() {
		this.controls.clear();
		this.help.clearRegions();
		int x = left(), y = top();
		// The close button sits at the panel's top right, and its translated label is replaced by
		// a "×" glyph.
		add(x + 780, y + 14, 22, "dwe.gimmick.close", this::method_25419).method_25355(TaczNpcFireText.literal("×"));
		// Builds two category rows 34 pixels apart. The index is copied to a local so the lambda
		// can capture it, and picking a row rebuilds the widgets so the action row matches the new
		// choice.
		for (int i = 0; i < 2; i++) {
			int index = i;
			add(x + 24, y + 74 + i * 34, 224, i == 0 ? "dwe.gimmick.title" : "dwe.tactical.title", () -> {
				this.selected = index;
				this.method_41843();
			});
		}
		int detail = x + 282;
		int actions = y + 214;
		if (this.selected == 0) {
			// Action buttons run left to right, each its label width plus 20 with an 8-pixel gap.
			// Labels 60 and 40 pixels wide put buttons at detail and detail+88. The second string
			// of each pair is passed to GimmickEditorScreen as its mode.
			int cursorX = detail;
			for (String[] action : new String[][]{
					{"dwe.topbar.load", "load_existing"},
					{"dwe.editors.default", "use_default"},
					{"dwe.editors.create", "create_new"}}) {
				int width = this.field_22793.method_1727(tr(action[0])) + 20;
				add(cursorX, actions, width, action[0],
						() -> class_310.method_1551().method_1507(new GimmickEditorScreen(this, action[1])));
				cursorX += width + 8;
			}
		} else {
			add(detail, actions, this.field_22793.method_1727(tr("dwe.editors.open_tactical")) + 20,
					"dwe.editors.open_tactical",
					() -> class_310.method_1551().method_1507(new TacticalOrderScreen(this)));
		}
	}

	@Override
	public void method_25394(class_332 g, int mx, int my, float partialTick) {
		// Mouse coordinates are converted into virtual panel space for widget rendering, and the
		// push/pop pair confines the scaling to this screen.
		double scale = scale();
		int sx = (int) (mx / scale);
		int sy = (int) (my / scale);
		g.method_51448().method_22903();
		g.method_51448().method_22905((float) scale, (float) scale, 1f);
		g.method_25294(0, 0, this.editorWidth(), this.editorHeight(), 0xD0101116);
		int x = left(), y = top();
		GimmickEditorSurface.panel(g, x, y, 820, 396);
		g.method_51433(this.field_22793, tr("dwe.editors.title"), x + 24, y + 20, 0xFFE8EEF8, false);
		g.method_25294(x + 262, y + 58, x + 263, y + 372, 0xFF59616B);
		g.method_51433(this.field_22793, tr("dwe.editors.category"), x + 24, y + 52, 0xFFC9DEFF, false);
		// The green marker lines up with the selected category row: top 74 + index × 34, 20 pixels
		// tall like the buttons.
		g.method_25294(x + 19, y + 74 + this.selected * 34, x + 21, y + 94 + this.selected * 34, 0xFFA7FF70);
		int detail = x + 282;
		g.method_51433(this.field_22793, tr(this.selected == 0 ? "dwe.gimmick.title" : "dwe.tactical.title"),
				detail, y + 72, 0xFFA7FF70, false);
		TaczNpcFireUiTheme.drawWrappedText(g, this.field_22793,
				tr(this.selected == 0 ? "dwe.editors.gimmick_help" : "dwe.editors.tactical_help"),
				detail, y + 104, 510, 0xFFE8EEF8, 7);
		TaczNpcFireUiTheme.drawWrappedText(g, this.field_22793,
				tr(this.selected == 0 ? "dwe.editors.source_hint" : "dwe.editors.tactical_source_hint"),
				detail, y + 180, 510, 0xFFC9DEFF, 2);
		TaczNpcFireScreenRender.renderWidgets(this, g, sx, sy, partialTick);
		g.method_51448().method_22909();
	}

	@Override
	public boolean method_25402(double mx, double my, int b) {
		return TaczNpcFireScreenInput.mouseClicked(
				this, this.method_25396(), mx / this.scale(), my / this.scale(), b);
	}

	@Override
	public boolean method_25406(double mx, double my, int b) {
		return TaczNpcFireScreenInput.mouseReleased(
				this, this.method_25396(), mx / this.scale(), my / this.scale(), b);
	}

	@Override
	public void method_25419() {
		class_310.method_1551().method_1507(this.parent);
	}

	@Override
	public boolean method_25421() {
		return false;
	}
}
