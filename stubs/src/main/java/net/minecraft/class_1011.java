// Stand-in for the game (Yarn: client.texture.NativeImage), written from the mod's callers.
// Pixels in a plain int array, colours as ABGR like the game; reads PNG through ImageIO.
package net.minecraft;

public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(java.io.InputStream stream) throws java.io.IOException { // read
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(stream);
        if (image == null) throw new java.io.IOException("Could not load image");
        class_1011 out = new class_1011(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
            }
        }
        return out;
    }

    public int method_4307() { return width; } // getWidth

    public int method_4323() { return height; } // getHeight

    public int method_4315(int x, int y) { return pixels[y * width + x]; } // getColor

    public void method_4305(int x, int y, int color) { pixels[y * width + x] = color; } // setColor

    @Override
    public void close() {}
}
