/*
 * Issues, refreshes, checks and removes guild card stacks whose NBT records an owner UUID, a
 * character token, a four-digit code and display fields copied from an RpProfile. `writeProfile`
 * fills those tags for new and synced cards. `isOwnedCard` ties a card to a given player and
 * profile, while `validForCurrentCharacter` judges a card against its recorded owner's current
 * profile from RpDataManager. The bulk operations scan each online player's `method_31548`
 * inventory and `method_7274` container. After a change they mark both, refresh `field_7498` and
 * `field_7512`, and, except in `removeOwnedCardsExcept`, save that holder through
 * PlayerManagerInvoker.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Plaquette RP.
 *
 * Chaque plaquette stocke les données RP de son propriétaire.
 */
public class GuildCardItem extends class_1792 {
    /**
     * Upper bound of the variant range 1..7. `createCreativeVariant` and `variantFor` clamp into
     * it, and `variantForRank` only ever returns values inside it.
     */
    public static final int VARIANT_COUNT = 7;
    /**
     * NBT key for the numeric model variant. `variantFor` prefers it over deriving a variant from
     * the Rank tag.
     */
    public static final String VARIANT_TAG = "PlaquetteVariant";

    public GuildCardItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * Builds a new PLAQUETTE stack with every profile tag written. Placing it is left to the
     * caller.
     */
    public static class_1799 createFor(class_3222 player, RpProfile profile) {
        class_1799 stack = new class_1799(ModItems.PLAQUETTE);
        writeProfile(stack, player, profile);
        return stack;
    }

    /** Confirms ownership by UUID plus both current RP identifiers in the server inventory. */
    public static boolean hasOwnedCardInInventory(class_3222 player, RpProfile profile) {
        if (player == null || profile == null) return false;
        // The UUID comes from the live player, and the code, token and both flags from the
        // profile. A card only counts if its stored tags still equal these current values.
        var expected = new GuildCardIdentityPolicy.Identity(player.method_5667(), profile.getFormattedCode(),
                profile.getCharacterToken(), profile.isFirstJoinCompleted(), profile.hasGuildCard());
        net.minecraft.class_1661 inventory = player.method_31548();
        // Only `method_31548` is scanned, not `method_7274`. Each slot is turned into a credential
        // on demand, so the scan ends at the first match.
        return GuildCardIdentityPolicy.inventoryContains(expected, inventory.method_5439(), slot -> serviceCredential(inventory.method_5438(slot)));
    }

    /**
     * Returns null for empty stacks, other items and stacks without an Owner tag, and `matches`
     * treats null as a non-match. Code and CharacterToken are read as stored, with no check here.
     */
    private static GuildCardIdentityPolicy.Credential serviceCredential(final class_1799 stack) {
        if (stack == null || stack.method_7960()
                || (!stack.method_31574(ModItems.PLAQUETTE) && !stack.method_31574(ModItems.CARTE_GUILDE_LEGACY))) return null;
        class_2487 nbt = stack.method_7969();
        if (nbt == null || !nbt.method_25928("Owner")) return null;
        return new GuildCardIdentityPolicy.Credential(
                nbt.method_25926("Owner"), nbt.method_10558("Code"), nbt.method_10558("CharacterToken"));
    }

    /**
     * Gives the player a card only when no stack accepted by `isOwnedCard` exists in any online
     * player's two containers. It then marks the profile and rewrites all matching cards.
     */
    public static void ensureIssuedCard(class_3222 player, RpProfile profile) {
        boolean found = false;
        for (class_3222 online : player.method_5682().method_3760().method_14571()) {
            for (int slot = 0; slot < online.method_31548().method_5439(); slot++) {
                // This break leaves only the slot loop. `found` then skips the second container,
                // and the check further down ends the player loop.
                if (isOwnedCard(online.method_31548().method_5438(slot), player, profile)) { found = true; break; }
            }
            if (!found) for (int slot = 0; slot < online.method_7274().method_5439(); slot++) {
                if (isOwnedCard(online.method_7274().method_5438(slot), player, profile)) { found = true; break; }
            }
            if (found) break;
        }
        // Set whether a card was found or newly made, so the profile flag holds in both cases.
        profile.setGuildCardCreated(true);
        if (!found) {
            class_1799 card = createFor(player, profile);
            // If `method_7394` returns false, the same stack is passed to `method_7328`, so the
            // inventory marking below runs in both cases.
            if (!player.method_31548().method_7394(card)) player.method_7328(card, false);
            player.method_31548().method_5431();
            player.field_7498.method_7623();
        }
        // Runs in both branches, so an existing card found above is refreshed with current profile
        // data too.
        syncOwnedCards(player, profile);
    }

    /** Rewrites every plaquette owned by this player across online inventories and ender chests. */
    public static void syncOwnedCards(class_3222 player, RpProfile profile) {
        // Cards are selected by `isOwnedCard` before rewriting, so a card whose token or code no
        // longer fits the profile is left as it is.
        net.minecraft.server.MinecraftServer server = player.method_5682();

        for (class_3222 online : server.method_3760().method_14571()) {
            boolean changed = false;

            for (int slot = 0; slot < online.method_31548().method_5439(); slot++) {
                class_1799 stack = online.method_31548().method_5438(slot);
                if (isOwnedCard(stack, player, profile)) {
                    writeProfile(stack, player, profile);
                    changed = true;
                }
            }

            for (int slot = 0; slot < online.method_7274().method_5439(); slot++) {
                class_1799 stack = online.method_7274().method_5438(slot);
                if (isOwnedCard(stack, player, profile)) {
                    writeProfile(stack, player, profile);
                    changed = true;
                }
            }

            // Both containers are marked and both handlers refreshed even when only one changed.
            // Each changed holder, not just the owner, is saved through
            // `renrenixRp$savePlayerData`.
            if (changed) {
                online.method_31548().method_5431();
                online.method_7274().method_5431();
                online.field_7498.method_7623();
                online.field_7512.method_7623();
                ((PlayerManagerInvoker) server.method_3760()).renrenixRp$savePlayerData(online);
            }
        }
    }

    /** Removes plaquettes that no longer match their owner's current character. */
    public static void pruneInvalidCards(class_3222 player) {
        // Only this player's own containers are scanned, but each card is judged against its
        // recorded owner, so cards of other owners held here are checked too.
        if (player == null) return;
        boolean changed = pruneInvalidCards(player, player.method_31548());
        // The compound `|=` always evaluates the call, so `method_7274` is pruned even when the
        // first container already changed.
        changed |= pruneInvalidCards(player, player.method_7274());
        if (changed) {
            player.method_31548().method_5431();
            player.method_7274().method_5431();
            player.field_7498.method_7623();
            player.field_7512.method_7623();
            ((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
        }
    }

    /**
     * Reports a change when a slot was cleared, and also when a token-less card passed. In that
     * case `validForCurrentCharacter` has just written a CharacterToken into the stack, and the
     * caller must save it.
     */
    private static boolean pruneInvalidCards(
            final class_3222 player,
            final class_1263 inventory
    ) {
        boolean changed = false;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            final class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_31574(ModItems.PLAQUETTE) && !stack.method_31574(ModItems.CARTE_GUILDE_LEGACY)) continue;
            final class_2487 nbt = stack.method_7969();
            // Cards without an Owner tag are never pruned here.
            if (nbt == null || !nbt.method_25928("Owner")) continue;

            // Read before validation, because validation may fill the token in and make it
            // non-blank.
            final boolean legacy = nbt.method_10558("CharacterToken").isBlank();
            if (!validForCurrentCharacter(player, stack)) {
                inventory.method_5447(slot, class_1799.field_8037);
                changed = true;
            } else if (legacy) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Clears every stack that `isOwnedCard` attributes to this player and profile from each online
     * player's two containers, saving each holder that changed. Only online players are scanned.
     */
    public static void removeOwnedCards(class_3222 player, RpProfile profile) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
        for (class_3222 online : server.method_3760().method_14571()) {
            boolean changed = false;
            for (int slot = 0; slot < online.method_31548().method_5439(); slot++) {
                class_1799 stack = online.method_31548().method_5438(slot);
                if (isOwnedCard(stack, player, profile)) { online.method_31548().method_5447(slot, class_1799.field_8037); changed = true; }
            }
            for (int slot = 0; slot < online.method_7274().method_5439(); slot++) {
                class_1799 stack = online.method_7274().method_5438(slot);
                if (isOwnedCard(stack, player, profile)) { online.method_7274().method_5447(slot, class_1799.field_8037); changed = true; }
            }
            if (changed) {
                online.method_31548().method_5431();
                online.method_7274().method_5431();
                online.field_7498.method_7623();
                online.field_7512.method_7623();
                ((PlayerManagerInvoker) server.method_3760()).renrenixRp$savePlayerData(online);
            }
        }
    }

    /**
     * Follows the two paths of `replaceOwnedCard`. A non-negative `method_7376` result means a
     * free slot can take the card, and an owned card already present can be overwritten in place.
     */
    public static boolean canReceiveReplacement(class_3222 player, RpProfile profile) {
        if (player == null || profile == null) return false;
        if (player.method_31548().method_7376() >= 0) return true;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            if (isOwnedCard(player.method_31548().method_5438(slot), player, profile)) return true;
        }
        return false;
    }

    /**
     * Overwriting the first owned card in `method_31548` is preferred over using a free slot.
     * Either way, every other owned card online is then cleared. The result is false for null
     * arguments, or when there is neither an owned card nor a free slot.
     */
    public static boolean replaceOwnedCard(class_3222 player, RpProfile profile) {
        if (player == null || profile == null) return false;
        class_1799 replacement = createFor(player, profile);
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            if (isOwnedCard(player.method_31548().method_5438(slot), player, profile)) {
                player.method_31548().method_5447(slot, replacement);
                player.method_31548().method_5431();
                player.field_7498.method_7623();
                // The replacement matches `isOwnedCard` like any current card, so it must be
                // passed as the retained stack to survive the sweep.
                removeOwnedCardsExcept(player, profile, replacement);
                return true;
            }
        }
        int emptySlot = player.method_31548().method_7376();
        if (emptySlot < 0) return false;
        player.method_31548().method_5447(emptySlot, replacement);
        // Here the sweep runs before the inventory is marked, the reverse of the branch above.
        // Both branches end with `method_5431` and the `field_7498` refresh.
        removeOwnedCardsExcept(player, profile, replacement);
        player.method_31548().method_5431();
        player.field_7498.method_7623();
        return true;
    }

    /**
     * The retained stack is spared by reference only, so an equal copy in another slot is still
     * cleared.
     */
    private static void removeOwnedCardsExcept(class_3222 player, RpProfile profile, class_1799 retained) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
        for (class_3222 online : server.method_3760().method_14571()) {
            boolean changed = false;
            for (int slot = 0; slot < online.method_31548().method_5439(); slot++) {
                class_1799 stack = online.method_31548().method_5438(slot);
                if (stack != retained && isOwnedCard(stack, player, profile)) {
                    online.method_31548().method_5447(slot, class_1799.field_8037);
                    changed = true;
                }
            }
            for (int slot = 0; slot < online.method_7274().method_5439(); slot++) {
                class_1799 stack = online.method_7274().method_5438(slot);
                if (stack != retained && isOwnedCard(stack, player, profile)) {
                    online.method_7274().method_5447(slot, class_1799.field_8037);
                    changed = true;
                }
            }
            // Unlike removeOwnedCards, this marks inventories and updates handlers but does not
            // call renrenixRp$savePlayerData.
            if (changed) {
                online.method_31548().method_5431();
                online.method_7274().method_5431();
                online.field_7498.method_7623();
                online.field_7512.method_7623();
            }
        }
    }

    /**
     * Rewrites every tag from the current profile on each call. Title gets the same value as
     * GuildTitle, which the tooltip reads first. The variant tag is derived from the rank text,
     * and Reputation is stored as an int for `readReputation`.
     */
    private static void writeProfile(class_1799 stack, class_3222 player, RpProfile profile) {
        final class_2487 nbt = stack.method_7948();
        nbt.method_25927("Owner", player.method_5667());
        nbt.method_10582("CharacterToken", profile.getCharacterToken());
        nbt.method_10582("FirstName", profile.getFirstName());
        nbt.method_10582("LastName", profile.getLastName());
        nbt.method_10582("Occupation", profile.getVisibleOccupation());
        nbt.method_10582("GuildTitle", profile.getGuildTitle());
        nbt.method_10582("RpTitle", profile.getRpTitle());
        nbt.method_10582("Title", profile.getGuildTitle());
        nbt.method_10582("Code", profile.getFormattedCode());
        nbt.method_10582("Rank", profile.getGuildRank());
        nbt.method_10569(VARIANT_TAG, variantForRank(profile.getGuildRank()));
        nbt.method_10569("Reputation", profile.getReputation());
        nbt.method_10582("ReputationTitle", profile.getReputationTitle());
        stack.method_7977(RpText.readable("Plaquette de Guilde", class_124.field_1065));
    }

    /** Nettoie les plaquettes qui ne correspondent plus au personnage actuel. */
    @Override
    public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
        // Returns early when `world.field_9236` is set or the holder is not a `class_3222`.
        // Otherwise the check runs only when `field_6012` plus slot is a multiple of 100:
        // `field_6012` 197 in slot 3 gives 200 and checks, slot 4 gives 201 and does not.
        // `floorMod` keeps the result non-negative.
        super.method_7888(stack, world, entity, slot, selected);
        if (world.field_9236 || !(entity instanceof class_3222 player) || Math.floorMod(player.field_6012 + slot, 100) != 0) return;
        final class_2487 nbt = stack.method_7969();
        if (nbt == null || !nbt.method_25928("Owner")) return;
        // There is no container to clear here, so the stack itself gets `method_7939(0)`.
        // Validation may also bind a token-less card's token as a side effect.
        if (!validForCurrentCharacter(player, stack)) stack.method_7939(0);
    }

    /**
     * Stacks without an Owner tag count as valid. Otherwise the owner's profile is looked up by
     * UUID. The card fails if none is found, first join is not completed, or the stored code
     * differs from the current formatted code. After that, only the token decides.
     */
    private static boolean validForCurrentCharacter(
            final class_3222 player,
            final class_1799 stack
    ) {
        final class_2487 nbt = stack.method_7969();
        if (nbt == null || !nbt.method_25928("Owner")) return true;

        final UUID ownerUuid = nbt.method_25926("Owner");
        final Optional<RpProfile> current = RpDataManager.findProfileByUuid(
                player.method_5682(), ownerUuid);
        if (current.isEmpty()
                || !current.get().isFirstJoinCompleted()
                || !current.get().getFormattedCode().equals(nbt.method_10558("Code"))) {
            return false;
        }

        final String storedToken = nbt.method_10558("CharacterToken");
        // A blank token is written in place with the owner's current token and accepted. From then
        // on this card is compared by token, so a later character change invalidates it.
        if (storedToken.isBlank()) {
            // Carte sans jeton : on la lie au personnage actuel du propriétaire.
            nbt.method_10582("CharacterToken", current.get().getCharacterToken());
            return true;
        }
        return storedToken.equals(current.get().getCharacterToken());
    }

    /**
     * Only PLAQUETTE and CARTE_GUILDE_LEGACY stacks can match. With an Owner tag, the UUID must be
     * this player's. A stored token must equal the profile's token, and a blank one falls back to
     * comparing codes, which needs a positive player code.
     */
    private static boolean isOwnedCard(class_1799 stack, class_3222 player, RpProfile profile) {
        if (!stack.method_31574(ModItems.PLAQUETTE) && !stack.method_31574(ModItems.CARTE_GUILDE_LEGACY)) {
            return false;
        }
        final class_2487 nbt = stack.method_7969();
        if (nbt == null) return false;
        if (nbt.method_25928("Owner")) {
            if (!player.method_5667().equals(nbt.method_25926("Owner"))) return false;
            final String storedToken = nbt.method_10558("CharacterToken");
            return storedToken.isBlank()
                    ? profile.getPlayerCode() > 0
                            && profile.getFormattedCode().equals(nbt.method_10558("Code"))
                    : storedToken.equals(profile.getCharacterToken());
        }

        // Plaquettes sans propriétaire : seul le code est comparé.
        return !nbt.method_25928("Owner")
                && profile.getPlayerCode() > 0
                && profile.getFormattedCode().equals(nbt.method_10558("Code"));
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // Returns the held stack through `method_22430` with no other effect.
        return class_1271.method_22430(player.method_5998(hand));
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        // The FirstName tag decides whether the card is shown as assigned. Stacks from
        // `createCreativeVariant` carry only the variant tag, so they show the unattributed line.
        final class_2487 nbt = stack.method_7969();
        if (nbt == null || !nbt.method_10545("FirstName")) {
            tooltip.add(RpText.readable("Plaquette non attribuée", class_124.field_1063));
            return;
        }
        addTooltipLine(tooltip, "Prénom", nbt.method_10558("FirstName"));
        addTooltipLine(tooltip, "Nom", nbt.method_10558("LastName"));
        addTooltipLine(tooltip, "Occupation", nbt.method_10558("Occupation"));
        addTooltipLine(tooltip, "Titre", readText(nbt, "GuildTitle", "Title"));
        addTooltipLine(tooltip, "Code", nbt.method_10558("Code"));
        addTooltipLine(tooltip, "Rang", nbt.method_10558("Rank"));
        addTooltipLine(tooltip, "Réputation", readReputation(nbt));
    }

    /**
     * Null or blank values show Aucun. Otherwise label and value both pass through
     * `RpText.chatSafe` before styling.
     */
    private static void addTooltipLine(List<class_2561> tooltip, String label, String value) {
        final String cleanLabel = RpText.chatSafe(label);
        final String cleanValue = value == null || value.isBlank()
                ? "Aucun"
                : RpText.chatSafe(value);
        tooltip.add(RpText.readable(cleanLabel + " : ", class_124.field_1065)
                .method_10852(RpText.readable(cleanValue, class_124.field_1080)));
    }

    /**
     * Without a Reputation tag the result is 0 (Neutre). A blank title also becomes Neutre, so
     * reputation 12 with no title gives 12 (Neutre).
     */
    private static String readReputation(class_2487 nbt) {
        if (!nbt.method_10545("Reputation")) return "0 (Neutre)";
        String title = nbt.method_10558("ReputationTitle");
        if (title.isBlank()) title = "Neutre";
        return nbt.method_10550("Reputation") + " (" + title + ")";
    }

    /**
     * The fallback value is returned as read even when it is blank too, and `addTooltipLine` then
     * shows Aucun.
     */
    private static String readText(class_2487 nbt, String key, String fallbackKey) {
        final String value = nbt.method_10558(key);
        if (!value.isBlank()) return value;
        return nbt.method_10558(fallbackKey);
    }

    /** Crée une plaquette d'exemple pour la variante de rang demandée. */
    public static class_1799 createCreativeVariant(int requestedVariant) {
        // Clamps the request into 1..VARIANT_COUNT, so 0 becomes 1 and 9 becomes 7. It then maps
        // the rank index to the model number `variantForRank` stores for that rank. Request 1,
        // labelled Rang G, gives model 5, the same as rank G.
        final int rankVariant = Math.max(1, Math.min(VARIANT_COUNT, requestedVariant));
        final int modelVariant = switch (rankVariant) {
            case 1 -> 5; // G
            case 2 -> 3; // F
            case 3 -> 4; // E
            case 4 -> 2; // D
            case 5 -> 1; // C
            default -> rankVariant;
        };
        class_1799 stack = new class_1799(ModItems.PLAQUETTE);
        class_2487 nbt = stack.method_7948();
        nbt.method_10569(VARIANT_TAG, modelVariant);
        // The name uses the rank index, not the model number, so for requests 1 to 5 the label and
        // the stored variant differ.
        stack.method_7977(class_2561.method_43470("Plaquette de Guilde - " + variantLabel(rankVariant))
                .method_27692(class_124.field_1065));
        return stack;
    }

    /**
     * Null NBT gives 1. A stored variant is clamped into 1..7. Otherwise the Rank text is mapped,
     * so a card with Rank " b " and no variant tag gets 6.
     */
    public static int variantFor(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        if (nbt == null) return 1;
        if (nbt.method_10545(VARIANT_TAG)) {
            return Math.max(1, Math.min(VARIANT_COUNT, nbt.method_10550(VARIANT_TAG)));
        }
        return variantForRank(nbt.method_10558("Rank"));
    }

    /**
     * Case and surrounding spaces are ignored. Null and unrecognised ranks give 5, the same as G.
     */
    private static int variantForRank(String rank) {
        if (rank == null) return 5;
        return switch (rank.trim().toUpperCase()) {
            case "S", "S+" -> 7;
            case "B", "A" -> 6;
            case "C" -> 1;
            case "D" -> 2;
            case "E" -> 4;
            case "F" -> 3;
            case "G" -> 5;
            default -> 5;
        };
    }

    /**
     * Indexed by rank order, not by model number. Values outside 1..7 fall back to Rang G.
     */
    private static String variantLabel(int variantIndex) {
        return switch (variantIndex) {
            case 1 -> "Rang G";
            case 2 -> "Rang F";
            case 3 -> "Rang E";
            case 4 -> "Rang D";
            case 5 -> "Rang C";
            case 6 -> "Rangs B/A";
            case 7 -> "Rangs S/S+";
            default -> "Rang G";
        };
    }
}
