/*
 * Lets a player capture a SuperbWarfare vehicle into a CustomNPCs filled soul stone and release it
 * again. register adds two highest-priority interaction listeners: an empty stone used on a
 * vehicle leads to capture, and a marked filled stone used on a block leads to release. Both
 * listeners cancel the event on client and server but do work only on the server. Capture
 * serializes and sanitizes the vehicle, stores it with a name, marker and format version, hands
 * over the stone and removes the vehicle. Release loads the payload once to measure it, searches
 * for free space, writes deployment data, then reloads and spawns it.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.event.EventPriority;
import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2784;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import noppes.npcs.CustomNpcsPermissions;
import noppes.npcs.controllers.ServerCloneController;
import noppes.npcs.shared.common.CommonUtil;

public final class SuperbVehicleSoulstoneService {
    private static final class_2960 EMPTY_SOULSTONE =
        class_2960.method_60655("customnpcs", "npcsoulstoneempty");
    private static final class_2960 FILLED_SOULSTONE =
        class_2960.method_60655("customnpcs", "npcsoulstonefilled");
    private static final String ENTITY_KEY = "Entity";
    private static final String NAME_KEY = "Name";
    private static final String DISPLAY_NAME_KEY = "DisplayName";
    /**
     * The marker and version together mark stones made here; isMarkedFilledStone accepts only
     * version exactly 1, so a stone of another version is not handled by these listeners.
     */
    private static final String MARKER_KEY = "lorvifen_warfare:superb_vehicle_soulstone";
    private static final String VERSION_KEY = "lorvifen_warfare:superb_vehicle_soulstone_version";
    private static final int FORMAT_VERSION = 1;
    private static final int COMPOUND_TAG = 10;

    /**
     * Each reflective method is looked up under two candidate names and is null when neither is
     * found; callers then treat the check as failed (noCollision false, withinWorldBorder false,
     * coordinate NaN, relative null).
     */
    private static final Method NO_COLLISION = findMethod(class_3218.class, 2, "m_45756_", "noCollision");
    private static final Method WORLD_BORDER_CONTAINS = findTypedMethod(
        class_2784.class,
        new Class<?>[]{class_238.class},
        "m_61935_", "isWithinBounds"
    );
    private static final Method BLOCK_POS_RELATIVE =
        findTypedMethod(class_2338.class, new Class<?>[]{class_2350.class}, "m_121945_", "relative");
    private static final Method BLOCK_POS_X = findMethod(class_2338.class, 0, "m_123341_", "getX");
    private static final Method BLOCK_POS_Y = findMethod(class_2338.class, 0, "m_123342_", "getY");
    private static final Method BLOCK_POS_Z = findMethod(class_2338.class, 0, "m_123343_", "getZ");
    private static final Method VEC3_X = findMethod(class_243.class, 0, "m_7096_", "x");
    private static final Method VEC3_Y = findMethod(class_243.class, 0, "m_7098_", "y");
    private static final Method VEC3_Z = findMethod(class_243.class, 0, "m_7094_", "z");

    /**
     * Read and set only inside synchronized register, so the listeners are added at most once.
     */
    private static boolean registered;

    private SuperbVehicleSoulstoneService() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        WarfarePlatform.EVENT_BUS.addListener(EventPriority.HIGHEST, SuperbVehicleSoulstoneService::onEntityInteract);
        WarfarePlatform.EVENT_BUS.addListener(EventPriority.HIGHEST, SuperbVehicleSoulstoneService::onRightClickBlock);
        TaczNpcFireMod.log("SuperbWarfare vehicle soul-stone compatibility active.");
    }

    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Any other target or item leaves the event untouched for other listeners.
        if (!(event.getTarget() instanceof VehicleEntity vehicle)
            || !isItem(event.getItemStack(), EMPTY_SOULSTONE)) {
            return;
        }
        boolean clientSide = event.getLevel().field_9236;
        // The client and the server each get their own result value, and both cancel so the
        // interaction goes no further.
        event.setCancellationResult(clientSide ? class_1269.field_5812 : class_1269.field_21466);
        event.setCanceled(true);
        if (clientSide) {
            return;
        }
        // For a non-server-player entity the event stays canceled but nothing is captured.
        if (!(event.getEntity() instanceof class_3222 player)) {
            return;
        }
        if (!canCapture(player)) {
            message(player, "message.tacznpcfire.vehicle_soulstone.permission");
            return;
        }
        // A vehicle with any passengers is refused.
        if (!vehicle.method_5685().isEmpty()) {
            message(player, "message.tacznpcfire.vehicle_soulstone.passengers");
            return;
        }
        capture(player, vehicle, event.getItemStack());
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        class_1799 stack = event.getItemStack();
        if (!isMarkedFilledStone(stack)) {
            return;
        }
        boolean clientSide = event.getLevel().field_9236;
        event.setCancellationResult(clientSide ? class_1269.field_5812 : class_1269.field_21466);
        event.setCanceled(true);
        if (clientSide) {
            return;
        }
        if (!(event.getEntity() instanceof class_3222 player)
            || !(event.getLevel() instanceof class_3218 level)) {
            return;
        }
        release(player, level, event.getPos(), event.getFace(), stack);
    }

    private static void capture(class_3222 player, VehicleEntity vehicle, class_1799 emptyStone) {
        // Vehicles owned by any of the three support runtimes only get a message and are never
        // stored.
        if (AirSupportRuntime.owns(vehicle)
            || VehicleSupportRuntime.owns(vehicle)
            || FireSupportRuntime.owns(vehicle)) {
            player.method_43496(TaczNpcFireText.translatable("dwe.gimmick.temporary_capture"));
            return;
        }
        if (!vehicle.method_5805()) {
            message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
            return;
        }
        // The filled stone item is looked up in the item registry; if it is missing, capture stops
        // before the vehicle is serialized.
        class_1792 filledItem = class_7923.field_41178.method_10223(FILLED_SOULSTONE);
        if (filledItem == null) {
            message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
            return;
        }
        class_2487 entityTag = new class_2487();
        try {
            // The AI state is fetched and saved back onto the vehicle before serialization below,
            // so whatever save writes is part of the captured tag.
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
            SuperbVehicleAiStorage.save(vehicle, state);
            // When serialization reports false, the vehicle and the empty stone are left as they
            // were.
            if (!vehicle.method_5786(entityTag)) {
                message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
                return;
            }
            // CustomNPCs tag cleaning runs first, then this mod's own sanitizing of runtime and AI
            // keys.
            ServerCloneController.Instance.cleanTags(entityTag);
            SuperbVehicleSoulstoneNbt.sanitizeCapturedEntity(entityTag);
            class_1799 filledStone = new class_1799(filledItem);
            class_2487 itemTag = new class_2487();
            itemTag.method_10566(ENTITY_KEY, entityTag);
            // When the type check fails, the fixed name superbwarfare:vehicle is stored instead of
            // a registry id.
            String typeName = vehicle.method_5864().method_5893()
                ? class_7923.field_41177.method_10221(vehicle.method_5864()).toString() : null;
            itemTag.method_10582(NAME_KEY, typeName == null ? "superbwarfare:vehicle" : typeName);
            String displayName = vehicle.method_5476().getString();
            itemTag.method_10582(DISPLAY_NAME_KEY, displayName);
            itemTag.method_10556(MARKER_KEY, true);
            itemTag.method_10569(VERSION_KEY, FORMAT_VERSION);
            SuperbVehicleSoulstoneData.write(filledStone, itemTag);
            // The vehicle is removed only after the filled stone was delivered; if delivery fails,
            // the vehicle stays and the empty stone is not consumed.
            if (!giveOrDrop(player, filledStone)) {
                message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
                return;
            }
            // Players allowed to use the configurator keep their empty stone.
            if (!TaczNpcFireMod.canUseConfigurator(player)) {
                emptyStone.method_7971(1);
            }
            vehicle.method_31472();
            player.method_7353(
                TaczNpcFireText.greenTranslatable("message.tacznpcfire.vehicle_soulstone.captured", displayName),
                false
            );
        } catch (Throwable throwable) {
            TaczNpcFireMod.warn("vehicle soul-stone capture failed: "
                + throwable.getClass().getName() + ": " + throwable.getMessage());
            message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
        }
    }

    private static void release(
        class_3222 player,
        class_3218 level,
        class_2338 clickedPos,
        class_2350 face,
        class_1799 filledStone
    ) {
        class_2487 itemTag = SuperbVehicleSoulstoneData.read(filledStone);
        // A stone without data or without an Entity compound fails before any entity is created.
        if (itemTag == null || !itemTag.method_10573(ENTITY_KEY, COMPOUND_TAG)) {
            message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
            return;
        }
        class_2487 payload = itemTag.method_10562(ENTITY_KEY).method_10553();
        // The payload is sanitized again on release, so runtime keys are dropped even if the
        // stored tag still holds them.
        SuperbVehicleSoulstoneNbt.sanitizeCapturedEntity(payload);
        class_1297 restored = null;
        try {
            // A first load is only used to measure the vehicle and find free space for it.
            restored = class_1299.method_17842(payload, level, entity -> entity);
            if (!(restored instanceof VehicleEntity vehicle)) {
                discard(restored);
                message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
                return;
            }
            // The block next to the clicked face is preferred; with no face, the clicked block
            // itself is used.
            class_2338 preferred = face == null ? clickedPos : relative(clickedPos, face);
            if (preferred == null) {
                discard(vehicle);
                message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
                return;
            }
            // The search uses the player's yaw, and the spawn below uses the same yaw.
            class_243 position = findSafePosition(level, vehicle, preferred, player.method_36454());
            if (position == null) {
                discard(vehicle);
                message(player, "message.tacznpcfire.vehicle_soulstone.no_space");
                return;
            }
            String dimension = level.method_27983().method_29177().toString();
            double positionX = coordinate(VEC3_X, position);
            double positionY = coordinate(VEC3_Y, position);
            double positionZ = coordinate(VEC3_Z, position);
            SuperbVehicleSoulstoneNbt.prepareDeployment(
                payload,
                player.method_5667().toString(),
                dimension,
                positionX,
                positionY,
                positionZ
            );
            class_2487 preparedPayload = payload;
            // The measuring entity was never added to the level; it is discarded before the
            // prepared payload is loaded.
            discard(vehicle);
            // Reload so the vehicle starts with the deployment data written above.
            restored = class_1299.method_17842(preparedPayload, level, entity -> entity);
            if (!(restored instanceof VehicleEntity preparedVehicle)) {
                discard(restored);
                message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
                return;
            }
            // The spawned vehicle gets a random UUID, and its position, yaw and zero motion are
            // set after loading.
            preparedVehicle.method_5826(UUID.randomUUID());
            preparedVehicle.method_5808(positionX, positionY, positionZ, player.method_36454(), 0.0f);
            preparedVehicle.method_18799(new class_243(0.0, 0.0, 0.0));
            // If the level refuses the entity, it is discarded and the filled stone is kept.
            if (!level.method_8649(preparedVehicle)) {
                discard(preparedVehicle);
                message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
                return;
            }
            if (!TaczNpcFireMod.canUseConfigurator(player)) {
                // Only players who cannot use the configurator lose the filled stone.
                filledStone.method_7971(1);
            }
            player.method_7353(TaczNpcFireText.greenTranslatable(
                "message.tacznpcfire.vehicle_soulstone.released",
                preparedVehicle.method_5476().getString()
            ), false);
        } catch (Throwable throwable) {
            // restored holds whichever entity was loaded last and is discarded on any throwable;
            // discard accepts null.
            discard(restored);
            TaczNpcFireMod.warn("vehicle soul-stone release failed: "
                + throwable.getClass().getName() + ": " + throwable.getMessage());
            message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
        }
    }

    /**
     * Returns the first candidate spot where the vehicle's bounding box passes the block check,
     * lies inside the world border and collides with nothing, or null when every candidate fails.
     */
    private static class_243 findSafePosition(
        class_3218 level,
        VehicleEntity vehicle,
        class_2338 preferred,
        float yaw
    ) {
        if (level == null || vehicle == null || preferred == null) {
            return null;
        }
        // Candidates are centred on the block: preferred (10, 64, -3) gives a base of (10.5, 64,
        // -2.5).
        double baseX = coordinate(BLOCK_POS_X, preferred) + 0.5;
        double baseY = coordinate(BLOCK_POS_Y, preferred);
        double baseZ = coordinate(BLOCK_POS_Z, preferred) + 0.5;
        if (!Double.isFinite(baseX) || !Double.isFinite(baseY) || !Double.isFinite(baseZ)) {
            return null;
        }
        // The spacing is the vehicle width plus one, at least 2: width 3 gives 4.0, and width 0.5
        // gives 2.0.
        double spacing = Math.max(2.0, vehicle.method_17681() + 1.0);
        // Thirteen offsets: the centre, four axis steps, four diagonals, then four axis steps at
        // twice the spacing.
        double[][] horizontalOffsets = {
            {0.0, 0.0},
            {spacing, 0.0},
            {-spacing, 0.0},
            {0.0, spacing},
            {0.0, -spacing},
            {spacing, spacing},
            {spacing, -spacing},
            {-spacing, spacing},
            {-spacing, -spacing},
            {spacing * 2.0, 0.0},
            {-spacing * 2.0, 0.0},
            {0.0, spacing * 2.0},
            {0.0, -spacing * 2.0}
        };
        // Each height (0, +1, +2, +3, then -1) tries all thirteen horizontal offsets before the
        // next height, so at most 65 candidates are tested.
        double[] verticalOffsets = {0.0, 1.0, 2.0, 3.0, -1.0};
        for (double vertical : verticalOffsets) {
            for (double[] horizontal : horizontalOffsets) {
                double x = baseX + horizontal[0];
                double y = baseY + vertical;
                double z = baseZ + horizontal[1];
                // The vehicle is moved to each candidate so that its bounding box is taken at that
                // spot; it is left at the last position tried.
                vehicle.method_5808(x, y, z, yaw, 0.0f);
                class_2338 block = new class_2338(
                    (int) Math.floor(x),
                    (int) Math.floor(y),
                    (int) Math.floor(z)
                );
                class_238 box = vehicle.method_5829();
                if (level.method_8477(block)
                    && withinWorldBorder(level.method_8621(), box)
                    && noCollision(level, vehicle, box)) {
                    return new class_243(x, y, z);
                }
            }
        }
        return null;
    }

    private static class_2338 relative(class_2338 position, class_2350 direction) {
        if (BLOCK_POS_RELATIVE == null) {
            return null;
        }
        try {
            Object result = BLOCK_POS_RELATIVE.invoke(position, direction);
            return result instanceof class_2338 blockPos ? blockPos : null;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return null;
        }
    }

    /**
     * Returns NaN for a missing accessor, a null value, a non-number result or a failed call;
     * findSafePosition rejects a base that is not finite.
     */
    private static double coordinate(Method accessor, Object value) {
        if (accessor == null || value == null) {
            return Double.NaN;
        }
        try {
            Object result = accessor.invoke(value);
            return result instanceof Number number ? number.doubleValue() : Double.NaN;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return Double.NaN;
        }
    }

    private static boolean noCollision(class_3218 level, class_1297 entity, class_238 box) {
        // A missing method or a failed call counts as a collision, so the candidate is rejected.
        if (NO_COLLISION == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(NO_COLLISION.invoke(level, entity, box));
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }

    private static boolean withinWorldBorder(class_2784 border, class_238 box) {
        if (WORLD_BORDER_CONTAINS == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(WORLD_BORDER_CONTAINS.invoke(border, box));
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }

    /**
     * Capture needs operator status or the soulstone-all permission; any throwable from these
     * checks denies it.
     */
    private static boolean canCapture(class_3222 player) {
        try {
            return CommonUtil.isOp(player)
                || CustomNpcsPermissions.hasPermission(player, CustomNpcsPermissions.SOULSTONE_ALL);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean giveOrDrop(class_3222 player, class_1799 stack) {
        // Insertion can use up the stack even when it reports false, so an emptied stack counts as
        // delivered; otherwise the stack is dropped, and success depends on the drop returning an
        // entity.
        if (player.method_31548().method_7394(stack)) {
            return true;
        }
        if (stack.method_7960()) {
            return true;
        }
        class_1542 dropped = player.method_7328(stack, false);
        return dropped != null;
    }

    private static boolean isMarkedFilledStone(class_1799 stack) {
        // Checks the item id, then requires the marker to be true, the version to be exactly
        // FORMAT_VERSION and an Entity compound.
        if (!isItem(stack, FILLED_SOULSTONE)) {
            return false;
        }
        class_2487 tag = SuperbVehicleSoulstoneData.read(stack);
        return tag != null
            && tag.method_10577(MARKER_KEY)
            && tag.method_10550(VERSION_KEY) == FORMAT_VERSION
            && tag.method_10573(ENTITY_KEY, COMPOUND_TAG);
    }

    private static boolean isItem(class_1799 stack, class_2960 expected) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        // Items are compared by their registry id.
        class_2960 actual = class_7923.field_41178.method_10221(stack.method_7909());
        return expected.equals(actual);
    }

    private static void message(class_3222 player, String key) {
        player.method_7353(TaczNpcFireText.translatable(key), false);
    }

    private static void discard(class_1297 entity) {
        if (entity != null) {
            try {
                // Failures while removing an entity are ignored so cleanup never interrupts the
                // failure path.
                entity.method_31472();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Names are tried in order against the public methods, inherited ones included; only the
     * parameter count is compared, so among same-named overloads of that count the first one
     * getMethods returns is used.
     */
    private static Method findMethod(Class<?> owner, int parameterCount, String... names) {
        for (String name : names) {
            for (Method method : owner.getMethods()) {
                if (WarfareReflection.name(method).equals(name)
                    && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findTypedMethod(Class<?> owner, Class<?>[] parameterTypes, String... names) {
        for (String name : names) {
            try {
                // Needs exact parameter types; NoSuchMethodException moves on to the next name,
                // and null means neither name matched.
                Method method = WarfareReflection.getMethod(owner, name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
