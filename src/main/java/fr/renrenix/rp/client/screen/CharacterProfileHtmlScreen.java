/*
 * Shows a character profile on an HTML-authored screen split into five tabs. The constructor
 * replaces missing values with translated fallbacks and cuts the four situation lists into text
 * pages. configureBindings publishes the starting values, and onDocumentReady then sets up
 * visibility. From there, select, refreshChapterNavigation and refreshSituationPage keep the tab
 * sections, the chapter controls and the pager in step through bindings and DOM attributes. A
 * visitor sees only the identity tab, and an uncreated character gets an empty state with no tabs
 * at all.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.TextPagePaginator;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.model.CharacterJournalSnapshot;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class CharacterProfileHtmlScreen extends HtmlScreen {
    private static final UiResourcePath DOCUMENT =
            UiResourcePath.parse("ui/screens/profile/character_profile.html");
    /**
     * Maximum code points per situation page. Each of the four lists is paginated separately, and
     * the pager reports the longest list's page count.
     */
    private static final int SITUATION_PAGE_CODE_POINTS = 110;
    /**
     * Prefix shared by every translation key, including the title key built in the constructor.
     */
    private static final String I18N = "screen.renrenix_rp.character_profile.";

    private final boolean created;
    private final String firstName;
    private final String lastName;
    private final int age;
    private final String description;
    private final String rpTitle;
    private final String job;
    private final String code;
    private final String rank;
    private final String reputation;
    private final boolean ownProfile;
    /**
     * Holds the snapshot returned by securedJournal, not the journal argument as passed.
     */
    private final CharacterJournalSnapshot journal;
    private final List<String> propertyPages;
    private final List<String> miniGuildPages;
    private final List<String> permitPages;
    private final List<String> masteryPages;

    /**
     * Mutable view state: activeTab is always one of availableTabs once the constructor finishes.
     * situationPage is a zero-based index that refreshSituationPage clamps.
     */
    private Tab activeTab;
    private int situationPage;
    /**
     * Remembers whether the authored width was at most 660 at the last refresh, so
     * beforeRenderFrame can detect when the threshold is crossed.
     */
    private boolean compactChapters;
    /**
     * Rebuilt on every onDocumentReady and closed before it is replaced or the screen goes away.
     */
    private RenrenixScreenSupport support;

    public CharacterProfileHtmlScreen(boolean created, String firstName, String lastName, int age, String description,
                                      String rpTitle, String job, String code, String rank, String reputation,
                                      boolean ownProfile, CharacterJournalSnapshot journal) {
        // Delegates with "identity", which fromInitial maps to Tab.IDENTITY.
        this(created, firstName, lastName, age, description, rpTitle, job, code, rank, reputation, ownProfile, journal, "identity");
    }

    public CharacterProfileHtmlScreen(boolean created, String firstName, String lastName, int age, String description,
                                      String rpTitle, String job, String code, String rank, String reputation,
                                      boolean ownProfile, CharacterJournalSnapshot journal, String initialTab) {
        // translated is static, so it can run here before any field is assigned.
        super(class_2561.method_43471(I18N + (ownProfile ? "title.own" : "title.visitor")), DOCUMENT);
        this.created = created;
        this.firstName = safe(firstName, translated("fallback.unknown"));
        this.lastName = safe(lastName, translated("fallback.unknown"));
        // Negative ages are clamped to 0.
        this.age = Math.max(0, age);
        this.description = safe(description, translated("fallback.description.empty"));
        this.rpTitle = safe(rpTitle, translated("fallback.rp_title.empty"));
        this.job = safe(job, translated("fallback.job.empty"));
        this.code = safe(code, translated("fallback.value.empty"));
        this.rank = safe(rank, translated("fallback.rank.empty"));
        // The reputation fallback is the literal "0", not a translated key.
        this.reputation = safe(reputation, "0");
        this.ownProfile = ownProfile;
        this.journal = CharacterJournalSnapshot.securedJournal(created, ownProfile, journal);
        // Paginates from the secured snapshot, so the page lists reflect what securedJournal
        // allows for this viewer.
        this.propertyPages = finitePages(this.journal.properties(), translated("fallback.properties.empty"));
        this.miniGuildPages = finitePages(this.journal.miniGuilds(), translated("fallback.mini_guilds.empty"));
        this.permitPages = finitePages(this.journal.permits(), translated("fallback.permits.empty"));
        this.masteryPages = finitePages(this.journal.masteries(), translated("fallback.masteries.empty"));
        // An unavailable request falls back to IDENTITY. For example, a visitor asking for
        // "justice" lands on IDENTITY, and so does an uncreated character, whose tab list is
        // empty.
        this.activeTab = safeInitialTab(created, ownProfile, initialTab);
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        bindings.define("profile.heading", translated(ownProfile ? "title.own" : "title.visitor"));
        bindings.define("profile.context", translated(ownProfile ? "context.own" : "context.visitor"));
        bindings.define("profile.fullName", fullName());
        bindings.define("profile.firstName", firstName);
        bindings.define("profile.lastName", lastName);
        bindings.define("profile.age", translated("value.age", age));
        bindings.define("profile.description", description);
        bindings.define("profile.title", rpTitle);
        bindings.define("profile.job", job);
        bindings.define("profile.code", code);
        bindings.define("profile.rank", rank);
        bindings.define("profile.reputation", reputation);
        // Placeholder label; refreshChapterNavigation overwrites it with the active tab's label.
        bindings.define("profile.chapter", "Identité");
        bindings.define("journal.wallet", safe(journal.wallet(), "0"));
        bindings.define("journal.bank", safe(journal.bank(), "0"));
        bindings.define("journal.activeQuests", Integer.toString(journal.activeQuests()));
        bindings.define("journal.questSummary", safe(journal.questSummary(), translated("fallback.quests.empty")));
        bindings.define("journal.recentQuestHistory", safe(journal.recentQuestHistory(), translated("fallback.quest_history.empty")));
        bindings.define("journal.mana", Integer.toString(journal.mana()));
        bindings.define("journal.learnedSpells", Integer.toString(journal.learnedSpells()));
        bindings.define("journal.totalCasts", Integer.toString(journal.totalCasts()));
        bindings.define("journal.totalMastery", Integer.toString(journal.totalMastery()));
        // situationPage is still 0 here, so each list shows its first page.
        bindings.define("journal.properties", currentSituationValue(propertyPages));
        bindings.define("journal.miniGuilds", currentSituationValue(miniGuildPages));
        bindings.define("journal.permits", currentSituationValue(permitPages));
        bindings.define("journal.masteries", currentSituationValue(masteryPages));
        // Hard-coded to page 1; refreshSituationPage rewrites this once the document is ready.
        bindings.define("journal.situationPage", translated("pagination.page", 1, situationPageCount()));
        bindings.define("journal.wantedStatus", translated(journal.wanted() ? "status.wanted" : "status.not_wanted"));
        bindings.define("journal.wantedReason", safe(journal.wantedReason(), translated("fallback.wanted_reason.empty")));
        bindings.define("journal.pendingFines", Integer.toString(journal.pendingFines()));
        bindings.define("journal.jailStatus", translated(journal.jailed() ? "status.detained" : "status.free"));
        bindings.define("journal.jail", safe(journal.jail(), translated("status.free")));
    }

    @Override protected boolean preferAuthoredRuntime() { return true; }
    @Override protected class_437 createFallbackScreen() { return new PilotRecoveryScreen(class_2561.method_43470("Carnet indisponible")); }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // If the document becomes ready again, the previous support is closed before a new one is
        // built.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(
                this,
                document,
                this::revealFocusControl,
                this::blurDomElement,
                () -> activeDomElement().orElse(null));
        setClass("profile-shell", "visitor-profile", !ownProfile);
        hidden("profile-player-head", !ownProfile);
        hidden("profile-content", !created);
        hidden("profile-empty", created);
        // Every section starts hidden so that select can reveal exactly one. Buttons for tabs not
        // allowed are hidden, disabled and marked aria-hidden.
        Set<Tab> available = Set.copyOf(availableTabs(created, ownProfile));
        for (Tab tab : Tab.values()) {
            boolean allowed = available.contains(tab);
            hidden(tab.buttonId, !allowed);
            hidden(tab.sectionId, true);
            setDisabled(tab.buttonId, !allowed);
            UiElement button = element(tab.buttonId).orElse(null);
            if (button != null) {
                button.setAttribute("aria-hidden", Boolean.toString(!allowed));
                button.setAttribute("aria-selected", "false");
            }
        }
        refreshChapterNavigation();
        // An uncreated profile stops here with only profile-empty visible and no section or pager
        // state set.
        if (!created) return;
        refreshSituationPage();
        select(activeTab, false);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Support gets the key first; the superclass sees it only when support is absent or did
        // not consume it.
        return (support != null && support.keyPressed(key, scan, modifiers)) || super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Focus and scroll offsets are captured before the superclass handles the new size and
        // restored afterwards, after chapter navigation has been recomputed.
        String focus = support == null ? "" : support.focusedId();
        Map<String, Double> offsets = support == null ? Map.of() : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        refreshChapterNavigation();
        if (support != null) {
            support.restoreScrollOffsets(offsets);
            support.restoreFocus(focus);
        }
    }

    @Override
    protected void renderTooltips(class_332 context, int x, int y, float delta) {
        if (support != null) support.renderTooltips(context, x, y);
    }

    @Override
    public void method_25432() {
        // Support is released before the superclass teardown runs.
        if (support != null) support.close();
        super.method_25432();
    }

    @UIAction("profile.tab.identity") private void identity() { select(Tab.IDENTITY, true); }
    @UIAction("profile.tab.journey") private void journey() { select(Tab.JOURNEY, true); }
    @UIAction("profile.tab.situation") private void situation() { select(Tab.SITUATION, true); }
    @UIAction("profile.tab.justice") private void justice() { select(Tab.JUSTICE, true); }
    @UIAction("profile.tab.guide") private void guide() { select(Tab.GUIDE, true); }
    @UIAction("profile.situation.previous") private void previousSituationPage() {
        // Guards the lower bound even if the action fires while the button is disabled.
        if (situationPage <= 0) return;
        situationPage--;
        refreshSituationPage();
        // Keeps focus on the pressed control after the page contents change.
        focusControl("profile-situation-previous");
    }
    @UIAction("profile.situation.next") private void nextSituationPage() {
        // For example, with 3 pages on page index 2, 2 + 1 >= 3 and nothing happens.
        if (situationPage + 1 >= situationPageCount()) return;
        situationPage++;
        refreshSituationPage();
        focusControl("profile-situation-next");
    }
    @UIAction("profile.close") private void closeProfile() { method_25419(); }
    @UIAction("profile.chapter.previous") private void previousChapter() { changeChapter(-1); }
    @UIAction("profile.chapter.next") private void nextChapter() { changeChapter(1); }

    private void changeChapter(int delta) {
        List<Tab> tabs = availableTabs(created, ownProfile);
        // indexOf returns -1 when activeTab is not in the list. For a visitor the list is
        // [IDENTITY], so next gives index 1 >= 1 and returns.
        int index = tabs.indexOf(activeTab) + delta;
        if (index < 0 || index >= tabs.size()) return;
        select(tabs.get(index), false);
        // select is called without focus, so focus moves to the scroll region instead of a tab
        // button.
        revealFocusControl("profile-scroll-region");
    }

    @Override
    protected void beforeRenderFrame(long frameTimeNanos) {
        // Refreshes only when the width crosses 660, for example a change from 700 to 650 flips
        // compact mode on.
        if (compactChapters != authoredWidth() <= 660) refreshChapterNavigation();
    }

    private void refreshChapterNavigation() {
        compactChapters = authoredWidth() <= 660;
        boolean privateTabs = privateTabsEnabled(created, ownProfile);
        // The full tab bar shows only for a created own profile wider than 660, and the compact
        // chapter bar only at 660 or below.
        hidden("profile-tabs", !privateTabs || compactChapters);
        hidden("profile-chapters-compact", !privateTabs || !compactChapters);
        List<Tab> tabs = availableTabs(created, ownProfile);
        int index = tabs.indexOf(activeTab);
        setDisabled("profile-chapter-previous", index <= 0);
        // Next is disabled both at the last tab and when activeTab is missing from the list, which
        // is the case when no tabs exist.
        setDisabled("profile-chapter-next", index < 0 || index + 1 >= tabs.size());
        // The switch covers every Tab constant; the labels are literal strings, not translation
        // keys.
        bindings().set("profile.chapter", switch (activeTab) {
            case IDENTITY -> "Identité";
            case JOURNEY -> "Parcours";
            case SITUATION -> "Situation";
            case JUSTICE -> "Justice";
            case GUIDE -> "Repères";
        });
    }

    private void select(Tab requested, boolean focus) {
        // Requests for tabs that are not available are ignored, so a visitor's actions on private
        // tabs do nothing.
        if (!availableTabs(created, ownProfile).contains(requested)) return;
        activeTab = requested;
        for (Tab tab : Tab.values()) {
            boolean active = tab == requested;
            hidden(tab.sectionId, !active);
            element(tab.buttonId).ifPresent(b -> PilotUiState.setSelected(b, active));
        }
        refreshChapterNavigation();
        // The pager visibility depends on activeTab, so it is recomputed on every tab change.
        refreshSituationPage();
        if (focus) revealFocusControl(requested.buttonId);
    }

    private String fullName() { return (firstName + " " + lastName).trim(); }

    private void refreshSituationPage() {
        // Clamps into 0..count-1. The count is at least 1 because finitePages never returns an
        // empty list.
        situationPage = Math.max(0, Math.min(situationPage, situationPageCount() - 1));
        bindings().set("journal.properties", currentSituationValue(propertyPages));
        bindings().set("journal.miniGuilds", currentSituationValue(miniGuildPages));
        bindings().set("journal.permits", currentSituationValue(permitPages));
        bindings().set("journal.masteries", currentSituationValue(masteryPages));
        bindings().set("journal.situationPage", translated("pagination.page", situationPage + 1, situationPageCount()));
        // The pager appears only on the viewer's own profile, on the situation tab, when some list
        // has more than one page.
        boolean paged = ownProfile && activeTab == Tab.SITUATION && situationPageCount() > 1;
        hidden("profile-situation-pager", !paged);
        setDisabled("profile-situation-previous", !paged || situationPage <= 0);
        setDisabled("profile-situation-next", !paged || situationPage + 1 >= situationPageCount());
    }

    private int situationPageCount() {
        // The count is the longest of the four lists. For example, with sizes 1, 3, 2 and 1 there
        // are 3 pages.
        return Math.max(Math.max(propertyPages.size(), miniGuildPages.size()), Math.max(permitPages.size(), masteryPages.size()));
    }

    private String currentSituationValue(List<String> pages) {
        // Lists shorter than the current page show the empty-value fallback on the later pages.
        return situationPage < pages.size() ? pages.get(situationPage) : translated("fallback.value.empty");
    }

    private void setDisabled(String id, boolean disabled) {
        UiElement control = element(id).orElse(null);
        // Does nothing when the element is absent or already in the requested state, so styles are
        // invalidated only on a real change.
        if (control == null || control.disabled() == disabled) return;
        if (disabled) control.setAttribute("disabled", "disabled"); else control.removeAttribute("disabled");
        invalidateStyles();
    }

    private void hidden(String id, boolean hidden) {
        // Hiding is applied twice: through PilotUiState and through the "hidden" class.
        element(id).ifPresent(control -> PilotUiState.setHidden(control, hidden));
        setClass(id, "hidden", hidden);
    }

    private static List<String> finitePages(String value, String fallback) {
        List<String> pages = TextPagePaginator.paginate(safe(value, fallback), SITUATION_PAGE_CODE_POINTS);
        // Guarantees at least one page per list by using the fallback text when pagination yields
        // nothing.
        return pages.isEmpty() ? List.of(fallback) : pages;
    }

    /**
     * Non-blank values come back trimmed; null or blank values give the fallback.
     */
    private static String safe(String value, String fallback) { return value != null && !value.isBlank() ? value.trim() : fallback; }
    static boolean privateTabsEnabled(boolean created, boolean ownProfile) { return created && ownProfile; }
    static List<Tab> availableTabs(boolean created, boolean ownProfile) {
        // No tabs exist for an uncreated character, one (IDENTITY) for a visitor, and all five for
        // the owner.
        if (!created) return List.of();
        if (!ownProfile) return List.of(Tab.IDENTITY);
        return List.of(Tab.values());
    }
    static Tab safeInitialTab(boolean created, boolean ownProfile, String requested) {
        Tab candidate = Tab.fromInitial(requested);
        return availableTabs(created, ownProfile).contains(candidate) ? candidate : Tab.IDENTITY;
    }

    private static String translated(String suffix, Object... arguments) {
        // Formats the key with the given arguments and resolves it to a plain string.
        return class_2561.method_43469(I18N + suffix, arguments).getString();
    }

    enum Tab {
        IDENTITY("profile-tab-identity", "profile-section-identity"),
        JOURNEY("profile-tab-journey", "profile-section-journey"),
        SITUATION("profile-tab-situation", "profile-section-situation"),
        JUSTICE("profile-tab-justice", "profile-section-justice"),
        GUIDE("profile-tab-guide", "profile-section-guide");
        private final String buttonId, sectionId;
        Tab(String buttonId, String sectionId) { this.buttonId = buttonId; this.sectionId = sectionId; }
        private static Tab fromInitial(String requested) {
            // Trims and upper-cases, so " journey " becomes JOURNEY. Null becomes an empty string,
            // valueOf then throws, and the result falls back to IDENTITY.
            String normalized = requested == null ? "" : requested.trim().toUpperCase(Locale.ROOT);
            try { return Tab.valueOf(normalized); }
            catch (IllegalArgumentException ignored) { return IDENTITY; }
        }
    }
}
