/*
 * Runs timed stop and restart countdowns for the Minecraft server from the end-of-tick hook, plus
 * a daily automatic restart taken from DAILY_RESTART. Scheduling stores a single ScheduledAction
 * in static state. Each tick counts it down, sends announcements at fixed seconds, and when it is
 * due saves all data and then either hands the action to the panel client or performs it locally.
 * A handoff is kept as a PendingPanelAction with a nanoTime deadline, and the local action runs if
 * the panel reports failure or the deadline passes. All shared static state is read and written
 * under the class monitor, and register must be called for any of this to run.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.utils.RpText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/** Runs destructive server lifecycle actions only from the server thread. */
public final class ServerRestartManager {
    /**
     * System property given to the relaunched JVM with this process's PID, so that
     * awaitPreviousProcess in the new process can block until the old one has exited.
     */
    private static final String PARENT_PID_PROPERTY = "renrenix.restart.parentPid";
    /**
     * How long a panel handoff may stay pending before tick falls back to the local action; it is
     * multiplied by 1_000_000 to compare against System.nanoTime.
     */
    static final long MINESTRATOR_HANDOFF_TIMEOUT_MILLIS = 15_000L;
    private static final DailyRestartSchedule DAILY_RESTART = new DailyRestartSchedule();
    private static final DateTimeFormatter AUTOMATIC_STATUS_FORMAT =
            DateTimeFormatter.ofPattern("dd/MM/yyyy 'à' HH:mm");
    private enum Action { STOP, RESTART }

    /**
     * Single time source for countdown deadlines, remaining seconds and the daily trigger.
     */
    private static Clock clock = Clock.systemUTC();
    /**
     * At most one countdown exists at a time; schedule refuses while this or pendingPanelAction is
     * set.
     */
    private static ScheduledAction scheduledAction;
    /**
     * Passed to DAILY_RESTART.trigger on every tick; it is set only when a daily restart is
     * actually scheduled, and clearRuntime resets it.
     */
    private static LocalDate lastAutomaticRestartDate;
    /**
     * Created lazily by minestratorClient when initializeRuntime has not set it; closed when it is
     * replaced or cleared.
     */
    private static MinestratorPowerActionClient minestratorClient;
    /**
     * Non-null while the panel is expected to end the process; it blocks new schedules and makes
     * tick skip the countdown and daily check.
     */
    private static PendingPanelAction pendingPanelAction;

    private ServerRestartManager() { }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(ServerRestartManager::tick);
    }

    public static void initializeRuntime() {
        // The client is built and the old one closed outside the monitor, so the lock is never
        // held during construction or close.
        MinestratorPowerActionClient replacement = MinestratorPowerActionClient.fromRuntime();
        MinestratorPowerActionClient previous;
        synchronized (ServerRestartManager.class) {
            previous = minestratorClient;
            minestratorClient = replacement;
            // Drops any handoff made through the old client, so a late completion from it fails
            // the identity check in completeMinestratorDispatch.
            pendingPanelAction = null;
        }
        if (previous != null) previous.close();
        logMinestratorConfiguration(replacement.resolution());
    }

    public static void awaitPreviousProcess() {
        String rawPid = System.getProperty(PARENT_PID_PROPERTY, "").trim();
        // No property, or a blank one, means there is no previous process to wait for.
        if (rawPid.isEmpty()) return;
        try {
            long parentPid = Long.parseLong(rawPid);
            Optional<ProcessHandle> previous = ProcessHandle.of(parentPid);
            if (previous.isPresent() && previous.get().isAlive()) {
                RenrenixRpMod.LOGGER.info("Redémarrage Renrenix : attente de la fermeture du processus {}.", parentPid);
                // Blocks the calling thread with no timeout until the old process exits.
                previous.get().onExit().join();
            }
        } catch (NumberFormatException exception) {
            RenrenixRpMod.LOGGER.warn("PID de redémarrage invalide : {}", rawPid);
        }
    }

    public static synchronized boolean scheduleStop(MinecraftServer server, int seconds) {
        return schedule(server, Action.STOP, seconds);
    }

    public static synchronized boolean scheduleRestart(MinecraftServer server, int seconds) {
        return schedule(server, Action.RESTART, seconds);
    }

    /**
     * A countdown takes precedence over a panel handoff; the result is empty when neither is
     * active.
     */
    public static synchronized String pendingDescription() {
        if (scheduledAction != null) {
            return scheduledAction.action == Action.RESTART ? "un redémarrage" : "une fermeture";
        }
        if (pendingPanelAction != null) {
            return pendingPanelAction.action == Action.RESTART ? "un redémarrage" : "une fermeture";
        }
        return "";
    }

    public static synchronized String automaticRestartDescription() {
        return DAILY_RESTART.nextRestartAfter(clock.instant())
                .format(AUTOMATIC_STATUS_FORMAT) + " (Europe/Paris)";
    }

    /**
     * State is cleared under the lock, but the client is closed after the lock is released.
     */
    public static void clearRuntime() {
        MinestratorPowerActionClient client;
        synchronized (ServerRestartManager.class) {
            scheduledAction = null;
            lastAutomaticRestartDate = null;
            pendingPanelAction = null;
            client = minestratorClient;
            minestratorClient = null;
        }
        if (client != null) client.close();
    }

    private static boolean schedule(MinecraftServer server, Action action, int seconds) {
        // Returns false instead of replacing a running countdown or interrupting a handoff.
        if (scheduledAction != null || pendingPanelAction != null) return false;
        // Zero or negative input becomes 1 second. The product is computed as a long, so
        // Integer.MAX_VALUE seconds yields about 2.1e12 ms without int overflow.
        int safeSeconds = Math.max(1, seconds);
        long deadline = safeDeadline(clock.millis(), safeSeconds * 1_000L);
        // lastAnnouncedSeconds starts at the full count, so the first tick does not repeat the
        // announcement made below.
        scheduledAction = new ScheduledAction(server, action, deadline, safeSeconds);
        // The starting count is always announced, even when shouldAnnounce would reject it, for
        // example 60.
        announce(server, action, safeSeconds);
        return true;
    }

    private static void tick(MinecraftServer server) {
        // While a handoff is waiting, this returns true and the rest of the tick is skipped.
        if (handlePendingPanelAction(server)) return;

        // May create the scheduledAction that is examined just below, in the same tick.
        scheduleAutomaticRestartIfDue(server, clock.instant());

        Action action;
        ScheduledAction current;
        int announcement = 0;
        boolean due = false;
        synchronized (ServerRestartManager.class) {
            // A countdown created for another server instance is left in place but not acted on.
            if (scheduledAction == null || scheduledAction.server != server) return;

            current = scheduledAction;
            action = current.action;
            int secondsRemaining = secondsRemaining(current.deadlineEpochMillis, clock.millis());
            // The countdown is cleared before saving, so if the save below fails the action is
            // cancelled rather than retried.
            if (secondsRemaining <= 0) {
                scheduledAction = null;
                due = true;
            } else if (secondsRemaining != current.lastAnnouncedSeconds && shouldAnnounce(secondsRemaining)) {
                current.lastAnnouncedSeconds = secondsRemaining;
                announcement = secondsRemaining;
            }
        }

        // Messages and saves happen outside the lock; a tick that announces is never also the due
        // tick.
        if (announcement > 0) {
            announce(server, action, announcement);
            return;
        }
        if (!due) return;

        // On save failure nothing is dispatched or stopped, and players get the cancellation text
        // in the same colours as the countdown digits.
        if (!saveServerState(server)) {
            String failure = action == Action.RESTART
                    ? "✖ Redémarrage annulé : la sauvegarde complète a échoué."
                    : "✖ Fermeture annulée : la sauvegarde complète a échoué.";
            server.method_3760().method_43514(class_2561.method_43470(failure)
                    .method_27695(new class_124[]{class_124.field_1061, class_124.field_1067}), false);
            return;
        }

        announceFinalAction(server, action);
        // When the panel takes over, the local action is deferred to handlePendingPanelAction or
        // completeMinestratorDispatch.
        if (dispatchMinestrator(server, action)) return;
        performLocalAction(server, action);
    }

    /**
     * Returns true when tick should end here. A handoff for a different server is discarded, one
     * still within its deadline keeps the tick waiting, and an expired one is cleared before the
     * local action runs.
     */
    private static boolean handlePendingPanelAction(MinecraftServer server) {
        PendingPanelAction handoff;
        synchronized (ServerRestartManager.class) {
            handoff = pendingPanelAction;
            if (handoff == null) return false;
            if (handoff.server != server) {
                pendingPanelAction = null;
                return false;
            }
            if (!deadlineReached(handoff.deadlineNanos, System.nanoTime())) return true;
            pendingPanelAction = null;
        }
        RenrenixRpMod.LOGGER.warn(
                "MineStrator n'a pas arrêté le processus dans les {} ms; activation du repli local {}.",
                MINESTRATOR_HANDOFF_TIMEOUT_MILLIS,
                handoff.action == Action.RESTART ? "restart" : "stop");
        performLocalAction(server, handoff.action);
        return true;
    }

    private static boolean dispatchMinestrator(MinecraftServer server, Action action) {
        // Hands off only when server.method_3816() is true and the client's configuration
        // resolution is ready.
        if (!server.method_3816()) return false;
        MinestratorPowerActionClient client = minestratorClient();
        if (!client.resolution().ready()) return false;

        // Deadline is 15_000 ms × 1_000_000 = 1.5e10 ns after now, clamped by safeDeadline.
        PendingPanelAction handoff = new PendingPanelAction(
                server, action, safeDeadline(System.nanoTime(), MINESTRATOR_HANDOFF_TIMEOUT_MILLIS * 1_000_000L));
        synchronized (ServerRestartManager.class) {
            // An existing handoff wins; returning true still keeps tick from acting locally.
            if (pendingPanelAction != null) return true;
            pendingPanelAction = handoff;
        }

        MinestratorPowerActionClient.PowerAction panelAction = action == Action.RESTART
                ? MinestratorPowerActionClient.PowerAction.RESTART
                : MinestratorPowerActionClient.PowerAction.STOP;
        RenrenixRpMod.LOGGER.info("Transfert de l'action {} au panel MineStrator.",
                panelAction == MinestratorPowerActionClient.PowerAction.RESTART ? "restart" : "stop");
        try {
            // The completion may run on another thread, so the result is posted to the server
            // thread with execute before any state changes or a local action.
            client.dispatch(panelAction).whenComplete((delivery, error) -> {
                try {
                    server.execute(() -> completeMinestratorDispatch(handoff, delivery, error));
                } catch (RuntimeException ignored) {
                    // The server no longer accepts tasks.
                }
            });
            return true;
        } catch (RuntimeException exception) {
            synchronized (ServerRestartManager.class) {
                if (pendingPanelAction == handoff) pendingPanelAction = null;
            }
            RenrenixRpMod.LOGGER.warn("Dispatch MineStrator impossible ({}); repli local.",
                    exception.getClass().getSimpleName());
            return false;
        }
    }

    private static void completeMinestratorDispatch(PendingPanelAction handoff,
            MinestratorPowerActionClient.Delivery delivery, Throwable error) {
        synchronized (ServerRestartManager.class) {
            // A completion whose handoff was replaced, timed out or cleared is ignored, which
            // keeps the local action from running twice.
            if (pendingPanelAction != handoff) return;
            if (error == null && delivery != null && delivery.accepted()) {
                RenrenixRpMod.LOGGER.info(
                        "Action MineStrator acceptée (HTTP {}); attente de l'arrêt géré par le panel.",
                        delivery.statusCode());
                // On acceptance the handoff stays pending, so the timeout in
                // handlePendingPanelAction still applies if the process keeps running.
                return;
            }
            pendingPanelAction = null;
        }

        if (error != null) {
            RenrenixRpMod.LOGGER.warn("Échec asynchrone MineStrator ({}); repli local.",
                    error.getClass().getSimpleName());
        } else if (delivery == null) {
            RenrenixRpMod.LOGGER.warn("Réponse MineStrator absente; repli local.");
        } else if (delivery.outcome() == MinestratorPowerActionClient.Outcome.REJECTED) {
            RenrenixRpMod.LOGGER.warn("Action MineStrator refusée (HTTP {}); repli local.", delivery.statusCode());
        } else {
            RenrenixRpMod.LOGGER.warn("Action MineStrator non transmise ({}); repli local.", delivery.failureType());
        }

        // Uses the server recorded in the handoff, the same instance tick compared against.
        performLocalAction(handoff.server, handoff.action);
    }

    /**
     * Only the thread that created the client logs its configuration, and it does so after leaving
     * the lock.
     */
    private static MinestratorPowerActionClient minestratorClient() {
        MinestratorPowerActionClient client;
        boolean created = false;
        synchronized (ServerRestartManager.class) {
            client = minestratorClient;
            if (client == null) {
                client = MinestratorPowerActionClient.fromRuntime();
                minestratorClient = client;
                created = true;
            }
        }
        if (created) logMinestratorConfiguration(client.resolution());
        return client;
    }

    private static void logMinestratorConfiguration(MinestratorPowerActionClient.ConfigurationResolution resolution) {
        if (resolution.state() == MinestratorPowerActionClient.ConfigurationState.READY) {
            RenrenixRpMod.LOGGER.info("Intégration MineStrator active : {}.", resolution.diagnostic());
        } else if (resolution.state() == MinestratorPowerActionClient.ConfigurationState.INVALID) {
            RenrenixRpMod.LOGGER.warn("Intégration MineStrator inactive : {}. Repli local conservé.",
                    resolution.diagnostic());
        } else {
            RenrenixRpMod.LOGGER.info("Intégration MineStrator non configurée; redémarrage local conservé.");
        }
    }

    private static void announceFinalAction(MinecraftServer server, Action action) {
        class_5250 message = action == Action.RESTART
                ? class_2561.method_43470("✦ Redémarrage d'Renrenix…")
                : class_2561.method_43470("✦ Fermeture d'Renrenix…");
        server.method_3760().method_43514(
                message.method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}), false);
    }

    /**
     * For a restart, the replacement JVM must start first. If that throws, a message is sent and
     * the server keeps running with the action dropped. A stop always reaches method_3747(false).
     */
    private static void performLocalAction(MinecraftServer server, Action action) {
        if (action == Action.RESTART) {
            try {
                startReplacementProcess();
            } catch (IOException | IllegalStateException exception) {
                RenrenixRpMod.LOGGER.error("Impossible de préparer le redémarrage local ({}).",
                        exception.getClass().getSimpleName());
                server.method_3760().method_43514(class_2561.method_43470("✖ Redémarrage d'Renrenix reporté : la relève n'est pas encore prête.")
                        .method_27695(new class_124[]{class_124.field_1061, class_124.field_1067}), false);
                return;
            }
        }
        server.method_3747(false);
    }

    /**
     * Compares by difference, the usual way with nanoTime values. Example: with deadline 100, now
     * 99 gives -1, not reached; now 100 gives 0, reached.
     */
    private static boolean deadlineReached(long deadlineNanos, long nowNanos) {
        return nowNanos - deadlineNanos >= 0L;
    }

    private static void scheduleAutomaticRestartIfDue(MinecraftServer server, Instant instant) {
        synchronized (ServerRestartManager.class) {
            Optional<DailyRestartSchedule.Trigger> due = DAILY_RESTART.trigger(instant, lastAutomaticRestartDate);
            // If the trigger is due but a countdown or handoff already exists, nothing is
            // recorded, so a later tick may still act on it.
            if (due.isEmpty() || scheduledAction != null || pendingPanelAction != null) return;

            DailyRestartSchedule.Trigger trigger = due.get();
            int seconds = trigger.secondsRemaining();
            scheduledAction = new ScheduledAction(
                    server, Action.RESTART, trigger.restartAt().toEpochMilli(),
                    shouldAnnounce(seconds) ? seconds : 0);
            lastAutomaticRestartDate = trigger.date();
            if (shouldAnnounce(seconds)) announce(server, Action.RESTART, seconds);
            RenrenixRpMod.LOGGER.info("Redémarrage quotidien Renrenix programmé pour 05:30 (Europe/Paris).");
        }
    }

    /**
     * Mod data is saved before method_39218, whose boolean becomes the result; any
     * RuntimeException counts as failure, so the action is not carried out.
     */
    private static boolean saveServerState(MinecraftServer server) {
        try {
            RpDataManager.saveAll(server);
            MagicManager.saveAll(server);
            boolean saved = server.method_39218(false, true, true);
            if (!saved) RenrenixRpMod.LOGGER.error("Minecraft a refusé la sauvegarde complète précédant l'arrêt.");
            return saved;
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Échec de la sauvegarde complète précédant l'arrêt.", exception);
            return false;
        }
    }

    static boolean shouldAnnounce(int seconds) {
        // Announces at 30, 20 and 10, then at every one of the last five seconds.
        return seconds == 30 || seconds == 20 || seconds == 10 || (seconds >= 1 && seconds <= 5);
    }

    /**
     * Ceiling division. Examples: 1 ms gives 1, 1000 ms gives 1, 1001 ms gives 2; the result is
     * clamped to Integer.MAX_VALUE.
     */
    private static int secondsRemaining(long deadlineEpochMillis, long nowEpochMillis) {
        long millis = deadlineEpochMillis - nowEpochMillis;
        if (millis <= 0L) return 0;
        return (int) Math.min(Integer.MAX_VALUE, ((millis - 1L) / 1_000L) + 1L);
    }

    /**
     * Used for both the epoch-millisecond countdown and the nanoTime handoff deadline; an
     * overflowing sum becomes Long.MAX_VALUE.
     */
    private static long safeDeadline(long nowEpochMillis, long delayMillis) {
        try {
            return Math.addExact(nowEpochMillis, delayMillis);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    private static void announce(MinecraftServer server, Action action, int seconds) {
        String operation = action == Action.RESTART ? "Redémarrage" : "Fermeture";
        // Only exactly 1 takes the singular unit.
        String unit = seconds == 1 ? " seconde" : " secondes";
        class_5250 message = RpText.readable("✦ " + operation + " d'Renrenix dans ",
                        class_124.field_1065, class_124.field_1067)
                .method_10852(RpText.readable(Integer.toString(seconds), class_124.field_1061, class_124.field_1067))
                .method_10852(RpText.readable(unit + ".", class_124.field_1065, class_124.field_1067));
        server.method_3760().method_43514(message, false);
    }

    /**
     * Builds the executable, then a fresh parent-PID property, then the current JVM arguments. It
     * starts the new process before this server stops, and the child waits in
     * awaitPreviousProcess. The new process runs in user.dir and inherits standard input, output
     * and error.
     */
    private static void startReplacementProcess() throws IOException {
        ProcessHandle.Info info = ProcessHandle.current().info();
        String executable = info.command().orElseGet(ServerRestartManager::defaultJavaExecutable);
        String[] currentArguments = info.arguments()
                .orElseThrow(() -> new IllegalStateException("Arguments de lancement Java indisponibles."));
        List<String> command = new ArrayList<>(currentArguments.length + 2);
        command.add(executable);
        command.add("-D" + PARENT_PID_PROPERTY + "=" + ProcessHandle.current().pid());
        // Drop any inherited parent PID so the relaunch only waits for this process.
        Arrays.stream(currentArguments)
                .filter(argument -> !argument.startsWith("-D" + PARENT_PID_PROPERTY + "="))
                .forEach(command::add);
        // The list always holds the executable and the PID property, so a size of 2 or less means
        // the current process reported no arguments at all.
        if (command.size() <= 2) throw new IllegalStateException("Commande de lancement Java vide.");

        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(new File(System.getProperty("user.dir", ".")))
                .redirectInput(ProcessBuilder.Redirect.INHERIT)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        Process replacement = builder.start();
        RenrenixRpMod.LOGGER.info("Processus de remplacement Renrenix lancé (PID {}).", replacement.pid());
    }

    /**
     * Used only when the current process reports no command: java.home/bin/java, or java.exe when
     * os.name contains "win".
     */
    private static String defaultJavaExecutable() {
        String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "java.exe" : "java";
        return Path.of(System.getProperty("java.home"), "bin", executable).toString();
    }

    /**
     * Handoff record checked by identity; its deadline is on the System.nanoTime scale, not the
     * epoch.
     */
    private static final class PendingPanelAction {
        private final MinecraftServer server;
        private final Action action;
        private final long deadlineNanos;

        private PendingPanelAction(MinecraftServer server, Action action, long deadlineNanos) {
            this.server = server;
            this.action = action;
            this.deadlineNanos = deadlineNanos;
        }
    }

    /**
     * Countdown state. lastAnnouncedSeconds is the only mutable field and is written in tick under
     * the class lock.
     */
    private static final class ScheduledAction {
        private final MinecraftServer server;
        private final Action action;
        private final long deadlineEpochMillis;
        private int lastAnnouncedSeconds;

        private ScheduledAction(MinecraftServer server, Action action,
                long deadlineEpochMillis, int lastAnnouncedSeconds) {
            this.server = server;
            this.action = action;
            this.deadlineEpochMillis = deadlineEpochMillis;
            this.lastAnnouncedSeconds = lastAnnouncedSeconds;
        }
    }
}
