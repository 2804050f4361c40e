// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.player;

/** The player states that the roleplay module reports. */
public final class RenrenixPlayerStates {
    public static final PlayerStateKey BOAT_TRAVEL = new PlayerStateKey("renrenix:boat_travel");
    public static final PlayerStateKey DOWNED = new PlayerStateKey("renrenix:downed");
    public static final PlayerStateKey STAFF_OBSERVATION = new PlayerStateKey("renrenix:staff_observation");
    public static final PlayerStateKey VANISHED = new PlayerStateKey("renrenix:vanished");

    private RenrenixPlayerStates() {
    }
}
