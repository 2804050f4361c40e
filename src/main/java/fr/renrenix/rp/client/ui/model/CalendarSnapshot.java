/*
 * Groups the date, year, season, weather, moon and hour texts with a list of events.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.List;

public record CalendarSnapshot(
        String date,
        String year,
        String season,
        String weather,
        String moon,
        String hour,
        List<CalendarEvent> events
) {
    public CalendarSnapshot {
        // Null becomes an empty list; any other list is copied into an unmodifiable one.
        events = events == null ? List.of() : List.copyOf(events);
    }
}
