/*
 * Converts between the editor camera and world space and turns pointer gestures into edited
 * gimmick steps. View projects world points to viewport pixels and casts rays back from pixels,
 * both through one yaw/pitch basis and a focal length taken from the vertical field of view.
 * handles places a step's draggable points, drag rebuilds the step when one of them moves, and
 * corridor applies a two-point sweep by chaining drag calls or rebuilding a bombard footprint.
 * heading and offset share one convention, so heading(p, offset(p, h, d, 0)) gives back h, up to a
 * multiple of 360, for any d > 0.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

/** Pure camera math for the world gimmick editor; it uses no Minecraft objects. */
public final class GimmickWorldGeometry {
    /**
     * Draggable handle kinds; handles inserts TARGET first, which also decides ties when a handle
     * is picked.
     */
    public enum Handle {TARGET, START, LENGTH, WIDTH, ROTATE}
    public record Pixel(double x, double y) {}

    /**
     * Camera snapshot: eye position, yaw and pitch in degrees, vertical field of view in degrees,
     * and viewport size in pixels.
     */
    public record View(GimmickDocument.Point eye, double yaw, double pitch, double fov, int width, int height) {
        /**
         * Maps camera components (right, up, forward) to a world vector; at yaw 0 and pitch 0,
         * right is -x, up is +y and forward is +z, and positive pitch tilts forward toward -y. The
         * three axes are unit length and mutually perpendicular.
         */
        private GimmickDocument.Point basis(double right, double up, double forward) {
            double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
            return new GimmickDocument.Point(
                    -Math.cos(y) * right - Math.sin(y) * Math.sin(p) * up - Math.sin(y) * Math.cos(p) * forward,
                    Math.cos(p) * up - Math.sin(p) * forward,
                    -Math.sin(y) * right + Math.cos(y) * Math.sin(p) * up + Math.cos(y) * Math.cos(p) * forward);
        }

        public GimmickDocument.Point ray(double mouseX, double mouseY) {
            // Focal length in pixels from the vertical field of view: height 480 at fov 90 gives
            // 480 / (2 * tan 45°) = 240.
            double focal = height / (2 * Math.tan(Math.toRadians(fov) / 2));
            // Screen y grows downward, so it is flipped to get the up component; the cursor at the
            // viewport centre yields the pure forward vector.
            var d = basis((mouseX - width / 2.0) / focal, (height / 2.0 - mouseY) / focal, 1);
            double length = Math.sqrt(d.x() * d.x() + d.y() * d.y() + d.z() * d.z());
            // Returns a unit vector; because the basis is orthonormal, the length divided out is
            // sqrt(1 + right² + up²).
            return new GimmickDocument.Point(d.x() / length, d.y() / length, d.z() / length);
        }

        public Pixel project(GimmickDocument.Point p) {
            var d = sub(p, eye);
            var right = basis(1, 0, 0);
            var up = basis(0, 1, 0);
            var forward = basis(0, 0, 1);
            double depth = dot(d, forward);
            // Points less than 0.2 units in front of the eye, including anything behind it, get no
            // pixel, which keeps the divide below away from zero or negative depth.
            if (depth < 0.2) return null;
            double focal = height / (2 * Math.tan(Math.toRadians(fov) / 2));
            // Inverse of ray: with focal 240 in a 640×480 view, a point 10 units ahead and 5 to
            // the right lands at x = 320 + 5 * 240 / 10 = 440.
            return new Pixel(width / 2.0 + dot(d, right) * focal / depth,
                    height / 2.0 - dot(d, up) * focal / depth);
        }
    }

    public static GimmickDocument.Point sub(GimmickDocument.Point a, GimmickDocument.Point b) {
        return new GimmickDocument.Point(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
    }
    public static double dot(GimmickDocument.Point a, GimmickDocument.Point b) {
        return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }

    /**
     * Along follows (-sin h, 0, cos h) and across follows (cos h, 0, sin h) for heading h in
     * degrees, so at heading 0 along is +z and across is +x; the result is always lifted 0.08 in
     * y.
     */
    public static GimmickDocument.Point offset(GimmickDocument.Point p, double heading, double along, double across) {
        double a = Math.toRadians(heading);
        return new GimmickDocument.Point(p.x() - Math.sin(a) * along + Math.cos(a) * across, p.y() + .08,
                p.z() + Math.cos(a) * along + Math.sin(a) * across);
    }

    /**
     * Every step gets TARGET; moves and supports add START, fire adds ROTATE 24 units ahead along
     * its heading, and bombards add ROTATE behind their position, LENGTH unless the shape is
     * point, and WIDTH only for area.
     */
    public static Map<Handle, GimmickDocument.Point> handles(GimmickDocument.Step s) {
        var result = new LinkedHashMap<Handle, GimmickDocument.Point>();
        result.put(Handle.TARGET, s.target());
        if (s.isNpc()) result.put(Handle.START, s.npc().start());
        else if (s.isSupport()) result.put(Handle.START, s.support().start());
        else if (s.isFire())
            result.put(Handle.ROTATE, offset(s.target(), s.fire().heading(), 24, 0));
        else {
            var b = s.bombard();
            if (!b.shape().equals("point")) {
                // LENGTH sits at the footprint's front edge but never closer than 4 units: length
                // 40 puts it 20 ahead, length 2 puts it 4 ahead.
                result.put(Handle.LENGTH, offset(b.position(), b.heading(), Math.max(4, b.length() / 2), 0));
                if (b.shape().equals("area")) result.put(Handle.WIDTH, offset(b.position(), b.heading(), 0, b.width() / 2));
            }
            // ROTATE stays at least 16 units back and 8 past the rear edge: length 40 puts it 28
            // behind the position.
            result.put(Handle.ROTATE, offset(b.position(), b.heading(), -Math.max(16, b.length() / 2 + 8), 0));
        }
        return result;
    }

    /**
     * Returns a rebuilt step with the dragged handle moved to at; a handle that does not apply to
     * the step's kind leaves every value unchanged.
     */
    public static GimmickDocument.Step drag(GimmickDocument.Step s, Handle handle, GimmickDocument.Point at) {
        if (s.isNpc()) {
            var n = s.npc();
            return new GimmickDocument.Step(s.id(), s.atTick(), new GimmickDocument.NpcMove(n.source(), n.cloneId(),
                    n.count(), handle == Handle.START ? at : n.start(),
                    handle == Handle.TARGET ? at : n.destination(), n.radius(), n.spacing(), n.speed(), n.faction()),
                    s.lifetimeTicks());
        }
        if (s.isSupport()) {
            var v = s.support();
            return new GimmickDocument.Step(s.id(), s.atTick(), new GimmickDocument.VehicleSupport(v.vehicle(),
                    v.count(), handle == Handle.START ? at : v.start(),
                    handle == Handle.TARGET ? at : v.destination(), v.spacing(), v.faction(), v.guardRadius(),
                    v.disabledWeapons()), s.lifetimeTicks());
        }
        if (s.isFire()) {
            var f = s.fire();
            // Fire ROTATE sets the heading from the fire position toward the cursor.
            return new GimmickDocument.Step(s.id(), s.atTick(), new GimmickDocument.FireSupport(f.vehicle(),
                    f.weapon(), f.airborne(), handle == Handle.TARGET ? at : f.position(),
                    handle == Handle.ROTATE ? heading(f.position(), at) : f.heading(),
                    f.distance(), f.altitude(), f.sweepLength(), f.fireTicks(), f.rounds()), s.lifetimeTicks());
        }
        var b = s.bombard();
        // Length and width come from the cursor's offset from the bombard position, projected on
        // the heading's along and across axes and doubled because the handle marks a half-extent.
        var delta = sub(at, b.position());
        double a = Math.toRadians(b.heading());
        // Example: heading 0 and position at the origin, dragging LENGTH to x 5, z 30 gives along
        // 30 and length 60; length is clamped to 1..4096 and width to 8..128.
        double length = handle == Handle.LENGTH
                ? Math.min(4096, Math.max(1, Math.abs(-Math.sin(a) * delta.x() + Math.cos(a) * delta.z()) * 2))
                : b.length();
        double width = handle == Handle.WIDTH
                ? Math.min(128, Math.max(8, Math.abs(Math.cos(a) * delta.x() + Math.sin(a) * delta.z()) * 2))
                : b.width();
        // ROTATE aims from the handle toward the position because that handle sits behind the
        // footprint, so the nose points away from the cursor.
        return s.withBombard(new GimmickDocument.Bombard(b.aircraft(), b.payload(), b.shape(),
                handle == Handle.TARGET ? at : b.position(),
                handle == Handle.ROTATE ? heading(at, b.position()) : b.heading(), length, width,
                b.attack(), b.altitude(), b.interval(), b.damageMultiplier(), b.explosionDamage(), b.directDamage(), b.bombCount()));
    }

    /** Applies a sweep from one point to another: start and target for moves, target and facing for fire, footprint for bombards. */
    public static GimmickDocument.Step corridor(GimmickDocument.Step s,
                                                GimmickDocument.Point from, GimmickDocument.Point to) {
        if (s.isNpc() || s.isSupport()) return drag(drag(s, Handle.START, from), Handle.TARGET, to);
        // Fire first moves TARGET to from, then ROTATE turns the heading toward to from the step's
        // fire position.
        if (s.isFire()) return drag(drag(s, Handle.TARGET, from), Handle.ROTATE, to);
        var b = s.bombard();
        // A point bombard has no extent, so only its target moves, to the end of the sweep.
        if (b.shape().equals("point")) return drag(s, Handle.TARGET, to);
        // Other shapes centre on the sweep's midpoint and take its horizontal span as length,
        // keeping width: from (0, 64, 0) to (0, 64, 100) gives centre z 50, heading 0 and length
        // 100.
        var center = new GimmickDocument.Point((from.x() + to.x()) / 2, (from.y() + to.y()) / 2,
                (from.z() + to.z()) / 2);
        return s.withBombard(new GimmickDocument.Bombard(b.aircraft(), b.payload(), b.shape(), center,
                heading(from, to), Math.min(4096, Math.max(1, Math.hypot(to.x() - from.x(), to.z() - from.z()))),
                b.width(), b.attack(), b.altitude(), b.interval(), b.damageMultiplier(), b.explosionDamage(), b.directDamage(), b.bombCount()));
    }

    /**
     * Horizontal heading in degrees, in (-180, 180]: from the origin to (0, y, 10) it is 0 and to
     * (-10, y, 0) it is 90.
     */
    public static double heading(GimmickDocument.Point from, GimmickDocument.Point to) {
        return Math.toDegrees(Math.atan2(from.x() - to.x(), to.z() - from.z()));
    }

    /** Converts a mouse drag in pixels into a world-space camera offset at the given depth. */
    public static GimmickDocument.Point pan(View view, double mouseX, double mouseY, double targetDepth) {
        double depth = Math.max(4, Math.min(512, targetDepth));
        // World units per pixel at the clamped depth: fov 90, height 480 and depth 48 give 2 * 48
        // * 1 / 480 = 0.2.
        double units = 2 * depth * Math.tan(Math.toRadians(view.fov()) / 2) / view.height();
        // Horizontal pixels are negated before mapping to right while vertical pixels map straight
        // to up, because screen y already runs opposite to up.
        return view.basis(-mouseX * units, mouseY * units, 0);
    }

    /** Forward distance from the camera to the target, clamped to 4..512, or 48 without a target. */
    public static double depth(View view, GimmickDocument.Point target) {
        if (target == null) return 48;
        return Math.max(4, Math.min(512,
                dot(sub(target, view.eye()), view.basis(0, 0, 1))));
    }

    /** Parses seconds into whole ticks up to one hour, tolerating only floating-point noise. */
    public static int ticks(String seconds) {
        // Double.parseDouble throws NumberFormatException, itself an IllegalArgumentException, on
        // text that is not a number.
        double ticks = Double.parseDouble(seconds) * 20.0;
        // Rejects NaN, infinity, negatives, anything past 72000 ticks, and values more than 1e-6
        // from a whole tick: "1.5" passes as 30, "0.01" fails at 0.2 ticks.
        if (!Double.isFinite(ticks) || Math.abs(ticks - Math.rint(ticks)) > 1e-6 ||
                ticks < 0 || ticks > 3600 * 20.0) throw new IllegalArgumentException("0..3600 s, in 0.05 s steps");
        return (int) Math.rint(ticks);
    }

    private GimmickWorldGeometry() {}
}
