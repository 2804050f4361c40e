/*
 * Holds the shared constants of the mining permission exchange: the intent and permission channel
 * ids and its tick timings, of which the server loop uses REFRESH_TICKS and MAX_ATTEMPT_TICKS.
 */
package fr.renrenix.rp.mining;

import net.minecraft.class_2960;

public final class MiningPredictionProtocol {
    public static final class_2960 INTENT = new class_2960("renrenix_rp", "mining_intent_v1");
    public static final class_2960 PERMISSION =
            new class_2960("renrenix_rp", "mining_permission_v1");
    public static final int LEASE_TICKS = 15;
    public static final int REFRESH_TICKS = 5;
    /** Maximum lifetime of a mining attempt, in server ticks. */
    public static final int MAX_ATTEMPT_TICKS = 1_200;

    private MiningPredictionProtocol() {}
}
