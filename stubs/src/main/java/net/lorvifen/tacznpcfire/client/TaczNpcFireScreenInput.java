// Stand-in for the maker's TaczNpcFireScreenInput: mouse and key dispatch to a chosen set of a screen's children.
package net.lorvifen.tacznpcfire.client;

import java.util.List;

import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

public class TaczNpcFireScreenInput {
    private static final int OFF_SCREEN = -100000;

    private TaczNpcFireScreenInput() {
    }

    /** The first child that takes the click gets focus (and drag state for the left button). */
    public static boolean mouseClicked(class_437 screen, List<? extends class_364> children, double x, double y,
                                       int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(x, y, button)) {
                screen.method_25395(child);
                if (button == 0) screen.method_25398(true);
                return true;
            }
        }
        return false;
    }

    public static boolean mouseReleased(class_437 screen, List<? extends class_364> children, double x, double y,
                                        int button) {
        if (button == 0) screen.method_25398(false);
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25406(x, y, button)) return true;
        }
        return false;
    }

    /** Drags go to the focused child while the left button is held. */
    public static boolean mouseDragged(class_437 screen, double x, double y, int button, double deltaX, double deltaY) {
        class_364 focused = screen.method_25399();
        return focused != null && screen.method_25397() && button == 0
                && focused.method_25403(x, y, button, deltaX, deltaY);
    }

    public static boolean mouseScrolled(List<? extends class_364> children, double x, double y, double delta) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(x, y) && child.method_25401(x, y, 0.0, delta)) return true;
        }
        return false;
    }

    public static boolean keyPressed(class_437 screen, int key, int scanCode, int modifiers) {
        class_364 focused = screen.method_25399();
        return focused != null && focused.method_25404(key, scanCode, modifiers);
    }

    public static boolean keyPressed(class_342 box, int key, int scanCode, int modifiers) {
        return box != null && box.method_25404(key, scanCode, modifiers);
    }

    public static boolean charTyped(class_437 screen, char chr, int modifiers) {
        class_364 focused = screen.method_25399();
        return focused != null && focused.method_25400(chr, modifiers);
    }

    public static boolean charTyped(class_342 box, char chr, int modifiers) {
        return box != null && box.method_25400(chr, modifiers);
    }

    public static void focus(class_437 screen, class_342 box) {
        screen.method_25395(box);
    }

    /** The coordinate, or one far off screen while an overlay blocks the background. */
    public static int backgroundPointer(int coordinate, boolean blocked) {
        return blocked ? OFF_SCREEN : coordinate;
    }
}
