/*
 * Wraps a text node and adds nothing to JsDomNode's shared behaviour.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;

final class JsDomText extends JsDomNode {
    JsDomText(JsDomBridge bridge, UiTextNode node) {
        super(bridge, node);
    }
}
