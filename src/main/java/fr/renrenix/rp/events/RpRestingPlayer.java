package fr.renrenix.rp.events;

/** Marks a player who is resting in a bed through the RP rest flow. */
public interface RpRestingPlayer {
    /**
     * RpBedRest casts server players to this type without checking, so they must implement it.
     */
    boolean renrenix$isResting();

    void renrenix$setResting(boolean resting);
}
