/*
 * Tracks the server-authentication handshake of the current client connection, along with the
 * state that depends on it. begin records the connection handler, works out whether it points at
 * the official endpoint and, if so, checks that the pinned public key file is usable; it then
 * creates a 32-byte random challenge and starts polling. tick drives the OfficialClientHandshake,
 * sending the challenge, the acknowledgement or disconnecting on timeout, while handleProof checks
 * the server's reply and marks the connection verified, which updateRoleplayName requires. All
 * state is static, and clear resets it when a handshake starts, fails or its connection ends;
 * WindowBranding is refreshed after these changes.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.security.OfficialClientHandshake;

import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;

public final class OfficialServerClientState {
    private static final byte[] DOMAIN =
            "RENRENIX-OFFICIAL-SERVER-V1".getBytes(StandardCharsets.UTF_8);
    private static final String AUTHENTICATION_FAILURE_MESSAGE =
            "Connexion Renrenix refusée : la vérification du serveur a échoué.\n"
                    + "Réparez l'installation depuis Renrenix Launcher, puis reconnectez-vous.";
    private static final String AUTHENTICATION_TIMEOUT_MESSAGE =
            "La confirmation sécurisée Renrenix n'est pas arrivée dans les 90 secondes.\n"
                    + "Le chargement ou la connexion peut être lent. Attendez la fin du chargement,"
                    + " puis reconnectez-vous.";
    private static final Path KEY_DIRECTORY = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("renrenix-rp");
    private static final Path TRUSTED_PUBLIC_KEY_PATH = KEY_DIRECTORY
            .resolve("official-server-trusted-public.x509");
    private static final Path LEGACY_PUBLIC_KEY_PATH = KEY_DIRECTORY
            .resolve("official-server-public.x509");
    private static final Path SERVER_PRIVATE_KEY_PATH = KEY_DIRECTORY
            .resolve("official-server-private.pk8");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] challenge;
    private static OfficialClientHandshake handshake;
    /**
     * The handler this state belongs to; entry points compare against it, so calls carrying any
     * other handler are ignored.
     */
    private static class_634 activeHandler;
    private static boolean verified;
    /**
     * Set in begin. Only official endpoints are checked against the pinned key and disconnected on
     * failure, and isOfficialServerVerified requires it.
     */
    private static boolean officialEndpoint;
    private static String roleplayName = "";

    private OfficialServerClientState() {
    }

    public static void prepareClientTrustStore() {
        ensureClientTrustStore();
    }

    /**
     * Reports failure as false instead of throwing; the exception is logged, and begin then
     * rejects an official connection.
     */
    private static boolean ensureClientTrustStore() {
        try {
            migrateLegacyClientPin();
            validateProvisionedClientPin();
            return true;
        } catch (Exception exception) {
            RenrenixRpMod.LOGGER.warn(
                    "La cle publique officielle Renrenix n'est pas utilisable ; l'identite RP restera masquee.",
                    exception);
            return false;
        }
    }

    public static void begin(class_310 client, class_634 handler) {
        // Ignores a handler that is not the client's current one (method_1562), and a repeated
        // begin for the same handler, so a handshake in progress is not restarted.
        if (client == null || handler == null || client.method_1562() != handler) {
            return;
        }
        if (activeHandler == handler) {
            return;
        }
        // Wipes whatever a previous connection left before recording the new one.
        clear();
        activeHandler = handler;
        officialEndpoint = matchesOfficialEndpoint(client);
        WindowBranding.refresh(client);
        if (officialEndpoint && !ensureClientTrustStore()) {
            rejectAuthentication(client, handler);
            return;
        }
        // A fresh random challenge is made for each connection; handleProof requires the server to
        // echo exactly these bytes.
        challenge = new byte[32];
        RANDOM.nextBytes(challenge);
        handshake = new OfficialClientHandshake(challenge, nowMillis());
        // Polls at once so the first action can happen without waiting for the next tick.
        tick(client);
    }

    public static void tick(class_310 client) {
        class_634 handler = activeHandler;
        if (!isActiveConnection(client, handler)
                || handshake == null
                || !handler.method_48296().method_10758()) {
            return;
        }

        // The handshake picks the action from the current time and from whether each channel can
        // be sent on; this method only carries that action out.
        OfficialClientHandshake.Action action = handshake.poll(
                nowMillis(),
                ClientPlayNetworking.canSend(RenrenixPackets.OFFICIAL_SERVER_CHALLENGE),
                ClientPlayNetworking.canSend(RenrenixPackets.OFFICIAL_SERVER_ACK));
        if (action == OfficialClientHandshake.Action.TIMEOUT) {
            rejectAuthentication(client, handler, AUTHENTICATION_TIMEOUT_MESSAGE);
            return;
        }
        if (action == OfficialClientHandshake.Action.CHALLENGE) {
            class_2540 buffer = new class_2540(Unpooled.buffer());
            buffer.method_10813(handshake.nonce());
            ClientPlayNetworking.send(RenrenixPackets.OFFICIAL_SERVER_CHALLENGE, buffer);
            return;
        }
        if (action == OfficialClientHandshake.Action.ACK) {
            class_2540 acknowledgement = new class_2540(Unpooled.buffer());
            acknowledgement.method_10813(handshake.digest());
            ClientPlayNetworking.send(RenrenixPackets.OFFICIAL_SERVER_ACK, acknowledgement);
            handshake.acknowledgeSent();
        }
    }

    public static void handleProof(
            class_310 client,
            class_634 handler,
            byte[] returnedChallenge,
            UUID serverPlayerUuid,
            byte[] encodedPublicKey,
            byte[] signature) {
        if (!isActiveConnection(client, handler)) {
            return;
        }
        // A reply with no handshake in progress, or whose echoed challenge differs, is a failure;
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (challenge == null
                || handshake == null
                || !MessageDigest.isEqual(challenge, returnedChallenge)) {
            rejectAuthentication(client, handler);
            return;
        }
        // A reply that arrives after the deadline of an unfinished handshake is refused with the
        // timeout message instead of the generic one.
        if (!handshake.completed() && nowMillis() >= handshake.deadlineMillis()) {
            rejectAuthentication(client, handler, AUTHENTICATION_TIMEOUT_MESSAGE);
            return;
        }
        try {
            // Any exception from accept, including a key rejected by matchesProvisionedPublicKey,
            // lands in the catch and rejects the connection.
            handshake.accept(
                    handler.method_2879().getId(),
                    serverPlayerUuid,
                    returnedChallenge,
                    encodedPublicKey,
                    signature,
                    OfficialServerClientState::matchesProvisionedPublicKey,
                    nowMillis());
            // verified is set only after accept returns; the following tick polls at once, which
            // is where an ACK action would be sent.
            verified = true;
            tick(client);
            WindowBranding.refresh(client);
        } catch (Exception exception) {
            rejectAuthentication(client, handler);
        }
    }

    public static boolean isVerified() {
        return verified;
    }

    public static boolean isOfficialServerVerified() {
        return verified && officialEndpoint;
    }

    public static String roleplayName() {
        return roleplayName;
    }

    public static void updateRoleplayName(class_310 client, class_634 handler, String name) {
        // Names are kept only for the active connection after it has been verified as official;
        // null becomes an empty string and other values are trimmed.
        if (!isActiveConnection(client, handler) || !isOfficialServerVerified()) {
            return;
        }
        roleplayName = name == null ? "" : name.trim();
        WindowBranding.refresh(client);
    }

    public static void clear() {
        challenge = null;
        handshake = null;
        activeHandler = null;
        verified = false;
        officialEndpoint = false;
        roleplayName = "";
    }

    public static void end(class_310 client, class_634 handler) {
        // Only the handler that owns the state can end it, so ending an older connection does not
        // wipe a newer handshake.
        if (activeHandler != handler) {
            return;
        }
        clear();
        WindowBranding.refresh(client);
    }

    private static byte[] signedPayload(UUID playerUuid, byte[] nonce) {
        if (playerUuid == null) {
            throw new IllegalStateException("UUID Microsoft indisponible");
        }
        byte[] uuid = ByteBuffer.allocate(16)
                .putLong(playerUuid.getMostSignificantBits())
                .putLong(playerUuid.getLeastSignificantBits())
                .array();
        byte[] payload = Arrays.copyOf(DOMAIN, DOMAIN.length + uuid.length + nonce.length);
        System.arraycopy(uuid, 0, payload, DOMAIN.length, uuid.length);
        System.arraycopy(nonce, 0, payload, DOMAIN.length + uuid.length, nonce.length);
        return payload;
    }

    private static boolean matchesProvisionedPublicKey(byte[] encodedPublicKey) throws Exception {
        // Non-official endpoints accept any key here; for the official endpoint the key has to
        // match the pinned file.
        if (!officialEndpoint) {
            return true;
        }
        return OfficialServerTrustPolicy.matchesProvisionedKey(TRUSTED_PUBLIC_KEY_PATH, encodedPublicKey);
    }

    private static boolean matchesOfficialEndpoint(class_310 client) {
        // Returns false when method_1496 is true or method_1576 returns a server; otherwise it
        // compares the current entry's field_3761 address.
        if (client == null || client.method_1496() || client.method_1576() != null) {
            return false;
        }
        class_642 current = client.method_1558();
        return current != null
                && RenrenixClientEndpoint.matchesConnectedAddress(current.field_3761);
    }

    private static void migrateLegacyClientPin() throws Exception {
        // Migration is skipped when a server private key file exists or no legacy public key file
        // is present; a legacy file that does not parse throws, and ensureClientTrustStore logs
        // that.
        if (Files.exists(SERVER_PRIVATE_KEY_PATH)
                || !Files.isRegularFile(LEGACY_PUBLIC_KEY_PATH)) {
            return;
        }
        byte[] legacy = Files.readAllBytes(LEGACY_PUBLIC_KEY_PATH);
        // Vérifie que l'ancien fichier contient bien une clé publique Ed25519 X.509.
        KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(legacy));
        if (!OfficialServerTrustPolicy.matchesBundledKey(legacy)) {
            // Seule une clé identique à la clé embarquée est migrée.
            return;
        }

        Files.createDirectories(KEY_DIRECTORY);
        // An existing pin is never overwritten, because CREATE_NEW fails instead of replacing it.
        if (!Files.exists(TRUSTED_PUBLIC_KEY_PATH)) {
            try {
                Files.write(
                        TRUSTED_PUBLIC_KEY_PATH,
                        legacy,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException ignored) {
                // Le fichier a été créé entre-temps ; la relecture ci-dessous décide.
            }
        }
        if (Files.isRegularFile(TRUSTED_PUBLIC_KEY_PATH)
                && MessageDigest.isEqual(Files.readAllBytes(TRUSTED_PUBLIC_KEY_PATH), legacy)) {
            // L'ancienne copie n'est supprimée que si le pin de confiance est identique.
            Files.deleteIfExists(LEGACY_PUBLIC_KEY_PATH);
        }
    }

    private static void validateProvisionedClientPin() throws Exception {
        // A false result is turned into an exception so that ensureClientTrustStore treats the pin
        // as unusable.
        if (!OfficialServerTrustPolicy.provisionBundledKeyIfMissing(TRUSTED_PUBLIC_KEY_PATH)) {
            throw new GeneralSecurityException(
                    "Le pin officiel existant est invalide ou different : "
                            + TRUSTED_PUBLIC_KEY_PATH);
        }
    }

    static boolean isActiveConnection(class_310 client, class_634 handler) {
        // True only for the handler recorded by begin, and only while the client still reports it
        // as current.
        return client != null && handler != null && activeHandler == handler && client.method_1562() == handler;
    }

    private static void rejectAuthentication(class_310 client, class_634 handler) {
        rejectAuthentication(client, handler, AUTHENTICATION_FAILURE_MESSAGE);
    }

    private static void rejectAuthentication(class_310 client, class_634 handler, String message) {
        // Seule une connexion active vers l'endpoint officiel est coupée en cas d'échec.
        boolean disconnect = officialEndpoint && isActiveConnection(client, handler);
        // disconnect is computed first because clear resets officialEndpoint and activeHandler,
        // after which isActiveConnection would be false.
        clear();
        WindowBranding.refresh(client);
        if (disconnect) {
            handler.method_48296().method_10747(class_2561.method_43470(message));
        }
    }

    private static long nowMillis() {
        // Uses the monotonic nanosecond clock in milliseconds, so deadlines do not move when the
        // wall clock changes.
        return System.nanoTime() / 1_000_000L;
    }
}
