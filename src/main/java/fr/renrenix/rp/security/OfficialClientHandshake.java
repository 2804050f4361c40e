/*
 * Tracks the client's side of checking the server's identity for one connection. The caller polls
 * with the readiness of each channel. poll returns CHALLENGE until accept takes a valid signed
 * proof, then ACK until acknowledgeSent is called, then NONE unless a repeated identical proof
 * re-arms the acknowledgement. TIMEOUT_MS and RETRY_MS are read from OfficialServerHandshake, so
 * both sides share the same 90 s window and 2 s resend gap.
 */
package fr.renrenix.rp.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

public final class OfficialClientHandshake {
    public enum Action {
        NONE,
        CHALLENGE,
        ACK,
        TIMEOUT
    }

    @FunctionalInterface
    public interface PinVerifier {
        boolean matches(byte[] publicKey) throws Exception;
    }

    private final byte[] nonce;
    private final long deadlineMillis;
    private long lastAttemptMillis;
    private boolean attempted;
    private boolean verified;
    private boolean ackSent;
    private boolean ackRequested;
    private UUID acceptedPlayer;
    private byte[] acceptedKey;
    private byte[] acceptedSignature;
    private byte[] digest;

    public OfficialClientHandshake(byte[] nonce, long startedMillis) {
        // The nonce must be exactly 32 bytes and is copied, so later changes to the caller's array
        // cannot alter the value that accept compares.
        if (nonce == null || nonce.length != 32) {
            throw new IllegalArgumentException("Nonce must contain 32 bytes");
        }
        this.nonce = nonce.clone();
        this.deadlineMillis = startedMillis + OfficialServerHandshake.TIMEOUT_MS;
    }

    public byte[] nonce() {
        return nonce.clone();
    }

    public boolean verified() {
        return verified;
    }

    public long deadlineMillis() {
        return deadlineMillis;
    }

    public byte[] digest() {
        return digest == null ? null : digest.clone();
    }

    public void acknowledgeSent() {
        if (verified) {
            ackSent = true;
            ackRequested = false;
        }
    }

    public boolean completed() {
        return verified && ackSent;
    }

    public Action poll(long now, boolean challengeChannel, boolean ackChannel) {
        // Once verified and acknowledged, nothing more is sent unless accept saw the same proof
        // again and set ackRequested.
        if (completed() && !ackRequested) return Action.NONE;
        // The deadline only matters before completion, so a finished handshake never reports
        // TIMEOUT even after the deadline has passed.
        if (!completed() && now >= deadlineMillis) return Action.TIMEOUT;
        boolean ready = verified ? ackChannel : challengeChannel;
        // The first attempt in each phase goes out at once, and later ones wait RETRY_MS. Example:
        // with the last attempt at 1,000 ms, a poll at 2,500 returns NONE and one at 3,000 sends
        // again.
        if (ready && (!attempted || now - lastAttemptMillis >= OfficialServerHandshake.RETRY_MS)) {
            attempted = true;
            lastAttemptMillis = now;
            return verified ? Action.ACK : Action.CHALLENGE;
        }
        return Action.NONE;
    }

    /** @return true only the first time the proof is cryptographically accepted. */
    public boolean accept(
        UUID expectedPlayer,
        UUID returnedPlayer,
        byte[] returnedNonce,
        byte[] publicKey,
        byte[] signature,
        PinVerifier pin,
        long now
    ) throws Exception {
        // Player and nonce are checked before anything else, with the constant-time
        // MessageDigest.isEqual for the nonce.
        if (expectedPlayer == null
            || !expectedPlayer.equals(returnedPlayer)
            || returnedNonce == null
            || !MessageDigest.isEqual(nonce, returnedNonce)) {
            throw new GeneralSecurityException("Wrong connection or challenge");
        }
        // After verification, a resent proof must match the stored key and signature byte for
        // byte. Anything else is rejected rather than verified again.
        if (verified) {
            if (!acceptedPlayer.equals(returnedPlayer)
                || publicKey == null
                || signature == null
                || !MessageDigest.isEqual(acceptedKey, publicKey)
                || !MessageDigest.isEqual(acceptedSignature, signature)) {
                throw new GeneralSecurityException("Changed proof after verification");
            }
            // Re-arm only the ACK for a repeated identical proof; the deadline is unchanged.
            ackRequested = true;
            return false;
        }
        // The deadline is enforced only for the first acceptance. The pin check runs before the
        // key bytes are parsed as an X.509 Ed25519 key.
        if (now >= deadlineMillis) throw new GeneralSecurityException("Proof expired");
        if (publicKey == null || signature == null || !pin.matches(publicKey)) {
            throw new GeneralSecurityException("Untrusted server key");
        }
        PublicKey key = KeyFactory.getInstance("Ed25519")
            .generatePublic(new X509EncodedKeySpec(publicKey));
        if (!OfficialServerProtocol.verify(key, returnedPlayer, returnedNonce, signature)) {
            throw new GeneralSecurityException("Invalid server signature");
        }
        acceptedPlayer = returnedPlayer;
        acceptedKey = publicKey.clone();
        acceptedSignature = signature.clone();
        // The digest of the signature is the value the server's acknowledge compares against, and
        // both sides derive it with OfficialServerProtocol.digest.
        digest = OfficialServerProtocol.digest(signature);
        verified = true;
        // Clearing attempted lets poll send the first ACK immediately instead of waiting out the
        // gap since the last CHALLENGE.
        attempted = false;
        return true;
    }
}
