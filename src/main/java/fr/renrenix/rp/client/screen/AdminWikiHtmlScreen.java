/*
 * Shows an administrator command wiki built from an AdminWikiSnapshot, with a filterable list of
 * commands beside the selected command's article. Search text and a cycling category feed filter,
 * which recomputes the visible entry indices, rebuilds the list rows, then calls detail and view.
 * detail fills the article bindings for the selected entry and its current usage, and view decides
 * which panel shows. Selection and panel state live in fields, so each action changes those fields
 * first and then reruns filter or detail. RenrenixScreenSupport is recreated on each document load
 * and handles keys, focus, scroll offsets and tooltips.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.wiki.WikiIndex;
import fr.renrenix.rp.wiki.AdminWikiSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class AdminWikiHtmlScreen extends HtmlScreen {
    private static final UiResourcePath DOCUMENT =
            UiResourcePath.parse("ui/screens/wiki/admin_wiki.html");
    private final AdminWikiSnapshot snapshot;
    /**
     * Category cycle order: index 0 is the empty string, meaning every category, followed by each
     * distinct entry category in sorted order.
     */
    private final List<String> categories;
    private RenrenixScreenSupport support;
    private String query = "";
    private String category = "";
    /**
     * Index into snapshot.entries() of the open article, or -1; after filter runs it is either one
     * of visible or -1 when visible is empty.
     */
    private int selected = -1;
    /**
     * Index into the selected entry's usages() of the shown syntax, or -1; resetting it to -1
     * makes detail fall back to the first matching usage.
     */
    private int usage = -1;
    /**
     * Only matters in compact layout, where true shows the index panel and false the reading
     * panel.
     */
    private boolean indexOpen = true;
    private boolean usageListOpen;
    /**
     * Clock value at which the copy label returns to its default; 0 means no reset is pending.
     */
    private long copiedUntil;
    /**
     * Entry indices matching the current query and category, in list order; previous/next and the
     * position text work on this list.
     */
    private List<Integer> visible = List.of();
    /**
     * Usage indices of the selected entry matching the query, refreshed only when detail is called
     * with filterUsages true.
     */
    private List<Integer> usages = List.of();

    public AdminWikiHtmlScreen(AdminWikiSnapshot snapshot) {
        super(class_2561.method_43470("Wiki d’administration"), DOCUMENT);
        this.snapshot = Objects.requireNonNull(snapshot);
        this.categories = new ArrayList<>();
        // The blank category stands first so the category action starts from, and wraps back to,
        // all categories.
        this.categories.add("");
        snapshot.entries().stream()
                .map(AdminWikiSnapshot.Entry::category)
                .distinct()
                .sorted()
                .forEach(categories::add);
    }

    @Override
    protected boolean preferAuthoredRuntime() {
        return true;
    }

    @Override
    protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Wiki indisponible"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void configureBindings(BindingContext b) {
        b.define("wiki.query", query);
        b.define("wiki.category", "Toutes les catégories");
        b.define("wiki.results", "");
        b.define("wiki.title", "Wiki d’administration");
        b.define("wiki.indexLabel", "Commandes");
        b.define("wiki.root", "");
        b.define("wiki.entryTitle", "");
        b.define("wiki.summary", "");
        b.define("wiki.aliases", "");
        b.define("wiki.usageCount", "");
        b.define("wiki.syntax", "");
        b.define("wiki.description", "");
        b.define("wiki.example", "");
        b.define("wiki.status", "Choisissez une commande pour consulter sa fiche.");
        b.define("wiki.position", "");
        b.define("wiki.copyLabel", "Copier la syntaxe");
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // The document can be loaded again, so any earlier support is closed before a new one is
        // bound to the new document.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document, this::revealFocusControl,
                this::blurDomElement, () -> activeDomElement().orElse(null));
        // Puts the kept query back into the fresh search input, then rebuilds the list without
        // resetting scroll or closing the usage list.
        setInputValue("wiki-search", query);
        filter(false);
        revealFocusControl(compact() && !indexOpen ? "wiki-reading" : "wiki-search");
    }

    /**
     * Compact when the authored width is at most 740 or the height at most 300; then only one of
     * the index and reading panels is shown at a time.
     */
    private boolean compact() {
        return authoredWidth() <= 740.0 || authoredHeight() <= 300.0;
    }

    private void view() {
        boolean compact = compact();
        // Wide layout shows both panels and hides the toggle; compact layout shows the index when
        // indexOpen is true and the reading panel otherwise.
        hidden("wiki-index", compact && !indexOpen);
        hidden("wiki-reading", compact && indexOpen);
        hidden("wiki-index-toggle", !compact);
        bindings().set("wiki.title", compact ? "Wiki · Administration" : "Wiki d’administration");
        // The toggle names the panel it would switch to, so it reads "Lire" while the index is
        // open.
        bindings().set("wiki.indexLabel", indexOpen ? "Lire" : "Commandes");
        invalidateStyles();
    }

    private void filter(boolean changed) {
        visible = WikiIndex.entries(snapshot, query, category);
        // A selection that no longer matches moves to the first visible entry, or to -1 when
        // nothing matches, and its usage is reset so detail picks a fresh one.
        if (!visible.contains(selected)) {
            selected = visible.isEmpty() ? -1 : visible.get(0);
            usage = -1;
        }
        bindings().set("wiki.category", category.isBlank() ? "Toutes les catégories" : category);
        // Singular only for exactly one result: 0 gives "0 commandes", 1 gives "1 commande".
        bindings().set("wiki.results", visible.size() +
                (visible.size() == 1 ? " commande" : " commandes"));
        element("wiki-list").ifPresent(parent -> {
            parent.replaceChildren();
            for (int i : visible) {
                AdminWikiSnapshot.Entry entry = snapshot.entries().get(i);
                // data-entry carries the snapshot index that select parses back; the id uses that
                // same index, not the row position.
                UiElement row = new UiElement("button", Map.of("id", "wiki-entry-" + i,
                        "class", "astra-button wiki-command", "action", "wiki.select",
                        "data-entry", Integer.toString(i)), 1);
                append(row, "span", "wiki-command-root", "/" + entry.root());
                append(row, "span", "wiki-command-title", entry.title());
                row.setClass("is-selected", i == selected);
                row.setAttribute("aria-pressed", Boolean.toString(i == selected));
                parent.appendChild(row);
            }
        });
        hidden("wiki-empty", !visible.isEmpty());
        // Only a new query or category scrolls both regions to the top and closes the usage list;
        // moving the selection passes false and keeps them.
        if (changed) {
            element("wiki-list-scroll").ifPresent(e -> scrollRegionTo(e, 0));
            element("wiki-reading").ifPresent(e -> scrollRegionTo(e, 0));
            usageListOpen = false;
        }
        // Passing true re-filters the selected entry's usages against the query, since the query
        // or the selection may have changed.
        detail(true);
        view();
    }

    private void detail(boolean filterUsages) {
        hidden("wiki-article", selected < 0);
        hidden("wiki-no-selection", selected >= 0);
        disable("wiki-copy", selected < 0);
        // Previous and next stay disabled until at least two entries are visible.
        disable("wiki-prev", visible.size() < 2);
        disable("wiki-next", visible.size() < 2);
        if (selected < 0) {
            bindings().set("wiki.position", "Aucun résultat");
            bindings().set("wiki.status", "Essayez un autre mot ou une autre catégorie.");
            usages = List.of();
            disable("wiki-usage-prev", true);
            disable("wiki-usage-next", true);
            return;
        }
        AdminWikiSnapshot.Entry entry = snapshot.entries().get(selected);
        // With false, the usage list from the last filter is kept, so usage steps and picks stay
        // within the same indices.
        if (filterUsages) usages = WikiIndex.usages(entry, query);
        // A usage outside the current list falls back to the first one; with no usages it becomes
        // -1, which hides the usage body and disables copy.
        if (!usages.contains(usage)) usage = usages.isEmpty() ? -1 : usages.get(0);
        bindings().set("wiki.root", "/" + entry.root());
        bindings().set("wiki.entryTitle", entry.title());
        bindings().set("wiki.summary", entry.summary());
        bindings().set("wiki.aliases", entry.aliases().isEmpty() ? "" :
                "Alias : " + String.join(" · ", entry.aliases().stream()
                .map(a -> "/" + a).toList()));
        hidden("wiki-aliases", entry.aliases().isEmpty());
        // Position counts from one within the visible list, so the third of ten matches reads "3 /
        // 10".
        bindings().set("wiki.position", visible.indexOf(selected) + 1 + " / " + visible.size());
        bindings().set("wiki.usageCount", usages.isEmpty() ? "Aucune syntaxe disponible" :
                "Syntaxe " + (usages.indexOf(usage) + 1) + " / " + usages.size());
        disable("wiki-usage-prev", usages.size() < 2);
        disable("wiki-usage-next", usages.size() < 2);
        hidden("wiki-usage-list", !usageListOpen);
        // Rows are cleared each time and rebuilt only while the list is open; each carries its
        // usage index in data-usage for selectUsage.
        element("wiki-usage-list").ifPresent(parent -> {
            parent.replaceChildren();
            if (!usageListOpen) return;
            for (int i : usages) {
                UiElement row = new UiElement("button", Map.of("id", "wiki-usage-" + i,
                        "class", "astra-button wiki-usage-option", "action", "wiki.usage.select",
                        "data-usage", Integer.toString(i)), 1);
                row.replaceText(entry.usages().get(i).syntax());
                row.setClass("is-selected", i == usage);
                parent.appendChild(row);
            }
        });
        // Overrides the earlier check on selected, because an entry with no matching usage has
        // nothing to copy.
        disable("wiki-copy", usage < 0);
        hidden("wiki-usage-body", usage < 0);
        if (usage >= 0) {
            AdminWikiSnapshot.Usage option = entry.usages().get(usage);
            bindings().set("wiki.syntax", option.syntax());
            bindings().set("wiki.description", option.description());
            bindings().set("wiki.example", option.example());
            hidden("wiki-example-block", option.example().isBlank());
            hidden("wiki-parameters-block", option.parameters().isEmpty());
            // Parameter rows are rebuilt from the shown usage, one name and one description
            // paragraph per parameter.
            element("wiki-parameters").ifPresent(parent -> {
                parent.replaceChildren();
                for (AdminWikiSnapshot.Parameter parameter : option.parameters()) {
                    UiElement row = new UiElement("div", Map.of("class", "wiki-parameter"), 1);
                    append(row, "p", "wiki-parameter-name", parameter.name());
                    append(row, "p", "wiki-paragraph", parameter.description());
                    parent.appendChild(row);
                }
            });
        }
        bindings().set("wiki.status", "Les exemples se saisissent dans le chat après adaptation.");
        invalidateStyles();
    }

    @UIAction("wiki.select")
    private void select(UiActionContext context) {
        // A missing source element yields an empty string, which fails to parse and is ignored
        // like any non-numeric value.
        String value = context.sourceElement().map(e -> e.attribute("data-entry")).orElse("");
        final int next;
        try {
            next = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return;
        }
        // Rejects indices not in the current list, such as a row left from an earlier filter.
        if (!visible.contains(next)) return;
        selected = next;
        usage = -1;
        // Closing the index switches compact layout to the reading panel; filter(false) keeps the
        // selection because it is visible, and usage -1 makes detail show its first usage.
        indexOpen = false;
        usageListOpen = false;
        filter(false);
        element("wiki-reading").ifPresent(e -> scrollRegionTo(e, 0));
        revealFocusControl("wiki-reading");
    }

    @UIAction("wiki.category")
    private void category() {
        // Advances and wraps: with categories "", "A", "B" the cycle is "" to "A" to "B" and back
        // to "", and a value not in the list (indexOf -1) gives index 0.
        category = categories.get((categories.indexOf(category) + 1) % categories.size());
        usage = -1;
        filter(true);
    }

    @UIAction("wiki.clear")
    private void clear() {
        query = "";
        category = "";
        usage = -1;
        // The search input is set directly so it shows the cleared text along with the reset
        // query.
        setInputValue("wiki-search", query);
        filter(true);
        revealFocusControl("wiki-search");
    }

    @UIAction("wiki.index")
    private void toggleIndex() {
        indexOpen = !indexOpen;
        view();
        revealFocusControl(indexOpen ? "wiki-search" : "wiki-reading");
    }

    @UIAction("wiki.previous")
    private void previous() {
        step(-1);
    }

    @UIAction("wiki.next")
    private void next() {
        step(1);
    }

    private void step(int delta) {
        // WikiIndex.step computes the new index from the visible list; usage, index panel and
        // usage list are then reset as for a click in the list.
        selected = WikiIndex.step(visible, selected, delta);
        usage = -1;
        indexOpen = false;
        usageListOpen = false;
        filter(false);
        element("wiki-reading").ifPresent(e -> scrollRegionTo(e, 0));
    }

    @UIAction("wiki.usage.previous")
    private void usagePrevious() {
        stepUsage(-1);
    }

    @UIAction("wiki.usage.next")
    private void usageNext() {
        stepUsage(1);
    }

    private void stepUsage(int delta) {
        usage = WikiIndex.step(usages, usage, delta);
        // detail(false) keeps the usages list that WikiIndex.step just read, so the stepped index
        // stays valid.
        detail(false);
        element("wiki-reading").ifPresent(e -> scrollRegionTo(e, 0));
    }

    @UIAction("wiki.usage.list")
    private void toggleUsageList() {
        // Only the list's visibility flag changes here; detail rebuilds or clears its rows.
        usageListOpen = !usageListOpen;
        detail(false);
    }

    @UIAction("wiki.usage.select")
    private void selectUsage(UiActionContext context) {
        String value = context.sourceElement().map(e -> e.attribute("data-usage")).orElse("");
        final int next;
        try {
            next = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return;
        }
        // Same parsing as select, checked against the current usages so a stale row is ignored.
        if (!usages.contains(next)) return;
        usage = next;
        usageListOpen = false;
        detail(false);
        element("wiki-reading").ifPresent(e -> scrollRegionTo(e, 0));
    }

    @UIAction("wiki.copy")
    private void copy() {
        // Does nothing before field_22787 is set or when no entry and usage are shown.
        if (field_22787 == null || selected < 0 || usage < 0) return;
        field_22787.field_1774.method_1455(snapshot.entries().get(selected).usages().get(usage).syntax());
        bindings().set("wiki.status", "Syntaxe copiée. Remplacez les paramètres entre chevrons.");
        bindings().set("wiki.copyLabel", "Copié !");
        // method_25393 restores the label once class_156.method_658 reaches this value, 2200 past
        // the time of the copy; the status text is not restored.
        copiedUntil = class_156.method_658() + 2_200;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        if (copiedUntil > 0
                && class_156.method_658() >= copiedUntil) {
            // Zeroed after the reset so the label is set only once per copy.
            copiedUntil = 0;
            bindings().set("wiki.copyLabel", "Copier la syntaxe");
        }
    }

    @UIAction("wiki.close")
    private void closeWiki() {
        method_25419();
    }

    @Override
    protected void onDomInputChanged(UiElement element, String value) {
        // Only the search field drives filtering; any change resets usage and runs a full filter
        // with scroll reset.
        if (!element.id().equals("wiki-search")) return;
        query = value;
        usage = -1;
        filter(true);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // The support sees the key first; super handles it only when support is absent or does not
        // consume it.
        return (support != null && support.keyPressed(key, scan, modifiers))
                || super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Focus and scroll offsets are captured before calling super with the new size and
        // restored after view has run.
        String focused = support == null ? "" : support.focusedId();
        Map<String, Double> scroll = support == null ? Map.of() :
                support.captureScrollOffsets();
        // Walks from the focused element up its parents; the nearest wiki-index or wiki-reading
        // ancestor sets indexOpen, so a compact layout keeps the panel holding focus. If no
        // element is found, indexOpen keeps its value.
        for (UiElement current = element(focused).orElse(null); current != null;
                current = current.parent()) {
            if (current.id().equals("wiki-index")) {
                indexOpen = true;
                break;
            }
            if (current.id().equals("wiki-reading")) {
                indexOpen = false;
                break;
            }
        }
        super.method_25410(client, width, height);
        view();
        if (support != null) {
            support.restoreScrollOffsets(scroll);
            support.restoreFocus(focused);
        }
    }

    @Override
    protected void renderTooltips(class_332 context, int mouseX, int mouseY,
            float delta) {
        if (support != null) support.renderTooltips(context, mouseX, mouseY);
    }

    @Override
    public void method_25432() {
        // Setting support to null makes key, tooltip and resize handling skip it after removal.
        if (support != null) {
            support.close();
            support = null;
        }
        super.method_25432();
    }

    private void hidden(String id, boolean hidden) {
        element(id).ifPresent(e -> PilotUiState.setHidden(e, hidden));
    }

    private void disable(String id, boolean disabled) {
        element(id).ifPresent(e -> {
            // Enabling removes the attribute entirely rather than writing false.
            if (disabled) e.setAttribute("disabled", "true");
            else e.removeAttribute("disabled");
        });
    }

    private static void append(UiElement parent, String tag, String css, String text) {
        // Builds a child with a single class and text, then adds it to the parent.
        UiElement child = new UiElement(tag, Map.of("class", css), 1);
        child.replaceText(text);
        parent.appendChild(child);
    }
}
