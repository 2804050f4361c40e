/*
 * Runs an HTML-document screen where the player edits a skin appearance draft and sees a live 3D
 * preview of it. Methods marked @UIAction change the category, style, color, detail toggles, page
 * or preview pose. Each draft edit goes through changed(), which clears the notice, pushes a
 * snapshot to SkinRpCreatorFlow (or only to the local preview in gallery mode) and then calls
 * refreshPresentation to rewrite every binding and element state. refreshPresentation does nothing
 * until onDocumentReady sets documentReady, and each tick re-renders when the flow's awaiting or
 * locked state differs from the last render. PreviewComponent reads the yaw, pitch and zoom fields
 * that the actions change. Gallery mode can only be built through the development factory, ignores
 * flow locks and never submits.
 */
package fr.renrenix.rp.client.screen;

import com.mojang.authlib.GameProfile;

import fr.renrenix.rp.client.skinrp.SkinRpClientSkins;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.component.UiComponent;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;
import fr.renrenix.rp.client.ui.engine.component.UiComponentRegistry;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpCatalog;
import fr.renrenix.rp.skin.SkinRpPaletteCatalog;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class SkinRpCreatorHtmlScreen extends HtmlScreen {
    private static final UiResourcePath DOCUMENT =
            UiResourcePath.parse("ui/screens/skin_rp/skin_rp_creator.html");
    /**
     * Read with Boolean.getBoolean, so this is a JVM system property that must be set to "true"
     * for the gallery factory to succeed.
     */
    private static final String GALLERY_CAPTURE_PROPERTY = "renrenix.ui.gallery.capture";
    private static final String PREVIEW_COMPONENT = "renrenix-skin-preview";
    /**
     * Slots shown per detail page; the document must offer bindings skin.detail0 to skin.detail11
     * and elements skin-detail-0 to skin-detail-11 for every slot.
     */
    static final int DETAIL_PAGE_SIZE = 12;
    private final SkinRpCreatorDraft draft;
    private final boolean blocking;
    private final boolean developmentGallery;
    /**
     * Decides which editor section, palette and draft slot the style, color and detail actions
     * work on; it starts at GENDER.
     */
    private SkinRpCreatorDraft.Category category = SkinRpCreatorDraft.Category.GENDER;
    /**
     * Zero-based page index; page n shows DETAIL_IDS entries from n*12 onward.
     */
    private int detailPage;
    /**
     * Empty means no notice; otherwise it is the suffix of a translation key shown in the status
     * line with the warning class. Most edits reset it to empty.
     */
    private String noticeKey = "";
    private boolean documentReady;
    /**
     * Flow state captured by the last refreshPresentation; the tick handler compares these with
     * the current state to decide whether to re-render.
     */
    private boolean renderedAwaiting;
    private boolean renderedLocked;
    private boolean previewView;
    private RenrenixScreenSupport support;
    /**
     * Preview pose and zoom; a zoom of 62 gives a factor of exactly 1.0 in PreviewComponent's
     * scale (previewZoom / 62).
     */
    private float previewYaw = 24.0F;
    private float previewPitch = -4.0F;
    private int previewZoom = 62;
    private boolean previewDragging;
    /**
     * Cached preview entity, rebuilt when its world no longer matches the client's, and dropped in
     * method_25432.
     */
    private net.minecraft.class_745 previewPlayer;

    /**
     * The public route always builds a non-gallery screen.
     */
    public SkinRpCreatorHtmlScreen(SkinRpAppearance initial, boolean blocking) {
        this(initial, blocking, false);
    }

    private SkinRpCreatorHtmlScreen(
            SkinRpAppearance initial,
            boolean blocking,
            boolean developmentGallery
    ) {
        super(class_2561.method_43471("screen.renrenix_rp.skin_rp.title"), DOCUMENT);
        this.draft = new SkinRpCreatorDraft(initial);
        this.blocking = blocking;
        this.developmentGallery = developmentGallery;
        // The initial snapshot becomes the local preview right away, before any document has
        // loaded.
        SkinRpClientSkins.setLocalPreview(draft.snapshot());
    }

    public static SkinRpCreatorHtmlScreen createDevelopmentGalleryScreen(
            SkinRpAppearance initial
    ) {
        // Both the development environment and the system property are required; if either is
        // missing the factory throws instead of building the screen.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean(GALLERY_CAPTURE_PROPERTY)) {
            throw new IllegalStateException("Skin RP gallery is development-only");
        }
        return new SkinRpCreatorHtmlScreen(
                Objects.requireNonNull(initial, "initial"),
                false,
                true
        );
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        // Placeholder values only; once the document is ready refreshPresentation overwrites each
        // of these. The 8 in "0/8" matches the fixed denominator used in refreshPresentation and
        // statusLabel.
        bindings.define("skin.category", "GENRE");
        bindings.define("skin.style", "");
        bindings.define("skin.color", "");
        bindings.define(
                "skin.mode",
                blocking ? "PREMIÈRE CONNEXION" : "MODIFICATION LIBRE"
        );
        bindings.define("skin.status", "");
        bindings.define("skin.confirm", tr("confirm"));
        bindings.define("skin.detailCount", "0/8");
        bindings.define("skin.detailPage", "1/" + detailPageCount());
        bindings.define("skin.view", "Aperçu");
        // One binding per slot, so refreshDetails can set every slot on every page.
        for (int slot = 0; slot < DETAIL_PAGE_SIZE; slot++) {
            bindings.define("skin.detail" + slot, "");
        }
    }

    @Override
    protected void configureComponents(UiComponentRegistry components) {
        components.register(PREVIEW_COMPONENT, new PreviewComponent());
    }

    @Override
    protected boolean preferAuthoredRuntime() {
        return true;
    }

    @Override
    protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(
                class_2561.method_43470("Atelier d'apparence indisponible"),
                PilotRecoveryScreen.ExitPolicy.QUIT_GAME
        );
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        // The hook can run again with a new document, so any earlier support object is closed
        // before it is replaced.
        if (support != null) {
            support.close();
        }
        support = new RenrenixScreenSupport(
                this,
                document,
                this::revealFocusControl,
                this::blurDomElement,
                () -> activeDomElement().orElse(null)
        );
        // Must be set before refreshPresentation, which returns immediately while documentReady is
        // false; palette labels are prepared first so the swatches have their names and colors
        // before states are applied.
        documentReady = true;
        preparePaletteLabels();
        refreshPresentation();
        revealFocusControl("skin-style-next");
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // && binds tighter than ||, so support gets the key first; super's method_25404 runs only
        // if support is null or returns false.
        return support != null && support.keyPressed(key, scan, modifiers)
                || super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25410(
            net.minecraft.class_310 client,
            int width,
            int height
    ) {
        // Focus and scroll offsets are captured before the super call and re-applied after it and
        // after responsive visibility is recomputed; with no support, empty values are used and
        // nothing is restored.
        String focus = support == null ? "" : support.focusedId();
        Map<String, Double> offsets = support == null
                ? Map.of()
                : support.captureScrollOffsets();
        super.method_25410(client, width, height);
        refreshResponsiveVisibility();
        if (support != null) {
            support.restoreScrollOffsets(offsets);
            support.restoreFocus(focus);
        }
    }

    @Override
    protected void renderTooltips(
            net.minecraft.class_332 context,
            int x,
            int y,
            float delta
    ) {
        if (support != null) support.renderTooltips(context, x, y);
    }

    @UIAction("skin.view")
    private void togglePreview() {
        // Not gated by editingLocked; previewView only changes layout in compact widths, where it
        // swaps the preview and editor panes.
        previewView = !previewView;
        refreshPresentation();
    }

    @UIAction("skin.category.previous")
    private void previousCategory() {
        moveCategory(-1);
    }

    @UIAction("skin.category.next")
    private void nextCategory() {
        moveCategory(1);
    }

    private void moveCategory(int delta) {
        if (editingLocked()) return;
        SkinRpCreatorDraft.Category[] categories =
                SkinRpCreatorDraft.Category.values();
        // No wrap-around: from the first category with -1 (index -1) or the last with +1, the
        // method returns without change. Unlike selectCategory, it neither bounds detailPage nor
        // moves focus.
        int index = category.ordinal() + delta;
        if (index < 0 || index >= categories.length) return;
        category = categories[index];
        noticeKey = "";
        refreshPresentation();
    }

    @UIAction("skin.preview.left")
    private void rotateLeft() {
        rotate(-30.0F);
    }

    @UIAction("skin.preview.right")
    private void rotateRight() {
        rotate(30.0F);
    }

    @UIAction("skin.preview.zoomin")
    private void zoomIn() {
        zoom(4);
    }

    @UIAction("skin.preview.zoomout")
    private void zoomOut() {
        zoom(-4);
    }

    /**
     * Changes only previewYaw by ±30 through method_15393; no refresh is needed because
     * PreviewComponent reads the field on each render.
     */
    private void rotate(float amount) {
        if (!editingLocked())
            previewYaw = net.minecraft.class_3532.method_15393(
                    previewYaw + amount
            );
    }

    /**
     * Steps of 4 passed with 42 and 82 to method_15340, e.g. 62 + 4 = 66; the scroll handler uses
     * the same step and bounds.
     */
    private void zoom(int amount) {
        if (!editingLocked())
            previewZoom = net.minecraft.class_3532.method_15340(
                    previewZoom + amount,
                    42,
                    82
            );
    }

    @UIAction("skin.category")
    private void selectCategory(UiActionContext context) {
        if (editingLocked()) return;
        // The target category comes from the clicked element's data-category; a missing or unknown
        // value makes the action do nothing.
        SkinRpCreatorDraft.Category selected =
                categoryFrom(context.source());
        if (selected == null) return;
        category = selected;
        noticeKey = "";
        // detailPage is passed with 0 and detailPageCount() - 1 to method_15340 so it stays inside
        // the page range.
        detailPage = net.minecraft.class_3532.method_15340(
                detailPage,
                0,
                detailPageCount() - 1
        );
        refreshPresentation();
        // Focus moves to the chosen category's button, whose id is built from the same suffix that
        // refreshPresentation uses.
        focusControl("skin-category-" + selected.translationSuffix());
    }

    @UIAction("skin.style.previous")
    private void previousStyle() {
        changeStyle(-1);
    }

    @UIAction("skin.style.next")
    private void nextStyle() {
        changeStyle(1);
    }

    @UIAction("skin.color")
    private void selectColor(UiActionContext context) {
        // Colors do not apply to DETAILS. The source must carry a data-category equal to the
        // current category and a data-index below draft.colorCount(category), so a swatch from
        // another palette, or index 3 when only 2 colors exist, is ignored; a missing or
        // non-numeric index becomes -1 and is ignored too.
        if (editingLocked()
                || category == SkinRpCreatorDraft.Category.DETAILS) {
            return;
        }
        SkinRpCreatorDraft.Category sourceCategory =
                categoryFrom(context.source());
        int index = intAttribute(context.source(), "data-index");
        if (sourceCategory == category
                && index >= 0
                && index < draft.colorCount(category)) {
            draft.setColor(category, index);
            changed();
        }
    }

    @UIAction("skin.details.previous")
    private void previousDetailPage() {
        if (editingLocked() || detailPage <= 0) return;
        detailPage--;
        noticeKey = "";
        refreshPresentation();
    }

    @UIAction("skin.details.next")
    private void nextDetailPage() {
        if (editingLocked()
                || detailPage + 1 >= detailPageCount()) return;
        detailPage++;
        noticeKey = "";
        refreshPresentation();
    }

    @UIAction("skin.detail")
    private void toggleDetail(UiActionContext context) {
        if (editingLocked()
                || category != SkinRpCreatorDraft.Category.DETAILS) {
            return;
        }
        int slot = intAttribute(context.source(), "data-slot");
        // Page-relative slot to catalog index, e.g. page 1, slot 4 gives 12 + 4 = 16; slots
        // outside 0 to 11 or past the catalog end are ignored.
        int index = detailPage * DETAIL_PAGE_SIZE + slot;
        if (slot < 0
                || slot >= DETAIL_PAGE_SIZE
                || index >= SkinRpCatalog.DETAIL_IDS.size()) {
            return;
        }
        // When toggleDetail returns false, the details_limit notice is shown and changed() is
        // skipped, so no snapshot is pushed.
        if (!draft.toggleDetail(SkinRpCatalog.DETAIL_IDS.get(index))) {
            noticeKey = "details_limit";
            refreshPresentation();
            return;
        }
        changed();
    }

    @UIAction("skin.confirm")
    private void confirm() {
        // The gallery never submits, and clicks while a confirmation is pending are ignored; a
        // false result from submit shows the network_error notice, and success clears any notice.
        if (developmentGallery || awaitingConfirmation()) return;
        if (!SkinRpCreatorFlow.submit(draft.snapshot())) {
            noticeKey = "network_error";
        } else {
            noticeKey = "";
        }
        refreshPresentation();
    }

    @UIAction("skin.cancel")
    private void cancel() {
        // In the gallery, cancel calls field_22787.method_1507(null) when field_22787 is set.
        // Otherwise blocking sessions and pending confirmations cannot be cancelled.
        if (developmentGallery) {
            if (field_22787 != null) field_22787.method_1507(null);
            return;
        }
        if (blocking || awaitingConfirmation()) return;
        SkinRpCreatorFlow.cancelEditableSession(field_22787);
    }

    @Override
    public void method_25393() {
        // Re-renders only when the flow's awaiting or locked state has changed since the last
        // render, not on every tick.
        super.method_25393();
        if (!documentReady) return;
        boolean awaiting = awaitingConfirmation();
        boolean locked = editingLocked();
        if (awaiting != renderedAwaiting || locked != renderedLocked) {
            refreshPresentation();
        }
    }

    public boolean method_25422() {
        // True in the gallery, or when the session is neither blocking nor awaiting confirmation;
        // these are the same cases in which method_25419 and cancel act.
        return developmentGallery || (!blocking && !awaitingConfirmation());
    }

    @Override
    public void method_25419() {
        // Mirrors cancel(): gallery screens call method_1507(null) on field_22787, and blocking or
        // pending sessions stay open.
        if (developmentGallery) {
            if (field_22787 != null) field_22787.method_1507(null);
            return;
        }
        if (blocking || awaitingConfirmation()) return;
        SkinRpCreatorFlow.cancelEditableSession(field_22787);
    }

    @Override
    public void method_25432() {
        // Resets drag state, drops the cached preview entity and clears documentReady so later
        // notices and refreshes skip the DOM. The local preview is cleared only in the gallery or
        // when the flow is not blocking.
        if (support != null) support.close();
        previewDragging = false;
        previewPlayer = null;
        documentReady = false;
        if (developmentGallery
                || !SkinRpCreatorFlow.isBlocking()) {
            SkinRpClientSkins.clearLocalPreview();
        }
        super.method_25432();
    }

    void showServerNotice(String suffix) {
        // null becomes empty; the key is stored even before the document is ready, so the first
        // refresh shows it.
        noticeKey = suffix == null ? "" : suffix;
        if (documentReady) refreshPresentation();
    }

    /**
     * Package-level helpers let other code test or notify the current screen without casting it.
     */
    static boolean isCreatorSurface(class_437 screen) {
        return screen instanceof SkinRpCreatorHtmlScreen;
    }

    static void showNoticeOn(class_437 screen, String suffix) {
        if (screen instanceof SkinRpCreatorHtmlScreen html) {
            html.showServerNotice(suffix);
        }
    }

    private void changeStyle(int delta) {
        if (editingLocked()
                || category == SkinRpCreatorDraft.Category.DETAILS) {
            return;
        }
        draft.cycleStyle(category, delta);
        changed();
    }

    private void changed() {
        noticeKey = "";
        // In the gallery only the local preview changes; otherwise the snapshot goes to
        // SkinRpCreatorFlow.updateDraft.
        if (developmentGallery) {
            SkinRpClientSkins.setLocalPreview(draft.snapshot());
        } else {
            SkinRpCreatorFlow.updateDraft(draft.snapshot());
        }
        refreshPresentation();
    }

    private void refreshPresentation() {
        if (!documentReady) return;
        // The flow state is captured first because the bindings, statusLabel, refreshPalettes and
        // refreshDetails read these fields rather than querying the flow again, so one render
        // reflects one consistent state.
        renderedAwaiting = awaitingConfirmation();
        renderedLocked = editingLocked();
        bindings().set(
                "skin.category",
                class_2561.method_43471(category.translationKey()).getString()
        );
        bindings().set("skin.style", selectorLabel());
        bindings().set("skin.color", selectedColorLabel());
        bindings().set("skin.status", statusLabel());
        // Label priority: the gallery label, then the saving label while awaiting, then the normal
        // confirm label.
        bindings().set(
                "skin.confirm",
                developmentGallery
                        ? "Aperçu local"
                        : renderedAwaiting
                        ? tr("saving_short")
                        : tr("confirm")
        );
        bindings().set("skin.view", previewView ? "Modifier" : "Aperçu");
        setClass("skin-editor-shell", "is-preview-view", previewView);
        refreshResponsiveVisibility();
        hidden(
                "skin-detail-pagination",
                category != SkinRpCreatorDraft.Category.DETAILS
        );
        setDisabled(
                "skin-category-previous",
                renderedLocked || category.ordinal() == 0
        );
        setDisabled(
                "skin-category-next",
                renderedLocked
                        || category.ordinal()
                        == SkinRpCreatorDraft.Category.values().length - 1
        );
        bindings().set(
                "skin.detailCount",
                draft.details().size() + "/8"
        );
        bindings().set(
                "skin.detailPage",
                (detailPage + 1) + "/" + detailPageCount()
        );
        hidden(
                "skin-standard-editor",
                category == SkinRpCreatorDraft.Category.DETAILS
        );
        hidden(
                "skin-details-editor",
                category != SkinRpCreatorDraft.Category.DETAILS
        );
        // The warning class follows any non-blank notice and the pending class follows
        // renderedAwaiting independently, so both can be set at once.
        setClass(
                "skin-status",
                "astra-notice--warning",
                !noticeKey.isBlank()
        );
        setClass("skin-status", "astra-notice--pending", renderedAwaiting);
        setClass("skin-editor-shell", "is-locked", renderedLocked);
        setClass("skin-mode", "is-blocking", blocking);
        hidden("skin-cancel", blocking);
        // Every category button is marked selected only for the current category and disabled
        // while editing is locked.
        for (SkinRpCreatorDraft.Category value
                : SkinRpCreatorDraft.Category.values()) {
            String suffix = value.translationSuffix();
            selected("skin-category-" + suffix, value == category);
            setDisabled("skin-category-" + suffix, renderedLocked);
        }
        setDisabled("skin-style-previous", renderedLocked);
        setDisabled("skin-style-next", renderedLocked);
        setDisabled(
                "skin-confirm",
                developmentGallery || renderedAwaiting
        );
        setDisabled("skin-cancel", renderedAwaiting || blocking);
        refreshPalettes();
        refreshDetails();
    }

    private void refreshPalettes() {
        // The whole palette card is hidden when the current category reports no colors.
        hidden(
                "skin-palette-card",
                draft.colorCount(category) <= 0
        );
        // Only these five categories have palette sections; other categories toggle none.
        SkinRpCreatorDraft.Category[] colorCategories = {
                SkinRpCreatorDraft.Category.SKIN,
                SkinRpCreatorDraft.Category.EYES,
                SkinRpCreatorDraft.Category.EYEBROWS,
                SkinRpCreatorDraft.Category.HAIR,
                SkinRpCreatorDraft.Category.BEARD
        };
        for (SkinRpCreatorDraft.Category value : colorCategories) {
            String suffix = value.translationSuffix();
            int count = draft.colorCount(value);
            boolean visible = category == value && count > 0;
            hidden("skin-palette-" + suffix, !visible);
            List<Integer> palette = paletteFor(value);
            // Ids are generated for the full palette size, while indices at or above the draft's
            // colorCount are disabled, e.g. a 10-entry palette with count 6 disables swatches 6 to
            // 9.
            for (int index = 0; index < palette.size(); index++) {
                String id = "skin-" + suffix + "-color-" + index;
                selected(
                        id,
                        visible && draft.colorValue(value) == index
                );
                setDisabled(
                        id,
                        renderedLocked
                                || !visible
                                || index >= count
                );
            }
        }
    }

    private void refreshDetails() {
        // Slots past the end of DETAIL_IDS get an empty label and are hidden and disabled, e.g.
        // with 20 ids page 1 maps slots 0 to 7 to ids 12 to 19 and hides slots 8 to 11.
        int start = detailPage * DETAIL_PAGE_SIZE;
        for (int slot = 0; slot < DETAIL_PAGE_SIZE; slot++) {
            int index = start + slot;
            String id = "skin-detail-" + slot;
            boolean present = index < SkinRpCatalog.DETAIL_IDS.size();
            String detail = present
                    ? SkinRpCatalog.DETAIL_IDS.get(index)
                    : "";
            bindings().set(
                    "skin.detail" + slot,
                    present
                            ? class_2561.method_43471(
                            "screen.renrenix_rp.skin_rp.detail." + detail
                    ).getString()
                            : ""
            );
            hidden(id, !present);
            selected(
                    id,
                    present && draft.details().contains(detail)
            );
            setDisabled(id, renderedLocked || !present);
        }
        // The page buttons use the same bounds as previousDetailPage and nextDetailPage.
        setDisabled(
                "skin-details-previous",
                renderedLocked || detailPage <= 0
        );
        setDisabled(
                "skin-details-next",
                renderedLocked
                        || detailPage + 1 >= detailPageCount()
        );
    }

    private String statusLabel() {
        // Priority order: saving while awaiting, then any notice, then the gallery text, then the
        // detail count out of 8 on DETAILS, then the blocking or edit hint.
        if (renderedAwaiting) {
            return tr("saving");
        }
        if (!noticeKey.isBlank()) return tr(noticeKey);
        if (developmentGallery) {
            return "Atelier de développement : aperçu local, sans enregistrement. "
                    + "L'éditeur reste désactivé pour les joueurs.";
        }
        if (category == SkinRpCreatorDraft.Category.DETAILS) {
            return class_2561.method_43469(
                    "screen.renrenix_rp.skin_rp.details_count",
                    draft.details().size(),
                    8
            ).getString();
        }
        return blocking ? tr("blocking_hint") : tr("edit_hint");
    }

    private String selectorLabel() {
        // GENDER uses the gender.<styleId> key with no blank check; other categories use
        // style.<suffix>.<styleId> and yield "" when no style is set.
        if (category == SkinRpCreatorDraft.Category.GENDER) {
            return class_2561.method_43471(
                    "screen.renrenix_rp.skin_rp.gender."
                            + draft.styleId(category)
            ).getString();
        }
        String styleId = draft.styleId(category);
        if (styleId.isBlank()) {
            return "";
        }
        return class_2561.method_43471(
                "screen.renrenix_rp.skin_rp.style."
                        + category.translationSuffix()
                        + "." + styleId
        ).getString();
    }

    private String selectedColorLabel() {
        // Yields "" when no color is chosen; otherwise the translated color name is inserted into
        // tone_named for SKIN or color_named for the other categories.
        String colorId = draft.colorId(category);
        if (colorId.isBlank()) {
            return "";
        }
        String colorName = class_2561.method_43471(
                "screen.renrenix_rp.skin_rp.color_name." + colorId
        ).getString();
        return class_2561.method_43469(
                category == SkinRpCreatorDraft.Category.SKIN
                        ? "screen.renrenix_rp.skin_rp.tone_named"
                        : "screen.renrenix_rp.skin_rp.color_named",
                colorName
        ).getString();
    }

    static List<Integer> paletteFor(SkinRpCreatorDraft.Category category) {
        return switch (category) {
            case SKIN -> SkinRpPaletteCatalog.SKIN;
            case EYES -> SkinRpPaletteCatalog.EYES;
            case EYEBROWS -> SkinRpPaletteCatalog.EYEBROWS;
            // HAIR and BEARD share one palette; every other category gets an empty list, so no
            // swatches are processed for it.
            case HAIR, BEARD -> SkinRpPaletteCatalog.HAIR_AND_BEARD;
            default -> List.of();
        };
    }

    private int detailPageCount() {
        // Rounded-up division with a floor of 1, e.g. 25 ids give (25 + 11) / 12 = 3 pages, and 0
        // ids give 0, raised to 1.
        return Math.max(
                1,
                (SkinRpCatalog.DETAIL_IDS.size()
                        + DETAIL_PAGE_SIZE
                        - 1) / DETAIL_PAGE_SIZE
        );
    }

    private void hidden(String id, boolean hidden) {
        // Sets both the PilotUiState hidden flag and the "hidden" class; ids missing from the
        // document are ignored.
        element(id).ifPresent(e -> PilotUiState.setHidden(e, hidden));
        setClass(id, "hidden", hidden);
    }

    private void refreshResponsiveVisibility() {
        // At 760 or less the view toggle and compact navigation show and the category list hides,
        // and previewView picks which single pane is visible; wider layouts show both panes.
        boolean compact = authoredWidth() <= 760;
        hidden("skin-view", !compact);
        hidden("skin-compact-navigation", !compact);
        hidden("skin-categories", compact);
        hidden("skin-preview-pane", compact && !previewView);
        hidden("skin-editor-pane", compact && previewView);
    }

    private void selected(String id, boolean selected) {
        element(id).ifPresent(e -> PilotUiState.setSelected(e, selected));
    }

    private void preparePaletteLabels() {
        for (SkinRpCreatorDraft.Category value
                : SkinRpCreatorDraft.Category.values()) {
            // Name lists are read at the same index as the palette, so each must be at least as
            // long as its palette or names.get throws; HAIR and BEARD share colors but take
            // separate name lists.
            List<Integer> colors = paletteFor(value);
            List<String> names = switch (value) {
                case SKIN -> SkinRpCatalog.SKIN_TONE_IDS;
                case EYES -> SkinRpCatalog.EYE_COLOR_IDS;
                case EYEBROWS -> SkinRpCatalog.EYEBROW_COLOR_IDS;
                case HAIR -> SkinRpCatalog.HAIR_COLOR_IDS;
                case BEARD -> SkinRpCatalog.BEARD_COLOR_IDS;
                default -> List.of();
            };
            for (int index = 0; index < colors.size(); index++) {
                UiElement swatch = element(
                        "skin-" + value.translationSuffix()
                                + "-color-" + index
                ).orElse(null);
                // Swatches absent from the document are skipped.
                if (swatch == null) {
                    continue;
                }
                String name = tr("color_name." + names.get(index));
                swatch.setAttribute("aria-label", name);
                swatch.setAttribute("title", name);
                for (UiElement child : swatch.childElements()) {
                    if (child.hasClass("skin-swatch-color")) {
                        child.setAttribute(
                                "style",
                                String.format(
                                        Locale.ROOT,
                                        "background-color: #%06x;",
                                        colors.get(index) & 0x00FF_FFFF
                                )
                        );
                    }
                }
            }
        }
    }

    private final class PreviewComponent implements UiComponent {
        @Override
        public void render(UiComponentContext component) {
            net.minecraft.class_310 client = component.client();
            // Nothing is drawn while field_1724 or field_1687 is null or the component has no
            // area.
            if (client.field_1724 == null
                    || client.field_1687 == null
                    || component.width() <= 0
                    || component.height() <= 0) {
                return;
            }

            net.minecraft.class_746 localPlayer = client.field_1724;
            // The entity is built from field_1687 and the local player's method_7334() result, and
            // rebuilt once its method_37908() no longer returns the client's field_1687.
            if (previewPlayer == null
                    || previewPlayer.method_37908() != client.field_1687) {
                previewPlayer = new SkinRpPreviewPlayer(
                        client.field_1687,
                        localPlayer.method_7334()
                );
            }
            net.minecraft.class_745 player = previewPlayer;
            // Five rotation values are saved, overwritten with fixed values for the draw, and
            // restored in finally, so the cached entity keeps its own values even if drawing
            // throws.
            float bodyYaw = player.field_6283;
            float yaw = player.method_36454();
            float pitch = player.method_36455();
            float previousHeadYaw = player.field_6259;
            float headYaw = player.field_6241;
            try {
                player.field_6283 = 180.0F;
                player.method_36456(180.0F);
                player.method_36457(0.0F);
                player.field_6259 = 180.0F;
                player.field_6241 = 180.0F;
                // Base scale is floor(min(width*0.45, height*0.28)), multiplied by previewZoom/62
                // and passed with 2 and 92 to method_15340; e.g. 200x400 gives min(90, 112) = 90,
                // which stays 90 at zoom 62.
                int baseScale = (int) Math.floor(
                        Math.min(component.width() * 0.45D, component.height() * 0.28D)
                );
                int scale = net.minecraft.class_3532.method_15340(
                        Math.round(baseScale * (previewZoom / 62.0F)),
                        2,
                        92
                );
                // Anchored at the component's horizontal center, 8 pixels above its bottom edge,
                // with pose and camera derived from the current yaw and pitch.
                net.minecraft.class_490.method_48472(
                        component.drawContext(),
                        component.x() + component.width() / 2,
                        component.y() + component.height() - 8,
                        scale,
                        SkinRpPreviewRotation.pose(previewYaw, previewPitch),
                        SkinRpPreviewRotation.camera(previewPitch),
                        player
                );
            } finally {
                player.field_6283 = bodyYaw;
                player.method_36456(yaw);
                player.method_36457(pitch);
                player.field_6259 = previousHeadYaw;
                player.field_6241 = headYaw;
            }
        }

        @Override
        public boolean mouseClicked(
                UiElement element,
                double mouseX,
                double mouseY,
                int button
        ) {
            // Only button 0 starts a drag, and never while editing is locked; returning true
            // reports the click as handled.
            if (button != 0
                    || editingLocked()) return false;
            previewDragging = true;
            return true;
        }

        @Override
        public boolean mouseDragged(
                UiElement element,
                double mouseX,
                double mouseY,
                int button,
                double deltaX,
                double deltaY
        ) {
            // Only drags this component started count; while locked they are consumed without
            // moving. Yaw grows by 1.35 per unit of deltaX (10 gives +13.5) through method_15393,
            // and pitch by 0.65 per unit of deltaY with -24 and 24 passed to method_15363.
            if (!previewDragging
                    || button != 0) {
                return false;
            }
            if (editingLocked()) return true;
            previewYaw = net.minecraft.class_3532.method_15393(
                    previewYaw + (float) deltaX * 1.35F
            );
            previewPitch = net.minecraft.class_3532.method_15363(
                    previewPitch + (float) deltaY * 0.65F,
                    -24.0F,
                    24.0F
            );
            return true;
        }

        @Override
        public boolean mouseReleased(
                UiElement element,
                double mouseX,
                double mouseY,
                int button
        ) {
            // A release ends the drag only for button 0 and only if a drag is active.
            if (!previewDragging
                    || button != 0) {
                return false;
            }
            previewDragging = false;
            return true;
        }

        @Override
        public void cancelPointer(UiElement element) {
            // Clears the drag flag so a lost pointer cannot leave dragging set.
            previewDragging = false;
        }

        @Override
        public boolean mouseScrolled(
                UiElement element,
                double verticalAmount
        ) {
            // Only the sign of the scroll is used, so each event moves zoom by exactly 4; zero
            // scroll or a locked editor is reported as unhandled.
            if (verticalAmount == 0.0D || editingLocked()) return false;
            previewZoom = net.minecraft.class_3532.method_15340(
                    previewZoom + (int) Math.signum(verticalAmount) * 4,
                    42,
                    82
            );
            return true;
        }
    }

    /**
     * Preview-only entity that replaces three methods with constant results: method_7348 true for
     * every part, method_3119 null and method_5733 false.
     */
    private static final class SkinRpPreviewPlayer extends net.minecraft.class_745 {
        private SkinRpPreviewPlayer(
                net.minecraft.class_638 world,
                GameProfile profile
        ) {
            super(world, profile);
        }

        public boolean method_7348(net.minecraft.class_1664 modelPart) {
            return true;
        }

        public net.minecraft.class_2960 method_3119() {
            return null;
        }

        public boolean method_5733() {
            return false;
        }
    }

    private void setDisabled(String id, boolean disabled) {
        element(id).ifPresent(control -> {
            // Skips matching states so invalidateStyles runs only when the disabled attribute
            // actually changes.
            if (control.disabled() == disabled) return;
            if (disabled) {
                control.setAttribute("disabled", "disabled");
            } else {
                control.removeAttribute("disabled");
            }
            invalidateStyles();
        });
    }

    private static SkinRpCreatorDraft.Category categoryFrom(
            UiElement source
    ) {
        if (source == null) return null;
        // The attribute is trimmed and upper-cased with Locale.ROOT before valueOf, so " hair "
        // resolves to HAIR; blank or unknown names yield null.
        String raw = source.attribute("data-category")
                .trim()
                .toUpperCase(Locale.ROOT);
        if (raw.isBlank()) return null;
        try {
            return SkinRpCreatorDraft.Category.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static int intAttribute(UiElement source, String name) {
        // A null source or an unparsable value yields -1, which every caller rejects as out of
        // range.
        if (source == null) return -1;
        try {
            return Integer.parseInt(source.attribute(name));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String tr(String suffix) {
        // Prefixes the suffix with "screen.renrenix_rp.skin_rp." and returns
        // method_43471(...).getString() for that key.
        return class_2561.method_43471(
                "screen.renrenix_rp.skin_rp." + suffix
        ).getString();
    }

    private boolean awaitingConfirmation() {
        // Both checks are false in the gallery, so flow state never locks or pauses a gallery
        // screen.
        return !developmentGallery
                && SkinRpCreatorFlow.isAwaitingConfirmation();
    }

    private boolean editingLocked() {
        return !developmentGallery
                && SkinRpCreatorFlow.isEditingLocked();
    }
}
