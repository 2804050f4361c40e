/*
 * Derives select-control state and popup placement from DOM elements. fromDom walks a select's
 * option descendants into an immutable State, and geometry places the popup inside the viewport.
 * Geometry then maps mouse positions to option indices for a given scroll window. StateProvider
 * lets callers supply state another way, with fromDom as the default. Option counts are limited
 * and labels and values are truncated, which bounds the size of the state built from markup.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Mesure et capture l'etat visuel des selects du moteur a partir du DOM, sans dependre du
 * rendu Minecraft.
 */
public final class UiSelectControlPaint {
	public static final int MAX_OPTIONS = 512;
	public static final int MAX_VISIBLE_OPTIONS = 16;
	private static final int MAX_LABEL_LENGTH = 512;
	private static final int MIN_ROW_HEIGHT = 12;
	private static final int MIN_POPUP_WIDTH = 48;
	private static final int POPUP_BORDER = 1;

	private UiSelectControlPaint() {
	}

	@FunctionalInterface
	public interface StateProvider {
		StateProvider DOM_FALLBACK = UiSelectControlPaint::fromDom;

		State state(UiElement select);
	}

	public record Option(String label, String value, boolean disabled, boolean selected) {
		/**
		 * A null label or value becomes an empty string, and longer strings are cut to 512
		 * characters.
		 */
		public Option {
			label = bounded(label);
			value = bounded(value);
		}
	}

	public record State(boolean open, int highlightedIndex, int windowStart, int visibleOptions, List<Option> options) {
		/**
		 * Normalizes every field. Options are copied and more than MAX_OPTIONS is rejected,
		 * visibleOptions is held to 1..16, and highlightedIndex is held to -1..size-1 (always -1
		 * when empty). windowStart is clamped so the window fits: with 20 options, 8 visible and
		 * windowStart 30, the maximum is 12.
		 */
		public State {
			options = List.copyOf(Objects.requireNonNull(options, "options"));
			if (options.size() > MAX_OPTIONS) {
				throw new IllegalArgumentException("Select option limit exceeded");
			}
			visibleOptions = clamp(visibleOptions, 1, MAX_VISIBLE_OPTIONS);
			highlightedIndex = options.isEmpty() ? -1 : clamp(highlightedIndex, -1, options.size() - 1);
			int maximumWindow = Math.max(0, options.size() - visibleOptions);
			windowStart = clamp(windowStart, 0, maximumWindow);
		}

		public String selectedLabel() {
			// An option flagged selected wins; otherwise the highlighted option is used, then the
			// first option, then an empty string.
			for (Option option : options) {
				if (option.selected()) {
					return option.label();
				}
			}
			return highlightedIndex >= 0 && highlightedIndex < options.size()
					? options.get(highlightedIndex).label() : options.isEmpty() ? "" : options.get(0).label();
		}

		public List<Option> visibleSlice() {
			if (options.isEmpty()) {
				return List.of();
			}
			// windowStart is already clamped, so end never falls before it; 5 options with 8
			// visible give the whole list.
			int end = Math.min(options.size(), windowStart + visibleOptions);
			return options.subList(windowStart, end);
		}
	}

	public record Geometry(int controlX, int controlY, int controlWidth, int controlHeight, int popupX, int popupY,
			int popupWidth, int popupHeight, int rowHeight, int visibleRows, boolean belowControl) {

		public int optionAt(double mouseX, double mouseY, int windowStart, int optionCount) {
			// The one-pixel top and bottom border are excluded, so a point on the border maps to
			// no option.
			if (visibleRows <= 0 || mouseX < popupX || mouseX >= popupX + popupWidth
					|| mouseY < popupY + POPUP_BORDER || mouseY >= popupY + popupHeight - POPUP_BORDER) {
				return -1;
			}
			// Example: popupY 100, rowHeight 12, mouseY 126 gives (126 - 100 - 1) / 12 = 2.08, so
			// row 2 and index windowStart + 2.
			int row = (int) ((mouseY - popupY - POPUP_BORDER) / rowHeight);
			if (row < 0 || row >= visibleRows) {
				return -1;
			}
			int index = windowStart + row;
			return index >= 0 && index < optionCount ? index : -1;
		}

		/**
		 * Unlike optionAt, this includes the border rows, so a click there still counts as inside
		 * the popup.
		 */
		public boolean containsPopup(double mouseX, double mouseY) {
			return popupHeight > 0 && mouseX >= popupX && mouseX < popupX + popupWidth
					&& mouseY >= popupY && mouseY < popupY + popupHeight;
		}
	}

	public static State fromDom(UiElement select) {
		Objects.requireNonNull(select, "select");
		if (!"select".equals(select.tagName())) {
			throw new IllegalArgumentException("Expected a select element");
		}
		ArrayList<Option> options = new ArrayList<>();
		int selectedIndex = -1;
		for (UiElement descendant : select.descendants()) {
			if (!"option".equals(descendant.tagName())) {
				continue;
			}
			// Options past MAX_OPTIONS are dropped instead of rejected, so the State constructor
			// never throws on the count here.
			if (options.size() >= MAX_OPTIONS) {
				break;
			}
			// The attribute counts as selected when present, unless its value is "false" in any
			// letter case.
			boolean selected = descendant.hasAttribute("selected")
					&& !"false".equalsIgnoreCase(descendant.attribute("selected"));
			// Only the first selected option sets the index; later ones still keep their selected
			// flag.
			if (selectedIndex < 0 && selected) {
				selectedIndex = options.size();
			}
			String value = descendant.hasAttribute("value") ? descendant.attribute("value")
					: descendant.textContent();
			options.add(new Option(descendant.textContent(), value, effectivelyDisabled(descendant), selected));
		}
		// With nothing selected, the highlight falls to the first enabled option, or stays -1 when
		// every option is disabled.
		if (selectedIndex < 0) {
			for (int index = 0; index < options.size(); index++) {
				if (!options.get(index).disabled()) {
					selectedIndex = index;
					break;
				}
			}
		}
		return new State(false, selectedIndex, 0, MAX_VISIBLE_OPTIONS / 2, options);
	}

	/**
	 * Rows are capped by the option count and MAX_VISIBLE_OPTIONS. Row height follows the control
	 * height, shrunk to fit the viewport but never below 12, and rows are then cut to what fits.
	 * Example: viewport 100 tall, control 20 tall, 10 options, 16 visible gives 10 rows and a
	 * fitting height of 9, so rowHeight 12, rows 98 / 12 = 8 and popupHeight 98.
	 */
	public static Geometry geometry(int controlX, int controlY, int controlWidth, int controlHeight,
			int viewportWidth, int viewportHeight, int optionCount, int visibleOptions) {
		int safeViewportWidth = Math.max(1, viewportWidth);
		int safeViewportHeight = Math.max(1, viewportHeight);
		int safeControlWidth = Math.max(1, controlWidth);
		int safeControlHeight = Math.max(1, controlHeight);
		int rows = Math.min(Math.max(0, optionCount), Math.max(1, Math.min(MAX_VISIBLE_OPTIONS, visibleOptions)));
		int fittingRowHeight = rows == 0 ? safeControlHeight : Math.max(1, (safeViewportHeight - 2 * POPUP_BORDER) / rows);
		int rowHeight = Math.max(MIN_ROW_HEIGHT, Math.min(safeControlHeight, fittingRowHeight));
		rows = Math.min(rows, Math.max(0, (safeViewportHeight - 2 * POPUP_BORDER) / rowHeight));
		int requestedHeight = rows == 0 ? 0 : rows * rowHeight + 2 * POPUP_BORDER;
		int popupHeight = requestedHeight;
		int below = Math.max(0, safeViewportHeight - (controlY + safeControlHeight));
		int above = Math.max(0, controlY);
		// The popup opens below when it fits there or when below has at least as much room as
		// above, then it is clamped into the viewport. With a control at y 70 of height 20, below
		// is 10 and above is 70, so it opens above at -28 and is clamped to 0.
		boolean belowControl = below >= popupHeight || below >= above;
		int popupY = belowControl ? controlY + safeControlHeight : controlY - popupHeight;
		popupY = clamp(popupY, 0, Math.max(0, safeViewportHeight - popupHeight));
		// The popup is at least 48 wide but never wider than the viewport, and x is clamped so the
		// whole width stays on screen.
		int popupWidth = Math.min(safeViewportWidth, Math.max(MIN_POPUP_WIDTH, safeControlWidth));
		int popupX = clamp(controlX, 0, Math.max(0, safeViewportWidth - popupWidth));
		return new Geometry(controlX, controlY, safeControlWidth, safeControlHeight, popupX, popupY, popupWidth,
				popupHeight, rowHeight, rows, belowControl);
	}

	private static boolean effectivelyDisabled(UiElement element) {
		// An option is disabled when it or any ancestor reports disabled() or has aria-disabled
		// set to "true".
		for (UiElement current = element; current != null; current = current.parent()) {
			if (current.disabled() || "true".equalsIgnoreCase(current.attribute("aria-disabled"))) {
				return true;
			}
		}
		return false;
	}

	private static String bounded(String value) {
		String safe = Objects.requireNonNullElse(value, "");
		return safe.length() <= MAX_LABEL_LENGTH ? safe : safe.substring(0, MAX_LABEL_LENGTH);
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
