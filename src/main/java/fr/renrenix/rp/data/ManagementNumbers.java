/*
 * Maps persistent positive IDs to displayed ranks 1, 2, 3… by sorted order, maps ranks back to
 * IDs, and computes the next ID to hand out. Index keeps the IDs filtered, distinct and sorted,
 * which numberOf's binary search relies on. nextStableId picks a long that cannot overflow, and
 * checkedStableId rejects one that does not fit in a positive int.
 */
package fr.renrenix.rp.data;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ManagementNumbers {
    private ManagementNumbers() {
    }

    public static Index index(Collection<Integer> stableIds) {
        return new Index(stableIds.stream()
                .filter(id -> id != null && id > 0)
                .distinct()
                .sorted()
                .toList());
    }

    public record Index(List<Integer> stableIds) {
        public Index {
            // Repeats the filtering, so an Index built directly from unsorted or duplicate IDs
            // still ends up sorted, distinct and positive.
            stableIds = stableIds.stream()
                    .filter(id -> id != null && id > 0)
                    .distinct()
                    .sorted()
                    .toList();
        }

        // The persistent ID remains unchanged; the displayed number is only its current rank.
        public int numberOf(int stableId) {
            // With IDs [3, 7, 12], numberOf(7) is 2 and numberOf(5) is 0, because a miss yields a
            // negative index.
            int index = Collections.binarySearch(stableIds, stableId);
            return index < 0 ? 0 : index + 1;
        }

        // Non-negative references are stable IDs; negative ones are displayed numbers.
        public int resolve(int reference) {
            if (reference >= 0) {
                return reference;
            }
            // Negating in long keeps Integer.MIN_VALUE from overflowing. With [3, 7, 12], -2
            // resolves to 7, and -4 resolves to 0 because 4 exceeds the count.
            long number = -(long) reference;
            return number > stableIds.size() ? 0 : stableIds.get((int) number - 1);
        }

        public String label(int stableId) {
            int number = numberOf(stableId);
            return number == 0 ? "ID " + stableId : "#" + number;
        }
    }

    public static long nextStableId(long savedNextId, int largestExistingId) {
        // Computed in long, so a largestExistingId of Integer.MAX_VALUE gives 2147483648 instead
        // of wrapping; the floor of 1 covers a zero or negative saved value.
        return Math.max(1L, Math.max(savedNextId, largestExistingId + 1L));
    }

    public static int checkedStableId(long nextId) {
        // Throws for anything outside 1..Integer.MAX_VALUE, such as 2147483648, instead of casting
        // it to a negative ID.
        if (nextId < 1L || nextId > Integer.MAX_VALUE) {
            throw new IllegalStateException("La réserve d’identifiants persistants est épuisée.");
        }
        return (int) nextId;
    }
}
