// Stand-in for the maker's EntityCloneKind: what a stored entity clone is.
package net.lorvifen.tacznpcfire;

public enum EntityCloneKind {
    NPC,
    VEHICLE
}
