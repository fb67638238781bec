/*
 * Predicts where a dropped bomb meets the ground by stepping its motion one tick at a time, and
 * decides whether a bomber may release or dive given its offset from the target. impact moves the
 * bomb at constant horizontal speed while gravity pulls its vertical speed down each tick.
 * releaseWindow and coordinateReleaseWindow compare along-track and cross-track offsets with the
 * policy's radii and drop counts. diveAllowed builds on safeAltitude. All methods are static and
 * share no state.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;

public final class VehicleBombingFlightPolicy {
	public record Impact(double x, double z, double ticks) {
	}

	private VehicleBombingFlightPolicy() {
	}

	public static Impact impact(double sx, double sy, double sz, double vx, double vy, double vz, double groundY, double gravity, int maxTicks) {
		// The sum is non-finite if any input is, so one check covers all; gravity must lie in (0,
		// 4] and the bomb must start above the ground.
		if (!Double.isFinite(sx + sy + sz + vx + vy + vz + groundY + gravity) || gravity <= 0 || gravity > 4 || sy <= groundY) {
			return null;
		}
		double x = sx, y = sy, z = sz, velocityY = vy;
		// At least one step and never more than 256 are simulated, whatever maxTicks is.
		for (int tick = 1; tick <= Math.min(256, Math.max(1, maxTicks)); tick++) {
			double nextY = y + velocityY;
			if (nextY <= groundY) {
				// Interpolates the crossing within the tick: with y 10, nextY 6 and ground 8 the
				// fraction is 0.5, so ticks = tick - 1 + 0.5.
				double fraction = (y - groundY) / (y - nextY);
				return new Impact(x + vx * fraction, z + vz * fraction, tick - 1 + fraction);
			}
			x += vx;
			y = nextY;
			z += vz;
			// Gravity is applied after the move, so the first step uses vy unchanged.
			velocityY -= gravity;
		}
		return null;
	}

	public static boolean releaseWindow(SuperbVehicleGimmickPolicy.Bombing p, double along, double cross, int drops) {
		if (!Double.isFinite(along + cross) || Math.abs(cross) > p.releaseRadius()) {
			return false;
		}
		// Carpet mode allows any along offset within half the area length while bombs remain;
		// other modes allow a single drop inside the circular release radius.
		return SuperbVehicleGimmickPolicy.BombingMode.parse(p.mode()) == SuperbVehicleGimmickPolicy.BombingMode.CARPET
			? Math.abs(along) <= p.areaLength() * .5 && drops < p.maxBombsPerPass()
			: Math.hypot(along, cross) <= p.releaseRadius() && drops == 0;
	}

	public static double safeAltitude(SuperbVehicleGimmickPolicy.Bombing p, double radius) {
		// For radius 10 this gives max(24, 26) = 26, raised to the policy's minimum release
		// altitude if that is higher.
		return Math.max(p.minimumReleaseAltitude(), Math.max(24, radius + 16));
	}

	public static boolean coordinateReleaseWindow(SuperbVehicleGimmickPolicy.Bombing p, double along, double cross, int drops) {
		return coordinateReleaseWindow(p, p.areaLength(), along, cross, drops);
	}

	public static boolean coordinateReleaseWindow(SuperbVehicleGimmickPolicy.Bombing p, double authoredLength, double along, double cross, int drops) {
		if (!p.mode().equals("CARPET")) {
			return releaseWindow(p, along, cross, drops);
		}
		if (drops < 0 || drops >= p.maxBombsPerPass() || !Double.isFinite(along + cross + authoredLength) || authoredLength < 0) {
			return false;
		}
		// Bombs are spaced evenly across the length: for length 40 and 5 bombs the slots are -20,
		// -10, 0, 10, 20, so drop 2 expects 0.
		double expected = p.maxBombsPerPass() == 1 ? 0.0 : -authoredLength * 0.5 + authoredLength * drops / (p.maxBombsPerPass() - 1);
		// For that example the tolerance is min(releaseRadius, max(2, 10 * 0.3)), which is 3 when
		// the radius is at least 3.
		double tolerance = Math.min(p.releaseRadius(), p.maxBombsPerPass() == 1 ? p.releaseRadius() : Math.max(2.0, authoredLength
			/ (p.maxBombsPerPass() - 1) * .3));
		return Math.abs(along - expected) <= tolerance && Math.abs(cross) <= p.releaseRadius();
	}

	public static boolean diveAllowed(SuperbVehicleGimmickPolicy.Bombing p, double clearance, double predictedClearance, double verticalSpeed, double radius) {
		double safe = safeAltitude(p, radius);
		// The margin above safe altitude is at least 8 and grows while descending: a vertical
		// speed of -0.6 requires 15.
		return Double.isFinite(clearance + predictedClearance + verticalSpeed) && clearance > safe + Math.max(8, -verticalSpeed * 25) && predictedClearance > safe;
	}
}
