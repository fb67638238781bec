// Stand-in for the maker's ServerAiPolicy holder: the server-wide AI features.
package net.lorvifen.tacznpcfire;

public class ServerAiPolicy {
    public enum Feature {
        VEHICLE_AI
    }

    private ServerAiPolicy() {
    }
}
