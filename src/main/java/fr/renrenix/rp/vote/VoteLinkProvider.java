/*
 * Asynchronously produces the vote link offered to a player for one site.
 */
package fr.renrenix.rp.vote;

import java.util.concurrent.CompletionStage;

import net.minecraft.class_3222;

@FunctionalInterface
public interface VoteLinkProvider {
    CompletionStage<VoteLinkResult> createLink(class_3222 player, VoteSite site);
}
