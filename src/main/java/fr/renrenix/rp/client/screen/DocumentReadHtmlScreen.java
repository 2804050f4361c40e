/*
 * Shows one stored document read-only through an HTML template in one of three modes, chosen once
 * in the constructor. A grimoire is split into pages with previous and next buttons, a
 * letter-themed document hides the tabs and may show parsed sender and recipient details, and any
 * other document gets read, marks and source tabs. bindScreen publishes the text values,
 * prepareScreen applies the theme and emblems, and refreshScreen recomputes which elements are
 * hidden, disabled or selected from the mode, view and page. The UI actions only change view or
 * page and then call refresh, so refreshScreen is the single place where that state turns into
 * visible markup.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;

public final class DocumentReadHtmlScreen extends RenrenixWorkflowScreen {
	private final String title;
	private final String content;
	private final String author;
	private final String createdAt;
	private final String signatures;
	private final String seals;
	private final DocumentVisualTheme.Theme theme;
	private final LetterDocumentView.Parsed letter;
	private final GrimoirePages.Volume grimoire;
	private int page;
	private String view = "read";

	public DocumentReadHtmlScreen(
		String type,
		String title,
		String content,
		String author,
		String createdAt,
		String signatures,
		String seals
	) {
		super("Document RP", "ui/screens/document/document_read.html");
		this.theme = DocumentVisualTheme.forType(type);
		// A blank title falls back to the theme label so the header is never empty.
		this.title = safe(title).isBlank() ? theme.label() : title;
		this.content = normalized(content); this.author = safe(author); this.createdAt = safe(createdAt);
		this.signatures = normalized(signatures); this.seals = normalized(seals);
		// Grimoire mode takes priority: when it applies, letter parsing is never attempted.
		this.grimoire = "grimoire".equals(theme.key()) ? GrimoirePages.volume(this.title, this.content) : null;
		this.letter = grimoire == null && LetterDocumentView.supports(type, content)
				? LetterDocumentView.parse(this.title, this.content, this.author, this.signatures, this.seals) : null;
		this.status = "Lecture seule · Page suivante/précédente pour défiler le texte focalisé.";
	}

	@Override protected void bindScreen(BindingContext b) {
		b.define("document.type", theme.label());
		b.define("document.title", DocumentReaderText.displayTitle(theme.key(), title, theme.label()));
		// A parsed letter shows only its message body, while document.source always keeps the full
		// normalized text.
		b.define("document.content", letter == null ? content : letter.message());
		b.define("document.source", content);
		b.define("document.author", author.isBlank() ? "Auteur absent" : author);
		b.define("document.date", createdAt.isBlank() ? "Date absente" : createdAt);
		b.define("document.signatures", signatures.isBlank() ? "Aucune signature enregistrée." : signatures);
		b.define("document.seals", seals.isBlank() ? "Aucun sceau enregistré." : seals);
		b.define("document.recipient", letter == null ? "" : letter.recipient() + " · " + letter.recipientCode());
		b.define("document.sender", letter == null ? "" : letter.sender() + " · " + letter.senderCode());
		b.define("document.empty", content.isBlank() ? "Ce document ne contient aucun texte." : "");
		b.define("document.bookIdentity", grimoire == null ? "" : grimoire.identity());
		b.define("document.page", pageLabel());
	}

	@Override protected void prepareScreen() {
		DocumentUiTheme.apply(element("reader-shell").orElse(null), theme);
		element("reader-type-emblem").ifPresent(e -> e.setAttribute("src", DocumentUiTheme.emblem(theme)));
		element("reader-sheet-emblem").ifPresent(e -> e.setAttribute("src", DocumentUiTheme.emblem(theme)));
		if (!isLetter()) DocumentSheetContent.render(element("reader-sheet-body").orElse(null), currentPage());
		setClass("reader-shell", "is-letter", isLetter());
		setClass("reader-shell", "is-grimoire", grimoire != null);
	}

	@Override protected void refreshScreen() {
		// Letter and grimoire modes have no tabs, so any other view is forced back to read.
		if (isLetter() || grimoire != null) view = "read";
		hidden("reader-tabs", isLetter() || grimoire != null);
		hidden("reader-book-navigation", grimoire == null);
		hidden("reader-book-identity", grimoire == null || grimoire.identity().isBlank());
		hidden("reader-book-credit", grimoire == null);
		// Previous is disabled on page 0 and next on the last page, so turnPage is only reachable
		// within range.
		disabled("reader-page-previous", grimoire == null || page == 0);
		disabled("reader-page-next", grimoire == null || page + 1 >= grimoire.pages().size());
		// Grimoire pages are re-rendered on every refresh because turning a page changes
		// currentPage without calling prepareScreen.
		if (grimoire != null) {
			bindings().set("document.page", pageLabel());
			DocumentSheetContent.render(element("reader-sheet-body").orElse(null), currentPage());
		}
		hidden("reader-sheet-body", isLetter());
		hidden("reader-plain-content", !isLetter());
		// The rubric is also hidden when the title only repeats the type label.
		hidden("reader-sheet-rubric", isLetter() || grimoire != null
				|| DocumentSheetContent.repeatsTitle(theme.label(), title));
		hidden("reader-letter-provenance", !isLetter());
		hidden("reader-panel-read", !view.equals("read")); hidden("reader-panel-marks", !view.equals("marks"));
		hidden("reader-panel-source", !view.equals("source"));
		// isLetter follows the theme key alone, while the letter field is set only when parsing
		// succeeded, so a letter-themed document that was not parsed still hides the tabs but
		// shows no letter details.
		hidden("reader-letter-meta", letter == null);
		hidden("reader-attestation", signatures.isBlank() && seals.isBlank());
		hidden("reader-sealed", seals.isBlank());
		hidden("reader-marks-seal", seals.isBlank());
		selected("reader-tab-read", view.equals("read")); selected("reader-tab-marks", view.equals("marks"));
		selected("reader-tab-source", view.equals("source"));
	}

	@UIAction("reader.read") private void read() { view = "read"; refresh(); focus("reader-prose"); }
	/**
	 * Marks and source exist only for plain documents, so these actions do nothing in letter or
	 * grimoire mode.
	 */
	@UIAction("reader.marks") private void marks() { if (!isLetter() && grimoire == null) { view = "marks"; refresh(); focus("reader-marks"); } }
	@UIAction("reader.source") private void source() { if (!isLetter() && grimoire == null) { view = "source"; refresh(); focus("reader-source"); } }
	@UIAction("reader.previous-page") private void previousPage() { turnPage(-1); }
	@UIAction("reader.next-page") private void nextPage() { turnPage(1); }

	private void turnPage(int direction) {
		// The next page is clamped to the page range: on page 3 of 3 (index 2), min(2, 3) = 2, so
		// nothing changes and no refresh runs.
		if (grimoire == null) return; int next = Math.max(0, Math.min(grimoire.pages().size() - 1, page + direction));
		if (next == page) return; page = next; refresh();
		// After a real turn the prose region scrolls back to the top so the new page starts at its
		// first line.
		element("reader-prose").ifPresent(region -> scrollRegionTo(region, 0));
		focus("reader-prose");
	}

	private String currentPage() { return grimoire == null ? content : grimoire.pages().get(page); }
	/**
	 * Pages are shown one-based, so index 1 of 5 pages reads "2 / 5".
	 */
	private String pageLabel() { return grimoire == null ? "" : (page + 1) + " / " + grimoire.pages().size(); }
	private boolean isLetter() { return "lettre".equals(theme.key()); }

	static String normalized(String source) {
		// CRLF is replaced before lone CR so a Windows line break becomes one newline, not two.
		return safe(source).replace("\r\n", "\n").replace('\r', '\n');
	}
}
