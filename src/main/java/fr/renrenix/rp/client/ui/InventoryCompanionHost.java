/*
 * Lets a screen expose its RenrenixInventoryView, whose presentation width HandledUiScale uses.
 */
package fr.renrenix.rp.client.ui;

public interface InventoryCompanionHost {
    RenrenixInventoryView renrenixRp$inventoryView();
}
