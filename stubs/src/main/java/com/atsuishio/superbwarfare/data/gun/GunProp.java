// Stand-in for the vehicle mod's GunProp: typed keys of a weapon's properties, with defaults.
package com.atsuishio.superbwarfare.data.gun;

import java.util.List;

/** T is the value type; D (the vehicle mod's data holder type) is not used by this stand-in. */
public final class GunProp<T, D> {
    public static final GunProp<List<?>, Object> AMMO_CONSUMER = new GunProp<>("AmmoConsumer", List.of(), null);
    public static final GunProp<Integer, Object> AMMO_COST_PER_SHOOT = new GunProp<>("AmmoCostPerShoot", 1, Integer.class);
    public static final GunProp<Double, Object> DAMAGE = new GunProp<>("Damage", 0.0, Double.class);
    public static final GunProp<Double, Object> EXPLOSION_DAMAGE = new GunProp<>("ExplosionDamage", 0.0, Double.class);
    public static final GunProp<Double, Object> EXPLOSION_RADIUS = new GunProp<>("ExplosionRadius", 0.0, Double.class);
    public static final GunProp<Double, Object> GRAVITY = new GunProp<>("Gravity", 0.0, Double.class);
    public static final GunProp<Double, Object> HEAT_PER_SHOOT = new GunProp<>("HeatPerShoot", 0.0, Double.class);
    public static final GunProp<Integer, Object> MAGAZINE = new GunProp<>("Magazine", 0, Integer.class);
    public static final GunProp<Double, Object> MAX_GUIDED_RANGE = new GunProp<>("MaxGuidedRange", 0.0, Double.class);
    public static final GunProp<String, Object> NAME = new GunProp<>("Name", "", String.class);
    public static final GunProp<ProjectileInfo, Object> PROJECTILE = new GunProp<>("Projectile", null, null);
    public static final GunProp<Integer, Object> PROJECTILE_AMOUNT = new GunProp<>("ProjectileAmount", 1, Integer.class);
    public static final GunProp<Integer, Object> PROJECTILE_LIFE = new GunProp<>("ProjectileLife", 200, Integer.class);
    public static final GunProp<Double, Object> RANGE = new GunProp<>("Range", 128.0, Double.class);
    public static final GunProp<Integer, Object> RPM = new GunProp<>("RPM", 600, Integer.class);
    public static final GunProp<SeekType, Object> SEEK_TYPE = new GunProp<>("SeekType", SeekType.NONE, null);
    public static final GunProp<SeekWeaponInfo, Object> SEEK_WEAPON_INFO = new GunProp<>("SeekWeaponInfo", null, null);
    public static final GunProp<Integer, Object> SHOOT_DELAY = new GunProp<>("ShootDelay", 0, Integer.class);
    public static final GunProp<ShootPos, Object> SHOOT_POS = new GunProp<>("ShootPos", null, null);
    public static final GunProp<Double, Object> SPREAD = new GunProp<>("Spread", 0.0, Double.class);
    public static final GunProp<Double, Object> VELOCITY = new GunProp<>("Velocity", 4.0, Double.class);

    private final String name;
    private final T defaultValue;
    private final Class<?> overrideType;

    private GunProp(String name, T defaultValue, Class<?> overrideType) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.overrideType = overrideType;
    }

    /** The key of this property in a weapon's property override JSON. */
    public String name() {
        return name;
    }

    public T defaultValue() {
        return defaultValue;
    }

    /** Integer, Double or String for properties a JSON override may set; null otherwise. */
    Class<?> overrideType() {
        return overrideType;
    }

    @Override
    public String toString() {
        return name;
    }
}
