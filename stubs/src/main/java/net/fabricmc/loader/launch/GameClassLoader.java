// Stand-in for Fabric Loader's Knot class loader: loads the game, the stand-ins and the mod children-first and
// passes every class through the mixin transformer; libraries and the launcher itself come from the parent.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends URLClassLoader {
    /** Loaded by the parent: the JDK, the served libraries, and the launcher with its mixin service. */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.",
        "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.", "com.google.common.",
        "com.google.thirdparty.", "com.google.errorprone.", "com.google.j2objc.", "org.checkerframework.",
        "io.netty.", "org.joml.", "org.lwjgl.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
        "net.fabricmc.loader.launch."
    };

    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;
    /** One protection domain per class path entry, so a class can find the folder or jar it came from. */
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public GameClassLoader(URL[] classPath, ClassLoader parent) {
        super("game", classPath, parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a class of this name was already defined here (the mixin class tracker asks). */
    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** The class file of a class, untransformed, or null when this class path has none. */
    byte[] classBytes(String name) throws IOException {
        String path = name.replace('.', '/') + ".class";
        URL url = parentFirst(name) ? getParent().getResource(path) : findResource(path);
        if (url == null && !parentFirst(name)) {
            url = getParent().getResource(path);
        }
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = parentFirst(name) ? getParent().loadClass(name) : findGameClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Class<?> findGameClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        byte[] bytes;
        try (InputStream in = url == null ? null : url.openStream()) {
            bytes = in == null ? null : in.readAllBytes();
        } catch (IOException failed) {
            throw new ClassNotFoundException(name, failed);
        }
        IMixinTransformer mixins = transformer;
        if (bytes == null) {
            // Classes the mixin transformer generates itself (none are on the class path).
            bytes = mixins == null ? null : mixins.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) {
                return getParent().loadClass(name);
            }
        } else if (mixins != null) {
            bytes = mixins.transformClassBytes(name, name, bytes);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String pkg = name.substring(0, dot);
            if (getDefinedPackage(pkg) == null) {
                try {
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException alreadyDefined) {
                    // defined by another thread meanwhile
                }
            }
        }
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domain(url, path));
    }

    /** The protection domain of the class path entry (folder or jar) that holds a resource. */
    private ProtectionDomain domain(URL resource, String path) {
        String text = resource.toString();
        String root;
        if (text.startsWith("jar:") && text.contains("!/")) {
            root = text.substring(4, text.indexOf("!/"));
        } else if (text.endsWith(path)) {
            root = text.substring(0, text.length() - path.length());
        } else {
            return null;
        }
        return domains.computeIfAbsent(root, key -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(key), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException bad) {
                throw new IllegalArgumentException(bad);
            }
        });
    }
}
