// Stand-in for the maker's WarfareEnvironment: the physical side, read reflectively as the static field "dist".
package net.lorvifen.warfare.fabric.platform;

public final class WarfareEnvironment {
    public enum Dist {
        CLIENT,
        DEDICATED_SERVER
    }

    /** The launcher sets system property lorvifen.dist=DEDICATED_SERVER for a server without a client. */
    public static final Dist dist = "DEDICATED_SERVER".equalsIgnoreCase(System.getProperty("lorvifen.dist", "CLIENT"))
            ? Dist.DEDICATED_SERVER : Dist.CLIENT;

    private WarfareEnvironment() {
    }
}
