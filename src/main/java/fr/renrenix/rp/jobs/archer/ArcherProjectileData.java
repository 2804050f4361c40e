package fr.renrenix.rp.jobs.archer;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_243;

/** Archer context carried by a fired projectile. */
public interface ArcherProjectileData {
    /** Ammunition stack the projectile was fired with. */
    default class_1799 renrenixRp$getAmmunition() {
        return class_1799.field_8037;
    }

    /**
     * The default ignores the value, so implementers that don't override it keep returning
     * class_1799.field_8037.
     */
    default void renrenixRp$setAmmunition(class_1799 ammunition) {
    }

    /** Archer skill shot attached to the projectile, if any. */
    default ArcherShotState renrenixRp$getArcherSkillShot() { return null; }
    default void renrenixRp$setArcherSkillShot(ArcherShotState shot) {}

    /**
     * While this is false, combat resolution treats the projectile as an ordinary shot.
     */
    boolean renrenixRp$isArcherContextCaptured();

    boolean renrenixRp$isArcherShot();

    boolean renrenixRp$isChargedArcherShot();

    void renrenixRp$captureArcherShot(boolean archerShot, boolean chargedArcherShot);

    /**
     * Sets all three flags in one call, including contextCaptured.
     */
    void renrenixRp$restoreArcherShot(boolean archerShot, boolean chargedArcherShot, boolean contextCaptured);

    /** Position where the projectile hit an entity, used for headshot detection and cleared after damage. */
    Optional<class_243> renrenixRp$getPendingEntityHitPosition();

    void renrenixRp$setPendingEntityHitPosition(class_243 hitPosition);

    /**
     * Called in a finally after every archer damage attempt.
     */
    void renrenixRp$clearPendingEntityHitPosition();
}
