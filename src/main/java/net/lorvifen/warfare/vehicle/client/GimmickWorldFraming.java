/*
 * Builds an axis-aligned box around the document origin and every step's key points, widened by a
 * radius for each step. The box becomes a bounding sphere, and pose places a camera at a fixed
 * 40-degree pitch and 70-degree field of view so the sphere fills the viewport.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

/** “Show all” extent and fixed-angle pose for a gimmick document. */
public final class GimmickWorldFraming {
	public record Bounds(GimmickDocument.Point center, double radius) {}

	public static Bounds bounds(GimmickDocument document) {
		double minX = document.origin().x(), maxX = minX;
		double minY = document.origin().y(), maxY = minY;
		double minZ = document.origin().z(), maxZ = minZ;
		for (GimmickDocument.Step step : document.steps()) {
			// Each step adds its target, plus a start point for npc and support steps.
			List<GimmickDocument.Point> points = new ArrayList<>();
			points.add(step.target());
			double radius = 4.0;
			if (step.isNpc()) {
				points.add(step.npc().start());
				radius = Math.max(radius, step.npc().radius());
			} else if (step.isSupport()) {
				points.add(step.support().start());
				// The support spread is spacing times (count minus 1), so three units 5 apart give
				// 10.
				radius = Math.max(radius, step.support().spacing() * Math.max(0, step.support().count() - 1));
			} else if (!step.isFire()) {
				GimmickDocument.Bombard bombard = step.bombard();
				if (!bombard.shape().equals("point"))
					radius = Math.hypot(bombard.length() / 2.0, bombard.width() / 2.0);
			}
			for (GimmickDocument.Point point : points) {
				minX = Math.min(minX, point.x() - radius);
				maxX = Math.max(maxX, point.x() + radius);
				// Height is not padded by the radius: each point spans from its y to 4 above it.
				minY = Math.min(minY, point.y());
				maxY = Math.max(maxY, point.y() + 4.0);
				minZ = Math.min(minZ, point.z() - radius);
				maxZ = Math.max(maxZ, point.z() + radius);
			}
		}
		GimmickDocument.Point center = new GimmickDocument.Point((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
		// The radius is half the box diagonal, floored at 8.
		return new Bounds(center, Math.max(8.0, Math.sqrt(Math.pow(maxX - minX, 2) + Math.pow(maxY - minY, 2) + Math.pow(maxZ - minZ, 2)) / 2.0));
	}

	public static GimmickCameraEntry.Pose pose(GimmickDocument document,
			GimmickEditorLayout.Rect viewport, int width, int height, float yaw) {
		// Passes an unbounded maximum, so only the fitted distance and its floor of 32 apply.
		return pose(document, viewport, width, height, yaw, Double.POSITIVE_INFINITY);
	}

	public static GimmickCameraEntry.Pose pose(GimmickDocument document,
			GimmickEditorLayout.Rect viewport, int width, int height, float yaw, double maximumDistance) {
		Bounds bounds = bounds(document);
		// focal is the pixel focal length for a 70-degree vertical view at this height; half is
		// half the viewport's smaller side less 18, floored at 16.
		double focal = height / (2.0 * Math.tan(Math.toRadians(70.0) / 2.0));
		double half = Math.max(16.0, Math.min(viewport.width(), viewport.height()) / 2.0 - 18.0);
		// Distance is radius times (1 + focal/half), at least 32, capped at maximumDistance
		// (itself raised to 24 if lower); radius 20, focal 100 and half 50 give 60.
		double distance = Math.min(Math.max(24.0, maximumDistance), Math.max(32.0, bounds.radius() * (1.0 + focal / half)));
		GimmickWorldGeometry.View view = new GimmickWorldGeometry.View(new GimmickDocument.Point(0, 0, 0), yaw, 40.0, 70.0, width, height);
		// The ray through the viewport centre, from a view at the origin, puts the sphere centre
		// in the middle of the viewport even when the viewport is off-centre on screen.
		GimmickDocument.Point ray = view.ray(viewport.x() + viewport.width() / 2.0, viewport.y() + viewport.height() / 2.0);
		return new GimmickCameraEntry.Pose(new GimmickDocument.Point(
			bounds.center().x() - ray.x() * distance,
			bounds.center().y() - ray.y() * distance,
			bounds.center().z() - ray.z() * distance), yaw, 40.0f);
	}

	private GimmickWorldFraming() {}
}
