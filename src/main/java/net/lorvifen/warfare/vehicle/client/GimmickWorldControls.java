/*
 * Computes the pixel rectangles for the timeline and viewport toolbars, the arrow glyph for each
 * collapsible split, and where popup choice lists go. Toolbar controls are laid out right to left
 * from the pane's right edge, one pixel below its top. The space left of the leftmost control,
 * minus 16, becomes the caption width, floored at 0.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.client.GimmickEditorLayout.Rect;
import net.lorvifen.warfare.vehicle.client.GimmickEditorLayout.Split;

public final class GimmickWorldControls {
	public static final int RULER_Y = 26, LANES_Y = 42;
	public record Camera(Rect slower, Rect value, Rect faster, Rect focus, Rect help, int captionWidth) {}
	public record Timeline(Rect less, Rect value, Rect more, int captionWidth) {}
	public static Timeline timeline(Rect timeline, int valueWidth) {
		int y = timeline.y() + 1;
		// With timeline right edge 400 and valueWidth 40, more starts at 348, value at 304 and
		// less at 280.
		Rect more = new Rect(timeline.right() - 52, y, 20, 20);
		Rect value = new Rect(more.x() - 4 - valueWidth, y, valueWidth, 20);
		Rect less = new Rect(value.x() - 24, y, 20, 20);
		return new Timeline(less, value, more, Math.max(0, less.x() - timeline.x() - 16));
	}

	public static Camera camera(Rect viewport, int valueWidth) {
		int y = viewport.y() + 1;
		Rect help = new Rect(viewport.right() - 26, y, 22, 20);
		Rect focus = new Rect(help.x() - 26, y, 22, 20);
		Rect faster = new Rect(focus.x() - 30, y, 20, 20);
		// The value field is at least 28 pixels wide, however narrow the label.
		Rect value = new Rect(faster.x() - 4 - Math.max(28, valueWidth), y, Math.max(28, valueWidth), 20);
		Rect slower = new Rect(value.x() - 24, y, 20, 20);
		return new Camera(slower, value, faster, focus, help, Math.max(0, slower.x() - viewport.x() - 16));
	}

	public static String fold(Split split, boolean open) {
		return switch (split) {
			case LIST -> open ? "\u2190" : "\u2192";
			case INSPECTOR -> open ? "\u2192" : "\u2190";
			case TIMELINE -> open ? "\u2193" : "\u2191";
			// Any other split gets an empty glyph.
			default -> "";
		};
	}

	/** Places a popup choice list below a control, or above it when there is no room, keeping it on screen. */
	public static Rect choices(Rect control, int width, int count, int screenWidth, int screenHeight) {
		// Width is at least the control's and the requested width, and at most the screen width
		// minus 16.
		int w = Math.min(screenWidth - 16, Math.max(control.width(), width));
		int h = count * 20 + 4;
		int x = Math.max(8, Math.min(screenWidth - 8 - w, control.x()));
		int y = control.bottom() + 2;
		// Flips above the control when the list would come within 8 pixels of the bottom; five
		// choices, for example, need 104 pixels.
		if (y + h > screenHeight - 8)
			y = control.y() - h - 2;
		// The top is kept at least 8 from the screen edge even when the flipped list would run off
		// the top.
		return new Rect(x, Math.max(8, y), w, h);
	}

	private GimmickWorldControls() {}
}
