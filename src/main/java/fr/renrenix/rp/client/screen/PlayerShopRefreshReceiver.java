/*
 * Callback for a screen that takes the last transaction text plus refreshed offer and request
 * lists.
 */
package fr.renrenix.rp.client.screen;

import java.util.List;

/** Receives refreshed player-shop data. */
public interface PlayerShopRefreshReceiver {
    void applyPlayerShopSnapshot(String lastTransaction,
                                 List<PlayerShopSnapshot.ShopEntry> offers,
                                 List<PlayerShopSnapshot.RequestEntry> requests);
}
