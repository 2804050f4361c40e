/*
 * Alchemy recipe manuscript whose identity lives entirely in stack NBT: a recipe id, a random UUID
 * nonce and, once identified, a label, rarity and description. create writes the id and nonce,
 * identify adds the display fields, and recipeId, nonce, matches and the identified getters read
 * them back with validation. A server-side right-click passes the validated id to a replaceable
 * OpenHandler, which refuses everything until bindOpenHandler installs one. The name and tooltip
 * stay hidden behind question marks until the identified flag is set.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.jobs.alchemy.AlchemyRecipeKnowledgePolicy;
import fr.renrenix.rp.jobs.alchemy.AlchemyStationPolicy;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class AlchemyRecipeManuscriptItem extends class_1792 {
    public static final String RECIPE_ID_KEY = "RenrenixAlchemyRecipeId";
    public static final String NONCE_KEY = "RenrenixAlchemyManuscriptNonce";
    public static final String IDENTIFIED_KEY = "RenrenixAlchemyIdentified";
    private static final String IDENTIFIED_LABEL_KEY = "RenrenixAlchemyIdentifiedLabel";
    private static final String IDENTIFIED_RARITY_KEY = "RenrenixAlchemyIdentifiedRarity";
    private static final String IDENTIFIED_DESCRIPTION_KEY = "RenrenixAlchemyIdentifiedDescription";

    /**
     * Volatile so that a handler bound on one thread is seen by the server thread; the default
     * refuses, so a right-click before binding shows the register error.
     */
    private static volatile OpenHandler openHandler = (player, hand, recipeId) -> false;

    public AlchemyRecipeManuscriptItem(class_1792.class_1793 settings) {
        super(settings);
    }

    public static void bindOpenHandler(OpenHandler handler) {
        // Null restores the refusing default instead of being stored, so openHandler.open never
        // needs a null check.
        openHandler = handler == null ? (player, hand, recipeId) -> false : handler;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 manuscript = user.method_5998(hand);
        if (world.field_9236) return class_1271.method_22427(manuscript);
        // A user on the server that is not a server player gets a pass result rather than a
        // failure.
        if (!(user instanceof class_3222 player)) return class_1271.method_22430(manuscript);
        String recipeId = recipeId(manuscript);
        // recipeId returns an empty string for a missing, blank or invalid id, so this one check
        // covers every unreadable manuscript.
        if (recipeId.isBlank()) {
            player.method_7353(RpText.error("Ce cahier ne contient aucune référence lisible."), false);
            return class_1271.method_22431(manuscript);
        }
        // The handler decides what opening means; a false return becomes an error message and a
        // failure result.
        if (!openHandler.open(player, hand, recipeId)) {
            player.method_7353(RpText.error("Le registre alchimique ne peut pas ouvrir ce cahier."), false);
            return class_1271.method_22431(manuscript);
        }
        return class_1271.method_22427(manuscript);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        // The tooltip has three states: unreadable reference, unidentified with hidden recipe and
        // rarity, and identified with the stored values.
        if (recipeId(stack).isBlank()) {
            tooltip.add(class_2561.method_43470("Référence illisible").method_27692(class_124.field_1061));
            return;
        }
        if (!isIdentified(stack)) {
            tooltip.add(class_2561.method_43470("Recette : ???").method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43470("Rareté : ???").method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43470("Clic droit pour identifier").method_27692(class_124.field_1065));
            return;
        }
        tooltip.add(class_2561.method_43470("Recette : " + identifiedLabel(stack)).method_27692(class_124.field_1068));
        tooltip.add(class_2561.method_43470("Rareté : " + identifiedRarity(stack)).method_27692(class_124.field_1065));
        String description = identifiedDescription(stack);
        // The description is optional; identify stores an empty string when none is given, and a
        // blank description adds no line.
        if (!description.isBlank()) {
            tooltip.add(class_2561.method_43470(description).method_27692(class_124.field_1080));
        }
        tooltip.add(class_2561.method_43470("Clic droit pour consulter ou apprendre").method_27692(class_124.field_1065));
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        return class_2561.method_43470(isIdentified(stack) ? identifiedLabel(stack) : "Manuscrit alchimique inconnu");
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        return false;
    }

    public static class_1799 create(class_1792 item, String requestedRecipeId) {
        String recipeId = AlchemyRecipeKnowledgePolicy.normalizeId(requestedRecipeId);
        // The id is normalized and then validated, so a malformed or unknown id yields the empty
        // stack rather than a manuscript with no recipe.
        if (item == null || !AlchemyStationPolicy.validId(recipeId)) return class_1799.field_8037;
        class_1799 manuscript = new class_1799(item);
        manuscript.method_7948().method_10582(RECIPE_ID_KEY, recipeId);
        // Each created manuscript gets a fresh random UUID, which lets matches tell apart two
        // manuscripts of the same recipe.
        manuscript.method_7948().method_10582(NONCE_KEY, UUID.randomUUID().toString());
        return manuscript;
    }

    public static String recipeId(class_1799 stack) {
        // The stored id is normalized and validated again on every read, so an edited or outdated
        // tag still comes back as an empty string.
        if (stack == null || stack.method_7960() || !stack.method_7985()) return "";
        class_2487 tag = stack.method_7969();
        String id = tag == null ? "" : AlchemyRecipeKnowledgePolicy.normalizeId(tag.method_10558(RECIPE_ID_KEY));
        return AlchemyStationPolicy.validId(id) ? id : "";
    }

    public static String nonce(class_1799 stack) {
        if (stack == null || stack.method_7960() || !stack.method_7985() || stack.method_7969() == null) return "";
        String nonce = stack.method_7969().method_10558(NONCE_KEY);
        // Only a canonical UUID string is accepted as a nonce.
        try {
            // Round-tripping through UUID.fromString rejects other spellings, for example
            // uppercase hex, because the rebuilt string is lowercase and no longer equal; a
            // missing key reads as an empty string, which fromString rejects with
            // IllegalArgumentException.
            return UUID.fromString(nonce).toString().equals(nonce) ? nonce : "";
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    public static boolean identify(class_1799 stack, String label, String rarity, String description) {
        // Only a manuscript with a valid recipe id can be identified; identifying again overwrites
        // the earlier label, rarity and description.
        if (stack == null || stack.method_7960() || recipeId(stack).isBlank()) return false;
        class_2487 tag = stack.method_7948();
        tag.method_10556(IDENTIFIED_KEY, true);
        tag.method_10582(IDENTIFIED_LABEL_KEY, bounded(label, 96, "Recette alchimique"));
        tag.method_10582(IDENTIFIED_RARITY_KEY, bounded(rarity, 32, "Commune"));
        tag.method_10582(IDENTIFIED_DESCRIPTION_KEY, bounded(description, 200, ""));
        return true;
    }

    public static boolean isIdentified(class_1799 stack) {
        return stack != null && stack.method_7985() && stack.method_7969() != null && stack.method_7969().method_10577(IDENTIFIED_KEY);
    }

    public static String identifiedLabel(class_1799 stack) {
        return identifiedValue(stack, IDENTIFIED_LABEL_KEY, "Recette alchimique");
    }

    public static String identifiedRarity(class_1799 stack) {
        return identifiedValue(stack, IDENTIFIED_RARITY_KEY, "Commune");
    }

    public static String identifiedDescription(class_1799 stack) {
        return identifiedValue(stack, IDENTIFIED_DESCRIPTION_KEY, "");
    }

    private static String identifiedValue(class_1799 stack, String key, String fallback) {
        // Values are read only while the identified flag is set, and a value that is blank after
        // stripping falls back, so a partly written tag still shows the default label and rarity.
        if (!isIdentified(stack) || stack.method_7969() == null) return fallback;
        String value = stack.method_7969().method_10558(key).strip();
        return value.isBlank() ? fallback : value;
    }

    private static String bounded(String value, int maximum, String fallback) {
        // Line breaks become spaces so each value fits one tooltip line; a null or blank value
        // takes the fallback, then the result is cut to the maximum, so a 120-character label
        // keeps its first 96 characters.
        String clean = value == null
                ? ""
                : value.strip().replace('\n', ' ').replace('\r', ' ');
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= maximum ? clean : clean.substring(0, maximum);
    }

    public static boolean matches(class_1799 stack, String recipeId, String nonce) {
        // The nonce is read before the null check below; nonce returns an empty string for a null
        // stack, so this call cannot fail on null.
        String exactNonce = nonce(stack);
        // An empty stored nonce never matches, not even an empty given nonce, and the given recipe
        // id is normalized before being compared with the stored one.
        return stack != null
                && stack.method_7909() instanceof AlchemyRecipeManuscriptItem
                && !exactNonce.isBlank()
                && recipeId(stack).equals(AlchemyRecipeKnowledgePolicy.normalizeId(recipeId))
                && exactNonce.equals(nonce);
    }

    @FunctionalInterface
    public interface OpenHandler {
        /**
         * Receives the server player, the hand and a recipe id that has already passed validation;
         * returning false makes the use fail with an error message.
         */
        boolean open(class_3222 player, class_1268 hand, String recipeId);
    }
}
