/*
 * Matches translation keys against a fixed set of scene keys after trimming and lowercasing with
 * the root locale, so " Scene Reset " also matches. Scene bindings are both kept from registration
 * and blocked when pressed. The first-person toggle is blocked only while the caller reports the
 * restriction as active, and its key is compared exactly, without trimming or case folding.
 */
package fr.renrenix.rp.client;

import java.util.Locale;
import java.util.Set;

/** Decides which key bindings are not registered or have their pressed state blocked. */
public final class RestrictedKeyBindingPolicy {
    public static final String FIRST_PERSON_TOGGLE = "key.firstperson.toggle";

    private static final Set<String> CUSTOM_NPCS_SCENE_BINDINGS = Set.of(
        "scene1 start/pause",
        "scene2 start/pause",
        "scene3 start/pause",
        "scene reset"
    );

    private RestrictedKeyBindingPolicy() {
    }

    public static boolean isCustomNpcsSceneBinding(String translationKey) {
        if (translationKey == null) {
            return false;
        }
        return CUSTOM_NPCS_SCENE_BINDINGS.contains(translationKey.strip().toLowerCase(Locale.ROOT));
    }

    public static boolean shouldRegister(String translationKey) {
        return !isCustomNpcsSceneBinding(translationKey);
    }

    public static boolean blocksPressedState(String translationKey, boolean firstPersonRestrictionActive) {
        return isCustomNpcsSceneBinding(translationKey)
            || (FIRST_PERSON_TOGGLE.equals(translationKey) && firstPersonRestrictionActive);
    }
}
