/*
 * Validates a destination's world, position and tolerance at construction and converts it to the
 * central CapabilityDestination.
 */
package fr.renrenix.rp.api.security;

import fr.renrenix.api.capability.CapabilityDestination;

import java.util.Objects;

import net.minecraft.class_243;
import net.minecraft.class_2960;

/** Destination serveur autorisée pour une capacité à effet positionnel. */
public record SecurityDestination(class_2960 world, class_243 position, double tolerance) {
    public static final double MAX_TOLERANCE = 64.0D;

    public SecurityDestination {
        world = Objects.requireNonNull(world, "world");
        position = Objects.requireNonNull(position, "position");
        // Double.isFinite rejects NaN as well as both infinities, so each of the three coordinates
        // must be a real number.
        if (!finite(position.field_1352) || !finite(position.field_1351) || !finite(position.field_1350)) {
            throw new IllegalArgumentException("La destination doit avoir des coordonnees finies");
        }
        // The tolerance is accepted from 0 to MAX_TOLERANCE inclusive; for example 64.0 passes,
        // while 64.5 or NaN throws.
        if (!finite(tolerance) || tolerance < 0.0D || tolerance > MAX_TOLERANCE) {
            throw new IllegalArgumentException("Tolerance de destination invalide: " + tolerance);
        }
    }

    public CapabilityDestination toApiDestination() {
        // The world identifier is passed in its toString form.
        return new CapabilityDestination(world.toString(), position.field_1352, position.field_1351,
                position.field_1350, tolerance);
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }
}
