// Stand-in for Fabric Loader's FabricLoader: environment, game and config folders, loaded mod ids.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.fabricmc.api.EnvType;

/**
 * Unlike Fabric Loader's interface, this is a final class whose side, game folder and mod ids come
 * from setup or these defaults.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile EnvType environment = EnvType.CLIENT;
    private volatile Path gameDir = Path.of(System.getProperty("lorvifen.runDir", "run")).toAbsolutePath().normalize();
    private final Set<String> mods = new CopyOnWriteArraySet<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    /** Set by the launcher before the entrypoints run. */
    public void setup(EnvType environment, Path gameDir, Set<String> mods) {
        this.environment = environment;
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.mods.clear();
        this.mods.addAll(mods);
    }
}
