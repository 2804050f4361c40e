/*
 * Handles the client half of a skin creator session. An open packet starts SkinRpCreatorFlow with
 * a nonce and an optional existing appearance. The flow answers through sendConfirmation or
 * sendCancellation with that nonce. A result packet then hands the server's code and revision back
 * to the flow. The feature flag is checked at registration, inside each receiver and before each
 * send. Incoming payloads are parsed strictly on the network thread, and only a fully valid one
 * reaches the client thread.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.screen.SkinRpCreatorFlow;
import fr.renrenix.rp.network.SkinRpPackets;
import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpCatalog;
import fr.renrenix.rp.skin.SkinRpCodec;
import fr.renrenix.rp.skin.SkinRpFeature;

import io.netty.buffer.Unpooled;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

/** Opens the RP skin creator for server sessions and sends back the player's confirmation or cancellation. */
public final class SkinRpCreatorClientNetworking {
    private SkinRpCreatorClientNetworking() {
    }

    public static void register() {
        // When the flag is false at startup, no receivers are registered at all. The checks inside
        // the handlers also drop packets whenever the flag reads false at receive time.
        if (!SkinRpFeature.isCreatorGuiEnabled()) {
            return;
        }

        ClientPlayNetworking.registerGlobalReceiver(
            SkinRpPackets.OPEN_CREATOR,
            (client, handler, buffer, responseSender) -> {
                if (!SkinRpFeature.isCreatorGuiEnabled()) {
                    return;
                }
                OpenPayload payload = readOpenPayload(buffer);
                if (payload != null) {
                    client.execute(() -> SkinRpCreatorFlow.open(
                        client,
                        payload.nonce(),
                        payload.existing().orElse(null)
                    ));
                }
            }
        );

        ClientPlayNetworking.registerGlobalReceiver(
            SkinRpPackets.RESULT,
            (client, handler, buffer, responseSender) -> {
                if (!SkinRpFeature.isCreatorGuiEnabled()) {
                    return;
                }
                ResultPayload payload = readResultPayload(buffer);
                if (payload != null) {
                    client.execute(() -> SkinRpCreatorFlow.onServerResult(
                        payload.nonce(),
                        payload.code(),
                        payload.revision()
                    ));
                }
            }
        );
    }

    public static boolean sendConfirmation(UUID nonce, SkinRpAppearance appearance) {
        // Refuses to send for a missing nonce, a null or invalid appearance, or when the server
        // has not registered the confirm channel. The false result tells the caller that nothing
        // went out.
        if (!SkinRpFeature.isCreatorGuiEnabled() || nonce == null || appearance == null
            || !appearance.isValid() || !ClientPlayNetworking.canSend(SkinRpPackets.CONFIRM)) {
            return false;
        }
        class_2540 buffer = new class_2540(Unpooled.buffer());
        // The value 2 is written first, in the position the readers below validate with
        // isSupportedProtocolVersion, followed by the nonce from the open packet.
        buffer.method_10804(2);
        buffer.method_10797(nonce);
        SkinRpCodec.write(buffer, appearance);
        ClientPlayNetworking.send(SkinRpPackets.CONFIRM, buffer);
        return true;
    }

    public static boolean sendCancellation(UUID nonce) {
        if (!SkinRpFeature.isCreatorGuiEnabled() || nonce == null
            || !ClientPlayNetworking.canSend(SkinRpPackets.CANCEL)) {
            return false;
        }
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.method_10804(2);
        buffer.method_10797(nonce);
        ClientPlayNetworking.send(SkinRpPackets.CANCEL, buffer);
        return true;
    }

    /**
     * Returns null instead of throwing in every failure case: an unsupported version, a flagged
     * appearance that fails to decode, trailing bytes, or any RuntimeException raised while
     * reading. A malformed packet is therefore dropped silently.
     */
    static OpenPayload readOpenPayload(class_2540 buffer) {
        try {
            if (!SkinRpCatalog.isSupportedProtocolVersion(buffer.method_10816())) {
                return null;
            }
            UUID nonce = buffer.method_10790();
            boolean hasExisting = buffer.readBoolean();
            Optional<SkinRpAppearance> existing = hasExisting ? SkinRpCodec.read(buffer) : Optional.empty();
            if (hasExisting && existing.isEmpty()) {
                return null;
            }
            // Leftover bytes mean the layout differs from the expected one, so the whole payload
            // is rejected.
            return buffer.isReadable() ? null : new OpenPayload(nonce, existing);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    static ResultPayload readResultPayload(class_2540 buffer) {
        try {
            if (!SkinRpCatalog.isSupportedProtocolVersion(buffer.method_10816())) {
                return null;
            }
            UUID nonce = buffer.method_10790();
            int code = buffer.method_10816();
            long revision = buffer.method_10792();
            // Codes are limited to 0 through 4, and revisions must be non-negative. For example,
            // code 5 or revision -1 makes this return null, and so does any trailing byte.
            if (code < 0 || code > 4 || revision < 0L || buffer.isReadable()) {
                return null;
            }
            return new ResultPayload(nonce, code, revision);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * existing is empty when the server sent no appearance; when present, it always decoded
     * successfully.
     */
    record OpenPayload(UUID nonce, Optional<SkinRpAppearance> existing) {
    }

    record ResultPayload(UUID nonce, int code, long revision) {
    }
}
