// Stand-in for the vehicle mod's EngineInfo: engine parameters; the subclass says which engine moves the vehicle.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

public class EngineInfo {
    /** Top speed in blocks per tick. */
    protected final double speed;

    public EngineInfo(double speed) {
        this.speed = speed;
    }

    public double getSpeed() {
        return speed;
    }

    public static class Wheel extends EngineInfo {
        public Wheel(double speed) {
            super(speed);
        }
    }

    public static class WheelChair extends Wheel {
        public WheelChair(double speed) {
            super(speed);
        }
    }

    public static class Track extends EngineInfo {
        public Track(double speed) {
            super(speed);
        }
    }

    public static class Ship extends EngineInfo {
        public Ship(double speed) {
            super(speed);
        }
    }

    public static class Helicopter extends EngineInfo {
        private final double yawSpeed;
        private final double pitchSpeed;

        public Helicopter(double speed, double yawSpeed, double pitchSpeed) {
            super(speed);
            this.yawSpeed = yawSpeed;
            this.pitchSpeed = pitchSpeed;
        }

        public double getYawSpeed() {
            return yawSpeed;
        }

        public double getPitchSpeed() {
            return pitchSpeed;
        }
    }

    public static class Aircraft extends EngineInfo {
        private final boolean hasGear;

        public Aircraft(double speed, boolean hasGear) {
            super(speed);
            this.hasGear = hasGear;
        }

        public boolean getHasGear() {
            return hasGear;
        }
    }

    /** A vertical take-off aircraft. */
    public static class Tom6 extends Aircraft {
        public Tom6(double speed) {
            super(speed, false);
        }
    }

    public static class AirShip extends EngineInfo {
        public AirShip(double speed) {
            super(speed);
        }
    }
}
