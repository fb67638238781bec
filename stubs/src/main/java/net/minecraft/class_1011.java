// Stand-in for Minecraft's NativeImage (Yarn net.minecraft.client.texture.NativeImage): a decoded PNG whose pixels
// read as ABGR.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Could not load image: not a readable image");
        }
        return new class_1011(image);
    }

    public int method_4307() {
        return image.getWidth();
    }

    public int method_4323() {
        return image.getHeight();
    }

    /** NativeImage.getColor: the pixel as ABGR. */
    public int method_4315(int x, int y) {
        int argb = image.getRGB(x, y);
        return argb & 0xFF00FF00 | (argb & 0x00FF0000) >>> 16 | (argb & 0x000000FF) << 16;
    }

    /**
     * Nothing is freed here, unlike Minecraft's NativeImage, whose close releases the native pixel
     * memory it holds.
     */
    @Override
    public void close() {
    }
}
