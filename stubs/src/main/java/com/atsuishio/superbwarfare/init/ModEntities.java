// Part of the stand-in for the vehicle mod: registers the vehicle types the mod names (air-support aircraft,
// tanks, a wheeled carrier, a helicopter, a howitzer) with their engines, seats and weapons.
package com.atsuishio.superbwarfare.init;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.data.StringOrVec3;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.projectile.ShellEntity;
import com.atsuishio.superbwarfare.entity.vehicle.Fh77bwEntity;
import com.atsuishio.superbwarfare.entity.vehicle.GenericVehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleSpec;
import com.atsuishio.superbwarfare.tools.OBB;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class ModEntities {
    public static final String NAMESPACE = "superbwarfare";
    private static boolean registered;

    private ModEntities() {
    }

    /** Registers every vehicle type once (the launcher calls this before the world loads). */
    public static synchronized void init() {
        if (registered) return;
        registered = true;
        aircraft("a_10a", 2.2, List.of(cannon("Cannon", "superbwarfare:small_cannon_shell", "Vehicle", 1200, 300, 20.0),
                bomb("mk_82", "superbwarfare:mk_82", 4, 6.0, 140.0), bomb("mk_84", "superbwarfare:mk_84", 2, 9.0, 260.0)));
        aircraft("ju_87", 1.6, List.of(cannon("mg_17", "superbwarfare:projectile", "Vehicle", 900, 500, 8.0),
                bomb("sc_250", "superbwarfare:sc_250", 1, 7.0, 180.0), bomb("sc_50", "superbwarfare:sc_50", 4, 4.0, 80.0)));
        aircraft("kv_16", 1.2, List.of(bomb("mortar_shell", "superbwarfare:mortar_shell", 8, 3.0, 40.0)));
        tank("m_1a_2", 0.32);
        tank("t_90a", 0.3);
        Map<String, Supplier<GunData>> lav = new LinkedHashMap<>();
        lav.put("autocannon", cannon("autocannon", "superbwarfare:small_cannon_shell", "Turret", 200, 200, 8.0).getValue());
        register("lav_150", GenericVehicleEntity::new, EngineType.WHEEL, () -> new EngineInfo.Wheel(0.45),
                VehicleType.LAND, 3.0F, 2.5F, 250.0F, 0, seats(4, List.of("autocannon"), 1), lav, 1, -1, false);
        Map<String, Supplier<GunData>> heli = new LinkedHashMap<>();
        heli.put("minigun", cannon("minigun", "superbwarfare:projectile", "Vehicle", 3000, 1000, 8.0).getValue());
        register("ah_6", GenericVehicleEntity::new, EngineType.HELICOPTER, () -> new EngineInfo.Helicopter(0.7, 2.0, 1.0),
                VehicleType.HELICOPTER, 2.5F, 2.5F, 120.0F, 20000, seats(4, List.of("minigun"), 0), heli, -1, -1, true);
        Map<String, Supplier<GunData>> howitzer = new LinkedHashMap<>();
        howitzer.put("howitzer", () -> new GunData(1, 1).set(GunProp.NAME, "howitzer")
                .set(GunProp.PROJECTILE, new ProjectileInfo("superbwarfare:cannon_shell", "superbwarfare:cannon_shell"))
                .set(GunProp.SHOOT_POS, new ShootPos("Turret", List.of(new StringOrVec3("Barrel"))))
                .set(GunProp.RPM, 6).set(GunProp.VELOCITY, 10.0).set(GunProp.GRAVITY, 0.05)
                .set(GunProp.EXPLOSION_RADIUS, 6.0).set(GunProp.EXPLOSION_DAMAGE, 150.0).set(GunProp.RANGE, 400.0));
        register("fh_77bw", Fh77bwEntity::new, EngineType.WHEEL, () -> new EngineInfo.Wheel(0.1), VehicleType.DEFENSE,
                2.5F, 2.0F, 150.0F, 0, seats(1, List.of("howitzer"), 0), howitzer, 0, -1, false);
    }

    private interface Factory<T extends com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity> {
        T create(class_1299<?> type, net.minecraft.class_1937 world, VehicleSpec spec);
    }

    private static void aircraft(String id, double speed, List<Map.Entry<String, Supplier<GunData>>> weapons) {
        Map<String, Supplier<GunData>> guns = new LinkedHashMap<>();
        for (Map.Entry<String, Supplier<GunData>> weapon : weapons) guns.put(weapon.getKey(), weapon.getValue());
        register(id, GenericVehicleEntity::new, EngineType.AIRCRAFT, () -> new EngineInfo.Aircraft(speed, true),
                VehicleType.AIRPLANE, 4.0F, 2.5F, 200.0F, 40000, seats(1, List.copyOf(guns.keySet()), 0), guns, -1, -1,
                true);
    }

    private static void tank(String id, double speed) {
        Map<String, Supplier<GunData>> guns = new LinkedHashMap<>();
        guns.put("cannon", () -> new GunData(1, 1).set(GunProp.NAME, "cannon")
                .set(GunProp.PROJECTILE, new ProjectileInfo("superbwarfare:cannon_shell", "superbwarfare:cannon_shell"))
                .set(GunProp.SHOOT_POS, new ShootPos("Turret", List.of(new StringOrVec3("Barrel"))))
                .set(GunProp.RPM, 10).set(GunProp.VELOCITY, 12.0).set(GunProp.DAMAGE, 200.0)
                .set(GunProp.EXPLOSION_RADIUS, 3.0).set(GunProp.EXPLOSION_DAMAGE, 80.0).set(GunProp.RANGE, 300.0));
        guns.put("coax", cannon("coax", "superbwarfare:projectile", "Turret", 600, 500, 8.0).getValue());
        guns.put("MachineGun", cannon("MachineGun", "superbwarfare:heavy_bullet", "PassengerWeaponStation", 500, 300, 24.0)
                .getValue());
        List<SeatInfo> seats = List.of(
                seat(0, List.of()), seat(1, List.of("cannon", "coax")), seat(2, List.of("MachineGun")));
        register(id, GenericVehicleEntity::new, EngineType.TRACK, () -> new EngineInfo.Track(speed), VehicleType.LAND,
                3.6F, 2.6F, 600.0F, 0, seats, guns, 1, 2, true);
    }

    private static Map.Entry<String, Supplier<GunData>> cannon(String key, String projectile, String transform, int rpm,
                                                              int magazine, double velocity) {
        Supplier<GunData> gun = () -> {
            GunData data = new GunData(magazine, magazine).set(GunProp.NAME, key)
                    .set(GunProp.PROJECTILE, new ProjectileInfo(projectile, projectile))
                    .set(GunProp.SHOOT_POS, new ShootPos(transform, List.of(new StringOrVec3("Barrel"))))
                    .set(GunProp.RPM, rpm).set(GunProp.VELOCITY, velocity).set(GunProp.DAMAGE, 12.0)
                    .set(GunProp.SPREAD, 0.5).set(GunProp.RANGE, 160.0)
                    .set(GunProp.EXPLOSION_RADIUS, projectile.endsWith(":small_cannon_shell") ? 2.0 : 0.0);
            data.backupAmmoCount.set(magazine * 10);
            return data;
        };
        return Map.entry(key, gun);
    }

    private static Map.Entry<String, Supplier<GunData>> bomb(String key, String projectile, int magazine, double radius,
                                                            double damage) {
        Supplier<GunData> gun = () -> new GunData(magazine, magazine).set(GunProp.NAME, key)
                .set(GunProp.PROJECTILE, new ProjectileInfo(projectile, projectile))
                .set(GunProp.SHOOT_POS, new ShootPos("Vehicle", List.of(new StringOrVec3("DeltaMovement"))))
                .set(GunProp.RPM, 60).set(GunProp.VELOCITY, 0.0).set(GunProp.GRAVITY, 0.06)
                .set(GunProp.PROJECTILE_LIFE, 600).set(GunProp.EXPLOSION_RADIUS, radius)
                .set(GunProp.EXPLOSION_DAMAGE, damage).set(GunProp.RANGE, 256.0)
                .fireDirection(new StringOrVec3("Bomb"));
        return Map.entry(key, gun);
    }

    private static SeatInfo seat(int index, List<String> weapons) {
        return new SeatInfo(new class_243(index % 2 == 0 ? 0.5 : -0.5, 1.0, 0.5 - index * 0.8), 0.0F, index > 0, false,
                weapons, index == 1 ? "Turret" : "Vehicle");
    }

    /** count seats; the seat at weaponSeat carries the weapons. */
    private static List<SeatInfo> seats(int count, List<String> weapons, int weaponSeat) {
        List<SeatInfo> seats = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) seats.add(seat(i, i == weaponSeat ? weapons : List.of()));
        return seats;
    }

    private static <T extends com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity> void register(
            String id, Factory<T> factory, EngineType engineType, Supplier<EngineInfo> engine, VehicleType type,
            float width, float height, float health, int energy, List<SeatInfo> seats,
            Map<String, Supplier<GunData>> weapons, int turretSeat, int stationSeat, boolean decoy) {
        List<class_243> contacts = List.of(new class_243(-width / 2, 0, -width / 2), new class_243(width / 2, 0, -width / 2),
                new class_243(-width / 2, 0, width / 2), new class_243(width / 2, 0, width / 2));
        DefaultVehicleData data = new DefaultVehicleData(engineType, 0.08F, contacts, seats);
        List<OBBInfo> obbs = List.of(new OBBInfo(new class_243(width / 2, height / 4, width / 2),
                        new class_243(0, height / 4, 0), "Vehicle", "Vehicle", OBB.Part.BODY),
                new OBBInfo(new class_243(width / 4, height / 4, width / 4), new class_243(0, height * 0.75, 0), "Turret",
                        "Turret", OBB.Part.TURRET));
        String fullId = NAMESPACE + ":" + id;
        VehicleSpec spec = new VehicleSpec(fullId, data, engine, type, health, energy, weapons, turretSeat, stationSeat,
                obbs, decoy);
        CustomData.VEHICLE_DATA.put(fullId, data);
        class_1299<T> entityType = new class_1299<>((entityTypeArg, world) -> factory.create(entityTypeArg, world, spec),
                class_1311.field_17715, true, width, height);
        class_2378.method_10230(class_7923.field_41177, class_2960.method_60655(NAMESPACE, id), entityType);
        for (Supplier<GunData> weapon : weapons.values()) {
            ProjectileInfo projectile = weapon.get().get(GunProp.PROJECTILE);
            if (projectile != null) projectile(projectile.getId());
        }
    }

    /** Registers the projectile entity a weapon fires (once per id): a plain shell. */
    private static void projectile(String id) {
        class_2960 key = class_2960.method_60654(id);
        if (class_7923.field_41177.method_10250(key)) return;
        class_1299<ShellEntity> type = new class_1299<>(ShellEntity::new, class_1311.field_17715, true, 0.25F, 0.25F);
        class_2378.method_10230(class_7923.field_41177, key, type);
    }
}
