package fr.renrenix.rp.vote.integration;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.commands.VoteCommands;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.vote.VoteConfirmationSink;
import fr.renrenix.rp.vote.VoteLinkResult;
import fr.renrenix.rp.vote.VoteRewardManager;
import fr.renrenix.rp.vote.VoteSite;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Starts and stops the automatic vote connectors of a server: the Serveur-Privé OTP poller, the
 * Top.gg relay poller and the local Top.gg webhook, each only when its configuration is complete.
 * Each running connector is installed in VoteRewardManager under its own id, and the vote menu
 * gets links that carry the token the connector will recognise.
 */
public final class VoteIntegrationService {
    static final String SERVEUR_PRIVE_CONNECTOR = "serveur-prive-otp";
    static final String TOP_GG_RELAY_CONNECTOR = "topgg-relay";
    static final String TOP_GG_WEBHOOK_CONNECTOR = "topgg-webhook";

    /** Running integrations per server. Access is synchronized on this map. */
    private static final Map<MinecraftServer, Integration> RUNNING = new WeakHashMap<>();

    private VoteIntegrationService() {}

    /** Stops whatever already runs for this server, then starts from the current config file. */
    public static void start(MinecraftServer server) {
        if (server == null) return;
        stop(server);
        VoteIntegrationConfig config = VoteIntegrationConfig.load(server);
        Integration runtime = new Integration(server, config);
        try {
            runtime.startConnectors();
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Démarrage des intégrations de vote impossible.", exception);
            runtime.close();
            VoteCommands.setLinkProvider(VoteIntegrationService::plainLink);
            return;
        }
        synchronized (RUNNING) {
            RUNNING.put(server, runtime);
        }
        VoteCommands.setLinkProvider(runtime::createLink);
        RenrenixRpMod.LOGGER.info("Intégrations de vote actives : {}.",
                runtime.installed.isEmpty() ? "aucune" : String.join(", ", runtime.installed));
    }

    /** Closes every connector and uninstalls it; links go back to the plain site pages. */
    public static void stop(MinecraftServer server) {
        if (server == null) return;
        Integration runtime;
        synchronized (RUNNING) {
            runtime = RUNNING.remove(server);
        }
        if (runtime != null) {
            runtime.close();
            VoteCommands.setLinkProvider(VoteIntegrationService::plainLink);
        }
    }

    public static void reload(MinecraftServer server) {
        // The stored copy is dropped first, so the connectors start on the file as it is now.
        SafeJsonStorage.invalidate(VoteIntegrationConfig.file(server));
        start(server);
    }

    /** Without a connector, a click on a site never rewards: the site's own page is enough. */
    private static CompletionStage<VoteLinkResult> plainLink(class_3222 player, VoteSite site) {
        return CompletableFuture.completedFuture(VoteLinkResult.success(site.url()));
    }

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger counter = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, prefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static final class Integration {
        private final MinecraftServer server;
        private final VoteIntegrationConfig config;
        private final VotePendingStore pendingStore;
        private final ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(daemonThreads("renrenix-vote-scheduler"));
        private final ExecutorService network =
                Executors.newFixedThreadPool(2, daemonThreads("renrenix-vote-network"));
        private final BoundedJsonHttpClient http;
        private final List<String> installed = new ArrayList<>();
        private final List<AutoCloseable> closeables = new ArrayList<>();
        private ServeurPriveOtpConnector serveurPrive;
        private boolean topGg;

        private Integration(MinecraftServer server, VoteIntegrationConfig config) {
            this.server = server;
            this.config = config;
            this.pendingStore = new VotePendingStore(server);
            this.http = new BoundedJsonHttpClient(config.network, network);
        }

        private void startConnectors() {
            if (config.serveurPriveConfigured()) {
                VoteConfirmationSink sink = install(SERVEUR_PRIVE_CONNECTOR);
                serveurPrive = new ServeurPriveOtpConnector(server, config.serveurPrive, pendingStore, http, scheduler, sink);
                closeables.add(serveurPrive);
                serveurPrive.resumePendingPolls();
            }
            if (config.topGgRelayConfigured()) {
                VoteConfirmationSink sink = install(TOP_GG_RELAY_CONNECTOR);
                TopGgRelayConnector relay = new TopGgRelayConnector(
                        config.topGg, pendingStore, http, scheduler, network, server::execute, sink);
                closeables.add(relay);
                if (relay.start()) {
                    topGg = true;
                } else {
                    uninstall(TOP_GG_RELAY_CONNECTOR);
                }
            }
            if (config.topGgWebhookConfigured()) {
                VoteConfirmationSink sink = install(TOP_GG_WEBHOOK_CONNECTOR);
                VoteWebhookServer webhook = new VoteWebhookServer(server, config, pendingStore, sink, true);
                closeables.add(webhook);
                if (webhook.start()) {
                    topGg = true;
                } else {
                    uninstall(TOP_GG_WEBHOOK_CONNECTOR);
                }
            }
        }

        /**
         * Serveur-Privé links carry a fresh OTP; Top.gg links carry a token kept as pending for
         * the configured minutes, reused while still active. Sites without a running connector get
         * their plain page.
         */
        private CompletionStage<VoteLinkResult> createLink(class_3222 player, VoteSite site) {
            UUID playerUuid = player.method_5667();
            if (site == VoteSite.SERVEUR_PRIVE && serveurPrive != null) {
                return serveurPrive.createLink(playerUuid);
            }
            if (site == VoteSite.TOP_GG && topGg) {
                Instant now = Instant.now();
                Optional<VotePendingStore.PendingVote> existing = pendingStore.findActive(playerUuid, VoteSite.TOP_GG, now);
                if (existing.isPresent()) {
                    return CompletableFuture.completedFuture(VoteLinkResult.success(VoteUrlFactory.topGg(existing.get().token())));
                }
                String token = VoteTokenCodec.newToken();
                Instant expiresAt = now.plus(Duration.ofMinutes(config.topGg.pendingTokenMinutes));
                if (!pendingStore.put(token, playerUuid, VoteSite.TOP_GG, now, expiresAt)) {
                    return CompletableFuture.completedFuture(
                            VoteLinkResult.failure("Le jeton de vote n'a pas pu être sauvegardé en sécurité."));
                }
                return CompletableFuture.completedFuture(VoteLinkResult.success(VoteUrlFactory.topGg(token)));
            }
            return plainLink(player, site);
        }

        private VoteConfirmationSink install(String connectorId) {
            VoteConfirmationSink sink = VoteRewardManager.installConnector(server, connectorId);
            installed.add(connectorId);
            return sink;
        }

        private void uninstall(String connectorId) {
            VoteRewardManager.uninstallConnector(server, connectorId);
            installed.remove(connectorId);
        }

        /** Connectors close first, so nothing confirms once their ids are uninstalled. */
        private void close() {
            for (AutoCloseable closeable : closeables) {
                try {
                    closeable.close();
                } catch (Exception exception) {
                    RenrenixRpMod.LOGGER.warn("Arrêt d'un connecteur de vote incomplet.", exception);
                }
            }
            closeables.clear();
            for (String connectorId : List.copyOf(installed)) {
                uninstall(connectorId);
            }
            scheduler.shutdownNow();
            network.shutdownNow();
        }
    }
}
