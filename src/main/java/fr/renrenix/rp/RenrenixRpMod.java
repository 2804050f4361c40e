/*
 * Wires the mod into Fabric: onInitialize registers sounds, content, network receivers and
 * commands, then hooks player joins, chat, game messages and the server lifecycle. A join first
 * rejects banned or non-whitelisted players, then reloads the RP profile and reconciles per-player
 * state from it. The remaining per-player sync is left to onOfficialClientVerified, which does
 * nothing unless OfficialServerAuth reports the player verified and the join handler has already
 * loaded a profile. Server start clears runtime state, restores or recovers pending data, migrates
 * the schema and recovers NPCs and boats. Server stop ends the vote integration, saves RP and
 * magic data, then clears a long list of manager caches so the next start in the same process
 * begins empty.
 */
package fr.renrenix.rp;

import fr.renrenix.rp.api.RenrenixApiIntegration;
import fr.renrenix.rp.blocks.AlchemyStationGuardMigration;
import fr.renrenix.rp.blocks.ModBlockEntities;
import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.camp.CampManager;
import fr.renrenix.rp.combat.weapon.WeaponReachCapabilityManager;
import fr.renrenix.rp.commands.AlchemyCommands;
import fr.renrenix.rp.commands.ArmorStandProtectionCommands;
import fr.renrenix.rp.commands.AxiomPerformanceCommands;
import fr.renrenix.rp.commands.BiomeCommands;
import fr.renrenix.rp.commands.BoatCommands;
import fr.renrenix.rp.commands.BoundaryWallCommands;
import fr.renrenix.rp.commands.BuntingCommands;
import fr.renrenix.rp.commands.CriticalChanceArgumentType;
import fr.renrenix.rp.commands.DecorativePortalCommands;
import fr.renrenix.rp.commands.DummyCommands;
import fr.renrenix.rp.commands.FixedLightCommands;
import fr.renrenix.rp.commands.ForgeCommands;
import fr.renrenix.rp.commands.KeyCommands;
import fr.renrenix.rp.commands.LifeCommands;
import fr.renrenix.rp.commands.MagicAdministrationCommands;
import fr.renrenix.rp.commands.ManagementNumberArgumentType;
import fr.renrenix.rp.commands.MasteryTreeAdministration;
import fr.renrenix.rp.commands.MuteCommands;
import fr.renrenix.rp.commands.ProfilePictureCommands;
import fr.renrenix.rp.commands.ResourcePackCommands;
import fr.renrenix.rp.commands.ResourceSystemCommands;
import fr.renrenix.rp.commands.RpCommands;
import fr.renrenix.rp.commands.ServerControlCommands;
import fr.renrenix.rp.commands.ShowToastCommands;
import fr.renrenix.rp.commands.SkinRpCommands;
import fr.renrenix.rp.commands.TavernCommands;
import fr.renrenix.rp.commands.VoteAdminCommands;
import fr.renrenix.rp.commands.VoteCommands;
import fr.renrenix.rp.commands.WarningCommands;
import fr.renrenix.rp.compat.AnimatedDoorsCompatibilityPack;
import fr.renrenix.rp.compat.ArchersArsenalCompatibilityPack;
import fr.renrenix.rp.compat.guard.GuardInteropBridge;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.AccessZoneManager;
import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.AmbientZoneManager;
import fr.renrenix.rp.data.RenrenixBackupManager;
import fr.renrenix.rp.data.RenrenixHealthManager;
import fr.renrenix.rp.data.RenrenixMobDropManager;
import fr.renrenix.rp.data.BlockIdentifierManager;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.BoatTicketManager;
import fr.renrenix.rp.data.BoundaryWallManager;
import fr.renrenix.rp.data.BuntingManager;
import fr.renrenix.rp.data.CathedralBellManager;
import fr.renrenix.rp.data.CharacterCreationGameModeManager;
import fr.renrenix.rp.data.CharacterResetConfirmationManager;
import fr.renrenix.rp.data.CharacterResetStorageSnapshot;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.CooldownManager;
import fr.renrenix.rp.data.DataSchemaManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.DecorativePortalManager;
import fr.renrenix.rp.data.DiscreetRayTeleportManager;
import fr.renrenix.rp.data.DontOpenManager;
import fr.renrenix.rp.data.DungeonManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.FixedLightManager;
import fr.renrenix.rp.data.GodModeManager;
import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.data.GuildKeyManager;
import fr.renrenix.rp.data.GuildProgressionManager;
import fr.renrenix.rp.data.HazardousPlacementDispenserBehaviors;
import fr.renrenix.rp.data.HelpopTicketManager;
import fr.renrenix.rp.data.HrpAnnouncementManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.LoadedEntityIndex;
import fr.renrenix.rp.data.MailManager;
import fr.renrenix.rp.data.MobZoneManager;
import fr.renrenix.rp.data.MuteManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.PendingJobChangeManager;
import fr.renrenix.rp.data.PlayerIdentityManager;
import fr.renrenix.rp.data.PlayerJoinGameModeRecovery;
import fr.renrenix.rp.data.PreCharacterSpawnManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RayonTeleportManager;
import fr.renrenix.rp.data.RegenerativeMiningManager;
import fr.renrenix.rp.data.ResourcePackAccessManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.ServerRestartManager;
import fr.renrenix.rp.data.StaffObservationManager;
import fr.renrenix.rp.data.StaffSpeedManager;
import fr.renrenix.rp.data.StaffWhitelistManager;
import fr.renrenix.rp.data.StaminaManager;
import fr.renrenix.rp.data.VanishManager;
import fr.renrenix.rp.entity.ModEntities;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.events.RenrenixEvents;
import fr.renrenix.rp.events.NameTagManager;
import fr.renrenix.rp.events.RpBedRest;
import fr.renrenix.rp.guild.AdventurerJourneyService;
import fr.renrenix.rp.guild.GuildRescueNpcManager;
import fr.renrenix.rp.items.CuirasseOffhandLoadoutManager;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.items.MagicCreativeGroup;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.archer.ArcherQuiverPackets;
import fr.renrenix.rp.jobs.combat.JobCombatRuntime;
import fr.renrenix.rp.jobs.forge.ForgeRescueNpcManager;
import fr.renrenix.rp.jobs.rescue.RescueNpcEngine;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.jobs.tavern.TavernRescueNpcManager;
import fr.renrenix.rp.jobs.tavern.TavernWorkManager;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicWeatherManager;
import fr.renrenix.rp.magic.visual.MagicVisuals;
import fr.renrenix.rp.mining.MiningPredictionServer;
import fr.renrenix.rp.network.AdminMapServerNetworking;
import fr.renrenix.rp.network.AlchemyPackets;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.BlacksmithPackets;
import fr.renrenix.rp.network.DistantRiftNetworking;
import fr.renrenix.rp.network.EmoteServerNetworking;
import fr.renrenix.rp.network.FirstPersonModeLockNetworking;
import fr.renrenix.rp.network.ForgePackets;
import fr.renrenix.rp.network.JusticeDeskPackets;
import fr.renrenix.rp.network.LoginAdmissionQueue;
import fr.renrenix.rp.network.MailPackets;
import fr.renrenix.rp.network.ProfilePicturePackets;
import fr.renrenix.rp.network.ShamanSpiritPackets;
import fr.renrenix.rp.network.SkinRpPackets;
import fr.renrenix.rp.network.SocialPresenceServerNetworking;
import fr.renrenix.rp.network.StaffCapabilityServerState;
import fr.renrenix.rp.network.VotePackets;
import fr.renrenix.rp.npc.voice.NpcVoiceManager;
import fr.renrenix.rp.presence.HrpVisibilityManager;
import fr.renrenix.rp.presence.PlayerPresenceAnnouncements;
import fr.renrenix.rp.screen.ModScreenHandlers;
import fr.renrenix.rp.security.OfficialServerAuth;
import fr.renrenix.rp.skin.SkinRpFeature;
import fr.renrenix.rp.sound.ArmorFootstepSounds;
import fr.renrenix.rp.sound.PaladinUltimateSounds;
import fr.renrenix.rp.sound.ShamanSpiritSounds;
import fr.renrenix.rp.utils.ConsoleNoiseFilter;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.vote.VoteRewardManager;
import fr.renrenix.rp.vote.integration.VoteIntegrationService;
import fr.renrenix.rp.wiki.WikiCommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1928;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenrenixRpMod implements ModInitializer {
    /**
     * Namespace id of the mod, also used as the name of the shared LOGGER below.
     */
    public static final String MOD_ID = "renrenix_rp";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Runs once when Fabric loads the mod. The direct calls register things immediately, while
     * each lambda only runs when its event fires, so everything those lambdas call must already be
     * registered before a server starts or a player joins.
     */
    @Override
    public void onInitialize() {
        ArmorFootstepSounds.register();
        ShamanSpiritSounds.register();
        PaladinUltimateSounds.register();
        AnimatedDoorsCompatibilityPack.register();
        ArchersArsenalCompatibilityPack.register();
        CriticalChanceArgumentType.register();
        ManagementNumberArgumentType.register();
        RenrenixApiIntegration.register();
        GuardInteropBridge.register();
        // Called before the load message and before any content registration. ServerRestartManager
        // is touched again later: registered further down, given runtime state at SERVER_STARTED
        // and cleared both at SERVER_STARTING and SERVER_STOPPING.
        ServerRestartManager.awaitPreviousProcess();
        ConsoleNoiseFilter.install();
        LOGGER.info("Renrenix RP chargé");

        // Content registration keeps the order entities, blocks, block entities, items, then
        // screen handlers, so each group is added after the groups listed before it.
        ModEntities.register();
        TrainingDummyManager.register();
        LoadedEntityIndex.register();
        MobZoneManager.registerLifecycle();
        RenrenixMobDropManager.register();
        ModBlocks.register();
        AlchemyStationGuardMigration.register();
        ModBlockEntities.register();
        ModItems.register();
        JobCombatRuntime.initialize();
        ArcherQuiverPackets.register();
        MagicCreativeGroup.register();
        HazardousPlacementDispenserBehaviors.register();
        ModScreenHandlers.register();
        AdventurerJourneyService.register();
        MagicManager.register();
        MagicVisuals.register();
        DistantRiftNetworking.register();
        CuirasseOffhandLoadoutManager.register();
        ShamanSpiritManager.register();
        ShamanSpiritPackets.registerServer();
        RenrenixPackets.registerServerReceivers();
        JusticeDeskPackets.register();
        RpDocumentItem.registerVanillaDocumentUse();
        StaffCapabilityServerState.register();
        AdminMapServerNetworking.register();
        EmoteServerNetworking.register();
        SocialPresenceServerNetworking.register();
        MailPackets.registerServerReceivers();
        ForgePackets.registerServerReceivers();
        BlacksmithPackets.register();
        NpcVoiceManager.register();
        AlchemyPackets.registerServerReceivers();
        VotePackets.registerServerReceivers();
        ProfilePicturePackets.registerServerReceivers();
        // Skin receivers exist only while runtime application is enabled; the stop hook checks the
        // same flag before clearing SkinRpPackets, so the two stay paired.
        if (SkinRpFeature.isRuntimeApplicationEnabled()) SkinRpPackets.registerServerReceivers();
        OfficialServerAuth.registerReceivers();
        MiningPredictionServer.register();
        RegenerativeMiningManager.register();
        CampManager.register();
        RenrenixEvents.register();
        RpBedRest.register();
        RenrenixHealthManager.register();
        ServerRestartManager.register();
        // Set before the command callback is registered, so VoteCommands already has
        // VoteRewardManager.menuSnapshot as its status source whenever the dispatcher is built.
        VoteCommands.setStatusProvider(VoteRewardManager::menuSnapshot);
        // Runs each time the command dispatcher is built, not during onInitialize itself, so every
        // register call below receives that dispatcher.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The removals run first so the mod's commands are added to a dispatcher where those
            // nodes are already gone; the matching registerBlocked calls at the end of this lambda
            // add their own versions last.
            MeBlocker.removeVanillaMe(dispatcher);
            TpaCommandBlocker.removeRegisteredCommands(dispatcher);
            RpCommands.register(dispatcher);
            WikiCommands.register(dispatcher);
            MasteryTreeAdministration.register(dispatcher);
            ResourceSystemCommands.register(dispatcher);
            MagicAdministrationCommands.register(dispatcher);
            BoatCommands.register(dispatcher);
            ShowToastCommands.register(dispatcher);
            KeyCommands.register(dispatcher);
            WarningCommands.register(dispatcher);
            MuteCommands.register(dispatcher);
            ArmorStandProtectionCommands.register(dispatcher);
            AxiomPerformanceCommands.register(dispatcher);
            FixedLightCommands.register(dispatcher);
            // The only registration that also receives registryAccess; every other command class
            // gets just the dispatcher.
            BiomeCommands.register(dispatcher, registryAccess);
            BoundaryWallCommands.register(dispatcher);
            DecorativePortalCommands.register(dispatcher);
            DummyCommands.register(dispatcher);
            LifeCommands.register(dispatcher);
            BuntingCommands.register(dispatcher);
            ServerControlCommands.register(dispatcher);
            ForgeCommands.register(dispatcher);
            AlchemyCommands.register(dispatcher);
            TavernCommands.register(dispatcher);
            ResourcePackCommands.register(dispatcher);
            VoteCommands.register(dispatcher);
            VoteAdminCommands.register(dispatcher);
            ProfilePictureCommands.register(dispatcher);
            // Skin commands are registered if either skin flag is on, unlike the skin packet
            // receivers, which need the runtime-application flag alone.
            if (SkinRpFeature.isRuntimeApplicationEnabled() || SkinRpFeature.isCreatorGuiEnabled()) SkinRpCommands.register(dispatcher);
            // Added after every other command, so these blocked entries are the final
            // registrations on the dispatcher.
            MeBlocker.registerBlockedMe(dispatcher);
            TpaCommandBlocker.registerBlockedCommands(dispatcher);
        });

        // Join flow, step by step: the three rules are reapplied, then bans, then the whitelist.
        // Each rejection ends the lambda with a return, so a banned player gets only the ban
        // message: no announcement, no profile reload and no state sync.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The same rules are also set at SERVER_STARTED; repeating them here means every join
            // sees them applied.
            disableVanillaNotifications(server);
            final var player = handler.field_14140;
            var activeBan = AdminRankManager.activeBan(server, player);
            if (activeBan.isPresent()) {
                player.field_13987.method_14367(AdminRankManager.banMessage(activeBan.get()));
                return;
            }
            // Checked after the ban test, so a banned player who is also off the whitelist
            // receives the ban message, not this one.
            if (!StaffWhitelistManager.canJoin(player)) {
                player.field_13987.method_14367(class_2561.method_43470("Renrenix est actuellement réservée aux membres autorisés."));
                return;
            }
            // The join line is broadcast only when PlayerPresenceAnnouncements.accepted returns
            // true for this handler; the player's leave line is handed to accepted along with it.
            if (PlayerPresenceAnnouncements.accepted(handler, AdminRankManager.leaveLine(player))) {
                HrpVisibilityManager.broadcast(server, AdminRankManager.joinLine(player));
            }

            // reload returns the profile used further down by the tavern recipe sync and the guild
            // card sync, and it runs before the identity, god-mode, game-mode and spawn hooks that
            // follow.
            RpProfile profile = RpDataManager.reload(player);
            PlayerIdentityManager.onJoin(player);
            fr.renrenix.rp.data.GodModeManager.onJoin(player);
            fr.renrenix.rp.data.CharacterCreationGameModeManager.onProfileLoaded(player);
            fr.renrenix.rp.data.PreCharacterSpawnManager.onProfileLoaded(player);

            OfficialServerAuth.markJoined(player);
            // A save is written only when the sync reports a change; if it returns false, no save
            // is made here.
            if (JobSkillManager.synchronizeTavernRecipeKnowledge(player, profile)) RpDataManager.save(player);
            fr.renrenix.rp.jobs.tavern.TavernWorkManager.recoverPlayerTransactions(player);
            StaffSpeedManager.applyConfigured(player);
            fr.renrenix.rp.data.PendingJobChangeManager.applyOnJoin(player);

            // Invalid cards are pruned before the owned cards are synced against the profile, so
            // the sync only works on what remains; eligibility and key access are recomputed
            // afterwards.
            GuildCardItem.pruneInvalidCards(player);
            GuildCardItem.syncOwnedCards(player, profile);
            GuildProgressionManager.recalculateEligibility(player);
            GuildKeyManager.reconcileKnownAccess(player);
            MailManager.notifyPending(player);
            FirstPersonModeLockNetworking.send(player);
        });

        // Returning false cancels the chat message. A downed player is refused first, whatever the
        // config says; for example, a downed sender with chatRpEnabled false is still blocked and
        // gets the reanimation notice.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            if (fr.renrenix.rp.data.DeathManager.isDowned(sender)) {
                sender.method_7353(RpText.error("Vous êtes en attente de réanimation."), false);
                return false;
            }
            // When chatRpEnabled is false, plain chat passes unchanged. When it is true, every
            // message that reaches this point is refused, with a hint to use the HRP or RP tab.
            if (!RenrenixConfig.get(sender.method_5682()).chatRpEnabled) return true;
            sender.method_7353(RpText.error("Le chat normal est désactivé. Choisissez l’onglet HRP ou RP au-dessus de la barre de saisie."), false);
            return false;
        });

        // Only translatable messages are inspected. A message with key multiplayer.player.joined
        // or multiplayer.player.left returns false and is dropped; every other key, and any text
        // that is not translatable, returns true and is sent. Join lines are instead broadcast by
        // the JOIN handler above.
        ServerMessageEvents.ALLOW_GAME_MESSAGE.register((server, message, overlay) -> {
            var text = message.method_10851();
            if (!(text instanceof class_2588 translatable)) return true;
            String key = translatable.method_11022();
            return !"multiplayer.player.joined".equals(key) && !"multiplayer.player.left".equals(key);
        });

        // These SERVER_STARTING hooks are registered in this order. They reset presence, social
        // presence, restart, reset-confirmation and login-queue state before any SERVER_STARTED
        // work runs.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> PlayerPresenceAnnouncements.clearRuntime());
        ServerLifecycleEvents.SERVER_STARTING.register(server -> fr.renrenix.rp.network.SocialPresenceServerNetworking.clearRuntime());
        ServerLifecycleEvents.SERVER_STARTING.register(server -> fr.renrenix.rp.data.ServerRestartManager.clearRuntime());
        ServerLifecycleEvents.SERVER_STARTING.register(server -> fr.renrenix.rp.data.CharacterResetConfirmationManager.clearRuntime());
        ServerLifecycleEvents.SERVER_STARTING.register(LoginAdmissionQueue::clear);
        // Pending backup restores and character reset snapshots are handled at SERVER_STARTING,
        // ahead of the schema migration and recovery done at SERVER_STARTED. OfficialServerAuth is
        // initialised last in this group.
        ServerLifecycleEvents.SERVER_STARTING.register(RenrenixBackupManager::applyPendingRestore);
        ServerLifecycleEvents.SERVER_STARTING.register(CharacterResetStorageSnapshot::recoverPending);
        ServerLifecycleEvents.SERVER_STARTING.register(OfficialServerAuth::initialize);

        // DataSchemaManager.migrate runs before NPC recovery and before the mute, mining, catalog,
        // announcement and boat initialisers that follow. The console filter is installed a second
        // time here, in addition to the call in onInitialize.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            fr.renrenix.rp.data.ServerRestartManager.initializeRuntime();
            ConsoleNoiseFilter.install();
            fr.renrenix.rp.events.NameTagManager.clearManagedTeams(server);
            disableVanillaNotifications(server);
            DataSchemaManager.migrate(server);
            var npcRecovery = fr.renrenix.rp.data.NpcManager.recover(server);
            // Reports the NpcManager.recover result as a total plus counts repaired in place,
            // respawned and failed.
            LOGGER.info("Réconciliation PNJ : {} entrée(s), {} réparée(s) en place, {} recréée(s), {} échec(s)",
                    npcRecovery.total(), npcRecovery.repairedInPlace(), npcRecovery.respawned(), npcRecovery.failed());
            MuteManager.initialize(server);
            RegenerativeMiningManager.initialize(server);
            ContentCatalogManager.reload(server);
            HrpAnnouncementManager.initialize(server);
            BoatManager.recover(server);
            // The vote integration starts last at startup and is the first thing stopped at
            // SERVER_STOPPING.
            VoteIntegrationService.start(server);
        });
        // Shutdown: stop the vote integration, clear god mode, reset magic weather, save data,
        // then clear runtime state manager by manager.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            VoteIntegrationService.stop(server);
            fr.renrenix.rp.data.GodModeManager.clearRuntime(server);
            MagicWeatherManager.resetAll(server);
            // RP profiles and magic data are saved before their caches are cleared a few lines
            // down; clearing first would drop whatever was in memory without writing it.
            RpDataManager.saveAll(server);
            MagicManager.saveAll(server);
            MagicManager.clearRuntime();
            RpDataManager.clearCache();
            AccessZoneManager.clearRuntime();
            BoundaryWallManager.clearRuntime();
            BlockIdentifierManager.clearRuntime();
            AdminMapServerNetworking.clearRuntime();
            AmbientZoneManager.clearRuntime();
            BuntingManager.clearRuntime();
            BoatManager.clearRuntime();
            fr.renrenix.rp.data.BoatTicketManager.clearRuntime();
            OfficialServerAuth.clearRuntime();
            CharacterCreationGameModeManager.clearRuntime();
            CooldownManager.clearRuntime();
            fr.renrenix.rp.data.CathedralBellManager.clearRuntime();
            DeathManager.clearRuntime();
            DontOpenManager.clearRuntime();
            DungeonManager.clearRuntime();
            DungeonSelectionManager.clearRuntime();
            JobSkillManager.clearRuntime();
            ShamanSpiritManager.clearRuntime(server);
            EconomyManager.clearRuntime();
            GuildDoorManager.clearRuntime();
            GuildKeyManager.clearRuntime();
            InnRoomManager.clearRuntime();
            MailManager.clearRuntime();
            MobZoneManager.clearCache();
            MuteManager.clearRuntime();
            fr.renrenix.rp.data.NpcManager.clearRuntime();
            fr.renrenix.rp.guild.GuildRescueNpcManager.clearRuntime();
            fr.renrenix.rp.jobs.tavern.TavernRescueNpcManager.clearRuntime();
            fr.renrenix.rp.jobs.forge.ForgeRescueNpcManager.clearRuntime();
            RescueNpcEngine.clearRuntime();
            PropertyManager.clearRuntime();
            RegenerativeMiningManager.clear(server);
            RayonTeleportManager.clearRuntime();
            DiscreetRayTeleportManager.clearRuntime();
            StaminaManager.clearRuntime();
            // StaffObservationManager gets the server and a restoreAll call rather than a plain
            // runtime clear; ShamanSpiritManager, WeaponReachCapabilityManager and
            // RegenerativeMiningManager also take the server here.
            StaffObservationManager.restoreAll(server);
            StaffSpeedManager.clearRuntime();
            VanishManager.clearRuntime();
            WeaponReachCapabilityManager.clearRuntime(server);
            RenrenixHealthManager.clearRuntime();
            HrpAnnouncementManager.clearRuntime();
            PlayerIdentityManager.clearRuntime(server);
            fr.renrenix.rp.data.CharacterResetConfirmationManager.clearRuntime();
            LoginAdmissionQueue.clear(server);
            fr.renrenix.rp.network.SocialPresenceServerNetworking.clearRuntime();
            fr.renrenix.rp.data.ServerRestartManager.clearRuntime();
            VoteRewardManager.clearRuntime();
            RenrenixPackets.clearRuntime();
            StaffCapabilityServerState.clearRuntime();
            if (SkinRpFeature.isRuntimeApplicationEnabled()) SkinRpPackets.clearRuntime();
            // The shared JSON storage cache is cleared last, after every manager above has
            // finished its saving and clearing.
            SafeJsonStorage.clearCache();
        });
        // Presence runtime is cleared again after the server has fully stopped, as well as at the
        // next SERVER_STARTING.
        ServerLifecycleEvents.SERVER_STOPPED.register(server ->
                PlayerPresenceAnnouncements.clearRuntime());
    }

    /**
     * Completes the connection once the client has been verified: it re-checks verification,
     * requires the RP profile loaded by the join handler, then sends the mod's per-player sync
     * packets and state in a fixed order.
     */
    public static void onOfficialClientVerified(class_3222 player) {
        // Returns at once for a player who is not verified, so no sync packets are sent to them.
        if (!OfficialServerAuth.isVerified(player)) return;
        // Also sent during the JOIN handler; sending again here means a verified client receives
        // the lock after verification.
        FirstPersonModeLockNetworking.send(player);

        // The profile must already be in RpDataManager's cache from the JOIN handler's reload. If
        // it is missing, the error is logged and nothing below runs, including every sync and the
        // first-connection continuation.
        RpProfile profile = RpDataManager.getLoaded(player).orElse(null);
        if (profile == null) {
            LOGGER.error("Flux de connexion interrompu pour {} : profil RP non chargé.", player.method_7334().getName());
            return;
        }
        CharacterCreationGameModeManager.onVerifiedProfile(player);
        BoatManager.handleJoin(player);
        // A player who has not finished first join gets the welcome and the character-creation
        // notice, but the sync steps below still run for them.
        if (!profile.isFirstJoinCompleted()) {
            player.method_7353(RpText.info("Bienvenue à Renrenix."), false);
            player.method_7353(RpText.error("Vous devez créer votre personnage avant de jouer."), false);
        }
        RenrenixPackets.sendDiscordRpcStatus(player);
        AmbientZoneManager.sync(player);
        BuntingManager.sync(player);
        StaffCapabilityServerState.begin(player);
        HelpopTicketManager.sync(player);
        FixedLightManager.sync(player);
        DecorativePortalManager.sync(player);
        RayonTeleportManager.sync(player);
        DiscreetRayTeleportManager.sync(player);
        fr.renrenix.rp.data.DeathManager.sync(player);
        PlayerJoinGameModeRecovery.recover(player);
        fr.renrenix.rp.data.StaminaManager.sync(player);
        VanishManager.syncFor(player);
        RenrenixPackets.syncObjective(player);
        ResourcePackAccessManager.sync(player);
        // Exactly one path continues the first connection: SkinRpPackets.handleVerifiedJoin when
        // runtime skin application is enabled, otherwise RenrenixPackets.continueFirstConnection.
        if (SkinRpFeature.isRuntimeApplicationEnabled()) {
            SkinRpPackets.handleVerifiedJoin(player);
        } else {
            RenrenixPackets.continueFirstConnection(player);
        }
    }

    /**
     * Sets three boolean entries from class_1928 through the server's method_3767 holder: the
     * first and third to false and the second to true. It is called both at SERVER_STARTED and on
     * every join.
     */
    private static void disableVanillaNotifications(MinecraftServer server) {
        server.method_3767().method_20746(class_1928.field_19409).method_20758(false, server);
        server.method_3767().method_20746(class_1928.field_19400).method_20758(true, server);
        server.method_3767().method_20746(class_1928.field_19388).method_20758(false, server);
    }

}
