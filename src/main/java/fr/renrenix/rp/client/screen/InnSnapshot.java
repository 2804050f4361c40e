/*
 * Decodes the inn room list from a packet buffer and derives the French availability, state and
 * status labels the inn screen shows for each room.
 */
package fr.renrenix.rp.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

public final class InnSnapshot {
    private InnSnapshot() {
    }

    public record RoomEntry(int id, String name, String price, int durationMinutes, boolean available,
            boolean renewable, String status) {
    }

    public static List<RoomEntry> read(class_2540 buf) {
        // Count-prefixed list; each entry's fields are read in record order, and a count of zero
        // or below yields an empty list.
        int size = buf.readInt();
        List<RoomEntry> rooms = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            rooms.add(new RoomEntry(buf.readInt(), buf.method_19772(), buf.method_19772(), buf.readInt(),
                    buf.readBoolean(), buf.readBoolean(), buf.method_19772()));
        }
        return rooms;
    }

    static int availableRoomCount(List<RoomEntry> rooms) {
        return rooms == null || rooms.isEmpty() ? 0 : (int) rooms.stream().filter(RoomEntry::available).count();
    }

    static String availabilityLabel(int availableRooms) {
        int count = Math.max(0, availableRooms);
        // Zero and one take the singular, e.g. 0 gives "0 chambre disponible"; negatives count as
        // 0.
        return count + (count <= 1 ? " chambre disponible" : " chambres disponibles");
    }

    static String roomStateLabel(RoomEntry room) {
        // renewable is checked first, so a room that is both renewable and available reads as the
        // player's own.
        return room.renewable() ? "Prise · votre chambre" : room.available() ? "Disponible" : "Occupée";
    }

    static String roomStatusDetail(RoomEntry room) {
        String status = room.status() == null ? "" : room.status().trim();
        // Drops a status that only repeats the state, compared after trimming and ignoring case; a
        // null status becomes empty.
        if (room.available() && status.equalsIgnoreCase("Libre")) {
            return "";
        }
        if (!room.available() && !room.renewable() && status.equalsIgnoreCase("Occupée")) {
            return "";
        }
        return status;
    }
}
