/*
 * Proves this server's identity to connecting clients and tracks one session per player UUID in
 * SESSIONS, each tied to a single connection object. initialize loads or creates the key pair, and
 * markJoined opens a session. A challenge packet leads answerChallenge to send the signed proof
 * from session.answer. An acknowledgement packet leads acknowledge to call
 * RenrenixRpMod.onOfficialClientVerified once. tick reports sessions past their deadline, and
 * notifyUnavailable sends a failure message at most once per session. Packet receivers hand their
 * work to server.execute before touching SESSIONS, a plain HashMap.
 */
package fr.renrenix.rp.security;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Proves this server's official identity to connecting clients through a signed challenge. */
public final class OfficialServerAuth {
    /**
     * The domain label is placed first in signedPayload, ahead of the player UUID and nonce.
     */
    private static final byte[] DOMAIN = "RENRENIX-OFFICIAL-SERVER-V1".getBytes(StandardCharsets.UTF_8);
    private static final String AUTHENTICATION_FAILURE_MESSAGE =
        "Authentification Renrenix non confirmée.\n"
            + "Réparez l'installation depuis Renrenix Launcher, puis reconnectez-vous.";
    /**
     * Length of both the challenge nonce and the acknowledgement digest read from packets.
     */
    private static final int NONCE_LENGTH = 32;
    /**
     * Sent instead of the generic failure text when the reason is TIMEOUT.
     */
    private static final String AUTHENTICATION_TIMEOUT_MESSAGE =
        "La confirmation sécurisée Renrenix n'est pas arrivée dans les 90 secondes.\n"
            + "Le chargement ou la connexion peut être lent. Attendez la fin du chargement, puis reconnectez-vous.\n"
            + "Si cela se répète, consultez le diagnostic du launcher.";
    private static final Path KEY_DIRECTORY = FabricLoader.getInstance().getConfigDir().resolve("renrenix-rp");
    private static final Path PRIVATE_KEY_PATH = KEY_DIRECTORY.resolve("official-server-private.pk8");
    private static final Path PUBLIC_KEY_PATH = KEY_DIRECTORY.resolve("official-server-public.x509");
    /**
     * A session is honoured only for the connection it was created with, which is checked through
     * belongsTo at every use.
     */
    private static final Map<UUID, OfficialServerHandshake> SESSIONS = new HashMap<>();

    private static PrivateKey privateKey;
    private static PublicKey publicKey;
    /**
     * Counts tick calls so deadline checks run once every 20 calls. clearRuntime resets it.
     */
    private static long tick;

    private OfficialServerAuth() {
    }

    public static void registerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(
            RenrenixPackets.OFFICIAL_SERVER_CHALLENGE,
            (server, player, handler, buffer, responseSender) -> {
                // The player is resolved from the receiving connection, not from packet contents.
                byte[] nonce = buffer.method_10803(NONCE_LENGTH);
                // Session work is queued on the server thread, and the player is resolved again
                // there, since it may have left or been replaced by then.
                server.execute(() -> {
                    class_3222 current = connectedPlayer(server, handler);
                    if (current != null) {
                        answerChallenge(current, nonce);
                    }
                });
            }
        );
        ServerPlayNetworking.registerGlobalReceiver(
            RenrenixPackets.OFFICIAL_SERVER_ACK,
            (server, player, handler, buffer, responseSender) -> {
                byte[] proofDigest = buffer.method_10803(NONCE_LENGTH);
                server.execute(() -> {
                    class_3222 current = connectedPlayer(server, handler);
                    if (current != null) {
                        acknowledge(current, proofDigest);
                    }
                });
            }
        );
    }

    /**
     * Returns the handler's player only if that player still points back to this handler,
     * method_14239 is false, and the lookup by its UUID returns this exact instance. A handler
     * left behind by a newer login under the same UUID therefore gets null, and its packet is
     * dropped.
     */
    private static class_3222 connectedPlayer(MinecraftServer server, class_3244 handler) {
        class_3222 current = handler.field_14140;
        if (current == null || current.field_13987 != handler || current.method_14239()) {
            return null;
        }
        return server.method_3760().method_14602(current.method_5667()) == current ? current : null;
    }

    /**
     * Both keys are cleared first, so a failed load leaves no key from an earlier run. Any later
     * answer without a proof then rejects with IDENTITY_UNAVAILABLE.
     */
    public static void initialize(MinecraftServer server) {
        privateKey = null;
        publicKey = null;
        try {
            Path rpDataDirectory = server.method_27050(class_5218.field_24188).resolve("renrenix-rp");
            boolean existingRpData = OfficialServerKeyStore.hasExistingRpData(rpDataDirectory);
            OfficialServerKeyStore.LoadedKeys keys = OfficialServerKeyStore.loadOrCreate(
                PRIVATE_KEY_PATH,
                PUBLIC_KEY_PATH,
                existingRpData
            );
            privateKey = keys.privateKey();
            publicKey = keys.publicKey();
            RenrenixRpMod.LOGGER.info(
                "Authentification du serveur officiel prête (empreinte {}).",
                fingerprint(publicKey)
            );
        } catch (IOException | GeneralSecurityException exception) {
            // Some exceptions carry no message, so the class name keeps the log line and the
            // thrown error informative.
            String detail = exception.getMessage() == null
                ? exception.getClass().getSimpleName()
                : exception.getMessage();
            String message = "Initialisation de l'identite officielle refusee : " + detail;
            RenrenixRpMod.LOGGER.error(message, exception);
            // Refuse to start without a usable server identity.
            throw new IllegalStateException(message, exception);
        }
    }

    /**
     * A second call for the same connection keeps the existing session and its deadline. A new
     * connection under the same UUID replaces the old session with a fresh one whose 90 s window
     * starts now.
     */
    public static void markJoined(class_3222 player) {
        OfficialServerHandshake existing = SESSIONS.get(player.method_5667());
        if (existing != null && existing.belongsTo(player.field_13987)) {
            return;
        }
        SESSIONS.put(
            player.method_5667(),
            new OfficialServerHandshake(player.field_13987, player.method_5667(), nowMillis())
        );
    }

    /**
     * True only for the session of the player's current connection; a verified session from an
     * earlier connection does not count.
     */
    public static boolean isVerified(class_3222 player) {
        OfficialServerHandshake session = SESSIONS.get(player.method_5667());
        return session != null && session.belongsTo(player.field_13987) && session.verified();
    }

    public static void tick(MinecraftServer server) {
        tick++;
        // Example: with tick at 40 the check runs, and for 41 to 59 it returns early.
        if (tick % 20L != 0L) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            OfficialServerHandshake session = SESSIONS.get(player.method_5667());
            // Sessions already notified are skipped, so a timed-out player is reported once rather
            // than on every pass.
            if (session != null
                && session.belongsTo(player.field_13987)
                && !session.notified()
                && session.expired(nowMillis())) {
                notifyUnavailable(player, OfficialServerHandshake.Reason.TIMEOUT);
            }
        }
    }

    /**
     * Removal is limited to the session of this connection. The two-argument remove deletes only
     * if that exact session is still mapped, so a late disconnect from an old connection cannot
     * drop a newer session.
     */
    public static void forget(class_3222 player) {
        OfficialServerHandshake session = SESSIONS.get(player.method_5667());
        if (session != null && session.belongsTo(player.field_13987)) {
            SESSIONS.remove(player.method_5667(), session);
        }
    }

    /**
     * Resets all static state, including the tick counter, so a later initialize starts with no
     * sessions and no keys.
     */
    public static void clearRuntime() {
        SESSIONS.clear();
        privateKey = null;
        publicKey = null;
        tick = 0L;
    }

    public static Path publicKeyPath() {
        return PUBLIC_KEY_PATH;
    }

    /**
     * Layout: the 27 bytes of DOMAIN, then the UUID as 16 big-endian bytes with the most
     * significant half first, then the nonce. A 32-byte nonce gives 75 bytes.
     */
    static byte[] signedPayload(UUID playerUuid, byte[] nonce) {
        byte[] uuid = ByteBuffer.allocate(16)
            .putLong(playerUuid.getMostSignificantBits())
            .putLong(playerUuid.getLeastSignificantBits())
            .array();
        byte[] payload = new byte[DOMAIN.length + uuid.length + nonce.length];
        System.arraycopy(DOMAIN, 0, payload, 0, DOMAIN.length);
        System.arraycopy(uuid, 0, payload, DOMAIN.length, uuid.length);
        System.arraycopy(nonce, 0, payload, DOMAIN.length + uuid.length, nonce.length);
        return payload;
    }

    private static void answerChallenge(class_3222 player, byte[] nonce) {
        OfficialServerHandshake session = SESSIONS.get(player.method_5667());
        // A challenge without any session is reported as INVALID_CHALLENGE. With no session there
        // is no notified flag, so each such packet is reported again.
        if (session == null) {
            notifyUnavailable(player, OfficialServerHandshake.Reason.INVALID_CHALLENGE);
            return;
        }
        // A session from another connection is left alone, and the packet is ignored without
        // reporting.
        if (!session.belongsTo(player.field_13987)) {
            return;
        }
        try {
            OfficialServerHandshake.Proof proof = session.answer(
                nonce,
                privateKey,
                publicKey,
                nowMillis()
            );
            // Null means the session is finished or the last proof went out less than RETRY_MS
            // ago.
            if (proof == null) {
                return;
            }
            class_2540 response = new class_2540(Unpooled.buffer());
            // Field order is nonce, player UUID, public key, signature, and the client's reader
            // must use the same order.
            response.method_10813(proof.nonce());
            response.method_10797(proof.playerUuid());
            response.method_10813(proof.publicKey());
            response.method_10813(proof.signature());
            ServerPlayNetworking.send(player, RenrenixPackets.OFFICIAL_SERVER_PROOF, response);
        } catch (OfficialServerHandshake.Rejected rejection) {
            notifyUnavailable(player, rejection.reason());
        } catch (GeneralSecurityException exception) {
            RenrenixRpMod.LOGGER.error(
                "Signature officielle impossible pour {}.",
                player.method_7334().getName(),
                exception
            );
            notifyUnavailable(player, OfficialServerHandshake.Reason.IDENTITY_UNAVAILABLE);
        }
    }

    private static void acknowledge(class_3222 player, byte[] proofDigest) {
        OfficialServerHandshake session = SESSIONS.get(player.method_5667());
        if (session == null) {
            notifyUnavailable(player, OfficialServerHandshake.Reason.INVALID_ACK);
            return;
        }
        if (!session.belongsTo(player.field_13987)) {
            return;
        }
        try {
            // True only for the first valid acknowledgement, so the verified callback runs once
            // per session. Later identical acknowledgements return false.
            if (session.acknowledge(proofDigest, nowMillis())) {
                RenrenixRpMod.onOfficialClientVerified(player);
            }
        } catch (OfficialServerHandshake.Rejected rejection) {
            notifyUnavailable(player, rejection.reason());
        }
    }

    private static void notifyUnavailable(class_3222 player, OfficialServerHandshake.Reason reason) {
        OfficialServerHandshake session = SESSIONS.get(player.method_5667());
        // With a session, only the first report for its own connection goes through, and
        // markNotified also clears verified. Without a session, the report always proceeds.
        if (session != null && (!session.belongsTo(player.field_13987) || !session.markNotified())) {
            return;
        }
        RenrenixRpMod.LOGGER.warn(
            "Authentification officielle refusée pour {} : {}.",
            player.method_7334().getName(),
            reason
        );
        // TIMEOUT selects the timeout text; every other reason gets the generic failure text.
        player.field_13987.method_14367(class_2561.method_43470(
            reason == OfficialServerHandshake.Reason.TIMEOUT
                ? AUTHENTICATION_TIMEOUT_MESSAGE
                : AUTHENTICATION_FAILURE_MESSAGE
        ));
    }

    /**
     * Takes the first 8 bytes of the SHA-256 of the encoded key, as 16 hex characters, for the
     * startup log.
     */
    private static String fingerprint(PublicKey key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
        return HexFormat.of().formatHex(digest, 0, 8);
    }

    /**
     * Built on System.nanoTime, which is monotonic, so deadlines ignore wall-clock changes. Only
     * differences between these values mean anything.
     */
    private static long nowMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
