/*
 * Callback pair through which a screen receives a server's vote link or its error.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.vote.VoteSite;

public interface VoteLinkReceiver {
    void acceptServerLink(VoteSite site, String url);
    void acceptServerError(VoteSite site, String message);
}
