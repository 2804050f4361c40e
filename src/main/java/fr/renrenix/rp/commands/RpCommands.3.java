package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.chat.ChatChannelService;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.HelpopTicketManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;

public final class RpCommands {
    private static final List<String> RP_SEASONS = List.of("Printemps", "Été", "Automne", "Hiver");
    private static final List<String> RP_MOONS = List.of(
        "Nouvelle Lune",
        "Premier Croissant",
        "Demi-Lune",
        "Gibbeuse",
        "Pleine Lune",
        "Lune Déclinante",
        "Dernier Quartier",
        "Dernier Croissant"
    );
    private static final SuggestionProvider<class_2168> AUDIT_CATEGORY_SUGGESTIONS = (context, builder) ->
        class_2172.method_9265(StaffAuditLogger.categories(), builder);
    private static String weatherText(class_3218 world) {
        if (world.method_8546()) {
            return "Orage";
        }
        if (world.method_8419()) {
            return "Pluie";
        }
        return "Ciel clair";
    }

    private static int setCalendarDate(class_2168 source, int year, int month, int day) {
        long current = source.method_9225().method_8532();
        // The user gives a 1-based month, and calendarTime takes an index. The time within the day
        // is kept.
        long newTime = calendarTime(year, month - 1, day, calendarTickOfDay(current));
        setCalendarTime(source, newTime, "calendrier setdate " + year + " " + month + " " + day);
        return 1;
    }

    private static int setCalendarYear(class_2168 source, int year) {
        long current = source.method_9225().method_8532();
        long newTime = calendarTime(year, calendarMonthIndex(current), calendarDayOfMonth(current), calendarTickOfDay(current));
        setCalendarTime(source, newTime, "calendrier setannee " + year);
        return 1;
    }

    private static int setCalendarSeason(class_2168 source, String season) {
        int seasonIndex = seasonIndex(season);
        if (seasonIndex < 0) {
            reply(source, RpText.error("Saison invalide. Utilisez Printemps, Été, Automne ou Hiver."));
            return 0;
        }
        long current = source.method_9225().method_8532();
        // Seasons start at month indexes 0, 3, 6 and 9. Year, day of month and tick of day are
        // carried over.
        long newTime = calendarTime(calendarYear(current), seasonIndex * 3, calendarDayOfMonth(current), calendarTickOfDay(current));
        setCalendarTime(source, newTime, "calendrier setsaison " + RP_SEASONS.get(seasonIndex));
        return 1;
    }

    private static int setCalendarMoon(class_2168 source, String moon) {
        int moonIndex = moonIndex(moon);
        if (moonIndex < 0) {
            reply(source, RpText.error("Lune invalide."));
            return 0;
        }
        long current = source.method_9225().method_8532();
        // One moon phase per absolute day: the phase is the day index modulo the list size, so
        // RP_MOONS order is the cycle order. floorDiv and floorMod keep both values non-negative
        // even for a negative time.
        long absoluteDay = Math.floorDiv(current, 24000L);
        int currentMoon = Math.floorMod(absoluteDay, RP_MOONS.size());
        // Shortest shift to the target phase. With 8 phases the delta ends in -3..4, and a tie at
        // 4 moves forward. Example: day 10 is phase 2. Target 4 gives +2 (day 12). Target 0 gives
        // 6, which becomes -2 (day 8).
        int delta = Math.floorMod(moonIndex - currentMoon, RP_MOONS.size());
        if (delta > (RP_MOONS.size() / 2)) {
            delta -= RP_MOONS.size();
        }
        // The new day is never below 0, so near the start of time the result can stop at day 0.
        // The tick within the day is kept.
        long newDay = Math.max(0L, absoluteDay + delta);
        long newTime = (newDay * 24000L) + calendarTickOfDay(current);
        setCalendarTime(source, newTime, "calendrier setlune " + RP_MOONS.get(moonIndex));
        return 1;
    }

    private static int setCalendarHour(class_2168 source, int hour, int minute) {
        long current = source.method_9225().method_8532();
        long absoluteDay = Math.floorDiv(current, 24000L);
        // The absolute day is kept and only the tick inside it changes. Hours 00:00 to 05:59
        // therefore land at ticks 18000 and later of that same day, after 23:00.
        long newTime = (absoluteDay * 24000L) + tickForHourMinute(hour, minute);
        setCalendarTime(source, newTime, String.format(Locale.ROOT, "calendrier setheure %02d:%02d", hour, minute));
        return 1;
    }

    /**
     * Every world from the loop gets the same value so they stay in step. The summary is built
     * from the value that was set, not read back afterwards.
     */
    private static void setCalendarTime(class_2168 source, long timeOfDay, String logEntry) {
        for (class_3218 world : source.method_9211().method_3738()) {
            world.method_29199(timeOfDay);
        }
        reply(source, RpText.success("Calendrier Renrenix modifié."));
        reply(source, calendarText(source.method_9225(), timeOfDay));
        staffLog(source, logEntry);
    }

    /**
     * Year, month and day are clamped instead of rejected: year at least 1, month within
     * RP_MONTHS, day 1..30. The formula assumes 30-day months and 360-day years, with year 1,
     * month 0, day 1 as absolute day 0. Example: (2, 3, 5, 6000) gives day 360 + 90 + 4 = 454, so
     * time 454*24000 + 6000 = 10902000.
     */
    private static long calendarTime(long year, int monthIndex, int dayOfMonth, long tickOfDay) {
        long cleanYear = Math.max(1L, year);
        int cleanMonth = Math.max(0, Math.min(RP_MONTHS.size() - 1, monthIndex));
        int cleanDay = Math.max(1, Math.min(30, dayOfMonth));
        long absoluteDay = ((cleanYear - 1L) * 360L) + (cleanMonth * 30L) + (cleanDay - 1L);
        return (absoluteDay * 24000L) + Math.floorMod(tickOfDay, 24000L);
    }

    /**
     * Inverse of calendarTime. 10902000 maps to day 454, which is year 2. The +1 and -1 on
     * worldDay cancel.
     */
    private static long calendarYear(long timeOfDay) {
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        return Math.floorDiv(worldDay - 1L, 360L) + 1L;
    }

    /**
     * Example: day 454 mod 360 = 94, divided by 30 gives month index 3. The cast applies before
     * the division, and both are integers.
     */
    private static int calendarMonthIndex(long timeOfDay) {
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        return (int) Math.floorMod(worldDay - 1L, 360L) / 30;
    }

    /**
     * Example: day 454 mod 30 = 4, plus 1 gives day 5 of the month.
     */
    private static int calendarDayOfMonth(long timeOfDay) {
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        return (int) Math.floorMod(worldDay - 1L, 30L) + 1;
    }

    private static long calendarTickOfDay(long timeOfDay) {
        return Math.floorMod(timeOfDay, 24000L);
    }

    private static long tickForHourMinute(int hour, int minute) {
        int cleanHour = Math.max(0, Math.min(23, hour));
        int cleanMinute = Math.max(0, Math.min(59, minute));
        // Tick 0 of a day is 06:00, so the hour is shifted by -6 modulo 24 and each hour is 1000
        // ticks. Each minute is 1000/60 ticks, truncated. Examples: 06:00 gives 0, 13:30 gives
        // 7500, 00:00 gives 18000, 05:59 gives 23983.
        return (Math.floorMod(cleanHour - 6, 24) * 1000L) + ((cleanMinute * 1000L) / 60L);
    }

    private static int seasonIndex(String season) {
        String key = normalizeCalendarKey(season);
        // The keys are lowercase and unaccented. A season matches only if normalizeKey turns the
        // input into that form. The order must match RP_SEASONS because the index is also used to
        // read its label.
        return switch (key) {
            case "printemps" -> 0;
            case "ete" -> 1;
            case "automne" -> 2;
            case "hiver" -> 3;
            default -> -1;
        };
    }

    private static int moonIndex(String moon) {
        String key = normalizeCalendarKey(moon);
        for (int index = 0; index < RP_MOONS.size(); index++) {
            // Both sides go through the same normalization, so the display names and the typed
            // argument are compared in one form.
            if (normalizeCalendarKey(RP_MOONS.get(index)).equals(key)) {
                return index;
            }
        }
        return -1;
    }

    private static String normalizeCalendarKey(String value) {
        return CommandSupport.normalizeKey(value);
    }

    private static void registerStaffChat(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(staffChatCommand("staffchat"));
        dispatcher.register(staffChatCommand("sc"));
    }

    private static LiteralArgumentBuilder<class_2168> staffChatCommand(String literal) {
        // The requires check lets the command run only when the source entity is a staff player.
        // The sender below depends on that. Both literals get the same tree.
        return class_2170.method_9247(literal)
            .requires(source -> source.method_9228() instanceof class_3222 player && StaffManager.isStaff(player))
            .then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(context -> {
                class_3222 sender = context.getSource().method_44023();
                return ChatChannelService.sendStaff(
                    sender,
                    StringArgumentType.getString(context, "message")
                );
            }));
    }

    private static void registerHelpOp(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("helpop")
            .then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(context -> {
                class_2168 source = context.getSource();
                String message = StringArgumentType.getString(context, "message");
                class_3222 player = source.method_44023();
                // Only a positive ticket number counts as created. Anything else returns 0 and
                // writes no staff log.
                int ticket = HelpopTicketManager.create(player, message);
                if (ticket > 0) {
                    staffLog(source, "helpop #" + ticket + " " + source.method_9214() + " " + message);
                }
                return ticket > 0 ? 1 : 0;
            }))
        );
    }

    private static void registerReport(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("report")
            .then(class_2170.method_9244("joueur", class_2186.method_9305())
                .then(class_2170.method_9244("raison", StringArgumentType.greedyString()).executes(context -> {
                    class_3222 reporter = context.getSource().method_44023();
                    class_3222 target = class_2186.method_9315(context, "joueur");
                    String reason = cleanChat(context, "raison");
                    RpProfile reporterProfile = RpDataManager.get(reporter);
                    RpProfile targetProfile = RpDataManager.get(target);
                    String reporterLine = reporterProfile.getDisplayName(reporter.method_5477().getString()) + " ["
                        + reporter.method_5477().getString() + "] Code " + reporterProfile.getFormattedCode();
                    String targetLine = targetProfile.getDisplayName(target.method_5477().getString()) + " ["
                        + target.method_5477().getString() + "] Code " + targetProfile.getFormattedCode();
                    // Counts only the connected staff who were sent the report, so the reporter
                    // learns whether anyone got it.
                    int count = 0;
                    for (class_3222 staff : context.getSource().method_9211().method_3760().method_14571()) {
                        if (StaffManager.isStaff(staff)) {
                            ChatChannelServerNetworking.send(staff, ChatChannel.STAFF, RpText.staff("Report - "
                                + reporterLine + " signale " + targetLine + " : " + reason));
                            count++;
                        }
                    }
                    reporter.method_7353(count > 0
                        ? RpText.success("Signalement envoyé au staff connecté.")
                        : RpText.error("Aucun staff connecté n'a reçu votre signalement."), false);
                    // The report is logged even when no staff was online.
                    staffLog(context.getSource(), "report " + reporter.method_5477().getString()
                        + " -> " + target.method_5477().getString() + " " + reason);
                    // Returns at least 1, so the command counts as successful even when nobody
                    // received the report.
                    return Math.max(1, count);
                })))
        );
    }

    private static void registerPropagande(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("propagande").requires(RenrenixPermissions::canManageGuildProgression).then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(context -> {
            String message = cleanChat(context, "message");
            class_5250 propaganda = RpText.propaganda(message);
            // Every online player receives the message on the RP channel and hears the sound. The
            // channel does not depend on the permission check.
            for (class_3222 recipient : context.getSource().method_9211().method_3760().method_14571()) {
                ChatChannelServerNetworking.send(recipient, ChatChannel.RP, propaganda);
                recipient.method_17356(class_3417.field_17265, class_3419.field_15248, 0.75f, 0.9f);
            }
            staffLog(context.getSource(), "propagande: " + message);
            return 1;
        })));
    }

    private static void registerLogs(CommandDispatcher<class_2168> dispatcher) {
        // Tree: /logs, /logs page <n>, categories, categorie <c> [page <n>], joueur <x> [page
        // <n>], recherche <x> [page <n>], and clear all [confirmer]. Pages start at 1. Category is
        // a single word. The other filters accept quoted strings.
        dispatcher.register(class_2170.method_9247("logs")
            .requires(RenrenixPermissions::isAdministrator)
            .executes(context -> showAuditLogs(context.getSource(), 1, null, null, "Tous les événements"))
            .then(class_2170.method_9247("page")
                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                    .executes(context -> showAuditLogs(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "page"),
                        null,
                        null,
                        "Tous les événements"
                    ))
                )
            )
            .then(class_2170.method_9247("categories")
                .executes(context -> showAuditCategories(context.getSource()))
            )
            .then(class_2170.method_9247("categorie")
                .then(class_2170.method_9244("categorie", StringArgumentType.word())
                    .suggests(AUDIT_CATEGORY_SUGGESTIONS)
                    .executes(context -> {
                        String category = StringArgumentType.getString(context, "categorie");
                        return showAuditLogs(
                            context.getSource(),
                            1,
                            category,
                            null,
                            "Catégorie : " + logCategoryLabel(category)
                        );
                    })
                    .then(class_2170.method_9247("page")
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                            .executes(context -> {
                                String category = StringArgumentType.getString(context, "categorie");
                                return showAuditLogs(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "page"),
                                    category,
                                    null,
                                    "Catégorie : " + logCategoryLabel(category)
                                );
                            })
                        )
                    )
                )
            )
            .then(class_2170.method_9247("joueur")
                .then(class_2170.method_9244("joueurOuCode", StringArgumentType.string())
                    .suggests(AUDIT_TARGET_SUGGESTIONS)
                    .executes(context -> {
                        String search = StringArgumentType.getString(context, "joueurOuCode");
                        return showAuditLogs(context.getSource(), 1, null, search, "Joueur ou code : " + search);
                    })
                    .then(class_2170.method_9247("page")
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                            .executes(context -> {
                                String search = StringArgumentType.getString(context, "joueurOuCode");
                                return showAuditLogs(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "page"),
                                    null,
                                    search,
                                    "Joueur ou code : " + search
                                );
                            })
                        )
                    )
                )
            )
            .then(class_2170.method_9247("recherche")
                .then(class_2170.method_9244("texte", StringArgumentType.string())
                    .executes(context -> {
                        String search = StringArgumentType.getString(context, "texte");
                        return showAuditLogs(context.getSource(), 1, null, search, "Recherche : " + search);
                    })
                    .then(class_2170.method_9247("page")
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                            .executes(context -> {
                                String search = StringArgumentType.getString(context, "texte");
                                return showAuditLogs(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "page"),
                                    null,
                                    search,
                                    "Recherche : " + search
                                );
                            })
                        )
                    )
                )
            )
            .then(class_2170.method_9247("clear")
                .then(class_2170.method_9247("all")
                    .executes(context -> confirmClearAuditLogs(context.getSource()))
                    .then(class_2170.method_9247("confirmer")
                        .executes(context -> clearAuditLogs(context.getSource()))
                    )
                )
            )
        );
    }

    /**
     * Opens the audit view with no filters at page 1, so it shows the same thing as /logs.
     */
    private static int showAuditCategories(class_2168 source) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Le journal d'audit graphique doit être ouvert en jeu."));
            return 0;
        }
        return RenrenixPackets.openAuditLogs(player, 1, "", "");
    }

    private static int showAuditLogs(
        class_2168 source,
        int requestedPage,
        String category,
        String search,
        String filterLabel
    ) {
        // The category is trimmed and lowercased before the lookup, so a mixed-case argument is
        // accepted. An unknown category is rejected before the player check, so it also fails from
        // the console.
        String cleanCategory = category == null ? null : category.trim().toLowerCase(Locale.ROOT);
        if (cleanCategory != null && !StaffAuditLogger.categories().contains(cleanCategory)) {
            reply(source, RpText.error("Catégorie inconnue. Utilisez /logs categories."));
            return 0;
        }
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Le journal d'audit graphique doit être ouvert en jeu."));
            return 0;
        }
        // A missing filter is sent as an empty string, never as null.
        return RenrenixPackets.openAuditLogs(
            player,
            requestedPage,
            cleanCategory == null ? "" : cleanCategory,
            search == null ? "" : search
        );
    }

    /**
     * Only warns. Nothing is deleted until the confirmer literal is used.
     */
    private static int confirmClearAuditLogs(class_2168 source) {
        reply(source, RpText.error("Attention : cette action supprimera tous les journaux d'audit Renrenix."));
        reply(source, RpText.info("Confirmez avec : /logs clear all confirmer"));
        return 1;
    }

    private static int clearAuditLogs(class_2168 source) {
        StaffAuditLogger.ClearResult result = StaffAuditLogger.clear(source.method_9211());
        // A single failed file makes the whole command return 0, and the deleted count is not
        // reported in that case.
        if (result.failedFiles() > 0) {
            reply(
                source,
                RpText.error(
                    "Suppression incomplète : " + result.failedFiles()
                        + " fichier(s) n'ont pas pu être supprimés."
                )
            );
            return 0;
        }
        reply(source, RpText.success(result.deletedFiles() + " fichier(s) du journal d'audit Renrenix supprimé(s)."));
        return 1;
    }

    private static String shortAuditAction(String action) {
        if (action == null) {
            return "Action inconnue";
        }
        return action.length() <= 180 ? action : action.substring(0, 177) + "...";
    }

    private static class_124 logCategoryColor(String category) {
        return switch (category == null ? "autre" : category) {
            case "admin" -> class_124.field_1061;
            case "economie" -> class_124.field_1065;
            case "achat" -> class_124.field_1060;
            case "progression" -> class_124.field_1076;
            case "justice" -> class_124.field_1079;
            case "guilde" -> class_124.field_1075;
            case "personnage" -> class_124.field_1054;
            case "pnj" -> class_124.field_1078;
            case "monde" -> class_124.field_1062;
            default -> class_124.field_1080;
        };
    }

    private static String logCategoryLabel(String category) {
        // Lowercased and null-safe. Any unknown key is shown as "Autres".
        return switch (category == null ? "autre" : category.toLowerCase(Locale.ROOT)) {
            case "admin" -> "Administration";
            case "economie" -> "Économie";
            case "achat" -> "Achats";
            case "progression" -> "Progression";
            case "justice" -> "Justice";
            case "guilde" -> "Guildes";
            case "personnage" -> "Personnages";
            case "pnj" -> "PNJ";
            case "monde" -> "Monde";
            default -> "Autres";
        };
    }

    private static String logCategoryDescription(String category) {
        return switch (category) {
            case "admin" -> "sanctions, annonces et outils administratifs";
            case "economie" -> "argent, banques, salaires, taxes et ventes";
            case "achat" -> "achats aux PNJ et aux boutiques de joueurs";
            case "progression" -> "rangs, réputation, quêtes et maîtrises";
            case "justice" -> "wanted, amendes, prisons, procès et casiers";
            case "guilde" -> "guildes, mini-guildes, membres et permissions";
            case "personnage" -> "créations, plaquettes, métiers et réinitialisations";
            case "pnj" -> "création, suppression et configuration des PNJ";
            case "monde" -> "ambiances, calendrier, donjons et zones";
            default -> "événements ne correspondant à aucune autre catégorie";
        };
    }

    private static void registerClearChat(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("clearchat").requires(RenrenixPermissions::isStaff).executes(context -> {
            // 120 blank lines pushed up earlier messages before the notice is broadcast.
            for (int index = 0; index < 120; index++) {
                context.getSource().method_9211().method_3760().method_43514(RpText.readable(" "), false);
            }
            context.getSource().method_9211().method_3760().method_43514(RpText.staff("Le chat a été nettoyé par le staff d'Renrenix."), false);
            staffLog(context.getSource(), "clearchat");
            return 1;
        }));
    }

}
