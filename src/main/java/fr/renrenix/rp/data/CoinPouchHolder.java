package fr.renrenix.rp.data;

/**
 * Exposes the coin pouch attached to the implementing object.
 */
public interface CoinPouchHolder {
	CoinPouchInventory renrenixRp$getCoinPouch();
}
