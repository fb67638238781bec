// Stand-in for the vehicle mod's CustomExplosion: an explosion that damages entities around a point; terrain is
// left alone.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1927;
import net.minecraft.class_1937;

public class CustomExplosion extends class_1927 {
    private final class_1937 level;
    private final double x;
    private final double y;
    private final double z;

    public CustomExplosion(class_1937 level, class_1297 source, double x, double y, double z, float radius) {
        this(level, source, null, x, y, z, radius);
    }

    /** damage: the damage source it hurts with (null: a plain "explosion" by the source). */
    public CustomExplosion(class_1937 level, class_1297 source, class_1282 damage, double x, double y, double z,
                           float radius) {
        super(level, source, damage, x, y, z, radius, false, class_1927.class_4179.field_18685);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Damages entities in range, then finishes the explosion. */
    public void explode() {
        explodeBlocks();
        method_8348();
        method_8350(false);
    }

    /** Terrain damage is not simulated. */
    public void explodeBlocks() {
    }

    @Override
    public void method_8350(boolean particles) {
        super.method_8350(particles);
    }
}
