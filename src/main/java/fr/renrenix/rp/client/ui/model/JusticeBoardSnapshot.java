/*
 * Reads two justice board lists from a buffer: wanted records of seven strings each, and jail
 * records of an int id and four strings. Both readers clamp the count to the range 0 to 500 and
 * return the ArrayList they fill.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

public final class JusticeBoardSnapshot {
    private JusticeBoardSnapshot() {}

    public static List<WantedEntry> read(class_2540 buffer) {
        // A negative count reads nothing, and a count above 500 reads only the first 500 entries.
        int size = Math.max(0, Math.min(500, buffer.readInt()));
        List<WantedEntry> records = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            records.add(new WantedEntry(buffer.method_19772(), buffer.method_19772(),
                    buffer.method_19772(), buffer.method_19772(), buffer.method_19772(),
                    buffer.method_19772(), buffer.method_19772()));
        }
        return records;
    }

    public static List<JailEntry> readJails(class_2540 buffer) {
        int size = Math.max(0, Math.min(500, buffer.readInt()));
        List<JailEntry> jails = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            // Field order: id, prison, cell, world, coordinates.
            jails.add(new JailEntry(buffer.readInt(), buffer.method_10800(32), buffer.method_10800(32),
                    buffer.method_10800(128), buffer.method_10800(160)));
        }
        return jails;
    }

    public record WantedEntry(String code, String name, String signal, String amount,
                              String status, String reason, String location) {}

    public record JailEntry(int id, String prisonName, String cellName, String world, String coordinates) {}
}
