/*
 * Splits a list of rows into pages of a fixed height. First, blocks are built: keepTogether runs
 * become single blocks, and a block ending in a keepWithNext row is merged with the following
 * block when both fit. The blocks are packed greedily into sheets, with the first sheet optionally
 * starting with emblemHeight already used. If the last sheet ends up with too little content, it
 * is rebalanced against the one before it. Each sheet becomes a Page with its rows, its emblem
 * flag and an anchor equal to offset plus the input index of its first row. pageForAnchor later
 * maps such an anchor back to a spread.
 */
package fr.renrenix.rp.client.ui.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** Groups rows into bounded pages using measured row heights. */
public final class GrimoirePageFlow {
    /**
     * The anchor lets a caller find the page holding a given input row after pagination.
     */
    public record Page<T>(List<T> rows, boolean emblem, int anchor) {
    }

    private GrimoirePageFlow() {
    }

    public static <T> List<Page<T>> paginate(
            List<T> input,
            ToIntFunction<T> rowHeight,
            int height,
            int emblemHeight,
            boolean firstEmblem,
            int offset) {
        // The shorter overloads pass predicates that are always false, so no rows are chained,
        // grouped or treated as spacing.
        return paginate(input, rowHeight, height, emblemHeight, firstEmblem, offset, row -> false);
    }

    public static <T> List<Page<T>> paginate(
            List<T> input,
            ToIntFunction<T> rowHeight,
            int height,
            int emblemHeight,
            boolean firstEmblem,
            int offset,
            Predicate<T> keepWithNext) {
        return paginate(input, rowHeight, height, emblemHeight, firstEmblem, offset, keepWithNext, row -> false);
    }

    public static <T> List<Page<T>> paginate(
            List<T> input,
            ToIntFunction<T> rowHeight,
            int height,
            int emblemHeight,
            boolean firstEmblem,
            int offset,
            Predicate<T> keepWithNext,
            Predicate<T> keepTogether) {
        return paginate(input, rowHeight, height, emblemHeight, firstEmblem, offset,
                keepWithNext, keepTogether, row -> false);
    }

    public static <T> List<Page<T>> paginate(
            List<T> input,
            ToIntFunction<T> rowHeight,
            int height,
            int emblemHeight,
            boolean firstEmblem,
            int offset,
            Predicate<T> keepWithNext,
            Predicate<T> keepTogether,
            Predicate<T> spacing) {
        List<Block<T>> blocks = blocks(input, rowHeight, height, keepWithNext, keepTogether);
        List<Sheet<T>> sheets = new ArrayList<>();
        Sheet<T> current = new Sheet<>(firstEmblem);
        // The emblem occupies space only on the first sheet, and only when firstEmblem is set.
        int used = firstEmblem ? emblemHeight : 0;
        for (Block<T> block : blocks) {
            // When a block would overflow, the current sheet is closed. An empty first sheet is
            // still kept if it carries the emblem, so the emblem gets a page of its own when the
            // first block does not fit beside it.
            if (used + block.height() > height) {
                if (!current.blocks.isEmpty() || current.emblem) {
                    sheets.add(current);
                }
                current = new Sheet<>(false);
                used = 0;
            }
            current.blocks.add(block);
            used += block.height();
        }
        // A trailing sheet is added only if it holds blocks, so an empty input yields a single
        // emblem page when firstEmblem is set, or no pages otherwise.
        if (!current.blocks.isEmpty()) {
            sheets.add(current);
        }
        // Rebalance so the final folio is not nearly empty: move whole blocks first,
        // otherwise split the last block of the previous folio. Spacing rows do not
        // count as content.
        if (sheets.size() > 1) {
            Sheet<T> last = sheets.get(sheets.size() - 1);
            Sheet<T> previous = sheets.get(sheets.size() - 2);
            // The final page must hold at least a third of the page height of non-spacing content;
            // a height of 180 gives 60.
            int minimum = Math.max(1, height / 3);
            // Each pass takes the previous sheet's last block. It moves the whole block when that
            // is allowed; otherwise it splits the block once and loops again.
            while (contentHeight(last.blocks, rowHeight, spacing) < minimum && !previous.blocks.isEmpty()) {
                Block<T> moved = previous.blocks.get(previous.blocks.size() - 1);
                int remaining = contentHeight(previous.blocks, rowHeight, spacing)
                        - contentHeight(List.of(moved), rowHeight, spacing);
                // A whole block moves only if the previous sheet keeps at least one other block,
                // the block fits on the last sheet, and the previous sheet still meets the minimum
                // afterwards.
                if (previous.blocks.size() > 1 && last.height() + moved.height() <= height && remaining >= minimum) {
                    previous.blocks.remove(previous.blocks.size() - 1);
                    last.blocks.add(0, moved);
                } else {
                    int split = -1;
                    int bestBalance = Integer.MAX_VALUE;
                    // Cuts are tried between rows; a cut right after a keepWithNext row is skipped
                    // so that row stays with its successor.
                    for (int cut = 1; cut < moved.rows().size(); cut++) {
                        if (keepWithNext.test(moved.rows().get(cut - 1))) {
                            continue;
                        }
                        List<T> tail = moved.rows().subList(cut, moved.rows().size());
                        int tailHeight = tail.stream().mapToInt(rowHeight).sum();
                        int tailContent = tail.stream().filter(row -> !spacing.test(row))
                                .mapToInt(rowHeight).sum();
                        int previousContent = contentHeight(previous.blocks, rowHeight, spacing) - tailContent;
                        int finalContent = contentHeight(last.blocks, rowHeight, spacing) + tailContent;
                        // Example: content of 150 before and 20 after, with a 40-high tail, gives
                        // 110 and 60, a balance of 50; a cut that yields 90 and 80 (balance 10)
                        // would be preferred.
                        int balance = Math.abs(previousContent - finalContent);
                        // Only cut where the tail fits and both folios keep the minimum content;
                        // prefer the most even split.
                        if (last.height() + tailHeight <= height && previousContent >= minimum
                                && finalContent >= minimum && balance < bestBalance) {
                            split = cut;
                            bestBalance = balance;
                        }
                    }
                    // No cut satisfies the height and minimum rules, so rebalancing stops and the
                    // final page stays short.
                    if (split < 0) {
                        break;
                    }
                    List<T> first = List.copyOf(moved.rows().subList(0, split));
                    List<T> tail = List.copyOf(moved.rows().subList(split, moved.rows().size()));
                    previous.blocks.set(previous.blocks.size() - 1,
                            new Block<>(first, first.stream().mapToInt(rowHeight).sum(), moved.index()));
                    // The tail's index is the block index plus the cut, so the final sheet's
                    // anchor still points at its actual first row.
                    last.blocks.add(0, new Block<>(tail, tail.stream().mapToInt(rowHeight).sum(), moved.index() + split));
                }
            }
        }
        List<Page<T>> result = new ArrayList<>();
        for (Sheet<T> sheet : sheets) {
            List<T> rows = sheet.blocks.stream().flatMap(block -> block.rows().stream()).toList();
            // A sheet without blocks can only be the emblem-only first sheet, and it is anchored
            // at offset itself.
            int anchor = sheet.blocks.isEmpty() ? offset : offset + sheet.blocks.get(0).index();
            result.add(new Page<>(rows, sheet.emblem, anchor));
        }
        return List.copyOf(result);
    }

    private record Block<T>(List<T> rows, int height, int index) {
    }

    /**
     * Sums the heights of all rows except those the spacing predicate marks, so blank spacer rows
     * do not count toward the minimum.
     */
    private static <T> int contentHeight(List<Block<T>> blocks, ToIntFunction<T> height, Predicate<T> spacing) {
        return blocks.stream().flatMap(block -> block.rows().stream())
                .filter(row -> !spacing.test(row)).mapToInt(height).sum();
    }

    /**
     * A mutable page under construction; height() counts every row including spacing, unlike
     * contentHeight.
     */
    private static final class Sheet<T> {
        final List<Block<T>> blocks = new ArrayList<>();
        final boolean emblem;

        Sheet(boolean emblem) {
            this.emblem = emblem;
        }

        int height() {
            return blocks.stream().mapToInt(Block::height).sum();
        }
    }

    /**
     * Every row must be between 1 and height tall, or IllegalArgumentException is thrown. This
     * guarantees that any single-row block fits a page and the greedy packing always makes
     * progress.
     */
    private static <T> List<Block<T>> blocks(
            List<T> input,
            ToIntFunction<T> rowHeight,
            int height,
            Predicate<T> keepWithNext,
            Predicate<T> keepTogether) {
        for (T row : input) {
            if (rowHeight.applyAsInt(row) < 1 || rowHeight.applyAsInt(row) > height) {
                throw new IllegalArgumentException("Unrenderable grimoire row");
            }
        }
        List<Block<T>> paragraphs = new ArrayList<>();
        for (int index = 0; index < input.size();) {
            int end = index + 1;
            int size = rowHeight.applyAsInt(input.get(index));
            // A keepTogether row starts a run that absorbs the following keepTogether rows; a run
            // taller than a page is broken back into single-row blocks.
            if (keepTogether.test(input.get(index))) {
                while (end < input.size() && keepTogether.test(input.get(end))) {
                    size += rowHeight.applyAsInt(input.get(end++));
                }
            }
            if (size <= height) {
                paragraphs.add(new Block<>(List.copyOf(input.subList(index, end)), size, index));
            } else {
                for (int row = index; row < end; row++) {
                    paragraphs.add(new Block<>(List.of(input.get(row)), rowHeight.applyAsInt(input.get(row)), row));
                }
            }
            index = end;
        }
        List<Block<T>> result = new ArrayList<>();
        for (int index = 0; index < paragraphs.size(); index++) {
            Block<T> block = paragraphs.get(index);
            // Only the immediately following block is merged, and index++ skips it. The merged
            // block's new last row is not checked again, so chains join at most two blocks per
            // step.
            if (keepWithNext.test(block.rows().get(block.rows().size() - 1)) && index + 1 < paragraphs.size()) {
                Block<T> next = paragraphs.get(index + 1);
                if (block.height() + next.height() <= height) {
                    ArrayList<T> rows = new ArrayList<>(block.rows());
                    rows.addAll(next.rows());
                    block = new Block<>(List.copyOf(rows), block.height() + next.height(), block.index());
                    index++;
                }
            }
            result.add(block);
        }
        return result;
    }

    /** Returns the first page of the spread that contains the given anchor. */
    public static <T> int pageForAnchor(List<Page<T>> pages, int anchor, int columns) {
        // Takes the last page whose anchor is at or before the requested one, then rounds down to
        // the first page of its spread; columns must be positive. With anchors 0, 12, 30, 41 and 2
        // columns, anchor 35 selects page 2 and returns 2, and anchor 45 selects page 3 and also
        // returns 2.
        int result = 0;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).anchor() <= anchor) {
                result = i;
            }
        }
        return result - result % columns;
    }
}
