/*
 * Decides whether an alchemy station should show its empty-station placeholder and sets the shell
 * class and the hidden state of the navigation, workspace and placeholder elements to match. apply
 * reads emptyUnavailable and writes through PilotUiState, so all four element ids must exist or
 * orElseThrow fails; status turns null or one fixed server message into an empty string.
 */
package fr.renrenix.rp.client.ui.state;

import fr.renrenix.rp.client.AlchemyClientView;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

public final class AlchemyStationPresentation {
    private AlchemyStationPresentation() {
    }

    /**
     * Every condition must hold: a station that can operate, is past the blocked stage, has an
     * active formula, or has any formula or ingredient is not treated as empty.
     */
    public static boolean emptyUnavailable(AlchemyClientView view) {
        return !view.canOperate()
                && "blocked".equals(view.stage())
                && view.activeFormulaId().isBlank()
                && view.formulas().isEmpty()
                && view.ingredientInventory().isEmpty();
    }

    public static boolean apply(UiDocument document, AlchemyClientView view) {
        var empty = emptyUnavailable(view);
        document.elementById("alchemy-shell").orElseThrow().setClass("is-empty-station", empty);
        PilotUiState.setHidden(document.elementById("alchemy-navigation").orElseThrow(), empty);
        PilotUiState.setHidden(document.elementById("alchemy-workspace").orElseThrow(), empty);
        // The placeholder takes the inverse flag, so it shows exactly when navigation and
        // workspace are hidden.
        PilotUiState.setHidden(document.elementById("alchemy-empty-station").orElseThrow(), !empty);
        return empty;
    }

    public static String status(String serverStatus) {
        return serverStatus == null
                || serverStatus.equals("Rapprochez-vous d'un alambic d'Renrenix enregistré.")
                ? ""
                : serverStatus;
    }
}
