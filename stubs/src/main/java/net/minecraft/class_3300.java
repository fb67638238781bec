// Stand-in for Minecraft's ResourceManager (Yarn net.minecraft.resource.ResourceManager): opens assets from the
// class path (assets/<namespace>/<path>).
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface class_3300 {
    /**
     * Reads from the class path, not from loaded resource packs as in the game.
     */
    default InputStream open(class_2960 id) throws IOException {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream stream = loader == null ? null : loader.getResourceAsStream(path);
        if (stream == null) {
            stream = class_3300.class.getClassLoader().getResourceAsStream(path);
        }
        if (stream == null) {
            throw new FileNotFoundException(id.toString());
        }
        return stream;
    }
}
