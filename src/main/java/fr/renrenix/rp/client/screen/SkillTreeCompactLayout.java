/*
 * Decides from the authored height whether the skill tree needs its compact layout. It then moves
 * the utility and filter panels to match: into the navigation body for the compact layout, or back
 * to the main area and the catalogue for the full layout.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;

/** Moves the skill tree's utility and filter panels between the compact and full layouts. */
final class SkillTreeCompactLayout {
    private SkillTreeCompactLayout() {}

    /**
     * The bound is inclusive: a height of exactly 220 already needs the compact layout.
     */
    static boolean required(double authoredHeight) {
        return authoredHeight <= 220.0;
    }

    static void apply(UiDocument document, boolean compact) {
        // Every element id used here must exist in the document; otherwise orElseThrow throws
        // NoSuchElementException.
        UiElement utility = document.elementById("skill-utility").orElseThrow();
        UiElement filters = document.elementById("skill-filters").orElseThrow();
        if (compact) {
            UiElement body = document.elementById("skill-navigation-body").orElseThrow();
            // The parent checks make repeated calls idempotent, so a panel that is already in
            // place is not moved again.
            if (utility.parent() != body) body.appendChild(utility);
            if (filters.parent() != body) body.appendChild(filters);
        } else {
            UiElement main = document.elementById("skill-main").orElseThrow();
            UiElement catalogue = document.elementById("skill-catalogue").orElseThrow();
            if (utility.parent() != main) {
                // In the full layout, the utility panel sits directly before the tree panel inside
                // the main container.
                main.insertBefore(utility, (UiNode) document.elementById("skill-tree-panel").orElseThrow());
            }
            // The filters become the first child of the catalogue.
            if (filters.parent() != catalogue) catalogue.prepend(filters);
        }
    }
}
