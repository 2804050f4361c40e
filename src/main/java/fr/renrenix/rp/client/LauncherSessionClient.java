/*
 * Registers a login-phase receiver that sends the request's nonce back together with a token taken
 * from a system property.
 */
package fr.renrenix.rp.client;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** Answers the server's launcher session login query with the nonce and the launcher's session token, which is used only once. */
public final class LauncherSessionClient implements ClientModInitializer {
    private static final class_2960 CHANNEL = new class_2960("renrenix_guard", "launcher_session_v1");
    private static final String TOKEN_PROPERTY = "renrenix.session.token";

    @Override
    public void onInitializeClient() {
        ClientLoginNetworking.registerGlobalReceiver(CHANNEL, (client, handler, request, listeners) -> {
            byte[] nonce;
            try {
                // The nonce may be at most 64 bytes; a malformed request gets a null reply instead
                // of a response buffer.
                nonce = request.method_10803(64);
            } catch (RuntimeException malformed) {
                return CompletableFuture.completedFuture(null);
            }
            // The property is cleared right after it is read, so a later query in the same process
            // sends an empty token.
            String token = System.getProperty(TOKEN_PROPERTY, "").trim();
            System.clearProperty(TOKEN_PROPERTY);
            class_2540 response = PacketByteBufs.create();
            // The reply is the echoed nonce followed by the token string, which is limited to 8192
            // characters; the server must read them in that order.
            response.method_10813(nonce);
            response.method_10788(token, 8192);
            return CompletableFuture.completedFuture(response);
        });
    }
}
