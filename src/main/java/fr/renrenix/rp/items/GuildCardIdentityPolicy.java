/*
 * Decides whether an expected identity is matched by a credential, or by any credential in an
 * inventory read slot by slot. `matches` needs the created and registered flags, then equal
 * owners, a four-digit code other than 0000, and a non-blank character token, with each value
 * equal on both sides. `inventoryContains` asks `credentialAt` for slots 0 to size-1 and stops at
 * the first match.
 */
package fr.renrenix.rp.items;

import java.util.UUID;
import java.util.function.IntFunction;

/** Pure credential validation shared by runtime inventory checks. */
public final class GuildCardIdentityPolicy {
    private GuildCardIdentityPolicy() {}

    public record Identity(UUID owner, String code, String characterToken, boolean characterCreated, boolean guildRegistered) {}

    public record Credential(UUID owner, String code, String characterToken) {}

    public static boolean matches(final Identity expected, final Credential credential) {
        return expected != null && credential != null
                && expected.characterCreated() && expected.guildRegistered()
                && expected.owner() != null && expected.owner().equals(credential.owner())
                && expected.code() != null && expected.code().matches("[0-9]{4}") && !"0000".equals(expected.code())
                && expected.code().equals(credential.code())
                && expected.characterToken() != null && !expected.characterToken().isBlank()
                && expected.characterToken().equals(credential.characterToken());
    }

    public static boolean inventoryContains(final Identity expected, final int size,
            final IntFunction<Credential> credentialAt) {
        // The flags are checked once before the loop, so an unready identity returns false without
        // calling `credentialAt`. A null credential for a slot only fails `matches` for that slot.
        if (expected == null || credentialAt == null || !expected.characterCreated() || !expected.guildRegistered()) {
            return false;
        }
        for (int index = 0; index < size; index++) {
            if (matches(expected, credentialAt.apply(index))) return true;
        }
        return false;
    }
}
