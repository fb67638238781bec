/*
 * Draws a tactical order item held in first person, placing it from the hand side, equip progress,
 * swing and use time, and drawing one or two of the player's hands gripping it. render returns
 * true when it has taken over drawing for this hand, and false to leave drawing to the caller.
 * That includes an empty hand whose other hand holds a tactical item. Grip points are passed
 * through pose, which holds only the model's transform for the chosen side, so each hand follows
 * the item's pose.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.tactical.TacticalItemData;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderItem;
import net.minecraft.class_1007;
import net.minecraft.class_1087;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Vector3f;

/** 戦術指令アイテムを一人称で描画し、描画を引き受けた場合は true を返す。 */
public final class TacticalFirstPersonRenderer {
    private TacticalFirstPersonRenderer() {
    }

    /**
     * A stack counts as tactical only when method_7960 is false and its item is a
     * TacticalOrderItem.
     */
    private static boolean tactical(class_1799 s) { return !s.method_7960() && s.method_7909() instanceof TacticalOrderItem; }

    public static boolean render(class_759 renderer, class_742 p, float t, class_1268 handHint,
                                 float pitch, class_1799 stack, float equip, class_4587 m, class_4597 b, int light) {
        // hand is whichever of the two class_1268 values handHint is not, so other is the stack in
        // the opposite hand.
        class_1268 hand = handHint == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808;
        class_1799 other = p.method_5998(hand);
        // Returning true for an empty hand hides it while the other hand holds a tactical item. If
        // that item is a tablet, its own draw sees this hand empty and draws both arms.
        if (stack.method_7960() && tactical(other)) return true;
        if (!tactical(stack) || p.method_31550()) return false;
        class_310 mc = class_310.method_1551();
        // Without a class_1007 renderer for the player no hands can be drawn, so drawing is handed
        // back.
        if (!(mc.method_1561().method_3953(p) instanceof class_1007 skin)) return false;
        boolean mainHand = handHint == class_1268.field_5808;
        // Any hint other than field_5808 takes the opposite of p.method_6068(), and left follows
        // that chosen side.
        class_1306 humanoidArm = mainHand ? p.method_6068() : p.method_6068().method_5928();
        boolean left = humanoidArm == class_1306.field_6182;
        boolean tablet = "rugged_tablet".equals(TacticalItemData.appearance(stack));
        // A tablet is held with both hands only when the other hand is empty.
        boolean twoHanded = tablet && other.method_7960();
        int side = left ? -1 : 1;
        class_811 transform = left ? class_811.field_4321 : class_811.field_4322;
        class_1087 model = mc.method_1480().method_4019(stack, p.method_37908(), p, p.method_5628());
        class_4587 pose = new class_4587();
        // pose starts fresh and receives only the model's side transform, so hand can map grip
        // points through it alone.
        model.method_4709().method_3503(transform).method_23075(left, pose);
        // use is (72000 - method_6014() + t) / 6 clamped to [0, 1], so a value of 71997 with t 0
        // gives 0.5. It stays 0 unless the active hand equals handHint.
        float use = p.method_6115() && p.method_6058() == handHint
                ? Math.max(0.0F, Math.min(1.0F, (72000 - p.method_6014() + t) / 6.0F)) : 0.0F;
        // Smoothstep easing keeps the ends fixed: 0.5 stays 0.5, while 0.25 becomes 0.25 * 0.25 *
        // 2.5 = 0.156.
        use *= use * (3.0F - 2.0F * use);
        // swing is sin(pi * sqrt(pitch)), with negative pitch treated as 0. It is 0 at pitch 0 and
        // 1 and peaks at 1 when pitch is 0.25.
        double swing = Math.sin(Math.sqrt(Math.max(0.0F, pitch)) * Math.PI);
        m.method_22903();
        try {
            // Sideways offset is 0.10 for a two-handed tablet, 0.36 for a one-handed tablet and
            // 0.46 otherwise, mirrored by side. Height drops 0.60 per unit of equip and 0.08 per
            // unit of swing, and rises slightly with use.
            m.method_22904(side * (tablet ? twoHanded ? 0.10D : 0.36D : 0.46D),
                    (tablet ? -0.42D : -0.32D) - equip * 0.60D - swing * 0.08D + use * (tablet ? 0.025D : 0.055D),
                    tablet ? -0.95D : -0.90D);
            m.method_22907(class_7833.field_40716.rotationDegrees((float) (side * swing * -9.0D)));
            m.method_22907(class_7833.field_40718.rotationDegrees((float) (side * swing * -5.0D)));
            // Hands are skipped when p.method_5767() is true; the item itself is still drawn
            // below.
            if (!p.method_5767()) {
                float gripX = tablet ? left ? 14.6F : 1.4F : left ? 9.0F : 7.0F, gripY = tablet ? 4.3F : 6.275F,
                        gripZ = tablet ? 11.8F : 12.1F;
                hand(skin, p, humanoidArm, pose, gripX, gripY, gripZ, m, b, light);
                // The second hand swaps the tablet grips 1.4 and 14.6 and uses the opposite arm,
                // so both hands mirror each other.
                if (twoHanded) hand(skin, p, humanoidArm.method_5928(), pose, left ? 1.4F : 14.6F, gripY, gripZ, m, b, light);
            }
            renderer.method_3233(p, stack, transform, left, m, b, light);
        } finally {
            m.method_22909();
        }
        return true;
    }

    private static void hand(class_1007 renderer, class_742 p, class_1306 arm, class_4587 host,
                             float x, float y, float z, class_4587 m, class_4597 b, int light) {
        // Grip coordinates are sixteenths centred on 8, so (8, 8, 8) maps to the origin and x 14.6
        // maps to 6.6 / 16 = 0.4125 before host's matrix is applied.
        Vector3f grip = host.method_23760().method_23761().transformPosition(new Vector3f((x - 8) / 16.0F, (y - 8) / 16.0F, (z - 8) / 16.0F));
        // sign is 1 for field_6183 and -1 for the other arm, mirroring the two tilts and the
        // sideways shift below.
        int sign = arm == class_1306.field_6183 ? 1 : -1;
        m.method_22903();
        try {
            m.method_46416(grip.x(), grip.y(), grip.z());
            m.method_22907(class_7833.field_40716.rotationDegrees(sign * -12));
            m.method_22907(class_7833.field_40718.rotationDegrees(sign * 12));
            m.method_22907(class_7833.field_40714.rotationDegrees(-8.0F));
            m.method_22904(sign * 5.75D / 16.0D, -0.75D, 0.0D);
            // field_6183 draws through method_4220, and the other arm through method_4221.
            if (arm == class_1306.field_6183) renderer.method_4220(m, b, light, p);
            else renderer.method_4221(m, b, light, p);
        } finally {
            m.method_22909();
        }
    }
}
