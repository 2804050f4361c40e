/*
 * Decodes shop offers and purchase requests from one packet buffer. Both methods consume fields
 * sequentially, so calls must follow the order in which the sections were written.
 */
package fr.renrenix.rp.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

/** Decodes player-shop offers and purchase requests from a packet buffer. */
public final class PlayerShopSnapshot {
    private PlayerShopSnapshot() {}

    /**
     * Reads an int count, then for each offer an int id, two strings, an int amount, two strings,
     * an int seller code and a boolean; a count of zero or less yields an empty list.
     */
    public static List<ShopEntry> read(class_2540 buf) {
        int size = buf.readInt();
        List<ShopEntry> offers = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            offers.add(new ShopEntry(buf.readInt(), buf.method_19772(), buf.method_19772(),
                    buf.readInt(), buf.method_19772(), buf.method_19772(),
                    buf.readInt(), buf.readBoolean()));
        }
        return offers;
    }

    public static List<RequestEntry> readRequests(class_2540 buf) {
        // No request section left in the buffer.
        if (buf.readableBytes() < Integer.BYTES) return List.of();
        // The count is clamped to 0 through 4096; for example, -3 gives 0 and 10000 gives 4096.
        // Each string read below is limited to the maximum length passed.
        int size = Math.max(0, Math.min(4096, buf.readInt()));
        List<RequestEntry> requests = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            requests.add(new RequestEntry(buf.method_10800(36), buf.method_10800(80),
                    buf.method_10800(80), buf.readInt(), buf.method_10800(96),
                    buf.method_10800(64), buf.method_10800(16), buf.method_10800(32),
                    buf.method_10800(32), buf.readBoolean()));
        }
        return requests;
    }

    public record ShopEntry(int id, String title, String itemName, int amount, String price,
                            String sellerName, int sellerCode, boolean canCancel) {}

    public record RequestEntry(String id, String title, String itemName,
                               int amount, String price, String requesterName, String status,
                               String serviceProfession, String purpose, boolean owned) {
        /**
         * Owned and fulfilled gives "RÉCUPÉRER", owned and active gives "ANNULER", not owned and
         * active gives "FOURNIR", and any other combination gives an empty label.
         */
        String actionLabel() {
            if (owned && "fulfilled".equals(status)) return "RÉCUPÉRER";
            if (owned && "active".equals(status)) return "ANNULER";
            return !owned && "active".equals(status) ? "FOURNIR" : "";
        }
    }
}
