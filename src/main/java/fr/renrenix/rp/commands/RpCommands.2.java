package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.CalendarEventManager;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class RpCommands {
    /**
     * Indexed by monthIndex / 3 in calendarText, so exactly four entries are needed, in calendar
     * order starting with spring.
     */
    private static final List<String> RP_SEASONS = List.of("Printemps", "Été", "Automne", "Hiver");

    /**
     * Indexed by world day modulo the list size, so adding or removing a phase changes the length
     * of the moon cycle.
     */
    private static final List<String> RP_MOONS = List.of("Nouvelle Lune", "Premier Croissant", "Demi-Lune", "Gibbeuse",
            "Pleine Lune", "Lune Déclinante", "Dernier Quartier", "Dernier Croissant");

    private static final SuggestionProvider<class_2168> SEASON_SUGGESTIONS = (context, builder) -> class_2172.method_9265(RP_SEASONS, builder);

    /**
     * Moon names contain spaces, which is why "setlune" takes a greedy string rather than a single
     * word.
     */
    private static final SuggestionProvider<class_2168> MOON_SUGGESTIONS = (context, builder) -> class_2172.method_9265(RP_MOONS, builder);

    private static final SuggestionProvider<class_2168> WEATHER_SUGGESTIONS = (context, builder) -> class_2172.method_9265(WEATHER_MODES, builder);

    private static final SuggestionProvider<class_2168> CALENDAR_PRESET_SUGGESTIONS = (context, builder) -> class_2172.method_9265(CALENDAR_PRESETS, builder);

    /**
     * Rebuilt from the current event list on each suggestion request, so ids added or deleted
     * since the last request are reflected. Each id is labelled with its formatted event.
     */
    private static final SuggestionProvider<class_2168> CALENDAR_EVENT_ID_SUGGESTIONS = (context, builder) -> CommandSupport.suggestIds(builder, CalendarEventManager.list(context.getSource().method_9211()).stream()
            .map(event -> new CommandSupport.IdSuggestion(event.id, CalendarEventManager.format(event)))
            .toList());

    /**
     * Bare /calendrier and "event list" are open to everyone; every other branch requires staff.
     * Day arguments are capped at 30 to match the 30-day RP month. "titre" is a single word, and
     * "message" is a greedy string, so it must stay the last argument.
     */
    private static void registerCalendrier(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("calendrier")
                .executes(context -> showCalendar(context.getSource()))
                .then(class_2170.method_9247("setdate")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("annee", IntegerArgumentType.integer(1, 9999))
                                .then(class_2170.method_9244("mois", IntegerArgumentType.integer(1, 12))
                                        .then(class_2170.method_9244("jour", IntegerArgumentType.integer(1, 30))
                                                .executes(context -> setCalendarDate(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "annee"),
                                                        IntegerArgumentType.getInteger(context, "mois"),
                                                        IntegerArgumentType.getInteger(context, "jour")))))))
                .then(class_2170.method_9247("setannee")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("annee", IntegerArgumentType.integer(1, 9999))
                                .executes(context -> setCalendarYear(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "annee")))))
                .then(class_2170.method_9247("setsaison")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("saison", StringArgumentType.word())
                                .suggests(SEASON_SUGGESTIONS)
                                .executes(context -> setCalendarSeason(context.getSource(),
                                        StringArgumentType.getString(context, "saison")))))
                .then(class_2170.method_9247("setlune")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("lune", StringArgumentType.greedyString())
                                .suggests(MOON_SUGGESTIONS)
                                .executes(context -> setCalendarMoon(context.getSource(),
                                        StringArgumentType.getString(context, "lune")))))
                .then(class_2170.method_9247("setheure")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("heure", IntegerArgumentType.integer(0, 23))
                                .then(class_2170.method_9244("minute", IntegerArgumentType.integer(0, 59))
                                        .executes(context -> setCalendarHour(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "heure"),
                                                IntegerArgumentType.getInteger(context, "minute"))))))
                .then(class_2170.method_9247("meteo")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("mode", StringArgumentType.word())
                                .suggests(WEATHER_SUGGESTIONS)
                                .executes(context -> setCalendarWeather(context.getSource(),
                                        StringArgumentType.getString(context, "mode")))))
                .then(class_2170.method_9247("event")
                        .then(class_2170.method_9247("list")
                                .executes(context -> listCalendarEvents(context.getSource())))
                        .then(class_2170.method_9247("add")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("mois", IntegerArgumentType.integer(1, 12))
                                        .then(class_2170.method_9244("jour", IntegerArgumentType.integer(1, 30))
                                                .then(class_2170.method_9244("heure", IntegerArgumentType.integer(0, 23))
                                                        .then(class_2170.method_9244("minute", IntegerArgumentType.integer(0, 59))
                                                                .then(class_2170.method_9244("titre", StringArgumentType.word())
                                                                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                                                                .executes(context -> addCalendarEvent(context.getSource(),
                                                                                        IntegerArgumentType.getInteger(context, "mois"),
                                                                                        IntegerArgumentType.getInteger(context, "jour"),
                                                                                        IntegerArgumentType.getInteger(context, "heure"),
                                                                                        IntegerArgumentType.getInteger(context, "minute"),
                                                                                        StringArgumentType.getString(context, "titre"),
                                                                                        StringArgumentType.getString(context, "message"))))))))))
                        .then(class_2170.method_9247("royal")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("mois", IntegerArgumentType.integer(1, 12))
                                        .then(class_2170.method_9244("jour", IntegerArgumentType.integer(1, 30))
                                                .then(class_2170.method_9244("heure", IntegerArgumentType.integer(0, 23))
                                                        .then(class_2170.method_9244("minute", IntegerArgumentType.integer(0, 59))
                                                                .then(class_2170.method_9244("titre", StringArgumentType.word())
                                                                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                                                                .executes(context -> addCalendarRoyalEvent(context.getSource(),
                                                                                        IntegerArgumentType.getInteger(context, "mois"),
                                                                                        IntegerArgumentType.getInteger(context, "jour"),
                                                                                        IntegerArgumentType.getInteger(context, "heure"),
                                                                                        IntegerArgumentType.getInteger(context, "minute"),
                                                                                        StringArgumentType.getString(context, "titre"),
                                                                                        StringArgumentType.getString(context, "message"))))))))))
                        .then(class_2170.method_9247("preset")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .suggests(CALENDAR_PRESET_SUGGESTIONS)
                                        .then(class_2170.method_9244("mois", IntegerArgumentType.integer(1, 12))
                                                .then(class_2170.method_9244("jour", IntegerArgumentType.integer(1, 30))
                                                        .then(class_2170.method_9244("heure", IntegerArgumentType.integer(0, 23))
                                                                .then(class_2170.method_9244("minute", IntegerArgumentType.integer(0, 59))
                                                                        .executes(context -> addCalendarPreset(context.getSource(),
                                                                                StringArgumentType.getString(context, "type"),
                                                                                IntegerArgumentType.getInteger(context, "mois"),
                                                                                IntegerArgumentType.getInteger(context, "jour"),
                                                                                IntegerArgumentType.getInteger(context, "heure"),
                                                                                IntegerArgumentType.getInteger(context, "minute")))))))))
                        .then(class_2170.method_9247("delete")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(CALENDAR_EVENT_ID_SUGGESTIONS)
                                        .executes(context -> deleteCalendarEvent(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id")))))
                        .then(class_2170.method_9247("toggle")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(CALENDAR_EVENT_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("actif", BoolArgumentType.bool())
                                                .executes(context -> toggleCalendarEvent(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        BoolArgumentType.getBool(context, "actif"))))))
                        .then(class_2170.method_9247("announce")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(CALENDAR_EVENT_ID_SUGGESTIONS)
                                        .executes(context -> announceCalendarEvent(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id")))))));
    }

    /**
     * Players get the client calendar menu. Other sources get the text calendar plus at most the
     * next three events. Both paths return 1.
     */
    private static int showCalendar(class_2168 source) {
        class_3222 player = getPlayerOrNull(source);
        if (player != null) {
            RenrenixPackets.openCalendarMenu(player, null);
            return 1;
        }

        // The time is read once, so the calendar text and the upcoming-event lookup agree on the
        // same moment.
        long timeOfDay = source.method_9225().method_8532();
        reply(source, calendarText(source.method_9225(), timeOfDay));
        List<CalendarEventManager.CalendarEvent> events = CalendarEventManager.nextEvents(source.method_9211(), timeOfDay, 3);
        if (!events.isEmpty()) {
            reply(source, RpText.info("Prochains événements :"));
            for (CalendarEventManager.CalendarEvent event : events) {
                reply(source, RpText.field(CalendarEventManager.dateText(event), event.title));
            }
        }
        return 1;
    }

    /**
     * Holds the arguments passed, in this order, to method_27910 on each world. The label is used
     * only in the confirmation message.
     */
    private record WeatherPreset(String label, int clearTicks, int rainTicks, boolean raining, boolean thundering) {
    }

    private record CalendarPreset(String title, String message) {
    }

    /**
     * Picks default weather from the season of the given time. Season indices 0..3 follow the
     * RP_SEASONS order. Durations are in ticks, where 24_000 is one day, so 16_000 of rain is two
     * thirds of a day.
     */
    private static WeatherPreset weatherForSeason(long timeOfDay) {
        int season = calendarMonthIndex(timeOfDay) / 3;
        return switch (season) {
            case 0 -> new WeatherPreset("Averses de Printemps", 0, 16_000, true, false);
            case 1 -> new WeatherPreset("Ciel clair d'Été", 24_000, 0, false, false);
            case 2 -> new WeatherPreset("Pluie d'Automne", 0, 20_000, true, false);
            default -> new WeatherPreset("Neige ou Pluie d'Hiver", 0, 18_000, true, false);
        };
    }

    /**
     * Returns the number of events listed. An empty list still returns 1 after the informational
     * message.
     */
    private static int listCalendarEvents(class_2168 source) {
        List<CalendarEventManager.CalendarEvent> events = CalendarEventManager.list(source.method_9211());
        if (events.isEmpty()) {
            reply(source, RpText.info("Aucun événement RP programmé."));
            return 1;
        }

        reply(source, RpText.header("Événements RP"));
        for (CalendarEventManager.CalendarEvent event : events) {
            reply(source, RpText.field(CalendarEventManager.format(event), event.message));
        }
        return events.size();
    }

    /**
     * Accepts French and English aliases after normalization. "saison" takes its preset from the
     * current season. Any other value is rejected with 0 and changes nothing.
     */
    private static int setCalendarWeather(class_2168 source, String mode) {
        String key = normalizeCalendarKey(mode);

        WeatherPreset preset = switch (key) {
            case "clair", "clear" -> new WeatherPreset("Ciel clair", 24_000, 0, false, false);
            case "pluie", "rain" -> new WeatherPreset("Pluie", 0, 18_000, true, false);
            case "orage", "tempete", "storm" -> new WeatherPreset("Orage", 0, 12_000, true, true);
            case "saison" -> weatherForSeason(source.method_9225().method_8532());
            default -> null;
        };

        if (preset == null) {
            reply(source, RpText.error("Météo RP invalide. Utilisez clair, pluie, orage ou saison."));
            return 0;
        }

        // The preset is applied to every loaded world, not only the one the source is in.
        for (class_3218 world : source.method_9211().method_3738()) {
            world.method_27910(preset.clearTicks, preset.rainTicks, preset.raining, preset.thundering);
        }

        reply(source, RpText.success("Météo RP appliquée : " + preset.label + "."));
        // Logs the normalized key, so aliases like "storm" and "orage" show up as typed after
        // normalization rather than as the chosen preset.
        staffLog(source, "calendrier meteo " + key);
        return 1;
    }

    /**
     * Returns the created event's id as the command result. The document is handed out before the
     * confirmation reply.
     */
    private static int addCalendarEvent(class_2168 source, int month, int day, int hour, int minute, String title, String message) {
        CalendarEventManager.CalendarEvent event = CalendarEventManager.add(source.method_9211(), month, day, hour, minute, title, message);
        giveCalendarEventDocument(source, event);
        reply(source, RpText.success("Événement RP créé : " + CalendarEventManager.format(event) + "."));
        staffLog(source, "calendrier event add #" + event.id + " " + event.title);
        return event.id;
    }

    /**
     * Same as addCalendarEvent, but the event is stored with kind "royal".
     */
    private static int addCalendarRoyalEvent(class_2168 source, int month, int day, int hour, int minute, String title, String message) {
        CalendarEventManager.CalendarEvent event = CalendarEventManager.add(source.method_9211(), month, day, hour, minute, title, message, "royal");
        giveCalendarEventDocument(source, event);
        reply(source, RpText.success("Annonce royale créée : " + CalendarEventManager.format(event) + "."));
        staffLog(source, "calendrier event royal #" + event.id + " " + event.title);
        return event.id;
    }

    /**
     * Returns the new event id as the command result, or 0 when the preset name is unknown. The
     * preset is looked up before the kind is chosen, so unknown names never reach
     * CalendarEventManager.add.
     */
    private static int addCalendarPreset(class_2168 source, String type, int month, int day, int hour, int minute) {
        CalendarPreset preset = calendarPreset(type);
        if (preset == null) {
            reply(source, RpText.error("Modèle d'événement inconnu. Utilisez marche, ceremonie, raid, festival ou audience."));
            return 0;
        }

        // The normalized key decides the stored kind: "royal" and "raid" keep their own kind,
        // "ceremonie" and "audience" become "official", and "marche" and "festival" fall through
        // to "event".
        String key = normalizeCalendarKey(type);
        String kind = switch (key) {
            case "royal" -> "royal";
            case "raid" -> "raid";
            case "ceremonie", "cérémonie", "audience" -> "official";
            default -> "event";
        };

        CalendarEventManager.CalendarEvent event = CalendarEventManager.add(source.method_9211(), month, day, hour, minute, preset.title, preset.message, kind);
        giveCalendarEventDocument(source, event);
        reply(source, RpText.success("Événement RP créé : " + CalendarEventManager.format(event) + "."));
        staffLog(source, "calendrier event preset " + key + " #" + event.id);
        return event.id;
    }

    /**
     * Each accented name is listed next to its plain form, so a match does not depend on whether
     * normalizeCalendarKey strips accents. Unknown names give null.
     */
    private static CalendarPreset calendarPreset(String type) {
        return switch (normalizeCalendarKey(type)) {
            case "marche", "marché" -> new CalendarPreset(
                    "Marché du Port",
                    "Le Marché du Port ouvre ses étals. Artisans, taverniers et voyageurs sont attendus."
            );
            case "ceremonie", "cérémonie" -> new CalendarPreset(
                    "Cérémonie de Guilde",
                    "La Guilde d'Renrenix convoque ses membres pour une cérémonie officielle."
            );
            case "raid" -> new CalendarPreset(
                    "Alerte de Raid",
                    "Un rassemblement armé est demandé. Les aventuriers disponibles doivent se présenter à la Guilde."
            );
            case "festival" -> new CalendarPreset(
                    "Festival d'Renrenix",
                    "La cité célèbre ses habitants. Musique, commerce et annonces officielles rythmeront la journée."
            );
            case "audience" -> new CalendarPreset(
                    "Audience Publique",
                    "Une audience publique est ouverte. Les citoyens peuvent présenter requêtes, plaintes et contrats."
            );
            case "royal" -> new CalendarPreset(
                    "Décret Royal",
                    "Une annonce officielle est proclamée par les autorités d'Renrenix. Les représentants sont appelés à en prendre acte."
            );
            default -> null;
        };
    }

    /**
     * Hands a sealed and signed announcement document to the issuer. Nothing is given when
     * documents are disabled in the config, or when the source is not a player, such as the
     * console.
     */
    private static void giveCalendarEventDocument(class_2168 source, CalendarEventManager.CalendarEvent event) {
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) {
            return;
        }
        class_3222 issuer = getPlayerOrNull(source);
        if (issuer == null) {
            return;
        }
        // Fields are joined with '|' between them. A title or message containing '|' ends up
        // inside that same string.
        String content = "Événement : " + event.title
                + "|Date RP : " + CalendarEventManager.dateText(event)
                + "|Message : " + event.message
                + "|Émetteur : " + actor(source)
                + "|Statut : annonce programmée.";
        // The stack is created, sealed and signed before it is given, so the issuer only ever
        // receives the finished document.
        class_1799 stack = RpDocumentItem.create("certificat", "Annonce Officielle - #" + event.id, content, actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, actor(source));
        giveOrDrop(issuer, stack);
        issuer.method_7353(RpText.success("Document d'annonce officielle reçu."), false);
    }

    /**
     * Returns 0 and logs nothing when no event has this id.
     */
    private static int deleteCalendarEvent(class_2168 source, int id) {
        if (!CalendarEventManager.delete(source.method_9211(), id)) {
            reply(source, RpText.error("Événement RP introuvable."));
            return 0;
        }
        reply(source, RpText.success("Événement RP supprimé : #" + id + "."));
        staffLog(source, "calendrier event delete #" + id);
        return 1;
    }

    /**
     * setEnabled returns null for an unknown id, and that case is reported as not found without
     * logging.
     */
    private static int toggleCalendarEvent(class_2168 source, int id, boolean enabled) {
        CalendarEventManager.CalendarEvent event = CalendarEventManager.setEnabled(source.method_9211(), id, enabled);
        if (event == null) {
            reply(source, RpText.error("Événement RP introuvable."));
            return 0;
        }
        reply(source, RpText.success("Événement RP " + (enabled ? "activé" : "désactivé") + " : " + event.title + "."));
        staffLog(source, "calendrier event toggle #" + id + " " + enabled);
        return 1;
    }

    /**
     * Sends the announcement immediately, whatever the event's scheduled RP date.
     */
    private static int announceCalendarEvent(class_2168 source, int id) {
        CalendarEventManager.CalendarEvent event = CalendarEventManager.get(source.method_9211(), id);
        if (event == null) {
            reply(source, RpText.error("Événement RP introuvable."));
            return 0;
        }
        CalendarEventManager.announceNow(source.method_9211(), event);
        reply(source, RpText.success("Annonce envoyée : " + event.title + "."));
        staffLog(source, "calendrier event announce #" + id);
        return 1;
    }

    /**
     * Converts a raw time-of-day tick count into the RP calendar: 12 months of 30 days, so a
     * 360-day year. For example, 400_000 ticks gives world day 17, month index 0, day 17, and
     * clock 22:00.
     */
    private static class_5250 calendarText(class_3218 world, long timeOfDay) {
        // RP year: 12 months of 30 days, one RP day per Minecraft day
        long worldDay = Math.floorDiv(timeOfDay, 24_000L) + 1L;
        // floorMod keeps the day of the year in 0..359 even when the time is negative. Day 361
        // falls back to day 0 of year 2, because the year is floorDiv(worldDay - 1, 360) + 1.
        int dayOfYear = (int) Math.floorMod(worldDay - 1L, 360L);
        // Month index 0..11 selects RP_MONTHS, so that list must hold 12 entries in calendar
        // order.
        int monthIndex = dayOfYear / 30;
        int dayOfMonth = (dayOfYear % 30) + 1;
        String month = RP_MONTHS.get(monthIndex);
        // Every three months form one season, so months 0-2 map to RP_SEASONS index 0, up to
        // months 9-11 at index 3.
        String season = RP_SEASONS.get(monthIndex / 3);
        // The moon advances one phase per world day on an 8-day cycle that ignores the month. Day
        // 1 is "Nouvelle Lune", day 5 "Pleine Lune", and day 9 starts over.
        String moon = RP_MOONS.get((int) Math.floorMod(worldDay - 1L, RP_MOONS.size()));

        // tick 0 is 06:00
        long ticks = Math.floorMod(timeOfDay, 24_000L);
        // At 1_000 ticks per hour plus the 6-hour offset, ticks 18_000 to 18_999 wrap to hour 0,
        // and tick 17_999 is hour 23.
        int hour = (int) ((ticks / 1_000L + 6L) % 24L);
        // Scales the 1_000 ticks within an hour to 0..59 minutes. For example, 250 ticks is minute
        // 15 and 999 ticks is minute 59.
        int minute = (int) ((ticks % 1_000L) * 60L / 1_000L);

        return RpText.header("Calendrier Renrenix")
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Date", "Jour " + dayOfMonth + " de la " + month))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Année", String.valueOf((Math.floorDiv(worldDay - 1L, 360L) + 1L))))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Saison", season))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Météo", weatherText(world)))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Lune", moon))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Heure", String.format(Locale.ROOT, "%02d:%02d", hour, minute)));
    }

}
