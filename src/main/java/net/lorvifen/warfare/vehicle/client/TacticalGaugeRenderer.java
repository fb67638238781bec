/*
 * Loads a 40x36 atlas image once and keeps its pixels in memory. A gauge is drawn by tinting those
 * pixels for the frame's color and painting them as one-pixel-high spans inside a placed
 * rectangle. The load is attempted only once until reset, so a missing or wrongly sized image
 * disables drawing after a single warning. Tinted copies are cached per color, sixteen at most.
 * draw forces shader RGB to white while keeping alpha, and restores the previous color in finally.
 */
package net.lorvifen.warfare.vehicle.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.vehicle.tactical.TacticalGaugeLayout;
import net.lorvifen.warfare.vehicle.tactical.TacticalGaugePixels;
import net.lorvifen.warfare.vehicle.tactical.TacticalHudModel;
import net.lorvifen.warfare.vehicle.tactical.TacticalHudStyle;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Draws tactical gauges from a 40x36 atlas, tinted per color and cached. */
final class TacticalGaugeRenderer {
    private static final class_2960 ART = class_2960.method_60655(
            "lorvifen_warfare_vehicle", "textures/gui/tactical_gauges.png");
    private static int[] art;
    /**
     * Set before loading so a failed load is not retried every frame; only reset clears it.
     */
    private static boolean attempted;
    /**
     * Keyed by color. Insertion order makes the first key the oldest entry, the one evicted.
     */
    private static final Map<Integer, int[]> palettes = new LinkedHashMap<>();

    private TacticalGaugeRenderer() {
    }

    /**
     * Clears the pixels, the attempt flag and every tinted copy, so the next draw reloads the
     * image.
     */
    static void reset() {
        art = null;
        attempted = false;
        palettes.clear();
    }

    private static int[] atlas(int color) {
        if (!attempted) {
            attempted = true;
            try (InputStream input = class_310.method_1551().method_1478().open(ART);
                 class_1011 image = class_1011.method_4309(input)) {
                // The size check keeps the fixed 40x36 indexing below in bounds.
                if (image.method_4307() != 40 || image.method_4323() != 36)
                    throw new IOException("Tactical atlas must be 40x36");
                art = new int[40 * 36];
                for (int y = 0; y < 36; y++) for (int x = 0; x < 40; x++) {
                    int rgba = image.method_4315(x, y);
                    // Swaps the lowest and third bytes and keeps the other two, so 0xAABBCCDD
                    // becomes 0xAADDCCBB. art is row-major, indexed y * 40 + x.
                    art[y * 40 + x] = (rgba & 0xFF00FF00) | ((rgba & 255) << 16) | (rgba >>> 16 & 255);
                }
            } catch (IOException invalid) {
                TaczNpcFireMod.warn("DWE tactical gauge texture: " + invalid.getMessage());
            }
        }
        // Null after a failed load, which makes draw return without painting.
        if (art == null) return null;
        int[] cached = palettes.get(color);
        if (cached != null) return cached;
        // At 16 colors the earliest inserted one is dropped. Lookups do not refresh order, so
        // eviction is first-in first-out.
        if (palettes.size() >= 16) palettes.remove(palettes.keySet().iterator().next());
        cached = TacticalGaugePixels.tint(art, color);
        palettes.put(color, cached);
        return cached;
    }

    static void draw(class_332 g, TacticalHudModel.Frame frame, TacticalHudStyle style,
                     int screenWidth, int screenHeight, boolean tablet, boolean rightArm) {
        TacticalGaugeLayout.Rect rect = TacticalGaugeLayout.place(
                style, screenWidth, screenHeight, tablet, rightArm);
        int color = TacticalGaugeLayout.color(frame, style);
        int[] pixels = atlas(color);
        if (pixels == null) return;
        // The four components are held in locals so finally can restore them exactly.
        float[] previous = RenderSystem.getShaderColor();
        float oldRed = previous[0], oldGreen = previous[1], oldBlue = previous[2], oldAlpha = previous[3];
        g.method_51452();
        try {
            // White RGB lets the pre-tinted span colors show unchanged, and the caller's alpha
            // still applies.
            RenderSystem.setShaderColor(1F, 1F, 1F, oldAlpha);
            // compose is told whether the bar is horizontal and how far it is filled. Each span
            // becomes a fill one pixel tall at the rectangle's offset.
            for (TacticalGaugePixels.Span span : TacticalGaugePixels.compose(
                    style.barStyle().equals("horizontal"), frame.progress(), pixels))
                g.method_25294(rect.x() + span.x(), rect.y() + span.y(),
                        rect.x() + span.x() + span.width(), rect.y() + span.y() + 1, span.color());
            // Mode 2 adds markers in the gauge color. Horizontal bars get a 1x2 tick 2 px beyond
            // each end. Other bars get a 1 px line above, 1 px clear of the rectangle and 2 px
            // wider on each side.
            if (frame.mode() == 2) {
                if (style.barStyle().equals("horizontal")) {
                    g.method_25294(rect.x() - 3, rect.y(), rect.x() - 2, rect.y() + 2, color);
                    g.method_25294(rect.x() + rect.width() + 2, rect.y(),
                            rect.x() + rect.width() + 3, rect.y() + 2, color);
                } else g.method_25294(rect.x() - 2, rect.y() - 2,
                        rect.x() + rect.width() + 2, rect.y() - 1, color);
            }
            g.method_51452();
        } finally {
            RenderSystem.setShaderColor(oldRed, oldGreen, oldBlue, oldAlpha);
        }
    }
}
