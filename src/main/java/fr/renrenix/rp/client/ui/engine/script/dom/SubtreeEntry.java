/*
 * Pairs a DOM node with its 1-based depth so subtree height can be measured without recursion.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiNode;

record SubtreeEntry(UiNode node, int depth) {}
