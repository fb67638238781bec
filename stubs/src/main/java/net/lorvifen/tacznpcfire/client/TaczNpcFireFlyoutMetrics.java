// Stand-in for the maker's TaczNpcFireFlyoutMetrics: the centred rectangle of a flyout panel.
package net.lorvifen.tacznpcfire.client;

public class TaczNpcFireFlyoutMetrics {
    public record Panel(int x, int y, int width, int height) {
    }

    private TaczNpcFireFlyoutMetrics() {
    }

    public static Panel panel(int editorWidth, int editorHeight) {
        int width = Math.min(420, Math.max(200, editorWidth - 80));
        int height = Math.min(360, Math.max(160, editorHeight - 80));
        return new Panel((editorWidth - width) / 2, (editorHeight - height) / 2, width, height);
    }
}
