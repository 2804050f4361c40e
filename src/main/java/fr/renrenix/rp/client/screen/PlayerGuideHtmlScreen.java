/*
 * Builds the full-screen player guide on top of an HTML-style document and keeps its article list,
 * tab buttons and compact layout in step with user input. When the document is ready,
 * onDocumentReady replaces the screen-support helper, rebuilds every article row from the snapshot
 * and the keybind names, and then applies the current tab and layout. The articles list mirrors
 * the generated rows so filterArticles can hide or show them by id. A blank query filters by the
 * active tab, and any other query searches every tab through GuideSearch. In compact mode,
 * indexOpen decides whether the index pane or the reading pane is visible.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.RenrenixKeybinds;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.progression.GuideSearch;
import fr.renrenix.rp.client.ui.progression.PlayerGuideSnapshot;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/** Full-screen player guide with first steps, roleplay essentials and controls. */
public final class PlayerGuideHtmlScreen extends HtmlScreen {
    /**
     * Markup resource passed to the HtmlScreen base in the constructor.
     */
    private static final UiResourcePath DOCUMENT =
            UiResourcePath.parse("ui/screens/guide/player_guide.html");

    /**
     * Each tab carries the DOM id of its button, which select uses for the is-selected class,
     * aria-selected and focus.
     */
    private enum Tab { JOURNEY("guide-tab-journey"), ROLEPLAY("guide-tab-roleplay"),
        CONTROLS("guide-tab-controls");
        private final String buttonId;
        Tab(String buttonId) { this.buttonId = buttonId; }
    }

    /**
     * In-memory copy of one generated row, where id is the full DOM id ("guide-article-<key>")
     * that filterArticles looks up.
     */
    private record Article(Tab tab, String id, String title, String body) {}

    private final PlayerGuideSnapshot state;
    private Tab activeTab = Tab.JOURNEY;
    private RenrenixScreenSupport support;
    /**
     * Current search text; while it is blank, articles are filtered by activeTab instead of by
     * GuideSearch.
     */
    private String query = "";
    /**
     * Only matters in compact mode: true shows the index pane and hides the reading pane, and
     * false does the reverse.
     */
    private boolean indexOpen;
    /**
     * Rebuilt by buildArticles, which clears it first so a repeated document load does not
     * duplicate entries.
     */
    private final List<Article> articles = new ArrayList<>();

    public PlayerGuideHtmlScreen(PlayerGuideSnapshot state) {
        super(class_2561.method_43470("Guide Renrenix"), DOCUMENT);
        this.state = Objects.requireNonNull(state);
    }

    @Override protected boolean preferAuthoredRuntime() { return true; }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // Blank or missing snapshot values fall back to fixed labels through safe.
        bindings.define("guide.displayName", safe(state.displayName(), "Personnage"));
        // Example: code "A12", a null occupation and rank " Sergent " give "Code A12 · Sans métier
        // · Sergent".
        bindings.define("guide.identity", "Code " + safe(state.code(), "—") + " · "
                + safe(state.occupation(), "Sans métier") + " · " + safe(state.rank(), "Aucun rang"));
        bindings.define("guide.results", "");
        bindings.define("guide.query", query);
        bindings.define("guide.indexLabel", indexOpen ? "Lecture" : "Sommaire");
        bindings.define("guide.title", compact() ? "Guide" : "Guide du joueur");
    }

    @Override protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Guide indisponible"));
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // Any earlier helper is closed before being replaced, so only one support instance stays
        // live.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document, this::revealFocusControl,
                element -> blurDomElement(element),
                () -> activeDomElement().orElse(null));
        // Articles must exist before select runs, because select ends in filterArticles, which
        // hides or shows them by id.
        buildArticles();
        setInputValue("guide-search", query);
        // Passing false keeps the stored query and leaves focus to the next line.
        select(activeTab, false);
        applyCompactView();
        // In compact mode with the index closed, the search box is hidden, so focus goes to the
        // reading pane instead.
        revealFocusControl(compact() && !indexOpen ? "guide-reading" : "guide-search");
    }

    @UIAction("guide.tab.journey") private void journey() { select(Tab.JOURNEY, true); }
    @UIAction("guide.tab.roleplay") private void roleplay() { select(Tab.ROLEPLAY, true); }
    @UIAction("guide.tab.controls") private void controls() { select(Tab.CONTROLS, true); }

    @UIAction("guide.index")
    private void toggleIndex() {
        // Flips between the two compact panes and moves focus into the one just shown.
        indexOpen = !indexOpen;
        applyCompactView();
        revealFocusControl(indexOpen ? "guide-search" : "guide-reading");
    }

    @UIAction("guide.read")
    private void readResults() {
        indexOpen = false;
        applyCompactView();
        revealFocusControl("guide-reading");
    }

    /**
     * Both authored dimensions must fit: 680×420 is compact, but 700×400 is not.
     */
    private boolean compact() {
        return authoredWidth() <= 680d && authoredHeight() <= 420d;
    }

    /**
     * Outside compact mode both panes stay visible; inside it, exactly one is hidden depending on
     * indexOpen.
     */
    private void applyCompactView() {
        boolean small = compact();
        bindings().set("guide.title", small ? "Guide" : "Guide du joueur");
        element("guide-index").ifPresent(e ->
                PilotUiState.setHidden(e, small && !indexOpen));
        element("guide-reading").ifPresent(e ->
                PilotUiState.setHidden(e, small && indexOpen));
        bindings().set("guide.indexLabel", indexOpen ? "Lecture" : "Sommaire");
        // Styles are recomputed because visibility, classes and bound text have just changed.
        invalidateStyles();
    }

    @UIAction("guide.open.profile") private void openProfile() { runCommand("personnage"); }
    @UIAction("guide.open.skills") private void openSkills() { runCommand("competences"); }
    @UIAction("guide.close") private void closeGuide() { method_25419(); }

    @Override public boolean method_25421() { return false; }

    /**
     * Tab clicks pass focusSearch true, which clears the search, closes the compact index, scrolls
     * the reading pane to the top and moves focus; onDocumentReady passes false and keeps the
     * query.
     */
    private void select(Tab requested, boolean focusSearch) {
        activeTab = requested;
        for (Tab tab : Tab.values()) {
            boolean active = tab == requested;
            setClass(tab.buttonId, "is-selected", active);
            element(tab.buttonId).ifPresent(button ->
                    button.setAttribute("aria-selected", Boolean.toString(active)));
        }
        if (focusSearch) {
            // The query is cleared before filtering so the blank-query branch shows the newly
            // selected tab.
            query = "";
            setInputValue("guide-search", "");
        }
        filterArticles();
        if (focusSearch) {
            indexOpen = false;
            applyCompactView();
            element("guide-reading").ifPresent(region -> scrollRegionTo(region, 0d));
            // In compact mode the tab button may sit in the hidden index pane, so focus goes to
            // the reading pane.
            revealFocusControl(compact() ? "guide-reading" : requested.buttonId);
        }
    }

    @Override
    protected void onDomInputChanged(UiElement element, String value) {
        // Only the search box drives filtering; other inputs are ignored.
        if (!element.id().equals("guide-search")) return;
        query = value;
        filterArticles();
        element("guide-reading").ifPresent(region -> scrollRegionTo(region, 0d));
    }

    /**
     * A blank query shows the active tab's rows; otherwise rows from every tab are matched against
     * title and body, and the count feeds guide.results and the empty-state node.
     */
    private void filterArticles() {
        int visibleCount = 0;
        for (Article article : articles) {
            boolean visible = query.isBlank()
                    ? article.tab() == activeTab
                    : GuideSearch.matches(query, article.title(), article.body());
            element(article.id()).ifPresent(node -> PilotUiState.setHidden(node, !visible));
            if (visible) visibleCount++;
        }
        // Effectively final copy required by the lambda below.
        int finalCount = visibleCount;
        element("guide-empty").ifPresent(node -> PilotUiState.setHidden(node, finalCount != 0));
        // Example: 4 roleplay rows with no query give "4 rubriques"; a query matching 1 row gives
        // "1 résultat dans le guide", and 2 rows give "2 résultats dans le guide".
        bindings().set("guide.results", query.isBlank()
                ? visibleCount + " rubriques"
                : visibleCount + (visibleCount == 1 ? " résultat dans le guide" : " résultats dans le guide"));
        invalidateStyles();
    }

    /**
     * Clears both the list and the DOM container, then recreates rows in display order; the
     * progress flags from the snapshot decide each journey row's status.
     */
    private void buildArticles() {
        articles.clear();
        element("guide-articles").ifPresent(container -> container.replaceChildren());
        article(Tab.JOURNEY, "character", "Créer son personnage",
                "Choisis ton identité RP sur l’écran proposé à ton arrivée.",
                state.characterCreated());
        article(Tab.JOURNEY, "guild", "Rejoindre la Guilde",
                "Demande ta plaquette à un responsable de la Guilde.", state.guildCard());
        article(Tab.JOURNEY, "quest", "Accomplir une première quête",
                "Consulte le tableau des quêtes et choisis une mission.", state.firstQuest());
        article(Tab.JOURNEY, "job", "Choisir un métier",
                "Découvre les métiers en jeu avant de choisir le tien.", state.jobChosen());
        // A null completion flag means no status line and no is-complete class.
        article(Tab.JOURNEY, "forgeron", "Forgeron : prendre place à l’atelier",
                "La Guilde propose la voie du Forgeron. Consulte le carnet d’ouvrages d’une forge, "
                        + "choisis un ouvrage accessible à ta maîtrise et réunis ses matériaux. "
                        + "Suis les étapes de chauffe, de martelage et de trempe indiquées, "
                        + "puis récupère ton ouvrage. Les recettes et les stations disponibles dépendent de l’atelier.",
                null);
        article(Tab.JOURNEY, "forgeron-savoirs", "Les savoirs du Forgeron",
                "Les ouvrages terminés et la récolte de minerai naturel font progresser ta maîtrise. "
                        + "Dans l’arbre de compétences, découvre Maîtrise du marteau, puis Feu régulier "
                        + "et Signature de maître. Ces savoirs accompagnent le travail à la forge ; "
                        + "consulte leurs conditions et leurs effets avant de dépenser tes points.",
                null);
        article(Tab.JOURNEY, "progress", "Faire progresser sa maîtrise",
                "Ton métier te fait gagner de l’expérience et des compétences.", state.progressed());
        article(Tab.JOURNEY, "housing", "Trouver un logement",
                "Commence par louer une chambre ou cherche une propriété.", state.housing());
        article(Tab.ROLEPLAY, "rp", "Parler en RP", "Utilise /rp ; les échanges passent surtout par le Voice Chat.", null);
        article(Tab.ROLEPLAY, "action", "Décrire une action", "Décris une action visible avec /action.", null);
        article(Tab.ROLEPLAY, "hrp", "Canal HRP", "Sélectionne l’onglet HRP du chat pour parler hors rôle-play.", null);
        article(Tab.ROLEPLAY, "help", "Besoin d’aide", "Envoie /helpop <message> pour contacter le staff.", null);
        article(Tab.CONTROLS, "skills", "Arbre de compétences", RenrenixKeybinds.openSkillsKeyName(), null);
        article(Tab.CONTROLS, "dodge", "Esquive de métier", RenrenixKeybinds.dodgeKeyName(), null);
        // Produces the four rows skill1 to skill4, each showing the key name for its slot.
        for (int slot = 1; slot <= 4; slot++) article(Tab.CONTROLS, "skill" + slot,
                "Compétence " + slot, RenrenixKeybinds.activeSkillKeyName(slot), null);
        article(Tab.CONTROLS, "ultimate", "Compétence ultime", RenrenixKeybinds.ultimateKeyName(), null);
        // The conflict row exists only when RenrenixKeybinds reports at least one warning.
        if (!RenrenixKeybinds.warnings().isEmpty()) {
            article(Tab.CONTROLS, "conflicts", "Conflits de touches", keybindWarning(), null);
        }
    }

    /**
     * The Article is recorded even if the guide-articles container is absent; filterArticles then
     * finds no element for it and skips it. TRUE marks the row complete and shows "Accompli",
     * FALSE shows "À découvrir", and null shows no status.
     */
    private void article(Tab tab, String key, String title, String body, Boolean complete) {
        String id = "guide-article-" + key;
        articles.add(new Article(tab, id, title, body));
        UiElement row = new UiElement("article", java.util.Map.of(
                "id", id, "class", "guide-article"), 1);
        row.setClass("is-complete", Boolean.TRUE.equals(complete));
        appendText(row, "h2", "guide-article-title", title);
        appendText(row, "p", "guide-article-body", body);
        if (complete != null) {
            appendText(row, "p", "guide-article-status",
                    complete ? "Accompli" : "À découvrir");
        }
        element("guide-articles").ifPresent(container -> container.appendChild(row));
    }

    /**
     * Creates one child element with a single class and text content and appends it to parent.
     */
    private static void appendText(UiElement parent, String tag, String css, String text) {
        UiElement node = new UiElement(tag,
                java.util.Map.of("class", css), 1);
        node.replaceText(text);
        parent.appendChild(node);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // In the compact index, Enter in the search box switches to the reading pane instead of
        // being handled elsewhere.
        if (compact() && indexOpen
                && keyCode == GLFW.GLFW_KEY_ENTER
                && activeDomElement().map(e -> "guide-search".equals(e.id())).orElse(false)) {
            readResults();
            return true;
        }
        // The support helper gets the key first, and the base screen sees it only if support is
        // absent or declines it.
        return support != null && support.keyPressed(keyCode, scanCode, modifiers)
                || super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Focus and scroll offsets are captured before the base resize and restored after the
        // compact layout is reapplied.
        String focused = support == null ? "" : support.focusedId();
        Map<String, Double> scroll = support == null ? Map.of() : support.captureScrollOffsets();
        // If a compact resize happens while the search box or a tab button has focus, the index is
        // opened so the focused control stays visible.
        if (authoredWidth() <= 680d && authoredHeight() <= 420d
                && focused.startsWith("guide-")
                && (focused.equals("guide-search") || focused.startsWith("guide-tab-"))) {
            indexOpen = true;
        }
        super.method_25410(client, width, height);
        applyCompactView();
        if (support != null) {
            support.restoreScrollOffsets(scroll);
            support.restoreFocus(focused);
        }
    }

    @Override
    protected void renderTooltips(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        if (support != null) support.renderTooltips(context, mouseX, mouseY);
    }

    @Override
    public void method_25432() {
        // The field is nulled so later key, tooltip and resize calls skip the closed helper.
        if (support != null) { support.close(); support = null; }
        super.method_25432();
    }

    private void runCommand(String command) {
        // Does nothing when there is no client or player; otherwise it passes null to method_1507
        // and then sends the command through the player's field_3944.
        if (field_22787 == null || field_22787.field_1724 == null) return;
        field_22787.method_1507(null);
        field_22787.field_1724.field_3944.method_45730(command);
    }

    /**
     * Joins the warnings with " · ", for example two warnings become "A · B".
     */
    private String keybindWarning() {
        List<String> warnings = RenrenixKeybinds.warnings();
        if (warnings.isEmpty()) return "Aucun conflit de touche détecté.";
        return String.join(" · ", warnings);
    }

    /**
     * Trims the value and substitutes fallback when it is null or blank; for example, " Jean "
     * becomes "Jean" and "  " becomes the fallback.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
