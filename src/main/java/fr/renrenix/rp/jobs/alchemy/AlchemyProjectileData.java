/*
 * Declares a getter and setter pair for a string alchemy arrow id.
 */
package fr.renrenix.rp.jobs.alchemy;

public interface AlchemyProjectileData {
    String renrenixRp$getAlchemyArrowId();

    void renrenixRp$setAlchemyArrowId(String id);
}
