// Stand-in for the vehicle mod's GunData: one vehicle weapon's properties, ammo and firing state.
package com.atsuishio.superbwarfare.data.gun;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.atsuishio.superbwarfare.data.StringOrVec3;
import com.atsuishio.superbwarfare.data.gun.value.BooleanValue;
import com.atsuishio.superbwarfare.data.gun.value.DoubleValue;
import com.atsuishio.superbwarfare.data.gun.value.IntValue;
import com.atsuishio.superbwarfare.data.gun.value.StringValue;
import com.atsuishio.superbwarfare.entity.projectile.ShellEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

public class GunData {
    /** Bolt-action state. */
    public static class Bolt {
        public final BooleanValue needed = new BooleanValue(false);
        public final IntValue actionTimer = new IntValue(0);
    }

    private final Map<GunProp<?, ?>, Object> properties = new HashMap<>();
    private final List<AmmoConsumer> ammoConsumers;

    public final IntValue ammo = new IntValue(0);
    public final IntValue virtualAmmo = new IntValue(0);
    public final IntValue backupAmmoCount = new IntValue(0);
    public final IntValue selectedAmmoType = new IntValue(0);
    public final IntValue fireIndex = new IntValue(0);
    public final BooleanValue isEmpty = new BooleanValue(false);
    public final BooleanValue hideBulletChain = new BooleanValue(false);
    public final BooleanValue overHeat = new BooleanValue(false);
    public final DoubleValue heat = new DoubleValue(0.0);
    public final StringValue propertyOverrideString = new StringValue("");
    public final Bolt bolt = new Bolt();

    private StringOrVec3 hudDirection;
    private int shotCooldown;
    private long shotsFired;

    /** A weapon whose magazine starts full; loadAmount is the ammo one reload adds from the backpack. */
    public GunData(int magazine, int loadAmount) {
        properties.put(GunProp.MAGAZINE, magazine);
        this.ammoConsumers = List.of(new AmmoConsumer(loadAmount));
        properties.put(GunProp.AMMO_CONSUMER, ammoConsumers);
        ammo.set(magazine);
    }

    /** Item guns do not exist in the stand-in; no stack carries gun data. */
    public static GunData from(class_1799 stack) {
        return null;
    }

    /** The weapon's value for the property: override JSON first, then its own value, then the default. */
    @SuppressWarnings("unchecked")
    public <T> T get(GunProp<T, ?> prop) {
        Object override = override(prop);
        if (override != null) return (T) override;
        Object value = properties.get(prop);
        return value != null ? (T) value : prop.defaultValue();
    }

    /** Used by the stand-in's vehicle definitions to describe a weapon. */
    public <T> GunData set(GunProp<T, ?> prop, T value) {
        properties.put(prop, value);
        return this;
    }

    private Object override(GunProp<?, ?> prop) {
        String text = propertyOverrideString.get();
        if (prop.overrideType() == null || text == null || text.isBlank()) return null;
        try {
            JsonElement root = JsonParser.parseString(text);
            if (!root.isJsonObject()) return null;
            JsonObject object = root.getAsJsonObject();
            JsonElement value = object.get(prop.name());
            if (value == null || !value.isJsonPrimitive()) return null;
            if (prop.overrideType() == Integer.class) return value.getAsInt();
            if (prop.overrideType() == Double.class) return value.getAsDouble();
            return value.getAsString();
        } catch (RuntimeException bad) {
            return null;
        }
    }

    public boolean meleeOnly() {
        return false;
    }

    public boolean useBackpackAmmo() {
        return false;
    }

    public boolean reloading() {
        return false;
    }

    public boolean charging() {
        return false;
    }

    public boolean shouldStartBolt() {
        return bolt.needed.get() && bolt.actionTimer.get() == 0;
    }

    public void startBolt() {
        bolt.actionTimer.set(10);
    }

    public AmmoConsumer selectedAmmoConsumer() {
        int index = Math.max(0, Math.min(ammoConsumers.size() - 1, selectedAmmoType.get()));
        return ammoConsumers.get(index);
    }

    /** Used by the stand-in's vehicle definitions: what the HUD shows as fire direction (e.g. "Bomb"). */
    public GunData fireDirection(StringOrVec3 direction) {
        this.hudDirection = direction;
        return this;
    }

    public StringOrVec3 fireDirectionForHud() {
        if (hudDirection != null) return hudDirection;
        ShootPos pos = get(GunProp.SHOOT_POS);
        if (pos == null || pos.getDirections().isEmpty()) return new StringOrVec3("Barrel");
        return pos.getDirections().get(0);
    }

    /** Ammo in the magazine plus virtual ammo. */
    public int currentAvailableAmmo(class_1297 ammoSupplier) {
        return ammo.get() + virtualAmmo.get();
    }

    /** Reserve ammo the supplier could load. */
    public int countBackupAmmo(class_1297 ammoSupplier) {
        return backupAmmoCount.get();
    }

    public boolean canShoot(class_1297 ammoSupplier) {
        return !reloading() && !overHeat.get() && shotCooldown == 0 && bolt.actionTimer.get() == 0
                && currentAvailableAmmo(ammoSupplier) >= get(GunProp.AMMO_COST_PER_SHOOT);
    }

    /** Number of shots fired so far (read back by the stand-in game). */
    public long shotsFired() {
        return shotsFired;
    }

    /** Fires one shot: spends ammo and heat and starts the cooldown; the projectile is not simulated. */
    public void shoot(ShootParameters parameters) {
        shoot(parameters.shooter, parameters.spread, parameters.zoom, parameters.target, parameters.aimPoint);
        ProjectileInfo projectile = get(GunProp.PROJECTILE);
        if (parameters.level == null || parameters.muzzle == null || parameters.direction == null || projectile == null
                || parameters.direction.method_1027() <= 1.0E-12) {
            return;
        }
        class_2960 id = class_2960.method_60654(projectile.getId());
        if (!class_7923.field_41177.method_10250(id)) {
            return;
        }
        class_1297 owner = parameters.shooter != null ? parameters.shooter : parameters.ammoSupplier;
        class_243 inherited = parameters.shooter != null ? parameters.shooter.method_18798() : class_243.field_1353;
        class_5819 random = parameters.level.method_8409();
        double deviation = Math.tan(Math.toRadians(Math.max(0.0, parameters.spread)));
        for (int i = 0; i < Math.max(1, get(GunProp.PROJECTILE_AMOUNT)); i++) {
            if (!(class_7923.field_41177.method_10223(id).method_5883(parameters.level) instanceof ShellEntity shell)) {
                return;
            }
            class_243 direction = parameters.direction.method_1029().method_1031(
                    (random.method_43058() * 2.0 - 1.0) * deviation, (random.method_43058() * 2.0 - 1.0) * deviation,
                    (random.method_43058() * 2.0 - 1.0) * deviation).method_1029();
            shell.method_7432(owner);
            shell.arm(parameters.ammoSupplier, get(GunProp.DAMAGE), get(GunProp.EXPLOSION_RADIUS),
                    get(GunProp.GRAVITY), get(GunProp.PROJECTILE_LIFE));
            shell.method_5814(parameters.muzzle.field_1352, parameters.muzzle.field_1351, parameters.muzzle.field_1350);
            shell.method_18799(direction.method_1021(get(GunProp.VELOCITY)).method_1019(inherited));
            parameters.level.method_8649(shell);
        }
    }

    public void shoot(class_1297 shooter, double spread, boolean zoom, UUID target) {
        shoot(shooter, spread, zoom, target, null);
    }

    public void shoot(class_1297 shooter, double spread, boolean zoom, UUID target, class_243 aimPoint) {
        int cost = get(GunProp.AMMO_COST_PER_SHOOT);
        int fromVirtual = Math.min(cost, virtualAmmo.get());
        virtualAmmo.set(virtualAmmo.get() - fromVirtual);
        ammo.set(Math.max(0, ammo.get() - (cost - fromVirtual)));
        isEmpty.set(ammo.get() + virtualAmmo.get() <= 0);
        heat.set(heat.get() + get(GunProp.HEAT_PER_SHOOT));
        if (heat.get() >= 100.0) overHeat.set(true);
        int rpm = Math.max(1, get(GunProp.RPM));
        shotCooldown = Math.max(1, (int) Math.ceil(1200.0 / rpm));
        fireIndex.set(fireIndex.get() + 1);
        shotsFired++;
    }

    /** Advances the shot cooldown, bolt and heat by one tick (called by the vehicle). */
    public void tick() {
        if (shotCooldown > 0) shotCooldown--;
        if (bolt.actionTimer.get() > 0) bolt.actionTimer.set(bolt.actionTimer.get() - 1);
        if (heat.get() > 0) heat.set(Math.max(0.0, heat.get() - 1.0));
        if (overHeat.get() && heat.get() <= 0) overHeat.set(false);
    }
}
