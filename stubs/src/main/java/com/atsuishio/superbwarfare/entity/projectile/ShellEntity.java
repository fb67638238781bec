// Stand-in for the vehicle mod's projectile entities (shells, bullets, bombs): one plain projectile that flies by its
// velocity and gravity, hurts the first entity it meets, explodes when its weapon has a blast radius, and expires.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.tools.CustomExplosion;

import java.util.Optional;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public class ShellEntity extends class_1676 {
    private double damage;
    private double explosionRadius;
    private double gravity;
    private int life = 200;
    private class_1297 shooterVehicle;

    public ShellEntity(class_1299<? extends ShellEntity> type, class_1937 world) {
        super(type, world);
    }

    /** Sets what the shot carries: hit damage, blast radius, gravity per tick and lifetime in ticks. */
    public void arm(class_1297 vehicle, double damage, double explosionRadius, double gravity, int life) {
        this.shooterVehicle = vehicle;
        this.damage = damage;
        this.explosionRadius = explosionRadius;
        this.gravity = gravity;
        this.life = life;
    }

    @Override
    public void method_5773() {
        method_5670();
        if (method_31481() || method_37908().field_9236) {
            return;
        }
        if (--life < 0) {
            method_31472();
            return;
        }
        class_243 from = method_19538();
        class_243 velocity = method_18798();
        class_243 to = from.method_1019(velocity);
        class_1297 hitEntity = null;
        class_243 hitAt = null;
        double nearest = Double.MAX_VALUE;
        class_238 sweep = new class_238(from, to).method_1014(1.0);
        for (class_1297 candidate : method_37908().method_8333(this, sweep, this::canHit)) {
            Optional<class_243> point = candidate.method_5829().method_1014(0.3).method_992(from, to);
            if (point.isPresent() && point.get().method_1025(from) < nearest) {
                nearest = point.get().method_1025(from);
                hitEntity = candidate;
                hitAt = point.get();
            }
        }
        class_3965 block = method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this));
        if (block.method_17783() != class_239.class_240.field_1333 && block.method_17784().method_1025(from) < nearest) {
            hitEntity = null;
            hitAt = block.method_17784();
        }
        if (hitAt != null) {
            impact(hitEntity, hitAt);
            return;
        }
        method_5814(to.field_1352, to.field_1351, to.field_1350);
        method_18799(velocity.method_1031(0.0, -gravity, 0.0));
    }

    private boolean canHit(class_1297 candidate) {
        class_1297 owner = method_24921();
        return !(candidate instanceof class_1676) && candidate != owner && candidate != shooterVehicle
                && (shooterVehicle == null || candidate.method_5668() != shooterVehicle.method_5668());
    }

    private void impact(class_1297 target, class_243 at) {
        method_5814(at.field_1352, at.field_1351, at.field_1350);
        if (target != null && damage > 0.0) {
            target.method_5643(new class_1282("mob_projectile", this, method_24921()), (float) damage);
        }
        if (explosionRadius > 0.0) {
            new CustomExplosion(method_37908(), this, at.field_1352, at.field_1351, at.field_1350,
                    (float) explosionRadius).explode();
        }
        method_31472();
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10549("Damage", damage);
        nbt.method_10549("ExplosionRadius", explosionRadius);
        nbt.method_10549("Gravity", gravity);
        nbt.method_10569("Life", life);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        damage = nbt.method_10574("Damage");
        explosionRadius = nbt.method_10574("ExplosionRadius");
        gravity = nbt.method_10574("Gravity");
        life = nbt.method_10550("Life");
    }
}
