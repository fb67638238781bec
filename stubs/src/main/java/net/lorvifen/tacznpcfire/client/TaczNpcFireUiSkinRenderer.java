// Stand-in for the maker's TaczNpcFireUiSkinRenderer holder: the toolbar icons.
package net.lorvifen.tacznpcfire.client;

public class TaczNpcFireUiSkinRenderer {
    public enum ToolbarIcon {
        BACK("<"),
        FORWARD(">"),
        EDITORS("E"),
        CREATE_NEW("+"),
        LOAD("L"),
        SAVE("S"),
        SAVE_AS("A"),
        RESET("R"),
        CLOSE("X"),
        CLONE("C"),
        HELP("?"),
        TOOLTIP("i");

        private final String glyph;

        ToolbarIcon(String glyph) {
            this.glyph = glyph;
        }

        /** The one-character text the stand-in draws in place of the icon. */
        public String glyph() {
            return glyph;
        }
    }

    private TaczNpcFireUiSkinRenderer() {
    }
}
