/*
 * Exposes a per-player breath multiplier that JobAptitudeVitals sets from the player's breath
 * aptitude.
 */
package fr.renrenix.rp.jobs.aptitude;

public interface JobAptitudeAirState {
    float renrenixRp$breathMultiplier(); void renrenixRp$setBreathMultiplier(float value);
}
