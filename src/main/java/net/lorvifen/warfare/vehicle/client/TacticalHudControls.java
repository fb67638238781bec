/*
 * Builds color swatch buttons and opens the color picker for tactical HUD settings. swatch looks
 * up the editor's swatchButton by reflection on every call. It falls back to the local Swatch when
 * the class or method is missing or the call fails. Either way, pressing the button runs open.
 * open replaces the current screen with a TacticalColorPicker given owner, label, initial color
 * and apply.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiSounds;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Uses the optional game editor's swatch button when present, with a local fallback otherwise. */
final class TacticalHudControls {
    private TacticalHudControls() {
    }

    static class_4185 swatch(int x, int y, String labelText, IntSupplier color, Runnable open) {
        class_2561 label = TaczNpcFireText.literal(labelText);
        // ReflectiveOperationException covers a missing class or method and also exceptions thrown
        // inside swatchButton, which arrive wrapped. LinkageError covers failures while loading
        // the class.
        try {
            return (class_4185) Class.forName("net.lorvifen.gameeditor.api.client.EditorControlUi")
                    .getMethod("swatchButton", int.class, int.class, IntSupplier.class,
                            class_2561.class, class_4185.class_4241.class)
                    .invoke(null, x, y, color, label, (class_4185.class_4241) b -> open.run());
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return new Swatch(x, y, label, color, b -> open.run());
        }
    }

    static void open(class_437 owner, String label, int initial, IntConsumer apply) {
        class_310.method_1551().method_1507(new TacticalColorPicker(owner, label, initial, apply));
    }

    /** Local fallback used when the editor's swatch button is unavailable. */
    private static final class Swatch extends class_4185 {
        private final IntSupplier color;

        Swatch(int x, int y, class_2561 label, IntSupplier color, class_4185.class_4241 action) {
            // Fixed 28x20 size. The label is passed on, but the draw override below never paints
            // it.
            super(x, y, 28, 20, label, action, class_4185.field_40754);
            this.color = color;
        }

        @Override
        protected void method_48579(class_332 g, int mx, int my, float delta) {
            int x = method_46426(), y = method_46427();
            // When field_22763 is true the fill uses the supplied color, read again on every draw;
            // otherwise it uses a fixed grey.
            g.method_25294(x, y, x + method_25368(), y + method_25364(),
                    field_22763 ? color.getAsInt() : 0xFF444B50);
            // The border is white when field_22763 and method_25367() are both true, a lighter
            // grey when only field_22763 is, and darker otherwise.
            g.method_49601(x, y, method_25368(), method_25364(),
                    field_22763 && method_25367() ? 0xFFFFFFFF : field_22763 ? 0xFF94A6AE : 0xFF697480);
        }

        @Override
        public void method_25354(class_1144 sounds) {
            TaczNpcFireUiSounds.play(sounds, TaczNpcFireUiSounds.Cue.BUTTON);
        }
    }
}
