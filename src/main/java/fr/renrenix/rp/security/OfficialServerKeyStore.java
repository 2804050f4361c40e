/*
 * Loads or creates the Ed25519 key pair that identifies the official server, kept as a PKCS#8
 * private file and an X.509 public file. loadOrCreate normalises both paths and then takes one of
 * three routes. If both files are present, they are tightened to owner-only permissions, parsed
 * and checked to match. If exactly one is present, or none is present while existingRpData is
 * true, it fails without writing anything. If none is present on a fresh install, it generates,
 * self-checks and writes a new pair. loadOrCreate never inspects the data tree itself; it relies
 * on the existingRpData flag, which hasExistingRpData can compute.
 */
package fr.renrenix.rp.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Official Ed25519 server-key lifecycle.
 *
 * <p>Key generation is allowed only for a fresh installation. The presence of
 * an existing RP data tree, a complete public/private pair, or an incomplete
 * partial pair blocks generation fail-closed.</p>
 */
final class OfficialServerKeyStore {
    /**
     * Fixed message that is signed and then verified only to prove that a private key and a public
     * key belong together; it differs from the protocol DOMAIN prefix at its 26th character, so it
     * can never equal a protocol payload.
     */
    private static final byte[] PAIR_CHECK =
            "RENRENIX-OFFICIAL-SERVER-PAIR-CHECK-V1".getBytes(StandardCharsets.UTF_8);
    /**
     * Upper bound in bytes on a key file, checked before reading so that an oversized file is
     * rejected instead of being loaded whole.
     */
    private static final int MAX_ENCODED_KEY_BYTES = 4096;
    /**
     * Owner may read, write and enter; nobody else has access. This is applied to the key
     * directory.
     */
    private static final Set<PosixFilePermission> DIRECTORY_PERMISSIONS =
            PosixFilePermissions.fromString("rwx------");
    /**
     * Owner may read and write; nobody else has access. This is applied to both key files on load
     * and on creation.
     */
    private static final Set<PosixFilePermission> KEY_PERMISSIONS =
            PosixFilePermissions.fromString("rw-------");

    /**
     * generated is true only when this call created a new pair, and false when an existing pair
     * was loaded.
     */
    record LoadedKeys(PrivateKey privateKey, PublicKey publicKey, boolean generated) {
    }

    private OfficialServerKeyStore() {
    }

    static LoadedKeys loadOrCreate(Path privateKeyPath, Path publicKeyPath,
                                          boolean existingRpData)
            throws IOException, GeneralSecurityException {
        // Paths are made absolute and normalised first, so "keys/a.pk8" and "./keys/../keys/a.pk8"
        // compare equal in every check below.
        Path privatePath = requirePath(privateKeyPath, "Chemin de cle privee absent");
        Path publicPath = requirePath(publicKeyPath, "Chemin de cle publique absent");
        // One file cannot hold both encodings, so this is refused before anything is read or
        // written.
        if (privatePath.equals(publicPath)) {
            throw new GeneralSecurityException(
                    "Les cles privee et publique doivent utiliser deux fichiers distincts");
        }
        boolean privateExists = Files.exists(privatePath);
        boolean publicExists = Files.exists(publicPath);
        // Exactly one file present means a partial pair. Regenerating would replace the server
        // identity, so the error names the missing file and nothing is written.
        if (privateExists != publicExists) {
            String missing = privateExists ? publicPath.getFileName().toString()
                    : privatePath.getFileName().toString();
            throw new GeneralSecurityException(
                    "Paire Ed25519 incomplete : " + missing
                            + " est absent. Restaurez ensemble les deux fichiers "
                            + "depuis la meme sauvegarde; aucune cle ne sera regeneree.");
        }

        // For an existing pair, permissions are tightened before reading, and the keys are
        // returned only after the signature round trip in verifyMatchingPair succeeds.
        if (privateExists) {
            requireRegularFile(privatePath, "cle privee PKCS#8");
            requireRegularFile(publicPath, "cle publique X.509");
            // privatePath is absolute here, so its parent is null only for a root path, in which
            // case restrictDirectory does nothing.
            restrictDirectory(privatePath.getParent());
            restrictKey(privatePath);
            restrictKey(publicPath);
            PrivateKey privateKey = readPrivateKey(privatePath);
            PublicKey publicKey = readPublicKey(publicPath);
            verifyMatchingPair(privateKey, publicKey);
            return new LoadedKeys(privateKey, publicKey, false);
        }

        // Neither file exists but the caller reports RP data. Generating here would give an
        // existing installation a new identity, so it fails instead.
        if (existingRpData) {
            throw new GeneralSecurityException(
                    "Donnees RP existantes detectees, mais la paire Ed25519 officielle est absente. "
                            + "Restaurez official-server-private.pk8 et official-server-public.x509 "
                            + "depuis la meme sauvegarde; aucune nouvelle identite ne sera generee.");
        }

        Path privateParent = requireParent(privatePath);
        Path publicParent = requireParent(publicPath);
        // Generation needs both files in one directory so that the single restrictDirectory call
        // below covers both.
        if (!privateParent.equals(publicParent)) {
            throw new GeneralSecurityException(
                    "Les deux cles officielles doivent partager le meme dossier protege");
        }
        // The directory is created and restricted before any key bytes are written.
        Files.createDirectories(privateParent);
        restrictDirectory(privateParent);

        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The fresh pair is self-checked before anything touches disk.
        verifyMatchingPair(pair.getPrivate(), pair.getPublic());
        // The private key is written first. writeNewKey refuses to replace an existing file and
        // removes its own file if the write fails.
        writeNewKey(privatePath, pair.getPrivate().getEncoded());
        boolean publicCreated = false;
        // If the public write fails, the private file is deleted so that the next start does not
        // hit the incomplete-pair error above; the exception still propagates.
        try {
            writeNewKey(publicPath, pair.getPublic().getEncoded());
            publicCreated = true;
        } finally {
            if (!publicCreated) {
                Files.deleteIfExists(privatePath);
            }
        }
        return new LoadedKeys(pair.getPrivate(), pair.getPublic(), true);
    }

    /**
     * Returns true when the path exists and is either not a directory or holds at least one
     * regular file at any depth. A null or missing path, or a tree of only empty directories,
     * returns false. For example, data/ holding empty data/a/ and data/b/ gives false, and adding
     * data/a/x.json gives true.
     */
    static boolean hasExistingRpData(Path rpDataDirectory) throws IOException {
        if (rpDataDirectory == null || !Files.exists(rpDataDirectory)) {
            return false;
        }
        if (!Files.isDirectory(rpDataDirectory)) {
            return true;
        }
        try (Stream<Path> paths = Files.walk(rpDataDirectory)) {
            // The root itself is excluded, and anyMatch stops the walk at the first regular file.
            return paths.anyMatch(path -> !path.equals(rpDataDirectory) && Files.isRegularFile(path));
        }
    }

    /**
     * Signs PAIR_CHECK with the private key and verifies the result with the public key. Two keys
     * that each parse correctly but come from different pairs fail here with their own message.
     */
    static void verifyMatchingPair(PrivateKey privateKey, PublicKey publicKey)
            throws GeneralSecurityException {
        if (privateKey == null || publicKey == null) {
            throw new GeneralSecurityException("Paire Ed25519 absente");
        }
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(PAIR_CHECK);
        byte[] signature = signer.sign();
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(PAIR_CHECK);
            if (!verifier.verify(signature)) {
                throw new GeneralSecurityException(
                        "Les cles Ed25519 PKCS#8 et X.509 sont valides mais ne correspondent pas");
            }
        } finally {
            // The test signature is zeroed whether verification passes or throws.
            Arrays.fill(signature, (byte) 0);
        }
    }

    /**
     * Reads a size-bounded file and decodes it as PKCS#8 Ed25519, zeroing the raw bytes on every
     * path. A parse failure is rethrown with the file name and the original cause.
     */
    private static PrivateKey readPrivateKey(Path path) throws IOException, GeneralSecurityException {
        byte[] encoded = readBounded(path, "cle privee PKCS#8");
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException(
                    "Cle privee Ed25519 PKCS#8 invalide dans " + path.getFileName(), e);
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /**
     * Works like readPrivateKey, but for the X.509 public encoding.
     */
    private static PublicKey readPublicKey(Path path) throws IOException, GeneralSecurityException {
        byte[] encoded = readBounded(path, "cle publique X.509");
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException(
                    "Cle publique Ed25519 X.509 invalide dans " + path.getFileName(), e);
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    private static byte[] readBounded(Path path, String label) throws IOException {
        long size = Files.size(path);
        // Accepts sizes from 1 to MAX_ENCODED_KEY_BYTES inclusive. An empty file or one of 4097
        // bytes fails before any read.
        if (size < 1L || size > MAX_ENCODED_KEY_BYTES) {
            throw new IOException(label + " de taille invalide dans " + path.getFileName());
        }
        return Files.readAllBytes(path);
    }

    /**
     * Writes a key into a file that must not exist yet. The bytes are copied into a local array,
     * and that array is zeroed afterwards.
     */
    private static void writeNewKey(Path path, byte[] encoded) throws IOException {
        byte[] copy = Arrays.copyOf(encoded, encoded.length);
        try {
            // createFile fails if the path already exists, so an existing key is never
            // overwritten. Where POSIX attributes are unsupported, the file is created without
            // them.
            Files.createFile(path, PosixFilePermissions.asFileAttribute(KEY_PERMISSIONS));
        } catch (UnsupportedOperationException e) {
            Files.createFile(path);
        }
        boolean written = false;
        try {
            Files.write(path, copy);
            restrictKey(path);
            written = true;
        } finally {
            Arrays.fill(copy, (byte) 0);
            // A failure during the write or the permission change deletes the partly written file,
            // so no truncated key is left. A failure inside createFile never reaches this block,
            // so a pre-existing file is left alone.
            if (!written) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * A null directory is skipped.
     */
    private static void restrictDirectory(Path directory) throws IOException {
        if (directory == null) {
            return;
        }
        try {
            Files.setPosixFilePermissions(directory, DIRECTORY_PERMISSIONS);
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX platforms rely on the file system ACL.
        }
    }

    private static void restrictKey(Path path) throws IOException {
        try {
            Files.setPosixFilePermissions(path, KEY_PERMISSIONS);
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX platforms rely on the file system ACL.
        }
    }

    /**
     * A directory or a missing path at the key location fails here, before any read is attempted.
     */
    private static void requireRegularFile(Path path, String label) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException(label + " introuvable ou non regulier : " + path);
        }
    }

    /**
     * A null path becomes a GeneralSecurityException carrying the caller's message; otherwise the
     * absolute, normalised form is returned.
     */
    private static Path requirePath(Path path, String message) throws GeneralSecurityException {
        if (path == null) {
            throw new GeneralSecurityException(message);
        }
        return path.toAbsolutePath().normalize();
    }

    /**
     * The path is already absolute, so a null parent means the key path is a file-system root.
     */
    private static Path requireParent(Path path) throws GeneralSecurityException {
        Path parent = path.getParent();
        if (parent == null) {
            throw new GeneralSecurityException("Dossier de cle officiel absent pour " + path);
        }
        return parent;
    }

}
