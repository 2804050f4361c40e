/*
 * Holds the tab list, the visible row counts and pure helpers that check an outfit price and keep
 * a scroll offset inside its list.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.jobs.forge.FirstOutfitManager;

import java.util.OptionalInt;

/** Présentation et limites partagées par l'écran d'administration des métiers. */
public final class JobAdminPresentation {
    private JobAdminPresentation() {
    }

    public enum Tab {
        ARMOR, ITEMS, PLAYER, OBJECTIVE, DIAGNOSTIC
    }

    public static final int JOBS_VISIBLE = 8;
    public static final int ITEMS_VISIBLE = 3;

    public static boolean hasFirstOutfit(String job) {
        return job != null && FirstOutfitManager.JOBS.contains(job);
    }

    public static OptionalInt outfitPrice(String raw) {
        // One to four digits after trimming, so parseInt cannot overflow; above 2304 is rejected,
        // e.g. 2304 passes and 2305 is empty.
        if (raw == null || !raw.trim().matches("[0-9]{1,4}")) return OptionalInt.empty();
        int price = Integer.parseInt(raw.trim());
        return price <= 2304 ? OptionalInt.of(price) : OptionalInt.empty();
    }

    public static int maxOffset(int itemCount, int visibleCount) {
        // Largest first index that still fills the view; a visibleCount below 1 counts as 1, e.g.
        // 10 items with 3 visible give 7.
        return Math.max(0, Math.max(0, itemCount) - Math.max(1, visibleCount));
    }

    public static int clampOffset(int offset, int itemCount, int visibleCount) {
        return Math.max(0, Math.min(offset, maxOffset(itemCount, visibleCount)));
    }

    public static int scrollOffset(int currentOffset, int delta, int itemCount, int visibleCount) {
        // The sum is taken in long and saturated to the int range, so a huge delta cannot wrap
        // before clamping.
        long next = (long) currentOffset + delta;
        int bounded = next < Integer.MIN_VALUE ? Integer.MIN_VALUE : next > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) next;
        return clampOffset(bounded, itemCount, visibleCount);
    }
}
