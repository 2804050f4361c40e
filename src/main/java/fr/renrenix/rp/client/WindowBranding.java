/*
 * Keeps the game window's title and icon in line with the mod. tick recomputes the title on each
 * call from the session username and from the roleplay name and verification flag in
 * OfficialServerClientState, and pushes it only when it differs from lastAppliedTitle. refresh
 * clears that cache to force a push, and currentTitle returns the same text without touching the
 * window. The icon is read from a bundled PNG, converted to RGBA bytes and handed to GLFW once;
 * iconApplied is set on every path, so a missing or broken icon is never retried.
 */
package fr.renrenix.rp.client;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;

/** Gère la barre de titre pour masquer le nom du compte de session sur le serveur officiel. */
public final class WindowBranding {
    public static final String BASE_TITLE = "Renrenix";
    private static final String ICON = "/assets/renrenix_rp/textures/gui/menu/window_icon.png";

    private static boolean iconApplied = false;
    private static String lastAppliedTitle;

    private WindowBranding() {
    }

    public static void tick(class_310 client) {
        // Nothing happens before the window (method_22683) exists, so the icon step waits for it
        // too.
        if (client == null || client.method_22683() == null) {
            return;
        }
        String desiredTitle = titleFor(client);
        if (!Objects.equals(lastAppliedTitle, desiredTitle)) {
            applyTitle(client, desiredTitle);
        }
        applyIcon(client);
    }

    /** Réapplique le titre attendu sans tenir compte du dernier titre appliqué. */
    public static void refresh(class_310 client) {
        if (client == null || client.method_22683() == null) {
            return;
        }
        lastAppliedTitle = null;
        applyTitle(client, titleFor(client));
    }

    public static String currentTitle() {
        class_310 client = class_310.method_1551();
        return client == null ? BASE_TITLE : titleFor(client);
    }

    /**
     * The roleplay name replaces the session name only when the official server is verified and
     * the trimmed roleplay name is not empty. For example, ("player1", "Jean", true) gives
     * "Renrenix - Jean", false gives "Renrenix - player1", and two blank names give "Renrenix".
     */
    static String composeTitle(String sessionUsername, String roleplayName,
                               boolean officialServerVerified) {
        String safeSessionName = sessionUsername == null ? "" : sessionUsername.trim();
        String safeRoleplayName = roleplayName == null ? "" : roleplayName.trim();
        String visibleName = officialServerVerified && !safeRoleplayName.isEmpty()
                ? safeRoleplayName
                : safeSessionName;
        return visibleName.isEmpty() ? BASE_TITLE : BASE_TITLE + " - " + visibleName;
    }

    private static String titleFor(class_310 client) {
        // A null session (method_1548) gives an empty name, which composeTitle turns into the bare
        // BASE_TITLE unless a verified roleplay name is present.
        String username = client.method_1548() == null ? "" : client.method_1548().method_1676();
        return composeTitle(username, OfficialServerClientState.roleplayName(),
                OfficialServerClientState.isOfficialServerVerified());
    }

    private static void applyTitle(class_310 client, String title) {
        client.method_22683().method_24286(title);
        lastAppliedTitle = title;
    }

    private static void applyIcon(class_310 client) {
        if (iconApplied) {
            return;
        }
        // Try-with-resources closes the resource stream even on the early returns below.
        try (InputStream stream = WindowBranding.class.getResourceAsStream(ICON)) {
            if (stream == null) {
                iconApplied = true;
                return;
            }

            BufferedImage image = ImageIO.read(stream);
            if (image == null) {
                iconApplied = true;
                return;
            }

            // Both GLFW structs are allocated off-heap with malloc, so the finally block frees
            // them even if setting the icon throws.
            GLFWImage icon = GLFWImage.malloc();
            GLFWImage.Buffer icons = GLFWImage.malloc(1);
            try {
                icon.set(image.getWidth(), image.getHeight(), toRgba(image));
                icons.put(0, icon);
                GLFW.glfwSetWindowIcon(client.method_22683().method_4490(), icons);
            } finally {
                icons.free();
                icon.free();
            }
        } catch (Throwable ignored) {
            // L’icône est purement cosmétique : un échec est ignoré.
        }
        iconApplied = true;
    }

    /**
     * getRGB packs A, R, G, B into one int, while GLFW reads R, G, B, A bytes; for example
     * 0x80FF0000 becomes FF 00 00 80. The buffer holds width × height × 4 bytes, and flip sets the
     * limit to what was written and rewinds to 0 so the reader starts at the first pixel.
     */
    private static ByteBuffer toRgba(BufferedImage image) {
        ByteBuffer buffer =
                BufferUtils.createByteBuffer(image.getWidth() * image.getHeight() * 4);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                buffer.put((byte) ((argb >> 16) & 0xFF));
                buffer.put((byte) ((argb >> 8) & 0xFF));
                buffer.put((byte) (argb & 0xFF));
                buffer.put((byte) ((argb >> 24) & 0xFF));
            }
        }
        buffer.flip();
        return buffer;
    }
}
