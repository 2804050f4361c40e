/*
 * Decodes one page of audit log entries from a buffer into an immutable record, together with the
 * paging counters and the category and search filters it was built for.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

public record AuditLogSnapshot(int page, int pageCount, int total, String category, String search,
                               List<AuditLogSnapshot.Entry> entries) {
    public record Entry(long timestamp, String category, String actor, String action) {}

    public static AuditLogSnapshot read(class_2540 buffer) {
        int page = buffer.readInt();
        int pageCount = buffer.readInt();
        int total = buffer.readInt();
        String category = buffer.method_10800(24);
        String search = buffer.method_10800(80);
        // The entry count from method_10816 is used as read; each entry is then a long timestamp
        // followed by the category, actor and action strings, in that order.
        int size = buffer.method_10816();
        List<Entry> entries = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            entries.add(new Entry(buffer.readLong(), buffer.method_10800(24),
                    buffer.method_10800(80), buffer.method_10800(500)));
        }
        return new AuditLogSnapshot(page, pageCount, total, category, search, List.copyOf(entries));
    }
}
