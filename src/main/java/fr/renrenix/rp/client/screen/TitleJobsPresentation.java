/*
 * Holds the job selector's catalog and its page, selection and view state, and writes that state
 * into a UI document. Pages are rebuilt on each call from the catalog and the current page size.
 * Navigation calls such as select, turnPage and advanceAutomatically change only the fields. apply
 * then pushes those fields into the panel's attributes, visibility, card states and text. After
 * layout, fitBannerFrames reads the rail's measured box and the page size that apply wrote to size
 * every banner, so apply must run before it.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.layout.LayoutResult;
import fr.renrenix.rp.client.ui.engine.layout.LengthResolver;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog and interaction state for the Renrenix title-screen selector. 14 player
 * professions are followed by 8 guild roles in a fixed order. Every entry has a portrait
 * texture and a banner texture.
 */
public final class TitleJobsPresentation {
    /**
     * One catalog item; guild separates player professions from guild roles, and that split
     * decides paging.
     */
    public record Entry(String id, String name, boolean guild, String motto, String description) {
        /**
         * Both texture paths are built only from the id, so every id needs matching portrait and
         * banner files under these folders.
         */
        public String artwork() { return "renrenix_rp:textures/gui/jobs/engraved/" + id + ".png"; }
        public String banner() { return "renrenix_rp:textures/gui/jobs/banners/" + id + ".png"; }
    }

    /**
     * Order matters: moveSelection steps through this list directly, and pages() keeps it within
     * each group.
     */
    private static final List<Entry> ENTRIES = List.of(
        new Entry("civil", "Civil", false, "Chaque histoire a un commencement.", "Habitant, voyageur, nouveau visage : la cité prend vie grâce à celles et ceux qui la traversent."),
        new Entry("mage", "Mage", false, "Le savoir éclaire.", "Entre grimoires et runes, le mage explore les mystères des arts arcaniques."),
        new Entry("paladin", "Paladin", false, "La foi protège.", "Une conviction profonde anime ce gardien, dont le bouclier incarne la promesse de protection."),
        new Entry("chevalier", "Chevalier", false, "L’honneur guide.", "Lame au côté et serment en mémoire, le chevalier donne corps à un idéal de courage."),
        new Entry("samurai", "Samurai", false, "Le geste suit la discipline.", "La maîtrise de la lame se cultive dans la patience, la précision et le respect de sa voie."),
        new Entry("cuirasse", "Cuirassé", false, "Tenir, malgré la tempête.", "Sous l’acier, une présence résolue : le cuirassé évoque la force tranquille d’un rempart."),
        new Entry("archer", "Archer", false, "La nature observe.", "À l’écoute du vent et des sous-bois, l’archer cherche la justesse avant de relâcher sa corde."),
        new Entry("alchimiste", "Alchimiste", false, "La matière transforme.", "Fioles, herbes et mortiers composent un atelier où la curiosité rencontre la matière."),
        new Entry("chaman", "Chaman", false, "Les esprits équilibrent.", "À la frontière du visible, le chaman prête attention aux voix anciennes et aux signes du monde."),
        new Entry("tavernier", "Tavernier", false, "Une table, mille récits.", "Autour d’une chope et d’un repas, le tavernier entretient la chaleur d’un lieu de rencontre."),
        new Entry("forgeron", "Forgeron", false, "Les mains bâtissent.", "Le feu, le marteau et la patience donnent au métal une forme capable de traverser les aventures."),
        new Entry("bandit", "Bandit", false, "Les ombres ont leurs chemins.", "Une silhouette à la lisière des routes, entre audace, secrets et histoires que l’on murmure."),
        new Entry("tueuraventurier", "Tueur d’aventuriers", false, "Certaines rencontres laissent une ombre.", "Figure redoutée des récits de voyage, il incarne le danger qui guette les chemins aventureux."),
        new Entry("traqueur", "Traqueur", false, "Toute trace raconte.", "Une empreinte, une branche rompue : le traqueur lit les indices que d’autres ne remarquent pas."),
        new Entry("maitreguilde", "Maître de guilde", true, "Un cap pour les chemins réunis.", "Au cœur de la Guilde, une figure qui porte sa mémoire, sa direction et son esprit collectif."),
        new Entry("officierguilde", "Officier de guilde", true, "La confiance se cultive.", "Une présence attentive au sein de la Guilde, attachée à la cohésion et à la vie de ses membres."),
        new Entry("tresorierguilde", "Trésorier de guilde", true, "Chaque pièce a son histoire.", "Registres et balances accompagnent une fonction où la rigueur donne sens aux ressources communes."),
        new Entry("coordinateurguilde", "Coordinateur de guilde", true, "Relier les forces, tracer la voie.", "Cartes, repères et échanges composent le quotidien de celui qui rapproche les initiatives de la Guilde."),
        new Entry("ambassadeurguilde", "Ambassadeur de guilde", true, "Les mots ouvrent les portes.", "La voix de la Guilde voyage avec lui, portée par le dialogue et l’attention aux autres."),
        new Entry("infirmierguilde", "Infirmier de guilde", true, "Prendre soin, pas à pas.", "Bandages, remèdes et gestes attentifs font de cette présence un réconfort au retour des aventures."),
        new Entry("membreastrakana", "Membre d’Renrenix", true, "Une aventure partagée.", "Un visage parmi ceux qui font vivre la Guilde, ses rencontres et les liens de la cité."),
        new Entry("receptionguilde", "Réception de guilde", true, "Le premier accueil compte.", "À la porte de la Guilde, une écoute et quelques repères donnent aux nouveaux venus le goût de découvrir.")
    );

    /**
     * Starts on an id that is on the first page at the default size of 4, which matches pageIndex
     * 0; every later assignment takes an id from the catalog.
     */
    private String selectedId = "mage";
    private boolean open;
    private boolean detail;
    /**
     * Only apply changes this, clamped to 1..7, and it re-finds the selected page in the same step
     * so pageIndex stays in range.
     */
    private int pageSize = 4;
    private int pageIndex;

    public static List<Entry> entries() { return ENTRIES; }
    /**
     * For example, 1000×380 is compact because of its height, even though it is wide.
     */
    public static boolean compactFor(double width, double height) { return width <= 899. || height <= 399.; }
    /**
     * Maps a screen size to banners per page: under 480 wide gives 1, compact gives 2, 1400 or
     * more gives 7, and anything else gives 4.
     */
    public static int capacityFor(double width, double height) {
        if (width < 480.) return 1;
        return compactFor(width, height) ? 2 : width >= 1400. ? 7 : 4;
    }

    public String selectedId() { return selectedId; }
    public boolean isOpen() { return open; }
    public boolean isDetail() { return detail; }
    public int pageIndex() { return pageIndex; }
    public int pageSize() { return pageSize; }
    public int pageCount() { return pages().size(); }
    /**
     * Correct only while pageIndex is within the page count, which apply restores whenever
     * pageSize changes.
     */
    public List<Entry> visibleEntries() { return pages().get(pageIndex); }

    /**
     * Splits professions and guild roles separately, so a page never mixes them, and spreads each
     * group evenly. At size 4, the 14 professions give ceil(14/4)=4 pages, with base 3 and extra
     * 2, so the sizes are 4,4,3,3. The 8 roles give 4,4, for 6 pages in all. At size 7 the sizes
     * are 7,7,4,4.
     */
    private List<List<Entry>> pages() {
        ArrayList<List<Entry>> pages = new ArrayList<>();
        for (boolean guild : new boolean[] {false, true}) {
            List<Entry> group = ENTRIES.stream().filter(entry -> entry.guild() == guild).toList();
            int count = (group.size() + pageSize - 1) / pageSize;
            int base = group.size() / count;
            int extra = group.size() % count;
            int start = 0;
            for (int i = 0; i < count; i++) {
                int end = start + base + (i < extra ? 1 : 0);
                pages.add(group.subList(start, end));
                start = end;
            }
        }
        return pages;
    }

    public boolean previousPage() { return turnPage(-1); }
    public boolean nextPage() { return turnPage(1); }

    /**
     * Unlike manual paging, this wraps from the last page back to the first. It selects the new
     * page's first entry and leaves detail view. It does nothing when there is only one page.
     */
    public boolean advanceAutomatically() {
        if (pageCount() < 2) return false;
        pageIndex = (pageIndex + 1) % pageCount();
        selectedId = visibleEntries().get(0).id();
        detail = false;
        return true;
    }

    /**
     * Only the sign of direction counts, so 0 returns false. It moves one step through the whole
     * catalog, clamped at both ends, and can cross from the last profession to the first guild
     * role. select then moves the page to follow.
     */
    public boolean moveSelection(int direction) {
        int index = ENTRIES.indexOf(selected());
        int target = Math.max(0, Math.min(ENTRIES.size() - 1, index + Integer.signum(direction)));
        return target != index && select(ENTRIES.get(target).id(), false);
    }

    /**
     * Clamps rather than wraps, so it returns false at either end. A real move selects the new
     * page's first entry.
     */
    private boolean turnPage(int direction) {
        int next = Math.max(0, Math.min(pageCount() - 1, pageIndex + direction));
        if (next == pageIndex) return false;
        pageIndex = next;
        selectedId = visibleEntries().get(0).id();
        detail = false;
        return true;
    }

    /**
     * Leaves pageIndex unchanged if no page holds the selection.
     */
    private void revealSelectedPage() {
        List<List<Entry>> pages = pages();
        for (int i = 0; i < pages.size(); i++) if (pages.get(i).contains(selected())) { pageIndex = i; return; }
    }

    public void open() { open = true; detail = false; }
    public void close() { open = false; detail = false; }
    public void back() { detail = false; }
    /**
     * An unknown id returns false and changes nothing. A known id also jumps to the page that
     * holds it, even if the current page does not show it.
     */
    public boolean select(String id, boolean showDetail) {
        Entry entry = ENTRIES.stream().filter(e -> e.id().equals(id)).findFirst().orElse(null);
        if (entry == null) return false;
        selectedId = id;
        detail = showDetail;
        revealSelectedPage();
        return true;
    }

    /**
     * Cannot throw in practice, because selectedId is only ever set to ids taken from the catalog.
     */
    private Entry selected() {
        return ENTRIES.stream().filter(e -> e.id().equals(selectedId)).findFirst().orElseThrow();
    }

    /**
     * This form only ever uses capacities 2 or 4.
     */
    public void apply(UiDocument document, boolean compact) { apply(document, compact, compact ? 2 : 4); }

    public void apply(UiDocument document, boolean compact, int capacity) {
        // A new capacity repaginates and keeps the selection visible. For example, with mage
        // selected, going from 4 to 2 puts it on page 0 of 11.
        int count = Math.max(1, Math.min(7, capacity));
        if (pageSize != count) { pageSize = count; revealSelectedPage(); }
        Entry selected = selected();
        // The panel is required, but every other element below is optional and skipped when
        // absent.
        UiElement panel = document.elementById("title-jobs-panel").orElseThrow();
        panel.setClass("title-jobs-panel--compact", compact);
        panel.setAttribute("role", compact ? "dialog" : "region");
        if (compact) panel.setAttribute("aria-modal", "true"); else panel.removeAttribute("aria-modal");
        panel.setAttribute("data-selected-job", selectedId);
        // Detail view only shows in compact mode; in wide mode the grid and the detail both stay
        // visible.
        panel.setAttribute("data-view", detail && compact ? "detail" : "list");
        panel.setAttribute("data-page", Integer.toString(pageIndex + 1));
        panel.setAttribute("data-page-count", Integer.toString(pageCount()));
        // fitBannerFrames reads this count back to choose its column count.
        panel.setAttribute("data-visible-banners", Integer.toString(visibleEntries().size()));
        // In compact mode the panel is a dialog, hidden until opened. In wide mode it is always
        // shown, and the shade, header, close button, controls and footer are hidden.
        hidden(panel, compact && !open);
        hidden(document, "title-jobs-shade", !compact || !open);
        hidden(document, "title-jobs-open", !compact);
        hidden(document, "title-jobs-header", !compact);
        hidden(document, "title-jobs-close", !compact);
        hidden(document, "title-jobs-back", !compact || !detail);
        // The page controls appear only in the compact list view.
        hidden(document, "title-jobs-controls", !compact || detail);
        hidden(document, "title-jobs-grid", compact && detail);
        hidden(document, "title-job-detail", compact && !detail);
        hidden(document, "title-jobs-footer", !compact);
        document.elementById("title-jobs-open").ifPresent(e -> e.setAttribute("aria-expanded", Boolean.toString(compact && open)));
        List<Entry> visible = visibleEntries();
        // Walks the whole catalog, not just the current page, so cards from other pages get hidden
        // and lose their selected state.
        for (Entry entry : ENTRIES) {
            document.elementById("title-job-" + entry.id()).ifPresent(card -> {
                hidden(card, !visible.contains(entry));
                card.setAttribute("aria-pressed", Boolean.toString(entry.id().equals(selectedId)));
                card.setClass("is-selected", entry.id().equals(selectedId));
            });
        }
        disabled(document, "title-jobs-previous", pageIndex == 0);
        disabled(document, "title-jobs-next", pageIndex + 1 >= pageCount());
        text(document, "title-job-name", selected.name());
        text(document, "title-job-motto", selected.motto());
        text(document, "title-job-description", selected.description());
        document.elementById("title-job-portrait").ifPresent(e -> e.setAttribute("src", selected.artwork()));
        document.invalidateStyles();
    }

    /**
     * Sizes every banner from the rail's laid-out content box and its CSS column gap.
     * Returns whether any banner or image style changed.
     */
    public boolean fitBannerFrames(UiDocument document, LayoutResult layout, ResolvedStyles styles) {
        // Returns false before layout exists, or when the rail is hidden or has no width.
        if (layout == null || styles == null) return false;
        UiElement rail = document.elementById("title-jobs-grid").orElseThrow();
        UiBox box = layout.box(rail).orElse(null);
        if (box == null || !box.visible() || box.contentWidth() <= 0.) return false;

        // Layout sizes appear to be in device pixels; dividing by this scale gives the CSS pixels
        // the style strings are written in.
        double density = layout.context().cssPixelScale();
        int columns = pageSize;
        // Matches the banners shown on the current page. It falls back to pageSize when the
        // attribute is not a number, and Integer.parseInt also throws NumberFormatException on
        // null.
        try { columns = Math.max(1, Math.min(7, Integer.parseInt(document.elementById("title-jobs-panel").orElseThrow().attribute("data-visible-banners")))); }
        catch (NumberFormatException ignored) {}

        // Uses column-gap first, then gap, then 0.
        String gapValue = styles.get(rail).value("column-gap", styles.get(rail).value("gap", "0"));
        double gap = LengthResolver.resolve(gapValue, LengthResolver.Axis.HORIZONTAL, box.contentWidth(), layout.context()).orElse(0.) / density;
        // For example, a content width of 960 at scale 2 is 480 CSS px; with a 12 px gap and 4
        // columns, (480−36)/4 = 111, which is under the cap of 140.
        double width = Math.min(140., (box.contentWidth() / density - gap * (columns - 1)) / columns);

        width = Math.max(1., Math.floor(width * 100.) / 100.);
        boolean compact = document.elementById("title-jobs-panel").orElseThrow().hasClass("title-jobs-panel--compact");
        // Compact mode fits the height to the rail, minus 32 px that the banner adds back below.
        // The 100 px floor wins even when the rail is shorter. For example, with width 111 and a
        // content height of 300, min(277.5, 268) gives 268, so the banner is 300 tall and the
        // image is 107.2 wide.
        double imageHeight = compact ? Math.max(100., Math.min(width * 2.5, box.contentHeight() / density - 32.)) : width * 2.5;
        imageHeight = Math.floor(imageHeight * 100.) / 100.;
        String dimensions = "width:" + width + "px;height:" + (imageHeight + (compact ? 32 : 0)) + "px;flex:0 0 auto;";
        // Keeps the image at a 2:5 ratio in compact mode; in wide mode its style is removed.
        String imageDimensions = compact ? "width:" + imageHeight / 2.5 + "px;height:" + imageHeight + "px;" : "";
        boolean changed = false;
        for (Entry entry : ENTRIES) {
            // Unlike apply, this requires every card and an img inside it, or it throws.
            UiElement banner = document.elementById("title-job-" + entry.id()).orElseThrow();
            // Comparing strings first means styles are invalidated, and true returned, only when a
            // value really changed.
            if (!dimensions.equals(banner.attribute("style"))) {
                banner.setAttribute("style", dimensions);
                changed = true;
            }
            UiElement image = banner.descendants().stream().filter(e -> e.tagName().equals("img")).findFirst().orElseThrow();
            if (!imageDimensions.equals(image.attribute("style"))) {
                if (imageDimensions.isEmpty()) image.removeAttribute("style"); else image.setAttribute("style", imageDimensions);
                changed = true;
            }
        }
        if (changed) document.invalidateStyles();
        return changed;
    }

    /**
     * Also invalidates the element's text after replacing it.
     */
    private static void text(UiDocument d, String id, String value) { d.elementById(id).ifPresent(e -> { e.replaceText(value); d.invalidateText(e); }); }
    private static void hidden(UiDocument d, String id, boolean hidden) { d.elementById(id).ifPresent(e -> hidden(e, hidden)); }
    private static void hidden(UiElement e, boolean hidden) { if (hidden) e.setAttribute("hidden", "hidden"); else e.removeAttribute("hidden"); }
    /**
     * aria-disabled is always set to true or false, while the disabled attribute is added or
     * removed.
     */
    private static void disabled(UiDocument d, String id, boolean disabled) {
        d.elementById(id).ifPresent(e -> { e.setAttribute("aria-disabled", Boolean.toString(disabled)); if (disabled) e.setAttribute("disabled", "disabled"); else e.removeAttribute("disabled"); });
    }
}
