// Stand-in for the maker's DwEditorNavigation: back/forward history of editor locations and its two buttons.
package net.lorvifen.warfare.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DwEditorNavigation<T> {
    @FunctionalInterface
    public interface ButtonFactory {
        class_4185 create(int x, int y, boolean forward, String label, class_4185.class_4241 onPress);
    }

    private static final int BACK_X = 8;
    private static final int FORWARD_X = 30;

    private final List<T> history = new ArrayList<>();
    private int index;
    private class_4185 backButton;
    private class_4185 forwardButton;

    public DwEditorNavigation(T initial) {
        history.add(initial);
    }

    /** Moves to a new location, dropping the forward history; visiting the current location does nothing. */
    public void visit(T location) {
        if (history.get(index).equals(location)) return;
        while (history.size() > index + 1) history.remove(history.size() - 1);
        history.add(location);
        index++;
        updateButtons();
    }

    public void replaceCurrent(T location) {
        history.set(index, location);
    }

    public boolean canBack() {
        return index > 0;
    }

    public boolean canForward() {
        return index < history.size() - 1;
    }

    /** Creates the back and forward buttons; a press commits (beforeNavigate), moves, then restores the entry. */
    public void addButtons(class_437 screen, ButtonFactory factory, BooleanSupplier beforeNavigate, Consumer<T> restore) {
        backButton = factory.create(BACK_X, DwEditorTopbar.y(), false, "<", button -> move(-1, beforeNavigate, restore));
        forwardButton = factory.create(FORWARD_X, DwEditorTopbar.y(), true, ">", button -> move(1, beforeNavigate, restore));
        updateButtons();
    }

    private void move(int step, BooleanSupplier beforeNavigate, Consumer<T> restore) {
        int target = index + step;
        if (target < 0 || target >= history.size()) return;
        if (!beforeNavigate.getAsBoolean()) return;
        index = target;
        updateButtons();
        restore.accept(history.get(index));
    }

    private void updateButtons() {
        if (backButton != null) backButton.field_22763 = canBack();
        if (forwardButton != null) forwardButton.field_22763 = canForward();
    }
}
