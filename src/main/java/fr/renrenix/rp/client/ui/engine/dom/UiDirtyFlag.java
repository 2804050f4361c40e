/*
 * Kinds of pending work that UiDocument tracks and bumps revisions for.
 */
package fr.renrenix.rp.client.ui.engine.dom;

public enum UiDirtyFlag {
    STYLE,
    LAYOUT,
    PAINT,
    TEXT,
    IMAGE
}
