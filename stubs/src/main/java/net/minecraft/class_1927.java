// Stand-in for Minecraft's Explosion (Yarn net.minecraft.world.explosion.Explosion): damages entities in range and
// clears the blocks in its affected list.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Unless destructionType is field_18685, gathers each non-air block within a sphere of radius
 * power, then hurts entities within twice the power; method_8350 then clears the gathered blocks.
 */
public class class_1927 {
    private final class_1937 world;
    private final class_1297 entity;
    private final class_1282 damageSource;
    private final double x;
    private final double y;
    private final double z;
    private final float power;
    private final boolean createFire;
    private final class_4179 destructionType;
    private final List<class_2338> affectedBlocks = new ArrayList<>();

    public class_1927(class_1937 world, class_1297 entity, double x, double y, double z, float power,
                      boolean createFire, class_4179 destructionType) {
        this(world, entity, null, x, y, z, power, createFire, destructionType);
    }

    /** damageSource: what the explosion hurts with; null for a plain "explosion" caused by the entity. */
    public class_1927(class_1937 world, class_1297 entity, class_1282 damageSource, double x, double y, double z,
                      float power, boolean createFire, class_4179 destructionType) {
        this.world = world;
        this.entity = entity;
        this.damageSource = damageSource;
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
        this.createFire = createFire;
        this.destructionType = destructionType;
    }

    /** Explosion.DestructionType. */
    public enum class_4179 {
        field_18685,
        field_18686
    }

    public class_1297 method_46406() {
        return entity;
    }

    public List<class_2338> method_8346() {
        return affectedBlocks;
    }

    public class_243 center() {
        return new class_243(x, y, z);
    }

    public float power() {
        return power;
    }

    /** Explosion.collectBlocksAndDamageEntities: blocks within the radius, damage falling off with distance. */
    public void method_8348() {
        if (destructionType != class_4179.field_18685) {
            int radius = (int) Math.ceil(power);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (dx * dx + dy * dy + dz * dz <= power * power) {
                            class_2338 pos = class_2338.method_49637(x + dx, y + dy, z + dz);
                            if (!world.method_8320(pos).method_26215()) {
                                affectedBlocks.add(pos);
                            }
                        }
                    }
                }
            }
        }
        double reach = power * 2.0;
        class_238 area = new class_238(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
        for (class_1297 target : world.method_8333(entity, area, candidate -> true)) {
            // Unlike the game, there is no exposure ray check, so blocks never shield a target,
            // and no knockback is applied.
            double distance = Math.sqrt(target.method_5649(x, y, z)) / reach;
            if (distance <= 1.0) {
                double impact = 1.0 - distance;
                float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
                target.method_5643(damageSource != null ? damageSource : new class_1282("explosion", entity, entity,
                        center()), damage);
            }
        }
    }

    /** Explosion.affectWorld: removes the affected blocks. */
    public void method_8350(boolean particles) {
        // createFire and particles are ignored here, and nothing drops, unlike the game.
        for (class_2338 pos : affectedBlocks) {
            world.method_8650(pos, false);
        }
    }
}
