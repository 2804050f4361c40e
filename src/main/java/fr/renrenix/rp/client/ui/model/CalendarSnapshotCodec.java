/*
 * Decodes a CalendarSnapshot: six strings in a fixed order (date, year, season, weather, moon,
 * hour), then an int count and that many events, each made of an int id, three strings and a
 * boolean.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.ArrayList;

import net.minecraft.class_2540;

public final class CalendarSnapshotCodec {
    private CalendarSnapshotCodec() {}

    public static CalendarSnapshot read(class_2540 buffer) {
        String date = buffer.method_19772();
        String year = buffer.method_19772();
        String season = buffer.method_19772();
        String weather = buffer.method_19772();
        String moon = buffer.method_19772();
        String hour = buffer.method_19772();
        // The count is not bounded; zero or a negative value leaves the event list empty.
        int count = buffer.readInt();
        ArrayList<CalendarEvent> events = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            events.add(new CalendarEvent(buffer.readInt(), buffer.method_19772(),
                    buffer.method_19772(), buffer.method_19772(), buffer.readBoolean()));
        }
        return new CalendarSnapshot(date, year, season, weather, moon, hour, events);
    }
}
