package fr.renrenix.rp.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 signature of a key record's canonical text, written as unpadded URL-safe Base64.
 */
final class GuildKeySignature {
	private GuildKeySignature() {
	}

	static String sign(byte[] secret, String canonical) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding()
					.encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception exception) {
			throw new IllegalStateException("Impossible de signer la clé.", exception);
		}
	}

	/**
	 * Missing input fails. The comparison takes the same time wherever the strings differ.
	 */
	static boolean verify(byte[] secret, String canonical, String signature) {
		if (secret == null || secret.length == 0 || canonical == null || signature == null || signature.isEmpty()) {
			return false;
		}
		return MessageDigest.isEqual(
				sign(secret, canonical).getBytes(StandardCharsets.US_ASCII),
				signature.getBytes(StandardCharsets.US_ASCII));
	}
}
