/*
 * Hides or shows an element by id, restyling the document only when that actually changed an
 * attribute.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.state.PilotUiState;

final class QuestBoardVisibility {
    private QuestBoardVisibility() {
    }

    static void setHidden(UiDocument document, String id, boolean hidden) {
        document.elementById(id).ifPresent(element -> {
            long before = document.attributeRevision();
            PilotUiState.setHidden(element, hidden);
            // An unchanged revision means the hidden state already matched, so restyling is
            // skipped. An unknown id does nothing at all.
            if (document.attributeRevision() != before) {
                document.invalidateStyles();
            }
        });
    }
}
