// Stand-in for the vehicle mod's VehicleEngineUtils: one engine step per engine kind. Each looks up the vehicle's
// controller (first passenger) the same number of times as the real engines, since the mod redirects those calls.
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public final class VehicleEngineUtils {
    private VehicleEngineUtils() {
    }

    public static void trackEngine(VehicleEntity vehicle, EngineInfo.Track info) {
        boolean driven = vehicle.method_31483() != null;
        vehicle.drive(driven, info.getSpeed());
    }

    public static void wheelEngine(VehicleEntity vehicle, EngineInfo.Wheel info) {
        boolean driven = vehicle.method_31483() != null;
        vehicle.drive(driven, info.getSpeed());
    }

    public static void shipEngine(VehicleEntity vehicle, EngineInfo.Ship info) {
        boolean driven = vehicle.method_31483() != null;
        vehicle.drive(driven, info.getSpeed());
    }

    public static void helicopterEngine(VehicleEntity vehicle, EngineInfo.Helicopter info) {
        boolean piloted = vehicle.method_31483() != null;
        boolean climbing = vehicle.method_31483() != null && vehicle.inputDown(4);
        boolean descending = vehicle.method_31483() != null && vehicle.inputDown(8);
        vehicle.fly(piloted, climbing, descending, info);
    }

    public static void aircraftEngine(VehicleEntity vehicle, EngineInfo.Aircraft info) {
        boolean piloted = vehicle.method_31483() != null;
        boolean throttleUp = vehicle.method_31483() != null && vehicle.inputDown(4);
        boolean throttleDown = vehicle.method_31483() != null && vehicle.inputDown(8);
        int crew = vehicle.method_5685().size();
        vehicle.flyPlane(piloted, throttleUp, throttleDown, crew, info);
    }
}
