/*
 * Receives a learn result: learned, already known, and the server's status text.
 */
package fr.renrenix.rp.client.screen;

public interface AlchemyManuscriptResultReceiver {
    void applyResult(boolean learned, boolean alreadyKnown, String serverStatus);
}
