/*
 * Places the play, rewind and speed buttons left to right along the bottom of a viewport, followed
 * by a time readout that takes the remaining width.
 */
package net.lorvifen.warfare.vehicle.client;

/** Geometry for the transport controls along the bottom of a viewport. */
public final class GimmickPlaybackBar {
    public record Layout(GimmickEditorLayout.Rect play, GimmickEditorLayout.Rect rewind,
                         GimmickEditorLayout.Rect speed, GimmickEditorLayout.Rect time) {
    }

    /**
     * Everything is 20 high and starts 21 above the viewport's bottom, with an 8-pixel inset from
     * the left and 6-pixel gaps. With x=0, width 300 and buttons 40, 40 and 30, the time box
     * starts at 142 and is 150 wide; it is never narrower than 1.
     */
    public static Layout layout(GimmickEditorLayout.Rect viewport, int playWidth, int rewindWidth, int speedWidth) {
        int left = viewport.x() + 8;
        int top = viewport.bottom() - 21;
        GimmickEditorLayout.Rect play = new GimmickEditorLayout.Rect(left, top, playWidth, 20);
        left = play.right() + 6;
        GimmickEditorLayout.Rect rewind = new GimmickEditorLayout.Rect(left, top, rewindWidth, 20);
        left = rewind.right() + 6;
        GimmickEditorLayout.Rect speed = new GimmickEditorLayout.Rect(left, top, speedWidth, 20);
        left = speed.right() + 6;
        return new Layout(play, rewind, speed,
                new GimmickEditorLayout.Rect(left, top, Math.max(1, viewport.right() - 8 - left), 20));
    }

    private GimmickPlaybackBar() {
    }
}
