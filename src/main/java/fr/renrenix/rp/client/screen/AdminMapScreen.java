/*
 * Hosts an authored HTML staff page whose custom map component hands drawing and pointer input to
 * an AdminMapSurface, which holds the view, selected dimension, markers and drag state. Server
 * data enters through the accept and invalidate methods, which update that surface and then
 * rewrite the page bindings through refreshBindings. A refresh goes through a MapTransport (live
 * client state, or one injected for the gallery), and a UiRequestGate decides whether a new
 * request may start. The pending state is cleared when an overview arrives, and is reported as
 * unknown when the gate expires on a tick. Keys move the map only while the map view is shown and
 * its surface element has focus; otherwise they go to the screen support and then to the base
 * screen.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.adminmap.AdminMapProtocol;
import fr.renrenix.rp.client.AdminMapClientState;
import fr.renrenix.rp.client.staff.StaffModuleNavigation;
import fr.renrenix.rp.client.staff.StaffScreenNavigation;
import fr.renrenix.rp.client.staff.StaffScreenOrigin;
import fr.renrenix.rp.client.staff.StaffSensitiveScreen;
import fr.renrenix.rp.client.staff.StaffWorkspaceNavigation;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.component.UiComponent;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;
import fr.renrenix.rp.client.ui.engine.component.UiComponentRegistry;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;
import fr.renrenix.rp.staff.StaffCapability;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Staff screen showing the administrative map. */
public final class AdminMapScreen extends WebRuntimeHtmlScreen implements StaffSensitiveScreen {
    /**
     * Parsed once and shared by every instance; it is passed to the base screen in the
     * constructor.
     */
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/staff/admin_map.html");
    /**
     * The tag name the HTML document must use for the map; configureComponents binds it to a
     * MapComponent instance.
     */
    private static final String MAP_COMPONENT = "renrenix-admin-map";

    /**
     * Stored as null when the caller was itself an AdminMapScreen, so StaffScreenNavigation.back
     * receives null instead of an earlier map screen.
     */
    private final class_437 parent;
    /**
     * Owns the view, zoom, selected dimension, player markers and dragging flag; this screen reads
     * and writes those fields directly.
     */
    private final AdminMapSurface nativeMap;
    /**
     * Forwards every call to the static AdminMapClientState, so all screens built by the public
     * constructors share one client cache.
     */
    private static final MapTransport LIVE = new MapTransport() {
        @Override public boolean refresh() { return AdminMapClientState.requestRefresh(); }
        @Override public boolean players(boolean enabled) { return AdminMapClientState.requestPlayerMarkers(enabled); }
        @Override public AdminMapProtocol.Tile tile(String dimension, long revision, int x, int z) {
            return AdminMapClientState.tile(dimension, revision, x, z);
        }
        @Override public void requestTile(String dimension, int x, int z) { AdminMapClientState.requestTile(dimension, x, z); }
        @Override public int cachedTileCount(String dimension) { return AdminMapClientState.cachedTileCount(dimension); }
    };
    /**
     * Every public constructor uses LIVE; only the development gallery factory supplies a
     * different implementation.
     */
    private final MapTransport transport;
    /**
     * Tracks the refresh request: begin starts it, snapshot is called when an overview arrives or
     * sending fails, uncertain follows a thrown send, and expire is polled each tick.
     */
    private final UiRequestGate request = new UiRequestGate();
    /**
     * Null until the document is first ready, so every use checks for null; it is closed before
     * being replaced and when the screen is removed.
     */
    private RenrenixScreenSupport support;
    private final StaffWorkspaceNavigation staffNavigation =
            new StaffWorkspaceNavigation(StaffModuleNavigation.Destination.MAP);
    /**
     * Only "map" or "details"; changeWorkspace ignores any other data-view value.
     */
    private String workspaceView = "map";
    /**
     * Kept with noticeError so onDocumentReady can show the same message again after the document
     * is rebuilt.
     */
    private String notice = "";
    private boolean noticeError;
    /**
     * The pending flag and its timestamp are set when a refresh is sent and reset when an overview
     * arrives.
     */
    private final StaffScreenOrigin origin; private boolean refreshPending; private long refreshPendingSinceNanos;

    /**
     * Derives the origin from the parent screen, with STANDALONE when none can be resolved.
     */
    public AdminMapScreen(AdminMapProtocol.Overview overview, class_437 parent) {
        this(overview, parent, StaffScreenNavigation.resolveOrigin(parent, StaffScreenOrigin.STANDALONE));
    }

    public AdminMapScreen(AdminMapProtocol.Overview overview, class_437 parent, StaffScreenOrigin origin) {
        this(overview, parent, origin, LIVE);
    }

    /**
     * A null origin becomes STANDALONE, while a null transport throws NullPointerException at
     * once.
     */
    private AdminMapScreen(AdminMapProtocol.Overview overview, class_437 parent, StaffScreenOrigin origin, MapTransport transport) {
        super(class_2561.method_43470("Carte administrative"), DOCUMENT);
        this.parent = isMapSurface(parent) ? null : parent;
        this.origin = origin == null ? StaffScreenOrigin.STANDALONE : origin;
        this.transport = Objects.requireNonNull(transport);
        this.nativeMap = new AdminMapSurface(overview, transport);
    }

    /** Development-only factory used by the UI gallery. */
    public static AdminMapScreen createDevelopmentGalleryScreen(
            AdminMapProtocol.Overview overview,
            MapTransport transport) {
        // Both conditions are required: a development environment and the system property
        // renrenix.ui.gallery.capture set to true.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("Map gallery is development-only");
        }
        // A gallery screen has no parent, so back navigation relies only on the STANDALONE origin.
        return new AdminMapScreen(overview, null, StaffScreenOrigin.STANDALONE, transport);
    }

    @Override protected boolean preferAuthoredRuntime() { return true; }

    @Override protected ScriptLimits scriptLimits() {
        // Script callbacks on this screen run with the frame-aligned budget.
        return frameAlignedCallbackLimits();
    }
    @Override public StaffScreenOrigin staffScreenOrigin() { return origin; }
    @Override public StaffCapability requiredStaffCapability() { return StaffCapability.ADMIN_MAP; }
    /**
     * These are the first values only: counts start at "0" and players reads hidden, and
     * refreshBindings overwrites them with computed values.
     */
    @Override protected void configureBindings(BindingContext bindings) {
        bindings.define("adminMap.dimension", dimensionLabel(nativeMap.selectedDimension));
        bindings.define("adminMap.regions", "0"); bindings.define("adminMap.chunks", "0"); bindings.define("adminMap.tiles", "0");
        bindings.define("adminMap.zoom", nativeMap.zoomLabel());
        bindings.define("adminMap.centerX", coordinate(nativeMap.view.centerX()));
        bindings.define("adminMap.centerZ", coordinate(nativeMap.view.centerZ()));
        bindings.define("adminMap.players", "JOUEURS : MASQUÉS");
        bindings.define("adminMap.notice", notice);
    }
    @Override protected void configureComponents(UiComponentRegistry components) { components.register(MAP_COMPONENT, new MapComponent()); }

    /**
     * Because && binds tighter than ||, this is true for the map surface element; a null element
     * or any other id falls through to the base rule.
     */
    @Override protected boolean usesDomActionWidget(UiElement element) {
        return element != null && element.id().equals("admin-map-surface") || super.usesDomActionWidget(element);
    }
    @Override protected boolean handleDomKeyboardActivation(UiElement element) {
        return element != null && element.id().equals("admin-map-surface") || super.handleDomKeyboardActivation(element);
    }
    @Override protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Carte administrative indisponible"));
    }

    /**
     * Can run more than once for the same screen, so the old support is closed first; it must
     * exist before staffNavigation.mount, which takes it as an argument.
     */
    @Override protected void onDocumentReady(UiDocument document) {
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document, this::revealFocusControl, this::blurDomElement,
                () -> activeDomElement().orElse(null));
        staffNavigation.mount(document, support, this::revealFocusControl, authoredWidth(), authoredHeight());
        StaffModuleNavigation.applyAvailability(document);
        refreshBindings(); refreshWorkspace(); showNotice(notice, noticeError);
        // The refresh button follows the gate, so a request still in flight stays blocked after
        // the document reloads.
        setDisabled("admin-map-refresh", request.blocked());
    }

    /** Toggles the staff navigation panel. */
    @UIAction("staff.workspace.toggle") private void toggleStaffNavigation() {
        staffNavigation.toggle();
    }

    /** Switches between the map and details views; "tools" toggles the staff navigation. */
    @UIAction("adminMap.view") private void changeWorkspace(UiActionContext context) {
        // The requested view comes from the clicked element's data-view attribute.
        String view = context.source().attribute("data-view");
        if ("tools".equals(view)) { staffNavigation.toggle(); return; }
        if (!List.of("map", "details").contains(view)) return;
        // Clearing dragging stops a drag that started in the map view from continuing after the
        // view is hidden.
        workspaceView = view; nativeMap.dragging = false; refreshWorkspace();
    }

    /**
     * For each view, hides its "admin-map-<view>-view" panel unless active and marks its
     * "admin-map-view-<view>" tab as selected; the map controls are shown only in the map view.
     */
    private void refreshWorkspace() {
        for (String view : List.of("map", "details")) {
            element("admin-map-" + view + "-view").ifPresent(e -> PilotUiState.setHidden(e, !workspaceView.equals(view)));
            element("admin-map-view-" + view).ifPresent(e -> PilotUiState.setSelected(e, workspaceView.equals(view)));
        }
        element("admin-map-controls").ifPresent(e -> PilotUiState.setHidden(e, !workspaceView.equals("map")));
        invalidateStyles();
    }

    @UIAction("staff.nav.hub") private void staffNavHub() { StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.HUB); }
    /**
     * Unlike the other destinations, tickets also receives this screen's origin.
     */
    @UIAction("staff.nav.tickets") private void staffNavTickets() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.TICKETS, origin);
    }
    @UIAction("staff.nav.audit") private void staffNavAudit() { StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.AUDIT); }
    @UIAction("staff.nav.jobs") private void staffNavJobs() { StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.JOBS); }
    @UIAction("staff.nav.map") private void staffNavMap() { StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.MAP); }
    @UIAction("staff.nav.justice") private void staffNavJustice() {
        StaffModuleNavigation.open(field_22787, StaffModuleNavigation.Destination.JUSTICE);
    }

    /**
     * An incoming overview ends any refresh in flight: the gate is snapshotted, the pending flag
     * and timestamp are cleared, and the button is enabled again.
     */
    public void acceptOverview(AdminMapProtocol.Overview incoming) {
        nativeMap.acceptOverview(incoming); request.snapshot();
        refreshPending=false; refreshPendingSinceNanos=0L; setClass("admin-map-shell","is-pending",false);
        setDisabled("admin-map-refresh",false); showNotice("Carte actualisée par le serveur.", false); refreshBindings();
    }
    public void acceptTile(AdminMapProtocol.Tile tile) { nativeMap.acceptTile(tile); refreshBindings(); }
    /**
     * Bindings are not refreshed here because no bound value depends on the marker list.
     */
    public void acceptPlayerMarkers(AdminMapProtocol.PlayerMarkers incoming) { nativeMap.acceptPlayerMarkers(incoming); }
    public void invalidateTerrain() { nativeMap.invalidateTerrain(); refreshBindings(); }
    public static boolean isMapSurface(class_437 screen) { return screen instanceof AdminMapScreen; }

    /**
     * Both buttons zoom about the centre of the last HTML viewport, with steps of -2.0 and +2.0
     * passed to AdminMapLayout.zoomAt.
     */
    @UIAction("adminMap.zoom.out") private void zoomOut() { zoomAtCenter(-2.0); }
    @UIAction("adminMap.zoom.in") private void zoomIn() { zoomAtCenter(2.0); }
    @UIAction("adminMap.fit") private void fitAll() { nativeMap.view = nativeMap.fittedView(); refreshBindings(); }
    @UIAction("adminMap.player") private void centerOnPlayer() { nativeMap.centerOnPlayer(); refreshBindings(); }
    /**
     * The toggle is committed only when the transport accepts the request; turning it off also
     * empties the marker list so old positions are not drawn.
     */
    @UIAction("adminMap.players") private void togglePlayers() {
        boolean next = !nativeMap.playerMarkersEnabled;
        if (!transport.players(next)) { showNotice("Le canal des positions n’est pas disponible.", true); return; }
        nativeMap.playerMarkersEnabled = next;
        if (!next) nativeMap.playerMarkers = new AdminMapProtocol.PlayerMarkers(List.of());
        refreshBindings();
    }
    /**
     * A request starts only if the gate is not blocked and accepts begin with the current time.
     */
    @UIAction("adminMap.refresh") private void requestRefresh() {
        if (request.blocked()) return;
        if (!request.begin(System.nanoTime())) return;
        // A thrown send leaves the outcome unknown: the gate is marked uncertain and the button
        // stays disabled, and the user is asked to reopen the map.
        boolean sent; try { sent = transport.refresh(); } catch (RuntimeException failure) {
            request.uncertain(); showNotice("Résultat inconnu. Rouvrez la carte pour consulter son état.", true); setDisabled("admin-map-refresh",true); return;
        }
        // When the transport reports the request was not sent, the gate is snapshotted as on
        // arrival and the button is left unchanged.
        if (!sent) { request.snapshot(); showNotice("Actualisation impossible sur cette connexion.", true); return; }
        refreshPending=true; refreshPendingSinceNanos=System.nanoTime(); setClass("admin-map-shell","is-pending",true);
        setDisabled("admin-map-refresh",true); showNotice("Actualisation demandée au serveur…", false);
    }

    @UIAction("adminMap.back") private void back() { method_25419(); }
    /** Abandons UI navigation and returns to the underlying game. */
    @UIAction("adminMap.close") private void closeToGame() { if (field_22787 != null) field_22787.method_1507(null); }
    /**
     * Escape or back first closes the staff navigation panel if it is open; only otherwise does it
     * leave, using origin and parent.
     */
    @Override public void method_25419() {
        if (staffNavigation.closeIfOpen()) return;
        StaffScreenNavigation.back(field_22787, origin, parent);
    }
    /**
     * On each tick the gate is asked whether the pending request has timed out; if so, the result
     * is reported as unknown.
     */
    @Override public void method_25393() { super.method_25393(); if (request.expire(System.nanoTime())) showNotice("Carte non reçue : résultat inconnu. Rouvrez cet outil pour vérifier la connexion.", true); }

    /**
     * Codes are GLFW keys: 256 is Escape, which closes the navigation panel before anything else.
     */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && staffNavigation.closeIfOpen()) return true;
        // Map shortcuts apply only in the map view with the surface element focused; otherwise the
        // key goes to support and then to the base screen.
        boolean mapFocused = workspaceView.equals("map") && activeDomElement().map(e -> e.id().equals("admin-map-surface")).orElse(false);
        if (!mapFocused) return support != null && support.keyPressed(keyCode, scanCode, modifiers) || super.method_25404(keyCode, scanCode, modifiers);
        // Home centres on the player and F fits all regions; = or keypad + zooms in, and - or
        // keypad - zooms out.
        if (keyCode == 268) { centerOnPlayer(); return true; } if (keyCode == 70) { fitAll(); return true; }
        if (keyCode == 61 || keyCode == 334) { zoomIn(); return true; } if (keyCode == 45 || keyCode == 333) { zoomOut(); return true; }
        // Arrow keys pan by 48 units; for example Left yields dx = 48 and Right dx = -48, Up dz =
        // 48 and Down dz = -48. Any other key falls through.
        double dx = keyCode == 263 ? 48.0 : keyCode == 262 ? -48.0 : 0.0;
        double dz = keyCode == 265 ? 48.0 : keyCode == 264 ? -48.0 : 0.0;
        if (dx == 0.0 && dz == 0.0) return support != null && support.keyPressed(keyCode, scanCode, modifiers) || super.method_25404(keyCode, scanCode, modifiers);
        nativeMap.view = AdminMapLayout.pan(nativeMap.view, dx, dz); refreshBindings(); return true;
    }

    /**
     * Support is closed and the surface's HTML resources are released before the base screen is
     * removed.
     */
    @Override public void method_25432() { if (support != null) support.close(); nativeMap.releaseHtmlSurface(); super.method_25432(); }
    /**
     * Does nothing while the surface has no HTML viewport recorded.
     */
    private void zoomAtCenter(double amount) { AdminMapLayout.Rect viewport = nativeMap.htmlViewport; if (viewport == null) return;
        nativeMap.view = AdminMapLayout.zoomAt(nativeMap.view, viewport, viewport.centerX(), viewport.centerY(), amount); refreshBindings(); }
    /**
     * Sums chunkCount over the selected dimension's regions; a missing dimension counts as no
     * regions. Two regions of 100 and 24 chunks give regions "2" and chunks "124", and the
     * empty-state element is hidden.
     */
    private void refreshBindings() { AdminMapProtocol.DimensionOverview dimension=nativeMap.currentDimension();List<AdminMapProtocol.RegionSummary> regions=dimension==null?List.of():dimension.regions(); long chunks=regions.stream().mapToLong(AdminMapProtocol.RegionSummary::chunkCount).sum();
        element("admin-map-empty").ifPresent(e -> PilotUiState.setHidden(e,!regions.isEmpty())); bindings().set("adminMap.dimension", dimensionLabel(nativeMap.selectedDimension)); bindings().set("adminMap.regions", Integer.toString(regions.size()));
        bindings().set("adminMap.chunks", Long.toString(chunks)); bindings().set("adminMap.tiles", Integer.toString(transport.cachedTileCount(nativeMap.selectedDimension))); bindings().set("adminMap.zoom", nativeMap.zoomLabel());
        bindings().set("adminMap.centerX", coordinate(nativeMap.view.centerX())); bindings().set("adminMap.centerZ", coordinate(nativeMap.view.centerZ())); bindings().set("adminMap.players", nativeMap.playerMarkersEnabled?"JOUEURS : AFFICHÉS":"JOUEURS : MASQUÉS");
        // The zoom buttons are disabled at the limits: zoom-out at or below 9.5367431640625e-07,
        // zoom-in at or above 32.0.
        setDisabled("admin-map-zoom-out",nativeMap.view.zoom()<=9.5367431640625e-07); setDisabled("admin-map-zoom-in",nativeMap.view.zoom()>=32.0); setClass("admin-map-players","is-active",nativeMap.playerMarkersEnabled);
    }
    /**
     * A null message becomes empty, and a blank notice hides the notice element; the error class
     * follows the flag.
     */
    private void showNotice(String message, boolean error) { notice=message==null?"":message;noticeError=error;bindings().set("adminMap.notice",notice);element("admin-map-notice").ifPresent(e->PilotUiState.setHidden(e,notice.isBlank()));setClass("admin-map-notice","astra-notice--error",error); }
    /**
     * Styles are invalidated only when the disabled attribute actually changes.
     */
    private void setDisabled(String id,boolean disabled){element(id).ifPresent(control->{if(control.disabled()==disabled)return;if(disabled)control.setAttribute("disabled","disabled");else control.removeAttribute("disabled");invalidateStyles();});}

    /**
     * Delegates to AdminMapSurface so callers can read materials through this class.
     */
    static int materialAt(int[] materials, int side, int x, int z, int fallback) { return AdminMapSurface.materialAt(materials, side, x, z, fallback); }
    private static String dimensionLabel(String dimension) { return AdminMapSurface.dimensionLabel(dimension); }
    private static String coordinate(double value) { return AdminMapSurface.coordinate(value); }

    /** Injectable boundary between the authored HTML view and live staff transport. */
    public interface MapTransport { boolean refresh(); boolean players(boolean enabled);
        AdminMapProtocol.Tile tile(String dimension, long revision, int chunkX, int chunkZ);
        void requestTile(String dimension, int chunkX, int chunkZ); int cachedTileCount(String dimension); }

    /**
     * Bridges DOM pointer events on the map element to the surface's html* handlers.
     */
    private final class MapComponent implements UiComponent {
        @Override public void render(UiComponentContext context) { nativeMap.renderHtmlSurface(context); }

        @Override public boolean mouseClicked(UiElement element, double mouseX, double mouseY, int button) {
            boolean handled = nativeMap.htmlMouseClicked(mouseX, mouseY, button);
            // Keep focus on the map surface after a handled click.
            if (handled) revealFocusControl(element.id());
            return handled;
        }

        /**
         * Bindings are refreshed only for handled drags, because a drag moves the centre shown in
         * the coordinate labels.
         */
        @Override public boolean mouseDragged(UiElement element, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            boolean handled = nativeMap.htmlMouseDragged(mouseX, mouseY, button);
            if (handled) refreshBindings();
            return handled;
        }

        @Override public boolean mouseReleased(UiElement element, double mouseX, double mouseY, int button) {
            return nativeMap.htmlMouseReleased(button);
        }

        /**
         * Clears the drag so a cancelled pointer cannot keep panning.
         */
        @Override public void cancelPointer(UiElement element) { nativeMap.dragging = false; }

        /**
         * A handled scroll changes the zoom, so the zoom label and button states are rewritten.
         */
        @Override public boolean mouseScrolled(UiElement element, double verticalAmount) {
            boolean handled = nativeMap.htmlMouseScrolled(verticalAmount);
            if (handled) refreshBindings();
            return handled;
        }

        @Override public void renderTooltip(UiComponentContext context) { nativeMap.renderHtmlTooltip(context); }
    }

    /**
     * Focus and scroll offsets are captured and any drag is cancelled before the base screen
     * rebuilds. The navigation panel may remap the focus id for the new size, then the workspace
     * view, offsets and focus are restored.
     */
    @Override public void method_25410(class_310 client, int width, int height) { String focus = support==null?"":support.focusedId(); var offsets=support==null?Map.<String,Double>of():support.captureScrollOffsets(); nativeMap.dragging=false;
        super.method_25410(client,width,height); focus=staffNavigation.resize(authoredWidth(),authoredHeight(),focus); refreshWorkspace();
        if(support!=null) {support.restoreScrollOffsets(offsets);support.restoreFocus(focus);} }
    /**
     * Support tooltips are drawn after the base screen's, so they appear on top.
     */
    @Override protected void renderTooltips(class_332 context, int mouseX, int mouseY, float tickDelta) { super.renderTooltips(context,mouseX,mouseY,tickDelta); if(support!=null) support.renderTooltips(context,mouseX,mouseY); }
}
