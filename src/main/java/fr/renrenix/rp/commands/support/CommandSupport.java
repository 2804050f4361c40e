/*
 * Shared helpers for RP command handlers: finding the executing player, replying to either a
 * player or a non-player source, checking character creation and config modules, paging lists,
 * normalizing text keys, handing out document items and logging staff actions. The require and
 * check helpers send the error reply themselves and return null or false, so callers only need to
 * stop when they get that value. Two suggestion forms are provided: suggestIds inserts bare stable
 * ids, and suggestManagementNumbers inserts "#n" numbers from a ManagementNumbers index.
 */
package fr.renrenix.rp.commands.support;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.ManagementNumbers;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class CommandSupport {
    /**
     * A single unseeded Random for every caller, reached through sharedRandom.
     */
    private static final Random SHARED_RANDOM = new Random();

    private CommandSupport() {
    }

    /**
     * Returns null after sending the error when the source has no player behind it; callers must
     * check for null.
     */
    public static class_3222 commandPlayer(class_2168 source) {
        class_3222 player = getPlayerOrNull(source);

        if (player == null) {
            reply(source, RpText.error("Cette commande doit être exécutée en jeu."));
        }

        return player;
    }

    /**
     * Same contract as commandPlayer: a null result always comes with an error reply already sent.
     */
    public static class_3222 findOnlineByCode(class_2168 source, int code) {
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);

        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce code."));
        }

        return target;
    }

    /**
     * The source overload's message talks about a target player, while the player overload
     * addresses that player directly.
     */
    public static boolean requireCreated(class_2168 source, RpProfile profile) {
        if (profile.isFirstJoinCompleted()) {
            return true;
        }

        reply(source, RpText.error("Ce joueur n'a pas encore de personnage."));
        return false;
    }

    public static boolean requireCreated(class_3222 player, RpProfile profile) {
        if (profile.isFirstJoinCompleted()) {
            return true;
        }

        player.method_7353(RpText.error("Vous devez d'abord créer votre personnage."), false);
        return false;
    }

    /**
     * Checks run in order: executing player, complete selection, same world. A null from
     * getComplete returns here with no extra reply. The world check compares the string form of
     * the source world's key id with selection.world().
     */
    public static DungeonSelectionManager.Selection requireDungeonSelection(class_2168 source) {
        class_3222 player = commandPlayer(source);

        if (player == null) {
            return null;
        }

        DungeonSelectionManager.Selection selection = DungeonSelectionManager.getComplete(player);

        if (selection == null) {
            return null;
        }

        String currentWorld = source.method_9225().method_27983().method_29177().toString();

        if (!currentWorld.equals(selection.world())) {
            reply(source, RpText.error("La sélection a été faite dans un autre monde. Refaites position 1 et position 2 ici."));
            return null;
        }

        return selection;
    }

    /**
     * Any exception from method_44023 counts as "no player". Every helper here that must tell a
     * player from a console-like source relies on this.
     */
    public static class_3222 getPlayerOrNull(class_2168 source) {
        try {
            return source.method_44023();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * A player gets the message through method_7353, and any other source gets it through
     * method_9226.
     */
    public static void reply(class_2168 source, class_2561 message) {
        class_3222 player = getPlayerOrNull(source);

        if (player != null) {
            player.method_7353(message, false);
        } else {
            source.method_9226(() -> message, false);
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale is. Each
     * component is rounded to one decimal, e.g. 12.34, 64.0, -3.06 gives "12.3 64.0 -3.1".
     */
    public static String formatPos(class_243 pos) {
        return String.format(
            Locale.ROOT,
            "%.1f %.1f %.1f",
            pos.field_1352,
            pos.field_1351,
            pos.field_1350
        );
    }

    /**
     * Null becomes "". The steps run in this order: trim, lowercase, listed French accents
     * replaced, hyphens and underscores turned into spaces, then runs of whitespace collapsed.
     * Example: "  Permis_de-Propriété " becomes "permis de propriete". Trimming happens first, so
     * a leading '-' or '_' leaves a leading space.
     */
    public static String normalizeKey(String value) {
        return (value == null ? "" : value)
            .trim()
            .toLowerCase(Locale.ROOT)
            .replace('é', 'e')
            .replace('è', 'e')
            .replace('ê', 'e')
            .replace('ë', 'e')
            .replace('à', 'a')
            .replace('â', 'a')
            .replace('î', 'i')
            .replace('ï', 'i')
            .replace('ô', 'o')
            .replace('û', 'u')
            .replace('ù', 'u')
            .replace('-', ' ')
            .replace('_', ' ')
            .replaceAll("\\s+", " ");
    }

    public static void giveOrDrop(class_3222 player, class_1799 stack) {
        // The stack handed to the inventory is the one returned by finalizedCopy, not the
        // argument.
        stack = RpDocumentItem.finalizedCopy(stack);

        // If method_7394 reports the stack did not fit, it is dropped through method_7328 instead.
        if (!player.method_31548().method_7394(stack)) {
            player.method_7328(stack, false);
        }
    }

    public static void staffLog(class_2168 source, String action) {
        StaffAuditLogger.log(source.method_9211(), actor(source), action);
    }

    /**
     * Gives the player's RP display name, falling back to the account name. Any exception, from a
     * non-player source or from the profile lookup, yields "Console".
     */
    public static String actor(class_2168 source) {
        try {
            class_3222 player = source.method_44023();
            RpProfile profile = RpDataManager.get(player);
            return profile.getDisplayName(player.method_5477().getString());
        } catch (Exception exception) {
            return "Console";
        }
    }

    public static Random sharedRandom() {
        return SHARED_RANDOM;
    }

    /**
     * Reads the string argument and passes it through RpValidation.trim with a limit of 256.
     */
    public static String cleanChat(CommandContext<class_2168> context, String argument) {
        return RpValidation.trim(StringArgumentType.getString(context, argument), 256);
    }

    public static boolean moneyModuleEnabled(class_2168 source) {
        if (RenrenixConfig.get(source.method_9211()).moneyEnabled) return true;
        reply(source, RpText.error("L'économie RP est désactivée."));
        return false;
    }

    /**
     * Divides by 5 with a floor of 1, so any amount below 10 gives 1; e.g. 23 gives 4, and 0 or
     * -50 give 1. The result is described as "argent" coins.
     */
    public static String salarySilverEquivalent(int amount) {
        int coppers = Math.max(1, amount / 5);
        return MoneyManager.describeCoins(coppers, "argent");
    }

    public static boolean npcModuleEnabled(class_2168 source) {
        if (RenrenixConfig.get(source.method_9211()).npcsEnabled) return true;
        reply(source, RpText.error("Les PNJ RP sont désactivés."));
        return false;
    }

    public static boolean documentModuleEnabled(class_2168 source) {
        if (RenrenixConfig.get(source.method_9211()).documentsEnabled) return true;
        reply(source, RpText.error("Les Documents RP sont désactivés."));
        return false;
    }

    /**
     * A null or empty list returns an empty list silently. pageSize is clamped to at least 1, and
     * pages is the ceiling of size over pageSize; e.g. 23 values with size 10 give 3 pages, and
     * page 3 returns indices 20 to 22. An out-of-range page sends an error and returns empty. The
     * header is sent before the result is returned, and the navigation hint only when there is
     * more than one page. The result is a subList of values.
     */
    public static <T> List<T> paged(class_2168 source, List<T> values, int requestedPage,
                                    int pageSize, String title, String navigationCommand) {
        if (values == null || values.isEmpty()) return List.of();
        int safeSize = Math.max(1, pageSize);
        int pages = Math.max(1, (values.size() + safeSize - 1) / safeSize);
        if (requestedPage < 1 || requestedPage > pages) {
            reply(source, RpText.error("Page invalide. Pages disponibles : 1 à " + pages + "."));
            return List.of();
        }
        reply(source, RpText.header(title + " — Page " + requestedPage + "/" + pages));
        if (pages > 1) reply(source, RpText.info("Navigation : " + navigationCommand));
        int start = (requestedPage - 1) * safeSize;
        int end = Math.min(values.size(), start + safeSize);
        return values.subList(start, end);
    }

    public record IdSuggestion(int id, String description) {}

    public static IdSuggestion idSuggestion(int id, String description) {
        return new IdSuggestion(id, description);
    }

    public static CompletableFuture<Suggestions> suggestIds(
        SuggestionsBuilder builder,
        List<IdSuggestion> entries
    ) {
        // A leading '#' is stripped, so "#12" and "12" filter the same way.
        String remaining = builder.getRemaining().trim();

        if (remaining.startsWith("#")) {
            remaining = remaining.substring(1);
        }

        String filter = remaining;

        // Nulls and ids of zero or below are removed, then entries are sorted by id. distinct
        // compares whole records, so one id with two different descriptions is suggested twice.
        // Filtering is a prefix test on the decimal id: "1" matches 1, 10 and 15.
        entries.stream()
            .filter(entry -> entry != null && entry.id > 0)
            .sorted(Comparator.comparingInt(IdSuggestion::id))
            .distinct()
            .forEach(entry -> {
                String id = Integer.toString(entry.id);

                if (!filter.isEmpty() && !id.startsWith(filter)) {
                    return;
                }

                // A blank or null description falls back to "ID #n"; otherwise the text goes
                // through chatSafe before the "#id - description" tooltip is built.
                String description = entry.description == null || entry.description.isBlank()
                    ? "ID #" + id
                    : RpText.chatSafe(entry.description);

                builder.suggest(id, RpText.readable("#" + id + " - " + description));
            });

        return builder.buildFuture();
    }

    public static CompletableFuture<Suggestions> suggestManagementNumbers(
        SuggestionsBuilder builder,
        List<IdSuggestion> entries,
        ManagementNumbers.Index index
    ) {
        // Unlike suggestIds, this filters on the index number rather than the id, and inserts it
        // with its '#' prefix (e.g. "#3"). Entries without a positive number in the index are
        // skipped, and there is no distinct step.
        String remaining = builder.getRemaining().trim();
        String filter = remaining.startsWith("#") ? remaining.substring(1) : remaining;
        entries.stream()
            .filter(entry -> entry != null && index.numberOf(entry.id) > 0)
            .sorted(Comparator.comparingInt(IdSuggestion::id))
            .forEach(entry -> {
                String number = Integer.toString(index.numberOf(entry.id));
                if (!filter.isEmpty() && !number.startsWith(filter)) return;
                builder.suggest("#" + number, RpText.readable(RpText.chatSafe(entry.description)));
            });
        return builder.buildFuture();
    }

    public static void managementNumberHelp(class_2168 source) {
        reply(source, RpText.info("#1, #2… sont les numéros de gestion actuels. Sans #, un nombre désigne toujours l’ancien ID stable."));
    }

}
