/*
 * Runs staff observation sessions. start snapshots the observer's position, game mode, abilities,
 * velocity, fall distance, camera and vanish flag into a Session keyed by UUID. It then vanishes
 * the observer and moves it onto a target player. tick re-follows each targeted session and ends
 * it when the target stops being usable, and stop moves the observer back and restores the
 * snapshot. Each forced move is preceded by short-lived RenrenixSecurity grants under source
 * strings that restorePlayerState revokes.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1656;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class StaffObservationManager {
    /**
     * This map is shared static state: an entry's presence is what isObserving tests. Removals
     * that pass the expected session leave a newer session for the same UUID in place.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private StaffObservationManager() {
    }

    public static boolean isObserving(class_3222 player) {
        return player != null && SESSIONS.containsKey(player.method_5667());
    }

    /**
     * Refuses a null observer, self-observation, or an observer already in a session. A null
     * target is accepted and yields a session that never follows. The snapshot is stored before
     * anything is changed, so stop and forget have the full prior state to undo.
     */
    public static boolean start(class_3222 observer, class_3222 target) {
        if (observer == null || target == observer || isObserving(observer)) {
            return false;
        }

        boolean alreadyVanished = VanishManager.isVanished(observer);
        class_1656 abilities = observer.method_31549();

        // A camera other than the observer itself is remembered by UUID for restoreCamera, and the
        // observer's own camera is saved as null.
        class_1297 camera = observer.method_14242();
        class_243 velocity = observer.method_18798();
        SESSIONS.put(observer.method_5667(), new Session(
                observer.method_37908().method_27983(),
                observer.method_23317(),
                observer.method_23318(),
                observer.method_23321(),
                observer.method_36454(),
                observer.method_36455(),
                observer.field_13974.method_14257(),
                alreadyVanished,
                camera != null && camera != observer ? camera.method_5667() : null,
                new AbilityState(
                        abilities.field_7480,
                        abilities.field_7479,
                        abilities.field_7478,
                        abilities.field_7477,
                        abilities.field_7476,
                        abilities.method_7252(),
                        abilities.method_7253()
                ),
                velocity.field_1352,
                velocity.field_1351,
                velocity.field_1350,
                observer.field_6017,
                target == null ? null : target.method_5667()
        ));

        // These grants use the lifetime 2_000L. followTarget renews them with 1_000L on each call,
        // so they last only while following continues.
        RenrenixSecurity.grantScalar(observer, SecurityCapability.FLIGHT,
                "renrenix_rp:staff_observation", 1.0, 2_000L);
        RenrenixSecurity.grantScalar(observer, SecurityCapability.INVULNERABILITY,
                "renrenix_rp:staff_observation", 1.0, 2_000L);
        RenrenixSecurity.grantScalar(observer, SecurityCapability.NO_FALL,
                "renrenix_rp:staff_observation", 1.0, 2_000L);
        // FORCED_MOVEMENT takes method_1033 of the velocity captured above, which is then
        // overwritten below.
        RenrenixSecurity.grantScalar(observer, SecurityCapability.FORCED_MOVEMENT,
                "renrenix_rp:staff_observation", velocity.method_1033(), 2_000L);

        VanishManager.set(observer, true);
        observer.method_14224(observer);
        // Game mode is switched only when it differs, and the old one is restored from the
        // snapshot later.
        if (observer.field_13974.method_14257() != class_1934.field_9219) {
            observer.method_7336(class_1934.field_9219);
        }

        observer.method_18799(class_243.field_1353);
        observer.field_6017 = 0.0F;

        // The first follow uses initialTeleport=true, so a same-world target still gets a full
        // TELEPORT move.
        if (target != null) {
            followTarget(observer, target, true);
        }
        return true;
    }

    /**
     * A copy of the keys is iterated because stopAfterTargetLoss and the offline cleanup remove
     * entries during the loop. Sessions without a target are skipped. An observer no longer found
     * by UUID loses its session without any restore, since there is no player to restore.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || SESSIONS.isEmpty()) {
            return;
        }

        for (UUID observerUuid : List.copyOf(SESSIONS.keySet())) {
            Session session = SESSIONS.get(observerUuid);
            if (session == null || session.targetUuid() == null) {
                continue;
            }

            class_3222 observer = server.method_3760().method_14602(observerUuid);
            if (observer == null) {
                SESSIONS.remove(observerUuid, session);
                continue;
            }

            class_3222 target = server.method_3760().method_14602(session.targetUuid());
            // A target that fails isUsableTarget ends the session.
            if (!isUsableTarget(observer, target)) {
                stopAfterTargetLoss(observer, session);
                continue;
            }

            followTarget(observer, target, false);
        }
    }

    private static boolean isUsableTarget(class_3222 observer, class_3222 target) {
        return target != null
                && target != observer
                && !target.method_31481()
                && target.method_5805();
    }

    /**
     * Picks the grant from the kind of move. A world change or the first jump gets a TELEPORT
     * grant and a full method_14251 move with the target's rotation. Same-world follow-ups get
     * POSITION_CORRECTION and a coordinates-only method_5814 move. Example: the target changes
     * world, so differentWorld is true. The camera is reset to the observer, a TELEPORT grant is
     * issued, the move crosses worlds, and the camera is then set to the target.
     */
    private static void followTarget(class_3222 observer, class_3222 target, boolean initialTeleport) {
        class_243 destination = target.method_19538();
        boolean differentWorld = !observer.method_37908().method_27983()
                .equals(target.method_37908().method_27983());
        SecurityCapability movement = differentWorld || initialTeleport
                ? SecurityCapability.TELEPORT
                : SecurityCapability.POSITION_CORRECTION;
        RenrenixSecurity.grantPosition(observer, movement,
                "renrenix_rp:staff_observation_follow",
                target.method_51469(), destination, 1.0, 1_000L);
        RenrenixSecurity.grantScalar(observer, SecurityCapability.FLIGHT,
                "renrenix_rp:staff_observation", 1.0, 1_000L);
        RenrenixSecurity.grantScalar(observer, SecurityCapability.INVULNERABILITY,
                "renrenix_rp:staff_observation", 1.0, 1_000L);
        RenrenixSecurity.grantScalar(observer, SecurityCapability.NO_FALL,
                "renrenix_rp:staff_observation", 1.0, 1_000L);
        RenrenixSecurity.grantScalar(observer, SecurityCapability.FORCED_MOVEMENT,
                "renrenix_rp:staff_observation", observer.method_18798().method_1033(), 1_000L);

        if (differentWorld) {
            observer.method_14224(observer);
            observer.method_14251(target.method_51469(), target.method_23317(), target.method_23318(), target.method_23321(), target.method_36454(), target.method_36455());
        } else if (initialTeleport) {
            observer.method_14251(target.method_51469(), target.method_23317(), target.method_23318(), target.method_23321(), target.method_36454(), target.method_36455());
        } else {
            observer.method_5814(target.method_23317(), target.method_23318(), target.method_23321());
        }

        observer.method_18799(class_243.field_1353);
        observer.field_6017 = 0.0F;
        // The camera is reassigned only when it is not already the target, sparing a repeat call
        // each tick.
        if (observer.method_14242() != target) {
            observer.method_14224(target);
        }
    }

    /**
     * Uses a normal stop when the return world still exists. If stop fails, the session is removed
     * only if it is still the one tick saw, and state is restored where the observer stands.
     */
    private static void stopAfterTargetLoss(class_3222 observer, Session expectedSession) {
        if (stop(observer)) {
            observer.method_7353(class_2561.method_43470("Observation terminée : le joueur observé n'est plus disponible."), false);
            return;
        }
        if (SESSIONS.remove(observer.method_5667(), expectedSession)) {
            observer.method_14224(observer);
            restorePlayerState(observer, expectedSession);
            observer.method_7353(class_2561.method_43470("Observation interrompue : le point de retour n'existe plus."), false);
        }
    }

    /**
     * Returns false and keeps the session when none exists or its saved world cannot be found, so
     * callers can fall back. Otherwise the order is camera reset, TELEPORT grant, move back, state
     * restore, then session removal.
     */
    public static boolean stop(class_3222 observer) {
        if (observer == null) {
            return false;
        }

        Session session = SESSIONS.get(observer.method_5667());
        if (session == null) {
            return false;
        }

        class_3218 returnWorld = observer.method_5682().method_3847(session.world());
        if (returnWorld == null) {
            return false;
        }

        observer.method_14224(observer);

        class_243 destination = new class_243(session.x(), session.y(), session.z());
        RenrenixSecurity.grantPosition(observer, SecurityCapability.TELEPORT,
                "renrenix_rp:staff_observation_return", returnWorld, destination, 1.0, 2_000L);
        observer.method_14251(returnWorld, destination.field_1352, destination.field_1351, destination.field_1350, session.yaw(), session.pitch());
        restorePlayerState(observer, session);
        SESSIONS.remove(observer.method_5667(), session);
        return true;
    }

    /**
     * Both observation grant sources are revoked first. Then game mode, abilities, velocity, fall
     * distance and camera are restored, and last the original vanish flag, so an observer vanished
     * before starting stays vanished. The return-source FORCED_MOVEMENT grant covers the restored
     * velocity and is not revoked here.
     */
    private static void restorePlayerState(class_3222 observer, Session session) {
        RenrenixSecurity.revokeSource(observer, "renrenix_rp:staff_observation");
        RenrenixSecurity.revokeSource(observer, "renrenix_rp:staff_observation_follow");
        if (observer.field_13974.method_14257() != session.gameMode()) {
            observer.method_7336(session.gameMode());
        }

        restoreAbilities(observer, session.abilities());
        RenrenixSecurity.grantScalar(observer, SecurityCapability.FORCED_MOVEMENT,
                "renrenix_rp:staff_observation_return",
                new class_243(session.velocityX(), session.velocityY(), session.velocityZ()).method_1033(),
                1_000L);
        observer.method_18800(session.velocityX(), session.velocityY(), session.velocityZ());
        observer.field_6017 = session.fallDistance();

        restoreCamera(observer, session.cameraUuid());

        VanishManager.set(observer, session.wasVanished());
    }

    /**
     * Tries a full stop. If that fails, the session is dropped and state is restored in place.
     */
    public static void forget(class_3222 player) {
        if (player == null) {
            return;
        }
        if (!stop(player)) {
            Session session = SESSIONS.remove(player.method_5667());
            if (session != null) {
                restorePlayerState(player, session);
            }
        }
    }

    /**
     * Applies forget's fallback to every session; observers no longer found are simply dropped.
     */
    public static void restoreAll(MinecraftServer server) {
        if (server == null || SESSIONS.isEmpty()) {
            return;
        }

        for (UUID uuid : List.copyOf(SESSIONS.keySet())) {
            class_3222 observer = server.method_3760().method_14602(uuid);
            if (observer == null) {
                SESSIONS.remove(uuid);
                continue;
            }
            if (!stop(observer)) {
                Session session = SESSIONS.remove(uuid);
                if (session != null) {
                    restorePlayerState(observer, session);
                }
            }
        }
    }

    /**
     * Discards all sessions without restoring anyone.
     */
    public static void clearRuntime() {
        SESSIONS.clear();
    }

    /**
     * Writes back all seven saved ability values, then calls method_7355 once they are set.
     */
    private static void restoreAbilities(class_3222 observer, AbilityState state) {
        class_1656 abilities = observer.method_31549();
        abilities.field_7480 = state.invulnerable();
        abilities.field_7479 = state.flying();
        abilities.field_7478 = state.allowFlying();
        abilities.field_7477 = state.creativeMode();
        abilities.field_7476 = state.allowModifyWorld();
        abilities.method_7248(state.flySpeed());
        abilities.method_7250(state.walkSpeed());
        observer.method_7355();
    }

    /**
     * Searches every world from method_3738 for the saved camera by UUID. When none was saved or
     * none is found, the camera falls back to the observer.
     */
    private static void restoreCamera(class_3222 observer, UUID cameraUuid) {
        if (cameraUuid == null) {
            observer.method_14224(observer);
            return;
        }

        for (class_3218 world : observer.method_5682().method_3738()) {
            class_1297 camera = world.method_14190(cameraUuid);
            if (camera != null) {
                observer.method_14224(camera);
                return;
            }
        }

        observer.method_14224(observer);
    }

    /**
     * Snapshot taken by start; a null targetUuid marks a session that tick never follows.
     */
    private record Session(
            class_5321<class_1937> world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            class_1934 gameMode,
            boolean wasVanished,
            UUID cameraUuid,
            AbilityState abilities,
            double velocityX,
            double velocityY,
            double velocityZ,
            float fallDistance,
            UUID targetUuid
    ) {
    }

    private record AbilityState(
            boolean invulnerable,
            boolean flying,
            boolean allowFlying,
            boolean creativeMode,
            boolean allowModifyWorld,
            float flySpeed,
            float walkSpeed
    ) {
    }
}
