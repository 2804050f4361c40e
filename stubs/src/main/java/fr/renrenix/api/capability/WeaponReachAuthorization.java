// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.capability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Describes a weapon reach grant in capability metadata: which weapon (item id and a digest of
 * its data), which hand, and whether it holds while equipped or for one attack.
 */
public final class WeaponReachAuthorization {
    private WeaponReachAuthorization() {
    }

    public enum Scope { EQUIPPED, ATTACK }

    public enum WeaponHand { MAIN_HAND, OFF_HAND }

    /** A weapon told apart by item id and by the SHA-256 of its data text. */
    public record WeaponIdentity(String itemId, String dataDigest) {
    }

    public static WeaponIdentity identify(String itemId, String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return new WeaponIdentity(itemId, HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static Map<String, String> metadata(WeaponIdentity identity, WeaponHand hand, Scope scope) {
        return Map.of(
            "weapon.item", identity.itemId(),
            "weapon.data", identity.dataDigest(),
            "weapon.hand", hand.name().toLowerCase(Locale.ROOT),
            "weapon.scope", scope.name().toLowerCase(Locale.ROOT));
    }
}
