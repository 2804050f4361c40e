/*
 * Contract for pushing a profile snapshot into an open screen.
 */
package fr.renrenix.rp.client.screen;

public interface RenrenixPauseProfileReceiver {
    void updateProfile(boolean created, String firstName, String lastName, String occupation, String guildRank, String playerCode);
}
