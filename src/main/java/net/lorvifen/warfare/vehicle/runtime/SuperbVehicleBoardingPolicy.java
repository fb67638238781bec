/*
 * Decides with pure boolean logic whether a player's attempt to board a vehicle is refused.
 */
package net.lorvifen.warfare.vehicle.runtime;

/** プレイヤー搭乗可否の純粋方針。 */
public final class SuperbVehicleBoardingPolicy {
    private SuperbVehicleBoardingPolicy() {
    }

    /** 車両AIが有効な時だけ、プレイヤーの搭乗開始を拒否する。 */
    public static boolean blocksPlayerBoarding(boolean mounting, boolean playerPassenger, boolean vehicleAiEnabled) {
        // All three must be true, so dismounting or non-player passengers are never blocked.
        return mounting && playerPassenger && vehicleAiEnabled;
    }
}
