package fr.renrenix.rp.vote;

import net.minecraft.class_3222;

/** Fournit l'état du menu de vote d'un joueur. */
@FunctionalInterface
public interface VoteStatusProvider {
    /**
     * VoteRewardManager::menuSnapshot fits this signature.
     */
    VoteMenuSnapshot snapshot(class_3222 player);
}
