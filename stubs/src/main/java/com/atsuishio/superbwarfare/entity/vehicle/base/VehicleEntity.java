// Stand-in for the vehicle mod's VehicleEntity: a vehicle with seats, weapons, health, energy, turret angles and
// plain kinematic engines driven by its controller's input mask and mouse input.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.joml.Matrix4d;
import org.joml.Vector4d;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils;
import com.atsuishio.superbwarfare.event.GunEventHandler;
import com.atsuishio.superbwarfare.tools.CustomExplosion;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;

public abstract class VehicleEntity extends class_1297 {
    private static final int WRECK_REMOVE_TICKS = 100;
    /**
     * Speed a ground vehicle loses per tick when rolling without input and when braking with reverse input, and gains
     * per tick under drive.
     */
    private static final double COAST_DECELERATION = 0.002;
    private static final double BRAKE_DECELERATION = 0.02;
    private static final double ACCELERATION = 0.015;
    /** Share of a helicopter's horizontal speed kept from one tick to the next. */
    private static final double ROTOR_DRAG = 0.95;
    /** Share of an aircraft's roll that levels out each tick. */
    private static final float ROLL_LEVELING = 0.1F;
    /** Share of the gap between an aircraft's motion and its nose (at its speed) that closes each tick. */
    private static final double AIRFRAME_RESPONSE = 0.1;
    private static final float WRECK_EXPLOSION_RADIUS = 4.0F;

    private final VehicleSpec spec;
    private final Map<String, GunData> guns = new LinkedHashMap<>();
    private final Map<UUID, Integer> seatOf = new HashMap<>();
    private EngineInfo engineInfo;
    private Function<class_1297, Integer> entityIndexOverride;
    private short input;
    private double mouseX;
    private double mouseY;
    private float health;
    private class_1297 lastAttacker;
    private int energy;
    private float power;
    private boolean engineStart;
    private boolean engineStartOver;
    private int engineStartTicks;
    private boolean hoverMode;
    private float roll;
    private float propellerRot;
    private float gearRot;
    private boolean gearUp;
    private double lastTickSpeed;
    private double speed;
    private boolean decoyInputDown;
    private boolean wreck;
    private int wreckTicks;
    private float turretYRot;
    private float turretXRot;
    private float turretYRotO;
    private float turretXRotO;
    private float gunYRot;
    private float gunXRot;
    private float gunYRotO;
    private float gunXRotO;
    private String aiTurretTarget = "";
    private String aiPassengerWeaponTarget = "";
    private static final List<String> COMPONENTS = List.of("main_engine", "sub_engine", "left_wheel", "right_wheel",
            "turret");
    private final java.util.Set<String> damagedComponents = new java.util.TreeSet<>();

    protected VehicleEntity(class_1299<?> type, class_1937 world, VehicleSpec spec) {
        super(type, world);
        this.spec = spec;
        this.health = spec.maxHealth();
        this.energy = spec.maxEnergy();
        for (Map.Entry<String, Supplier<GunData>> weapon : spec.weapons().entrySet()) {
            guns.put(weapon.getKey(), weapon.getValue().get());
        }
    }

    public VehicleSpec spec() {
        return spec;
    }

    // ---- ticking ----

    @Override
    public void method_5670() {
        super.method_5670();
        if (engineInfo == null) travel();
        turretYRotO = turretYRot;
        turretXRotO = turretXRot;
        gunYRotO = gunYRot;
        gunXRotO = gunXRot;
        for (GunData data : guns.values()) {
            GunEventHandler.INSTANCE.autoReload(this, data, true);
            data.tick();
        }
        if (wreck) {
            if (++wreckTicks >= WRECK_REMOVE_TICKS) method_31472();
            return;
        }
        if (engineInfo instanceof EngineInfo.Aircraft aircraft) {
            VehicleEngineUtils.aircraftEngine(this, aircraft);
            method_18799(method_18798().method_1031(0.0, -spec.data().getGravity(), 0.0));
        } else if (engineInfo instanceof EngineInfo.Helicopter helicopter) {
            VehicleEngineUtils.helicopterEngine(this, helicopter);
        } else if (engineInfo instanceof EngineInfo.Track track) {
            VehicleEngineUtils.trackEngine(this, track);
        } else if (engineInfo instanceof EngineInfo.Ship ship) {
            VehicleEngineUtils.shipEngine(this, ship);
        } else if (engineInfo instanceof EngineInfo.Wheel wheel) {
            VehicleEngineUtils.wheelEngine(this, wheel);
        }
        // The engine steps set the motion (gravity pulls an aircraft after its step); the vehicle moves by it here.
        if (engineInfo != null) method_5784(class_1313.field_6308, method_18798());
    }

    /** Sets up the engine information (done on the first tick). */
    public void travel() {
        if (engineInfo == null) engineInfo = spec.engine().get();
    }

    // ---- driving (engine steps called by VehicleEngineUtils: each sets the motion, the tick moves) ----

    /** True when the last input mask has the bit set (engine steps read it). */
    public boolean inputDown(int bit) {
        return (input & bit) != 0;
    }

    /**
     * Ground or water driving: steering bits 1/2, forward 4, reverse 8, sprint 256. Without input the vehicle coasts
     * and slowly rolls to a stop; reverse input against forward motion brakes.
     */
    public void drive(boolean driven, double maxSpeed) {
        float yaw = method_36454();
        double target = 0.0;
        if (driven) {
            if (inputDown(1)) yaw -= 5.0F;
            if (inputDown(2)) yaw += 5.0F;
            if (inputDown(4)) target = maxSpeed * (inputDown(256) ? 1.5 : 1.0);
            else if (inputDown(8)) target = -maxSpeed * 0.5;
        }
        double step = !driven || !inputDown(4) && !inputDown(8) ? COAST_DECELERATION
                : target < 0.0 && speed > 0.0 ? BRAKE_DECELERATION : ACCELERATION;
        speed += Math.max(-step, Math.min(step, target - speed));
        method_36456(yaw);
        double radians = Math.toRadians(yaw);
        // Gravity pulls every tick (a grounded vehicle's fall is stopped by the ground, which keeps it on the ground).
        double fall = method_18798().field_1351 - spec.data().getGravity();
        class_243 motion = new class_243(-Math.sin(radians) * speed, fall, Math.cos(radians) * speed);
        method_18799(motion);
        lastTickSpeed = Math.abs(speed);
    }

    /**
     * Helicopter flight: collective up 4 / down 8, hover toggle 16, mouse turns and tilts. Collective up starts the
     * engine; the start-up is over once the rotor has spun up. A mouse step turns by 2 x yaw speed and tilts by
     * 1.5 x pitch speed degrees, scaled by the rotor's spin. The tilt accelerates the craft along its heading (nose
     * down forward, tail down back) and drag bleeds the speed off, so it keeps its momentum. Hover mode halves the
     * turn and cuts the tilt rate to a fifth.
     */
    public void fly(boolean piloted, boolean climbing, boolean descending, EngineInfo.Helicopter info) {
        if (climbing && energyOk()) engineStart = true;
        boolean running = engineStart && energyOk();
        propellerRot = Math.max(0.0F, Math.min(1.0F, propellerRot + (running ? 0.05F : -0.05F)));
        engineStartOver = running && propellerRot >= 1.0F;
        if (piloted && inputDown(16)) hoverMode = !hoverMode;
        float yaw = method_36454() + (float) (mouseX * 2.0 * info.getYawSpeed() * propellerRot * (hoverMode ? 0.5 : 1.0));
        float pitch = Math.max(-30.0F, Math.min(30.0F, method_36455()
                + (float) (mouseY * 1.5 * info.getPitchSpeed() * propellerRot * (hoverMode ? 0.2 : 1.0))));
        if (!piloted) pitch *= 0.9F;
        method_36456(yaw);
        method_36457(pitch);
        double lift = propellerRot < 1.0F ? -spec.data().getGravity() : climbing ? 0.2 : descending ? -0.15 : 0.0;
        double thrust = propellerRot < 1.0F ? 0.0
                : pitch / 30.0 * info.getSpeed() * (1.0 - ROTOR_DRAG);
        double radians = Math.toRadians(yaw);
        class_243 old = method_18798();
        class_243 motion = new class_243(old.field_1352 * ROTOR_DRAG - Math.sin(radians) * thrust, lift,
                old.field_1350 * ROTOR_DRAG + Math.cos(radians) * thrust);
        method_18799(motion);
        lastTickSpeed = Math.hypot(motion.field_1352, motion.field_1350);
    }

    /**
     * Fixed-wing flight: throttle up 4 / down 8, gear toggle 16, mouse pitches and, in the air, rolls (on the ground
     * it steers); pitch and roll change at a limited rate, the roll levels by itself, and the aircraft turns by its
     * roll. The motion follows the nose at the throttle's speed with some lag; from 30% of full speed the wings' lift
     * cancels the gravity that the vehicle's tick applies. A started engine finishes its start-up after one second.
     */
    public void flyPlane(boolean piloted, boolean throttleUp, boolean throttleDown, int crew, EngineInfo.Aircraft info) {
        engineStartTicks = engineStart && energyOk() ? engineStartTicks + 1 : 0;
        if (engineStartTicks >= 20) engineStartOver = true;
        if (!engineStart) engineStartOver = false;
        if (throttleUp) power = Math.min(1.0F, power + 0.02F);
        if (throttleDown) power = Math.max(0.0F, power - 0.02F);
        if (!engineStart || !energyOk()) power = Math.max(0.0F, power - 0.02F);
        if (piloted && inputDown(16) && info.getHasGear()) gearUp = !gearUp;
        gearRot = gearUp ? Math.min(85.0F, gearRot + 5.0F) : Math.max(0.0F, gearRot - 5.0F);
        propellerRot = power;
        boolean grounded = method_24828();
        roll = grounded ? 0.0F : clamp(roll * (1.0F - ROLL_LEVELING) + (float) (mouseX * 0.4), -45.0F, 45.0F);
        float yaw = method_36454() + (grounded ? (float) (mouseX * 2.0) : roll * 0.1F);
        float pitch = clamp(method_36455() + (float) (mouseY * 0.15), -60.0F, 60.0F);
        method_36456(yaw);
        method_36457(pitch);
        double velocity = power * info.getSpeed();
        class_243 look = method_5631(pitch, yaw);
        double lift = velocity < info.getSpeed() * 0.3 ? 0.0 : spec.data().getGravity();
        class_243 old = method_18798();
        class_243 motion = new class_243(old.field_1352 + (look.field_1352 * velocity - old.field_1352) * AIRFRAME_RESPONSE,
                old.field_1351 + (look.field_1351 * velocity - old.field_1351) * AIRFRAME_RESPONSE + lift,
                old.field_1350 + (look.field_1350 * velocity - old.field_1350) * AIRFRAME_RESPONSE);
        method_18799(motion);
        lastTickSpeed = velocity;
    }

    private boolean energyOk() {
        return !hasEnergyStorage() || energy > 0;
    }

    // ---- seats ----

    /** A player right-clicking the vehicle boards it (server side); the client reports success. */
    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        if (method_37908().field_9236) return class_1269.field_5812;
        return player.method_5873(this, false) ? class_1269.field_21466 : class_1269.field_5811;
    }

    @Override
    protected boolean method_5818(class_1297 passenger) {
        return method_5685().size() < getMaxPassengers();
    }

    @Override
    protected void method_5627(class_1297 passenger) {
        super.method_5627(passenger);
        int seat = entityIndexOverride != null ? entityIndexOverride.apply(passenger) : -1;
        if (seat < 0 || seat >= getMaxPassengers() || getNthEntity(seat) != null) seat = firstFreeSeat();
        if (seat >= 0) seatOf.put(passenger.method_5667(), seat);
    }

    @Override
    protected void method_5793(class_1297 passenger) {
        super.method_5793(passenger);
        seatOf.remove(passenger.method_5667());
    }

    private int firstFreeSeat() {
        for (int seat = 0; seat < getMaxPassengers(); seat++) {
            if (getNthEntity(seat) == null) return seat;
        }
        return -1;
    }

    /** Seats each passenger at its seat position, turned with the vehicle (or turret). */
    @Override
    public void method_5865(class_1297 passenger) {
        if (!method_5626(passenger)) return;
        SeatInfo seat = getSeat(getSeatIndex(passenger));
        class_243 local = seat == null ? new class_243(0.0, method_17682(), 0.0) : seat.getPosition();
        Vector4d world = transformPosition(vehicleTransform(), local.field_1352, local.field_1351, local.field_1350);
        passenger.method_5814(world.x, world.y, world.z);
    }

    public int getMaxPassengers() {
        return spec.data().seats().size();
    }

    public SeatInfo getSeat(int index) {
        List<SeatInfo> seats = spec.data().seats();
        return index >= 0 && index < seats.size() ? seats.get(index) : null;
    }

    public int getSeatIndex(class_1297 entity) {
        if (entity == null || !method_5626(entity)) return -1;
        Integer seat = seatOf.get(entity.method_5667());
        return seat == null ? -1 : seat;
    }

    public int getTagSeatIndex(class_1297 entity) {
        return getSeatIndex(entity);
    }

    public class_1297 getNthEntity(int index) {
        for (class_1297 passenger : method_5685()) {
            Integer seat = seatOf.get(passenger.method_5667());
            if (seat != null && seat == index) return passenger;
        }
        return null;
    }

    public int getTurretControllerIndex() {
        return spec.turretControllerIndex();
    }

    public int getPassengerWeaponStationControllerIndex() {
        return spec.passengerWeaponStationControllerIndex();
    }

    public Function<class_1297, Integer> getEntityIndexOverride() {
        return entityIndexOverride;
    }

    public void setEntityIndexOverride(Function<class_1297, Integer> override) {
        this.entityIndexOverride = override;
    }

    // ---- input ----

    public void processInput(short mask) {
        this.input = mask;
        if ((mask & 64) != 0) decoyInputDown = true;
    }

    public void mouseInput(double x, double y) {
        this.mouseX = x;
        this.mouseY = y;
    }

    // ---- type data ----

    public EngineInfo getEngineInfo() {
        return engineInfo;
    }

    public VehicleType getVehicleType() {
        return spec.vehicleType();
    }

    public DefaultVehicleData computed() {
        return spec.data();
    }

    public List<OBBInfo> getObb() {
        return spec.obbs();
    }

    // ---- health and damage ----

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return spec.maxHealth();
    }

    public class_1297 getLastAttacker() {
        return lastAttacker;
    }

    public boolean isWreck() {
        return wreck;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (wreck || method_31481() || method_5655() || amount <= 0.0F) return false;
        class_1297 attacker = source.method_5529();
        health = Math.max(0.0F, health - amount);
        onHurt(amount, attacker, true);
        if (health <= 0.0F) destroy();
        return true;
    }

    /** Records who hurt the vehicle. */
    public void onHurt(float amount, class_1297 attacker, boolean send) {
        if (attacker != null) lastAttacker = attacker;
    }

    /** Wrecks the vehicle: passengers are thrown out, the wreck explodes and is removed after a while. */
    public void destroy() {
        wreck = true;
        health = 0.0F;
        method_5772();
        if (method_37908().field_9236) return;
        new CustomExplosion(method_37908(), this, new class_1282("vehicle_explosion", this, lastAttacker),
                method_23317(), method_23318(), method_23321(), WRECK_EXPLOSION_RADIUS).explode();
    }

    public boolean getMainEngineDamaged() {
        return damagedComponents.contains("main_engine");
    }

    public boolean getSubEngineDamaged() {
        return damagedComponents.contains("sub_engine");
    }

    public boolean getLeftWheelDamaged() {
        return damagedComponents.contains("left_wheel");
    }

    public boolean getRightWheelDamaged() {
        return damagedComponents.contains("right_wheel");
    }

    public boolean getTurretDamaged() {
        return damagedComponents.contains("turret");
    }

    /** Marks a component (main_engine, sub_engine, left_wheel, right_wheel, turret) damaged or repaired. */
    public void setComponentDamaged(String component, boolean damaged) {
        if (!COMPONENTS.contains(component)) throw new IllegalArgumentException("unknown vehicle component " + component);
        if (damaged) damagedComponents.add(component);
        else damagedComponents.remove(component);
    }

    // ---- energy and engine ----

    public boolean hasEnergyStorage() {
        return spec.maxEnergy() > 0;
    }

    public int getEnergy() {
        return energy;
    }

    public int getMaxEnergy() {
        return spec.maxEnergy();
    }

    public void setEnergy(int energy) {
        this.energy = Math.max(0, Math.min(spec.maxEnergy(), energy));
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public boolean getEngineStart() {
        return engineStart;
    }

    public void setEngineStart(boolean engineStart) {
        this.engineStart = engineStart;
    }

    public boolean getEngineStartOver() {
        return engineStartOver;
    }

    public void setEngineStartOver(boolean engineStartOver) {
        this.engineStartOver = engineStartOver;
    }

    public boolean getHoverMode() {
        return hoverMode;
    }

    public float getRoll() {
        return roll;
    }

    public float getSynchedPropellerRot() {
        return propellerRot;
    }

    public float getSynchedGearRot() {
        return gearRot;
    }

    public void setGearUp(boolean gearUp) {
        this.gearUp = gearUp;
    }

    public void setLastTickSpeed(double lastTickSpeed) {
        this.lastTickSpeed = lastTickSpeed;
        this.speed = lastTickSpeed;
    }

    public boolean hasDecoy() {
        return spec.decoy();
    }

    public boolean decoyInputDown() {
        return decoyInputDown;
    }

    public void setDecoyInputDown(boolean down) {
        this.decoyInputDown = down;
    }

    // ---- weapons ----

    public GunData getGunData(String key) {
        return guns.get(key);
    }

    public Map<String, GunData> getGunDataMap() {
        return guns;
    }

    public void modifyGunData(String key, Consumer<GunData> change) {
        GunData data = guns.get(key);
        if (data != null) change.accept(data);
    }

    public class_1297 getAmmoSupplier() {
        return this;
    }

    public int vehicleWeaponRpm(String key) {
        GunData data = guns.get(key);
        return data == null ? 0 : data.get(GunProp.RPM);
    }

    /** A dropped weapon (bomb) also carries the vehicle's own speed, as GunData.shoot adds the shooter's motion. */
    public double getProjectileVelocity(GunData data) {
        double velocity = data.get(GunProp.VELOCITY);
        return firesAlongMotion(data) ? velocity + method_18798().method_1033() : velocity;
    }

    /** The weapon is fixed to the hull (shoot position transform "Vehicle"). */
    private static boolean bodyFixed(GunData data) {
        ShootPos pos = data == null ? null : data.get(GunProp.SHOOT_POS);
        return pos != null && "Vehicle".equalsIgnoreCase(pos.getTransform());
    }

    /** Every shoot direction of the weapon is "DeltaMovement": it leaves along the vehicle's motion. */
    private static boolean firesAlongMotion(GunData data) {
        ShootPos pos = data == null ? null : data.get(GunProp.SHOOT_POS);
        return pos != null && !pos.getDirections().isEmpty() && pos.getDirections().stream()
                .allMatch(direction -> "DeltaMovement".equalsIgnoreCase(direction.getString()));
    }

    public void afterShoot(GunData data, class_243 direction) {
    }

    public void playShootSound3p(class_1657 player, String weapon) {
    }

    /**
     * The muzzle of a weapon: two blocks along its direction from its pivot, the hull's origin for body-fixed weapons
     * and bombs, else the turret's pivot.
     */
    public class_243 getShootPos(String weapon, float partialTicks) {
        class_243 direction = getShootVec(weapon, partialTicks).method_1029();
        double pivot = bodyFixed(guns.get(weapon)) ? 0.0 : method_17682() * 0.8;
        return new class_243(method_23317() + direction.field_1352 * 2.0, method_23318() + pivot
                + direction.field_1351 * 2.0, method_23321() + direction.field_1350 * 2.0);
    }

    /** Bombs follow the vehicle's motion, body-fixed ("Vehicle") weapons the hull, the others their turret. */
    public class_243 getShootVec(String weapon, float partialTicks) {
        GunData data = guns.get(weapon);
        if (firesAlongMotion(data)) return method_18798();
        if (bodyFixed(data)) return method_5631(method_36455(), method_36454());
        return stationFor(weapon) ? getPassengerWeaponStationVector(partialTicks) : getBarrelVector(partialTicks);
    }

    private boolean stationFor(String weapon) {
        int station = getPassengerWeaponStationControllerIndex();
        SeatInfo seat = getSeat(station);
        return seat != null && seat.weapons().contains(weapon);
    }

    public class_243 getBarrelVector(float partialTicks) {
        return method_5631(turretXRot, method_36454() + turretYRot);
    }

    public class_243 getPassengerWeaponStationVector(float partialTicks) {
        return method_5631(gunXRot, method_36454() + gunYRot);
    }

    /** The turret turned on its pivot, which sits where getShootPos measures the muzzle from. */
    public Matrix4d getTurretTransform(float partialTicks) {
        return vehicleTransform().translate(0.0, method_17682() * 0.8, 0.0).rotateY(Math.toRadians(-turretYRot));
    }

    public Matrix4d getPassengerWeaponStationBarrelTransform(float partialTicks) {
        return vehicleTransform().translate(0.0, method_17682() * 0.8, 0.0).rotateY(Math.toRadians(-gunYRot))
                .rotateX(Math.toRadians(gunXRot));
    }

    public Matrix4d getTransformFromString(String name) {
        if (name != null && name.toLowerCase(java.util.Locale.ROOT).contains("turret")) return getTurretTransform(1.0F);
        if (name != null && name.toLowerCase(java.util.Locale.ROOT).contains("weaponstation")) {
            return getPassengerWeaponStationBarrelTransform(1.0F);
        }
        return vehicleTransform();
    }

    private Matrix4d vehicleTransform() {
        return new Matrix4d().translation(method_23317(), method_23318(), method_23321())
                .rotateY(Math.toRadians(-method_36454()));
    }

    public Vector4d transformPosition(Matrix4d transform, double x, double y, double z) {
        return transform.transform(new Vector4d(x, y, z, 1.0));
    }

    // ---- turret and gun angles ----

    public float getTurretYRot() {
        return turretYRot;
    }

    public float getTurretXRot() {
        return turretXRot;
    }

    public void setTurretYRot(float value) {
        turretYRot = value;
    }

    public void setTurretXRot(float value) {
        turretXRot = value;
    }

    public void setTurretYRotO(float value) {
        turretYRotO = value;
    }

    public void setTurretXRotO(float value) {
        turretXRotO = value;
    }

    public float getTurretMinPitch() {
        return -30.0F;
    }

    public float getTurretMaxPitch() {
        return 10.0F;
    }

    public float getGunYRot() {
        return gunYRot;
    }

    public float getGunXRot() {
        return gunXRot;
    }

    public float getGunYRotO() {
        return gunYRotO;
    }

    public float getGunXRotO() {
        return gunXRotO;
    }

    public void setGunYRot(float value) {
        gunYRot = value;
    }

    public void setGunXRot(float value) {
        gunXRot = value;
    }

    public void setGunYRotO(float value) {
        gunYRotO = value;
    }

    public void setGunXRotO(float value) {
        gunXRotO = value;
    }

    public float getPassengerWeaponMinPitch() {
        return -45.0F;
    }

    public float getPassengerWeaponMaxPitch() {
        return 15.0F;
    }

    public void setAiTurretTargetUUID(String uuid) {
        aiTurretTarget = uuid == null ? "" : uuid;
    }

    public void setAiPassengerWeaponTargetUUID(String uuid) {
        aiPassengerWeaponTarget = uuid == null ? "" : uuid;
    }

    /** Turns the turret toward the direction by at most 6 degrees per axis and call. */
    public void turretAutoAimFromVector(class_243 direction) {
        float[] angles = relativeAngles(direction);
        turretYRot = approach(turretYRot, angles[0], 6.0F);
        turretXRot = clamp(approach(turretXRot, angles[1], 6.0F), getTurretMinPitch(), getTurretMaxPitch());
    }

    public void passengerWeaponAutoAimFormVector(class_243 direction) {
        float[] angles = relativeAngles(direction);
        gunYRot = approach(gunYRot, angles[0], 8.0F);
        gunXRot = clamp(approach(gunXRot, angles[1], 8.0F), getPassengerWeaponMinPitch(), getPassengerWeaponMaxPitch());
    }

    /** Yaw relative to the hull and pitch (Minecraft convention: positive pitch looks down). */
    private float[] relativeAngles(class_243 direction) {
        double horizontal = Math.sqrt(direction.field_1352 * direction.field_1352 + direction.field_1350 * direction.field_1350);
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.field_1352, direction.field_1350));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.field_1351, horizontal));
        return new float[]{wrap(yaw - method_36454()), pitch};
    }

    private static float approach(float from, float to, float step) {
        float delta = wrap(to - from);
        return from + Math.max(-step, Math.min(step, delta));
    }

    private static float wrap(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    // ---- saved data ----

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10548("Health", health);
        nbt.method_10569("Energy", energy);
        nbt.method_10556("EngineStart", engineStart);
        nbt.method_10556("Wreck", wreck);
        nbt.method_10548("TurretYRot", turretYRot);
        nbt.method_10548("TurretXRot", turretXRot);
        class_2487 ammo = new class_2487();
        for (Map.Entry<String, GunData> gun : guns.entrySet()) {
            class_2487 state = new class_2487();
            state.method_10569("Ammo", gun.getValue().ammo.get());
            state.method_10569("Backup", gun.getValue().backupAmmoCount.get());
            state.method_10582("Override", gun.getValue().propertyOverrideString.get());
            ammo.method_10566(gun.getKey(), state);
        }
        nbt.method_10566("Weapons", ammo);
        nbt.method_10582("DamagedComponents", String.join(",", damagedComponents));
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10545("Health")) health = nbt.method_10583("Health");
        if (nbt.method_10545("Energy")) energy = nbt.method_10550("Energy");
        engineStart = nbt.method_10577("EngineStart");
        wreck = nbt.method_10577("Wreck");
        turretYRot = nbt.method_10583("TurretYRot");
        turretXRot = nbt.method_10583("TurretXRot");
        damagedComponents.clear();
        for (String component : nbt.method_10558("DamagedComponents").split(",")) {
            if (COMPONENTS.contains(component)) damagedComponents.add(component);
        }
        class_2487 ammo = nbt.method_10562("Weapons");
        for (Map.Entry<String, GunData> gun : guns.entrySet()) {
            if (!ammo.method_10545(gun.getKey())) continue;
            class_2487 state = ammo.method_10562(gun.getKey());
            gun.getValue().ammo.set(state.method_10550("Ammo"));
            gun.getValue().backupAmmoCount.set(state.method_10550("Backup"));
            gun.getValue().propertyOverrideString.set(state.method_10558("Override"));
        }
    }

    /** Debug text the stand-in game prints in its entity list. */
    public String describe() {
        List<String> parts = new ArrayList<>();
        parts.add(String.format(java.util.Locale.ROOT, "health %.1f/%.1f", health, spec.maxHealth()));
        if (wreck) parts.add("wreck");
        if (engineStart) parts.add("engine on");
        if (input != 0) parts.add("input " + input);
        if (!damagedComponents.isEmpty()) parts.add("damaged " + String.join(",", damagedComponents));
        return String.join(", ", parts);
    }
}
