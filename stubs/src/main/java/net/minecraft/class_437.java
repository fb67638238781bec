// Stand-in for Minecraft's Screen (Yarn net.minecraft.client.gui.screen.Screen): a full-window UI with children,
// focus, keyboard navigation and mouse/key dispatch.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public abstract class class_437 implements class_364, class_4068 {
    private static boolean controlDown;
    private static boolean shiftDown;
    private static boolean altDown;

    protected final class_2561 field_22785;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private boolean initialized;
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Sets which modifier keys count as held (the console's key command sets these). */
    public static void setModifierKeys(boolean control, boolean shift, boolean alt) {
        controlDown = control;
        shiftDown = shift;
        altDown = alt;
    }

    /**
     * These three getters return the flags last passed to setModifierKeys, not the live keyboard
     * state that Minecraft reads from the window; Tab navigation therefore goes backwards only
     * while setModifierKeys has set shift.
     */
    public static boolean method_25441() {
        return controlDown;
    }

    public static boolean method_25442() {
        return shiftDown;
    }

    public static boolean method_25443() {
        return altDown;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    // ---- life cycle ----

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        if (!initialized) {
            method_25426();
        } else {
            method_41843();
        }
        initialized = true;
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        method_37067();
        method_48267();
        method_25426();
    }

    public void method_25410(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    public void method_25393() {
    }

    public void method_25432() {
    }

    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    // ---- drawing ----

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : new ArrayList<>(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    // ---- children ----

    public List<? extends class_364> method_25396() {
        return Collections.unmodifiableList(children);
    }

    protected <T extends class_364> T method_37063(T child) {
        if (child instanceof class_4068 drawable) {
            drawables.add(drawable);
        }
        children.add(child);
        return child;
    }

    protected <T extends class_4068> T method_37060(T drawable) {
        drawables.add(drawable);
        return drawable;
    }

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        if (child instanceof class_4068 drawable) {
            drawables.remove(drawable);
        }
        children.remove(child);
        if (focused == child) {
            focused = null;
        }
    }

    protected void method_37067() {
        drawables.clear();
        children.clear();
        focused = null;
    }

    // ---- focus ----

    public class_364 method_25399() {
        return focused;
    }

    public void method_25395(class_364 element) {
        if (focused == element) {
            return;
        }
        if (focused != null) {
            focused.method_25365(false);
        }
        if (element != null) {
            element.method_25365(true);
        }
        focused = element;
    }

    public boolean method_25397() {
        return dragging;
    }

    public void method_25398(boolean dragging) {
        this.dragging = dragging;
    }

    public void method_48267() {
        method_25395(null);
    }

    public void method_48263(class_8016 path) {
        method_48267();
        method_25395(path.leaf());
    }

    @Override
    public void method_25365(boolean focused) {
    }

    @Override
    public boolean method_25370() {
        return true;
    }

    /** Screen.getNavigationPath: the next or previous focusable child after the focused one. */
    @Override
    public class_8016 method_48205(class_8023 navigation) {
        // The next child is chosen by the order in which children were added, ignoring where they
        // sit on screen; Minecraft picks arrow-key targets by the children's screen positions and
        // sorts Tab targets by their navigation order.
        List<class_364> focusable = new ArrayList<>();
        for (class_364 child : children) {
            if (child.method_48205(navigation) != null || child == focused) {
                focusable.add(child);
            }
        }
        if (focusable.isEmpty()) {
            return null;
        }
        int index = focused == null ? -1 : focusable.indexOf(focused);
        int next = navigation.forward() ? index + 1 : (index < 0 ? focusable.size() - 1 : index - 1);
        if (next < 0 || next >= focusable.size()) {
            return null;
        }
        return class_8016.of(focusable.get(next));
    }

    public Optional<class_364> method_19355(double mouseX, double mouseY) {
        for (class_364 child : children) {
            if (child.method_25405(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    // ---- input ----

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) {
                    method_25398(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        method_25398(false);
        return method_19355(mouseX, mouseY).filter(child -> child.method_25406(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return method_19355(mouseX, mouseY)
                .filter(child -> child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)).isPresent();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        if (focused != null && focused.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        class_8023 navigation = switch (keyCode) {
            case 263 -> new class_8023.class_8024(class_8028.field_41828);
            case 262 -> new class_8023.class_8024(class_8028.field_41829);
            case 265 -> new class_8023.class_8024(class_8028.field_41826);
            case 264 -> new class_8023.class_8024(class_8028.field_41827);
            case 258 -> new class_8023.class_8026(!method_25442());
            default -> null;
        };
        if (navigation != null) {
            class_8016 path = method_48205(navigation);
            if (path == null && navigation instanceof class_8023.class_8026) {
                method_48267();
                path = method_48205(navigation);
            }
            if (path != null) {
                method_48263(path);
            }
        }
        return false;
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
