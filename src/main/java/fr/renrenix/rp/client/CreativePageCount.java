/*
 * Turns assigned page numbers into a count: the highest non-negative page plus one, never below
 * one, so pages 0, 2 and -1 give 3.
 */
package fr.renrenix.rp.client;

import java.util.stream.IntStream;

public final class CreativePageCount {
    private CreativePageCount() {
    }

    public static int fromAssignedPages(IntStream pages) {
        return Math.max(1, pages.filter(page -> page >= 0).max().orElse(0) + 1);
    }
}
