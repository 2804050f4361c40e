/*
 * Builds and drives a side rail of links between staff workspaces inside a UiDocument. install
 * rewrites the document once: it moves existing elements whose action maps to a destination into a
 * new rail and adds disabled placeholders where needed. It also removes the page's old navigation,
 * wraps the workspace's former children in a content div and adds a toggle button to the header.
 * An instance then tracks compact and opened state; mount must run first, after which toggle,
 * resize and closeIfOpen change that state, call present to update visibility and ARIA attributes,
 * and open or close a modal through RenrenixScreenSupport.
 */
package fr.renrenix.rp.client.staff;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.state.PilotUiState;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_2561;

public final class StaffWorkspaceNavigation {
    public static final String TOGGLE_ID = "staff-navigation-toggle";
    public static final String CLOSE_ID = "staff-navigation-close";
    public static final String RAIL_ID = "staff-workspace-rail";

    /**
     * Only current is set at construction; the other references stay null until mount, which is
     * why toggle and resize return early while rail is null.
     */
    private final StaffModuleNavigation.Destination current;
    private UiDocument document;
    private UiElement rail;
    private RenrenixScreenSupport support;
    private Consumer<String> reveal;
    /**
     * opened can only be true while compact: mount, resize and present each force it to false
     * otherwise.
     */
    private boolean compact;
    private boolean opened;

    public StaffWorkspaceNavigation(StaffModuleNavigation.Destination current) {
        this.current = current;
    }

    /**
     * Both bounds are inclusive: 760x600 and 1000x440 are compact, while 800x500 is not.
     */
    public static boolean compact(double width, double height) {
        return width <= 760.0d || height <= 440.0d;
    }

    /**
     * Carries the previous opened flag across remounts while still compact, so a rail that was
     * open before a rebuild reopens as a modal, with the close button (or null if absent) passed
     * to openModal.
     */
    public void mount(UiDocument document, RenrenixScreenSupport support, Consumer<String> reveal, double width, double height) {
        this.document = document;
        this.support = support;
        this.reveal = reveal;
        this.compact = compact(width, height);
        this.opened = compact && opened;
        this.rail = install(document, current);
        this.apply();
        if (opened) {
            support.openModal(rail, document.elementById(CLOSE_ID).orElse(null));
        }
    }

    public static UiElement install(UiDocument document, StaffModuleNavigation.Destination current) {
        // A rail that is already present is returned unchanged, so a later call with a different
        // current destination does not change the selection.
        Optional<UiElement> existing = document.elementById(RAIL_ID);
        if (existing.isPresent()) {
            return existing.get();
        }
        // Both lookups throw NoSuchElementException before any mutation when the page lacks a
        // staff-workspace-main element or a staff/justice header.
        UiElement workspace = document.elements().stream()
            .filter(e -> e.hasClass("staff-workspace-main"))
            .findFirst().orElseThrow();
        UiElement header = document.elements().stream()
            .filter(e -> e.hasClass("staff-header") || e.hasClass("justice-header"))
            .findFirst().orElseThrow();
        EnumMap<StaffModuleNavigation.Destination, UiElement> routes = new EnumMap<>(StaffModuleNavigation.Destination.class);
        for (UiElement element : List.copyOf(document.elements())) {
            StaffModuleNavigation.Destination destination = destination(element.attribute("action"));
            if (destination != null) {
                // putIfAbsent keeps the first element in document order per destination; for
                // example, if both "staff.nav.audit" and "staff.open.logs" appear, the earlier one
                // becomes the AUDIT route.
                routes.putIfAbsent(destination, element);
            }
        }

        UiElement rail = element("aside", RAIL_ID, "staff-sidebar");
        rail.setAttribute("aria-label", localized("screen.renrenix_rp.staff.workspace.navigation"));
        UiElement railHeader = element("header", "staff-navigation-header", "staff-sidebar-heading");
        UiElement label = element("h2", "staff-navigation-title", "astra-eyebrow");
        label.replaceText(localized("screen.renrenix_rp.staff.generalized.copy_53"));
        UiElement close = button(CLOSE_ID, "staff.workspace.toggle", "screen.renrenix_rp.staff.common.back");
        close.setClass("staff-navigation-close", true);
        railHeader.append(label, close);

        UiElement links = element("nav", "staff-navigation-links", "astra-scroll staff-sidebar-links");
        links.setAttribute("data-ui-scroll-region", "");
        links.setAttribute("tabindex", "0");
        // Routes follow the enum's declaration order. The current destination always gets a
        // disabled placeholder, even when the page has a source for it; for TICKETS its id is
        // "staff-current-tickets".
        for (StaffModuleNavigation.Destination destination : StaffModuleNavigation.Destination.values()) {
            UiElement route = routes.get(destination);
            if (destination == current || route == null) {
                route = button("staff-current-" + destination.name().toLowerCase(Locale.ROOT), "", labelKey(destination));
                route.setAttribute("disabled", "disabled");
            }
            route.setClass("staff-route", true);
            route.setClass("is-selected", destination == current);
            if (destination == current) {
                route.setAttribute("aria-current", "page");
            } else {
                route.removeAttribute("aria-current");
            }
            links.appendChild(route);
        }
        rail.append(railHeader, links);

        // Drop the page's own navigation sources, now replaced by the rail.
        for (UiElement source : List.copyOf(document.elements())) {
            // Iterates a copy so that removals made during the loop do not disturb the iteration.
            if ((source.hasAttribute("data-staff-navigation-source") || source.id().equals("staff-sidebar"))
                    && source.parent() != null) {
                source.parent().removeChild(source);
            }
        }
        UiElement content = element("div", "staff-workspace-content", "staff-workspace-content");
        // Children are copied first because they are moved into content; workspace then holds the
        // rail followed by the content.
        for (UiNode child : List.copyOf(workspace.children())) {
            content.appendChild(child);
        }
        workspace.append(rail, content);
        // The toggle shares the "staff.workspace.toggle" action with the close button, so both
        // reach the same handler path.
        UiElement toggle = button(TOGGLE_ID, "staff.workspace.toggle", "screen.renrenix_rp.staff_hub.tab.tools");
        toggle.setAttribute("aria-controls", RAIL_ID);
        toggle.setAttribute("aria-label", localized("screen.renrenix_rp.staff.workspace.navigation"));
        toggle.setClass("staff-navigation-toggle", true);
        header.appendChild(toggle);
        // Structure changed, so styles and layout are marked stale before the rail is returned.
        document.invalidateStyles();
        document.invalidateLayout();
        return rail;
    }

    /**
     * In a wide layout the rail is always shown, so the toggle only asks reveal to bring the links
     * into view; in a compact layout it flips between open and closed.
     */
    public void toggle() {
        if (rail == null) {
            return;
        }
        if (!compact) {
            reveal.accept("staff-navigation-links");
            return;
        }
        if (opened) {
            closeIfOpen();
            return;
        }
        opened = true;
        apply();
        // apply runs before openModal so that the rail is already unhidden with its dialog role
        // when the modal takes it.
        support.openModal(rail, document.elementById(CLOSE_ID).orElse(null));
    }

    /**
     * Returns the id that should hold focus after the resize, either focusedId unchanged or a
     * replacement when the focused element is about to be hidden.
     */
    public String resize(double width, double height, String focusedId) {
        if (rail == null) {
            return focusedId;
        }
        // wasOpened catches the case where growing out of compact forces opened to false, so the
        // modal is closed exactly then.
        boolean wasOpened = opened;
        compact = compact(width, height);
        opened = compact && opened;
        apply();
        if (wasOpened && !opened) {
            support.closeModal();
        }
        // A null focusedId is looked up as an empty id.
        UiElement focused = document.elementById(focusedId == null ? "" : focusedId).orElse(null);
        if (compact && !opened) {
            // For example, a focused link inside the rail during a shrink to a closed compact rail
            // sends focus to the toggle, because the rail becomes hidden.
            for (UiElement node = focused; node != null; node = node.parent()) {
                if (node == rail) {
                    return TOGGLE_ID;
                }
            }
        } else if (!compact && (CLOSE_ID.equals(focusedId) || TOGGLE_ID.equals(focusedId))) {
            return "staff-navigation-links";
        }
        return focusedId;
    }

    /**
     * Returns whether anything was closed; after closing, focus is handed back to the toggle
     * through reveal.
     */
    public boolean closeIfOpen() {
        if (!opened) {
            return false;
        }
        opened = false;
        apply();
        support.closeModal();
        reveal.accept(TOGGLE_ID);
        return true;
    }

    private void apply() {
        present(document, compact, opened);
    }

    /**
     * Static so the state can be applied from the document alone; it requires an installed rail
     * and throws otherwise. For example, compact false with opened true is reduced to a visible,
     * non-modal rail with the complementary role.
     */
    public static void present(UiDocument document, boolean compact, boolean opened) {
        UiElement rail = document.elementById(RAIL_ID).orElseThrow();
        opened = compact && opened;
        // A final copy of the adjusted opened value, for use in the lambda below.
        final boolean expanded = opened;
        PilotUiState.setHidden(rail, compact && !opened);
        rail.setClass("is-compact", compact);
        rail.setClass("is-open", opened);
        rail.setAttribute("role", opened ? "dialog" : "complementary");
        if (opened) {
            rail.setAttribute("aria-modal", "true");
        } else {
            rail.removeAttribute("aria-modal");
        }
        document.elementById(TOGGLE_ID).ifPresent(e -> {
            PilotUiState.setHidden(e, !compact);
            e.setAttribute("aria-expanded", Boolean.toString(expanded));
        });
        document.elementById(CLOSE_ID).ifPresent(e -> PilotUiState.setHidden(e, !compact));
        document.invalidateStyles();
        document.invalidateLayout();
    }

    private static UiElement element(String tag, String id, String css) {
        return new UiElement(tag, Map.of("id", id, "class", css), 1);
    }

    private static UiElement button(String id, String action, String key) {
        UiElement button = element("button", id, "astra-button astra-button--ghost astra-button--compact");
        button.setAttribute("type", "button");
        // A blank action leaves both action and data-action unset, which is how the disabled
        // placeholders are built.
        if (!action.isBlank()) {
            button.setAttribute("action", action);
            button.setAttribute("data-action", action);
        }
        button.replaceText(localized(key));
        return button;
    }

    // Falls back to built-in labels when the translation key is missing.
    private static String localized(String key) {
        String value = class_2561.method_43471(key).getString();
        if (!key.equals(value)) {
            return value;
        }
        // Keys not listed here fall through to the default and come back unchanged, so the raw key
        // is shown.
        return switch (key) {
            case "screen.renrenix_rp.staff.workspace.navigation" -> "Espaces administratifs";
            case "screen.renrenix_rp.staff.generalized.copy_53" -> "Espaces de travail";
            case "screen.renrenix_rp.staff.common.back" -> "Retour";
            case "screen.renrenix_rp.staff_hub.tab.tools" -> "Outils";
            case "screen.renrenix_rp.staff.nav.hub" -> "Centre";
            case "screen.renrenix_rp.staff.nav.tickets" -> "HelpOP";
            case "screen.renrenix_rp.staff.nav.audit" -> "Audit";
            case "screen.renrenix_rp.staff.nav.jobs" -> "Métiers";
            case "screen.renrenix_rp.staff.nav.map" -> "Carte";
            case "screen.renrenix_rp.staff.audit.category.justice" -> "Justice";
            default -> key;
        };
    }

    private static String labelKey(StaffModuleNavigation.Destination destination) {
        // A switch expression over the enum with no default must cover every constant, so any new
        // Destination needs a case here.
        return switch (destination) {
            case HUB -> "screen.renrenix_rp.staff.nav.hub";
            case TICKETS -> "screen.renrenix_rp.staff.nav.tickets";
            case AUDIT -> "screen.renrenix_rp.staff.nav.audit";
            case JOBS -> "screen.renrenix_rp.staff.nav.jobs";
            case MAP -> "screen.renrenix_rp.staff.nav.map";
            case JUSTICE -> "screen.renrenix_rp.staff.audit.category.justice";
        };
    }

    private static StaffModuleNavigation.Destination destination(String action) {
        // Several action aliases map to each destination, and unknown actions yield null, which
        // install skips.
        return switch (action) {
            case "staff.nav.hub" -> StaffModuleNavigation.Destination.HUB;
            case "staff.nav.tickets", "staff.open.tickets" -> StaffModuleNavigation.Destination.TICKETS;
            case "staff.nav.audit", "staff.open.logs" -> StaffModuleNavigation.Destination.AUDIT;
            case "staff.nav.jobs", "staff.tool.jobs" -> StaffModuleNavigation.Destination.JOBS;
            case "staff.nav.map", "staff.footer.map" -> StaffModuleNavigation.Destination.MAP;
            case "staff.nav.justice", "staff.tool.justice" -> StaffModuleNavigation.Destination.JUSTICE;
            default -> null;
        };
    }
}
