/*
 * Sends a learn request for a recipe id; false means nothing was sent.
 */
package fr.renrenix.rp.client.screen;

@FunctionalInterface
public interface AlchemyManuscriptLearnRequest {
    boolean send(String recipeId);
}
