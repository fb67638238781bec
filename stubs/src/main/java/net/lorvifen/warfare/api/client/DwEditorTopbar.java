// Stand-in for the maker's DwEditorTopbar: fixed positions of the shared editor toolbar (960x540 editor space).
package net.lorvifen.warfare.api.client;

public class DwEditorTopbar {
    private static final int Y = 16;

    public enum Slot {
        EDITORS(58),
        CREATE_NEW(86),
        LOAD(110),
        SAVE(134),
        SAVE_AS(158),
        RESET(186);

        private final int x;

        Slot(int x) {
            this.x = x;
        }

        public int x() {
            return x;
        }
    }

    private DwEditorTopbar() {
    }

    public static int y() {
        return Y;
    }
}
