/*
 * Exposes untyped setters and a status query that let external callers edit a vehicle's AI state.
 * Each method resolves the Object argument to a VehicleEntity, returning false or a marker string
 * when that fails, validates its numbers or strings, then applies changes inside
 * SuperbVehicleAiManager.mutate and returns its result. Inputs are bounded before they reach the
 * state: coordinates must be finite, ranges and speed are clamped, ids are truncated, and the
 * patrol list is capped at 64 points. Enabling a movement order also turns the AI on and sets the
 * matching mode.
 */
package net.lorvifen.warfare.vehicle.api;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.UUID;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiManager;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiMode;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiState;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiStorage;
import net.minecraft.class_243;

public final class SuperbWarfareVehicleBridge {
    private SuperbWarfareVehicleBridge() {
    }

    public static boolean setEnabled(Object vehicleObject, boolean enabled) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> {
            state.enabled = enabled;
            // Enabling from OFF switches to WANDER, enabling from any other mode keeps it, and
            // disabling always sets OFF; e.g. enabled=true with mode PATROL stays PATROL.
            state.mode = enabled && state.mode == SuperbVehicleAiMode.OFF
                    ? SuperbVehicleAiMode.WANDER : enabled ? state.mode : SuperbVehicleAiMode.OFF;
            // Home is set from the vehicle's current position and dimension only the first time;
            // disabling never clears it.
            if (enabled && state.homePosition == null) {
                state.homePosition = vehicle.method_19538();
                state.homeDimension = vehicle.method_37908().method_27983().method_29177().toString();
            }
        });
    }

    public static boolean setMode(Object vehicleObject, String mode) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        SuperbVehicleAiMode parsed = SuperbVehicleAiMode.parse(mode);
        // Anything that parses to OFF is rejected, so turning AI off must go through setEnabled.
        if (vehicle == null || parsed == SuperbVehicleAiMode.OFF) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> {
            state.enabled = true;
            state.mode = parsed;
        });
    }

    public static boolean setOwner(Object vehicleObject, String ownerUuid) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        UUID parsed;
        try {
            // A null or blank string clears the owner; a malformed UUID returns false before the
            // vehicle check.
            parsed = ownerUuid == null || ownerUuid.isBlank() ? null : UUID.fromString(ownerUuid);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        if (vehicle == null) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> state.ownerUuid = parsed);
    }

    public static boolean setFaction(Object vehicleObject, String factionId) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null) return false;
        // Null becomes empty and longer ids keep their first 64 characters; a 70-character id
        // loses its last 6.
        String clean = limit(factionId, 64);
        return SuperbVehicleAiManager.mutate(vehicle, state -> state.factionId = clean);
    }

    public static boolean setDoctrine(Object vehicleObject, String doctrineId) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null) return false;
        String clean = limit(doctrineId, 64);
        return SuperbVehicleAiManager.mutate(vehicle, state -> state.doctrineId = clean);
    }

    public static boolean setHome(Object vehicleObject, double x, double y, double z) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null || !finite(x, y, z)) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> {
            state.homePosition = new class_243(x, y, z);
            // The dimension comes from the vehicle's current level, not from the coordinates
            // given.
            state.homeDimension = vehicle.method_37908().method_27983().method_29177().toString();
        });
    }

    public static boolean moveTo(Object vehicleObject, double x, double y, double z) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null || !finite(x, y, z)) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> {
            state.enabled = true;
            state.mode = SuperbVehicleAiMode.MOVE_TO;
            state.orderedDestination = new class_243(x, y, z);
        });
    }

    public static boolean addPatrolPoint(Object vehicleObject, double x, double y, double z) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null || !finite(x, y, z)) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> {
            // Once 64 points exist, further points are dropped silently, yet the AI is still
            // enabled in PATROL mode.
            if (state.patrolWaypoints.size() < 64) {
                state.patrolWaypoints.add(new class_243(x, y, z));
            }
            state.enabled = true;
            state.mode = SuperbVehicleAiMode.PATROL;
        });
    }

    public static boolean setRanges(Object vehicleObject, double guardRadius,
            double acquisitionRange, double engagementRange) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null || !finite(guardRadius, acquisitionRange, engagementRange)) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> {
            // Each range is clamped independently, e.g. (500, 2, 2) becomes guard 256, acquisition
            // 8, engagement 4; engagement is not forced below acquisition.
            state.guardRadius = clamp(guardRadius, 8, 256);
            state.acquisitionRange = clamp(acquisitionRange, 8, 256);
            state.engagementRange = clamp(engagementRange, 4, 256);
        });
    }

    public static boolean setAllowedWeapons(Object vehicleObject, String csv) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> {
            // Both weapon lists are replaced, not merged, and a null or blank csv leaves them
            // empty.
            state.allowedWeapons.clear();
            state.weaponRules.clear();
            if (csv != null && !csv.isBlank()) {
                for (String value : csv.split(",")) {
                    // Entries are trimmed and cut to 128 characters, and empty ones are skipped,
                    // so "a, ,b" yields a and b.
                    String clean = limit(value.trim(), 128);
                    if (!clean.isBlank()) {
                        state.allowedWeapons.add(clean);
                        state.weaponRules.add(SuperbVehicleWeaponRule.unconditional(clean, true));
                    }
                }
            }
            // The selected weapon is cleared so the AI has to choose again from the new list.
            state.selectedWeaponName = "";
        });
    }

    public static boolean setMovementSpeedPolicy(Object vehicleObject, double multiplier) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null || !Double.isFinite(multiplier)) return false;
        return SuperbVehicleAiManager.mutate(vehicle,
                state -> state.movementSpeedPolicy = clamp(multiplier, 0.25, 1.50));
    }

    public static boolean setFriendlyFireProtection(Object vehicleObject, boolean enabled) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null) return false;
        return SuperbVehicleAiManager.mutate(vehicle,
                state -> state.friendlyFireProtection = enabled);
    }

    public static boolean setDebug(Object vehicleObject, boolean enabled) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null) return false;
        return SuperbVehicleAiManager.mutate(vehicle, state -> state.debug = enabled);
    }

    public static String status(Object vehicleObject) {
        VehicleEntity vehicle = vehicle(vehicleObject);
        if (vehicle == null) return "NOT_A_SUPERBWARFARE_VEHICLE";
        // Reads storage directly without going through mutate, so nothing is changed.
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        return "enabled=" + state.enabled
                + ",mode=" + state.mode
                + ",target=" + state.targetUuid
                + ",roamDestination=" + state.wanderDestination
                + ",weapon=" + state.selectedWeaponName
                + ",input=" + state.lastInputMask
                + ",failure=" + state.lastFailureReason;
    }

    private static VehicleEntity vehicle(Object value) {
        // Returns null both for non-vehicles and when method_37908().field_9236 is true, which
        // makes every caller fail.
        return value instanceof VehicleEntity vehicle && !vehicle.method_37908().field_9236
                ? vehicle : null;
    }

    private static boolean finite(double... values) {
        // Fails on any NaN or infinite argument.
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String limit(String value, int maxLength) {
        String clean = value == null ? "" : value;
        // Truncates by Java char count, so a surrogate pair at the boundary can be split.
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }
}
