/*
 * Keeps which seats and which NPC passengers have already been deployed, along with the timing
 * fields the deploy runtime uses between scans, and round-trips that history through an NBT
 * compound. Seats are stored as bits of a long, so available accepts only indices 1 through 63,
 * and at most 64 passengers are kept. The serialized passenger list is cached until completed
 * changes the set.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_2487;

final class VehiclePassengerDeploymentState {
  // Bitmask of seats whose passenger has already been deployed.
  private long completedSeats;
  // Passengers that have already been deployed.
  private final Set<UUID> passengers = new LinkedHashSet<>();
  /**
   * Tick before which no further seat scan runs.
   */
  long nextCheckTick;
  /**
   * First tick the vehicle was seen stopped; -1 means not currently stopped.
   */
  long stoppedSince = -1L;
  int nextSeatOffset;
  // Set while waiting for the shared exit budget.
  boolean exitBudgetPending;
  // Cached serialized passenger list; cleared when the set changes.
  private String savedPassengerIds;

  /**
   * True while any listed seat's bit is unset and the passenger cap is not reached; an empty list
   * gives false.
   */
  boolean pending(List<Integer> seats) {
    if (passengers.size() >= 64) return false;
    for (int seat : seats) if ((completedSeats & (1L << seat)) == 0L) return true;
    return false;
  }

  boolean available(int seat, UUID npc) {
    return seat > 0 && seat < 64 && npc != null &&
      passengers.size() < 64 &&
      (completedSeats & (1L << seat)) == 0L && !passengers.contains(npc);
  }

  void completed(int seat, UUID npc) {
    // A seat or passenger already recorded is ignored, so repeated completions cannot grow the
    // history.
    if (!available(seat, npc)) return;
    completedSeats |= 1L << seat;
    passengers.add(npc);
    savedPassengerIds = null;
  }

  void suspend() {
    stoppedSince = -1L;
    nextCheckTick = 0L;
  }

  void save(class_2487 tag) {
    tag.method_10544("GimmickDeployedSeats", completedSeats);
    if (savedPassengerIds == null) {
      // Joins passenger ids with newline separators, in insertion order.
      savedPassengerIds = passengers.stream().map(UUID::toString).collect(Collectors.joining("\n"));
    }
    tag.method_10582("GimmickDeployedPassengers", savedPassengerIds);
  }

  void load(class_2487 tag) {
    // Wrong tag types, oversized text and malformed UUIDs all throw rather than loading partial
    // data.
    savedPassengerIds = null;
    // Tag type 4 is long, 8 is string.
    if ((tag.method_10545("GimmickDeployedSeats") && !tag.method_10573("GimmickDeployedSeats", 4)) ||
      (tag.method_10545("GimmickDeployedPassengers") &&
        !tag.method_10573("GimmickDeployedPassengers", 8))) {
      throw new IllegalArgumentException("Invalid deployment history type");
    }
    completedSeats = tag.method_10537("GimmickDeployedSeats");
    String raw = tag.method_10558("GimmickDeployedPassengers");
    // 64 UUIDs of 36 characters, each with a separator.
    if (raw.length() > 2368) {
      throw new IllegalArgumentException("Deployment history too large");
    }
    // A blank string means no deployed passengers.
    if (raw.isBlank()) return;
    // Loaded ids are added to the existing set, which is not cleared first.
    for (String line : raw.split("\n")) {
      if (!line.matches("[0-9a-fA-F]{8}-(?:[0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}")) {
        throw new IllegalArgumentException("Invalid deployment UUID");
      }
      passengers.add(UUID.fromString(line));
    }
    // Duplicate ids collapse in the set, so this counts distinct passengers.
    if (passengers.size() > 64) {
      throw new IllegalArgumentException("Too many deployed passengers");
    }
  }
}
