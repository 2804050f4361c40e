/*
 * Provides the staff-only /cooldown command, which reads or changes the lockpicking cooldown of
 * the registered door the player is looking at, and lists every door that has a custom value. Each
 * subcommand except list first resolves a Target through target(), which reports its own errors
 * and returns null. The handlers then call GuildDoorManager and turn its status into a message. On
 * success a handler returns the door id, and on failure it returns 0. Durations are parsed and
 * formatted only through LockpickingCooldownPolicy.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.lockpicking.LockpickingCooldownPolicy;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.OptionalLong;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

public final class LockpickingCooldownCommands {
    /**
     * These values are only tab-completion hints. Whether a typed duration is accepted is decided
     * by LockpickingCooldownPolicy.parseOverride, and the error text states the range as 1m to 1h.
     */
    private static final List<String> DURATION_SUGGESTIONS = List.of("1m", "5m", "10m", "15m", "25m", "30m", "45m", "60m", "1h");

    private LockpickingCooldownCommands() {}

    /**
     * The whole tree is gated by isStaff. set and add share one argument builder and differ only
     * in the addOnly flag. remove and get take no argument and act only on the looked-at door.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("cooldown")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("set").then(durationHereArgument(false)))
                .then(class_2170.method_9247("add").then(durationHereArgument(true)))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9247("here").executes(context -> remove(context.getSource(), target(context.getSource())))))
                .then(class_2170.method_9247("get")
                        .then(class_2170.method_9247("here").executes(context -> get(context.getSource(), target(context.getSource())))))
                .then(class_2170.method_9247("list").executes(context -> list(context.getSource()))));
    }

    /**
     * With addOnly true, an existing override makes the manager answer ALREADY_EXISTS, and set()
     * then points the user to the set subcommand. With false, the override is written whether or
     * not one exists.
     */
    private static LiteralArgumentBuilder<class_2168> durationHereArgument(boolean addOnly) {
        return class_2170.method_9247("here")
                .then(class_2170.method_9244("duree", StringArgumentType.word())
                        .suggests((context, builder) -> class_2172.method_9265(DURATION_SUGGESTIONS, builder))
                        .executes(context -> set(context.getSource(), target(context.getSource()), StringArgumentType.getString(context, "duree"), addOnly)));
    }

    /**
     * A null target means target() has already sent an error, so this returns 0 without another
     * message. The duration is checked twice: once here by parsing, and once by the manager
     * through INVALID_DURATION. Both failures show the same text.
     */
    private static int set(class_2168 source, Target target, String rawDuration, boolean addOnly) {
        if (target == null) return 0;
        OptionalLong parsed = LockpickingCooldownPolicy.parseOverride(rawDuration);
        if (parsed.isEmpty()) {
            source.method_9213(RpText.error("Durée invalide. Utilisez une valeur comprise entre 1m et 1h."));
            return 0;
        }
        var result = GuildDoorManager.setLockpickCooldownOverride(source.method_9211(), source.method_9225(), target.pos(), parsed.getAsLong(), addOnly);
        return switch (result.status()) {
            case DOOR_NOT_FOUND -> missingDoor(source);
            case INVALID_DURATION -> {
                source.method_9213(RpText.error("Durée invalide. Utilisez une valeur comprise entre 1m et 1h."));
                yield 0;
            }
            case ALREADY_EXISTS -> {
                source.method_9213(RpText.error("Cette porte possède déjà un cooldown personnalisé. Utilisez /cooldown set here <durée> pour le modifier."));
                yield 0;
            }
            case SAVED -> {
                String duration = LockpickingCooldownPolicy.formatConfigured(result.info().configuredDurationMillis());
                source.method_9226(() -> RpText.success("Cooldown de la porte #" + result.info().door().id + " défini sur " + duration + "."), false);
                // The door id becomes the command result, so a successful call returns a nonzero
                // value as long as door ids are nonzero.
                yield result.info().door().id;
            }
            case SAVE_FAILED -> {
                source.method_9213(RpText.error("Le cooldown n'a pas pu être sauvegardé. Aucune modification appliquée."));
                yield 0;
            }
            default -> 0;
        };
    }

    /**
     * Both REMOVED and NOT_CUSTOM count as success and return the door id. Only a missing door or
     * a failed save returns 0.
     */
    private static int remove(class_2168 source, Target target) {
        if (target == null) return 0;
        var result = GuildDoorManager.clearLockpickCooldownOverride(source.method_9211(), source.method_9225(), target.pos());
        return switch (result.status()) {
            case DOOR_NOT_FOUND -> missingDoor(source);
            case SAVE_FAILED -> {
                source.method_9213(RpText.error("La suppression n'a pas pu être sauvegardée. Aucune modification appliquée."));
                yield 0;
            }
            case REMOVED -> {
                source.method_9226(() -> RpText.success("Cooldown personnalisé supprimé. Cette porte utilise désormais le cooldown par défaut de " + defaultDurationLabel() + "."), false);
                yield result.info().door().id;
            }
            case NOT_CUSTOM -> {
                source.method_9226(() -> RpText.info("Cette porte utilise déjà le cooldown par défaut de " + defaultDurationLabel() + "."), false);
                yield result.info().door().id;
            }
            default -> 0;
        };
    }

    private static int get(class_2168 source, Target target) {
        if (target == null) return 0;
        // The current time is passed in so the manager can report whether a cooldown is running
        // and how long is left. The remaining-time line is sent only when active() is true.
        var info = GuildDoorManager.lockpickCooldownAt(source.method_9211(), source.method_9225(), target.pos(), System.currentTimeMillis());
        if (info == null) return missingDoor(source);
        String configured = LockpickingCooldownPolicy.formatConfigured(info.configuredDurationMillis());
        String origin = info.custom() ? "personnalisé" : "valeur par défaut";
        source.method_9226(() -> RpText.info("Porte #" + info.door().id + " — Cooldown : " + configured + " (" + origin + ")."), false);
        if (info.active()) {
            source.method_9226(() -> RpText.warning("Temps restant actuellement : " + LockpickingCooldownPolicy.formatRemaining(info.remainingMillis()) + "."), false);
        }
        return info.door().id;
    }

    /**
     * An empty list still returns 1, so the command succeeds while saying that every door uses the
     * default. Otherwise the result is the number of overridden doors. For example, three
     * overrides print three lines and return 3.
     */
    private static int list(class_2168 source) {
        List<GuildDoorManager.LockpickCooldownInfo> overrides = GuildDoorManager.lockpickCooldownOverrides(source.method_9211(), System.currentTimeMillis());
        source.method_9226(() -> RpText.header("Cooldowns personnalisés des portes"), false);
        if (overrides.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucune exception : toutes les portes utilisent " + defaultDurationLabel() + "."), false);
            return 1;
        }
        for (var info : overrides) {
            var door = info.door();
            // The message lambda captures this iteration's door and info, so each line shows its
            // own entry.
            source.method_9226(() -> RpText.info("[#" + door.id + "] " + door.name + " — " + door.world
                    + " — " + door.x + " / " + door.y + " / " + door.z + " — " + LockpickingCooldownPolicy.formatConfigured(info.configuredDurationMillis())), false);
        }
        return overrides.size();
    }

    /**
     * The player is fetched inside a try block, so a source that is not a player gets an error
     * message instead of an exception. The 6.0 reach matches the six-block limit in the error
     * text. Only a hit that is both a class_3965 and of type field_1332 is accepted. The door is
     * then looked up once here, so that later handlers only ever receive a registered position.
     */
    private static Target target(class_2168 source) {
        class_3222 player;
        try { player = source.method_9207(); } catch (Exception ignored) {
            source.method_9213(RpText.error("Cette commande doit être exécutée en jeu devant une porte enregistrée."));
            return null;
        }
        class_239 hit = player.method_5745(6.0D, 1.0F, false);
        if (!(hit instanceof class_3965 blockHit) || hit.method_17783() != class_239.class_240.field_1332) {
            source.method_9213(RpText.error("Regardez une porte enregistrée, à moins de six blocs."));
            return null;
        }
        class_2338 pos = blockHit.method_17777();
        if (GuildDoorManager.lockpickCooldownAt(source.method_9211(), source.method_9225(), pos, System.currentTimeMillis()) == null) {
            missingDoor(source);
            return null;
        }
        // The stored position is the result of method_10062 on the hit position, not the hit
        // object itself.
        return new Target(pos.method_10062());
    }

    /**
     * The method returns 0 so that callers can write "return missingDoor(source)" and fail with a
     * single statement.
     */
    private static int missingDoor(class_2168 source) {
        source.method_9213(RpText.error("La porte ciblée n'est pas enregistrée dans le système /porte."));
        return 0;
    }

    private static String defaultDurationLabel() {
        return LockpickingCooldownPolicy.formatConfigured(LockpickingCooldownPolicy.DEFAULT_DURATION_MILLIS);
    }

    /**
     * The record wraps only the block position. Callers treat a null Target as "error already
     * reported".
     */
    private record Target(class_2338 pos) {}
}
