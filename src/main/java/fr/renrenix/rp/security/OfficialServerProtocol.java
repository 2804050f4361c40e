/*
 * Builds the exact byte string the official server signs for one player challenge, and signs,
 * verifies and hashes it with Ed25519 and SHA-256. sign and verify both go through payload, so a
 * signature binds the domain label, the player UUID and the nonce together.
 */
package fr.renrenix.rp.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.UUID;

/** Canonical payload signed by the official RP server. */
public final class OfficialServerProtocol {
    private static final byte[] DOMAIN = "RENRENIX-OFFICIAL-SERVER-V1".getBytes(StandardCharsets.UTF_8);

    private OfficialServerProtocol() {
    }

    /**
     * The layout is DOMAIN, then the UUID as 16 big-endian bytes with the most significant long
     * first, then the nonce unchanged. With a 32-byte nonce the result is 27 + 16 + 32 = 75 bytes,
     * and an empty nonce gives 43 bytes.
     */
    public static byte[] payload(UUID playerUuid, byte[] nonce) {
        if (playerUuid == null) {
            throw new IllegalArgumentException("UUID Microsoft indisponible");
        }
        if (nonce == null) {
            throw new IllegalArgumentException("Défi cryptographique absent");
        }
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

    public static byte[] sign(PrivateKey privateKey, UUID playerUuid, byte[] nonce)
            throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(payload(playerUuid, nonce));
        return signer.sign();
    }

    public static boolean verify(PublicKey publicKey, UUID playerUuid, byte[] nonce, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey);
        verifier.update(payload(playerUuid, nonce));
        // Returns false for a wrong signature. A null UUID or nonce throws from payload before any
        // verification happens.
        return verifier.verify(signature);
    }

    /**
     * Returns the 32-byte SHA-256 hash of the signature bytes.
     */
    public static byte[] digest(byte[] signature) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(signature);
    }
}
