/*
 * Checks two HUD rules. The movement gate passes when its first argument is true or when the three
 * motion values are small. The gauge code tints art and turns its opaque pixels into coloured
 * spans that cover only the filled part.
 */
package net.lorvifen.warfare.vehicle.tactical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class TacticalHudRulesTest {
    @Test
    void movementGateOnlyToleratesSmallDrift() {
        assertTrue(TacticalMovementGate.permits(true, 30, 0, 30));
        assertTrue(TacticalMovementGate.permits(false, 0.2, 0.5, -0.2));
        assertFalse(TacticalMovementGate.permits(false, 2, 0, 0));
        assertFalse(TacticalMovementGate.permits(false, 0, -5, 0));
    }

    @Test
    void gaugeShowsOnlyTheFilledPartInTint() {
        int[] art = new int[40 * 36];
        Arrays.fill(art, 0xFFFFFFFF);
        int[] red = TacticalGaugePixels.tint(art, 0xFFFF0000);
        assertEquals(0xFFFF0000, red[0]);

        List<TacticalGaugePixels.Span> empty = TacticalGaugePixels.compose(true, 0, red);
        assertTrue(empty.isEmpty());
        List<TacticalGaugePixels.Span> half = TacticalGaugePixels.compose(true, 0.5, red);
        int filled = half.stream().mapToInt(TacticalGaugePixels.Span::width).sum();
        // A half fill must cover four times halfFill(0.5) pixels, all on rows below HEIGHT and all
        // in the tint.
        assertEquals(2 * 2 * TacticalGaugeLayout.halfFill(0.5), filled);
        assertTrue(half.stream().allMatch(span -> span.y() < TacticalGaugeLayout.HEIGHT && span.color() == 0xFFFF0000));

        // Clearing the first pixel of row 3 in the 40-wide art removes exactly one pixel from a
        // full vertical gauge, so fully transparent pixels yield no span.
        art[3 * 40] = 0;
        int vertical = TacticalGaugePixels.compose(false, 1, art).stream().mapToInt(TacticalGaugePixels.Span::width).sum();
        assertEquals(TacticalGaugeLayout.VERTICAL_WIDTH * TacticalGaugeLayout.VERTICAL_HEIGHT - 1, vertical);
    }
}
