/*
 * Draws the player-list overlay. It turns the connection's player entries into sorted
 * RegistryEntry records, splits them into timed pages of at most 38 entries, and picks a grid
 * layout for the viewport, which is cached. It then paints the shadow, the engraved frame, the
 * header art, the player cards, the names and the footer. Everything that depends only on names,
 * pictures, spectator state, footer and paging goes through RenrenixTabSurfaceCache, keyed by a
 * TabSurfaceKey. Latency bars and labels are drawn on top on every call, so a ping change never
 * invalidates the cached surface. Static fields hold the per-step caches, and releaseCaches clears
 * all of them together.
 */
package fr.renrenix.rp.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.font.SignUniformFont;
import fr.renrenix.rp.client.ui.RenrenixLayout;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.components.InventoryTextRenderer;
import fr.renrenix.rp.client.ui.engine.render.CssBoxShadow;
import fr.renrenix.rp.client.ui.engine.render.CssLinearGradient;
import fr.renrenix.rp.client.ui.engine.render.UiShapeBatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_156;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_640;

/**
 * Holds only static members. The private constructor prevents instances, and the live path and the
 * development paths share all the cache fields below.
 */
public final class RenrenixTabRenderer {
    private static final class_2960 BRAND_MEDALLION = new class_2960("renrenix_rp", "textures/gui/menu/renrenix_server_medallion.png");
    /**
     * Size of the medallion texture. The whole 256×256 image is scaled down into the square brand
     * slot in the header.
     */
    private static final int BRAND_MEDALLION_TEXTURE_SIZE = 256;
    private static final class_2960 ENGRAVED_FRAME = new class_2960("renrenix_rp", "textures/gui/inventory/engraved/ledger_panel.png");
    private static final class_2960 HEADER_LAUREL = new class_2960("renrenix_rp", "textures/gui/tab/engraved/header_laurel.png");
    private static final int ENGRAVED_FRAME_TEXTURE_SIZE = 256;
    /**
     * Width of each corner border in the 256-px frame texture. frameSlices maps these 32 source
     * pixels onto ENGRAVED_FRAME_BORDER destination pixels.
     */
    private static final int ENGRAVED_FRAME_SOURCE_BORDER = 32;
    /**
     * Destination corner size for the 9-slice frame. frameSlices lowers it to half the panel's
     * smaller side when the panel is tiny, so opposite corners never overlap.
     */
    private static final int ENGRAVED_FRAME_BORDER = 12;
    private static final int TEXT = RenrenixUi.TEXT;
    private static final int MUTED = RenrenixUi.MUTED;
    private static final int GOLD = 0xffe4be67;
    private static final int FRAME_GOLD_INSET = 0x52d9b45e;
    private static final int FRAME_VIOLET_INSET = 0x66754d99;
    private static final CssBoxShadow.Spec SHELL_SHADOW = new CssBoxShadow.Spec(0.0, 3.0, 8.0, 0.0, 0x62000000);
    /**
     * Parsed once while the class initialises. gradient() throws on a CSS string it cannot parse,
     * so a bad literal here makes loading this class fail rather than rendering without a
     * gradient.
     */
    private static final CssLinearGradient.Spec HEADER_GRADIENT = gradient(
            "linear-gradient(90deg, rgba(17, 24, 50, 0.84), rgba(12, 14, 35, 0.82) 55%, rgba(25, 16, 44, 0.84))"
    );
    private static final CssLinearGradient.Spec BODY_GRADIENT = gradient(
            "linear-gradient(145deg, rgba(13, 19, 41, 0.62), rgba(5, 9, 23, 0.58))"
    );
    /**
     * Upper limit on a cell's width in layout, even when the viewport leaves more room.
     */
    private static final int MAX_CELL_WIDTH = 220;
    private static final int MAX_COLUMNS = 4;
    /**
     * Together with MAX_COLUMNS this allows 76 cells, twice PAGE_CAPACITY, so one page always fits
     * within the caps.
     */
    private static final int MAX_ROWS = 19;
    /**
     * IDEAL_CELL_WIDTH and IDEAL_ROW_HEIGHT are the sizes at which layout scores a candidate's
     * width or height quality as a full 1.0.
     */
    private static final int IDEAL_CELL_WIDTH = 200;
    private static final int IDEAL_ROW_HEIGHT = 14;
    private static final int FOOTER_GAP = 6;
    /**
     * Extra shell height added below the footer. The compact value is used when the viewport is
     * under 240 px high.
     */
    private static final int SHELL_BOTTOM_EXTENSION_COMPACT = 4;
    private static final int SHELL_BOTTOM_EXTENSION = 20;
    /**
     * Smallest scale nameFit allows for a name before it switches to ellipsizing.
     */
    private static final float MIN_NAME_SCALE = 0.78F;
    /**
     * Only appears as the denominator of the footer text. No code here limits the entry count by
     * it.
     */
    private static final int SERVER_CAPACITY = 150;
    /**
     * Largest page size. With 38 entries, layout's minimumColumns is 2, because 38 divided by
     * MAX_ROWS 19 gives exactly 2.
     */
    static final int PAGE_CAPACITY = 38;
    /**
     * Time each page stays visible before pageIndex advances to the next one.
     */
    static final long PAGE_INTERVAL_MILLIS = 10_000L;

    /**
     * cachedLayoutKey and cachedLayout memoise the last layout result. They are replaced together
     * and cleared together in releaseCaches.
     */
    private static LayoutKey cachedLayoutKey;
    private static TabLayout cachedLayout;
    /**
     * Last live snapshot keyed by UUID, used by resolveLiveEntries to detect an unchanged player
     * list. cachedOrderedLiveEntries is the sorted list returned when nothing differs.
     */
    private static Map<UUID, RegistryEntry> cachedLiveEntriesByUuid = Map.of();
    private static List<RegistryEntry> cachedOrderedLiveEntries = List.of();
    /**
     * Development input, copied, and its sorted copy. prepareDevelopmentEntries compares new input
     * against the first list with List.equals.
     */
    private static List<RegistryEntry> cachedDevelopmentSourceEntries = List.of();
    private static List<RegistryEntry> cachedOrderedDevelopmentEntries = List.of();
    /**
     * Last static snapshot. prepareStaticEntries returns this same instance while entries still
     * match, so the TabSurfaceKey stays equal across frames.
     */
    private static List<StaticRegistryEntry> cachedStaticEntries = List.of();
    /**
     * Created lazily and re-targeted with reset on each frame by pingBarBatch, instead of
     * allocating a new batch per frame.
     */
    private static UiShapeBatch cachedPingBarBatch;
    /**
     * cachedUniformSource is compared by reference in uniformRenderer. The wrapped renderer is
     * rebuilt only when a different source object arrives.
     */
    private static class_327 cachedUniformSource;
    private static class_327 cachedUniformRenderer;
    /**
     * Long.MIN_VALUE marks "no cycle running", and pageCyclePopulation -1 never equals a real
     * count. Either one forces currentPage to restart the cycle.
     */
    private static long pageCycleStartedAtMillis = Long.MIN_VALUE;
    private static int pageCyclePopulation = -1;
    private static final RenrenixTabSurfaceCache SURFACE_CACHE = new RenrenixTabSurfaceCache();

    private RenrenixTabRenderer() {
    }

    /**
     * Delegates to the surface cache, which owns its own lifecycle hooks.
     */
    public static void registerSurfaceCacheLifecycle() {
        SURFACE_CACHE.registerLifecycle();
    }

    /**
     * Live entry point. Returns false when there is no connection, no renderer, or an empty player
     * list; otherwise it draws the current page and returns true.
     */
    public static boolean render(
            class_332 context,
            int screenWidth,
            class_310 client,
            Function<class_640, class_2561> vanillaName
    ) {
        // Any missing piece of client state aborts before the player collection is read.
        if (client == null || client.method_1562() == null || client.field_1772 == null) return false;
        Collection<class_640> players = client.method_1562().method_45732();
        // An empty list clears every cache and the page timer, so the next non-empty list starts
        // from fresh layout and surface state.
        if (players.isEmpty()) {
            releaseCaches(client);
            return false;
        }

        // Reuses the cached sorted list when every player's fields are unchanged, so a steady list
        // is not sorted again each frame.
        List<RegistryEntry> entries = resolveLiveEntries(players, vanillaName);
        // Floors the height at 120, the same minimum layout applies, so both see the same viewport
        // size.
        int screenHeight = Math.max(120, client.method_22683().method_4502());
        // The page index comes from the timed cycle, with the method_658 value passed as
        // nowMillis. The footer still counts all entries, not only the entries on this page.
        PageView page = pageView(entries, currentPage(entries.size(), class_156.method_658()));
        // Uses the singular word only when the total is exactly 1.
        String footer = entries.size() + " / " + SERVER_CAPACITY + " "
                + (entries.size() == 1 ? "aventurier" : "aventuriers");
        renderEntries(context, screenWidth, screenHeight, client.field_1772, page, footer);
        return true;
    }

    /**
     * Development entry point: renders the given entries with the in-game TAB layout without
     * reading the live server connection.
     */
    static void renderEntries(
            class_332 context,
            int screenWidth,
            int screenHeight,
            class_327 renderer,
            List<RegistryEntry> players
    ) {
        // -1 selects the timed carousel, since the overload below only forces a page when
        // forcedPage is 0 or more.
        renderEntries(context, screenWidth, screenHeight, renderer, players, -1);
    }

    /**
     * Same as above, optionally forcing a page; a negative page follows the timed page carousel.
     */
    static void renderEntries(
            class_332 context,
            int screenWidth,
            int screenHeight,
            class_327 renderer,
            List<RegistryEntry> players,
            int forcedPage
    ) {
        // Sorts the supplied list the same way the live path does, reusing the previous sorted
        // copy when the input is equal.
        List<RegistryEntry> ordered = prepareDevelopmentEntries(players);
        // A forced page is still bounded by pageView, so an index past the end shows the last page
        // rather than failing.
        int requestedPage = forcedPage >= 0 ? forcedPage : currentPage(ordered.size(), class_156.method_658());
        PageView page = pageView(ordered, requestedPage);
        String footer = ordered.size() + " / " + SERVER_CAPACITY + " "
                + (ordered.size() == 1 ? "aventurier" : "aventuriers");
        renderEntries(context, screenWidth, screenHeight, renderer, page, footer);
    }

    private static void renderEntries(
            class_332 context,
            int screenWidth,
            int screenHeight,
            class_327 renderer,
            PageView page,
            String footer
    ) {
        // Shared drawing path for the live and development entry points. Its page and footer have
        // already been computed.
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(renderer, "renderer");
        PageView visiblePage = Objects.requireNonNull(page, "page");
        List<RegistryEntry> ordered = visiblePage.entries();
        // An empty page draws nothing and drops all caches. On the live path this cannot happen,
        // because render returns earlier for an empty list.
        if (ordered.isEmpty()) {
            releaseCaches(class_310.method_1551());
            return;
        }

        // The layout is computed for the page's entry count, not the total, so each page's grid is
        // sized to its own rows.
        TabLayout layout = layout(screenWidth, screenHeight, ordered.size());
        // The same wrapped renderer is used for the surface key, the cached drawing and the
        // indicators, so cached text and live text use one font.
        class_327 uniformRenderer = uniformRenderer(renderer);
        // Latency and profile are left out of the snapshot, so a ping change alone still yields an
        // equal key and a cache hit.
        List<StaticRegistryEntry> staticEntries = prepareStaticEntries(ordered);
        TabSurfaceKey surfaceKey = new TabSurfaceKey(
                uniformRenderer,
                staticEntries,
                footer,
                visiblePage.pageIndex(),
                visiblePage.pageCount(),
                visiblePage.totalPlayers()
        );
        // The lambda draws the static surface when the cache needs fresh content. A false return
        // means the cache could not serve this frame, and the surface is drawn straight into the
        // context instead.
        if (!SURFACE_CACHE.render(
                context,
                screenWidth,
                screenHeight,
                surfaceKey,
                () -> drawStaticSurface(context, uniformRenderer, ordered, footer, layout, visiblePage)
        )) {
            drawStaticSurface(context, uniformRenderer, ordered, footer, layout, visiblePage);
        }
        // Always runs after the surface, whether the surface came from the cache or was drawn
        // directly, so bars and labels sit on top with the current latency.
        renderConnectionIndicators(context, uniformRenderer, ordered, layout);
    }

    private static void drawStaticSurface(
            class_332 context,
            class_327 renderer,
            List<RegistryEntry> ordered,
            String footer,
            TabLayout layout,
            PageView page
    ) {
        // The shadow is flushed before the frame texture is drawn, so it lies underneath the
        // frame.
        UiShapeBatch chrome = new UiShapeBatch(context);
        chrome.roundedShadow(
                layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(),
                UiShapeBatch.CornerRadii.uniform(12F),
                SHELL_SHADOW,
                1.0
        );
        chrome.flush();
        // The order is frame texture, then panel shapes, then a second flush, so gradients and
        // insets paint over the engraved frame.
        drawEngravedFrame(context, layout);
        drawPanel(chrome, layout);
        chrome.flush();
        // Medallion side length is derived from the header height with bounds 16 and 32.
        // laurelBounds repeats this same formula so the two stay centred on each other.
        int brandSize = class_3532.method_15340(layout.headerHeight() - 4, 16, 32);
        int brandX = layout.panelX() + (layout.panelWidth() - brandSize) / 2;
        int brandY = layout.panelY() + (layout.headerHeight() - brandSize) / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The laurel is drawn before the medallion, so the medallion covers the laurel's middle.
        RenrenixLayout.Rect laurel = laurelBounds(layout);
        // Samples the whole 280×56 laurel image, whose 5:1 ratio matches laurelBounds, where width
        // is 5 × height.
        context.method_25293(
                HEADER_LAUREL,
                laurel.x(),
                laurel.y(),
                laurel.width(),
                laurel.height(),
                0,
                0,
                280,
                56,
                280,
                56
        );
        context.method_25293(
                BRAND_MEDALLION,
                brandX,
                brandY,
                brandSize,
                brandSize,
                0,
                0,
                BRAND_MEDALLION_TEXTURE_SIZE,
                BRAND_MEDALLION_TEXTURE_SIZE,
                BRAND_MEDALLION_TEXTURE_SIZE,
                BRAND_MEDALLION_TEXTURE_SIZE
        );
        RenderSystem.disableBlend();

        // All card shapes go into one batch and are flushed before any text, so names and
        // portraits paint over the cards.
        UiShapeBatch cards = new UiShapeBatch(context);
        for (int index = 0; index < ordered.size(); index++) {
            // The grid fills column by column. With 19 rows per column, index 20 lands in column
            // 1, row 1.
            int column = index / layout.rowsPerColumn();
            int row = index % layout.rowsPerColumn();
            int x = layout.panelX() + layout.panelPadding() + column * (layout.cellWidth() + layout.columnGap());
            int y = layout.panelY() + layout.headerHeight() + row * layout.rowHeight();
            drawPlayerCard(cards, ordered.get(index), x, y, layout, row);
        }
        cards.flush();

        // Second pass over the same cell positions draws portraits and names once the card batch
        // is on screen.
        for (int index = 0; index < ordered.size(); index++) {
            int column = index / layout.rowsPerColumn();
            int row = index % layout.rowsPerColumn();
            int x = layout.panelX() + layout.panelPadding() + column * (layout.cellWidth() + layout.columnGap());
            int y = layout.panelY() + layout.headerHeight() + row * layout.rowHeight();
            renderPlayerContent(context, renderer, ordered.get(index), x, y, layout);
        }

        // Vertical padding for footer text shrinks with the footer height. A 20-px footer gets 3
        // px, leaving a 14-px text box.
        int footerTextInset = layout.footerHeight() >= 28 ? 5 : layout.footerHeight() >= 18 ? 3 : 2;
        // Space for the page counter, taken only when there is more than one page.
        int pageBoxWidth = page.pageCount() > 1
                ? class_3532.method_15340(layout.panelWidth() / 9, 36, 54)
                : 0;
        // The footer box is narrowed by pageBoxWidth on both sides, so the centred text stays
        // centred on the panel while the counter sits at the right.
        RenrenixTextRenderer.drawCenteredFittedInBox(
                context,
                renderer,
                footer,
                layout.panelX() + 8 + pageBoxWidth,
                layout.footerY() + footerTextInset,
                Math.max(1, layout.panelWidth() - 16 - pageBoxWidth * 2),
                Math.max(4, layout.footerHeight() - footerTextInset * 2),
                MUTED,
                true,
                RenrenixTextRenderer.Size.FIELD
        );
        // Shows a one-based counter. With pageIndex 1 of 3 it reads "2 / 3".
        if (page.pageCount() > 1) {
            String pageIndicator = (page.pageIndex() + 1) + " / " + page.pageCount();
            int pageRight = layout.panelX() + layout.panelWidth() - 8;
            RenrenixTextRenderer.drawRightInBox(
                    context,
                    renderer,
                    pageIndicator,
                    pageRight,
                    layout.footerY() + footerTextInset,
                    pageBoxWidth,
                    Math.max(4, layout.footerHeight() - footerTextInset * 2),
                    GOLD,
                    true,
                    RenrenixTextRenderer.Size.FIELD
            );
        }
    }

    /**
     * Builds the static snapshot used as the surface cache key, reusing the previous one while the
     * visible entries are unchanged.
     */
    static List<StaticRegistryEntry> prepareStaticEntries(List<RegistryEntry> entries) {
        // The new list is compared entry by entry against the cached one. When sizes and every
        // field used for drawing match, the cached instance is returned, which keeps the surface
        // cache key equal.
        List<RegistryEntry> safe = Objects.requireNonNull(entries, "entries");
        if (safe.size() == cachedStaticEntries.size()) {
            boolean unchanged = true;
            for (int index = 0; index < safe.size(); index++) {
                if (!cachedStaticEntries.get(index).matches(safe.get(index))) {
                    unchanged = false;
                    break;
                }
            }
            if (unchanged) return cachedStaticEntries;
        }

        // Rebuilt only on a mismatch. The list is frozen with List.copyOf so it can serve as part
        // of an immutable cache key.
        List<StaticRegistryEntry> refreshed = new ArrayList<>(safe.size());
        for (RegistryEntry entry : safe) refreshed.add(StaticRegistryEntry.from(entry));
        cachedStaticEntries = List.copyOf(refreshed);
        return cachedStaticEntries;
    }

    /**
     * Clears every cache, restarts the page cycle, and passes the client on so the surface cache
     * can free its own resources.
     */
    static void releaseCaches(class_310 client) {
        cachedLayoutKey = null;
        cachedLayout = null;
        cachedLiveEntriesByUuid = Map.of();
        cachedOrderedLiveEntries = List.of();
        cachedDevelopmentSourceEntries = List.of();
        cachedOrderedDevelopmentEntries = List.of();
        cachedStaticEntries = List.of();
        cachedPingBarBatch = null;
        cachedUniformSource = null;
        cachedUniformRenderer = null;
        resetPageCycle();
        SURFACE_CACHE.release(client);
    }

    /**
     * Hiding the overlay restarts the carousel, so showing it again begins on the first page.
     * Becoming visible changes nothing.
     */
    public static void onVisibilityChanged(boolean visible) {
        if (!visible) resetPageCycle();
    }

    private static void resetPageCycle() {
        pageCycleStartedAtMillis = Long.MIN_VALUE;
        pageCyclePopulation = -1;
    }

    /**
     * Returns which page to show at nowMillis. The cycle start is stored the first time and reused
     * until a reset, a population change, or a backwards clock.
     */
    static int currentPage(int playerCount, long nowMillis) {
        int safeCount = Math.max(0, playerCount);
        // The page cycle restarts on the first page when it was reset, when the population
        // changes, or when the clock goes backwards.
        if (pageCycleStartedAtMillis == Long.MIN_VALUE
                || pageCyclePopulation != safeCount
                || nowMillis < pageCycleStartedAtMillis) {
            pageCycleStartedAtMillis = nowMillis;
            pageCyclePopulation = safeCount;
        }
        // Elapsed time is measured from the stored start. For example, 25,000 ms into a 3-page
        // cycle gives page 2.
        return pageIndex(safeCount, nowMillis - pageCycleStartedAtMillis);
    }

    /**
     * Ceiling division with a floor of one page. 0 players gives 1 page, 38 gives 1, 39 gives 2,
     * and 80 gives 3.
     */
    static int pageCount(int playerCount) {
        int safeCount = Math.max(0, playerCount);
        return Math.max(1, (safeCount + PAGE_CAPACITY - 1) / PAGE_CAPACITY);
    }

    static int pageIndex(int playerCount, long elapsedMillis) {
        int pages = pageCount(playerCount);
        // A single page always returns 0, whatever the elapsed time.
        if (pages == 1) return 0;
        // Each page lasts PAGE_INTERVAL_MILLIS and the index wraps around. With 3 pages, 31,000 ms
        // gives 3 % 3 = 0. A negative elapsed time is treated as 0.
        return (int) ((Math.max(0L, elapsedMillis) / PAGE_INTERVAL_MILLIS) % pages);
    }

    /**
     * Cuts one page out of the full sorted list. The requested index is passed through
     * method_15340 with bounds 0 and pages − 1, so PageView's range check is met.
     */
    static PageView pageView(List<RegistryEntry> ordered, int requestedPage) {
        List<RegistryEntry> safe = Objects.requireNonNull(ordered, "ordered");
        int pages = pageCount(safe.size());
        int page = class_3532.method_15340(requestedPage, 0, pages - 1);
        // Pages are balanced rather than filled to 38. For 80 entries on 3 pages the size is 27,
        // so page 2 runs from 54 to 80 and holds 26 entries.
        int balancedPageSize = (safe.size() + pages - 1) / pages;
        int start = Math.min(safe.size(), page * balancedPageSize);
        int end = Math.min(safe.size(), start + balancedPageSize);
        // PageView copies the sublist, so the view no longer depends on the list it came from.
        return new PageView(
                safe.subList(start, end),
                page,
                pages,
                safe.size()
        );
    }

    /**
     * Identical development inputs reuse the previously sorted copy instead of sorting again.
     */
    static List<RegistryEntry> prepareDevelopmentEntries(List<RegistryEntry> entries) {
        List<RegistryEntry> safe = Objects.requireNonNull(entries, "entries");
        // Record equality compares every component, latency included, so any field change in the
        // input triggers a new sort.
        if (safe.equals(cachedDevelopmentSourceEntries)) return cachedOrderedDevelopmentEntries;
        cachedDevelopmentSourceEntries = List.copyOf(safe);
        cachedOrderedDevelopmentEntries = List.copyOf(sortEntries(safe));
        return cachedOrderedDevelopmentEntries;
    }

    static List<RegistryEntry> sortEntries(List<RegistryEntry> entries) {
        List<RegistryEntry> ordered = new ArrayList<>(Objects.requireNonNull(entries, "entries"));
        // Non-spectators come first, then entries sort by name, ignoring case. List.sort is
        // stable, so entries whose names differ only in case keep their input order.
        ordered.sort(Comparator
                .comparing((RegistryEntry entry) -> entry.spectator() ? 1 : 0)
                .thenComparing(RegistryEntry::sortName, String.CASE_INSENSITIVE_ORDER));
        return ordered;
    }

    private static List<RegistryEntry> resolveLiveEntries(
            Collection<class_640> players,
            Function<class_640, class_2561> vanillaName
    ) {
        // A cache hit needs the same count and, for each player, a cached entry with the same UUID
        // and identical latency, spectator flag, name, display name, profile and picture. Any
        // difference, or a player not in the cache, forces a full rebuild.
        if (players.size() == cachedLiveEntriesByUuid.size()) {
            boolean unchanged = true;
            for (class_640 player : players) {
                UUID uuid = player.method_2966().getId();
                RegistryEntry cached = cachedLiveEntriesByUuid.get(uuid);
                if (cached == null
                        || cached.latency() != player.method_2959()
                        || cached.spectator() != (player.method_2958() == class_1934.field_9219)
                        || !cached.sortName().equals(player.method_2966().getName())
                        || !cached.displayName().equals(vanillaName.apply(player))
                        || !cached.profile().equals(ClientTabProfiles.get(uuid))
                        || !cached.pictureId().equals(ClientProfilePictures.get(uuid))) {
                    unchanged = false;
                    break;
                }
            }
            if (unchanged) return cachedOrderedLiveEntries;
        }

        // The LinkedHashMap keys entries by UUID in the order the players were iterated. Sorting
        // then sets the final order.
        Map<UUID, RegistryEntry> refreshed = new LinkedHashMap<>(players.size());
        for (class_640 player : players) {
            UUID uuid = player.method_2966().getId();
            refreshed.put(uuid, new RegistryEntry(
                    uuid,
                    player.method_2966().getName(),
                    vanillaName.apply(player),
                    ClientTabProfiles.get(uuid),
                    ClientProfilePictures.get(uuid),
                    player.method_2959(),
                    player.method_2958() == class_1934.field_9219
            ));
        }
        List<RegistryEntry> ordered = sortEntries(new ArrayList<>(refreshed.values()));
        // The map and the sorted list are replaced together, so the next call compares against the
        // same snapshot it returns.
        cachedLiveEntriesByUuid = Map.copyOf(refreshed);
        cachedOrderedLiveEntries = ordered;
        return ordered;
    }

    /**
     * Picks the column count giving the best cell size for the population within the column and
     * row caps; the result is cached per viewport size and population.
     */
    static TabLayout layout(int screenWidth, int screenHeight, int playerCount) {
        // Viewport size is floored at 180×120 and the count at 0 before being used as the cache
        // key. Repeated calls with the same values return the same TabLayout instance.
        int viewportWidth = Math.max(180, screenWidth);
        int viewportHeight = Math.max(120, screenHeight);
        int safePlayerCount = Math.max(0, playerCount);
        LayoutKey key = new LayoutKey(viewportWidth, viewportHeight, safePlayerCount);
        if (key.equals(cachedLayoutKey) && cachedLayout != null) return cachedLayout;

        // Margins and column gaps shrink on small viewports. A viewport under 480 px wide gets
        // 3-px margins and 1-px gaps.
        int outerMargin = viewportWidth >= 480 && viewportHeight >= 240 ? 6 : 3;
        int panelPadding = 12;
        int columnGap = viewportWidth < 480 ? 1 : 2;
        int headerHeight = class_3532.method_15340(viewportHeight / 12, 20, 39);
        int footerHeight = class_3532.method_15340(viewportHeight / 28, 16, 20);
        int shellBottomExtension = viewportHeight < 240 ? SHELL_BOTTOM_EXTENSION_COMPACT : SHELL_BOTTOM_EXTENSION;
        int availableWidth = viewportWidth - outerMargin * 2;
        int availableHeight = viewportHeight - outerMargin * 2;
        // Body height is what remains for rows after the margins, header and footer. It is at
        // least 1, so dividing it by the row count stays defined.
        int bodyHeight = Math.max(1, availableHeight - headerHeight - footerHeight);

        Candidate best = null;
        // An empty population is laid out as one cell.
        int population = Math.max(1, safePlayerCount);
        int maximumColumns = Math.min(MAX_COLUMNS, population);
        // The smallest column count that keeps each column within MAX_ROWS. For 38 entries that is
        // 2, and the largest is min(4, 38) = 4.
        int minimumColumns = Math.max(1, (population + MAX_ROWS - 1) / MAX_ROWS);
        for (int columns = minimumColumns; columns <= maximumColumns; columns++) {
            // Rows per column by ceiling division. For 38 entries, 3 columns give 13 rows.
            int rows = Math.max(1, (population + columns - 1) / columns);
            int cellWidth = Math.min(
                    MAX_CELL_WIDTH,
                    (availableWidth - panelPadding * 2 - columnGap * (columns - 1)) / columns
            );
            int rowHeight = Math.min(IDEAL_ROW_HEIGHT, bodyHeight / rows);
            // Candidates with cells narrower than 18 px or rows shorter than 4 px are rejected
            // outright.
            if (cellWidth < 18 || rowHeight < 4) continue;

            double widthQuality = Math.min(1.0, cellWidth / (double) IDEAL_CELL_WIDTH);
            double heightQuality = Math.min(1.0, rowHeight / (double) IDEAL_ROW_HEIGHT);
            // Quality is the worse of the two ratios, each capped at 1.0. With an 842-px usable
            // width and at least 266 px of body height, 38 entries give quality 1.0 for 2, 3 and 4
            // columns, since the cells are 220, 220 and 203 px wide and every row is 14 px high.
            double quality = Math.min(widthQuality, heightQuality);
            Candidate candidate = new Candidate(columns, rows, cellWidth, rowHeight, quality);
            // A better quality wins. Equal quality, within 0.0001, goes to fewer columns, so the
            // tie above resolves to 2 columns of 19 rows.
            if (best == null
                    || candidate.quality() > best.quality() + 0.0001
                    || (Math.abs(candidate.quality() - best.quality()) <= 0.0001
                    && candidate.columns() < best.columns())) {
                best = candidate;
            }
        }
        // When every candidate is rejected, the layout falls back to up to 4 columns with sizes
        // floored at 1 px and quality 0, so a layout is always returned.
        if (best == null) {
            int columns = Math.min(MAX_COLUMNS, population);
            int rows = Math.max(1, (population + columns - 1) / columns);
            best = new Candidate(columns, rows,
                    Math.max(1, (availableWidth - panelPadding * 2 - columnGap * (columns - 1)) / columns),
                    Math.max(1, Math.min(IDEAL_ROW_HEIGHT, bodyHeight / rows)), 0);
        }

        int maximumPanelHeight = viewportHeight - outerMargin * 2;
        // Largest row height that keeps the header, rows, footer gap, footer and shell extension
        // inside the viewport height minus margins. Taller rows are cut down to it.
        int maximumRowHeight = Math.max(
                1,
                (maximumPanelHeight - headerHeight - FOOTER_GAP - footerHeight - shellBottomExtension) / best.rows()
        );
        if (best.rowHeight() > maximumRowHeight) {
            best = new Candidate(
                    best.columns(),
                    best.rows(),
                    best.cellWidth(),
                    maximumRowHeight,
                    best.quality()
            );
        }
        // The panel is exactly as wide as its columns plus padding and gaps. It may be narrower
        // than the viewport, and panelX centres it.
        int panelWidth = panelPadding * 2
                + best.columns() * best.cellWidth()
                + columnGap * (best.columns() - 1);
        // The footer sits directly beneath the last row and the frame is sized to the page's grid.
        int panelHeight = headerHeight
                + best.rows() * best.rowHeight()
                + FOOTER_GAP
                + footerHeight
                + shellBottomExtension;
        // The panel is centred horizontally and placed at the top margin. The last argument stores
        // the player count the layout was computed for.
        TabLayout computed = new TabLayout(
                (viewportWidth - panelWidth) / 2,
                outerMargin,
                panelWidth,
                panelHeight,
                best.columns(),
                best.rows(),
                best.cellWidth(),
                best.rowHeight(),
                headerHeight,
                footerHeight,
                shellBottomExtension,
                panelPadding,
                columnGap,
                safePlayerCount
        );
        cachedLayoutKey = key;
        cachedLayout = computed;
        return computed;
    }

    /**
     * Centres the 5:1 laurel sprite in the header, sized from the medallion size.
     */
    static RenrenixLayout.Rect laurelBounds(TabLayout layout) {
        // Uses the same medallion size formula as drawStaticSurface. A 32-px medallion gives a
        // height of (32 + 4) × 14 / 22 = 22 and a width of 110.
        int medallionSize = class_3532.method_15340(layout.headerHeight() - 4, 16, 32);
        int height = Math.max(12, ((medallionSize + 4) * 14) / 22);
        int width = height * 5;
        return new RenrenixLayout.Rect(
                layout.panelX() + (layout.panelWidth() - width) / 2,
                layout.panelY() + (layout.headerHeight() - height) / 2,
                width,
                height
        );
    }

    /**
     * Splits the engraved frame texture into a 9-slice. The corner cells keep a fixed border while
     * the edges and centre stretch to the computed panel size.
     */
    static List<FrameSlice> frameSlices(TabLayout layout) {
        // Limits the corner size on tiny panels. A 20-px-high panel gets 10-px corners instead of
        // 12.
        int border = Math.min(ENGRAVED_FRAME_BORDER, Math.min(layout.panelWidth(), layout.panelHeight()) / 2);
        // Edges of the source cells: 0, 32, 224, 256. The middle cell is the 192-px centre of the
        // texture.
        int[] source = {
                0,
                ENGRAVED_FRAME_SOURCE_BORDER,
                ENGRAVED_FRAME_TEXTURE_SIZE - ENGRAVED_FRAME_SOURCE_BORDER,
                ENGRAVED_FRAME_TEXTURE_SIZE
        };
        // Destination edges for a 460-px panel would be 0, 12, 448 and 460, so the corners stay 12
        // px while the middle stretches to 436 px.
        int[] horizontal = {
                0,
                border,
                layout.panelWidth() - border,
                layout.panelWidth()
        };
        int[] vertical = {
                0,
                border,
                layout.panelHeight() - border,
                layout.panelHeight()
        };
        List<FrameSlice> slices = new ArrayList<>(9);
        // Row by row, then column by column, so the list runs top-left, top, top-right, and onward
        // down to bottom-right.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                slices.add(new FrameSlice(
                        new RenrenixLayout.Rect(
                                layout.panelX() + horizontal[column],
                                layout.panelY() + vertical[row],
                                horizontal[column + 1] - horizontal[column],
                                vertical[row + 1] - vertical[row]
                        ),
                        new RenrenixLayout.Rect(
                                source[column],
                                source[row],
                                source[column + 1] - source[column],
                                source[row + 1] - source[row]
                        )
                ));
            }
        }
        // Returns an unmodifiable list of the nine slices.
        return List.copyOf(slices);
    }

    private static void drawEngravedFrame(class_332 context, TabLayout layout) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Blending is turned off in the finally block, so it does not stay on when drawing a slice
        // throws.
        try {
            for (FrameSlice slice : frameSlices(layout)) {
                RenrenixLayout.Rect target = slice.destination();
                RenrenixLayout.Rect source = slice.source();
                // Each slice stretches its source cell of the 256×256 texture onto its destination
                // rectangle.
                context.method_25293(
                        ENGRAVED_FRAME,
                        target.x(),
                        target.y(),
                        target.width(),
                        target.height(),
                        source.x(),
                        source.y(),
                        source.width(),
                        source.height(),
                        ENGRAVED_FRAME_TEXTURE_SIZE,
                        ENGRAVED_FRAME_TEXTURE_SIZE
                );
            }
            // Called once, after all nine slices have been issued.
            context.method_51452();
        } finally {
            RenderSystem.disableBlend();
        }
    }

    private static void drawPanel(
            UiShapeBatch chrome,
            TabLayout layout
    ) {
        int x = layout.panelX();
        int y = layout.panelY();
        int width = layout.panelWidth();
        // The header gradient is inset 12 px on each side and starts just below the frame's top
        // edge. Its height is floored at 4 px.
        chrome.roundedLinearGradient(
                x + 12,
                y + 3.15F,
                width - 24,
                Math.max(4.0F, layout.headerHeight() - 2.15F),
                UiShapeBatch.CornerRadii.uniform(4F),
                HEADER_GRADIENT,
                1.0
        );
        // The body sits just inside the panel padding, with an inset of at least 2.25 px, and
        // starts half a pixel above the first row.
        float bodyInset = Math.max(2.25F, layout.panelPadding() - 0.75F);
        float bodyX = x + bodyInset;
        float bodyY = y + layout.headerHeight() - 0.5F;
        float bodyWidth = width - bodyInset * 2.0F;
        // Body height follows the grid's row count, not the number of filled cells, so a short
        // last column still gets a full-height body.
        float bodyHeight = layout.rowsPerColumn() * layout.rowHeight() + 1.5F;
        // Corner radius grows with the smaller body side, with bounds 4.5 and 9.
        float bodyRadius = class_3532.method_15363(Math.min(bodyWidth, bodyHeight) / 12.0F, 4.5F, 9.0F);
        UiShapeBatch.CornerRadii bodyRadii = UiShapeBatch.CornerRadii.uniform(bodyRadius);
        chrome.roundedLinearGradient(
                bodyX, bodyY, bodyWidth, bodyHeight,
                bodyRadii, BODY_GRADIENT, 1.0
        );
        // Two transparent-fill outlines, gold then violet inset by 1.25 px, give the body a double
        // border. The footer below repeats the same pattern.
        chrome.borderedRoundedRect(
                bodyX, bodyY, bodyWidth, bodyHeight,
                bodyRadii,
                0x00000000, 0.7F, FRAME_GOLD_INSET
        );
        chrome.borderedRoundedRect(
                bodyX + 1.25F, bodyY + 1.25F,
                bodyWidth - 2.5F, bodyHeight - 2.5F,
                UiShapeBatch.CornerRadii.uniform(Math.max(2.0F, bodyRadius - 1.25F)),
                0x00000000, 0.55F, FRAME_VIOLET_INSET
        );
        // The footer box starts at layout.footerY(), so it always sits FOOTER_GAP below the last
        // row.
        float footerY = layout.footerY() + 0.5F;
        float footerHeight = layout.footerHeight() - 1.0F;
        float footerRadius = class_3532.method_15363(footerHeight / 2.5F, 3.0F, 6.0F);
        UiShapeBatch.CornerRadii footerRadii = UiShapeBatch.CornerRadii.uniform(footerRadius);
        chrome.borderedRoundedRect(
                bodyX, footerY, bodyWidth, footerHeight,
                footerRadii,
                0xc90a0e21, 0.7F, FRAME_GOLD_INSET
        );
        chrome.borderedRoundedRect(
                bodyX + 1.25F, footerY + 1.25F,
                bodyWidth - 2.5F, footerHeight - 2.5F,
                UiShapeBatch.CornerRadii.uniform(Math.max(1.5F, footerRadius - 1.25F)),
                0x00000000, 0.55F, FRAME_VIOLET_INSET
        );

        // A thin violet rail along the header's bottom edge, with a shorter gold accent centred on
        // it.
        float headerRailY = y + layout.headerHeight() - 1.65F;
        chrome.roundedRect(
                x + 7, headerRailY, width - 14, 0.65F,
                0.325F, FRAME_VIOLET_INSET
        );
        // The accent is a third of the panel width, kept between 42 and 116 px.
        int accentWidth = Math.min(116, Math.max(42, width / 3));
        chrome.roundedRect(
                x + (width - accentWidth) / 2.0F, headerRailY, accentWidth, 0.8F,
                0.4F, GOLD
        );
    }

    private static void drawPlayerCard(
            UiShapeBatch cards,
            RegistryEntry player,
            int x,
            int y,
            TabLayout tab,
            int row
    ) {
        int width = tab.cellWidth();
        int rowHeight = tab.rowHeight();
        // Rows 7 px or taller leave 1 px at the top. In every case cardHeight is one pixel less
        // than the row, but never under 3: a 14-px row gives 13, and a 3-px row still gives 3.
        int cardInsetY = rowHeight >= 7 ? 1 : 0;
        int cardHeight = Math.max(3, rowHeight - Math.max(1, cardInsetY));
        boolean spectator = player.spectator();
        // Radius is a third of the card height, with bounds 2.5 and 5.5.
        float radius = class_3532.method_15363(cardHeight / 3.0F, 2.5F, 5.5F);
        // Even and odd rows use different fills, giving alternating stripes. Spectators get their
        // own pair of fills.
        int cardFill = spectator
                ? ((row % 2 == 0) ? 0xc512101b : 0xbd0d0b15)
                : ((row % 2 == 0) ? 0xd8171631 : 0xd8111028);
        int cardBorder = spectator ? 0x2f8a7c91 : 0x48d9b45e;
        cards.borderedRoundedRect(
                x + 1.25F,
                y + cardInsetY + 0.15F,
                width - 2.5F,
                cardHeight - 0.3F,
                UiShapeBatch.CornerRadii.uniform(radius),
                cardFill,
                0.55F,
                cardBorder
        );

        int portraitSize = portraitSize(rowHeight);
        // Uses the same portrait test as renderPlayerContent, so the strip behind the name lines
        // up with where the name is actually drawn.
        boolean hasPortrait = ClientProfilePictures.texturePreview(player.pictureId()) != null;
        TabRowLayout rowLayout = rowLayout(x, width, hasPortrait, rowHeight, portraitSize);
        RenrenixLayout.Rect background = rowBackgroundBounds(rowLayout, x, y + cardInsetY, width, cardHeight);
        // Skipped when the strip collapses to zero width, which happens when the name start
        // reaches the connection column.
        if (background.width() > 0) {
            cards.roundedRect(
                    background.x(),
                    background.y(),
                    background.width(),
                    background.height(),
                    Math.max(1.5F, radius - 1.0F),
                    spectator ? 0x182c2935 : 0x30654b8a
            );
        }
    }

    private static void renderPlayerContent(
            class_332 context,
            class_327 renderer,
            RegistryEntry player,
            int x,
            int y,
            TabLayout tab
    ) {
        String pictureId = player.pictureId();
        // A null preview means no portrait is drawn and the name starts at the portrait position.
        class_2960 picture = ClientProfilePictures.texturePreview(pictureId);

        int width = tab.cellWidth();
        int rowHeight = tab.rowHeight();
        // Recomputes the same card geometry as drawPlayerCard, so text and card agree.
        int cardInsetY = rowHeight >= 7 ? 1 : 0;
        int cardHeight = Math.max(3, rowHeight - Math.max(1, cardInsetY));
        int portraitSize = portraitSize(rowHeight);
        TabRowLayout rowLayout = rowLayout(x, width, picture != null, rowHeight, portraitSize);
        boolean spectator = player.spectator();

        if (picture != null) {
            // Centres the portrait in the row, at least 1 px down. A 14-px row with an 8-px
            // portrait starts 3 px below the row top.
            int portraitY = y + Math.max(1, (rowHeight - portraitSize) / 2);
            ProfilePictureArtwork.Placement portrait = ProfilePictureArtwork.centered(
                    pictureId,
                    rowLayout.portraitX(),
                    portraitY,
                    portraitSize,
                    portraitSize,
                    portraitSize
            );
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Spectator portraits are drawn at 48% alpha. The shader colour is reset to opaque
            // afterwards so later draws are unaffected.
            float portraitAlpha = spectator ? 0.48F : 1.0F;
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, portraitAlpha);
            context.method_25293(
                    picture,
                    portrait.x(),
                    portrait.y(),
                    portrait.width(),
                    portrait.height(),
                    portrait.sourceX(),
                    portrait.sourceY(),
                    portrait.sourceWidth(),
                    portrait.sourceHeight(),
                    32,
                    32
            );
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        class_2561 name = player.displayName();
        // Spectators always get grey. Other names use the colour from their style when one is set,
        // with the top byte forced to 0xff; otherwise they use TEXT.
        int nameColor = spectator
                ? 0xff918a9b
                : name.method_10866().method_10973() == null
                ? TEXT
                : 0xff000000 | name.method_10866().method_10973().method_27716();
        // The text box is the card minus 1 px at the top and bottom.
        int textTop = y + cardInsetY + 1;
        int textHeight = Math.max(1, cardHeight - 2);
        drawCompleteStyledText(
                context,
                renderer,
                name,
                rowLayout.nameX(),
                textTop,
                rowLayout.nameWidth(),
                textHeight,
                nameColor,
                true
        );
    }

    private static void renderConnectionIndicators(
            class_332 context,
            class_327 renderer,
            List<RegistryEntry> ordered,
            TabLayout layout
    ) {
        // The bars for all rows go into one reusable batch, which is flushed once before any label
        // is drawn.
        UiShapeBatch pingBars = pingBarBatch(context);
        int portraitSize = portraitSize(layout.rowHeight());
        // The geometry is computed once with x = 0, so connectionX acts as an offset added to each
        // cell's x. The portrait flag does not affect the connection column.
        TabRowLayout geometry = rowLayout(0, layout.cellWidth(), false, layout.rowHeight(), portraitSize);
        for (int index = 0; index < ordered.size(); index++) {
            int column = index / layout.rowsPerColumn();
            int row = index % layout.rowsPerColumn();
            int x = layout.panelX() + layout.panelPadding()
                    + column * (layout.cellWidth() + layout.columnGap());
            int y = layout.panelY() + layout.headerHeight()
                    + row * layout.rowHeight();
            int cardInsetY = layout.rowHeight() >= 7 ? 1 : 0;
            int cardHeight = Math.max(3, layout.rowHeight() - Math.max(1, cardInsetY));
            int contentHeight = Math.max(1, cardHeight - 2);
            // Glyph height comes from the font height and is never taller than the content. A
            // positive remainder is split evenly above and below it.
            int glyphHeight = connectionGlyphHeight(contentHeight, renderer.field_2000);
            int glyphY = y + cardInsetY + 1
                    + Math.max(0, (contentHeight - glyphHeight) / 2);
            drawConnectionIndicator(
                    pingBars,
                    x + geometry.connectionX(),
                    glyphY,
                    geometry.connectionWidth(),
                    glyphHeight,
                    ordered.get(index).latency(),
                    geometry.showsLatencyBars()
            );
        }
        pingBars.flush();

        // Labels are drawn as text after the bars are flushed, in a second pass over the same cell
        // positions.
        for (int index = 0; index < ordered.size(); index++) {
            int column = index / layout.rowsPerColumn();
            int row = index % layout.rowsPerColumn();
            int x = layout.panelX() + layout.panelPadding()
                    + column * (layout.cellWidth() + layout.columnGap());
            int y = layout.panelY() + layout.headerHeight()
                    + row * layout.rowHeight();
            int cardInsetY = layout.rowHeight() >= 7 ? 1 : 0;
            int cardHeight = Math.max(3, layout.rowHeight() - Math.max(1, cardInsetY));
            drawConnectionLabel(
                    context,
                    renderer,
                    x + geometry.connectionX(),
                    y + cardInsetY + 1,
                    geometry.connectionWidth(),
                    Math.max(1, cardHeight - 2),
                    ordered.get(index).latency(),
                    geometry.showsLatencyBars()
            );
        }
    }

    private static UiShapeBatch pingBarBatch(class_332 context) {
        // The first call creates the batch. Later calls point it at the current context with
        // reset.
        if (cachedPingBarBatch == null) cachedPingBarBatch = new UiShapeBatch(context);
        else cachedPingBarBatch.reset(context);
        return cachedPingBarBatch;
    }

    /**
     * Returns the cached uniform-font renderer for one source renderer, rebuilding it only when
     * the source changes.
     */
    static class_327 uniformRenderer(class_327 source) {
        Objects.requireNonNull(source, "source");
        // A different source object, or a missing cached renderer, triggers a rebuild.
        if (cachedUniformSource != source || cachedUniformRenderer == null) {
            cachedUniformSource = source;
            cachedUniformRenderer = new InventoryTextRenderer(SignUniformFont.wrap(source));
        }
        return cachedUniformRenderer;
    }

    /**
     * Defines the horizontal geometry used by every row. When an avatar cannot be shown, the name
     * expands to the portrait position instead of leaving an invisible square.
     */
    static TabRowLayout rowLayout(int x, int width, boolean hasPortrait, int rowHeight, int portraitSize) {
        // Works on a width of at least 18. Padding and the portrait-to-name gap step up at 60 and
        // 100 px: a 200-px cell gets 6 px of padding and an 8-px gap.
        int safeWidth = Math.max(18, width);
        int sidePadding = safeWidth < 60 ? 2 : safeWidth < 100 ? 3 : 6;
        // Portrait size is bounded by 2 and by rowHeight − 2, so it fits in the row with a pixel
        // to spare on each side.
        int safePortrait = class_3532.method_15340(portraitSize, 2, Math.max(2, rowHeight - 2));
        int portraitX = x + sidePadding;
        int portraitNameGap = safeWidth < 60 ? 3 : safeWidth < 100 ? 6 : 8;
        // With an 8-px portrait in a 200-px cell, the name starts 6 + 8 + 8 = 22 px in. Without a
        // portrait it starts 6 px in.
        int nameX = hasPortrait
                ? portraitX + safePortrait + portraitNameGap
                : x + sidePadding;
        int connectionWidth = class_3532.method_15340(safeWidth / 4, 30, 48);
        // The connection column is right-aligned inside the side padding, and its width does not
        // depend on the portrait.
        int connectionX = x + safeWidth - connectionWidth - sidePadding;
        // The name ends half a padding before the connection column. Its width is at least 1, so
        // nameFit never divides by zero.
        int nameWidth = Math.max(1, connectionX - nameX - Math.max(1, sidePadding / 2));
        return new TabRowLayout(
                portraitX,
                nameX,
                nameWidth,
                connectionX,
                connectionWidth,
                true,
                true
        );
    }

    /**
     * Bounds of the translucent strip behind the name, running from just before the name to just
     * before the connection column, inside the supplied card bounds.
     */
    static RenrenixLayout.Rect rowBackgroundBounds(
            TabRowLayout layout,
            int rowX,
            int rowY,
            int rowWidth,
            int rowHeight
    ) {
        // The strip starts 3 px before the name but never before rowX + 3, and it ends 2 px before
        // the connection column or the card's right edge, whichever is further left.
        int left = Math.max(rowX + 3, layout.nameX() - 3);
        int right = Math.min(rowX + Math.max(1, rowWidth) - 2, layout.connectionX() - 2);
        return new RenrenixLayout.Rect(
                left,
                rowY + 1,
                Math.max(0, right - left),
                Math.max(1, rowHeight - 2)
        );
    }

    /**
     * Rows 22 px and taller get 16 px. Rows from 14 to 21 px get rowHeight − 6, at least 8 (a
     * 20-px row gives 14). Shorter rows get rowHeight − 4, at least 2 (a 10-px row gives 6).
     */
    private static int portraitSize(int rowHeight) {
        if (rowHeight >= 22) return 16;
        if (rowHeight >= 14) return Math.max(8, rowHeight - 6);
        return Math.max(2, rowHeight - 4);
    }

    /**
     * Draws the styled player name clipped to its box, scaling it down to fit and ellipsizing it
     * when even the minimum scale would be too wide.
     */
    private static void drawCompleteStyledText(
            class_332 context,
            class_327 renderer,
            class_2561 value,
            int x,
            int y,
            int width,
            int height,
            int color,
            boolean shadow
    ) {
        // A null name is drawn as the value method_43473 returns.
        class_2561 text = value == null ? class_2561.method_43473() : value;
        int safeWidth = Math.max(1, width);
        NameFit fit = nameFit(safeWidth, renderer.method_27525(text));
        class_2561 visibleText = text;
        // When the name is ellipsized, the prefix is cut to the width left after the ellipsis and
        // rebuilt as a literal carrying the original text's top-level style.
        if (fit.ellipsized()) {
            String ellipsis = "…";
            int prefixWidth = Math.max(1, fit.sourceWidthLimit() - renderer.method_1727(ellipsis));
            String prefix = renderer.method_27523(text.getString(), prefixWidth);
            visibleText = class_2561.method_43470(prefix + ellipsis).method_10862(text.method_10866());
        }
        float widthScale = safeWidth / (float) Math.max(1, renderer.method_27525(visibleText));
        float heightScale = Math.max(1, height) / (float) Math.max(1, renderer.field_2000);
        // The final scale is the smallest of 1, the fit scale, the width ratio and the height
        // ratio, so text never grows and never overflows either direction.
        float scale = Math.min(1.0F, Math.min(fit.scale(), Math.min(widthScale, heightScale)));
        // Centres the scaled glyph height vertically. The offset never goes negative when the text
        // is taller than the box.
        float textY = y + Math.max(0.0F, (height - renderer.field_2000 * scale) / 2.0F);
        // The clip region opened here is closed in the outer finally block, and the matrix push is
        // popped in the inner one, so both are undone even when drawing throws.
        context.method_44379(x, y, x + safeWidth, y + Math.max(1, height));
        try {
            context.method_51448().method_22903();
            try {
                context.method_51448().method_46416(x, textY, 0.0F);
                context.method_51448().method_22905(scale, scale, 1.0F);
                if (shadow) {
                    context.method_27535(renderer, visibleText, 0, 0, color);
                } else {
                    context.method_51439(renderer, visibleText, 0, 0, color, false);
                }
            } finally {
                context.method_51448().method_22909();
            }
        } finally {
            context.method_44380();
        }
    }

    /**
     * Names may be scaled down to no less than 78%. A longer name is then limited to the source
     * width that fits at that minimum scale and ellipsized by the caller.
     */
    static NameFit nameFit(int availableWidth, int renderedWidth) {
        int safeWidth = Math.max(1, availableWidth);
        int safeRenderedWidth = Math.max(1, renderedWidth);
        // Scale is capped at 1. For 100 px available and a 120-px name it is 0.833, at least 0.78,
        // so the whole name is shown slightly smaller.
        float fullScale = Math.min(1.0F, safeWidth / (float) safeRenderedWidth);
        if (fullScale >= MIN_NAME_SCALE) {
            return new NameFit(fullScale, safeRenderedWidth, false);
        }
        // For a 150-px name in 100 px the scale would be 0.667. The name is instead held at 0.78
        // and limited to floor(100 / 0.78) = 128 source pixels, and the caller ellipsizes it.
        int sourceWidthLimit = Math.max(1, (int) Math.floor(safeWidth / MIN_NAME_SCALE));
        return new NameFit(MIN_NAME_SCALE, sourceWidthLimit, true);
    }

    private static void drawConnectionIndicator(
            UiShapeBatch shapes,
            int x,
            int y,
            int width,
            int height,
            int latency,
            boolean showBars
    ) {
        if (!showBars) return;
        // Bar count and colour use different thresholds. 160 ms shows 3 bars but takes the colour
        // for the 150–249 band.
        int activeBars = activeConnectionBars(latency);
        int color = connectionColor(latency);
        int barsWidth = signalGlyphWidth(width);
        int barsX = x + width - barsWidth;
        int baseline = y + Math.max(2, height - 1);
        // An 11-px glyph uses 2-px pills with 1-px gaps (4 × 2 + 3 = 11). A 7-px glyph uses 1-px
        // pills with 1-px gaps (4 + 3 = 7).
        int pillWidth = barsWidth >= 11 ? 2 : 1;
        int gap = Math.max(1, (barsWidth - pillWidth * 4) / 3);
        for (int bar = 0; bar < 4; bar++) {
            // Pill heights rise in fifths of the available height. With height 9 the base is 8,
            // giving 3, 5, 6 and 8 px. Each pill is at least 2 px high.
            int pillHeight = Math.max(
                    2,
                    Math.round((bar + 2) * Math.max(3, height - 1) / 5.0F)
            );
            int barX = barsX + bar * (pillWidth + gap);
            // Every pill stands on the same baseline. Pills past activeBars get the dim fill, so a
            // negative latency shows four dim pills.
            shapes.roundedRect(
                    barX,
                    baseline - pillHeight,
                    pillWidth,
                    pillHeight,
                    Math.max(0.75F, pillWidth / 2.0F),
                    bar < activeBars
                            ? color
                            : 0x663b3146
            );
        }
    }

    private static void drawConnectionLabel(
            class_332 context,
            class_327 renderer,
            int x,
            int y,
            int width,
            int height,
            int latency,
            boolean showBars
    ) {
        int barsWidth = showBars ? signalGlyphWidth(width) : 0;
        // The label gets what remains of the connection width after the glyph and a 2-px gap. A
        // 48-px column with an 11-px glyph leaves 35 px.
        int labelWidth = Math.max(0, width - barsWidth - (showBars ? 2 : 0));
        // Columns too narrow for a readable label are left with bars only.
        if (labelWidth < 10) return;
        // x + labelWidth is passed as the right edge, so the text ends just before the gap in
        // front of the bars.
        RenrenixTextRenderer.drawRightInBox(
                context,
                renderer,
                connectionLabel(latency),
                x + labelWidth,
                y,
                labelWidth,
                height,
                connectionColor(latency),
                true,
                RenrenixTextRenderer.Size.CAPTION
        );
    }

    private static int activeConnectionBars(int latency) {
        // A negative latency means unknown and lights no bars.
        if (latency < 0) return 0;
        if (latency < 80) return 4;
        if (latency < 180) return 3;
        if (latency < 350) return 2;
        return 1;
    }

    /** Width of the four-pill signal glyph for a connection column of the given width. */
    static int signalGlyphWidth(int connectionWidth) {
        // A third of the column, kept between 7 and 11. A 30-px column gives 10, a 48-px column
        // gives 11, and an 18-px column gives 7.
        return Math.min(11, Math.max(7, Math.max(1, connectionWidth) / 3));
    }

    /** Clamps the font height to 6-10 px, never taller than the available height. */
    static int connectionGlyphHeight(int availableHeight, int fontHeight) {
        // The result is never taller than the available height, which is treated as at least 1.
        int safeHeight = Math.max(1, availableHeight);
        return Math.min(
                safeHeight,
                class_3532.method_15340(fontHeight, 6, 10)
        );
    }

    private static int connectionColor(int latency) {
        // Negative latency gets its own grey. The remaining bands, split at 80, 150, 250 and 450
        // ms, each map to one fixed colour.
        if (latency < 0) return 0xff77717e;
        if (latency < 80) return 0xff72c995;
        if (latency < 150) return 0xffa3c77d;
        if (latency < 250) return 0xffe9c86b;
        if (latency < 450) return 0xffe58a4a;
        return 0xffe05a5a;
    }

    static String connectionLabel(int latency) {
        // Unknown latency, meaning any negative value, is shown as "? ms" rather than a negative
        // number.
        return latency < 0 ? "? ms" : latency + " ms";
    }

    private static CssLinearGradient.Spec gradient(String css) {
        // Used only by the static gradient constants. The exception names the CSS that failed.
        return CssLinearGradient.parse(css).orElseThrow(
                () -> new IllegalStateException("Invalid built-in TAB gradient: " + css)
        );
    }

    /**
     * Layout result for one viewport size and entry count. Cells fill column by column, with
     * rowsPerColumn rows each, and capacity holds the count the layout was computed for.
     */
    record TabLayout(
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int columns,
            int rowsPerColumn,
            int cellWidth,
            int rowHeight,
            int headerHeight,
            int footerHeight,
            int shellBottomExtension,
            int panelPadding,
            int columnGap,
            int capacity
    ) {
        int rowsBottom() { return panelY + headerHeight + rowsPerColumn * rowHeight; }
        /**
         * The footer always starts FOOTER_GAP below the last grid row, whether or not the last
         * column is full.
         */
        int footerY() { return rowsBottom() + FOOTER_GAP; }
        int footerBottom() { return footerY() + footerHeight; }
        int panelBottom() { return panelY + panelHeight; }
    }

    /**
     * Horizontal positions for one row. The name ends before connectionX, which is where the bars
     * and latency label are drawn.
     */
    record TabRowLayout(
            int portraitX,
            int nameX,
            int nameWidth,
            int connectionX,
            int connectionWidth,
            boolean showsLatencyLabel,
            boolean showsLatencyBars
    ) {
    }

    /**
     * One cell of the 9-slice frame: where it is drawn on screen and which region of the texture
     * it samples.
     */
    record FrameSlice(
            RenrenixLayout.Rect destination,
            RenrenixLayout.Rect source
    ) {
    }

    /**
     * The scale to draw a name at, the source width it may use, and whether the caller must add an
     * ellipsis.
     */
    record NameFit(float scale, int sourceWidthLimit, boolean ellipsized) {
    }

    /**
     * One page of entries plus its position in the carousel. totalPlayers is the count across all
     * pages.
     */
    record PageView(
            List<RegistryEntry> entries,
            int pageIndex,
            int pageCount,
            int totalPlayers
    ) {
        /**
         * Copies the entries and rejects an index outside [0, pageCount) or a total smaller than
         * this page's size, throwing IllegalArgumentException.
         */
        PageView {
            entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
            if (pageIndex < 0 || pageCount < 1 || pageIndex >= pageCount) {
                throw new IllegalArgumentException("invalid TAB page");
            }
            if (totalPlayers < entries.size()) {
                throw new IllegalArgumentException("invalid TAB population");
            }
        }
    }

    /**
     * The parts of an entry that appear on the cached surface. Latency and profile are left out,
     * so changes to them keep the surface key equal.
     */
    record StaticRegistryEntry(
            UUID uuid,
            String sortName,
            class_2561 displayName,
            String pictureId,
            boolean spectator
    ) {
        /**
         * A null sortName or pictureId becomes "". uuid and displayName must not be null.
         */
        StaticRegistryEntry {
            Objects.requireNonNull(uuid, "uuid");
            sortName = Objects.requireNonNullElse(sortName, "");
            Objects.requireNonNull(displayName, "displayName");
            pictureId = Objects.requireNonNullElse(pictureId, "");
        }

        static StaticRegistryEntry from(RegistryEntry entry) {
            RegistryEntry safe = Objects.requireNonNull(entry, "entry");
            return new StaticRegistryEntry(
                    safe.uuid(),
                    safe.sortName(),
                    safe.displayName(),
                    safe.pictureId(),
                    safe.spectator()
            );
        }

        /**
         * A null entry never matches. Latency and profile are ignored, matching the fields this
         * record keeps.
         */
        boolean matches(RegistryEntry entry) {
            return entry != null
                    && uuid.equals(entry.uuid())
                    && sortName.equals(entry.sortName())
                    && displayName.equals(entry.displayName())
                    && pictureId.equals(entry.pictureId())
                    && spectator == entry.spectator();
        }
    }

    /**
     * One player as drawn here. Record equality covers every component, which
     * prepareDevelopmentEntries relies on to detect changed input.
     */
    record RegistryEntry(
            UUID uuid,
            String sortName,
            class_2561 displayName,
            ClientTabProfiles.Profile profile,
            String pictureId,
            int latency,
            boolean spectator
    ) {
        /**
         * Normalises the same nullable fields as StaticRegistryEntry, and additionally requires a
         * non-null profile.
         */
        RegistryEntry {
            Objects.requireNonNull(uuid, "uuid");
            sortName = Objects.requireNonNullElse(sortName, "");
            Objects.requireNonNull(displayName, "displayName");
            Objects.requireNonNull(profile, "profile");
            pictureId = Objects.requireNonNullElse(pictureId, "");
        }
    }

    /**
     * One column-count option scored in layout. It is replaced, not mutated, when its row height
     * is cut down.
     */
    private record Candidate(int columns, int rows, int cellWidth, int rowHeight, double quality) {
    }

    /**
     * Cache key for layout, built from the already floored viewport size and count.
     */
    private record LayoutKey(int width, int height, int playerCount) {
    }

    /**
     * Surface cache key. Equality covers the renderer, the static entry list, the footer and the
     * paging numbers, so any change to what the cached surface shows yields a different key.
     */
    private record TabSurfaceKey(
            class_327 renderer,
            List<StaticRegistryEntry> entries,
            String footer,
            int pageIndex,
            int pageCount,
            int totalPlayers
    ) {
        private TabSurfaceKey {
            Objects.requireNonNull(renderer, "renderer");
            Objects.requireNonNull(entries, "entries");
            Objects.requireNonNull(footer, "footer");
        }
    }
}
