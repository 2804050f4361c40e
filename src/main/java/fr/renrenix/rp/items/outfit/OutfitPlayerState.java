package fr.renrenix.rp.items.outfit;

/**
 * Per-player state read when resolving which outfit mesh variant to show.
 */
public interface OutfitPlayerState {
	/**
	 * Arrow state that the archer set's mesh choice reads.
	 */
	boolean renrenixRp$hasArcherArrows();

	void renrenixRp$setHasArcherArrows(boolean hasArcherArrows);
}
