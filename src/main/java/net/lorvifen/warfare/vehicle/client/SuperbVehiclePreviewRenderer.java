/*
 * Draws the live vehicle entity into the crew seat map and, where possible, replaces snapshot seat
 * coordinates with positions computed from the entity at runtime. render looks the entity up by
 * id, limits drawing to the projection's viewport scaled by uiScale, and poses the model to match
 * SuperbVehicleCrewUiLayout.Projection so seat markers line up with it. resolveSeatPoints calls
 * vehicle methods found by reflection and rotates each seat offset into the vehicle's frame.
 * Reflection lookups happen once and are cached in static fields; on failure the code falls back
 * to snapshot data or skips the optional step, and each kind of failure logs a single warning.
 */
package net.lorvifen.warfare.vehicle.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_898;

import org.joml.Matrix4d;
import org.joml.Quaternionf;
import org.joml.Vector4d;

final class SuperbVehiclePreviewRenderer {
    private static final int FULL_BRIGHT = 15_728_880;

    /**
     * Lazily filled reflection cache: each *Resolved flag makes its lookup run at most once, and a
     * null handle afterwards means that step is skipped.
     */
    private static boolean renderFailureWarned;
    private static boolean guiTimestampResolved;
    private static Method guiTimestampMethod;
    private static boolean lightingResolved;
    private static Method inventoryLightingMethod;
    private static Method itemLightingMethod;
    private static boolean seatTransformResolved;
    private static Method vehicleSeatMethod;
    private static Method seatPositionMethod;
    private static Field seatTransformField;
    private static Method vehicleTransformMethod;
    private static Method transformPositionMethod;
    private static boolean seatTransformFailureWarned;

    private SuperbVehiclePreviewRenderer() {}

    /**
     * Returns false without drawing when field_1687 is null, the id finds no entity, method_5805
     * is false, or any drawing step throws.
     */
    static boolean render(class_332 graphics, int entityId,
            SuperbVehicleCrewUiLayout.Projection projection, float partialTick, double uiScale) {
        final class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null) return false;
        final class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity == null || !entity.method_5805()) return false;

        final SuperbVehicleCrewUiLayout.Bounds bounds = projection.viewport();
        // Left and top round down, right and bottom round up, so at uiScale 1.5 a viewport
        // spanning x 38 to 514 becomes 57 to 771.
        final int left = (int) Math.floor(bounds.x() * uiScale);
        final int top = (int) Math.floor(bounds.y() * uiScale);
        final int right = (int) Math.ceil(bounds.right() * uiScale);
        final int bottom = (int) Math.ceil(bounds.bottom() * uiScale);
        final class_4587 pose = graphics.method_51448();
        final class_898 dispatcher = minecraft.method_1561();
        boolean rendered = false;
        // These flags record which paired calls actually ran, so the finally block undoes only
        // those even when an earlier call throws.
        boolean poseActive = false;
        boolean scissorActive = false;
        try {
            markSuperbWarfareGuiRender();
            setupLighting(true);
            graphics.method_44379(left, top, right, bottom);
            scissorActive = true;
            pose.method_22903();
            poseActive = true;
            // Translating to the projection's screen position of local (0,0,0) at depth 120 puts
            // the entity origin where the seat markers expect it.
            pose.method_22904(projection.renderOriginX(), projection.renderOriginY(), 120D);
            final float scale = (float) projection.pixelsPerBlock();
            // Combined with the rotation below, which acts on points first, a local point (x,y,z)
            // ends up at (s·x, −s·z, s·y) from the origin, matching Projection.screenX/screenY,
            // which put +z upward and ignore y.
            pose.method_22905(scale, -scale, -scale);
            pose.method_22907(new Quaternionf().rotationX((float) Math.PI * -0.5F));
            // method_3948 is set false only for this draw; the finally block sets it back to true
            // whatever happens.
            dispatcher.method_3948(false);
            dispatcher.method_3954(entity, 0D, 0D, 0D, 0F, partialTick,
                    pose, graphics.method_51450(), FULL_BRIGHT);
            graphics.method_51452();
            rendered = true;
        } catch (LinkageError | RuntimeException exception) {
            warnRenderFailureOnce(exception);
        } finally {
            dispatcher.method_3948(true);
            if (poseActive) pose.method_22909();
            if (scissorActive) graphics.method_44380();
            // Lighting is switched to the item variant after every draw attempt, whether it
            // succeeded or not.
            setupLighting(false);
        }
        return rendered;
    }

    /**
     * Returns the snapshot points unchanged when there is no world or live entity, or when the
     * reflected methods are unavailable. Otherwise each seat is handled on its own: a null seat
     * object, an exception or a non-finite result keeps that seat's snapshot point and the loop
     * moves on.
     */
    static List<SuperbVehicleCrewUiLayout.SeatPoint> resolveSeatPoints(int entityId,
            SuperbVehicleCrewSnapshot snapshot) {
        final List<SuperbVehicleCrewUiLayout.SeatPoint> fallback = SuperbVehicleCrewUiLayout.snapshotSeatPoints(snapshot);
        final class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null) return fallback;
        final class_1297 entity = minecraft.field_1687.method_8469(entityId);
        if (entity == null || !entity.method_5805() || !resolveSeatTransformMethods(entity))
            return fallback;

        final List<SuperbVehicleCrewUiLayout.SeatPoint> points = new ArrayList<>();
        final double yaw = Math.toRadians(entity.method_36454());
        final double cos = Math.cos(yaw);
        final double sin = Math.sin(yaw);
        for (SuperbVehicleSeatSnapshot seat : snapshot.seats()) {
            SuperbVehicleCrewUiLayout.SeatPoint point = new SuperbVehicleCrewUiLayout.SeatPoint(
                    seat.seatIndex(), seat.localX(), seat.localY(), seat.localZ());
            try {
                final Object seatInfo = vehicleSeatMethod.invoke(entity, seat.seatIndex());
                if (seatInfo == null) {
                    points.add(point);
                    continue;
                }
                final class_243 localPosition = (class_243) seatPositionMethod.invoke(seatInfo);
                final String transformName = (String) seatTransformField.get(seatInfo);
                final Matrix4d transform = (Matrix4d) vehicleTransformMethod.invoke(
                        entity, transformName == null ? "" : transformName);
                final Vector4d world = (Vector4d) transformPositionMethod.invoke(entity, transform,
                        DwEntityRuntimeAccess.x(localPosition), DwEntityRuntimeAccess.y(localPosition),
                        DwEntityRuntimeAccess.z(localPosition));
                // Offsets from the entity position are rotated by the method_36454 angle; at 90
                // degrees (cos 0, sin 1) a world offset of +1 on X becomes local x 0, z −1. The y
                // offset is taken unrotated.
                final double deltaX = world.x - entity.method_23317();
                final double deltaZ = world.z - entity.method_23321();
                final double x = deltaX * cos + deltaZ * sin;
                final double z = deltaZ * cos - deltaX * sin;
                final double y = world.y - entity.method_23318();
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z))
                    point = new SuperbVehicleCrewUiLayout.SeatPoint(seat.seatIndex(), x, y, z);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                warnSeatTransformFailureOnce(exception);
            }
            points.add(point);
        }
        return List.copyOf(points);
    }

    /**
     * Lookups run against the class of the first entity passed in and are reused for every later
     * entity; the seat info type comes from getSeat's declared return type. vehicleSeatMethod
     * doubles as the success flag, so any failure nulls it even if other handles were set, and
     * later calls return false without retrying.
     */
    private static boolean resolveSeatTransformMethods(class_1297 entity) {
        if (seatTransformResolved) return vehicleSeatMethod != null;
        seatTransformResolved = true;
        try {
            vehicleSeatMethod = WarfareReflection.getMethod(
                    entity.getClass(), "getSeat", int.class);
            final Class<?> seatInfoType = vehicleSeatMethod.getReturnType();
            seatPositionMethod = WarfareReflection.getMethod(seatInfoType, "getPosition");
            seatTransformField = WarfareReflection.getField(seatInfoType, "transform");
            vehicleTransformMethod = WarfareReflection.getMethod(
                    entity.getClass(), "getTransformFromString", String.class);
            transformPositionMethod = WarfareReflection.getMethod(
                    entity.getClass(), "transformPosition", Matrix4d.class,
                    double.class, double.class, double.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            vehicleSeatMethod = null;
            warnSeatTransformFailureOnce(exception);
            return false;
        }
    }

    /**
     * Looks the method up by class name once; after an invocation failure the handle is dropped
     * and never called again.
     */
    private static void markSuperbWarfareGuiRender() {
        if (!guiTimestampResolved) {
            guiTimestampResolved = true;
            try {
                final Class<?> renderHelper = WarfareReflection.forName(
                        "com.atsuishio.superbwarfare.client.RenderHelper");
                guiTimestampMethod = WarfareReflection.getDeclaredMethod(
                        renderHelper, "markGuiRenderTimestamp");
                guiTimestampMethod.setAccessible(true);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                guiTimestampMethod = null;
            }
        }
        if (guiTimestampMethod != null) {
            try {
                // Called with a null receiver, so the method must be static.
                guiTimestampMethod.invoke(null);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                guiTimestampMethod = null;
            }
        }
    }

    /**
     * true selects the inventory lighting method, false the 3D-item one; a failing method is
     * nulled so only that variant stops being called.
     */
    private static void setupLighting(boolean inventory) {
        resolveLighting();
        final Method method = inventory ? inventoryLightingMethod : itemLightingMethod;
        if (method == null) return;
        try {
            method.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            if (inventory) inventoryLightingMethod = null;
            else itemLightingMethod = null;
        }
    }

    /**
     * If the class or either method lookup fails, both handles are cleared and both lighting calls
     * are skipped from then on.
     */
    private static void resolveLighting() {
        if (lightingResolved) return;
        lightingResolved = true;
        try {
            final Class<?> lighting = WarfareReflection.forName(
                    "com.mojang.blaze3d.platform.Lighting");
            inventoryLightingMethod = findMethod(
                    lighting, "setupForEntityInInventory", "m_166384_");
            itemLightingMethod = findMethod(lighting, "setupFor3DItems", "m_84931_");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            inventoryLightingMethod = null;
            itemLightingMethod = null;
        }
    }

    /**
     * Tries the first name, then the second; a NoSuchMethodException from the second lookup
     * propagates to resolveLighting.
     */
    private static Method findMethod(Class<?> type, String mappedName, String runtimeName)
            throws NoSuchMethodException {
        try {
            return WarfareReflection.getDeclaredMethod(type, mappedName);
        } catch (NoSuchMethodException ignored) {
            return WarfareReflection.getDeclaredMethod(type, runtimeName);
        }
    }

    /**
     * Logs only the exception's simple class name, and only for the first failure.
     */
    private static void warnRenderFailureOnce(Throwable throwable) {
        if (renderFailureWarned) return;
        renderFailureWarned = true;
        TaczNpcFireMod.warn("Vehicle seat-map preview disabled after render failure: "
                + throwable.getClass().getSimpleName());
    }

    /**
     * Shared by lookup failures and per-seat failures, so only the first of either kind is
     * reported.
     */
    private static void warnSeatTransformFailureOnce(Throwable throwable) {
        if (seatTransformFailureWarned) return;
        seatTransformFailureWarned = true;
        TaczNpcFireMod.warn("Vehicle seat-map fell back to static seat coordinates: "
                + throwable.getClass().getSimpleName());
    }
}
