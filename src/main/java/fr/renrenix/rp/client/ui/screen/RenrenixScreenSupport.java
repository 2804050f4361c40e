/*
 * Bundles the keyboard, modal, focus and scroll handling that an HtmlScreen host delegates to. Tab
 * drives a PilotModalFocus built over the host document. Other keys scroll the nearest scroll
 * region of the active element when no input-like control owns them. Opening and closing modals
 * updates both the modal stack and the host's interaction scope, and close resets all of this
 * state.
 */
package fr.renrenix.rp.client.ui.screen;

import fr.renrenix.rp.client.ui.components.PilotTooltips;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.state.PilotModalFocus;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

/**
 * Shared physical UI behaviour for Renrenix authored HTML screens: the recurring keyboard,
 * modal, focus and scroll contract used by workflow screens.
 */
public final class RenrenixScreenSupport implements AutoCloseable {
    private final HtmlScreen host;
    private final Consumer<String> reveal;
    private final Supplier<UiElement> active;
    private final PilotModalFocus focus;
    /**
     * A stack of open modal roots; the last entry is the current interaction scope.
     */
    private final ArrayDeque<UiElement> modals = new ArrayDeque<>();
    public RenrenixScreenSupport(HtmlScreen host, UiDocument document,
            Consumer<String> reveal, Consumer<UiElement> blur, Supplier<UiElement> active) {
        this.host = Objects.requireNonNull(host);
        this.reveal = Objects.requireNonNull(reveal);
        this.active = Objects.requireNonNull(active);
        // An element counts as visible when there is no layout yet, or when its box is visible
        // with positive width and height; an element without a box counts as not visible.
        focus = new PilotModalFocus(document, element -> reveal.accept(element.id()), blur, active,
                element -> host.layout() == null || host.layout().box(element).map(box ->
                        box.visible() && box.width() > 0
                                && box.height() > 0).orElse(false));
    }

    public boolean keyPressed(int key, int scancode, int modifiers) {
        host.noteKeyboardInput(key);
        // 258 is GLFW's Tab key code, and bit 1 is the Shift modifier; Tab is always consumed,
        // even with no focusable element.
        if (key == 258) { focus.tab((modifiers & 1) != 0); return true; }
        UiElement current = active.get();
        UiElement container = scrollRegion(current);
        // Returning false for Alt, Ctrl or Super combinations, or when no scroll region or layout
        // exists, leaves the key to the caller.
        if (container == null || host.layout() == null
                || (modifiers & (GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_CONTROL
                | GLFW.GLFW_MOD_SUPER)) != 0) return false;
        UiBox box = host.layout().box(container).orElse(null);
        if (box == null || !box.visible()) return false;
        double offset = host.scrollManager().offset(container);
        // A page is 85% of the content height but never less than 32; for example, 200 gives 170
        // and 30 gives 32.
        double page = Math.max(32, box.contentHeight() * .85D);
        Double target = switch (key) {
            case GLFW.GLFW_KEY_UP -> offset - 22;
            case GLFW.GLFW_KEY_DOWN -> offset + 22;
            case GLFW.GLFW_KEY_PAGE_UP -> offset - page;
            case GLFW.GLFW_KEY_PAGE_DOWN -> offset + page;
            case GLFW.GLFW_KEY_HOME -> 0D;
            case GLFW.GLFW_KEY_END -> host.scrollManager().range(container);
            // Space scrolls only when the region itself is focused, so Space on a button inside
            // the region is not taken over; Shift reverses the direction.
            case GLFW.GLFW_KEY_SPACE -> current == container
                    ? offset + ((modifiers & GLFW.GLFW_MOD_SHIFT) == 0 ? page : -page) : null;
            default -> null;
        };
        if (target == null) return false;
        host.scrollRegionTo(container, target);
        return true;
    }

    /** Returns a scroll region only when no closer editable/selectable control owns the key. */
    static UiElement scrollRegion(UiElement element) {
        if (element == null) return null;
        // Any disabled, hidden or input-like element anywhere up the chain blocks scrolling, not
        // just the nearest one.
        for (UiElement cursor = element; cursor != null; cursor = cursor.parent()) {
            if (cursor.disabled() || cursor.hasAttribute("hidden") || cursor.hasClass("is-hidden"))
                return null;
            if (cursor.tagName().equals("input") || cursor.tagName().equals("textarea")
                    || cursor.tagName().equals("select") || cursor.attribute("role").equals("slider"))
                return null;
        }
        // The nearest ancestor, or the element itself, marked data-ui-scroll-region wins.
        for (UiElement cursor = element; cursor != null; cursor = cursor.parent())
            if (cursor.hasAttribute("data-ui-scroll-region")) return cursor;
        return null;
    }

    public void openModal(UiElement root, UiElement preferred) {
        // Reopening the root that is already on top is ignored, so modals are not pushed twice; a
        // different root stacks above the current one.
        if (root == null || modals.peekLast() == root) return;
        focus.open(root, preferred);
        modals.addLast(root);
        host.setInteractionScope(root);
    }

    public void closeModal() {
        if (modals.isEmpty()) return;
        modals.removeLast();
        // When the stack empties, peekLast returns null and clears the scope.
        host.setInteractionScope(modals.peekLast());
        focus.closeModal();
    }

    public String focusedId() {
        // An empty string stands for no active element.
        return active.get() == null ? "" : active.get().id();
    }

    public void restoreFocus(String id) {
        // Null or blank ids are ignored, so the empty value from focusedId is a no-op here.
        if (id != null && !id.isBlank()) reveal.accept(id);
    }

    public Map<String, Double> captureScrollOffsets() {
        return host.scrollManager().captureOffsetsById();
    }

    public void restoreScrollOffsets(Map<String, Double> offsets) {
        host.restoreScrollOffsets(offsets);
    }

    public void renderTooltips(class_332 graphics, int mouseX, int mouseY) {
        PilotTooltips.render(graphics, host, active.get(), mouseX, mouseY);
    }

    @Override
    public void close() {
        modals.clear();
        host.setInteractionScope(null);
        focus.close();
    }
}
