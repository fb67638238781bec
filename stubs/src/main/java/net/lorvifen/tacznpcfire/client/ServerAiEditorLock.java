// Stand-in for the maker's ServerAiEditorLock: makes an editor read-only while the server says so.
package net.lorvifen.tacznpcfire.client;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;

public class ServerAiEditorLock {
    private final BooleanSupplier readOnly;
    /** Widgets this lock deactivated, with their active state before. */
    private final Map<class_339, Boolean> remembered = new IdentityHashMap<>();

    public ServerAiEditorLock(BooleanSupplier readOnly) {
        this.readOnly = readOnly;
    }

    public boolean locked() {
        return readOnly.getAsBoolean();
    }

    /** Called every frame: deactivates every widget but the exempt one while locked, restores them after. */
    public void refresh(List<? extends class_364> children, class_4185 exempt) {
        if (locked()) {
            for (class_364 child : children) {
                if (!(child instanceof class_339 widget) || widget == exempt) continue;
                if (!remembered.containsKey(widget)) remembered.put(widget, widget.field_22763);
                widget.field_22763 = false;
                if (widget instanceof class_342 box) box.method_1888(false);
            }
        } else if (!remembered.isEmpty()) {
            for (Map.Entry<class_339, Boolean> entry : remembered.entrySet()) {
                entry.getKey().field_22763 = entry.getValue();
                if (entry.getKey() instanceof class_342 box) box.method_1888(true);
            }
            remembered.clear();
        }
    }

    /** Forgets remembered widget states (the screen rebuilt its widgets). */
    public void reset() {
        remembered.clear();
    }
}
