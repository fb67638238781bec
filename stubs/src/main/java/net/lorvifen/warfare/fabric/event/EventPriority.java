// Stand-in for the maker's EventPriority: listener order on a WarfareEventBus, HIGHEST first.
package net.lorvifen.warfare.fabric.event;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
