/*
 * Registers the staff warning commands and forwards each one to WarningManager, which stores the
 * warnings. Under "warn", a player argument with a reason adds a warning, "info <id>" shows one
 * warning, and "remove <id> <raison>" also requires administrator rights on top of the staff check
 * on "warn". The separate "warnlist" command shows warnings one page at a time, optionally
 * filtered by a single-word name. Each handler returns 0 when it rejects the input; otherwise it
 * returns the warning id, the total warning count, or 1.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.renrenix.rp.data.WarningManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class WarningCommands {
    /**
     * Number of warnings shown per warnlist page; list derives both the page count and the slice
     * bounds from it.
     */
    private static final int PAGE_SIZE = 6;

    private WarningCommands() {}

    /**
     * Ids must be at least 1, and every reason uses a greedy string, so the whole rest of the
     * input line, spaces included, becomes the reason.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("warn")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .executes(context -> showInfo(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("remove")
                        .requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                        .executes(context -> remove(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id"),
                                                StringArgumentType.getString(context, "raison"))))))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                .executes(context -> add(
                                        context.getSource(),
                                        class_2186.method_9315(context, "joueur"),
                                        StringArgumentType.getString(context, "raison"))))));

        // With no argument, list gets an empty target string and page 1; the name argument is one
        // word, completed from knownTargets, and an optional page argument must be at least 1.
        dispatcher.register(class_2170.method_9247("warnlist")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> list(context.getSource(), "", 1))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .suggests((context, builder) -> class_2172.method_9265(knownTargets(context.getSource()), builder))
                        .executes(context -> list(context.getSource(), StringArgumentType.getString(context, "joueur"), 1))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                .executes(context -> list(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        IntegerArgumentType.getInteger(context, "page"))))));
    }

    /**
     * The length check runs on the trimmed text, so "  ok " trims to "ok" (2 characters) and is
     * refused, but the untrimmed reason is what gets stored and shown to the target.
     */
    private static int add(class_2168 source, class_3222 target, String reason) {
        if (reason.trim().length() < 3) {
            source.method_9213(RpText.error("La raison doit contenir au moins trois caractères."));
            return 0;
        }
        // The author passed to WarningManager comes from the command source, and the returned
        // Warning supplies the id and code echoed back to the staff member.
        WarningManager.Warning warning = WarningManager.add(source.method_9211(), target, reason, source.method_9214());
        source.method_9226(() -> RpText.success("Avertissement #" + warning.id + " enregistré pour le code "
                + warning.formattedCode() + "."), false);
        target.method_7353(RpText.warning("Vous avez reçu un avertissement : " + warning.reason), false);
        // Returning the id, which is at least 1 under the same rule as the info and remove
        // arguments, gives the command a nonzero result on success.
        return warning.id;
    }

    /**
     * The page count is a ceiling division with a minimum of 1: 13 warnings give (13+5)/6 = 3
     * pages. A requested page 5 is clamped to 3, so from = 12 and to = 13. The requested page is
     * always at least 1, so from is never negative.
     */
    private static int list(class_2168 source, String target, int requestedPage) {
        List<WarningManager.Warning> warnings = WarningManager.list(source.method_9211(), target);
        int pages = Math.max(1, (warnings.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(requestedPage, pages);
        int from = Math.min((page - 1) * PAGE_SIZE, warnings.size());
        int to = Math.min(from + PAGE_SIZE, warnings.size());
        source.method_9226(() -> RpText.header("Avertissements · page " + page + "/" + pages), false);
        // An empty result still prints the "page 1/1" header, then returns 1 rather than the size
        // 0, so the command counts as a success.
        if (warnings.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucun avertissement enregistré."), false);
            return 1;
        }
        // Each line shows the id, the code, a colored Actif or Retiré status and the creation
        // timestamp, and only the slice for the current page is printed.
        for (WarningManager.Warning warning : warnings.subList(from, to)) {
            class_2561 line = RpText.readable("#" + warning.id + " · Code " + warning.formattedCode() + " · ",
                            class_124.field_1065)
                    .method_10852(RpText.readable(warning.active ? "Actif" : "Retiré",
                            warning.active ? class_124.field_1061 : class_124.field_1063))
                    .method_10852(RpText.readable(" · " + warning.createdAt, class_124.field_1080));
            source.method_9226(() -> line, false);
        }
        // Returns the total number of matching warnings, not the number printed on this page.
        return warnings.size();
    }

    /**
     * Builds a single multi-line message: header, player and code, reason, author and date, and
     * state, with removal details added only for inactive warnings.
     */
    private static int showInfo(class_2168 source, int id) {
        WarningManager.Warning warning = WarningManager.get(source.method_9211(), id);
        if (warning == null) {
            source.method_9213(RpText.error("Avertissement introuvable."));
            return 0;
        }
        class_2561 details = RpText.header("Avertissement #" + id)
                .method_10852(class_2561.method_43470("\nJoueur : " + warning.playerName + " · Code " + warning.formattedCode())
                        .method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\nRaison : " + warning.reason).method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\nAuteur : " + warning.author + " · " + warning.createdAt)
                        .method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\nÉtat : " + (warning.active ? "Actif" : "Retiré"))
                        .method_27692(warning.active ? class_124.field_1061 : class_124.field_1063));
        if (!warning.active) {
            details = details.method_27661()
                    .method_10852(class_2561.method_43470("\nRetiré par : " + warning.removedBy + " · " + warning.removedAt)
                            .method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470("\nMotif du retrait : " + warning.removalReason)
                            .method_27692(class_124.field_1080));
        }
        // details may be reassigned in the branch above, so it is copied into an effectively final
        // variable before the lambda captures it.
        class_2561 finalDetails = details;
        source.method_9226(() -> finalDetails, false);
        return 1;
    }

    /**
     * WarningManager.remove returning false covers both an unknown id and a warning that was
     * already removed, so both cases produce the same error.
     */
    private static int remove(class_2168 source, int id, String reason) {
        if (!WarningManager.remove(source.method_9211(), id, source.method_9214(), reason)) {
            source.method_9213(RpText.error("Avertissement introuvable ou déjà retiré."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Avertissement #" + id + " retiré."), false);
        return 1;
    }

    /**
     * Lists the stored target names first and then adds online player names that are not already
     * present. The duplicate check is an exact, case-sensitive contains on the list.
     */
    private static List<String> knownTargets(class_2168 source) {
        List<String> targets = new ArrayList<>(WarningManager.knownTargets(source.method_9211()));
        for (class_3222 player : source.method_9211().method_3760().method_14571()) {
            if (!targets.contains(player.method_7334().getName())) {
                targets.add(player.method_7334().getName());
            }
        }
        return targets;
    }
}
