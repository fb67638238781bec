// Stand-in for the maker's TaczNpcFireConfigTabPanel: lays out a vertical column of tabs (and sub-tabs).
package net.lorvifen.tacznpcfire.client;

public class TaczNpcFireConfigTabPanel<T, S> {
    private static final int TAB_HEIGHT = 20;
    private static final int GAP = 2;
    private static final int SUB_INDENT = 8;

    public interface Host<T, S> {
        Iterable<T> tabs();

        boolean isAvailable(T tab);

        boolean isActive(T tab);

        String label(T tab);

        String tooltip(T tab);

        void select(T tab);

        boolean showSubTabs(T tab);

        Iterable<S> subTabs();

        String subLabel(S subTab);

        String subTooltip(S subTab);

        void selectSubTab(S subTab);

        void addButton(int x, int y, int width, int height, String label, Runnable action);

        void addTooltip(int x, int y, int width, int height, String tooltip);
    }

    public TaczNpcFireConfigTabPanel() {
    }

    /** Adds one button per available tab; the active tab's label is wrapped in brackets. */
    public void rebuild(Host<T, S> host, int x, int y, int width) {
        int rowY = y;
        for (T tab : host.tabs()) {
            if (!host.isAvailable(tab)) continue;
            String label = host.isActive(tab) ? "[" + host.label(tab) + "]" : host.label(tab);
            host.addButton(x, rowY, width, TAB_HEIGHT, label, () -> host.select(tab));
            host.addTooltip(x, rowY, width, TAB_HEIGHT, host.tooltip(tab));
            rowY += TAB_HEIGHT + GAP;
            if (!host.showSubTabs(tab)) continue;
            for (S sub : host.subTabs()) {
                host.addButton(x + SUB_INDENT, rowY, width - SUB_INDENT, TAB_HEIGHT, host.subLabel(sub),
                        () -> host.selectSubTab(sub));
                host.addTooltip(x + SUB_INDENT, rowY, width - SUB_INDENT, TAB_HEIGHT, host.subTooltip(sub));
                rowY += TAB_HEIGHT + GAP;
            }
        }
    }
}
