package fr.renrenix.rp.client;

public final class ObjectiveTextPages {
	public static final int LINES_PER_PAGE = 4;
	public static final long PAGE_MILLIS = 8_000L;

	private ObjectiveTextPages() {
	}

	/**
	 * Pages cycle every 8 s over ceil(lines/4) pages, with at least one page. Example: 9 lines at
	 * 20 s gives 3 pages, page 2, lines 8 to 9 (endLine exclusive).
	 */
	public static Page page(int lineCount, long elapsedMillis) {
		int count = Math.max(0, lineCount);
		int pages = Math.max(1, (int) ((count + LINES_PER_PAGE - 1L) / LINES_PER_PAGE));
		int page = (int) ((Math.max(0L, elapsedMillis) / PAGE_MILLIS) % pages);
		int first = page * LINES_PER_PAGE;
		int end = (int) Math.min(count, first + (long) LINES_PER_PAGE);
		return new Page(page, pages, first, end);
	}

	public record Page(int index, int count, int firstLine, int endLine) {
	}
}
