/*
 * Keeps role-play calendar events in a JSON file under the server's save path, and maps world time
 * onto a 360-day year of twelve 30-day months, four seasons and an eight-phase moon cycle. Every
 * public operation reads the file through load, and each one that changes data writes it back
 * through save. tick must run repeatedly for the same server: its first call only records the
 * time, and later calls compare the previous and current times to find events whose moment has
 * passed. It then broadcasts them in one of four chat styles with sounds, and stores a per-year
 * key so tick announces an event once per key.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public final class CalendarEventManager {
    /**
     * One pretty-printing instance shared by load and save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Only these four style strings survive normalizeStyle; any other value, including null,
     * becomes STYLE_EVENT.
     */
    public static final String STYLE_EVENT = "event";
    public static final String STYLE_OFFICIAL = "official";
    public static final String STYLE_RAID = "raid";
    public static final String STYLE_ROYAL = "royal";
    private static final List<String> MONTHS = List.of(
            "Lune de l'Aube",
            "Lune des Semences",
            "Lune des Fleurs",
            "Lune Haute",
            "Lune des Moissons",
            "Lune Dorée",
            "Lune des Brumes",
            "Lune Pourpre",
            "Lune des Cendres",
            "Lune Gelée",
            "Lune des Veillées",
            "Lune d'Astralor"
    );
    /**
     * Indexed by monthIndex / 3, so each season spans three consecutive 30-day months.
     */
    private static final List<String> SEASONS = List.of("Printemps", "Été", "Automne", "Hiver");
    /**
     * Indexed by (worldDay - 1) mod 8, so the phase advances one step per world day and repeats
     * every eight days.
     */
    private static final List<String> MOONS = List.of(
            "Nouvelle Lune",
            "Premier Croissant",
            "Demi-Lune",
            "Gibbeuse",
            "Pleine Lune",
            "Lune Déclinante",
            "Dernier Quartier",
            "Dernier Croissant"
    );
    /**
     * Last time seen by tick for each server; the weak keys let the entry of a discarded server
     * object be collected.
     */
    private static final Map<MinecraftServer, Long> LAST_TIME = new WeakHashMap<>();

    private CalendarEventManager() {
    }

    /**
     * Sorts by month, day, hour and minute, with id breaking ties; Stream.toList returns an
     * unmodifiable list.
     */
    public static List<CalendarEvent> list(MinecraftServer server) {
        return load(server).events.stream()
                .sorted(Comparator
                        .comparingInt((CalendarEvent event) -> event.month)
                        .thenComparingInt(event -> event.day)
                        .thenComparingInt(event -> event.hour)
                        .thenComparingInt(event -> event.minute)
                        .thenComparingInt(event -> event.id))
                .toList();
    }

    /**
     * Linear scan over the loaded events; returns null when no event has this id.
     */
    public static CalendarEvent get(MinecraftServer server, int id) {
        for (CalendarEvent event : load(server).events) {
            if (event.id == id) {
                return event;
            }
        }
        return null;
    }

    public static CalendarEvent add(MinecraftServer server, int month, int day, int hour, int minute, String title, String message) {
        return add(server, month, day, hour, minute, title, message, STYLE_EVENT);
    }

    /**
     * Out-of-range input is clamped, not rejected: month 13 becomes 12, day 0 becomes 1, minute 75
     * becomes 59. The title and message are whitespace-collapsed, replaced by the default text
     * when blank, and cut to 48 and 180 characters. The id is one above the highest stored id.
     */
    public static CalendarEvent add(MinecraftServer server, int month, int day, int hour, int minute, String title, String message, String style) {
        CalendarEventData data = load(server);
        CalendarEvent event = new CalendarEvent();
        event.id = data.nextId();
        event.month = clamp(month, 1, 12);
        event.day = clamp(day, 1, 30);
        event.hour = clamp(hour, 0, 23);
        event.minute = clamp(minute, 0, 59);
        event.title = clean(title, "Événement", 48);
        event.message = clean(message, "Un événement se prépare à Renrenix.", 180);
        event.style = normalizeStyle(style);
        event.enabled = true;
        data.events.add(event);
        save(server, data);
        return event;
    }

    /**
     * The file is written only when at least one event was removed.
     */
    public static boolean delete(MinecraftServer server, int id) {
        CalendarEventData data = load(server);
        boolean removed = data.events.removeIf(event -> event.id == id);
        if (removed) {
            save(server, data);
        }
        return removed;
    }

    /**
     * Returns null and writes nothing when the id is unknown.
     */
    public static CalendarEvent setEnabled(MinecraftServer server, int id, boolean enabled) {
        CalendarEventData data = load(server);
        for (CalendarEvent event : data.events) {
            if (event.id == id) {
                event.enabled = enabled;
                save(server, data);
                return event;
            }
        }
        return null;
    }

    /**
     * Skips tick's crossing and key checks and leaves lastAnnouncementKey unchanged, so a later
     * tick can still announce the same event.
     */
    public static void announceNow(MinecraftServer server, CalendarEvent event) {
        broadcast(server, event);
    }

    public static class_5250 currentCalendarText(class_3218 world) {
        // Worked example: time 745000 gives worldDay 32, dayOfYear 31, month 2, day 2, year 1,
        // moon index 7 and 1000 ticks into the day, shown as 07:00.
        long timeOfDay = world.method_8532();
        // floorDiv and floorMod keep every derived value within range even when the time is
        // negative.
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        int dayOfYear = (int) Math.floorMod(worldDay - 1L, 360L);
        int monthIndex = dayOfYear / 30;
        int dayOfMonth = (dayOfYear % 30) + 1;
        String season = SEASONS.get(monthIndex / 3);
        String moon = MOONS.get(Math.floorMod(worldDay - 1L, MOONS.size()));
        long ticks = Math.floorMod(timeOfDay, 24000L);
        // Adding 6 and wrapping at 24 puts tick 18000 at 00:00.
        int hour = (int) ((ticks / 1000L + 6L) % 24L);
        // Each 1000-tick hour is scaled to 60 minutes, so 500 ticks read as 30.
        int minute = (int) ((ticks % 1000L) * 60L / 1000L);

        return RpText.header("Calendrier Renrenix")
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Date (mois/jour)", numericDate(monthIndex + 1, dayOfMonth)))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Année", String.valueOf(Math.floorDiv(worldDay - 1L, 360L) + 1L)))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Saison", season))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Météo", weatherText(world)))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Lune", moon))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Heure", String.format(Locale.ROOT, "%02d:%02d", hour, minute)));
    }

    /**
     * Repeats the arithmetic of currentCalendarText and returns plain strings instead of styled
     * text, so any change to the calendar math must go into both methods.
     */
    public static CalendarSnapshot snapshot(class_3218 world) {
        long timeOfDay = world.method_8532();
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        int dayOfYear = (int) Math.floorMod(worldDay - 1L, 360L);
        int monthIndex = dayOfYear / 30;
        int dayOfMonth = (dayOfYear % 30) + 1;
        long ticks = Math.floorMod(timeOfDay, 24000L);
        int hour = (int) ((ticks / 1000L + 6L) % 24L);
        int minute = (int) ((ticks % 1000L) * 60L / 1000L);
        return new CalendarSnapshot(
                numericDate(monthIndex + 1, dayOfMonth),
                String.valueOf(Math.floorDiv(worldDay - 1L, 360L) + 1L),
                SEASONS.get(monthIndex / 3),
                weatherText(world),
                MOONS.get(Math.floorMod(worldDay - 1L, MOONS.size())),
                String.format(Locale.ROOT, "%02d:%02d", hour, minute)
        );
    }

    /**
     * Ranks enabled events by the number of ticks until their next occurrence, wrapping over the
     * 360-day year. An event exactly at the current tick scores 0, so it comes first. A limit
     * below 1 is treated as 1.
     */
    public static List<CalendarEvent> nextEvents(MinecraftServer server, long timeOfDay, int limit) {
        List<CalendarEvent> enabled = list(server).stream()
                .filter(event -> event.enabled)
                .toList();
        if (enabled.isEmpty()) {
            return List.of();
        }
        int dayOfYear = calendarDayOfYear(timeOfDay);
        int tickOfDay = (int) Math.floorMod(timeOfDay, 24000L);
        return enabled.stream()
                .sorted(Comparator.comparingInt(event -> distanceToEvent(dayOfYear, tickOfDay, event)))
                .limit(Math.max(1, limit))
                .toList();
    }

    /**
     * Announces each enabled event whose moment falls between the time seen by the previous call
     * and now.
     */
    public static void tick(MinecraftServer server) {
        long current = server.method_30002().method_8532();
        // The first call for a server only records the time, so events already in the past at
        // startup are not announced.
        Long previous = LAST_TIME.put(server, current);
        if (previous == null) {
            return;
        }

        CalendarEventData data = load(server);
        if (data.events.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (CalendarEvent event : data.events) {
            // Normalizing first clamps hand-edited out-of-range values before crossedEvent uses
            // them as calendar positions.
            event.normalize();
            if (!event.enabled || !crossedEvent(previous, current, event)) {
                continue;
            }
            // The key records the year, so an event crossed again in the same year is skipped, for
            // example after the time is set back, while the next year yields a new key.
            String key = announcementKey(current, event);
            if (key.equals(event.lastAnnouncementKey)) {
                continue;
            }
            event.lastAnnouncementKey = key;
            changed = true;
            broadcast(server, event);
        }
        // Only a new announcement key triggers a write, so quiet ticks cost a read but no save.
        if (changed) {
            save(server, data);
        }
    }

    public static String format(CalendarEvent event) {
        return "#" + event.id + " - " + event.title + " - " + dateText(event) + " - " + styleLabel(event.style) + " - " + (event.enabled ? "Actif" : "Désactivé");
    }

    public static String dateText(CalendarEvent event) {
        // Hour and minute are clamped again here, since events handed in directly may not have
        // been normalized.
        return numericDate(event.month, event.day) + " à " + String.format(Locale.ROOT, "%02d:%02d", clamp(event.hour, 0, 23), clamp(event.minute, 0, 59));
    }

    private static String numericDate(int month, int day) {
        return String.format(Locale.ROOT, "%02d/%02d", clamp(month, 1, 12), clamp(day, 1, 30));
    }

    /**
     * Each style sends its own sequence of chat lines and sounds to every online player on the RP
     * channel. Any unknown style uses the default one-line event message.
     */
    private static void broadcast(MinecraftServer server, CalendarEvent event) {
        switch (normalizeStyle(event.style)) {
            case STYLE_RAID -> broadcastRaid(server, event);
            case STYLE_OFFICIAL -> broadcastOfficial(server, event);
            case STYLE_ROYAL -> broadcastRoyal(server, event);
            default -> {
                class_2561 text = RpText.info("Événement >> ")
                        .method_10852(RpText.readable(RpText.chatSafe(event.title), class_124.field_1054))
                        .method_10852(RpText.readable(" : ", class_124.field_1065))
                        .method_10852(RpText.readable(RpText.chatSafe(event.message), class_124.field_1068));

                for (class_3222 player : server.method_3760().method_14571()) {
                    ChatChannelServerNetworking.send(player, ChatChannel.RP, text);
                    player.method_17356(class_3417.field_14793.comp_349(), class_3419.field_15248, 0.55F, 0.9F);
                    player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15248, 0.45F, 1.2F);
                }
            }
        }
    }

    /**
     * Three lines per player, then two sounds at lowered pitch.
     */
    private static void broadcastRaid(MinecraftServer server, CalendarEvent event) {
        class_2561 header = RpText.readable("⚔ ALERTE DE RAID ⚔", class_124.field_1079, class_124.field_1067);
        class_2561 title = RpText.readable(RpText.chatSafe(event.title), class_124.field_1061, class_124.field_1067);
        class_2561 message = RpText.readable(RpText.chatSafe(event.message), class_124.field_1054);

        for (class_3222 player : server.method_3760().method_14571()) {
            ChatChannelServerNetworking.send(player, ChatChannel.RP, header);
            ChatChannelServerNetworking.send(player, ChatChannel.RP, title);
            ChatChannelServerNetworking.send(player, ChatChannel.RP, message);
            player.method_17356(class_3417.field_14792, class_3419.field_15248, 0.75F, 0.75F);
            player.method_17356(class_3417.field_17265, class_3419.field_15248, 1.0F, 0.6F);
        }
    }

    /**
     * Three lines per player and a single sound.
     */
    private static void broadcastOfficial(MinecraftServer server, CalendarEvent event) {
        class_2561 header = RpText.readable("✦ ANNONCE OFFICIELLE D'RENRENIX ✦", class_124.field_1065, class_124.field_1067);
        class_2561 title = RpText.readable(RpText.chatSafe(event.title), class_124.field_1054, class_124.field_1067);
        class_2561 message = RpText.readable(RpText.chatSafe(event.message), class_124.field_1068);

        for (class_3222 player : server.method_3760().method_14571()) {
            ChatChannelServerNetworking.send(player, ChatChannel.RP, header);
            ChatChannelServerNetworking.send(player, ChatChannel.RP, title);
            ChatChannelServerNetworking.send(player, ChatChannel.RP, message);
            player.method_17356(class_3417.field_17265, class_3419.field_15248, 0.9F, 0.7F);
        }
    }

    /**
     * Four lines per player, ending with a fixed footer, and a single sound.
     */
    private static void broadcastRoyal(MinecraftServer server, CalendarEvent event) {
        class_2561 header = RpText.info("Annonce Royale d'Renrenix");
        class_2561 title = RpText.readable(RpText.chatSafe(event.title), class_124.field_1054, class_124.field_1067);
        class_2561 message = RpText.readable(RpText.chatSafe(event.message), class_124.field_1068);
        class_2561 footer = RpText.readable("Que chacun entende et respecte la parole scellée.", class_124.field_1080, class_124.field_1056);

        for (class_3222 player : server.method_3760().method_14571()) {
            ChatChannelServerNetworking.send(player, ChatChannel.RP, header);
            ChatChannelServerNetworking.send(player, ChatChannel.RP, title);
            ChatChannelServerNetworking.send(player, ChatChannel.RP, message);
            ChatChannelServerNetworking.send(player, ChatChannel.RP, footer);
            player.method_17356(class_3417.field_17265, class_3419.field_15248, 1.0F, 0.58F);
        }
    }

    /**
     * The first test that passes wins, so a world that passes both tests reports Orage.
     */
    private static String weatherText(class_3218 world) {
        if (world.method_8546()) {
            return "Orage";
        }
        if (world.method_8419()) {
            return "Pluie";
        }
        return "Ciel clair";
    }

    /**
     * Inside one day, the event fires when the previous tick is strictly before its tick and the
     * current tick is at or after it. Example: event 01/01 at 07:00 has day 0 and tick 1000;
     * previous 500 and current 1500 give true, and the next call, starting from 1500, gives false.
     */
    private static boolean crossedEvent(long previous, long current, CalendarEvent event) {
        long previousDay = Math.floorDiv(previous, 24000L);
        long currentDay = Math.floorDiv(current, 24000L);
        int eventDayOfYear = (event.month - 1) * 30 + event.day - 1;
        int eventTick = tickForHourMinute(event.hour, event.minute);

        // Across several days, every day in the span is checked, so the work grows with the number
        // of days skipped. A jump over many years still yields a single true.
        if (previousDay == currentDay) {
            int dayOfYear = (int) Math.floorMod(currentDay, 360L);
            return dayOfYear == eventDayOfYear
                    && Math.floorMod(previous, 24000L) < eventTick
                    && Math.floorMod(current, 24000L) >= eventTick;
        }

        for (long day = previousDay; day <= currentDay; day++) {
            int dayOfYear = (int) Math.floorMod(day, 360L);
            if (dayOfYear != eventDayOfYear) {
                continue;
            }
            if (day == previousDay && Math.floorMod(previous, 24000L) >= eventTick) {
                continue;
            }
            if (day == currentDay && Math.floorMod(current, 24000L) < eventTick) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * The year comes from the current time, not from the day that was crossed: absolute day 360
     * gives year 2.
     */
    private static String announcementKey(long timeOfDay, CalendarEvent event) {
        long absoluteDay = Math.floorDiv(timeOfDay, 24000L);
        long year = Math.floorDiv(absoluteDay, 360L) + 1L;
        return year + ":" + event.month + ":" + event.day + ":" + event.hour + ":" + event.minute;
    }

    /**
     * Example: day 10 at tick 5000, event on day 10 at tick 3000, which has already passed, so 360
     * days are added. That gives 360 × 24000 − 2000 = 8638000 ticks, well within int range.
     */
    private static int distanceToEvent(int dayOfYear, int tickOfDay, CalendarEvent event) {
        int eventDay = (event.month - 1) * 30 + event.day - 1;
        int eventTick = tickForHourMinute(event.hour, event.minute);
        int dayDistance = eventDay - dayOfYear;
        if (dayDistance < 0 || (dayDistance == 0 && eventTick < tickOfDay)) {
            dayDistance += 360;
        }
        return dayDistance * 24000 + eventTick - tickOfDay;
    }

    /**
     * The +1 and −1 cancel, so the result equals the day index modulo 360, matching the dayOfYear
     * used by the display methods.
     */
    private static int calendarDayOfYear(long timeOfDay) {
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        return (int) Math.floorMod(worldDay - 1L, 360L);
    }

    // Tick 0 of a world day is 06:00.
    private static int tickForHourMinute(int hour, int minute) {
        // Hour 6 maps to tick 0, hour 0 to 18000, and 07:30 to 1000 + 500 = 1500.
        int rpHour = Math.floorMod(hour - 6, 24);
        return (int) (rpHour * 1000L + (clamp(minute, 0, 59) * 1000L) / 60L);
    }

    /**
     * Passes a factory for a fresh instance, the normalize hook for loaded data and the file name
     * for SafeJsonStorage to use.
     */
    private static CalendarEventData load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, CalendarEventData.class, CalendarEventData::new,
                CalendarEventData::normalize, "calendar-events.json");
    }

    private static void save(MinecraftServer server, CalendarEventData data) {
        SafeJsonStorage.save(getFile(server), GSON, data, "calendar-events.json");
    }

    private static Path getFile(MinecraftServer server) {
        // The file lives in a renrenix-rp folder under the server path selected by
        // class_5218.field_24188.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("calendar-events.json");
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String clean(String value, String fallback, int maxLength) {
        // Null is treated as empty, and each run of whitespace becomes one space: "  a \n b "
        // becomes "a b".
        String clean = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (clean.isBlank()) {
            clean = fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    private static String normalizeStyle(String style) {
        // Case and surrounding spaces are ignored, so " RAID " maps to STYLE_RAID.
        String clean = style == null ? "" : style.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case STYLE_OFFICIAL -> STYLE_OFFICIAL;
            case STYLE_RAID -> STYLE_RAID;
            case STYLE_ROYAL -> STYLE_ROYAL;
            default -> STYLE_EVENT;
        };
    }

    private static String styleLabel(String style) {
        return switch (normalizeStyle(style)) {
            case STYLE_OFFICIAL -> "Annonce officielle";
            case STYLE_RAID -> "Alerte de raid";
            case STYLE_ROYAL -> "Annonce royale";
            default -> "Événement";
        };
    }

    /**
     * Root object of the JSON file.
     */
    private static class CalendarEventData {
        private List<CalendarEvent> events = new ArrayList<>();

        private int nextId() {
            // One above the highest id, or 1 when empty; deleting the highest event lets its id be
            // given out again.
            return events.stream().mapToInt(event -> event.id).max().orElse(0) + 1;
        }

        private void normalize() {
            // events is null when the JSON has no events field.
            if (events == null) {
                events = new ArrayList<>();
            }
            events.forEach(CalendarEvent::normalize);
        }
    }

    /**
     * Gson reads and writes these public fields; fields missing from the JSON keep the defaults
     * declared here.
     */
    public static class CalendarEvent {
        public int id = 0;
        public int month = 1;
        public int day = 1;
        public int hour = 12;
        public int minute = 0;
        public String title = "Événement";
        public String message = "Un événement se prépare à Renrenix.";
        public String style = STYLE_EVENT;
        public boolean enabled = true;
        /**
         * Year-and-date key of the last announcement by tick; an empty string means tick has never
         * announced this event.
         */
        public String lastAnnouncementKey = "";

        private void normalize() {
            // Negative ids become 0; month, day, hour, minute, title, message and style get the
            // same limits as in add.
            id = Math.max(0, id);
            month = CalendarEventManager.clamp(month, 1, 12);
            day = CalendarEventManager.clamp(day, 1, 30);
            hour = CalendarEventManager.clamp(hour, 0, 23);
            minute = CalendarEventManager.clamp(minute, 0, 59);
            title = CalendarEventManager.clean(title, "Événement", 48);
            message = CalendarEventManager.clean(message, "Un événement se prépare à Renrenix.", 180);
            style = CalendarEventManager.normalizeStyle(style);
            if (lastAnnouncementKey == null) {
                lastAnnouncementKey = "";
            }
        }
    }

    /**
     * Display strings produced by snapshot, in the same order as the calendar text.
     */
    public record CalendarSnapshot(String date, String year, String season, String weather, String moon, String hour) {
    }
}
