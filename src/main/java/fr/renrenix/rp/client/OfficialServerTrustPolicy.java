/*
 * Holds a bundled public key anchor and makes sure a copy of it exists on disk at a given path.
 * bundledPublicKey decodes the Base64 constant, checks its SHA-256 against the hex constant and
 * parses it as an Ed25519 X.509 key before returning the bytes. Every other method goes through
 * it, so a broken constant fails with GeneralSecurityException rather than producing a false
 * match. provisionBundledKeyIfMissing writes the bytes only when no file exists, then requires a
 * regular file, links not followed, whose content equals them. matchesProvisionedKey provisions
 * first and then compares the received bytes with the bundled ones in constant time.
 */
package fr.renrenix.rp.client;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

final class OfficialServerTrustPolicy {
    static final String TRUSTED_PUBLIC_KEY_BASE64 =
        "MCowBQYDK2VwAyEARHTGwaLvWi3DUV0ORcVxZPFLA8pA0Xo27PsjkaKXtjo=";

    static final String TRUSTED_PUBLIC_KEY_SHA256 =
        "CBF055CB5FFFC845A78394929F2B886907DFC334A831924B02D59170B4F5D60A";

    private OfficialServerTrustPolicy() {
    }

    /**
     * Returns false for a null path or a path with no parent, since the parent directory is
     * created first. An existing file is never overwritten: a file with other content, or a
     * symbolic link, yields false instead of being replaced.
     */
    static boolean provisionBundledKeyIfMissing(Path trustedPublicKey) throws IOException, GeneralSecurityException {
        if (trustedPublicKey == null || trustedPublicKey.getParent() == null) {
            return false;
        }

        byte[] bundled = bundledPublicKey();
        Files.createDirectories(trustedPublicKey.getParent());
        if (!Files.exists(trustedPublicKey, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.write(
                    trustedPublicKey,
                    bundled,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
                );
            } catch (FileAlreadyExistsException ignored) {
                // Created between the check and the write; its content is verified below.
            }
        }
        return isExactRegularFile(trustedPublicKey, bundled);
    }

    static boolean matchesProvisionedKey(Path trustedPublicKey, byte[] receivedPublicKey)
        throws IOException, GeneralSecurityException {
        if (receivedPublicKey == null || receivedPublicKey.length == 0
            || !provisionBundledKeyIfMissing(trustedPublicKey)) {
            return false;
        }
        // The received key is compared with the bundled bytes, not with the file content; the file
        // only has to match for this line to be reached. A null or empty received key returns
        // false before any disk access.
        return MessageDigest.isEqual(bundledPublicKey(), receivedPublicKey);
    }

    static boolean matchesBundledKey(byte[] candidate) throws GeneralSecurityException {
        return candidate != null && MessageDigest.isEqual(bundledPublicKey(), candidate);
    }

    static byte[] bundledPublicKey() throws GeneralSecurityException {
        byte[] encoded;
        try {
            encoded = Base64.getDecoder().decode(TRUSTED_PUBLIC_KEY_BASE64);
        } catch (IllegalArgumentException exception) {
            throw new GeneralSecurityException("Ancre publique Renrenix Base64 invalide", exception);
        }

        byte[] expectedDigest = HexFormat.of().parseHex(TRUSTED_PUBLIC_KEY_SHA256);
        byte[] actualDigest = MessageDigest.getInstance("SHA-256").digest(encoded);
        if (!MessageDigest.isEqual(expectedDigest, actualDigest)) {
            throw new GeneralSecurityException("Empreinte de l'ancre publique Renrenix invalide");
        }

        // The generated key is discarded; this call exists only so that an encoding that is not a
        // valid Ed25519 X.509 key throws.
        KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        return encoded;
    }

    private static boolean isExactRegularFile(Path path, byte[] expected) throws IOException {
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
            && MessageDigest.isEqual(Files.readAllBytes(path), expected);
    }
}
