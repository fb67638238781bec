// Stand-in for the maker's LorvifenWarfareConfigPaths: config locations under the run folder.
package net.lorvifen.tacznpcfire;

import java.nio.file.Path;

/**
 * The game folder is Fabric Loader's game directory when a loader is present, otherwise the system property
 * lorvifen.runDir (default "run"). The config root is its "config" folder.
 */
public class LorvifenWarfareConfigPaths {
    private LorvifenWarfareConfigPaths() {
    }

    public static Path gameDir() {
        Path fromLoader = loaderPath("getGameDir");
        if (fromLoader != null) return fromLoader.toAbsolutePath().normalize();
        return Path.of(System.getProperty("lorvifen.runDir", "run")).toAbsolutePath().normalize();
    }

    public static Path configRoot() {
        Path fromLoader = loaderPath("getConfigDir");
        if (fromLoader != null) return fromLoader.toAbsolutePath().normalize();
        return gameDir().resolve("config");
    }

    public static Path directory(String relative) {
        return configRoot().resolve("lorvifen_warfare").resolve(relative).normalize();
    }

    /** The path relative to the game folder with '/' separators (absolute when outside it). */
    public static String displayPath(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        Path game = gameDir();
        Path shown = absolute.startsWith(game) ? game.relativize(absolute) : absolute;
        return shown.toString().replace('\\', '/');
    }

    private static Path loaderPath(String getter) {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            return (Path) loader.getMethod(getter).invoke(instance);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            return null;
        }
    }
}
