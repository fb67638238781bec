/*
 * Carries a vehicle's AI settings between client and server, and supplies the binary codecs that
 * both sides share. A client calls requestOpen, and the server loads the configuration through
 * VehicleProvider and answers with an OpenPacket or a chat message. After editing, the client
 * calls save, which tags a SavePacket with a fresh request id; the server saves, reloads and sends
 * back a SaveReplyPacket carrying that id. The server also pushes TurretStatePacket updates to
 * every player tracking a vehicle. Each write helper replaces null with defaults and caps list
 * sizes and string lengths, and its paired read helper must read the same fields in the same order
 * with the same caps.
 */
package net.lorvifen.warfare.vehicle.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.network.TaczNpcFirePacketRegistrar;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.api.combat.FactionOption;
import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.lorvifen.warfare.vehicle.VehicleProvider;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWaypoint;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.storage.VehicleGimmickCodec;
import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

/**
 * Typed payload boundary for vehicle-AI configuration packets.
 *
 * <p>Payload classes are records and their fields are immutable after construction.
 * The encode/decode helpers are field-order sensitive.</p>
 */
public final class SuperbVehicleAiPackets {
    /**
     * Set by register and shared by every sender and every reply sent from a handler;
     * sendTurretState returns silently while it is null, but the other senders expect register to
     * have run first.
     */
    private static SimpleChannel channel;
    /**
     * Static counter for the whole process, so save ids never repeat across vehicles;
     * incrementAndGet makes the first id 1, which meets the positive-id check in SavePacket and
     * SaveReplyPacket.
     */
    private static final AtomicLong SAVE_IDS = new AtomicLong();

    private SuperbVehicleAiPackets() {
    }

    /**
     * Binds each of the five packet types to its encode, decode and handle methods and to the side
     * it travels to: three go to the client and two to the server.
     */
    public static void register(
            TaczNpcFirePacketRegistrar registrar,
            SimpleChannel networkChannel
    ) {
        // Handlers read this static field when they reply, so it has to be assigned before any
        // request arrives that needs an answer.
        channel = networkChannel;
        registrar.register(RequestOpenPacket.class, RequestOpenPacket::encode, RequestOpenPacket::decode, RequestOpenPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(OpenPacket.class, OpenPacket::encode, OpenPacket::decode, OpenPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(SavePacket.class, SavePacket::encode, SavePacket::decode, SavePacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(SaveReplyPacket.class, SaveReplyPacket::encode, SaveReplyPacket::decode, SaveReplyPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(TurretStatePacket.class, TurretStatePacket::encode, TurretStatePacket::decode, TurretStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Sends only the entity id; the server's loadVehicleAi decides whether a snapshot comes back.
     */
    public static void requestOpen(int entityId) { channel.sendToServer(new RequestOpenPacket(entityId)); }

    /**
     * Returns the id placed in the packet so the caller can match it with the SaveReplyPacket
     * later passed to vehicleSaveResult; for example, the first save returns 1 and the next
     * returns 2.
     */
    public static long save(int entityId, SuperbVehicleAiPolicySnapshot policy, SuperbVehicleMovementSnapshot movement) {
        long requestId = SAVE_IDS.incrementAndGet();
        channel.sendToServer(new SavePacket(entityId, requestId, policy, movement));
        return requestId;
    }

    public static void sendTurretState(class_1297 vehicle, int targetEntityId, float turretYaw, float turretPitch,
                                       float gunYaw, float gunPitch, boolean active, long serverTick) {
        // A null vehicle or any non-finite angle drops the whole update, so NaN or infinite angles
        // are never sent; the target id and the tick are not checked.
        if (channel == null || vehicle == null || !Float.isFinite(turretYaw) || !Float.isFinite(turretPitch)
                || !Float.isFinite(gunYaw) || !Float.isFinite(gunPitch)) {
            return;
        }
        // Sent to the players tracking the vehicle, with the vehicle's id from method_5628 put
        // into the packet.
        channel.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> vehicle),
                new TurretStatePacket(vehicle.method_5628(), targetEntityId, turretYaw, turretPitch,
                        gunYaw, gunPitch, active, serverTick)
        );
    }

    /**
     * Client-to-server request that carries one int, written with method_53002 and read back with
     * readInt.
     */
    private record RequestOpenPacket(int entityId) {
        static void encode(RequestOpenPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
        }

        static RequestOpenPacket decode(class_9129 buffer) {
            return new RequestOpenPacket(buffer.readInt());
        }

        static void handle(RequestOpenPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The lookup and the reply run inside enqueueWork rather than directly in the receive
            // callback.
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // The load is called before the player is checked for null; if the sender is
                // missing, nothing is sent back, whatever the result.
                SuperbVehicleAiConfigSnapshot snapshot = VehicleProvider.config()
                        .loadVehicleAi(player, packet.entityId);
                // A non-null snapshot goes only to the requesting player; a null snapshot produces
                // the translated "unavailable" message instead of a packet.
                if (player != null && snapshot != null) {
                    channel.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new OpenPacket(packet.entityId, snapshot)
                    );
                } else if (player != null) {
                    player.method_7353(TaczNpcFireText.translatable(
                            "message.tacznpcfire.vehicle_ai.unavailable"
                    ), false);
                }
            });
            // Marks the packet handled at once, before the queued work has run.
            context.setPacketHandled(true);
        }
    }

    private record OpenPacket(int entityId, SuperbVehicleAiConfigSnapshot snapshot) {
        static void encode(OpenPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            // writeOpenSnapshot replaces a null snapshot with defaults, so the client always
            // decodes a complete snapshot.
            writeOpenSnapshot(buffer, packet.snapshot);
        }

        static OpenPacket decode(class_9129 buffer) {
            return new OpenPacket(buffer.readInt(), readOpenSnapshot(buffer));
        }

        static void handle(OpenPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Passes the decoded entity id and snapshot to the client bridge, which opens the
            // editor.
            context.enqueueWork(() -> VehicleNetworkClientBridge.openVehicleAi(packet.entityId, packet.snapshot));
            context.setPacketHandled(true);
        }
    }

    record SavePacket(
            int entityId,
            long requestId,
            SuperbVehicleAiPolicySnapshot policy,
            SuperbVehicleMovementSnapshot movement
    ) {
        /**
         * The check also runs when decode builds the record, so an id of zero or below read from
         * the wire throws during decoding.
         */
        SavePacket {
            if (requestId <= 0L) {
                throw new IllegalArgumentException("Invalid vehicle save ID");
            }
        }

        /**
         * Wire order is an int entity id, a long request id, then the policy and the movement;
         * decode reads them back in that order.
         */
        static void encode(SavePacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_52974(packet.requestId);
            writePolicy(buffer, packet.policy);
            writeMovement(buffer, packet.movement);
        }

        static SavePacket decode(class_9129 buffer) {
            return new SavePacket(
                    buffer.readInt(),
                    buffer.readLong(),
                    readPolicy(buffer),
                    readMovement(buffer)
            );
        }

        static void handle(SavePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // With no sender, nothing is saved and no reply is sent.
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                boolean saved = false;
                // A RuntimeException from the save is caught and logged, leaving saved false, so
                // the client still gets a reply and a failure message.
                try {
                    saved = VehicleProvider.config().saveVehicleAi(
                            player,
                            packet.entityId,
                            packet.policy,
                            packet.movement
                    );
                } catch (RuntimeException error) {
                    TaczNpcFireMod.warn("Vehicle configuration save failed: " + error);
                }
                // The reply carries whatever loadVehicleAi returns after a successful save, not
                // the values the client sent; after a failed save it carries null.
                SuperbVehicleAiConfigSnapshot reloaded = saved
                        ? VehicleProvider.config().loadVehicleAi(player, packet.entityId)
                        : null;
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new SaveReplyPacket(packet.entityId, packet.requestId, reloaded)
                );
                if (player != null) {
                    // The message depends only on the save result, even when the reload returned
                    // no snapshot.
                    player.method_7353(TaczNpcFireText.translatable(saved
                            ? "message.tacznpcfire.vehicle_ai.saved"
                            : "message.tacznpcfire.vehicle_ai.save_failed"), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client answer to one SavePacket, holding the same request id and an optional
     * reloaded snapshot.
     */
    record SaveReplyPacket(int entityId, long requestId, SuperbVehicleAiConfigSnapshot snapshot) {
        SaveReplyPacket {
            if (requestId <= 0L) {
                throw new IllegalArgumentException("Invalid vehicle save reply ID");
            }
        }

        static void encode(SaveReplyPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_52974(packet.requestId);
            // A boolean presence flag comes before the optional snapshot; a failed save therefore
            // encodes as an int, a long and false.
            buffer.method_52964(packet.snapshot != null);
            if (packet.snapshot != null) {
                writeOpenSnapshot(buffer, packet.snapshot);
            }
        }

        static SaveReplyPacket decode(class_9129 buffer) {
            int entityId = buffer.readInt();
            long requestId = buffer.readLong();
            // The flag is read first, and the snapshot is read only when it is true, which keeps
            // the reader in step with encode.
            SuperbVehicleAiConfigSnapshot snapshot = buffer.readBoolean()
                    ? readOpenSnapshot(buffer) : null;
            return new SaveReplyPacket(entityId, requestId, snapshot);
        }

        static void handle(SaveReplyPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Passes the snapshot on even when it is null, so the client bridge also learns of
            // failed saves.
            context.enqueueWork(() -> VehicleNetworkClientBridge.vehicleSaveResult(
                    packet.entityId,
                    packet.requestId,
                    packet.snapshot
            ));
            context.setPacketHandled(true);
        }
    }

    private record TurretStatePacket(
            int entityId,
            int targetEntityId,
            float turretYaw,
            float turretPitch,
            float gunYaw,
            float gunPitch,
            boolean active,
            long serverTick
    ) {
        /**
         * Wire order is two ints, four floats, a boolean and a long; decode repeats this sequence
         * exactly.
         */
        static void encode(TurretStatePacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_53002(packet.targetEntityId);
            buffer.method_52941(packet.turretYaw);
            buffer.method_52941(packet.turretPitch);
            buffer.method_52941(packet.gunYaw);
            buffer.method_52941(packet.gunPitch);
            buffer.method_52964(packet.active);
            buffer.method_52974(packet.serverTick);
        }

        static TurretStatePacket decode(class_9129 buffer) {
            return new TurretStatePacket(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readLong()
            );
        }

        static void handle(TurretStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Values reach the client bridge unchanged; the finiteness check happens only in
            // sendTurretState.
            context.enqueueWork(() -> VehicleNetworkClientBridge.vehicleTurretState(
                    packet.entityId,
                    packet.targetEntityId,
                    packet.turretYaw,
                    packet.turretPitch,
                    packet.gunYaw,
                    packet.gunPitch,
                    packet.active,
                    packet.serverTick
            ));
            context.setPacketHandled(true);
        }
    }

    private static void writeOpenSnapshot(class_9129 buffer, SuperbVehicleAiConfigSnapshot value) {
        // A null snapshot becomes defaults, and its four sections are written as policy, editor
        // context, runtime status, movement, the order readOpenSnapshot expects.
        SuperbVehicleAiConfigSnapshot safe = value == null
                ? SuperbVehicleAiConfigSnapshot.defaults() : value;
        writePolicy(buffer, safe.policy());
        writeEditorContext(buffer, safe.editorContext());
        writeRuntimeStatus(buffer, safe.runtimeStatus());
        writeMovement(buffer, safe.movement());
    }

    private static SuperbVehicleAiConfigSnapshot readOpenSnapshot(class_9129 buffer) {
        // Java evaluates constructor arguments left to right, so the four sections are read in the
        // order they were written.
        return new SuperbVehicleAiConfigSnapshot(
                readPolicy(buffer),
                readEditorContext(buffer),
                readRuntimeStatus(buffer),
                readMovement(buffer)
        );
    }

    static void writeMovement(class_9129 buffer, SuperbVehicleMovementSnapshot value) {
        // A null movement is written as SuperbVehicleMovementSnapshot.empty(); the combat mode is
        // capped at 32 chars and the home dimension at 128.
        SuperbVehicleMovementSnapshot safe = value == null
                ? SuperbVehicleMovementSnapshot.empty() : value;
        writeString(buffer, safe.combatMode(), 32);
        writeString(buffer, safe.homeDimension(), 128);
        buffer.method_52964(safe.homeDefined());
        buffer.method_52940(safe.homeX());
        buffer.method_52940(safe.homeY());
        buffer.method_52940(safe.homeZ());
        buffer.method_52940(safe.vehicleX());
        buffer.method_52940(safe.vehicleY());
        buffer.method_52940(safe.vehicleZ());
        buffer.method_52940(safe.vehicleYaw());
        buffer.method_52964(safe.applyVehicleYaw());
        buffer.method_52964(safe.useCurrentVehicleAsHome());
        // Only the first 64 waypoints are sent; a route of 70 points writes a count of 64 and
        // drops points 65 to 70. The cap must stay equal to the maximum in readMovement, or the
        // receiver throws.
        int pointCount = Math.min(
                64,
                safe.routePoints().size()
        );
        // The count is written with method_10804 and read back by readBoundedCount through
        // method_10816.
        buffer.method_10804(pointCount);
        for (int index = 0; index < pointCount; index++) {
            SuperbVehicleWaypoint point = safe.routePoints().get(index);
            buffer.method_52940(point.x());
            buffer.method_52940(point.y());
            buffer.method_52940(point.z());
        }
    }

    static SuperbVehicleMovementSnapshot readMovement(class_9129 buffer) {
        String combatMode = buffer.method_10800(32);
        String dimension = buffer.method_10800(128);
        boolean defined = buffer.readBoolean();
        double homeX = buffer.readDouble();
        double homeY = buffer.readDouble();
        double homeZ = buffer.readDouble();
        double vehicleX = buffer.readDouble();
        double vehicleY = buffer.readDouble();
        double vehicleZ = buffer.readDouble();
        double vehicleYaw = buffer.readDouble();
        boolean applyVehicleYaw = buffer.readBoolean();
        boolean useCurrentVehicle = buffer.readBoolean();
        // A negative count or one above 64 throws before any waypoint is read.
        int points = readBoundedCount(
                buffer,
                64,
                "vehicle route points"
        );
        List<SuperbVehicleWaypoint> route = new ArrayList<>(points);
        for (int index = 0; index < points; index++) {
            route.add(new SuperbVehicleWaypoint(
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble()
            ));
        }
        // The route is passed as the ArrayList built here, not wrapped in List.copyOf as the other
        // list readers do.
        return new SuperbVehicleMovementSnapshot(
                combatMode,
                dimension,
                defined,
                homeX,
                homeY,
                homeZ,
                vehicleX,
                vehicleY,
                vehicleZ,
                vehicleYaw,
                applyVehicleYaw,
                useCurrentVehicle,
                route
        );
    }

    static void writePolicy(class_9129 buffer, SuperbVehicleAiPolicySnapshot value) {
        // A null policy is written as defaults. Every field occupies a fixed slot that must match
        // the positional argument order in readPolicy, so adding a field means changing both in
        // the same position.
        SuperbVehicleAiPolicySnapshot safe = value == null
                ? SuperbVehicleAiPolicySnapshot.defaults() : value;
        buffer.method_52964(safe.enabled());
        writeString(buffer, safe.mode(), 32);
        writeString(buffer, safe.factionId(), 64);
        writeString(buffer, safe.doctrineId(), 64);
        buffer.method_52940(safe.guardRadius());
        buffer.method_52940(safe.acquisitionRange());
        buffer.method_52940(safe.engagementRange());
        buffer.method_52940(safe.movementSpeedPolicy());
        buffer.method_52964(safe.friendlyFireProtection());
        buffer.method_52964(safe.debug());
        writeStringList(buffer, safe.allowedWeapons(), 64, 128);
        buffer.method_52940(safe.awarenessFovDegrees());
        buffer.method_53002(safe.detectionDelayTicks());
        buffer.method_52964(safe.closeDetectionEnabled());
        buffer.method_52940(safe.closeDetectionDistance());
        buffer.method_52964(safe.damageAlertEnabled());
        buffer.method_52964(safe.factionDefenseEnabled());
        buffer.method_52940(safe.factionDefenseRadius());
        buffer.method_53002(safe.targetRetentionTicks());
        buffer.method_52964(safe.soundDetectionEnabled());
        buffer.method_52940(safe.soundGunshotRange());
        buffer.method_52940(safe.soundReloadRange());
        buffer.method_52940(safe.soundBlockBreakRange());
        buffer.method_52940(safe.soundBlockPlaceRange());
        buffer.method_53002(safe.wanderPauseMinTicks());
        buffer.method_53002(safe.wanderPauseMaxTicks());
        buffer.method_53002(safe.patrolWaitTicks());
        buffer.method_52940(safe.approachDistance());
        buffer.method_52940(safe.retreatDistance());
        buffer.method_52964(safe.weaponMinimumRangeRepositionEnabled());
        writeString(buffer, safe.weaponMinimumRangeReferenceKey(), 128);
        buffer.method_52964(safe.burstFireEnabled());
        buffer.method_53002(safe.burstFireMinShots());
        buffer.method_53002(safe.burstFireMaxShots());
        buffer.method_53002(safe.burstFirePauseTicks());
        writeString(buffer, safe.weaponUseMode(), 32);
        buffer.method_53002(safe.weaponsPerAttack());
        // The nested sections follow the scalars: target policy, weapon rules, priority policy,
        // ammo scope, global ammo policy, per-weapon ammo policies.
        writeTargetPolicy(buffer, safe.targetPolicy());
        writeWeaponRules(buffer, safe.weaponRules());
        writeTargetPriorityPolicy(buffer, safe.targetPriorityPolicy());
        writeString(buffer, safe.ammoPolicyScope(), 24);
        writeAmmoPolicy(buffer, safe.globalAmmoPolicy());
        writeWeaponAmmoPolicies(buffer, safe.weaponAmmoPolicies());
        // The gimmicks are sent as one string produced by VehicleGimmickCodec, up to 65536 chars,
        // and readPolicy decodes it as its last argument.
        writeString(buffer, VehicleGimmickCodec.encode(safe.gimmicks()), 65536);
    }

    static SuperbVehicleAiPolicySnapshot readPolicy(class_9129 buffer) {
        // The reads rely on left-to-right argument evaluation: first the enabled flag, then the
        // mode, faction and doctrine strings with caps of 32, 64 and 64, and so on in the order
        // writePolicy uses.
        return new SuperbVehicleAiPolicySnapshot(
                buffer.readBoolean(), buffer.method_10800(32), buffer.method_10800(64), buffer.method_10800(64),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readBoolean(), buffer.readBoolean(), readStringList(buffer, 64, 128),
                buffer.readDouble(), buffer.readInt(), buffer.readBoolean(), buffer.readDouble(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readDouble(), buffer.readInt(),
                buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readInt(), buffer.readInt(), buffer.readInt(),
                buffer.readDouble(), buffer.readDouble(),
                buffer.readBoolean(), buffer.method_10800(128),
                buffer.readBoolean(), buffer.readInt(), buffer.readInt(), buffer.readInt(),
                buffer.method_10800(32), buffer.readInt(), readTargetPolicy(buffer),
                readWeaponRules(buffer), readTargetPriorityPolicy(buffer),
                buffer.method_10800(24), readAmmoPolicy(buffer), readWeaponAmmoPolicies(buffer),
                VehicleGimmickCodec.decode(buffer.method_10800(65536))
        );
    }

    private static void writeTargetPriorityPolicy(
            class_9129 buffer,
            SuperbVehicleTargetPriorityPolicy value
    ) {
        // A null value becomes defaults; the mode is capped at 16 chars, followed by six ints.
        SuperbVehicleTargetPriorityPolicy safe = value == null
                ? SuperbVehicleTargetPriorityPolicy.defaults() : value;
        writeString(buffer, safe.mode(), 16);
        buffer.method_53002(safe.personnelPriority());
        buffer.method_53002(safe.groundVehiclePriority());
        buffer.method_53002(safe.airVehiclePriority());
        buffer.method_53002(safe.retaliationBonus());
        buffer.method_53002(safe.currentTargetBonus());
        buffer.method_53002(safe.switchThreshold());
    }

    private static SuperbVehicleTargetPriorityPolicy readTargetPriorityPolicy(class_9129 buffer) {
        return new SuperbVehicleTargetPriorityPolicy(
                buffer.method_10800(16), buffer.readInt(), buffer.readInt(), buffer.readInt(),
                buffer.readInt(), buffer.readInt(), buffer.readInt());
    }

    static void writeEditorContext(class_9129 buffer, SuperbVehicleAiEditorContext value) {
        // A null context is written as SuperbVehicleAiEditorContext.unavailable(); the gimmick
        // context is flattened into two doubles and two ints just before the final
        // bombingSupported flag.
        SuperbVehicleAiEditorContext safe = value == null
                ? SuperbVehicleAiEditorContext.unavailable() : value;
        writeFactionOptions(buffer, safe.factionOptions());
        writeWeaponOptions(buffer, safe.weaponOptions());
        // The entity options allow up to 1024 strings and the tag options up to 256, each string
        // at most 128 chars; readEditorContext uses the same caps.
        writeStringList(buffer, safe.conditionEntityOptions(), 1024, 128);
        writeStringList(buffer, safe.conditionTagOptions(), 256, 128);
        writeTargetEntityOptions(buffer, safe.targetEntityOptions());
        buffer.method_52964(safe.groundMovementSupported());
        buffer.method_52964(safe.vehicleTickVerified());
        buffer.method_52964(safe.groundEngineVerified());
        buffer.method_52964(safe.gimmickGroundSupported());
        buffer.method_52964(safe.nativeSmokeSupported());
        buffer.method_52964(safe.nativeSmokeReady());
        buffer.method_52964(safe.policyWritable());
        buffer.method_52964(safe.passengerDeploySupported());
        buffer.method_52940(safe.gimmickContext().health());
        buffer.method_52940(safe.gimmickContext().maxHealth());
        buffer.method_53002(safe.gimmickContext().smokeCharges());
        buffer.method_53002(safe.gimmickContext().smokeReloadTicks());
        buffer.method_52964(safe.bombingSupported());
    }

    static SuperbVehicleAiEditorContext readEditorContext(class_9129 buffer) {
        // The eight capability booleans are read in the same order writeEditorContext writes them,
        // and the gimmick context is rebuilt from its four values.
        return new SuperbVehicleAiEditorContext(
                readFactionOptions(buffer), readWeaponOptions(buffer),
                readStringList(buffer, 1024, 128), readStringList(buffer, 256, 128),
                readTargetEntityOptions(buffer),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                new SuperbVehicleGimmickContext(
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readInt(),
                        buffer.readInt()
                ),
                buffer.readBoolean()
        );
    }

    private static void writeTargetPolicy(class_9129 buffer, CombatTargetPolicy value) {
        // Entity ids allow up to 1024 strings of 128 chars, while the include and exclude tags
        // allow 256 strings of 64 chars.
        CombatTargetPolicy safe = value == null ? CombatTargetPolicy.defaults() : value;
        writeStringList(buffer, safe.entityIds(), 1024, 128);
        buffer.method_52964(safe.tagRulesEnabled());
        buffer.method_52964(safe.tagsAttackSameFaction());
        writeStringList(buffer, safe.includeTags(), 256, 64);
        writeStringList(buffer, safe.excludeTags(), 256, 64);
    }

    private static CombatTargetPolicy readTargetPolicy(class_9129 buffer) {
        return new CombatTargetPolicy(readStringList(buffer, 1024, 128), buffer.readBoolean(),
                buffer.readBoolean(), readStringList(buffer, 256, 64), readStringList(buffer, 256, 64));
    }

    private static void writeTargetEntityOptions(
            class_9129 buffer,
            List<TargetEntityOption> options
    ) {
        List<TargetEntityOption> safe = options == null ? List.of() : options;
        int count = Math.min(1024, safe.size());
        buffer.method_10804(count);
        for (int index = 0; index < count; index++) {
            TargetEntityOption option = safe.get(index);
            writeString(buffer, option.id(), 128);
            // The type is sent as its enum constant name and turned back by
            // TargetEntityOption.Type.parse, so renaming a constant changes the wire text.
            writeString(buffer, option.type().name(), 24);
        }
    }

    private static List<TargetEntityOption> readTargetEntityOptions(class_9129 buffer) {
        int count = readBoundedCount(buffer, 1024, "vehicle target entity options");
        List<TargetEntityOption> options = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            options.add(new TargetEntityOption(
                    buffer.method_10800(128),
                    TargetEntityOption.Type.parse(buffer.method_10800(24))
            ));
        }
        // List.copyOf returns an unmodifiable list, so the decoded options cannot be changed
        // afterwards.
        return List.copyOf(options);
    }

    private static void writeRuntimeStatus(class_9129 buffer, SuperbVehicleAiRuntimeStatus value) {
        SuperbVehicleAiRuntimeStatus safe = value == null
                ? SuperbVehicleAiRuntimeStatus.empty() : value;
        // A null status is written as SuperbVehicleAiRuntimeStatus.empty(): the patrol point
        // count, then a failure reason of up to 256 chars.
        buffer.method_53002(safe.patrolPointCount());
        writeString(buffer, safe.lastFailureReason(), 256);
    }

    private static SuperbVehicleAiRuntimeStatus readRuntimeStatus(class_9129 buffer) {
        return new SuperbVehicleAiRuntimeStatus(buffer.readInt(), buffer.method_10800(256));
    }

    private static void writeFactionOptions(
            class_9129 buffer,
            List<FactionOption> options
    ) {
        List<FactionOption> safe = options == null ? List.of() : options;
        // At most 128 factions are sent, each as an id, a name and an int colour;
        // readFactionOptions allows the same maximum.
        int count = Math.min(128, safe.size());
        buffer.method_10804(count);
        for (int index = 0; index < count; index++) {
            FactionOption option = safe.get(index);
            writeString(buffer, option.id(), 64);
            writeString(buffer, option.name(), 128);
            buffer.method_53002(option.color());
        }
    }

    private static List<FactionOption> readFactionOptions(
            class_9129 buffer
    ) {
        int count = readBoundedCount(buffer, 128, "vehicle faction options");
        List<FactionOption> options = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            options.add(new FactionOption(
                    buffer.method_10800(64),
                    buffer.method_10800(128),
                    buffer.readInt()
            ));
        }
        return List.copyOf(options);
    }

    private static void writeWeaponOptions(class_9129 buffer, List<SuperbVehicleWeaponOption> options) {
        List<SuperbVehicleWeaponOption> safe = options == null ? List.of() : options;
        // At most 64 options are sent; the role and the mount go as enum names of up to 32 chars
        // and are turned back by their parse methods.
        int count = Math.min(64, safe.size());
        buffer.method_10804(count);
        for (int index = 0; index < count; index++) {
            SuperbVehicleWeaponOption option = safe.get(index);
            writeString(buffer, option.key(), 128);
            writeString(buffer, option.label(), 256);
            writeString(buffer, option.translationKey(), 256);
            writeString(buffer, option.role().name(), 32);
            writeString(buffer, option.mount().name(), 32);
            buffer.method_53002(option.seatIndex());
            buffer.method_52940(option.minimumRange());
            buffer.method_52940(option.maximumRange());
            buffer.method_53002(option.nativeFireWaitTicks());
            buffer.method_52964(option.entityProjectile());
        }
    }

    private static List<SuperbVehicleWeaponOption> readWeaponOptions(class_9129 buffer) {
        int count = readBoundedCount(buffer, 64, "vehicle weapon options");
        List<SuperbVehicleWeaponOption> options = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            options.add(new SuperbVehicleWeaponOption(
                    buffer.method_10800(128),
                    buffer.method_10800(256),
                    buffer.method_10800(256),
                    SuperbVehicleWeaponOption.MountRole.parse(buffer.method_10800(32)),
                    SuperbVehicleWeaponMount.parse(buffer.method_10800(32)),
                    buffer.readInt(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readInt(),
                    buffer.readBoolean()
            ));
        }
        return List.copyOf(options);
    }

    private static void writeWeaponRules(class_9129 buffer, List<SuperbVehicleWeaponRule> rules) {
        List<SuperbVehicleWeaponRule> safe = rules == null ? List.of() : rules;
        // At most 64 rules are sent, each as a weapon key, a weight, an accuracy, a crew
        // requirement name, a pause flag and a wait in ticks.
        int count = Math.min(64, safe.size());
        buffer.method_10804(count);
        for (int index = 0; index < count; index++) {
            SuperbVehicleWeaponRule rule = safe.get(index);
            writeString(buffer, rule.weaponKey(), 128);
            buffer.method_53002(rule.preferenceWeight());
            buffer.method_52940(rule.accuracy());
            writeString(buffer, rule.crewRequirement().name(), 32);
            buffer.method_52964(rule.pauseMovementBeforeFire());
            buffer.method_53002(rule.fireWaitTicks());
        }
    }

    private static List<SuperbVehicleWeaponRule> readWeaponRules(class_9129 buffer) {
        int count = readBoundedCount(buffer, 64, "vehicle weapon rules");
        List<SuperbVehicleWeaponRule> rules = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            rules.add(new SuperbVehicleWeaponRule(
                    buffer.method_10800(128),
                    buffer.readInt(),
                    buffer.readDouble(),
                    SuperbVehicleWeaponCrewRequirement.parse(buffer.method_10800(32)),
                    buffer.readBoolean(),
                    buffer.readInt()
            ));
        }
        return List.copyOf(rules);
    }

    private static void writeAmmoPolicy(class_9129 buffer, SuperbVehicleAmmoPolicy value) {
        // A null policy becomes defaults; the same layout is used for the global policy and for
        // each per-weapon entry.
        SuperbVehicleAmmoPolicy safe = value == null
                ? SuperbVehicleAmmoPolicy.defaults() : value;
        writeString(buffer, safe.mode(), 24);
        buffer.method_53002(safe.magazineCapacity());
        buffer.method_53002(safe.reserveRounds());
        buffer.method_53002(safe.reloadTicks());
    }

    private static SuperbVehicleAmmoPolicy readAmmoPolicy(class_9129 buffer) {
        return new SuperbVehicleAmmoPolicy(
                buffer.method_10800(24),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    private static void writeWeaponAmmoPolicies(
            class_9129 buffer,
            List<SuperbVehicleWeaponAmmoPolicy> values
    ) {
        List<SuperbVehicleWeaponAmmoPolicy> safe = values == null ? List.of() : values;
        int count = Math.min(64, safe.size());
        buffer.method_10804(count);
        for (int index = 0; index < count; index++) {
            // Each entry is a weapon key followed by a nested ammo policy in the same layout as
            // the global one.
            SuperbVehicleWeaponAmmoPolicy value = safe.get(index);
            writeString(buffer, value.weaponKey(), 128);
            writeAmmoPolicy(buffer, value.policy());
        }
    }

    private static List<SuperbVehicleWeaponAmmoPolicy> readWeaponAmmoPolicies(
            class_9129 buffer
    ) {
        int count = readBoundedCount(buffer, 64, "vehicle weapon ammo policies");
        List<SuperbVehicleWeaponAmmoPolicy> policies = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            policies.add(new SuperbVehicleWeaponAmmoPolicy(
                    buffer.method_10800(128),
                    readAmmoPolicy(buffer)
            ));
        }
        return List.copyOf(policies);
    }

    private static void writeStringList(class_9129 buffer, List<String> values, int maxCount, int maxLength) {
        List<String> safe = values == null ? List.of() : values;
        // Too many entries are dropped from the end; 300 tags with a cap of 256 write a count of
        // 256.
        int count = Math.min(maxCount, safe.size());
        buffer.method_10804(count);
        for (int index = 0; index < count; index++) writeString(buffer, safe.get(index), maxLength);
    }

    private static List<String> readStringList(class_9129 buffer, int maxCount, int maxLength) {
        // All string lists share one error label, so a bounds failure does not name the field.
        int count = readBoundedCount(buffer, maxCount, "vehicle string list");
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(buffer.method_10800(maxLength));
        }
        return List.copyOf(values);
    }

    private static int readBoundedCount(class_9129 buffer, int maximum, String label) {
        int count = buffer.method_10816();
        // The count is checked before any list is allocated, so a bad count cannot size an
        // ArrayList beyond the cap.
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException(label + " count out of bounds: " + count);
        }
        return count;
    }

    private static void writeString(class_9129 buffer, String value, int maxLength) {
        // Null becomes an empty string, and longer values are cut to maxLength chars before
        // writing; a 40-char mode with a cap of 32 sends its first 32 chars, so writing does not
        // fail on an overlong value.
        String safe = value == null ? "" : value;
        if (safe.length() > maxLength) {
            safe = safe.substring(0, maxLength);
        }
        // The same maxLength is passed to the write as the reader passes to method_10800 for that
        // field.
        buffer.method_10788(safe, maxLength);
    }
}
