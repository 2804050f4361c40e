/*
 * Publishes security grants for players: each publish first records the grant with
 * RenrenixAPI.capabilities() and then forwards it to at most one registered sink. The sink lives
 * in an AtomicReference that holds a no-op sentinel when nothing is registered, so registration,
 * removal and publishing can run concurrently without locks. The grantScalar and grantPosition
 * helpers turn a millisecond duration into a Duration and build a SecurityGrant, whose constructor
 * does all validation, before going through publish.
 */
package fr.renrenix.rp.api.security;

import fr.renrenix.api.RenrenixAPI;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point d'entrée unique pour publier une capacité serveur.
 */
public final class RenrenixSecurity {
    private static final Logger LOGGER = LoggerFactory.getLogger("renrenix_rp/security_api");
    private static final RenrenixSecuritySink NOOP = (playerId, grant) -> {};
    /**
     * Holds either NOOP or the one registered sink; comparing against the NOOP instance is how the
     * class tells whether a sink is present.
     */
    private static final AtomicReference<RenrenixSecuritySink> SINK = new AtomicReference<>(NOOP);

    private RenrenixSecurity() {}

    /**
     * Enregistre le sink unique. Un second enregistrement échoue plutôt que de
     * remplacer silencieusement le sink existant.
     */
    @Deprecated(forRemoval = false)
    public static SecuritySinkRegistration registerSink(RenrenixSecuritySink sink) {
        final var created = Objects.requireNonNull(sink, "sink");
        // The compare-and-set only succeeds from NOOP, so a second registration throws even when
        // two threads race; passing NOOP itself is rejected because hasSink() would then still
        // report false.
        if (created == NOOP || !SINK.compareAndSet(NOOP, created)) {
            throw new IllegalStateException("Un sink de securite Renrenix est deja enregistre");
        }
        var closed = new AtomicBoolean();
        // Closing removes the sink only if it is still the current one, and the flag turns
        // repeated close calls into no-ops; once it is removed, a new sink can register.
        return () -> {
            if (closed.compareAndSet(false, true)) SINK.compareAndSet(created, NOOP);
        };
    }

    public static boolean hasSink() {
        return SINK.get() != NOOP;
    }

    public static boolean publish(class_3222 player, SecurityGrant grant) {
        return publish(Objects.requireNonNull(player, "player").method_5667(), grant);
    }

    /**
     * Le grant est toujours enregistré dans l'API centrale, même sans sink.
     */
    public static boolean publish(UUID playerId, SecurityGrant grant) {
        final var target = Objects.requireNonNull(playerId, "playerId");
        final var validGrant = Objects.requireNonNull(grant, "grant");
        // The central API is updated before the sink is consulted, so the grant stays recorded
        // even when the sink throws and false is returned.
        RenrenixAPI.capabilities().grant(target, validGrant.toApiGrant());
        RenrenixSecuritySink current = SINK.get();
        if (current == NOOP) return true;
        try {
            current.onGrant(target, validGrant);
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("Le sink de securite Renrenix a refuse un grant {} pour {}.",
                    validGrant.capability(), target, exception);
            return false;
        }
    }

    public static int revokeSource(class_3222 player, String source) {
        return RenrenixAPI.capabilities().revokeSource(Objects.requireNonNull(player, "player").method_5667(),
                Objects.requireNonNull(source, "source"));
    }

    public static int clear(class_3222 player) {
        return RenrenixAPI.capabilities().clear(Objects.requireNonNull(player, "player").method_5667());
    }

    public static boolean grantScalar(class_3222 player, SecurityCapability capability, String source,
            double value, long durationMillis) {
        return grantScalar(player, capability, source, value, durationMillis, Map.of());
    }

    /**
     * A durationMillis of zero or less, or a capability that requires a destination such as
     * TELEPORT, makes the SecurityGrant constructor throw IllegalArgumentException rather than
     * return false.
     */
    public static boolean grantScalar(class_3222 player, SecurityCapability capability, String source,
            double value, long durationMillis, Map<String, String> metadata) {
        return publish(player, SecurityGrant.scalar(capability, Duration.ofMillis(durationMillis), source, value, metadata));
    }

    public static boolean grantPosition(class_3222 player, SecurityCapability capability, String source,
            class_3218 world, class_243 destination, double tolerance, long durationMillis) {
        return grantPosition(player, capability, source, world, destination, tolerance, durationMillis, Map.of());
    }

    public static boolean grantPosition(class_3222 player, SecurityCapability capability, String source,
            class_3218 world, class_243 destination, double tolerance, long durationMillis, Map<String, String> metadata) {
        final var targetWorld = Objects.requireNonNull(world, "world");
        final var targetPosition = Objects.requireNonNull(destination, "destination");
        // The grant value is the method_1022 result between method_19538 and the destination,
        // capped at 1,000,000 so it never exceeds SecurityGrant.MAX_VALUE; when method_37908 is
        // not the same world object, the value is 0.
        double distance = player.method_37908() == targetWorld
                ? Math.min(1_000_000D, player.method_19538().method_1022(targetPosition)) : 0D;
        var clientDestination = new SecurityDestination(targetWorld.method_27983().method_29177(), targetPosition, tolerance);
        return publish(player, SecurityGrant.positioned(capability, Duration.ofMillis(durationMillis), source,
                distance, clientDestination, metadata));
    }
}
