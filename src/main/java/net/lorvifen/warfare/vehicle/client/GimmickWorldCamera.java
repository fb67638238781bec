/*
 * Drives a free-flying editor camera. attach saves the active view entity, the perspective and the
 * player's input object, then creates a separate entity posed above the player and makes it the
 * view. It also swaps in an input whose movement values come only from the keys that playerKey
 * records. look, pan, zoom, frame and focus edit the stored eye position and angles, and each ends
 * with sync, which copies them onto the entity. tick moves the camera by the player's own
 * displacement times the selected speed, and close restores what attach replaced.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.mixin.client.GimmickCameraFov;
import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.minecraft.class_744;
import net.minecraft.class_746;

/** First-person gimmick camera. Minecraft's camera and input state are restored independently. */
final class GimmickWorldCamera {
	/**
	 * View entity that was active before attach; close restores it only if the loaded world is
	 * still the camera's world.
	 */
	private class_1297 previous;
	/**
	 * previousInput is the player's input before attach; editorInput replaces it and is compared
	 * by identity in close, so an input installed later by other code is left in place.
	 */
	private class_744 previousInput;
	private class_744 editorInput;
	private class_1531 camera;
	private class_5498 perspective;
	/**
	 * Eye position of the camera; sync lowers the entity by its eye height so that its eye lands
	 * here.
	 */
	private double x;
	private double y;
	private double z;
	/**
	 * Player position at the last tick, used to turn player movement into camera movement.
	 */
	private double playerX;
	private double playerY;
	private double playerZ;
	private float yaw;
	private float pitch;
	/**
	 * Zoom depth used when the cursor ray hits no block; reset to 48 on each attach and kept
	 * within 4..4096 by zoom.
	 */
	private double zoomDepth = 48.0;
	private static final double[] SPEEDS = {0.25, 0.5, 1.0, 2.0, 4.0, 8.0};
	private int speedIndex = 2;
	private boolean rise;
	private boolean descend;

	void changeSpeed(boolean faster) {
		// Clamped rather than wrapped, so repeated presses stop at 0.25× or 8×.
		speedIndex = Math.max(0, Math.min(SPEEDS.length - 1, speedIndex + (faster ? 1 : -1)));
	}

	String speedLabel() {
		// Whole multipliers print without a fraction: 2.0 gives "2×", while 0.25 gives "0.25×".
		return String.format(Locale.ROOT, "%s\u00d7", SPEEDS[speedIndex] == Math.rint(SPEEDS[speedIndex])
				? Integer.toString((int) SPEEDS[speedIndex]) : Double.toString(SPEEDS[speedIndex]));
	}

	/**
	 * Movement bindings currently held; the editor input reads this set on each update, and stop
	 * clears it.
	 */
	private final Set<class_304> movement = new HashSet<>();

	boolean available() {
		// True only while the camera exists, the loaded world is the camera's world and the camera
		// is still the view entity; otherwise every editing method returns without effect.
		return camera != null && class_310.method_1551().field_1687 == camera.method_37908() && class_310.method_1551().method_1560() == camera;
	}

	void attach() {
		class_310 mc = class_310.method_1551();
		if (available() || mc.field_1687 == null || mc.field_1724 == null)
			return;

		// Clears any camera left over from an earlier attach that is no longer available,
		// restoring its saved input and perspective before new ones are captured.
		close();
		zoomDepth = 48.0;
		previous = mc.method_1560();
		perspective = mc.field_1690.method_31044();
		class_4184 view = mc.field_1773.method_19418();
		class_746 player = mc.field_1724;
		// The starting pose comes from GimmickCameraEntry.above, aimed at a point one block above
		// the player's feet and using the current view's yaw.
		GimmickCameraEntry.Pose entry = GimmickCameraEntry.above(new GimmickDocument.Point(player.method_23317(), player.method_23318() + 1.0, player.method_23321()), view.method_19330());
		x = entry.eye().x();
		y = entry.eye().y();
		z = entry.eye().z();
		yaw = entry.yaw();
		pitch = entry.pitch();
		playerX = player.method_23317();
		playerY = player.method_23318();
		playerZ = player.method_23321();
		previousInput = player.field_3913;
		// The replacement input ignores the real keyboard: the four bindings set four flags, and
		// each axis is the difference of one pair (+1, -1, or 0 when both are held), scaled by
		// factor when slow is true.
		editorInput = new class_744() {
			@Override
			public void method_3129(boolean slow, float factor) {
				class_315 options = class_310.method_1551().field_1690;
				field_3910 = movement.contains(options.field_1894);
				field_3909 = movement.contains(options.field_1881);
				field_3908 = movement.contains(options.field_1913);
				field_3906 = movement.contains(options.field_1849);
				field_3905 = (field_3910 ? 1 : 0) - (field_3909 ? 1 : 0);
				field_3907 = (field_3908 ? 1 : 0) - (field_3906 ? 1 : 0);
				if (slow) {
					field_3905 *= factor;
					field_3907 *= factor;
				}
			}
		};
		// Held keys still move the player through this object, and tick turns that player motion
		// into camera motion.
		player.field_3913 = editorInput;
		camera = new class_1531(mc.field_1687, x, y, z);
		// The entity is posed before it becomes the view, so its first rendered frame already uses
		// the stored pose.
		sync();
		mc.field_1690.method_31043(class_5498.field_26664);
		mc.method_1504(camera);
	}

	void close() {
		class_310 mc = class_310.method_1551();
		// stop runs first, so the editor input's flags are zeroed before it is detached.
		stop();
		if (mc.field_1724 != null && mc.field_1724.field_3913 == editorInput)
			mc.field_1724.field_3913 = previousInput;
		editorInput = null;
		previousInput = null;
		if (camera != null && mc.method_1560() == camera)
			mc.method_1504(mc.field_1687 == camera.method_37908() ? previous : mc.field_1724);
		if (perspective != null)
			mc.field_1690.method_31043(perspective);
		camera = null;
		previous = null;
		perspective = null;
	}

	private void sync() {
		// Stored y is the eye height, so the entity's feet are placed eye-height lower.
		camera.method_5641(x, y - camera.method_5751(), z, yaw, pitch);
		// Copies the new position into the second set of position fields and the angles into every
		// angle field, so no value from before a jump is left on the entity.
		camera.field_6014 = camera.method_23317();
		camera.field_6036 = camera.method_23318();
		camera.field_5969 = camera.method_23321();
		camera.field_5982 = yaw;
		camera.field_6004 = pitch;
		camera.field_6259 = camera.field_6241 = camera.field_6220 = camera.field_6283 = yaw;
	}

	void look(double dx, double dy) {
		if (!available()) return;
		// Each input unit turns the view 0.22 degrees; pitch is clamped to ±89 so the view never
		// flips, while yaw is left unbounded.
		yaw += (float) (dx * .22);
		pitch = (float) Math.max(-89, Math.min(89, pitch + dy * .22));
		sync();
	}

	void pan(double dx, double dy, double depth, GimmickWorldGeometry.View lens) {
		if (!available() || lens == null) return;
		// Builds the view from this camera's stored pose and takes only the field of view and size
		// from lens.
		GimmickWorldGeometry.View own = new GimmickWorldGeometry.View(new GimmickDocument.Point(x, y, z), yaw, pitch, lens.fov(), lens.width(), lens.height());
		// Adds the world offset that matches the screen drag at the given depth, so the camera
		// moves rather than the scene.
		GimmickDocument.Point delta = GimmickWorldGeometry.pan(own, dx, dy, depth);
		x += delta.x();
		y += delta.y();
		z += delta.z();
		sync();
	}

	void zoom(double wheel, GimmickWorldGeometry.View lens, double mx, double my) {
		if (!available() || lens == null || !Double.isFinite(wheel) || wheel == 0.0) return;
		GimmickWorldGeometry.View own = new GimmickWorldGeometry.View(new GimmickDocument.Point(x, y, z), yaw, pitch, lens.fov(), lens.width(), lens.height());
		// The screen-centre ray serves as the forward direction for the move.
		GimmickDocument.Point direction = own.ray(lens.width() / 2.0, lens.height() / 2.0);
		GimmickDocument.Point hit = pick(own, mx, my);
		// Depth is the distance along the forward direction to the block under the cursor, at
		// least 4, or zoomDepth when nothing is hit.
		double depth = hit == null ? zoomDepth : Math.max(4.0, GimmickWorldGeometry.dot(GimmickWorldGeometry.sub(hit, own.eye()), direction));
		depth = Math.max(4.0, Math.min(4096.0, depth));
		// Each wheel unit divides depth by 1.35, with the wheel clamped to ±4: depth 48 with wheel
		// 1 gives about 35.56, a move of 12.44 forward, and wheel -1 gives 64.8, a move of 16.8
		// back.
		double next = depth * Math.pow(1.35, -Math.max(-4.0, Math.min(4.0, wheel)));
		double distance = depth - next;
		zoomDepth = Math.max(4.0, Math.min(4096.0, next));
		// The move follows the centre ray, not the cursor ray; the cursor only sets how far to go.
		x += direction.x() * distance;
		y += direction.y() * distance;
		z += direction.z() * distance;
		sync();
	}

	void frame(GimmickDocument doc, GimmickEditorLayout.Rect viewport, int width, int height) {
		if (!available()) return;
		// Keeps the current yaw and caps the distance at 12 times the value from method_38521.
		GimmickCameraEntry.Pose pose = GimmickWorldFraming.pose(doc,
				viewport, width, height, yaw, class_310.method_1551().field_1690.method_38521() * 12.0);
		x = pose.eye().x();
		y = pose.eye().y();
		z = pose.eye().z();
		yaw = pose.yaw();
		pitch = pose.pitch();
		sync();
	}

	void focus(GimmickDocument.Point p) {
		if (!available()) return;
		// Places the camera 48 blocks from p along the current yaw and 40 blocks above it, pitched
		// 40 degrees down; yaw 0 puts it at z minus 48.
		double angle = Math.toRadians(yaw), distance = 48;
		x = p.x() + Math.sin(angle) * distance;
		y = p.y() + 40;
		z = p.z() - Math.cos(angle) * distance;
		pitch = 40;
		sync();
	}

	/**
	 * Returns true when the key matches any of the six bindings, so the caller can consume it; the
	 * first two set rise and descend, and the other four update the movement set.
	 */
	boolean playerKey(int key, int scan, boolean pressed) {
		class_315 options = class_310.method_1551().field_1690;
		if (options.field_1903.method_1417(key, scan)) {
			rise = pressed;
			return true;
		}
		if (options.field_1832.method_1417(key, scan)) {
			descend = pressed;
			return true;
		}
		boolean matched = false;
		// All four bindings are checked with no early exit, so a key bound to several directions
		// updates each of them.
		for (class_304 binding : new class_304[] {options.field_1894, options.field_1913, options.field_1881, options.field_1849})
			if (binding.method_1417(key, scan)) {
				if (pressed)
					movement.add(binding);
				else
					movement.remove(binding);
				matched = true;
			}
		return matched;
	}

	void stop() {
		rise = descend = false;
		movement.clear();
		// Runs the editor input once on the now-empty set, so its flags and axes drop to zero at
		// once.
		if (editorInput != null)
			editorInput.method_3129(false, 1);
	}

	void tick(boolean navigating) {
		class_310 mc = class_310.method_1551();
		class_746 player = mc.field_1724;
		if (!available() || player == null) {
			stop();
			return;
		}
		// Player displacement since the last tick, times the speed, moves the camera: a 0.2-block
		// step at 4× moves it 0.8.
		x += (player.method_23317() - playerX) * SPEEDS[speedIndex];
		y += (player.method_23318() - playerY) * SPEEDS[speedIndex];
		z += (player.method_23321() - playerZ) * SPEEDS[speedIndex];
		playerX = player.method_23317();
		playerY = player.method_23318();
		playerZ = player.method_23321();
		sync();
		// Rise and descend apply only while navigating and method_1569 returns true; otherwise all
		// held state is dropped.
		if (!navigating || !mc.method_1569()) {
			stop();
			return;
		}
		// Each tick adds 0.6 times the speed per held direction; holding both cancels out.
		y += ((rise ? 1 : 0) - (descend ? 1 : 0)) * .6 * SPEEDS[speedIndex];
		sync();
		// While any movement key is held, the camera's yaw is passed to the player.
		if (!movement.isEmpty()) player.method_36456(yaw);
	}

	GimmickWorldGeometry.View view(int width, int height, float partial) {
		class_310 mc = class_310.method_1551();
		class_4184 cameraInfo = mc.field_1773.method_19418();
		class_243 pos = cameraInfo.method_19326();
		double fov = 70;
		// The renderer's field of view, read through GimmickCameraFov, replaces the 70 default and
		// is clamped to 1..179 degrees.
		fov = ((GimmickCameraFov) mc.field_1773).dwe$getFov(cameraInfo, partial, true);
		return new GimmickWorldGeometry.View(point(pos), cameraInfo.method_19330(), cameraInfo.method_19329(), Math.max(1, Math.min(179, fov)), width, height);
	}

	private static GimmickDocument.Point point(class_243 position) {
		return new GimmickDocument.Point(DwEntityRuntimeAccess.x(position), DwEntityRuntimeAccess.y(position), DwEntityRuntimeAccess.z(position));
	}

	GimmickDocument.Point pick(GimmickWorldGeometry.View view, double mx, double my) {
		if (!available()) return null;
		GimmickDocument.Point eye = view.eye(), d = view.ray(mx, my);
		class_310 mc = class_310.method_1551();
		class_243 from = new class_243(eye.x(), eye.y(), eye.z());
		// Casts 512 blocks along the ray through the cursor and excludes the camera entity itself.
		class_243 to = new class_243(eye.x() + d.x() * 512, eye.y() + d.y() * 512, eye.z() + d.z() * 512);
		class_3965 hit = mc.field_1687.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, camera));
		// Only a block hit whose position passes method_22340 counts; anything else returns null,
		// which zoom treats as a miss.
		if (hit.method_17783() != class_239.class_240.field_1332 || !mc.field_1687.method_22340(hit.method_17777())) return null;
		class_243 hitPos = hit.method_17784();
		return point(hitPos);
	}
}
