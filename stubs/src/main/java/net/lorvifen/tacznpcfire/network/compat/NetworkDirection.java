// Stand-in for the maker's NetworkDirection: which way a message travels.
package net.lorvifen.tacznpcfire.network.compat;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
