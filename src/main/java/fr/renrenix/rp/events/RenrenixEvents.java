/*
 * Registers the mod's server-side hooks with Fabric's connection, player, block, item, entity and
 * tick events, and routes each event through an ordered chain of manager checks. Each interaction
 * callback runs its checks in sequence and returns at the first one that decides, so the order of
 * the checks sets their priority. Inside these chains, field_5811 is the value that lets the next
 * check run. The tick handler calls some managers every tick and others on static interval
 * counters, most of which only advance while players are online. On disconnect, each manager's
 * forget, clear or unload is called for the leaving player.
 */
package fr.renrenix.rp.events;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.blocks.GuildVaultBlock;
import fr.renrenix.rp.combat.weapon.AttackWeaponContext;
import fr.renrenix.rp.combat.weapon.WeaponReachCapabilityManager;
import fr.renrenix.rp.commands.ArmorStandProtectionCommands;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.AccessZoneManager;
import fr.renrenix.rp.data.AmbientZoneManager;
import fr.renrenix.rp.data.BlockIdentifierManager;
import fr.renrenix.rp.data.BlockedPlacementGuard;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.BoundaryWallManager;
import fr.renrenix.rp.data.BuntingManager;
import fr.renrenix.rp.data.CalendarEventManager;
import fr.renrenix.rp.data.CathedralBellManager;
import fr.renrenix.rp.data.CharacterCreationGameModeManager;
import fr.renrenix.rp.data.CharacterResetConfirmationManager;
import fr.renrenix.rp.data.CooldownManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.DiscreetRayTeleportManager;
import fr.renrenix.rp.data.DontOpenManager;
import fr.renrenix.rp.data.DungeonManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.GodModeManager;
import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.data.GuildProgressionManager;
import fr.renrenix.rp.data.HelpopTicketManager;
import fr.renrenix.rp.data.HrpAnnouncementManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.data.MailManager;
import fr.renrenix.rp.data.MobZoneManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.PlayerIdentityManager;
import fr.renrenix.rp.data.PlayerShopManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.data.RayonTeleportManager;
import fr.renrenix.rp.data.RegenerativeMiningManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.StaffObservationManager;
import fr.renrenix.rp.data.StaffSpeedManager;
import fr.renrenix.rp.data.StaminaManager;
import fr.renrenix.rp.data.SurvivalStateManager;
import fr.renrenix.rp.data.VanishManager;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.entity.BenchSeatEntity;
import fr.renrenix.rp.guild.AdventurerJourneyService;
import fr.renrenix.rp.guild.GuildRescueNpcManager;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyRescueNpcManager;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.jobs.forge.ForgeRescueNpcManager;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.jobs.tavern.TavernManager;
import fr.renrenix.rp.jobs.tavern.TavernRescueNpcManager;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicWeatherManager;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.presence.HrpVisibilityManager;
import fr.renrenix.rp.presence.PlayerPresenceAnnouncements;
import fr.renrenix.rp.security.OfficialServerAuth;
import fr.renrenix.rp.utils.NpcRemovalTool;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.vote.VoteRewardManager;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1534;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static state. The interval counters below are static, and each is set back to 0 only
 * at the moment its own work runs.
 */
public final class RenrenixEvents {
    /**
     * Read only at the top of trySitOnCompatibleSeat. When it is false, that method returns
     * field_5811 before it looks at the block.
     */
    private static final boolean COMPATIBLE_SEATS_ENABLED = true;
    /**
     * Passed as the last constructor argument of the BenchSeatEntity that trySitOnCompatibleSeat
     * creates.
     */
    private static final double PLAYER_SEATED_HEIGHT_OFFSET = 0.035;
    /**
     * Inn ticks run every 20 counted ticks. innTicker only advances while config.npcsEnabled is
     * true, because the && test stops before the increment.
     */
    private static final int INN_TICK_INTERVAL_TICKS = 20;
    /**
     * Interval counters for onServerTick. Each is pre-incremented and compared with >=, then reset
     * to 0 when its work runs, so an interval of N runs the work on every Nth counted tick. A
     * counter placed after the no-player return, or behind a config flag tested first with &&,
     * stops counting while that condition fails and resumes from its last value.
     */
    private static int saveTicker = 0;
    private static int nameTicker = 0;
    private static int mobZoneTicker = 0;
    private static int mobZoneCleanupTicker = 0;
    private static int justiceTicker = 0;
    private static int discordRpcTicker = 0;
    private static int dungeonTicker = 0;
    private static int innTicker = 0;
    private static int salaryTicker = 0;
    private static int accessZoneTicker = 0;
    private static int propertyTicker = 0;
    private static int guildBankAlertTicker = 0;
    private static int buntingTicker = 0;
    private static int calendarEventTicker = 0;
    private static int questZoneTicker = 0;
    private static int rayonTicker = 0;
    private static int runtimeMaintenanceTicker = 0;
    private static int dungeonBossBarTicker = 0;
    private static int ambienceTicker = 0;
    private static int jobSkillTicker = 0;
    private static int survivalStateTicker = 0;
    private static int objectiveTicker = 0;
    private static int promotionEligibilityTicker = 0;
    private static int tavernRescueTicker = 0;
    private static int forgeRescueTicker = 0;
    private static int alchemyRescueTicker = 0;

    private RenrenixEvents() {}

    /**
     * Each call adds another listener to every event below, so the handlers run once per call
     * made.
     */
    public static void register() {
        BlockIdentifierManager.registerNetworking();
        // The join work is queued with server.execute, so it runs on the server thread after the
        // callback has returned. The four per-player steps run in order for the joining player,
        // and NameTagManager.sync then receives the whole server.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            VoteRewardManager.deliverPendingRewards(handler.field_14140);
            PlayerShopManager.recoverMarketTransactions(handler.field_14140);
            AdventurerJourneyService.recoverPending(handler.field_14140);
            SurvivalStateManager.restoreDamageability(handler.field_14140);
            NameTagManager.sync(server);
        }));
        // Runs inline on disconnect. The departure announcement goes first, then each manager's
        // cleanup for the leaving player. MoneyManager.sync and DeathManager.markDisconnected come
        // before the final MagicManager.unload, CharacterCreationGameModeManager.forgetRuntime and
        // RpDataManager.unload calls.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            PlayerPresenceAnnouncements.disconnected(handler);
            PlayerIdentityManager.onDisconnect(handler.field_14140);
            GodModeManager.onDisconnect(handler.field_14140);
            CharacterResetConfirmationManager.forget(handler.field_14140);
            NameTagManager.forget(handler.field_14140);
            BuntingManager.clearSelection(handler.field_14140);
            AccessZoneManager.forget(handler.field_14140);
            BoundaryWallManager.forget(handler.field_14140);
            BlockIdentifierManager.forget(handler.field_14140);
            AmbientZoneManager.forget(handler.field_14140);
            CooldownManager.forget(handler.field_14140);
            DungeonSelectionManager.clear(handler.field_14140);
            InnRoomManager.forget(handler.field_14140);
            NpcManager.forget(handler.field_14140);
            PropertyManager.forget(handler.field_14140);
            RayonTeleportManager.forget(handler.field_14140);
            DiscreetRayTeleportManager.forget(handler.field_14140);
            RenrenixPackets.clearPlayerContext(handler.field_14140);
            OfficialServerAuth.forget(handler.field_14140);
            StaminaManager.forget(handler.field_14140);
            StaffObservationManager.forget(handler.field_14140);
            WeaponReachCapabilityManager.forget(handler.field_14140);
            MoneyManager.sync(handler.field_14140);
            DeathManager.markDisconnected(handler.field_14140);
            VanishManager.clear(handler.field_14140);
            JobSkillManager.forget(handler.field_14140);
            GuildRescueNpcManager.forget(handler.field_14140);
            TavernRescueNpcManager.forget(handler.field_14140);
            ForgeRescueNpcManager.forget(handler.field_14140);
            MagicManager.unload(handler.field_14140);
            CharacterCreationGameModeManager.forgetRuntime(handler.field_14140);
            RpDataManager.unload(handler.field_14140);
        });
        // ShamanSpiritManager.onOwnerDeath runs before DeathManager.handleDeath decides. It
        // therefore runs even when handleDeath returns false and the death is cancelled.
        ServerPlayerEvents.ALLOW_DEATH.register((player, source, amount) -> {
            ShamanSpiritManager.onOwnerDeath(player);
            return DeathManager.handleDeath(player, source, amount);
        });
        // BoundaryWallManager.forget is given both player objects that the respawn event supplies.
        // Staff speed and the character-creation game mode are then applied to the new one.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            BoundaryWallManager.forget(oldPlayer);
            BoundaryWallManager.forget(newPlayer);
            StaffSpeedManager.afterRespawn(newPlayer);
            CharacterCreationGameModeManager.enforce(newPlayer);
        });
        // Outside creative mode, only blocks of regenerative mining zones, and those that
        // canBreakPlacedBlock lets the player take back in a property, may be broken.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) ->
                player.method_7337() || player instanceof class_3222 serverPlayer
                        && world instanceof class_3218 serverWorld
                        && (RegenerativeMiningManager.isProtected(serverWorld, pos)
                        || PropertyManager.canBreakPlacedBlock(serverPlayer, serverWorld, pos, true)));
        // Records the broken block for the property system first and then awards gathering
        // experience. Both steps happen only for a class_3222 in a class_3218.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (player instanceof class_3222 serverPlayer && world instanceof class_3218 serverWorld) {
                PropertyManager.recordBrokenBlock(serverPlayer, serverWorld, pos, state);
                JobSkillManager.awardGatheringExperience(serverPlayer, state, pos);
            }
        });
        // instanceof is false for null and for any other type, so combat experience is awarded
        // only when damageSource.method_5529() returns a class_3222.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            class_1297 sourceEntity = damageSource.method_5529();
            if (sourceEntity instanceof class_3222 player) {
                JobSkillManager.awardCombatExperience(player, entity);
            }
        });
        // On the side where method_8608() is false, a class_3222 is checked in a fixed order:
        // downed, then StaminaManager, then role weapon rules. Each of these refuses with
        // method_22431. A GRIMOIRE_REANIMATION that starts a revival returns method_22427, and
        // every other case, including every call where method_8608() is true, returns
        // method_22430.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (!world.method_8608() && player instanceof class_3222 serverPlayer
                    && DeathManager.isDowned(serverPlayer)) {
                return class_1271.method_22431(player.method_5998(hand));
            }
            if (!world.method_8608() && player instanceof class_3222 serverPlayer
                    && StaminaManager.denyCombatItemUse(serverPlayer, serverPlayer.method_5998(hand))) {
                return class_1271.method_22431(serverPlayer.method_5998(hand));
            }
            if (!world.method_8608() && player instanceof class_3222 serverPlayer
                    && denyForbiddenWeaponUse(serverPlayer, serverPlayer.method_5998(hand),
                            RoleEquipmentRules.UseContext.USE_ITEM)) {
                return class_1271.method_22431(serverPlayer.method_5998(hand));
            }
            // startNearestRevival is reached only when the held stack is the grimoire. If it
            // returns false, the call falls through to method_22430.
            if (!world.method_8608() && player instanceof class_3222 serverPlayer
                    && serverPlayer.method_5998(hand).method_31574(ModItems.GRIMOIRE_REANIMATION)
                    && DeathManager.startNearestRevival(serverPlayer, hand))
                return class_1271.method_22427(serverPlayer.method_5998(hand));
            return class_1271.method_22430(player.method_5998(hand));
        });
        ServerTickEvents.END_SERVER_TICK.register(RenrenixEvents::onServerTick);

        // Only the main hand (field_5808) goes on; other hands return field_5811. Without the
        // selection tool, a block for which RegenerativeMiningManager.isProtected is true returns
        // field_5811 so breaking can proceed, matching the break rule above. Otherwise the inn and
        // property handlers get a turn, and anyone for whom method_7337() is false is refused unless
        // canBreakPlacedBlock lets them take the block back.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (!world.method_8608() && player instanceof class_3222 staff) {
                // The downed check comes before the hand check, so a downed player is refused with
                // either hand.
                if (DeathManager.isDowned(staff)) return class_1269.field_5814;
                if (hand != class_1268.field_5808) return class_1269.field_5811;
                if (!DungeonSelectionManager.isTool(staff.method_5998(hand))) {
                    if (RegenerativeMiningManager.isProtected(world, pos)) return class_1269.field_5811;
                    class_1269 innResult = InnRoomManager.handleDoorAttack(staff, world, pos);
                    if (innResult != class_1269.field_5811) return innResult;
                    class_1269 propertyResult = PropertyManager.handleBlockAttack(staff, world, pos);
                    if (propertyResult != class_1269.field_5811) return propertyResult;
                    return staff.method_7337() || PropertyManager.canBreakPlacedBlock(staff, (class_3218) world, pos, true)
                            ? class_1269.field_5811 : class_1269.field_5814;
                }
                // With the selection tool, a non-staff player gets field_5814 and no point is set.
                // Staff set the first corner here, and the use-block hook sets the second corner
                // with the same tool.
                if (!RenrenixPermissions.isStaff(staff)) return class_1269.field_5814;
                DungeonSelectionManager.setFirst(staff, pos);
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        });
        // On the side where method_8608() is false, checks run in this order: downed, bed, seat,
        // block placement and off-hand. The main hand then goes either to the selection tool or to
        // the chain of door, lock, guild bank, bunting, inn, sale and property handlers.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.method_8608()) {
                // On the side where method_8608() is true, only a main-hand click on a seat block
                // returns field_5812; everything else returns field_5811.
                if (hand == class_1268.field_5808 && isCompatibleSeatBlock(world.method_8320(hitResult.method_17777()))) {
                    return class_1269.field_5812;
                }
                return class_1269.field_5811;
            }
            if (player instanceof class_3222 staff) {
                if (DeathManager.isDowned(staff)) return class_1269.field_5814;
                // The bed test comes before any hand filter. A class_2244 block clicked with
                // either hand therefore goes to RpBedRest.enter, and its result is returned as is.
                if (world.method_8320(hitResult.method_17777()).method_26204() instanceof class_2244) {
                    return RpBedRest.enter(staff, hitResult.method_17777());
                }
                if (hand == class_1268.field_5808) {
                    // Only a main-hand click can seat the player. A field_5811 from
                    // trySitOnCompatibleSeat lets the checks below run.
                    class_1269 seatResult = trySitOnCompatibleSeat(staff, (class_3218) world, hitResult.method_17777());
                    if (seatResult != class_1269.field_5811) return seatResult;
                }
                // Runs for both hands, and only when method_7337() is false and the held item is a
                // class_1747. canPlaceBlock is checked at the class_1750's method_8037() rather
                // than at the clicked position. When placement is refused, both positions go to
                // BlockedPlacementGuard.reconcile.
                if (!staff.method_7337() && staff.method_5998(hand).method_7909() instanceof class_1747) {
                    class_1750 placement = new class_1750(staff, hand, staff.method_5998(hand), hitResult);
                    if (!PropertyManager.canPlaceBlock(staff, (class_3218) world, placement.method_8037(), true)) {
                        BlockedPlacementGuard.reconcile(staff, hand, (class_3218) world, hitResult.method_17777(), placement.method_8037());
                        return class_1269.field_5814;
                    }
                }
                // Off-hand clicks that get this far pass with field_5811, so the handlers below
                // only ever see main-hand clicks.
                if (hand != class_1268.field_5808) return class_1269.field_5811;
                if (!DungeonSelectionManager.isTool(staff.method_5998(hand))) {
                    class_1269 guildDoorResult = GuildDoorManager.handleDoorUse(staff, (class_3218) world, hitResult.method_17777());
                    if (guildDoorResult != class_1269.field_5811) return guildDoorResult;
                    // A block that DontOpenManager protects is refused for everyone except staff,
                    // with a chat error and a sound.
                    if (DontOpenManager.isProtected(staff.method_5682(), world, hitResult.method_17777())
                            && !RenrenixPermissions.isStaff(staff)) {
                        staff.method_7353(RpText.error("Ce bloc est verrouill\u00e9."), false);
                        staff.method_17356(class_3417.field_14731, class_3419.field_15248, 0.6F, 0.9F);
                        return class_1269.field_5814;
                    }
                    // A position that EconomyManager marks as a guild bank chest opens the guild
                    // bank menu and returns field_5812. The exception is a GuildVaultBlock at that
                    // position, which goes on to the handlers below.
                    if (world instanceof class_3218 serverWorld
                            && EconomyManager.isGuildBankChest(serverWorld, hitResult.method_17777())
                            && !(world.method_8320(hitResult.method_17777()).method_26204() instanceof GuildVaultBlock)) {
                        RenrenixPackets.openGuildBankMenu(
                                staff,
                                serverWorld,
                                hitResult.method_17777(),
                                "Coffre de Banque de Guilde");
                        return class_1269.field_5812;
                    }
                    class_1269 buntingResult = BuntingManager.handleFenceUse(staff, world, hand, hitResult.method_17777());
                    if (buntingResult != class_1269.field_5811) return buntingResult;
                    class_1269 innResult = InnRoomManager.handleDoorUse(staff, world, hitResult.method_17777());
                    if (innResult != class_1269.field_5811) return innResult;
                    class_1269 saleResult = PropertyManager.tryOpenSaleGui(staff, world, hitResult.method_17777());
                    if (saleResult != class_1269.field_5811) return saleResult;
                    // PropertyManager.handleBlockUse has the last word, and its result is returned
                    // even when it is field_5811.
                    return PropertyManager.handleBlockUse(staff, world, hitResult.method_17777());
                }
                // With the selection tool, non-staff are refused and staff set the second corner.
                if (!RenrenixPermissions.isStaff(staff)) return class_1269.field_5814;
                DungeonSelectionManager.setSecond(staff, hitResult.method_17777());
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Entity use is handled only for a class_3222 on the side where method_8608() is
            // false. A downed player is refused before any other check.
            if (world.method_8608() || !(player instanceof class_3222 viewer)) return class_1269.field_5811;
            if (DeathManager.isDowned(viewer)) return class_1269.field_5814;
            if (ArmorStandProtectionCommands.isProtected(entity)) {
                viewer.method_7353(RpText.error("Armor Stand prot\u00e9g\u00e9 : son \u00e9quipement est verrouill\u00e9."), true);
                return class_1269.field_5814;
            }
            // The removal tool deletes only unregistered RenrenixNpcEntity instances that are not
            // corpses. Registered NPCs are refused with a pointer to the delete command.
            if (NpcRemovalTool.isTool(viewer.method_5998(hand))) {
                if (!RenrenixPermissions.canManageNpcsAndInns(viewer.method_5671())) {
                    viewer.method_7353(RpText.error("Cet outil est r\u00e9serv\u00e9 au staff."), true);
                    return class_1269.field_5814;
                }
                if (!(entity instanceof RenrenixNpcEntity)) {
                    viewer.method_7353(RpText.error("Cette entit\u00e9 n'est pas un PNJ Renrenix."), true);
                    return class_1269.field_5812;
                }
                if (DeathManager.isCorpse((RenrenixNpcEntity) entity)) {
                    viewer.method_7353(RpText.error("Un cadavre RP ne peut pas \u00eatre supprim\u00e9 avec cet outil."), true);
                    return class_1269.field_5812;
                }
                NpcManager.Npc registered = NpcManager.findByEntityUuid(viewer.method_5682(), entity.method_5667());
                if (registered != null) {
                    viewer.method_7353(RpText.error("Ce PNJ est enregistr\u00e9. Utilisez /pnj delete " + registered.id + " confirmer."), true);
                    return class_1269.field_5812;
                }
                // The entity is removed with method_31472 only after the permission, type, corpse
                // and registration checks have all passed.
                entity.method_31472();
                viewer.method_17356(class_3417.field_26979, class_3419.field_15248, 0.8F, 0.85F);
                viewer.method_7353(RpText.success("PNJ orphelin supprim\u00e9."), true);
                return class_1269.field_5812;
            }
            // A corpse reacts only to GRIMOIRE_REANIMATION. With any other item it falls through
            // to the NPC lookup below.
            if (entity instanceof RenrenixNpcEntity corpse && DeathManager.isCorpse(corpse)) {
                if (viewer.method_5998(hand).method_31574(ModItems.GRIMOIRE_REANIMATION)) {
                    DeathManager.startRevival(viewer, corpse, hand);
                    return class_1269.field_5812;
                }
            }
            // The removal tool and corpse revival above run even when config.npcsEnabled is false.
            // From here on, disabled NPCs and entities that are not registered NPCs return
            // field_5811.
            RenrenixConfig config = RenrenixConfig.get(viewer.method_5682());
            if (!config.npcsEnabled) return class_1269.field_5811;
            NpcManager.Npc npc = NpcManager.findByEntityUuid(viewer.method_5682(), entity.method_5667());
            if (npc == null) return class_1269.field_5811;
            NpcManager.protectKnownNpc(viewer.method_5682(), entity);
            // When NpcServiceAccess refuses, field_5812 is returned and no service or menu below
            // is reached.
            if (!NpcServiceAccess.allowInteraction(viewer, npc)) return class_1269.field_5812;
            // Special services are tried in this order: blacksmith, guild rescue, tavern rescue,
            // forge rescue, then alchemy rescue. The first one that claims the NPC ends the
            // interaction with field_5812.
            if (BlacksmithNpcManager.interact(viewer, npc)) return class_1269.field_5812;
            if (GuildRescueNpcManager.isRescueNpc(viewer.method_5682(), npc)) {
                GuildRescueNpcManager.interact(viewer, npc);
                return class_1269.field_5812;
            }
            if (TavernRescueNpcManager.isManagedNpc(viewer.method_5682(), npc)) {
                var tavern = TavernManager.byNpcId(viewer.method_5682(), npc.id);
                // The inn opens only if beginSession succeeds and TavernManager.byNpcId finds a
                // tavern for the NPC's id. If either fails, the refusal message is shown instead.
                if (TavernRescueNpcManager.beginSession(viewer, npc) && tavern != null) {
                    RenrenixPackets.tryUseInn(viewer, npc);
                } else {
                    viewer.method_7353(RpText.error("Ce service de secours n'accepte plus de nouveau client."), false);
                }
                return class_1269.field_5812;
            }
            if (ForgeRescueNpcManager.isManagedNpc(viewer.method_5682(), npc)) {
                ForgeRescueNpcManager.interact(viewer, npc);
                return class_1269.field_5812;
            }
            if (AlchemyRescueNpcManager.isManagedNpc(viewer.method_5682(), npc)) {
                AlchemyRescueNpcManager.interact(viewer, npc);
                return class_1269.field_5812;
            }
            // reactToReputation runs for every NPC that reaches this point. When
            // handleNpcStepInteraction returns true, no menu opens.
            NpcManager.reactToReputation(viewer, npc);
            if (QuestManager.handleNpcStepInteraction(viewer, npc)) return class_1269.field_5812;
            // Role dispatch checks the guild roles first, then quest NPCs, robbery targets and the
            // fixed roles. Scribe, calendar and shop also match on job, trade menus open for trade
            // roles or NPCs with offers, and any other NPC gets the generic menu. Every branch
            // ends with field_5812.
            if ("personnelguilde".equals(npc.role)) RenrenixPackets.openGuildPersonnel(viewer, npc);
            else if ("gestionguilde".equals(npc.role)) RenrenixPackets.openGuildManagement(viewer, npc);
            else if (QuestManager.isQuestNpc(npc)) {
                // A quest NPC first tries to complete a quest for the viewer. Its board opens only
                // when tryCompleteQuestByNpc returns false.
                if (RenrenixPackets.tryCompleteQuestByNpc(viewer)) return class_1269.field_5812;
                RenrenixPackets.openQuestBoard(viewer, npc);
            }
            else if (EconomyManager.isGuildBankRobberyTarget(npc)) {
                // For a robbery target, acknowledgement is tried first. When method_5715() is
                // true, a robbery start is attempted and its message shown only if
                // result.showChat(); otherwise the bank menu opens.
                if (EconomyManager.acknowledgeGuildBankRobbery(viewer, npc)) return class_1269.field_5812;
                if (viewer.method_5715()) {
                    EconomyManager.RobberyStartResult result = EconomyManager.beginGuildBankRobbery(viewer, npc);
                    if (result.showChat()) {
                        viewer.method_7353(RpText.error(result.message()), false);
                        viewer.method_17356(class_3417.field_14731, class_3419.field_15248, 0.65F, 0.8F);
                    }
                    return class_1269.field_5812;
                }
                RenrenixPackets.openBankMenu(viewer, npc);
            }
            else if ("banque".equals(npc.role)) RenrenixPackets.openBankMenu(viewer, npc);
            else if ("justice".equals(npc.role)) RenrenixPackets.openJusticeBoard(viewer, npc);
            else if ("scribe".equals(npc.role) || "scribe".equals(npc.job)) RenrenixPackets.openDocumentScribe(viewer, npc);
            else if ("calendrier".equals(npc.role) || "chroniqueur".equals(npc.job)) {
                showCalendarNpc(viewer, npc);
            }
            else if ("boutique".equals(npc.role) || "boutiquier".equals(npc.job)) RenrenixPackets.openPlayerShopBoard(viewer, npc);
            else if ("auberge".equals(npc.role)) RenrenixPackets.tryUseInn(viewer, npc);
            else if ("propriete".equals(npc.role)) {
                // A property NPC opens the generic menu when handlePropertyNpc returns false.
                if (!PropertyManager.handlePropertyNpc(viewer, npc)) RenrenixPackets.openNpcMenu(viewer, npc);
            }
            else if (NpcTradeManager.isTradeRole(npc.role) || NpcTradeManager.hasOffers(viewer.method_5682(), npc.id)) RenrenixPackets.openMerchantMenu(viewer, npc);
            else RenrenixPackets.openNpcMenu(viewer, npc);
            return class_1269.field_5812;
        });

        // Refusals run in this order: downed, stamina, role weapon rules, corpse, protected armor
        // stand, and class_1534 for players whose method_7337() is false. Known NPCs come last and
        // are checked only while NPCs are enabled. Only an attack that passes every check returns
        // field_5811.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.method_8608() || !(player instanceof class_3222 attacker)) return class_1269.field_5811;
            if (DeathManager.isDowned(attacker)) return class_1269.field_5814;
            // The weapon comes from AttackWeaponContext for this player's UUID when it holds one,
            // and otherwise from the stack in the given hand. The stamina and role checks both use
            // that stack.
            class_1799 attackWeapon = AttackWeaponContext.current(attacker.method_5667())
                    .orElseGet(() -> attacker.method_5998(hand));
            if (StaminaManager.denyCombatItemUse(attacker, attackWeapon)) return class_1269.field_5814;
            if (denyForbiddenWeaponUse(attacker, attackWeapon, RoleEquipmentRules.UseContext.ATTACK_ENTITY)) return class_1269.field_5814;
            if (DeathManager.isCorpse(entity)) return class_1269.field_5814;
            if (ArmorStandProtectionCommands.isProtected(entity)) {
                attacker.method_7353(RpText.error("Armor Stand prot\u00e9g\u00e9 : impossible de le modifier."), true);
                return class_1269.field_5814;
            }
            if (entity instanceof class_1534 && !attacker.method_7337()) return class_1269.field_5814;
            RenrenixConfig config = RenrenixConfig.get(attacker.method_5682());
            if (config.npcsEnabled && NpcManager.protectKnownNpc(attacker.method_5682(), entity)) {
                return class_1269.field_5814;
            }
            // Combat is marked only for class_1309 targets, and only after the attack has passed
            // every refusal above.
            if (entity instanceof class_1309) JobSkillManager.markCombat(attacker);
            return class_1269.field_5811;
        });
    }

    /**
     * Returns false, with no message, when the stack is allowed. Otherwise it sends the denied
     * message from RoleEquipmentRules and returns true, so the caller refuses the action.
     */
    private static boolean denyForbiddenWeaponUse(
            class_3222 player,
            class_1799 stack,
            RoleEquipmentRules.UseContext context) {
        if (!RoleEquipmentRules.isForbidden(player, stack, context)) return false;
        player.method_7353(
                RpText.error(RoleEquipmentRules.deniedMessage(player, stack)),
                true);
        return true;
    }

    /**
     * Returns field_5811 when seats are off, when method_5765() or method_5715() is true, or when
     * the block is not a seat block, so the caller's chain goes on. Existing seats at this block
     * are checked in list order. An occupied one stops the method with an error and field_21466,
     * and free ones are removed with method_31472. Seats removed before an occupied one was found
     * stay removed.
     */
    private static class_1269 trySitOnCompatibleSeat(class_3222 player, class_3218 world, class_2338 pos) {
        if (!COMPATIBLE_SEATS_ENABLED) return class_1269.field_5811;
        if (player.method_5765() || player.method_5715()) return class_1269.field_5811;
        class_2680 state = world.method_8320(pos);
        if (!isCompatibleSeatBlock(state)) return class_1269.field_5811;

        // The search box is the block's class_238 passed through method_1014(1.5D), and
        // isForBench(pos) narrows the results to seats bound to this block.
        List<BenchSeatEntity> seats = world.method_8390(
                BenchSeatEntity.class,
                new class_238(pos).method_1014(1.5D),
                seat -> seat.isForBench(pos));
        for (BenchSeatEntity seat : seats) {
            if (seat.method_5782()) {
                player.method_7353(RpText.error("Ce si\u00e8ge est d\u00e9j\u00e0 occup\u00e9."), false);
                return class_1269.field_21466;
            }
            seat.method_31472();
        }

        // The seat's x and z come from class_243.method_24953(pos). Its y is the block's y plus
        // compatibleSeatHeight, minus CompatibleSeatOffsets.loweringFor for the block id. At y 64,
        // with a height of 0.39 and a lowering of 0.05, the seat sits at 64.34.
        class_243 center = class_243.method_24953(pos);
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        double seatY = pos.method_10264() + compatibleSeatHeight(world, pos, state)
                - CompatibleSeatOffsets.loweringFor(blockId);
        BenchSeatEntity seat = new BenchSeatEntity(world, pos, center.field_1352, seatY, center.field_1350,
                player.method_36454(), false, PLAYER_SEATED_HEIGHT_OFFSET);
        world.method_8649(seat);
        // The seat is spawned before method_5873 attaches the player to it. The caller returns
        // field_21466 and stops its chain.
        player.method_5873(seat, true);
        return class_1269.field_21466;
    }

    /**
     * Blocks in the minecraft and renrenix_rp namespaces never count as seats. In any other
     * namespace, a block counts when its lowercased path contains one of the listed English or
     * French furniture words. For example, somemod:oak_bench matches through bench, while
     * minecraft:oak_stairs is rejected by its namespace.
     */
    private static boolean isCompatibleSeatBlock(class_2680 state) {
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        String namespace = id.method_12836().toLowerCase(Locale.ROOT);
        String path = id.method_12832().toLowerCase(Locale.ROOT);
        if ("minecraft".equals(namespace) || "renrenix_rp".equals(namespace)) return false;
        return path.contains("chair") || path.contains("chaise") || path.contains("seat")
                || path.contains("stool") || path.contains("bench") || path.contains("throne")
                || path.contains("armchair") || path.contains("fauteuil")
                || path.contains("tabouret") || path.contains("banc") || path.contains("sofa")
                || path.contains("couch") || path.contains("canape") || path.contains("pew");
    }

    // Picks the top of the broadest box close to sitting height, clamped to a sane range.
    private static double compatibleSeatHeight(class_3218 world, class_2338 pos, class_2680 state) {
        // Uses the shape from method_26194 and falls back to method_26172 when that shape is
        // empty. If both are empty, 0.5 is returned directly, with no scoring and no clamp.
        class_265 shape = state.method_26194(world, pos, class_3726.method_16194());
        if (shape.method_1110()) shape = state.method_26172(world, pos, class_3726.method_16194());
        if (shape.method_1110()) return 0.5D;
        double bestHeight = Double.NaN;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (class_238 part : shape.method_1090()) {
            double width = part.field_1320 - part.field_1323;
            double depth = part.field_1324 - part.field_1321;
            double thickness = part.field_1325 - part.field_1322;
            double top = part.field_1325;
            // Boxes whose top lies outside 0.28 to 0.84, or that are narrower than 0.24 on either
            // horizontal side, are skipped. Thin legs and tall backrests drop out this way.
            if (top < 0.28D || top > 0.84D || width < 0.24D || depth < 0.24D) continue;
            double horizontalArea = width * depth;
            double shortestSide = Math.min(width, depth);
            // The score rewards area and the shorter side, and penalises distance from 0.52 and
            // thickness above 0.34. A full-width box from 0 to 0.5 scores 0.45 + 0.75 - 0.043 -
            // 0.08 = 1.077, and the method then returns 0.5 - 0.11 = 0.39.
            double score = horizontalArea * 0.45D + shortestSide * 0.75D
                    - Math.abs(top - 0.52D) * 2.15D
                    - Math.max(0.0D, thickness - 0.34D) * 0.50D;
            // The strict > keeps the first box on a tie.
            if (score > bestScore) {
                bestScore = score;
                bestHeight = top;
            }
        }
        // When no box qualified, 0.52 times the field_1325 of shape.method_1107() is used instead.
        // If that field_1325 is 1.0, this gives 0.52, which becomes 0.41 after the offset below.
        if (Double.isNaN(bestHeight)) bestHeight = shape.method_1107().field_1325 * 0.52D;
        // The chosen top minus 0.11 is clamped to the range 0.34 to 0.62. A top of 0.84 gives
        // 0.73, which is clamped to 0.62.
        return Math.max(0.34D, Math.min(0.62D, bestHeight - 0.11D));
    }

    /**
     * Opens the calendar menu first and then plays a sound to the player.
     */
    private static void showCalendarNpc(class_3222 player, NpcManager.Npc npc) {
        RenrenixPackets.openCalendarMenu(player, npc);
        player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15248, 0.45F, 1.25F);
    }

    /**
     * Everything before the player check runs on every tick, whether or not anyone is online. This
     * covers presence reconciliation, broadcast of deferred departures, staff and security ticks,
     * cache pruning every 1200 ticks, and the rescue and inn schedules.
     */
    private static void onServerTick(MinecraftServer server) {
        PlayerPresenceAnnouncements.reconcile(server);
        for (class_2561 announcement : PlayerPresenceAnnouncements.drainDeferredDepartures()) {
            HrpVisibilityManager.broadcast(server, announcement);
        }
        // This single config fetch feeds every flag and interval test in this tick.
        RenrenixConfig config = RenrenixConfig.get(server);

        HrpAnnouncementManager.tick(server);
        RenrenixPackets.tickIntroductionSecurity(server);
        StaffSpeedManager.tick(server);
        GodModeManager.tick(server);
        BlockIdentifierManager.tick(server);
        WeaponReachCapabilityManager.tick(server);
        // This counter keeps running on an empty server, so pruning and the retry of pending saves
        // still happen then.
        if (++runtimeMaintenanceTicker >= 1_200) {
            runtimeMaintenanceTicker = 0;
            pruneRuntimeCaches(server);
        }

        // hasPlayers is computed here but is only used at the early return further down.
        boolean hasPlayers = !server.method_3760().method_14571().isEmpty();
        CathedralBellManager.tick(server);
        BoatManager.tick(server);
        StaffObservationManager.tick(server);
        CharacterCreationGameModeManager.tick(server);
        OfficialServerAuth.tick(server);
        GuildRescueNpcManager.tick(server);
        // The tavern rescue interval comes from config. Because the test is >=, a value of 0 or 1
        // runs this work on every tick.
        if (++tavernRescueTicker >= config.taverns.rescueTickIntervalTicks) {
            tavernRescueTicker = 0;
            TavernRescueNpcManager.tick(server);
        }
        if (++forgeRescueTicker >= 20) {
            forgeRescueTicker = 0;
            ForgeRescueNpcManager.tick(server);
        }
        if (++alchemyRescueTicker >= 20) {
            alchemyRescueTicker = 0;
            AlchemyRescueNpcManager.tick(server);
        }
        if (config.npcsEnabled && ++innTicker >= INN_TICK_INTERVAL_TICKS) {
            innTicker = 0;
            InnRoomManager.tick(server);
        }
        // Nothing below runs on an empty server. Counters after this point pause, and the periodic
        // backup does not fire while nobody is online.
        if (!hasPlayers) return;
        BoundaryWallManager.tick(server);
        if (++survivalStateTicker >= 20) {
            survivalStateTicker = 0;
            // Every 20 ticks, restoreDamageability is called for each online player, the same call
            // that JOIN makes.
            server.method_3760().method_14571().forEach(SurvivalStateManager::restoreDamageability);
        }
        if (++jobSkillTicker >= 20) {
            jobSkillTicker = 0;
            JobSkillManager.tick(server);
        }
        if (++objectiveTicker >= 20) {
            objectiveTicker = 0;
            ObjectiveManager.tick(server);
        }
        if (++promotionEligibilityTicker >= 20) {
            promotionEligibilityTicker = 0;
            server.method_3760().method_14571()
                    .forEach(GuildProgressionManager::recalculateEligibility);
        }

        // Name tags and tab profiles are refreshed every 40 counted ticks.
        if (++nameTicker >= 40) {
            nameTicker = 0;
            NameTagManager.sync(server);
            RenrenixPackets.broadcastTabProfiles(server);
        }

        // While mob zones are enabled, cleanup runs every 100 ticks. Spawn ticks need a positive
        // interval. Their counter resets at that interval even when mobZoneSpawnerEnabled is
        // false, in which case nothing spawns.
        if (config.mobZonesEnabled) {
            if (++mobZoneCleanupTicker >= 100) {
                mobZoneCleanupTicker = 0;
                MobZoneManager.cleanupOutsideZones(server);
            }
            if (config.mobZoneSpawnIntervalTicks > 0 && ++mobZoneTicker >= config.mobZoneSpawnIntervalTicks) {
                mobZoneTicker = 0;
                if (config.mobZoneSpawnerEnabled) {
                    MobZoneManager.tickSpawns(server, config);
                }
            }
        }

        if (config.justiceEnabled && ++justiceTicker >= 100) {
            justiceTicker = 0;
            JusticeManager.tickJails(server);
        }

        // The four conditions are tested left to right. dungeonTicker therefore only advances
        // while dungeons and automation are both on and the interval is positive.
        if (config.dungeonsEnabled
                && config.dungeonAutomationEnabled
                && config.dungeonAutomationIntervalTicks > 0
                && ++dungeonTicker >= config.dungeonAutomationIntervalTicks) {
            dungeonTicker = 0;
            DungeonManager.tickAutomation(server, config);
        }

        // Boss bars update every 5 ticks and previews every tick, both only while dungeons are
        // enabled.
        if (config.dungeonsEnabled) {
            if (++dungeonBossBarTicker >= 5) {
                dungeonBossBarTicker = 0;
                DungeonManager.tickBossBars(server);
            }
            DungeonManager.tickPreviews(server);
        }

        if (++accessZoneTicker >= 10) {
            accessZoneTicker = 0;
            AccessZoneManager.tick(server);
        }

        if (++ambienceTicker >= 10) {
            ambienceTicker = 0;
            AmbientZoneManager.tick(server);
        }

        if (++propertyTicker >= 20) {
            propertyTicker = 0;
            PropertyManager.tick(server);
        }

        // Salaries need both money flags. salaryTicker only advances while both are true, and the
        // salary tick fires on every 200th of those ticks.
        if (config.moneyEnabled && config.automaticSalariesEnabled && ++salaryTicker >= 200) {
            salaryTicker = 0;
            EconomyManager.tickAutomaticSalaries(server, config);
        }

        // Every 20 ticks while money is enabled, robbery sessions are ticked before robbery
        // alerts.
        if (config.moneyEnabled && ++guildBankAlertTicker >= 20) {
            guildBankAlertTicker = 0;
            EconomyManager.tickGuildBankRobberySessions(server);
            EconomyManager.tickGuildBankRobberyAlerts(server);
        }

        // These managers tick on every tick while players are online.
        DeathManager.tick(server);
        HelpopTicketManager.tick(server);
        StaminaManager.tick(server);
        LimitedInventoryManager.tick(server);
        VanishManager.tick(server);
        MagicWeatherManager.tick(server);

        if (config.questsEnabled && ++questZoneTicker >= 20) {
            questZoneTicker = 0;
            QuestManager.tickZoneSteps(server);
        }
        DiscreetRayTeleportManager.tick(server);
        if (++rayonTicker >= 5) {
            rayonTicker = 0;
            RayonTeleportManager.tick(server);
        }
        if (++buntingTicker >= 200) {
            buntingTicker = 0;
            BuntingManager.tick(server);
        }
        // The calendar interval is taken from config with no positivity test, so a value of 0 or 1
        // checks on every tick.
        if (config.calendarEventsEnabled
                && ++calendarEventTicker >= config.calendarEventCheckIntervalTicks) {
            calendarEventTicker = 0;
            CalendarEventManager.tick(server);
        }

        if (++discordRpcTicker >= 100) {
            discordRpcTicker = 0;
            RenrenixPackets.broadcastDiscordRpcStatus(server);
        }

        // The backup runs after all other work in this tick.
        tickPeriodicBackup(server, config);
    }
    /**
     * Called every 1200 ticks from onServerTick. Every time-based prune shares one
     * System.currentTimeMillis() value, while MagicManager prunes from the server instead. Pending
     * RP saves are retried last.
     */
    private static void pruneRuntimeCaches(MinecraftServer server) {
        long now = System.currentTimeMillis();
        AccessZoneManager.pruneRuntime(now);
        CooldownManager.pruneRuntime(now);
        DeathManager.pruneRuntime(now);
        DungeonManager.pruneRuntime(now);
        EconomyManager.pruneRuntime(now);
        InnRoomManager.pruneRuntime(now);
        MailManager.pruneRuntime(now);
        MagicManager.pruneRuntime(server);
        NpcManager.pruneRuntime(now);
        PropertyManager.pruneRuntime(now);
        RayonTeleportManager.pruneRuntime(now);
        RpDataManager.retryPendingSaves(server);
    }

    /**
     * Returns before touching saveTicker when backups are off or the interval is 0 or less, so the
     * counter keeps its value while backups are disabled. With an interval of 6000, the save runs
     * on every 6000th tick that reaches this call. It saves online RP and magic profiles, times
     * the two together, and logs a warning only when the pair took longer than 150 ms.
     */
    private static void tickPeriodicBackup(MinecraftServer server, RenrenixConfig config) {
        if (!config.periodicBackupEnabled || config.backupIntervalTicks <= 0) return;
        if (++saveTicker < config.backupIntervalTicks) return;
        saveTicker = 0;
        long start = System.currentTimeMillis();
        int rpSaved = RpDataManager.saveOnline(server);
        int magicSaved = MagicManager.saveOnline(server);
        long duration = System.currentTimeMillis() - start;
        if (duration > 150L) {
            RenrenixRpMod.LOGGER.warn(
                    "Sauvegarde periodique Renrenix : {} ms ({} profil(s) RP, {} profil(s) magie, cache RP {}).",
                    duration,
                    rpSaved,
                    magicSaved,
                    RpDataManager.cachedProfileCount());
        }
    }
}
