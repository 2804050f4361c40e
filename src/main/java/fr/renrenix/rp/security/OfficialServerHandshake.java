/*
 * Holds the server side of the identity check for one connection. The deadline is TIMEOUT_MS after
 * join, one signed proof is created for the first valid nonce and resent at most every RETRY_MS,
 * and one acknowledgement must carry the proof's digest. answer must produce a proof before
 * acknowledge can succeed, since the digest is set there. A session ends either verified or
 * notified, and markNotified also clears verified, so a reported session never reads as verified.
 */
package fr.renrenix.rp.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;
import java.util.UUID;

/** Authentication state for exactly one server connection. */
public final class OfficialServerHandshake {
    public static final long TIMEOUT_MS = 90_000L;
    public static final long RETRY_MS = 2_000L;

    public enum Reason {
        TIMEOUT,
        INVALID_CHALLENGE,
        INVALID_ACK,
        IDENTITY_UNAVAILABLE
    }

    public static final class Rejected extends Exception {
        private final Reason reason;

        public Rejected(Reason reason) {
            super(reason.name());
            this.reason = reason;
        }

        public Reason reason() {
            return reason;
        }
    }

    /**
     * Arrays are copied on the way in and on every accessor call, so holders of a Proof cannot
     * change the nonce, key or signature it carries.
     */
    public record Proof(byte[] nonce, UUID playerUuid, byte[] publicKey, byte[] signature) {
        public Proof {
            nonce = nonce.clone();
            publicKey = publicKey.clone();
            signature = signature.clone();
        }

        public byte[] nonce() {
            return nonce.clone();
        }

        public byte[] publicKey() {
            return publicKey.clone();
        }

        public byte[] signature() {
            return signature.clone();
        }
    }

    private final Object connection;
    private final UUID playerUuid;
    private final long deadlineMillis;
    private Proof proof;
    private byte[] digest;
    private long lastProofMillis;
    private boolean proofSent;
    private boolean verified;
    private boolean notified;

    public OfficialServerHandshake(Object connection, UUID playerUuid, long joinedMillis) {
        this.connection = Objects.requireNonNull(connection);
        this.playerUuid = Objects.requireNonNull(playerUuid);
        this.deadlineMillis = joinedMillis + TIMEOUT_MS;
    }

    /**
     * Compares by reference, so only the exact connection object the session was built with
     * matches.
     */
    public boolean belongsTo(Object candidate) {
        return connection == candidate;
    }

    public boolean verified() {
        return verified;
    }

    public boolean notified() {
        return notified;
    }

    public long deadlineMillis() {
        return deadlineMillis;
    }

    /**
     * A verified session never expires. Example: joining at 10,000 ms gives a deadline of 100,000,
     * and at 100,000 an unverified session is expired.
     */
    public boolean expired(long now) {
        return !verified && now >= deadlineMillis;
    }

    public boolean markNotified() {
        if (notified) {
            return false;
        }
        notified = true;
        verified = false;
        return true;
    }

    /** @return the proof to send now, or null if nothing should be sent (finished session or too early to retry). */
    public Proof answer(byte[] nonce, PrivateKey privateKey, PublicKey publicKey, long now)
        throws Rejected, GeneralSecurityException {
        if (verified || notified) {
            return null;
        }
        if (expired(now)) {
            throw new Rejected(Reason.TIMEOUT);
        }
        // The first valid nonce is pinned: once a proof exists, a challenge with any other nonce
        // is rejected instead of being signed.
        if (nonce == null
            || nonce.length != 32
            || (proof != null && !MessageDigest.isEqual(proof.nonce, nonce))) {
            throw new Rejected(Reason.INVALID_CHALLENGE);
        }
        // The signature is computed only once, and retries resend the same proof.
        if (proof == null) {
            if (privateKey == null || publicKey == null) {
                throw new Rejected(Reason.IDENTITY_UNAVAILABLE);
            }
            byte[] signature = OfficialServerProtocol.sign(privateKey, playerUuid, nonce);
            proof = new Proof(nonce, playerUuid, publicKey.getEncoded(), signature);
            digest = OfficialServerProtocol.digest(signature);
        }
        // Example: with the proof sent at 5,000 ms, a challenge at 6,500 gets null and one at
        // 7,000 gets the proof again.
        if (proofSent && now - lastProofMillis < RETRY_MS) {
            return null;
        }
        proofSent = true;
        lastProofMillis = now;
        return proof;
    }

    /** @return true exactly once for a valid acknowledgement. */
    public boolean acknowledge(byte[] receivedDigest, long now) throws Rejected {
        // A notified session ignores acknowledgements without throwing, so it is not reported
        // again.
        if (notified) {
            return false;
        }
        if (expired(now)) {
            throw new Rejected(Reason.TIMEOUT);
        }
        // Fails when no proof has been produced yet (digest is null) or the bytes differ. This
        // runs before the verified check, so a wrong digest is rejected even after success.
        if (digest == null
            || receivedDigest == null
            || !MessageDigest.isEqual(digest, receivedDigest)) {
            throw new Rejected(Reason.INVALID_ACK);
        }
        // A repeated correct acknowledgement returns false, so the caller's verified handling runs
        // once.
        if (verified) {
            return false;
        }
        verified = true;
        return true;
    }
}
