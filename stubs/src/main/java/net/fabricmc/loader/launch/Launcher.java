// Stand-in for Fabric Loader's launcher (Knot): boots Sponge Mixin with the launcher's own service, adds the mixin
// configs named by every fabric.mod.json, selects the client side, and starts the game driver through the
// transforming class loader. Usage: Launcher [runDir]  (default "run").
package net.fabricmc.loader.launch;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

public final class Launcher {
    /** The game driver, loaded through the transforming class loader. */
    public static final String DRIVER = "net.minecraft.console.GameConsole";

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        String runDir = args.length > 0 ? args[0] : "run";
        GameClassLoader loader = new GameClassLoader(classPath(), Launcher.class.getClassLoader());
        LauncherMixinService.gameLoader = loader;
        LauncherMixinService.side = "CLIENT";
        System.setProperty("mixin.service", LauncherMixinService.class.getName());
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        for (String config : mixinConfigs(loader)) {
            System.out.println("[Launcher] mixin config " + config);
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformerFactory factory = LauncherMixinService.transformerFactory();
        if (factory == null) {
            throw new IllegalStateException("Mixin offered no transformer factory");
        }
        IMixinTransformer transformer = factory.createTransformer();
        loader.setTransformer(transformer);
        System.out.println("[Launcher] Sponge Mixin " + MixinBootstrap.VERSION + " ready, side "
                + MixinEnvironment.getDefaultEnvironment().getSide());

        Class<?> driver = Class.forName(DRIVER, true, loader);
        Method main = driver.getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) new String[] {runDir});
        } catch (InvocationTargetException failed) {
            throw failed.getCause();
        }
    }

    /** Every entry of java.class.path, as URLs. */
    static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                urls.add(Path.of(entry).toAbsolutePath().toUri().toURL());
            }
        }
        return urls.toArray(new URL[0]);
    }

    /** The "mixins" entries of every fabric.mod.json on the class path. */
    static List<String> mixinConfigs(ClassLoader loader) throws Exception {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            URL url = mods.nextElement();
            try (InputStream in = url.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (mod.has("mixins")) {
                    for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                        // An object entry's environment key is ignored, so its config is added on
                        // both sides; Fabric Loader adds such a config only on the side it names.
                        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString()
                                : entry.getAsString();
                        if (!configs.contains(name)) {
                            configs.add(name);
                        }
                    }
                }
            }
        }
        return configs;
    }

    /** MixinEnvironment.gotoPhase is package-private; Fabric Loader reaches it the same way. */
    private static void gotoPhase(MixinEnvironment.Phase phase) throws Exception {
        Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        method.setAccessible(true);
        method.invoke(null, phase);
    }
}
