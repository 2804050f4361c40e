/*
 * Defines the quiver channel ids, action codes and the byte layout of client requests and server
 * states. A request is a byte action, a long revision and an int row written with method_10804; a
 * state carries the revision, mastery, five flags and up to MAX_SLOTS rows. The read methods
 * return null instead of throwing for malformed, oversized or trailing input, so callers only need
 * a null check.
 */
package fr.renrenix.rp.jobs.archer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class ArcherQuiverProtocol {
    public static final class_2960 REQUEST = new class_2960("renrenix_rp", "archer_quiver_request_v1");
    public static final class_2960 STATE = new class_2960("renrenix_rp", "archer_quiver_state_v1");
    /**
     * Action codes travel as one unsigned byte; AUTOMATIC fails validRequest, so neither
     * readRequest nor the manager accepts it.
     */
    public static final int OPEN = 0, SELECT = 1, AUTOMATIC = 2, QUERY = 3, PREPARE = 4;
    /**
     * Upper bound on rows in a State and on the row index of a SELECT; row slots range from 56 to
     * 56 + MAX_SLOTS - 1.
     */
    public static final int MAX_SLOTS = 10;

    /**
     * row indexes the View's family list for SELECT and is -1 for the other actions; revision
     * echoes the State being answered.
     */
    public record Request(int action, long revision, int row) {}

    /**
     * slot is the quiver storage index plus 56, and item is a registry id string.
     */
    public record Row(int slot, String item, String name, int count, boolean usable, boolean selected) {}

    public record State(long revision, int mastery, boolean open, boolean enabled, boolean automatic,
                        boolean explicitHand, boolean loaded, List<Row> rows) {}

    private ArcherQuiverProtocol() {}

    /**
     * Anything over 16 readable bytes is refused before reading, and an exception from a short
     * buffer also yields null.
     */
    public static Request readRequest(class_2540 buf) {
        if (buf.readableBytes() > 16) return null;
        try {
            int action = buf.readUnsignedByte();
            long revision = buf.readLong();
            int row = buf.method_10816();
            // Leftover bytes make the whole request invalid.
            if (buf.isReadable() || !validRequest(action, row)) return null;
            return new Request(action, revision, row);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * SELECT needs a row from 0 to 9; OPEN, QUERY and PREPARE need row -1. For example (1, 3)
     * passes while (0, 3) and (2, -1) fail.
     */
    public static boolean validRequest(int action, int row) {
        return action == SELECT ? row >= 0 && row < MAX_SLOTS
                : (action == OPEN || action == QUERY || action == PREPARE) && row == -1;
    }

    public static void writeRequest(class_2540 buf, Request request) {
        buf.writeByte(request.action());
        buf.writeLong(request.revision());
        buf.method_10804(request.row());
    }

    /**
     * Field order must match readState exactly, and the strings use the same 128 and 160 limits
     * that readState reads with.
     */
    public static void writeState(class_2540 buf, State state) {
        buf.writeLong(state.revision());
        buf.method_10804(state.mastery());
        buf.writeBoolean(state.open());
        buf.writeBoolean(state.enabled());
        buf.writeBoolean(state.automatic());
        buf.writeBoolean(state.explicitHand());
        buf.writeBoolean(state.loaded());
        buf.method_10804(state.rows().size());
        for (var row : state.rows()) {
            buf.method_10804(row.slot());
            buf.method_10788(row.item(), 128);
            buf.method_10788(row.name(), 160);
            buf.method_10804(row.count()); buf.writeBoolean(row.usable()); buf.writeBoolean(row.selected());
        }
    }

    public static State readState(class_2540 buf) {
        // Packets over 65536 readable bytes are refused before parsing.
        if (buf.readableBytes() > 65_536) return null;
        try {
            long revision = buf.readLong();
            int mastery = buf.method_10816();
            // Mastery outside 1 to 20 rejects the whole packet.
            if (mastery < 1 || mastery > 20) return null;
            boolean open = buf.readBoolean(), enabled = buf.readBoolean(), automatic = buf.readBoolean();
            boolean hand = buf.readBoolean(), loaded = buf.readBoolean();
            int size = buf.method_10816();
            if (size < 0 || size > MAX_SLOTS) return null;
            var rows = new ArrayList<Row>(); var slots = new HashSet<Integer>();
            int selectedCount = 0;
            for (int i = 0; i < size; i++) {
                int slot = buf.method_10816(); var item = buf.method_10800(128);
                var name = buf.method_10800(160); int count = buf.method_10816();
                boolean usable = buf.readBoolean(), selected = buf.readBoolean();
                // Each row needs a slot from 56 to 65 not seen before, a count from 1 to 32767 and
                // an item string accepted by method_12829; at most one row may be selected, and
                // none when automatic is set.
                if (slot < 56 || slot >= 56 + MAX_SLOTS || !slots.add(slot)
                        || count <= 0 || count > 32_767 || class_2960.method_12829(item) == null
                        || (selected && (++selectedCount > 1 || automatic))) return null;
                rows.add(new Row(slot, item, name, count, usable, selected));
            }
            // Trailing bytes after the last row reject the packet.
            if (buf.isReadable()) return null;
            return new State(revision, mastery, open, enabled, automatic, hand, loaded, List.copyOf(rows));
        } catch (RuntimeException invalid) {
            return null;
        }
    }
}
