/*
 * Draws titled editor panels: a themed section or an inset frame with its title, then a one-pixel
 * divider line under the title. Every drawing path ends in the same private divider routine.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class VehicleEditorSection {
	/**
	 * Default distance from the panel top to the divider. It is also the width a panel must exceed
	 * before any divider is drawn.
	 */
	static final int DIVIDER_OFFSET = 16;
	private static final int DIVIDER_INSET = 8;

	private VehicleEditorSection() {
	}

	static void draw(
			class_332 graphics,
			class_327 font,
			int x,
			int y,
			int width,
			int height,
			String title) {
		draw(graphics, font, x, y, width, height, title, DIVIDER_OFFSET);
	}

	/**
	 * Lets callers place the divider at a custom offset while the title still comes from the
	 * theme's section drawing.
	 */
	static void draw(
			class_332 graphics,
			class_327 font,
			int x,
			int y,
			int width,
			int height,
			String title,
			int dividerOffset) {
		TaczNpcFireUiTheme.drawSection(
				graphics, font, x, y, width, height, title, false);
		drawDivider(graphics, x, y, width, dividerOffset);
	}

	/**
	 * A null title is drawn as an empty string, and the divider always sits at the default offset.
	 */
	static void drawInset(
			class_332 graphics,
			class_327 font,
			int x,
			int y,
			int width,
			int height,
			String title) {
		TaczNpcFireUiTheme.drawInsetFrame(graphics, x, y, width, height);
		graphics.method_51433(font, title == null ? "" : title,
				x + DIVIDER_INSET, y + 5, 0xFFC9DEFF, false);
		drawDivider(graphics, x, y, width);
	}

	static void drawDivider(class_332 graphics, int x, int y, int width) {
		drawDivider(graphics, x, y, width, DIVIDER_OFFSET);
	}

	private static void drawDivider(
			class_332 graphics,
			int x,
			int y,
			int width,
			int dividerOffset) {
		// Narrow panels get no line. For example, x=10 and width=100 draw from x 18 to 102 at
		// y+16, while width 16 draws nothing.
		if (width > DIVIDER_OFFSET) {
			int dividerY = y + dividerOffset;
			graphics.method_25294(
					x + DIVIDER_INSET,
					dividerY,
					x + width - DIVIDER_INSET,
					dividerY + 1,
					0xFF5F6B7A);
		}
	}
}
