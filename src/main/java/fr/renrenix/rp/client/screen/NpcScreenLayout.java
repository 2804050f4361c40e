/*
 * Projects dialogue rectangles authored on a 600×400 reference panel onto the real panel bounds
 * for three template families. templateForRole chooses the family, fit projects that family's
 * authored set into a Layout, and the slot helpers for footer buttons, administration tabs, the
 * portrait and merchant mode buttons run their own reference rectangles through the same project
 * step, so every piece scales together with the panel. headerIdentity then centres an icon and
 * title inside a projected header, and physicalFrame places the panel in the viewport. Nothing is
 * shared between calls: each result is computed only from its arguments.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.RenrenixLayout;

import java.util.Locale;

/**
 * Resolves the NPC dialogue geometry against the GUI viewport.
 *
 * <p>Source rectangles are authored at a 600×400 reference size, with one set
 * per template family, and projected onto the actual panel.</p>
 */
final class NpcScreenLayout {
	static final int REFERENCE_WIDTH = 600;
	static final int REFERENCE_HEIGHT = 400;

	private NpcScreenLayout() {
	}

	enum Template {
		COMMERCE,
		SERVICE,
		ADMINISTRATION
	}

	record Rect(int x, int y, int width, int height) {
		int right() { return x + width; }
		int bottom() { return y + height; }

		/** Inclusive containment: shared edges count as inside. */
		boolean contains(Rect other) {
			return other != null && other.x >= x && other.y >= y
				&& other.right() <= right() && other.bottom() <= bottom();
		}

		/**
		 * Comparisons are strict, so two rectangles that only share an edge do not overlap.
		 */
		boolean overlaps(Rect other) {
			return other != null && x < other.right() && right() > other.x
				&& y < other.bottom() && bottom() > other.y;
		}

		/**
		 * Half-open test: the left and top edges are inside and the right and bottom edges are
		 * outside, so two touching rectangles never both claim a point.
		 */
		boolean contains(double px, double py) {
			return px >= x && px < right() && py >= y && py < bottom();
		}
	}

	/**
	 * In every authored set, commerceList equals leftRail and commerceDetails equals workspace, so
	 * each pair projects to the same rectangle.
	 */
	record Layout(
		Rect panel,
		Rect header,
		Rect headerLeft,
		Rect headerRight,
		Rect leftRail,
		Rect workspace,
		Rect footer,
		Rect commerceList,
		Rect commerceDetails
	) {
	}

	/** Icon and centered title geometry inside the authored header plaque. */
	record HeaderIdentity(Rect icon, Rect title, Rect content) {
	}

	/**
	 * Uses the SERVICE geometry.
	 */
	static Layout fit(int panelX, int panelY, int panelWidth, int panelHeight) {
		return fit(Template.SERVICE, panelX, panelY, panelWidth, panelHeight);
	}

	/**
	 * Sizes are checked before any projection, and a null template falls back to SERVICE. Example:
	 * a 300×200 panel at (0,0) halves the reference grid, so the SERVICE header (82,14,434,41)
	 * becomes (41,7,217,21), because its bottom edge 55 scales to 27.5 and rounds to 28.
	 */
	static Layout fit(Template template, int panelX, int panelY, int panelWidth, int panelHeight) {
		if (panelWidth <= 0 || panelHeight <= 0) {
			throw new IllegalArgumentException("NPC panel dimensions must be positive");
		}
		Template safeTemplate = template == null ? Template.SERVICE : template;
		Rect panel = new Rect(panelX, panelY, panelWidth, panelHeight);
		Authored authored = authored(safeTemplate);
		return new Layout(panel,
			project(authored.header(), panel),
			project(authored.headerLeft(), panel),
			project(authored.headerRight(), panel),
			project(authored.leftRail(), panel),
			project(authored.workspace(), panel),
			project(authored.footer(), panel),
			project(authored.commerceList(), panel),
			project(authored.commerceDetails(), panel));
	}

	/**
	 * Like roleIconIndex, the role is lowercased and trimmed. Roles not listed here, for example
	 * "archer", "chaman", "banque" or "pnjalchimistesecours", use SERVICE.
	 */
	static Template templateForRole(String role) {
		String clean = role == null ? "" : role.toLowerCase(Locale.ROOT).trim();
		return switch (clean) {
			case "vendeur", "acheteur", "boutique", "commerce", "magie", "alchimiste", "fermier" ->
				Template.COMMERCE;
			case "guilde", "quetes", "justice", "scribe", "propriete",
				"gestionguilde", "personnelguilde", "pnjguildsecours" -> Template.ADMINISTRATION;
			default -> Template.SERVICE;
		};
	}

	/**
	 * The scale is taken from ResponsiveScreen for this viewport and panel, and RenrenixLayout
	 * centres the panel at that scale.
	 */
	static RenrenixLayout.Frame physicalFrame(int viewportWidth, int viewportHeight,
		int panelWidth, int panelHeight) {
		float scale = ResponsiveScreen.scaleForViewport(
			viewportWidth, viewportHeight, panelWidth, panelHeight);
		return RenrenixLayout.centered(viewportWidth, viewportHeight, panelWidth, panelHeight, scale);
	}

	/**
	 * Centers the optional icon and the title inside the header. The
	 * optional icon and its gap are removed together when unavailable.
	 */
	static HeaderIdentity headerIdentity(Rect header, int requestedIconSize,
		int measuredTitleWidth, boolean showIcon) {
		// Example: a 400×40 header, a requested 32 px icon and a 200 px title give padding 12,
		// icon 32, gap 6 and a title cap of 338. The content is 238 wide, starting 81 px in, and
		// the title starts at +119. Padding only caps the title width and does not shift the
		// centred group; a zero or negative measured width becomes 1.
		if (header == null || header.width() <= 0 || header.height() <= 0) {
			throw new IllegalArgumentException("NPC header dimensions must be positive");
		}
		int padding = Math.min(12, Math.max(4, header.width() / 24));
		int iconSize = showIcon ? Math.max(1, Math.min(requestedIconSize, header.height() - 4)) : 0;
		int iconGap = showIcon ? Math.min(8, Math.max(4, header.width() / 60)) : 0;
		int maximumTitleWidth = Math.max(1, header.width() - padding * 2 - iconSize - iconGap);
		int titleWidth = Math.max(1, Math.min(measuredTitleWidth, maximumTitleWidth));
		int contentWidth = iconSize + iconGap + titleWidth;
		int contentX = header.x() + (header.width() - contentWidth) / 2;
		Rect content = new Rect(contentX, header.y(), contentWidth, header.height());
		Rect icon = showIcon
			? new Rect(contentX, header.y() + (header.height() - iconSize) / 2, iconSize, iconSize)
			: null;
		Rect title = new Rect(contentX + iconSize + iconGap, header.y(), titleWidth, header.height());
		return new HeaderIdentity(icon, title, content);
	}

	static Rect administrationTab(int panelX, int panelY, int panelWidth, int panelHeight, int index) {
		// The index is clamped to 0..4. Tabs are 34 units tall and placed every 38 units from y
		// 124, so 4-unit gaps separate them, starting just under the portrait, which ends at y
		// 121.
		int safeIndex = Math.max(0, Math.min(4, index));
		Rect panel = new Rect(panelX, panelY, panelWidth, panelHeight);
		return project(new Rect(18, 124 + safeIndex * 38, 103, 34), panel);
	}

	/**
	 * Same column as the administration tabs, above them.
	 */
	static Rect administrationPortrait(int panelX, int panelY, int panelWidth, int panelHeight) {
		return project(new Rect(18, 39, 103, 82), new Rect(panelX, panelY, panelWidth, panelHeight));
	}

	static Rect footerButton(Template template, int panelX, int panelY, int panelWidth, int panelHeight, int index) {
		// The index is clamped to 0..3. Administration slots are 30 units tall at y 347; commerce
		// and service share 38-unit slots at y 339 spanning their authored footer, 104 to 489.
		int safeIndex = Math.max(0, Math.min(3, index));
		return switch (template == null ? Template.SERVICE : template) {
			case ADMINISTRATION -> project(new Rect[]{
				new Rect(147, 347, 83, 30),
				new Rect(247, 347, 78, 30),
				new Rect(342, 347, 78, 30),
				new Rect(434, 347, 72, 30)
			}[safeIndex], new Rect(panelX, panelY, panelWidth, panelHeight));
			case COMMERCE, SERVICE -> project(new Rect[]{
				new Rect(104, 339, 92, 38),
				new Rect(208, 339, 87, 38),
				new Rect(306, 339, 88, 38),
				new Rect(404, 339, 85, 38)
			}[safeIndex], new Rect(panelX, panelY, panelWidth, panelHeight));
		};
	}

	/** Generic wide footer slots scaled away from the authored cartouche ornaments. */
	static Rect ornamentSafeFooterButton(int panelX, int panelY, int panelWidth, int panelHeight, int index) {
		// Uses the same outer edges as footerButton, 104 and 489, but narrows the middle slots.
		// This leaves a 40-unit gap between the second and third slots, where footerButton leaves
		// 11.
		int safeIndex = Math.max(0, Math.min(3, index));
		Rect[] authored = {
			new Rect(104, 339, 88, 38),
			new Rect(202, 339, 78, 38),
			new Rect(320, 339, 78, 38),
			new Rect(408, 339, 81, 38)
		};
		return project(authored[safeIndex], new Rect(panelX, panelY, panelWidth, panelHeight));
	}

	/**
	 * Two stacked mode buttons, vertically centered in the commerce list and
	 * inset horizontally from its edges.
	 */
	static Rect merchantModeButton(Template template, int panelX, int panelY, int panelWidth,
		int panelHeight, int index) {
		Template safeTemplate = template == null ? Template.SERVICE : template;
		// The index is clamped to 0..1. Example for COMMERCE, whose list is (59,87,141,192): the
		// 80-unit group starts at 87 + 56 = 143, so button 0 is (67,143,125,34) and button 1
		// starts at y 189. SERVICE moves both buttons 4 units left.
		int safeIndex = Math.max(0, Math.min(1, index));
		Rect ledger = authored(safeTemplate).commerceList();
		int horizontalInset = 8;
		int buttonHeight = 34;
		int buttonGap = 12;
		int groupHeight = buttonHeight * 2 + buttonGap;
		int opticalOffsetX = safeTemplate == Template.SERVICE ? -4 : 0;
		Rect authoredButton = new Rect(ledger.x() + horizontalInset + opticalOffsetX,
			ledger.y() + (ledger.height() - groupHeight) / 2 + safeIndex * (buttonHeight + buttonGap),
			Math.max(1, ledger.width() - horizontalInset * 2), buttonHeight);
		return project(authoredButton, new Rect(panelX, panelY, panelWidth, panelHeight));
	}

	/**
	 * Each edge is scaled on its own and the size is taken from the scaled edges, so rectangles
	 * that touch in reference units still touch after rounding. The 1-pixel minimum keeps a very
	 * small panel from giving zero or negative sizes.
	 */
	private static Rect project(Rect authored, Rect panel) {
		int left = panel.x() + scaleEdge(authored.x(), panel.width(), REFERENCE_WIDTH);
		int top = panel.y() + scaleEdge(authored.y(), panel.height(), REFERENCE_HEIGHT);
		int right = panel.x() + scaleEdge(authored.right(), panel.width(), REFERENCE_WIDTH);
		int bottom = panel.y() + scaleEdge(authored.bottom(), panel.height(), REFERENCE_HEIGHT);
		return new Rect(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
	}

	/**
	 * Multiplying before dividing keeps precision, and Math.round rounds halves up, so 27.5
	 * becomes 28.
	 */
	private static int scaleEdge(int edge, int target, int reference) {
		return Math.round((float) (edge * target) / reference);
	}

	/**
	 * Each call builds a new set of reference rectangles. Within each header, the left and right
	 * halves leave a centre gap; for COMMERCE, the left half ends at 277 and the right half starts
	 * at 323.
	 */
	private static Authored authored(Template template) {
		return switch (template) {
			case COMMERCE -> new Authored(
				new Rect(59, 18, 482, 56),
				new Rect(59, 18, 218, 56),
				new Rect(323, 18, 218, 56),
				new Rect(59, 87, 141, 192),
				new Rect(212, 87, 326, 192),
				new Rect(104, 339, 385, 38),
				new Rect(59, 87, 141, 192),
				new Rect(212, 87, 326, 192));
			case ADMINISTRATION -> new Authored(
				new Rect(100, 8, 395, 45),
				new Rect(100, 8, 165, 45),
				new Rect(335, 8, 160, 45),
				new Rect(18, 39, 103, 272),
				new Rect(139, 56, 442, 280),
				new Rect(147, 347, 359, 30),
				new Rect(18, 39, 103, 272),
				new Rect(139, 56, 442, 280));
			case SERVICE -> new Authored(
				new Rect(82, 14, 434, 41),
				new Rect(82, 14, 184, 41),
				new Rect(334, 14, 182, 41),
				new Rect(55, 81, 99, 228),
				new Rect(167, 72, 384, 244),
				new Rect(104, 339, 385, 38),
				new Rect(55, 81, 99, 228),
				new Rect(167, 72, 384, 244));
		};
	}

	/**
	 * Reference-unit versions of the Layout fields other than panel, in the same order.
	 */
	private record Authored(
		Rect header,
		Rect headerLeft,
		Rect headerRight,
		Rect leftRail,
		Rect workspace,
		Rect footer,
		Rect commerceList,
		Rect commerceDetails
	) {
	}
}
