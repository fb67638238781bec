/*
 * Carries vehicle crew management between client and server. The client-side calls
 * requestSnapshot, assign and dismount send small request packets. Their server handlers call
 * SuperbVehicleCrewService and answer the sender with a SnapshotPacket, which holds a success
 * flag, a message key and the full crew snapshot; on the client that packet is passed to
 * VehicleNetworkClientBridge. Assign and dismount share a per-player rate limit kept in
 * LAST_OPERATION, while snapshot requests are never limited. register must run before any send
 * method, because it stores the shared channel.
 */
package net.lorvifen.warfare.vehicle.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.network.TaczNpcFirePacketRegistrar;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleNpcSourceOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleCrewService;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class SuperbVehicleCrewPackets {
   /**
    * The caps below are used on both sides of the wire: writeSnapshot truncates lists and strings
    * to them, and readSnapshot rejects larger counts, so the writer and reader must use the same
    * values.
    */
   private static final int MAX_SEATS = 64;
   private static final int MAX_SOURCES = 553;
   private static final int MAX_WEAPONS = 32;
   private static final int MAX_NAME_CHARS = 128;
   private static final int MAX_REFERENCE_CHARS = 140;
   private static final int MAX_TYPE_CHARS = 160;
   private static final int MAX_MESSAGE_CHARS = 180;
   /**
    * Two rate-limited operations from one player less than this many milliseconds apart cause the
    * later one to be refused.
    */
   private static final long MIN_OPERATION_INTERVAL_MS = 250L;
   /**
    * Maps each player's UUID to the time of their latest assign or dismount attempt; it is
    * concurrent because handlers for different players may touch it at the same time.
    */
   private static final Map<UUID, Long> LAST_OPERATION = new ConcurrentHashMap<>();
   /**
    * Stays null until register runs, so calling requestSnapshot, assign, dismount or sendSnapshot
    * earlier throws a NullPointerException.
    */
   private static SimpleChannel channel;

   private SuperbVehicleCrewPackets() {
   }

   /**
    * Registers three client-to-server request types and one server-to-client reply type, each with
    * its encode, decode and handle methods, and keeps the channel for later sends.
    */
   public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
      channel = networkChannel;
      registrar.register(
         SuperbVehicleCrewPackets.RequestSnapshotPacket.class,
         SuperbVehicleCrewPackets.RequestSnapshotPacket::encode,
         SuperbVehicleCrewPackets.RequestSnapshotPacket::decode,
         SuperbVehicleCrewPackets.RequestSnapshotPacket::handle,
         NetworkDirection.PLAY_TO_SERVER
      );
      registrar.register(
         SuperbVehicleCrewPackets.AssignPacket.class,
         SuperbVehicleCrewPackets.AssignPacket::encode,
         SuperbVehicleCrewPackets.AssignPacket::decode,
         SuperbVehicleCrewPackets.AssignPacket::handle,
         NetworkDirection.PLAY_TO_SERVER
      );
      registrar.register(
         SuperbVehicleCrewPackets.DismountPacket.class,
         SuperbVehicleCrewPackets.DismountPacket::encode,
         SuperbVehicleCrewPackets.DismountPacket::decode,
         SuperbVehicleCrewPackets.DismountPacket::handle,
         NetworkDirection.PLAY_TO_SERVER
      );
      registrar.register(
         SuperbVehicleCrewPackets.SnapshotPacket.class,
         SuperbVehicleCrewPackets.SnapshotPacket::encode,
         SuperbVehicleCrewPackets.SnapshotPacket::decode,
         SuperbVehicleCrewPackets.SnapshotPacket::handle,
         NetworkDirection.PLAY_TO_CLIENT
      );
   }

   public static void requestSnapshot(int vehicleEntityId) {
      channel.sendToServer(new SuperbVehicleCrewPackets.RequestSnapshotPacket(vehicleEntityId));
   }

   /**
    * A null source sends nothing and gives the caller no error, so no reply snapshot will arrive
    * either.
    */
   public static void assign(int vehicleEntityId, int seatIndex, SuperbVehicleNpcSourceOption source) {
      if (source != null) {
         channel.sendToServer(
            new SuperbVehicleCrewPackets.AssignPacket(
               vehicleEntityId, seatIndex, source.kind(), source.reference(), source.inventorySlot()
            )
         );
      }
   }

   public static void dismount(int vehicleEntityId, int seatIndex) {
      channel.sendToServer(new SuperbVehicleCrewPackets.DismountPacket(vehicleEntityId, seatIndex));
   }

   // Records the operation time and reports whether the previous one was too recent.
   private static boolean rateLimited(class_3222 player) {
      long now = System.currentTimeMillis();
      // put stores the new time even when the call is then refused. For example, attempts at 1000,
      // 1200 and 1400 ms are each 200 ms after the one before, so the second and third are both
      // refused, and a player who keeps trying faster than every 250 ms stays refused.
      Long previous = LAST_OPERATION.put(player.method_5667(), now);
      return previous != null && now - previous < MIN_OPERATION_INTERVAL_MS;
   }

   private static void sendSnapshot(
      class_3222 player,
      int vehicleEntityId,
      boolean success,
      String messageKey,
      SuperbVehicleCrewSnapshot snapshot
   ) {
      // PLAYER.with sends the reply only to the player who asked, not to everyone near the
      // vehicle.
      channel.send(
         PacketDistributor.PLAYER.with(() -> player),
         new SuperbVehicleCrewPackets.SnapshotPacket(vehicleEntityId, success, messageKey, snapshot)
      );
   }

   /**
    * A null snapshot is written as the empty snapshot. Every list and string is cut to its cap
    * before writing, so a vehicle with 70 seats sends only its first 64, and readSnapshot must
    * read the values back in exactly this order.
    */
   static void writeSnapshot(class_9129 buffer, SuperbVehicleCrewSnapshot rawSnapshot) {
      SuperbVehicleCrewSnapshot snapshot = rawSnapshot == null ? SuperbVehicleCrewSnapshot.empty() : rawSnapshot;
      int seatCount = Math.min(MAX_SEATS, snapshot.seats().size());
      buffer.method_53002(seatCount);

      for (int index = 0; index < seatCount; index++) {
         SuperbVehicleSeatSnapshot seat = snapshot.seats().get(index);
         buffer.method_53002(seat.seatIndex());
         buffer.method_52940(seat.localX());
         buffer.method_52940(seat.localY());
         buffer.method_52940(seat.localZ());
         buffer.method_52941(seat.orientation());
         buffer.method_52964(seat.driver());
         buffer.method_52964(seat.turretController());
         buffer.method_52964(seat.passengerWeaponController());
         buffer.method_52964(seat.hidePassenger());
         buffer.method_52964(seat.banHand());
         int weaponCount = Math.min(MAX_WEAPONS, seat.weapons().size());
         buffer.method_53002(weaponCount);

         for (int weaponIndex = 0; weaponIndex < weaponCount; weaponIndex++) {
            // bounded truncates each name first, so the length limit given to the write call is
            // never exceeded.
            buffer.method_10788(bounded(seat.weapons().get(weaponIndex), MAX_NAME_CHARS), MAX_NAME_CHARS);
         }

         buffer.method_52964(seat.occupied());
         buffer.method_52964(seat.customNpcOccupant());
         buffer.method_10788(bounded(seat.occupantName(), MAX_NAME_CHARS), MAX_NAME_CHARS);
         buffer.method_52964(seat.transportDeployEligible());
      }

      int sourceCount = Math.min(MAX_SOURCES, snapshot.sources().size());
      buffer.method_53002(sourceCount);

      for (int index = 0; index < sourceCount; index++) {
         SuperbVehicleNpcSourceOption source = snapshot.sources().get(index);
         // The source kind goes on the wire as its enum ordinal, so reordering the constants of
         // Kind changes the meaning of packets unless both sides run the same build.
         buffer.method_52997(source.kind().ordinal());
         buffer.method_10788(bounded(source.reference(), MAX_REFERENCE_CHARS), MAX_REFERENCE_CHARS);
         buffer.method_53002(source.inventorySlot());
         buffer.method_10788(bounded(source.displayName(), MAX_NAME_CHARS), MAX_NAME_CHARS);
         buffer.method_10788(bounded(source.entityType(), MAX_TYPE_CHARS), MAX_TYPE_CHARS);
      }

      // The six bounds are written last, in min/max pairs per axis, and readSnapshot reads them
      // back in this same order after the sources.
      buffer.method_52940(snapshot.minX());
      buffer.method_52940(snapshot.maxX());
      buffer.method_52940(snapshot.minY());
      buffer.method_52940(snapshot.maxY());
      buffer.method_52940(snapshot.minZ());
      buffer.method_52940(snapshot.maxZ());
   }

   static SuperbVehicleCrewSnapshot readSnapshot(class_9129 buffer) {
      // boundedCount throws on a negative or too-large count, so a malformed packet fails before
      // any list is sized from it.
      int seatCount = boundedCount(buffer.readInt(), MAX_SEATS, "vehicle seats");
      List<SuperbVehicleSeatSnapshot> seats = new ArrayList<>(seatCount);

      for (int index = 0; index < seatCount; index++) {
         int seatIndex = buffer.readInt();
         double localX = buffer.readDouble();
         double localY = buffer.readDouble();
         double localZ = buffer.readDouble();
         float orientation = buffer.readFloat();
         boolean driver = buffer.readBoolean();
         boolean turretController = buffer.readBoolean();
         boolean passengerWeaponController = buffer.readBoolean();
         boolean hidePassenger = buffer.readBoolean();
         boolean banHand = buffer.readBoolean();
         int weaponCount = boundedCount(buffer.readInt(), MAX_WEAPONS, "seat weapons");
         List<String> weapons = new ArrayList<>(weaponCount);

         for (int weaponIndex = 0; weaponIndex < weaponCount; weaponIndex++) {
            weapons.add(buffer.method_10800(MAX_NAME_CHARS));
         }

         // Java evaluates constructor arguments from left to right, so the four reads inside this
         // call consume occupied, customNpcOccupant, occupantName and transportDeployEligible in
         // the order writeSnapshot wrote them; moving these arguments around would shift every
         // later field.
         seats.add(
            new SuperbVehicleSeatSnapshot(
               seatIndex,
               localX,
               localY,
               localZ,
               orientation,
               driver,
               turretController,
               passengerWeaponController,
               hidePassenger,
               banHand,
               weapons,
               buffer.readBoolean(),
               buffer.readBoolean(),
               buffer.method_10800(MAX_NAME_CHARS),
               buffer.readBoolean()
            )
         );
      }

      int sourceCount = boundedCount(buffer.readInt(), MAX_SOURCES, "vehicle crew sources");
      List<SuperbVehicleNpcSourceOption> sources = new ArrayList<>(sourceCount);

      for (int index = 0; index < sourceCount; index++) {
         int kind = buffer.readUnsignedByte();
         // An ordinal outside the range of Kind throws instead of being replaced with a default,
         // so the whole reply packet is rejected.
         if (kind < 0 || kind >= SuperbVehicleNpcSourceOption.Kind.values().length) {
            throw new IllegalArgumentException("Invalid vehicle crew source kind");
         }

         sources.add(
            new SuperbVehicleNpcSourceOption(
               SuperbVehicleNpcSourceOption.Kind.values()[kind],
               buffer.method_10800(MAX_REFERENCE_CHARS),
               buffer.readInt(),
               buffer.method_10800(MAX_NAME_CHARS),
               buffer.method_10800(MAX_TYPE_CHARS)
            )
         );
      }

      // The six bounds are read in written order and passed to the constructor by position.
      return new SuperbVehicleCrewSnapshot(
         seats,
         sources,
         buffer.readDouble(),
         buffer.readDouble(),
         buffer.readDouble(),
         buffer.readDouble(),
         buffer.readDouble(),
         buffer.readDouble()
      );
   }

   /**
    * Never throws and never returns null: a null result or a RuntimeException or LinkageError from
    * the service becomes the empty snapshot, and a failure is also logged. This lets a
    * rate-limited reply still be sent when building the snapshot fails.
    */
   private static SuperbVehicleCrewSnapshot safeSnapshot(class_3222 player, int vehicleEntityId) {
      try {
         SuperbVehicleCrewSnapshot snapshot = SuperbVehicleCrewService.snapshot(player, vehicleEntityId);
         return snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
      } catch (RuntimeException | LinkageError failure) {
         logOperationFailure(player, vehicleEntityId, "fallback snapshot", failure);
         return SuperbVehicleCrewSnapshot.empty();
      }
   }

   /**
    * Logs the failure, then tries to send success=false with the snapshot_failed key and an empty
    * snapshot. If that send also fails, the second error is only logged, so nothing escapes from
    * the queued handler work.
    */
   private static void sendOperationFailure(class_3222 player, int vehicleEntityId, String operation, Throwable failure) {
      logOperationFailure(player, vehicleEntityId, operation, failure);
      try {
         sendSnapshot(
            player,
            vehicleEntityId,
            false,
            "message.tacznpcfire.vehicle_crew.snapshot_failed",
            SuperbVehicleCrewSnapshot.empty()
         );
      } catch (RuntimeException | LinkageError sendFailure) {
         logOperationFailure(player, vehicleEntityId, operation + " failure response", sendFailure);
      }
   }

   /**
    * Builds a single warning line. For example, an assignment on vehicle 12 that failed with an
    * IllegalStateException whose message is "seat taken" logs "vehicle crew assignment failed
    * vehicle=12 player=<uuid> cause=IllegalStateException: seat taken". A null or blank message
    * leaves out the colon part.
    */
   private static void logOperationFailure(class_3222 player, int vehicleEntityId, String operation, Throwable failure) {
      String detail = failure.getMessage();
      TaczNpcFireMod.warn(
         "vehicle crew "
            + operation
            + " failed vehicle="
            + vehicleEntityId
            + " player="
            + player.method_5667()
            + " cause="
            + failure.getClass().getSimpleName()
            + (detail == null || detail.isBlank() ? "" : ": " + detail)
      );
   }

   /**
    * Accepts 0 through maximum inclusive. With a maximum of 64, a count of 65 or -1 throws
    * "Invalid vehicle seats count: 65" or "Invalid vehicle seats count: -1".
    */
   private static int boundedCount(int value, int maximum, String label) {
      if (value < 0 || value > maximum) {
         throw new IllegalArgumentException("Invalid " + label + " count: " + value);
      }

      return value;
   }

   /**
    * Turns null into an empty string and keeps only the first maximum UTF-16 chars of longer text.
    * A 200-char name with a maximum of 128 becomes its first 128 chars.
    */
   private static String bounded(String value, int maximum) {
      String safe = value == null ? "" : value;
      return safe.length() <= maximum ? safe : safe.substring(0, maximum);
   }

   /**
    * Client request to place a crew source into a seat; the source is given by kind, reference and
    * inventory slot.
    */
   private record AssignPacket(
      int vehicleEntityId, int seatIndex, SuperbVehicleNpcSourceOption.Kind sourceKind, String sourceReference, int inventorySlot
   ) {
      /**
       * A null kind falls back to JSON_CLONE and the reference is truncated, so encode never sees
       * a null kind and never writes a reference longer than its limit.
       */
      private AssignPacket {
         sourceKind = sourceKind == null ? SuperbVehicleNpcSourceOption.Kind.JSON_CLONE : sourceKind;
         sourceReference = SuperbVehicleCrewPackets.bounded(sourceReference, MAX_REFERENCE_CHARS);
      }

      private static void encode(SuperbVehicleCrewPackets.AssignPacket packet, class_9129 buffer) {
         buffer.method_53002(packet.vehicleEntityId);
         buffer.method_53002(packet.seatIndex);
         buffer.method_52997(packet.sourceKind.ordinal());
         buffer.method_10788(packet.sourceReference, MAX_REFERENCE_CHARS);
         buffer.method_53002(packet.inventorySlot);
      }

      private static SuperbVehicleCrewPackets.AssignPacket decode(class_9129 buffer) {
         int vehicleEntityId = buffer.readInt();
         int seatIndex = buffer.readInt();
         // The kind is checked before the reference and slot are read, so a bad ordinal throws
         // here and the rest of the packet is not decoded.
         int sourceKind = buffer.readUnsignedByte();
         if (sourceKind >= 0 && sourceKind < SuperbVehicleNpcSourceOption.Kind.values().length) {
            return new SuperbVehicleCrewPackets.AssignPacket(
               vehicleEntityId,
               seatIndex,
               SuperbVehicleNpcSourceOption.Kind.values()[sourceKind],
               buffer.method_10800(MAX_REFERENCE_CHARS),
               buffer.readInt()
            );
         } else {
            throw new IllegalArgumentException("Invalid vehicle crew source kind");
         }
      }

      /**
       * The work is queued on the context rather than run inline, and the packet is marked handled
       * right after queuing. A packet with no sender does nothing.
       */
      private static void handle(SuperbVehicleCrewPackets.AssignPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         context.enqueueWork(() -> {
            class_3222 player = context.getSender();
            if (player != null) {
               try {
                  // The rate check runs before the service call, so a refused request never
                  // reaches SuperbVehicleCrewService.assign; the player gets success=false, the
                  // rate_limited key and a fresh snapshot.
                  if (SuperbVehicleCrewPackets.rateLimited(player)) {
                     SuperbVehicleCrewPackets.sendSnapshot(
                        player,
                        packet.vehicleEntityId,
                        false,
                        "message.tacznpcfire.vehicle_crew.rate_limited",
                        SuperbVehicleCrewPackets.safeSnapshot(player, packet.vehicleEntityId)
                     );
                     return;
                  }

                  SuperbVehicleCrewService.OperationResult result = SuperbVehicleCrewService.assign(
                     player, packet.vehicleEntityId, packet.seatIndex, packet.sourceKind, packet.sourceReference, packet.inventorySlot
                  );
                  // The service result is forwarded as it is; a null snapshot in it becomes the
                  // empty snapshot in the SnapshotPacket constructor.
                  SuperbVehicleCrewPackets.sendSnapshot(
                     player, packet.vehicleEntityId, result.success(), result.messageKey(), result.snapshot()
                  );
               } catch (RuntimeException | LinkageError failure) {
                  SuperbVehicleCrewPackets.sendOperationFailure(player, packet.vehicleEntityId, "assignment", failure);
               }
            }
         });
         context.setPacketHandled(true);
      }
   }

   /**
    * Client request to empty one seat of a vehicle; it is handled in the same way as AssignPacket.
    */
   private record DismountPacket(int vehicleEntityId, int seatIndex) {
      private static void encode(SuperbVehicleCrewPackets.DismountPacket packet, class_9129 buffer) {
         buffer.method_53002(packet.vehicleEntityId);
         buffer.method_53002(packet.seatIndex);
      }

      private static SuperbVehicleCrewPackets.DismountPacket decode(class_9129 buffer) {
         return new SuperbVehicleCrewPackets.DismountPacket(buffer.readInt(), buffer.readInt());
      }

      private static void handle(SuperbVehicleCrewPackets.DismountPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         context.enqueueWork(() -> {
            class_3222 player = context.getSender();
            if (player != null) {
               try {
                  // Shares the LAST_OPERATION timestamp with assignment, so an assign followed
                  // within 250 ms by a dismount from the same player has the dismount refused.
                  if (SuperbVehicleCrewPackets.rateLimited(player)) {
                     SuperbVehicleCrewPackets.sendSnapshot(
                        player,
                        packet.vehicleEntityId,
                        false,
                        "message.tacznpcfire.vehicle_crew.rate_limited",
                        SuperbVehicleCrewPackets.safeSnapshot(player, packet.vehicleEntityId)
                     );
                     return;
                  }

                  SuperbVehicleCrewService.OperationResult result = SuperbVehicleCrewService.dismount(player, packet.vehicleEntityId, packet.seatIndex);
                  SuperbVehicleCrewPackets.sendSnapshot(
                     player, packet.vehicleEntityId, result.success(), result.messageKey(), result.snapshot()
                  );
               } catch (RuntimeException | LinkageError failure) {
                  SuperbVehicleCrewPackets.sendOperationFailure(player, packet.vehicleEntityId, "dismount", failure);
               }
            }
         });
         context.setPacketHandled(true);
      }
   }

   /**
    * Client request for the current crew state; unlike assign and dismount it does not pass
    * through rateLimited.
    */
   private record RequestSnapshotPacket(int vehicleEntityId) {
      private static void encode(SuperbVehicleCrewPackets.RequestSnapshotPacket packet, class_9129 buffer) {
         buffer.method_53002(packet.vehicleEntityId);
      }

      private static SuperbVehicleCrewPackets.RequestSnapshotPacket decode(class_9129 buffer) {
         return new SuperbVehicleCrewPackets.RequestSnapshotPacket(buffer.readInt());
      }

      private static void handle(SuperbVehicleCrewPackets.RequestSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         context.enqueueWork(() -> {
            class_3222 player = context.getSender();
            if (player != null) {
               try {
                  SuperbVehicleCrewSnapshot snapshot = SuperbVehicleCrewService.snapshot(player, packet.vehicleEntityId);
                  // A null snapshot is reported as success=false with the unavailable key and an
                  // empty snapshot. A non-null one is sent as success=true with an empty message
                  // key.
                  SuperbVehicleCrewPackets.sendSnapshot(
                     player,
                     packet.vehicleEntityId,
                     snapshot != null,
                     snapshot == null ? "message.tacznpcfire.vehicle_crew.unavailable" : "",
                     snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot
                  );
               } catch (RuntimeException | LinkageError failure) {
                  SuperbVehicleCrewPackets.sendOperationFailure(player, packet.vehicleEntityId, "snapshot", failure);
               }
            }
         });
         context.setPacketHandled(true);
      }
   }

   /**
    * Server reply that carries the outcome and crew state of any request to the client.
    */
   private record SnapshotPacket(
      int vehicleEntityId, boolean success, String messageKey, SuperbVehicleCrewSnapshot snapshot
   ) {
      /**
       * The message key is cut to 180 chars and a null snapshot is replaced, so encode and
       * writeSnapshot always receive usable values.
       */
      private SnapshotPacket {
         messageKey = SuperbVehicleCrewPackets.bounded(messageKey, MAX_MESSAGE_CHARS);
         snapshot = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
      }

      private static void encode(SuperbVehicleCrewPackets.SnapshotPacket packet, class_9129 buffer) {
         buffer.method_53002(packet.vehicleEntityId);
         buffer.method_52964(packet.success);
         buffer.method_10788(packet.messageKey, MAX_MESSAGE_CHARS);
         SuperbVehicleCrewPackets.writeSnapshot(buffer, packet.snapshot);
      }

      private static SuperbVehicleCrewPackets.SnapshotPacket decode(class_9129 buffer) {
         // The arguments are read from left to right, so the snapshot body is decoded only after
         // the id, flag and message key.
         return new SuperbVehicleCrewPackets.SnapshotPacket(
            buffer.readInt(), buffer.readBoolean(), buffer.method_10800(MAX_MESSAGE_CHARS), SuperbVehicleCrewPackets.readSnapshot(buffer)
         );
      }

      private static void handle(SuperbVehicleCrewPackets.SnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         // The reply is handed to the client bridge on the context's work queue, not on the thread
         // that decoded it.
         context.enqueueWork(
            () -> VehicleNetworkClientBridge.vehicleCrewSnapshot(
               packet.vehicleEntityId, packet.success, packet.messageKey, packet.snapshot
            )
         );
         context.setPacketHandled(true);
      }
   }
}
