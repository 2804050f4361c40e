/*
 * Runs the HTML options menu. Java binds the magic-quality label, reacts to UI actions by opening
 * vanilla option screens as children, and returns to a resolved parent on close. Each child is
 * opened through open, which records the focused control id. When the document becomes ready or
 * the screen is resized, that id and the scroll offsets are restored through a
 * RenrenixScreenSupport helper. The helper is replaced on each document load and closed on
 * removal; removal also saves the game options unless persistOptionsOnRemoval is overridden to
 * false.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.RenrenixHudConfig;
import fr.renrenix.rp.client.FirstPersonModeLock;
import fr.renrenix.rp.client.language.ScopedOptionsLanguage;
import fr.renrenix.rp.client.magic.visual.MagicVisualRenderer;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;

import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3283;
import net.minecraft.class_332;
import net.minecraft.class_404;
import net.minecraft.class_4189;
import net.minecraft.class_425;
import net.minecraft.class_426;
import net.minecraft.class_437;
import net.minecraft.class_440;
import net.minecraft.class_443;
import net.minecraft.class_446;
import net.minecraft.class_458;
import net.minecraft.class_5375;

/**
 * Options screen rendered from {@code ui/screens/navigation/options.html}.
 * Java supplies the bindings, handles the UI actions and opens the child
 * option screens.
 */
public class RenrenixOptionsHtmlScreen extends WebRuntimeHtmlScreen {
    private static final UiResourcePath DOCUMENT = UiResourcePath.parse("ui/screens/navigation/options.html");

    private final class_437 parent;
    private final class_315 gameOptions;
    /**
     * Focus helper for the current document; it is null until onDocumentReady runs and null again
     * after removal.
     */
    private RenrenixScreenSupport focus;
    /**
     * Id of the control to focus when the document is built. It starts on the video button and is
     * updated before opening a child screen or resizing.
     */
    private String returnFocus = "options-video";

    public RenrenixOptionsHtmlScreen(class_437 parent, class_315 gameOptions) {
        super(class_2561.method_43471("options.title"), DOCUMENT);
        // Vanilla title, multiplayer and pause parents are swapped for Renrenix screens here, so
        // closing never returns to them.
        this.parent = RenrenixOptionsNavigation.resolveParent(parent);
        // Game options are required; a null value fails here with the message gameOptions.
        this.gameOptions = Objects.requireNonNull(gameOptions, "gameOptions");
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787 != null && field_22787.method_18506() instanceof class_425) {
            // Nothing is drawn while the loading overlay is shown.
        } else super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    protected void configureBindings(BindingContext bindings) {
        configureMagicQualityBinding(bindings, RenrenixHudConfig.get().magicVisualQuality);
    }

    static void configureMagicQualityBinding(BindingContext bindings, int quality) {
        bindings.define("options.magicQuality", magicQualityLabel(quality));
    }

    private static String magicQualityLabel(int quality) {
        // Only 0 and 1 have their own labels; any other value, negative ones included, shows the
        // highest label.
        var text = switch (quality) {
            case 0 -> "Bas";
            case 1 -> "Moyen";
            default -> "\u00c9lev\u00e9";
        };
        return "D\u00e9tail : " + text;
    }

    @UIAction("navigation.options.magic_quality")
    private void cycleMagicQuality() {
        var config = RenrenixHudConfig.get();
        cycleMagicQuality(bindings(), () -> config.magicVisualQuality, config::setMagicVisualQuality,
                MagicVisualRenderer::setQuality);
    }

    static void cycleMagicQuality(BindingContext bindings, IntSupplier currentQuality,
                                  IntConsumer persist, IntConsumer apply) {
        bindings.require("options.magicQuality");
        // Clamps the current value into 0..2 and steps it cyclically: 0 gives 1, 2 gives 0, and an
        // out-of-range 7 is clamped to 2 and also gives 0.
        var next = (Math.max(0, Math.min(2, currentQuality.getAsInt())) + 1) % 3;
        // The new value is persisted, then applied to the renderer, then shown in the label; the
        // binding was required before any of these steps.
        persist.accept(next);
        apply.accept(next);
        bindings.set("options.magicQuality", magicQualityLabel(next));
    }

    @Override protected boolean preferAuthoredRuntime() { return true; }

    @Override
    protected ScriptLimits scriptLimits() {
        return frameAlignedCallbackLimits();
    }

    @Override
    protected class_437 createFallbackScreen() {
        // The recovery screen's retry builds a fresh options screen with the same parent and game
        // options.
        return new PilotRecoveryScreen(
                class_2561.method_43470("Options indisponibles"),
                () -> new RenrenixOptionsHtmlScreen(parent, gameOptions));
    }

    @Override
    protected void onDocumentReady(UiDocument document) {
        var minecraft = class_310.method_1551();
        var inWorld = minecraft.field_1687 != null;
        // Being in a world toggles the options-in-world class on the stage and hides the menu
        // backdrop.
        setClass("options-stage", "options-in-world", inWorld);
        updateStaffFovAccess();
        element("options-menu-backdrop").ifPresent(value -> PilotUiState.setHidden(value, inWorld));
        // The previous helper is closed before a new one is bound to this document, so only one is
        // live at a time.
        if (focus != null) focus.close();
        focus = new RenrenixScreenSupport(this, document, this::revealFocusControl, this::blurDomElement,
                () -> activeDomElement().orElse(null));
        revealFocusControl(returnFocus);
    }

    @UIAction("navigation.options.video") private void openVideo() {
        open(() -> new class_446(this, gameOptions));
    }

    @UIAction("navigation.options.fov") private void openStaffFov() {
        // Checked again on click, because the fov button is only hidden, and its visibility is
        // refreshed only at load and in method_25393.
        if (FirstPersonModeLock.activeStaffMode()) open(() -> new StaffFovOptionsScreen(this, gameOptions));
    }

    private void updateStaffFovAccess() {
        element("options-fov").ifPresent(value -> PilotUiState.setHidden(value, !FirstPersonModeLock.activeStaffMode()));
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Re-evaluates the staff mode on each call, so the fov entry appears or disappears while
        // the menu is open.
        updateStaffFovAccess();
    }
    @UIAction("navigation.options.sound") private void openSound() {
        open(() -> new class_443(this, gameOptions));
    }
    @UIAction("navigation.options.controls") private void openControls() {
        open(() -> new class_458(this, gameOptions));
    }
    @UIAction("navigation.options.language") private void openLanguage() {
        var minecraft = class_310.method_1551();
        open(() -> new class_426(this, gameOptions, minecraft.method_1526()));
    }
    @UIAction("navigation.options.chat") private void openChat() {
        open(() -> new class_404(this, gameOptions));
    }
    @UIAction("navigation.options.skin") private void openSkin() {
        open(() -> new class_440(this, gameOptions));
    }
    @UIAction("navigation.options.accessibility") private void openAccessibility() {
        open(() -> new class_4189(this, gameOptions));
    }
    @UIAction("navigation.options.resource_packs") private void openResourcePacks() {
        var minecraft = class_310.method_1551();
        // refreshResourcePacks is passed to the pack screen as its callback.
        open(() -> new class_5375(minecraft.method_1520(), this::refreshResourcePacks, minecraft.method_1479(), class_2561.method_43471("resourcePack.title")));
    }
    @UIAction("navigation.options.done") private void done() { method_25419(); }

    /**
     * Remembers the focused control so it can be restored on return, then
     * opens the child screen through {@link ScopedOptionsLanguage}.
     */
    private void open(Supplier<? extends class_437> factory) {
        // Keeps the previous id when no DOM element is active.
        returnFocus = activeDomElement().map(UiElement::id).orElse(returnFocus);
        ScopedOptionsLanguage.openFrom(this, factory);
    }

    private void refreshResourcePacks(class_3283 manager) {
        gameOptions.method_49598(manager);
        // After the packs are applied to the options, this screen is shown again.
        class_310.method_1551().method_1507(this);
    }

    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
    @Override public void method_25432() {
        // Options are written whenever this screen is removed, unless a subclass returns false
        // from persistOptionsOnRemoval.
        if (persistOptionsOnRemoval()) gameOptions.method_1640();
        if (focus != null) { focus.close(); focus = null; }
        super.method_25432();
    }
    protected boolean persistOptionsOnRemoval() { return true; }
    /**
     * Pausing follows the resolved parent screen.
     */
    @Override public boolean method_25421() { return parent.method_25421(); }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // The focus id and scroll offsets are captured before the inherited resize rebuilds the
        // document, then restored on the helper afterwards. Without a helper, only the focus is
        // revealed.
        var focused = activeDomElement().map(UiElement::id).orElse(returnFocus);
        var offsets = focus == null ? Map.<String, Double>of() : focus.captureScrollOffsets();
        returnFocus = focused;
        super.method_25410(client, width, height);
        if (focus != null) {
            focus.restoreScrollOffsets(offsets);
            focus.restoreFocus(focused);
        } else revealFocusControl(focused);
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 256 closes straight to the parent before the focus helper or the superclass can
        // handle it.
        if (keyCode == 256) { method_25419(); return true; }
        if (focus != null && focus.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderTooltips(class_332 context, int mouseX, int mouseY, float delta) {
        // Tooltips come from the helper whenever one exists.
        if (focus != null) focus.renderTooltips(context, mouseX, mouseY);
        else super.renderTooltips(context, mouseX, mouseY, delta);
    }
}
