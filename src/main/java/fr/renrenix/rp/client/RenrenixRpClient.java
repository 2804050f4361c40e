/*
 * Sets up the mod's client side at startup by calling the register or initialize hook of each
 * client helper, then adds render-layer, item-predicate, tooltip, chat-filter, outline and tick
 * callbacks, and finally installs one receiver per server packet. Each receiver reads its payload
 * from the buffer inside the network callback, then schedules screen and state changes with
 * client.execute so they run on the client thread. Several receivers refresh a matching open
 * screen in place and otherwise hand a new screen to method_1507. The join and disconnect
 * callbacks reset the static client-state holders that the receivers and tick callbacks fill, so
 * each connection starts from empty state.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.blocks.ModBlockEntities;
import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.client.archer.ArcherArrowVisuals;
import fr.renrenix.rp.client.camp.CampCinematicClient;
import fr.renrenix.rp.client.combat.JobCombatClient;
import fr.renrenix.rp.client.compat.render.RenrenixRenderSafety;
import fr.renrenix.rp.client.discord.RenrenixDiscordRpc;
import fr.renrenix.rp.client.language.ScopedOptionsLanguage;
import fr.renrenix.rp.client.magic.MagicGrimoireClient;
import fr.renrenix.rp.client.magic.MagicSpellHud;
import fr.renrenix.rp.client.magic.MagicSpellHudState;
import fr.renrenix.rp.client.magic.paladin.PaladinUltimateClient;
import fr.renrenix.rp.client.magic.visual.DistantRiftClient;
import fr.renrenix.rp.client.magic.visual.EtherCameraShake;
import fr.renrenix.rp.client.magic.visual.EtherWorldPulseClient;
import fr.renrenix.rp.client.magic.visual.MagicMatterShader;
import fr.renrenix.rp.client.magic.visual.MagicVisualRenderer;
import fr.renrenix.rp.client.mining.MiningPredictionClient;
import fr.renrenix.rp.client.network.BlacksmithClientPackets;
import fr.renrenix.rp.client.notifications.GameplayNotifications;
import fr.renrenix.rp.client.render.AlchemyTableBlockModels;
import fr.renrenix.rp.client.render.AnimatedOpenableClientRenderer;
import fr.renrenix.rp.client.render.RenrenixCoinRenderer;
import fr.renrenix.rp.client.render.RenrenixItemMeshRenderer;
import fr.renrenix.rp.client.render.RenrenixNpcRenderer;
import fr.renrenix.rp.client.render.BenchBlockModels;
import fr.renrenix.rp.client.render.BenchSeatRenderer;
import fr.renrenix.rp.client.render.BuntingClientRenderer;
import fr.renrenix.rp.client.render.DecorativePortalClientRenderer;
import fr.renrenix.rp.client.render.DiscreetRayClientRenderer;
import fr.renrenix.rp.client.render.EmotePropFeatureRenderer;
import fr.renrenix.rp.client.render.FixedLightClientRenderer;
import fr.renrenix.rp.client.render.JusticeCrystalBlockEntityRenderer;
import fr.renrenix.rp.client.render.RayonTeleportClientRenderer;
import fr.renrenix.rp.client.render.ShamanSpiritRenderer;
import fr.renrenix.rp.client.render.TypingIndicatorRenderer;
import fr.renrenix.rp.client.render.outfit.RenrenixOutfitRenderer;
import fr.renrenix.rp.client.render.outfit.RenrenixStaticItemRenderer;
import fr.renrenix.rp.client.render.outfit.ForgeBlockModels;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritClientVisuals;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritRenderBatch;
import fr.renrenix.rp.client.render.skinrp.SkinRpGeometryFeatureRenderer;
import fr.renrenix.rp.client.screen.AdminWikiHtmlScreen;
import fr.renrenix.rp.client.screen.RenrenixPauseProfileReceiver;
import fr.renrenix.rp.client.screen.AuditLogHtmlScreen;
import fr.renrenix.rp.client.screen.BankMenuHtmlScreen;
import fr.renrenix.rp.client.screen.BoatCinematicScreen;
import fr.renrenix.rp.client.screen.CalendarMenuHtmlScreen;
import fr.renrenix.rp.client.screen.CharacterCreationHtmlScreen;
import fr.renrenix.rp.client.screen.CharacterIntroductionScreen;
import fr.renrenix.rp.client.screen.CharacterProfileHtmlScreen;
import fr.renrenix.rp.client.screen.DocumentReadHtmlScreen;
import fr.renrenix.rp.client.screen.DocumentScribeHtmlScreen;
import fr.renrenix.rp.client.screen.DownedScreen;
import fr.renrenix.rp.client.screen.GuildManagementHtmlScreen;
import fr.renrenix.rp.client.screen.GuildPersonnelHtmlScreen;
import fr.renrenix.rp.client.screen.GuildRescueJobHtmlScreen;
import fr.renrenix.rp.client.screen.InnMenuHtmlScreen;
import fr.renrenix.rp.client.screen.InnSnapshot;
import fr.renrenix.rp.client.screen.JobAdminScreen;
import fr.renrenix.rp.client.screen.JusticeBoardHtmlScreen;
import fr.renrenix.rp.client.screen.MagicTableHtmlScreen;
import fr.renrenix.rp.client.screen.MerchantMenuHtmlScreen;
import fr.renrenix.rp.client.screen.MerchantSnapshot;
import fr.renrenix.rp.client.screen.NpcEquipmentScreen;
import fr.renrenix.rp.client.screen.NpcMenuHtmlScreen;
import fr.renrenix.rp.client.screen.PlayerGuideHtmlScreen;
import fr.renrenix.rp.client.screen.PlayerShopHtmlScreen;
import fr.renrenix.rp.client.screen.PlayerShopRefreshReceiver;
import fr.renrenix.rp.client.screen.PlayerShopSnapshot;
import fr.renrenix.rp.client.screen.PropertyMenuHtmlScreen;
import fr.renrenix.rp.client.screen.PropertyMenuSnapshot;
import fr.renrenix.rp.client.screen.PropertySaleHtmlScreen;
import fr.renrenix.rp.client.screen.QuestBoardHtmlScreen;
import fr.renrenix.rp.client.screen.QuestBoardRefreshReceiver;
import fr.renrenix.rp.client.screen.SkillTreeHtmlScreen;
import fr.renrenix.rp.client.screen.SkillTreeSnapshot;
import fr.renrenix.rp.client.screen.SkillTreeSnapshotReceiver;
import fr.renrenix.rp.client.screen.SkinRpCreatorFlow;
import fr.renrenix.rp.client.screen.StaffHubScreen;
import fr.renrenix.rp.client.shaman.ShamanSpiritClient;
import fr.renrenix.rp.client.skinrp.SkinRpClientNetworking;
import fr.renrenix.rp.client.skinrp.SkinRpClientResources;
import fr.renrenix.rp.client.sound.AcousticRoomController;
import fr.renrenix.rp.client.sound.AmbientSoundController;
import fr.renrenix.rp.client.sound.NpcVoicePlayback;
import fr.renrenix.rp.client.staff.StaffCapabilityClientState;
import fr.renrenix.rp.client.staff.StaffHubRuntimeTrace;
import fr.renrenix.rp.client.staff.StaffScreenNavigation;
import fr.renrenix.rp.client.staff.StaffScreenOrigin;
import fr.renrenix.rp.client.ui.ExperimentalUi;
import fr.renrenix.rp.client.ui.engine.RenrenixUiEngine;
import fr.renrenix.rp.client.ui.model.CalendarSnapshot;
import fr.renrenix.rp.client.ui.model.CalendarSnapshotCodec;
import fr.renrenix.rp.client.ui.model.CharacterJournalSnapshot;
import fr.renrenix.rp.client.ui.model.GuildManagementSnapshot;
import fr.renrenix.rp.client.ui.model.GuildManagementSnapshotCodec;
import fr.renrenix.rp.client.ui.model.GuildRescueSnapshot;
import fr.renrenix.rp.client.ui.model.GuildRescueSnapshotCodec;
import fr.renrenix.rp.client.ui.model.JusticeBoardSnapshot;
import fr.renrenix.rp.client.ui.model.MagicTableSnapshot;
import fr.renrenix.rp.client.ui.model.MagicTableSnapshotCodec;
import fr.renrenix.rp.client.ui.model.QuestBoardSnapshot;
import fr.renrenix.rp.client.ui.progression.PlayerGuideSnapshot;
import fr.renrenix.rp.client.ui.wiki.AdminWikiClientCatalogue;
import fr.renrenix.rp.compat.animation.EmfEmoteCompatibility;
import fr.renrenix.rp.damage.CustomItemDamage;
import fr.renrenix.rp.entity.ModEntities;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.screen.ModScreenHandlers;
import fr.renrenix.rp.skin.SkinRpFeature;
import fr.renrenix.rp.staff.StaffCapability;
import fr.renrenix.rp.wiki.AdminWikiSnapshot;
import fr.renrenix.rp.wiki.WikiCommands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screenhandler.v1.ScreenRegistry;
import net.fabricmc.fabric.api.object.builder.v1.client.model.FabricModelPredicateProviderRegistry;
import net.minecraft.class_1921;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_5498;
import net.minecraft.class_953;

/**
 * Holds no fields of its own. Everything it configures lives in the static helpers it calls, and
 * its only entry point is onInitializeClient, reached through the ClientModInitializer contract.
 */
public class RenrenixRpClient implements ClientModInitializer {

    /**
     * Runs top to bottom once per client start, so a helper that relies on another being
     * registered first must stay below it. Packet receivers are installed last. Each reads fields
     * in exactly the order the server writes them, so any change to a payload layout has to be
     * mirrored on both sides.
     */
    @Override
    public void onInitializeClient() {
        ScopedOptionsLanguage.register();
        EmfEmoteCompatibility.register();
        // The trust store is prepared during startup. A play connection can only exist later, so
        // this happens before the JOIN callback below calls OfficialServerClientState.begin or the
        // OFFICIAL_SERVER_PROOF receiver calls handleProof.
        OfficialServerClientState.prepareClientTrustStore();
        // The engine is registered before its extensions are initialized on the next line; keep
        // that pair in this order.
        RenrenixUiEngine.register();
        RenrenixUiEngine.initializeExtensions();
        MagicGrimoireClient.register();
        // Adds the renrenix_rp:attested predicate to the document item. It reports 1.0 when
        // RpDocumentItem.hasFinalizedAppearance is true for the stack and 0.0 otherwise, so model
        // overrides can switch on the value. The world, entity and seed arguments are ignored.
        FabricModelPredicateProviderRegistry.register(
                ModItems.DOCUMENT_RP,
                new class_2960("renrenix_rp", "attested"),
                (stack, world, entity, seed) -> RpDocumentItem.hasFinalizedAppearance(stack) ? 1.0F : 0.0F
        );
        AlchemyTableBlockModels.register();
        BenchBlockModels.register();
        ForgeBlockModels.register();
        CompatibilityResources.register();
        JusticeDeskClientPackets.register();
        RenrenixRenderSafety.initialize();
        ClientRenderStabilizer.register();

        // Assigns render layers to four blocks: forge, bench and quest board get method_23577 and
        // the alembic gets method_23581. Blocks missing from this list keep their default layer.
        BlockRenderLayerMap.INSTANCE.putBlock(ModBlocks.FORGE_RENRENIX, class_1921.method_23577());
        BlockRenderLayerMap.INSTANCE.putBlock(ModBlocks.ALAMBIC_RENRENIX, class_1921.method_23581());
        BlockRenderLayerMap.INSTANCE.putBlock(ModBlocks.BANC_RENRENIX, class_1921.method_23577());
        BlockRenderLayerMap.INSTANCE.putBlock(ModBlocks.TABLEAU_QUETES, class_1921.method_23577());
        ExperimentalUi.register();
        RenrenixTabRenderer.registerSurfaceCacheLifecycle();
        RenrenixHudRenderer.register();
        BoundaryWallClientEffect.register();
        // Runs for every item tooltip. Both CustomItemDamage lookups return Optionals, so stacks
        // without custom damage data get no extra lines. When both values exist, the damage range
        // line is appended before the critical line.
        ItemTooltipCallback.EVENT.register((stack, context, lines) -> {
            CustomItemDamage.getRange(stack).ifPresent(damage ->
                    CustomItemDamageTooltip.apply(lines, damage));
            // The critical chance is optional on its own. The three-argument applyCritical
            // overload is used only when getCriticalChance is present, and the two-argument
            // overload otherwise, so a stack with critical damage but no stored chance still shows
            // its critical value.
            CustomItemDamage.getCritical(stack).ifPresent(criticalDamage -> {
                java.util.OptionalDouble chance = CustomItemDamage.getCriticalChance(stack);
                if (chance.isPresent()) {
                    CustomItemDamageTooltip.applyCritical(lines, criticalDamage, chance.getAsDouble());
                } else {
                    CustomItemDamageTooltip.applyCritical(lines, criticalDamage);
                }
            });
        });
        // Client settings are captured through ClientSettingsPreserver when the client begins
        // stopping, after any changes made during the session.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> ClientSettingsPreserver.capture());
        RenrenixKeybinds.register();
        BlockIdentifierClientState.register();
        ClientCombatExhaustionGuard.register();
        MiningPredictionClient.register();
        StaffCapabilityClientState.register();
        HelpopClientState.register();
        AdminMapClientState.register();
        // A false return from a BEFORE_BLOCK_OUTLINE callback cancels the default block outline
        // for that frame. Here false is returned only when field_1761 is present and its
        // method_2920 value equals class_1934.field_9215. With field_1761 null, the outline is
        // always allowed.
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register((context, hitResult) -> {
            class_310 client = class_310.method_1551();
            return client.field_1761 == null
                    || client.field_1761.method_2920() != class_1934.field_9215;
        });
        // The NPC equipment screen handler type is paired with the NpcEquipmentScreen constructor,
        // so opening that handler shows this screen.
        ScreenRegistry.register(ModScreenHandlers.NPC_EQUIPMENT, NpcEquipmentScreen::new);
        MagicTargetIndicator.register();
        MagicSpellHud.register();
        JobCombatClient.initialize();
        ArcherClientEffects.initialize();
        ArcherArrowVisuals.register();
        ArcherQuiverClient.initialize();
        CampCinematicClient.register();
        ArcherArrowColors.register();
        ShamanRelicColors.register();
        // The alchemy preparation entity uses class_953 as its renderer, built through the
        // constructor reference.
        EntityRendererRegistry.register(ModEntities.ALCHEMY_PREPARATION, class_953::new);
        MagicVisualRenderer.register();
        MagicMatterShader.register();
        DistantRiftClient.register();
        EtherCameraShake.register();
        EtherWorldPulseClient.register();
        RenrenixCoinRenderer.register();
        RenrenixItemMeshRenderer.register();
        AnimatedOpenableClientRenderer.register();
        BuntingClientRenderer.register();
        FixedLightClientRenderer.register();
        RenrenixOutfitRenderer.register();
        RenrenixStaticItemRenderer.register();
        FirstPersonModeLock.register();
        FirstPersonBodyCompat.registerActivationGuard();
        EmotePropFeatureRenderer.register();
        TypingIndicatorRenderer.register();
        SocialPresenceClientNetworking.register();
        DecorativePortalClientRenderer.register();
        RayonTeleportClientRenderer.register();
        DiscreetRayClientRenderer.register();
        EntityRendererRegistry.register(ModEntities.BENCH_SEAT, BenchSeatRenderer::new);
        // Regular NPCs and training dummies share RenrenixNpcRenderer, so a change to that
        // renderer affects both entity types.
        EntityRendererRegistry.register(ModEntities.RENRENIX_NPC, RenrenixNpcRenderer::new);
        EntityRendererRegistry.register(ModEntities.TRAINING_DUMMY, RenrenixNpcRenderer::new);
        EntityRendererRegistry.register(ModEntities.SHAMAN_SPIRIT, ShamanSpiritRenderer::new);
        ShamanSpiritClient.register();
        ShamanSpiritClientVisuals.register();
        ShamanSpiritRenderBatch.register();
        BlockEntityRendererRegistry.register(
                ModBlockEntities.JUSTICE_CRYSTAL,
                JusticeCrystalBlockEntityRenderer::new
        );

        RenrenixDiscordRpc.register();
        AmbientSoundController.register();
        AcousticRoomController.register();
        MailClientPackets.register();
        ForgeClientPackets.register();
        NpcVoicePlayback.register();
        BlacksmithClientPackets.register();
        AlchemyClientPackets.registerClientReceivers();
        AlchemyClientEffects.initialize();
        PaladinUltimateClient.register();
        VoteClientPackets.register();
        ProfilePictureClientNetworking.register();
        // The SkinRp flags are checked only once, here. If a flag becomes true later in the
        // session, these parts stay unregistered until the next client start.
        if (SkinRpFeature.isRuntimeApplicationEnabled()) {
            SkinRpGeometryFeatureRenderer.register();
            SkinRpClientResources.register();
            SkinRpClientNetworking.register();
        }
        // The creator flow is driven by SkinRpCreatorFlow.tick at the end of every client tick,
        // but only when the creator GUI feature was enabled at startup.
        if (SkinRpFeature.isCreatorGuiEnabled()) {
            SkinRpCreatorClientNetworking.register();
            ClientTickEvents.END_CLIENT_TICK.register(SkinRpCreatorFlow::tick);
        }

        VoiceChatHudConfig.forceIconsToRight();
        IntroObjectiveHud.register();
        GameplayNotifications.register();
        // A false return from ALLOW_GAME drops the message. A game message is shown only when
        // GameplayNotifications.allowGameMessage accepts it and ChatFilterState does not hide it.
        // Because of the short-circuit &&, the filter is not consulted for messages the
        // notifications layer has already rejected.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) ->
                GameplayNotifications.allowGameMessage(message, overlay)
                        && !ChatFilterState.shouldHide(message));
        // Player chat goes only through ChatFilterState. The signed message, sender, parameters
        // and timestamp are ignored, so hiding is decided from the message text alone.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receivedAt) ->
                !ChatFilterState.shouldHide(message));
        // OfficialServerClientState.tick runs at the end of every client tick, including while no
        // connection is open.
        ClientTickEvents.END_CLIENT_TICK.register(OfficialServerClientState::tick);
        // On join, the spell HUD state is cleared first, then the staff capability state starts
        // tracking the new connection, then OfficialServerClientState.begin receives the handler.
        // Later receivers such as DISCORD_RPC_STATUS compare against this handler.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            MagicSpellHudState.clear();
            StaffCapabilityClientState.beginConnection(client);
            OfficialServerClientState.begin(client, handler);
        });

        // Resets every per-connection store filled by the receivers below: death, stamina,
        // profiles, tab data, staff and helpop state, render syncs, ambience, intro objective and
        // cinematics. OfficialServerClientState.end runs last, after all other stores have been
        // cleared.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            RenrenixDiscordRpc.onDisconnected();
            DeathClientState.clear();
            ClientStaminaState.clear();
            ClientProfileSummary.clear();
            // Tab rendering caches are released with the client passed in, separately from
            // ClientTabProfiles.clear, which drops only the profile data.
            RenrenixTabRenderer.releaseCaches(client);
            ClientTabProfiles.clear();
            ClientProfilePictures.clear();
            ResourcePackAccessState.clear();
            StaffCapabilityClientState.clear(client);
            HelpopClientState.clear();
            AdminMapClientState.clear();
            MagicTargetIndicator.clear();
            MagicSpellHudState.clear();
            AnimatedOpenableClientRenderer.clear();
            BuntingClientRenderer.clear();
            FixedLightClientRenderer.clear();
            DecorativePortalClientRenderer.clear();
            RayonTeleportClientRenderer.clear();
            DiscreetRayClientRenderer.clear();
            AmbientSoundController.clear(client);
            IntroObjectiveHud.clear();
            BoundaryWallClientEffect.clear();
            FirstPersonModeLock.clear();
            IntroCinematicState.stop();
            BoatCinematicState.stop();
            OfficialServerClientState.end(client, handler);
        });
        // Runs at the end of every client tick. The stamina and boat-safety checks always run. The
        // downed handling after them runs only while DeathClientState reports the player as
        // downed.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            WindowBranding.tick(client);
            // While stamina is exhausted, each tick calls method_5728(false) on the player and
            // method_23481(false) on field_1867, so anything that turns either value back on is
            // undone at the next tick end. With no player in field_1724, the step is skipped.
            if (client.field_1724 != null && ClientStaminaState.exhausted()) {
                client.field_1724.method_5728(false);
                client.field_1690.field_1867.method_23481(false);
            }
            // A boat cinematic whose safety timer has run out is stopped here even if no
            // BOAT_CINEMATIC_STOP packet arrives, and its screen is closed if it is still showing.
            if (BoatCinematicState.safetyExpired()) {
                BoatCinematicState.stop();
                if (client.field_1755 instanceof BoatCinematicScreen) client.method_1507(null);
            }
            // When the player is not downed, a leftover DownedScreen is closed and the callback
            // returns, so the locks below apply only while downed.
            if (!DeathClientState.isDowned()) {
                if (client.field_1755 instanceof DownedScreen) client.method_1507(null);
                return;
            }

            // While downed, method_31043 is called with class_5498.field_26664 on every tick, so
            // the option cannot be changed for long.
            client.field_1690.method_31043(class_5498.field_26664);
            if (client.field_1724 != null) {
                // The selected hotbar slot is rewritten each tick through
                // DeathClientState.lockedSelectedSlot, which receives the current slot and returns
                // the slot to keep.
                client.field_1724.method_31548().field_7545 =
                        DeathClientState.lockedSelectedSlot(client.field_1724.method_31548().field_7545);
            }
            // class_490 and class_481 screens are closed before the DownedScreen check below, so
            // the same tick can then open the downed screen in their place.
            if (client.field_1755 instanceof class_490 || client.field_1755 instanceof class_481) {
                client.method_1507(null);
            }
            // A new DownedScreen is created only when none is showing, so an existing one is kept
            // rather than replaced on every tick.
            if (!(client.field_1755 instanceof DownedScreen)) {
                client.method_1507(new DownedScreen());
            }
        });

        // OPEN_CREATION carries no payload; it only schedules the character creation screen on the
        // client thread.
        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_CREATION, (client, handler, buf, responseSender) -> {
            client.execute(() -> client.method_1507(new CharacterCreationHtmlScreen()));
        });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.CHARACTER_CREATION_RESULT,
                (client, handler, buf, responseSender) -> {
                    // The payload is a success flag, a message and a trailing request id.
                    // requestId falls back to 0L when fewer than 8 bytes remain. For example, a
                    // packet that ends right after the message reaches handleServerResult with id
                    // 0.
                    boolean success = buf.readBoolean();
                    String message = buf.method_10800(256);
                    long requestId = buf.isReadable(8) ? buf.readLong() : 0L;
                    client.execute(() -> CharacterCreationHtmlScreen.handleServerResult(
                            client,
                            requestId,
                            success,
                            message
                    ));
                });

        // The buffer is passed straight to HelpopClientState.readSync inside the network callback.
        // No client.execute is used here, so readSync both parses the data and applies it.
        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.HELPOP_TICKET_SYNC,
                (client, handler, buf, responseSender) -> HelpopClientState.readSync(client, buf));

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.RESOURCE_PACK_ACCESS,
                (client, handler, buf, responseSender) -> {
                    // The flag is read before scheduling, because the buffer is only usable during
                    // the callback. The update itself runs on the client thread.
                    boolean allowed = buf.readBoolean();
                    client.execute(() -> ResourcePackAccessState.update(allowed));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OFFICIAL_SERVER_PROOF,
                (client, handler, buf, responseSender) -> {
                    // The proof is read as a challenge, the server-side player UUID, a public key
                    // and a signature, with method_10803 called with limits 32, 128 and 128. All
                    // four values are passed unchanged to handleProof together with the handler,
                    // so the check is tied to this connection.
                    byte[] challenge = buf.method_10803(32);
                    UUID serverPlayerUuid = buf.method_10790();
                    byte[] publicKey = buf.method_10803(128);
                    byte[] signature = buf.method_10803(128);
                    client.execute(() -> OfficialServerClientState.handleProof(
                            client, handler, challenge, serverPlayerUuid, publicKey, signature));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_INTRO, (client, handler, buf, responseSender) -> {
            String rpName = buf.method_10800(64);
            String code = buf.method_10800(16);
            // Exactly four points follow the name and code. Java evaluates constructor arguments
            // left to right, so the four readIntroPoint calls fill the Path in wire order.
            IntroCinematicState.Path path = new IntroCinematicState.Path(
                    readIntroPoint(buf), readIntroPoint(buf),
                    readIntroPoint(buf), readIntroPoint(buf));
            client.execute(() -> client.method_1507(new CharacterIntroductionScreen(rpName, code, path)));
        });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OBJECTIVE_STATE,
                (client, handler, buf, responseSender) -> {
                    boolean active = buf.readBoolean();
                    // An inactive objective packet carries nothing after the flag. The HUD is
                    // cleared and the receiver returns without reading further.
                    if (!active) {
                        client.execute(IntroObjectiveHud::clear);
                        return;
                    }
                    String title = buf.method_10800(64);
                    String description = buf.method_10800(180);
                    String world = buf.method_10800(128);
                    double x = buf.readDouble();
                    double y = buf.readDouble();
                    double z = buf.readDouble();
                    // The color, completion mode and radius are optional trailing fields. When the
                    // buffer is exhausted they default to "jaune", "proximite" and 8.0, and the
                    // radius is read only when at least 8 bytes remain. For example, a packet
                    // ending after z yields all three defaults, and one that carries only a color
                    // yields that color with the other two defaults.
                    String color = buf.isReadable() ? buf.method_10800(16) : "jaune";
                    String completionMode = buf.isReadable() ? buf.method_10800(16) : "proximite";
                    double completionRadius = buf.readableBytes() >= 8 ? buf.readDouble() : 8.0;
                    // The objective reuses the intro Point type, always enabled and with yaw and
                    // pitch set to 0.
                    IntroCinematicState.Point point = new IntroCinematicState.Point(
                            true, world, new class_243(x, y, z), 0.0F, 0.0F
                    );
                    client.execute(() -> IntroObjectiveHud.showPersistent(
                            title, description, point, color, completionMode, completionRadius));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_AUDIT_LOGS,
                (client, handler, buf, responseSender) -> {
                    // The log screen is parsed before the capability check so the buffer is
                    // consumed either way. If mayAccept rejects AUDIT_LOG, the parsed screen is
                    // simply discarded.
                    AuditLogHtmlScreen screen = AuditLogHtmlScreen.read(buf);
                    client.execute(() -> {
                        if (!StaffCapabilityClientState.mayAccept(StaffCapability.AUDIT_LOG)) return;
                        // The origin is resolved from the screen showing before the replacement,
                        // falling back to COMMAND.
                        StaffScreenOrigin origin = StaffScreenNavigation.resolveOrigin(
                                client.field_1755,
                                StaffScreenOrigin.COMMAND
                        );
                        client.method_1507(screen.withOrigin(origin));
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_PROFILE, (client, handler, buf, responseSender) -> {
            // The profile fields are read in a fixed order: created flag, names, age, description,
            // title, job, code, rank, reputation, reputation title and own-profile flag.
            boolean created = buf.readBoolean();
            String firstName = buf.method_19772();
            String lastName = buf.method_19772();
            int age = buf.readInt();
            String description = buf.method_19772();
            String rpTitle = buf.method_19772();
            String job = buf.method_19772();
            String code = buf.method_19772();
            String rank = buf.method_19772();
            int reputation = buf.readInt();
            String reputationTitle = buf.method_19772();
            boolean ownProfile = buf.readBoolean();
            // Journal data is sent only for a created profile that belongs to the viewer; in every
            // other case the empty snapshot is used and nothing more is read. The 18 reads run in
            // argument order, so the constructor's parameter order and the server's write order
            // must match.
            CharacterJournalSnapshot journal = created && ownProfile ? new CharacterJournalSnapshot(
                    buf.method_19772(), buf.method_19772(), buf.readInt(),
                    buf.method_19772(), buf.method_19772(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.method_19772(), buf.method_19772(),
                    buf.method_19772(), buf.method_19772(), buf.readBoolean(),
                    buf.method_19772(), buf.readInt(), buf.readBoolean(), buf.method_19772()
            ) : CharacterJournalSnapshot.empty();
            // Reputation is merged into one string before reaching the screen. For example, 42
            // with the title "Estimé" becomes "42 (Estimé)".
            client.execute(() -> client.method_1507(new CharacterProfileHtmlScreen(
                    created, firstName, lastName, age, description, rpTitle, job, code,
                    rank, reputation + " (" + reputationTitle + ")", ownProfile, journal)));
        });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.PAUSE_PROFILE_DATA,
                (client, handler, buf, responseSender) -> {
                    // The six summary fields are read before scheduling, because the buffer is
                    // only usable during the callback.
                    boolean created = buf.readBoolean();
                    String firstName = buf.method_19772();
                    String lastName = buf.method_19772();
                    String occupation = buf.method_19772();
                    String rank = buf.method_19772();
                    String code = buf.method_19772();

                    // The summary is stored even when no pause screen is open. An open
                    // RenrenixPauseProfileReceiver is also updated immediately.
                    client.execute(() -> {
                        ClientProfileSummary.update(created, firstName, lastName, occupation, rank, code);
                        class_437 currentScreen = client.field_1755;
                        if (currentScreen instanceof RenrenixPauseProfileReceiver pauseScreen) {
                            pauseScreen.updateProfile(created, firstName, lastName, occupation, rank, code);
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.TAB_PROFILE_STATE,
                (client, handler, buf, responseSender) -> {
                    // The entry count is clamped to the range 0 to 150: a decoded -3 reads no
                    // entries and 400 reads 150.
                    int count = Math.min(150, Math.max(0, buf.method_10816()));
                    // LinkedHashMap keeps the server's order. A duplicate UUID replaces the
                    // earlier profile but keeps that earlier position.
                    Map<UUID, ClientTabProfiles.Profile> profiles = new LinkedHashMap<>();
                    for (int index = 0; index < count; index++) {
                        UUID uuid = buf.method_10790();
                        String occupation = buf.method_10800(64);
                        String rank = buf.method_10800(16);
                        String jobId = buf.method_10800(32);
                        boolean guildMember = buf.readBoolean();
                        profiles.put(uuid, new ClientTabProfiles.Profile(occupation, rank, jobId, guildMember));
                    }
                    // The permission flags are inferred from the bytes left after the entries.
                    // With 1 byte only the magic HUD flag is read and ether stays false. With 2
                    // bytes both are read in order. With 0 bytes or 3 and more, neither is read
                    // and both are false.
                    int permissionBytes = buf.readableBytes();
                    boolean magicHudAuthorized = (permissionBytes == 1 || permissionBytes == 2)
                            && buf.readBoolean();
                    boolean etherAuthorized = permissionBytes == 2 && buf.readBoolean();
                    // The two tasks are queued separately and run in order. The profile map is
                    // replaced as a whole rather than merged.
                    client.execute(() -> ClientTabProfiles.replace(profiles));
                    client.execute(() ->
                            MagicSpellHudState.update(magicHudAuthorized, etherAuthorized)
                    );
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_MAGIC_TABLE,
                (client, handler, buf, responseSender) -> {
                    // An open MagicTableHtmlScreen takes the new snapshot in place; any other
                    // screen is replaced by a fresh table screen.
                    MagicTableSnapshot state = MagicTableSnapshotCodec.read(buf);
                    client.execute(() -> {
                        class_437 currentScreen = client.field_1755;
                        if (currentScreen instanceof MagicTableHtmlScreen table) {
                            table.acceptSnapshot(state);
                        } else {
                            client.method_1507(new MagicTableHtmlScreen(state));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_SKILL_TREE,
                (client, handler, buf, responseSender) -> {
                    SkillTreeSnapshot.State state = SkillTreeSnapshot.read(buf);
                    client.execute(() -> {
                        class_437 currentScreen = client.field_1755;
                        // Any screen implementing SkillTreeSnapshotReceiver is refreshed in place,
                        // not only SkillTreeHtmlScreen. Otherwise a new skill tree screen is
                        // opened.
                        if (currentScreen instanceof SkillTreeSnapshotReceiver receiver) {
                            receiver.applySkillTreeSnapshot(state);
                        } else {
                            client.method_1507(new SkillTreeHtmlScreen(state));
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_STAFF_HUB,
                (client, handler, buf, responseSender) -> {
                    StaffHubScreen.State state = StaffHubScreen.read(buf);
                    client.execute(() -> {
                        // The runtime trace records the packet only when the STAFF_HUB capability
                        // accepts it. A rejected packet leaves no trace and opens nothing.
                        if (StaffCapabilityClientState.mayAccept(StaffCapability.STAFF_HUB)) {
                            StaffHubRuntimeTrace.packetReceived();
                            client.method_1507(new StaffHubScreen(state));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_PLAYER_GUIDE,
                (client, handler, buf, responseSender) -> {
                    // The player guide always opens as a new screen and replaces whatever screen
                    // is showing.
                    PlayerGuideSnapshot state = PlayerGuideSnapshot.read(buf);
                    client.execute(() -> client.method_1507(new PlayerGuideHtmlScreen(state)));
                });
        ClientPlayNetworking.registerGlobalReceiver(WikiCommands.OPEN_ADMIN_WIKI,
                (client, handler, buf, responseSender) -> {
                    AdminWikiSnapshot snapshot = AdminWikiSnapshot.read(buf);
                    client.execute(() -> {
                        // The snapshot is dropped if method_1562 no longer returns the handler
                        // that received it, or if field_1687 is null, so a packet that arrives
                        // around a disconnect opens nothing.
                        if (client.method_1562() != handler || client.field_1687 == null) {
                            return;
                        }
                        // The server snapshot is completed with client-side catalogue data before
                        // the screen is built.
                        AdminWikiSnapshot complete =
                                AdminWikiClientCatalogue.complete(snapshot, client);
                        client.method_1507(new AdminWikiHtmlScreen(complete));
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_QUEST_BOARD,
                (client, handler, buf, responseSender) -> {
                    String npcName = buf.method_19772();
                    String npcRole = buf.method_19772();
                    java.util.List<QuestBoardSnapshot.QuestEntry> quests = QuestBoardSnapshot.read(buf);
                    client.execute(() -> {
                        class_437 currentScreen = client.field_1755;
                        // A screen implementing QuestBoardRefreshReceiver takes the new name, role
                        // and quests in place. Otherwise a new quest board opens.
                        if (currentScreen instanceof QuestBoardRefreshReceiver receiver) {
                            receiver.applyQuestBoardSnapshot(npcName, npcRole, quests);
                        } else {
                            client.method_1507(new QuestBoardHtmlScreen(npcName, npcRole, quests));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_NPC_MENU, (client, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            String npcName = buf.method_19772();
            String npcRole = buf.method_19772();
            String npcJob = buf.method_19772();
            String npcSkin = buf.method_19772();
            String npcModel = buf.method_19772();
            String npcPose = buf.method_19772();
            boolean npcLegal = buf.readBoolean();
            String npcDialogue = buf.method_19772();
            String npcContext = buf.method_19772();
            String boatPrice = buf.method_19772();
            long boatDepartureSeconds = buf.readLong();
            // The voice session UUID is optional and is read only when at least 16 bytes remain;
            // otherwise the screen receives null.
            UUID voiceSession = buf.readableBytes() >= 16 ? buf.method_10790() : null;
            client.execute(() -> client.method_1507(new NpcMenuHtmlScreen(
                    npcId, npcName, npcRole, npcJob, npcSkin, npcModel, npcPose,
                    npcLegal, npcDialogue, npcContext, boatPrice, boatDepartureSeconds,
                    voiceSession)));
        });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_GUILD_MANAGEMENT,
                (client, handler, buf, responseSender) -> {
                    GuildManagementSnapshot snapshot = GuildManagementSnapshotCodec.read(buf);
                    client.execute(() -> {
                        class_437 currentScreen = client.field_1755;
                        // In-place refresh requires the open management screen to show the same
                        // npcId. A snapshot for another NPC replaces the screen with a new one.
                        if (currentScreen instanceof GuildManagementHtmlScreen current && current.npcId() == snapshot.npcId()) {
                            current.acceptSnapshot(snapshot);
                        } else {
                            client.method_1507(new GuildManagementHtmlScreen(snapshot));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_GUILD_PERSONNEL,
                (client, handler, buf, responseSender) -> {
                    int npcId = buf.readInt();
                    String npcName = buf.method_19772();
                    client.execute(() -> client.method_1507(new GuildPersonnelHtmlScreen(npcId, npcName)));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_GUILD_RESCUE,
                (client, handler, buf, responseSender) -> {
                    GuildRescueSnapshot state = GuildRescueSnapshotCodec.read(buf);
                    client.execute(() -> {
                        class_437 currentScreen = client.field_1755;
                        // acceptUpdate decides whether the open rescue screen keeps the state.
                        // When it returns false, or another screen is showing, a new rescue screen
                        // replaces it.
                        if (currentScreen instanceof GuildRescueJobHtmlScreen screen
                                && screen.acceptUpdate(state)) {
                            return;
                        }
                        client.method_1507(new GuildRescueJobHtmlScreen(state));
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_JOB_ADMIN,
                (client, handler, buf, responseSender) -> {
                    JobAdminScreen.State state = JobAdminScreen.read(buf);
                    client.execute(() -> {
                        // Rejected JOB_ADMIN packets are dropped after parsing, so the buffer has
                        // still been consumed.
                        if (!StaffCapabilityClientState.mayAccept(StaffCapability.JOB_ADMIN)) return;
                        class_437 currentScreen = client.field_1755;
                        // The navigation of an open JobAdminScreen is carried over so a refresh
                        // keeps its place; otherwise JobAdminScreen.initial is used.
                        JobAdminScreen.Navigation navigation = currentScreen instanceof JobAdminScreen oldScreen
                                ? oldScreen.navigation()
                                : JobAdminScreen.initial();
                        // Both the navigation and the origin are taken from the screen showing
                        // before method_1507 replaces it.
                        StaffScreenOrigin origin = StaffScreenNavigation.resolveOrigin(
                                client.field_1755,
                                StaffScreenOrigin.COMMAND
                        );
                        client.method_1507(new JobAdminScreen(
                                state.preferredJob(), state.jobs(), state.objectives(),
                                state.player(), navigation, origin));
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_BANK_MENU,
                (client, handler, buf, responseSender) -> {
                    String npcName = buf.method_19772();
                    // Balances arrive as two longs, bank and inventory, followed by the guild-bank
                    // flag.
                    long bank = buf.readLong();
                    long inventory = buf.readLong();
                    boolean guildBank = buf.readBoolean();
                    client.execute(() -> client.method_1507(new BankMenuHtmlScreen(
                            npcName, bank, inventory, guildBank)));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_MERCHANT_MENU,
                (client, handler, buf, responseSender) -> {
                    String npcName = buf.method_19772();
                    String npcRole = buf.method_19772();
                    String reputationLine = buf.method_19772();
                    // The merchant offers are parsed by MerchantSnapshot.read after the three
                    // header strings.
                    java.util.List<MerchantSnapshot.TradeEntry> offers = MerchantSnapshot.read(buf);
                    client.execute(() -> client.method_1507(new MerchantMenuHtmlScreen(
                            npcName, npcRole, reputationLine, offers)));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_PLAYER_SHOP,
                (client, handler, buf, responseSender) -> {
                    String npcName = buf.method_19772();
                    // The offers are read before the requests, matching the order of the two list
                    // sections in the payload.
                    java.util.List<PlayerShopSnapshot.ShopEntry> offers = PlayerShopSnapshot.read(buf);
                    java.util.List<PlayerShopSnapshot.RequestEntry> requests = PlayerShopSnapshot.readRequests(buf);
                    client.execute(() -> {
                        class_437 currentScreen = client.field_1755;
                        // A screen implementing PlayerShopRefreshReceiver takes the data in place;
                        // otherwise a new player shop screen opens.
                        if (currentScreen instanceof PlayerShopRefreshReceiver receiver) {
                            receiver.applyPlayerShopSnapshot(npcName, offers, requests);
                        } else {
                            client.method_1507(new PlayerShopHtmlScreen(npcName, offers, requests));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_INN_MENU,
                (client, handler, buf, responseSender) -> {
                    String importantName = buf.method_19772();
                    java.util.List<InnSnapshot.RoomEntry> rooms = InnSnapshot.read(buf);
                    // The inn menu always opens as a new screen with the header name and the
                    // parsed rooms.
                    client.execute(() -> client.method_1507(new InnMenuHtmlScreen(importantName, rooms)));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_JUSTICE_BOARD,
                (client, handler, buf, responseSender) -> {
                    String npcName = buf.method_19772();
                    java.util.List<JusticeBoardSnapshot.WantedEntry> records = JusticeBoardSnapshot.read(buf);
                    // Jail entries follow the wanted records. The trailing staff-hub flag is
                    // optional and false when no bytes remain.
                    java.util.List<JusticeBoardSnapshot.JailEntry> jails = JusticeBoardSnapshot.readJails(buf);
                    boolean returnToStaffHub = buf.isReadable() && buf.readBoolean();
                    client.execute(() -> {
                        if (!StaffCapabilityClientState.mayAccept(StaffCapability.JUSTICE)) return;
                        // A set return flag forces the STAFF_HUB origin. Otherwise the origin is
                        // resolved from the screen showing, falling back to NPC rather than
                        // COMMAND.
                        StaffScreenOrigin origin = returnToStaffHub
                                ? StaffScreenOrigin.STAFF_HUB
                                : StaffScreenNavigation.resolveOrigin(
                                client.field_1755,
                                StaffScreenOrigin.NPC
                        );
                        client.method_1507(new JusticeBoardHtmlScreen(
                                npcName, records, jails, origin));
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_DOCUMENT_SCRIBE,
                (client, handler, buf, responseSender) -> {
                    int npcId = buf.readInt();
                    String npcName = buf.method_19772();
                    client.execute(() -> client.method_1507(new DocumentScribeHtmlScreen(npcId, npcName)));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_DOCUMENT_READ,
                (client, handler, buf, responseSender) -> {
                    // Seven strings are read in this order and passed to the read screen
                    // unchanged.
                    String type = buf.method_19772();
                    String title = buf.method_19772();
                    String content = buf.method_19772();
                    String author = buf.method_19772();
                    String createdAt = buf.method_19772();
                    String signatures = buf.method_19772();
                    String seals = buf.method_19772();
                    client.execute(() -> client.method_1507(new DocumentReadHtmlScreen(
                            type, title, content, author, createdAt, signatures, seals
                    )));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_CALENDAR_MENU,
                (client, handler, buf, responseSender) -> {
                    // CalendarSnapshotCodec parses the whole calendar payload, and the screen
                    // always opens fresh.
                    CalendarSnapshot snapshot = CalendarSnapshotCodec.read(buf);
                    client.execute(() -> client.method_1507(new CalendarMenuHtmlScreen(snapshot)));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_PROPERTY_SALE,
                (client, handler, buf, responseSender) -> {
                    // The property sale screen receives the price as a string and the balance as a
                    // long.
                    int propertyId = buf.readInt();
                    String propertyName = buf.method_19772();
                    String propertyType = buf.method_19772();
                    String price = buf.method_19772();
                    long balance = buf.readLong();
                    client.execute(() -> client.method_1507(new PropertySaleHtmlScreen(
                            propertyId, propertyName, propertyType, price, balance)));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.OPEN_PROPERTY_MENU,
                (client, handler, buf, responseSender) -> {
                    int propertyId = buf.readInt();
                    String propertyName = buf.method_19772();
                    String propertyType = buf.method_19772();
                    String occupants = buf.method_19772();
                    int count = buf.readInt();
                    int max = buf.readInt();
                    String owner = buf.method_19772();
                    boolean hasGuild = buf.readBoolean();
                    String guildName = buf.method_19772();
                    long bankBalance = buf.readLong();
                    boolean canManageResidents = buf.readBoolean();
                    boolean canViewBank = buf.readBoolean();
                    boolean canManageBank = buf.readBoolean();
                    int guildMemberCount = buf.readInt();
                    String diplomacy = buf.method_19772();
                    String diplomacyTargets = buf.method_19772();
                    boolean hasAllianceRequest = buf.readBoolean();
                    // The fields from the initial page on are optional. The page is -1 when fewer
                    // than 4 bytes remain.
                    int initialPage = buf.readableBytes() >= 4 ? buf.readInt() : -1;
                    // Without more data, the chest text falls back to a fixed message, and each
                    // chest flag is false because isReadable short-circuits before readBoolean. A
                    // packet that ends after the page therefore reports no protected chests and no
                    // access.
                    String protectedChests = buf.isReadable() ? buf.method_19772()
                            : "État des coffres non communiqué.";
                    boolean hasProtectedChests = buf.isReadable() && buf.readBoolean();
                    boolean canOpenProtectedChest = buf.isReadable() && buf.readBoolean();
                    PropertyMenuSnapshot snapshot = new PropertyMenuSnapshot(
                            propertyId,
                            propertyName,
                            propertyType,
                            occupants,
                            count,
                            max,
                            owner,
                            hasGuild,
                            guildName,
                            bankBalance,
                            canManageResidents,
                            canViewBank,
                            canManageBank,
                            guildMemberCount,
                            diplomacy,
                            diplomacyTargets,
                            hasAllianceRequest,
                            initialPage,
                            protectedChests,
                            hasProtectedChests,
                            canOpenProtectedChest
                    );
                    client.execute(() -> {
                        class_437 currentScreen = client.field_1755;
                        // The open property screen is refreshed in place only when it shows the
                        // same property id; otherwise a new property screen opens.
                        if (currentScreen instanceof PropertyMenuHtmlScreen current
                                && current.propertyId() == snapshot.propertyId()) {
                            current.applyPropertyMenuSnapshot(snapshot);
                        } else {
                            client.method_1507(new PropertyMenuHtmlScreen(snapshot));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.DISCORD_RPC_STATUS,
                (client, handler, buf, responseSender) -> {
                    String rpName = buf.method_19772();
                    int online = buf.readInt();
                    int maxPlayers = buf.readInt();
                    client.execute(() -> {
                        // The status is applied only when OfficialServerClientState still treats
                        // this handler as the active connection. The roleplay name is stored
                        // before the Discord presence is updated.
                        if (!OfficialServerClientState.isActiveConnection(client, handler)) return;
                        OfficialServerClientState.updateRoleplayName(client, handler, rpName);
                        RenrenixDiscordRpc.updateServerStatus(rpName, online, maxPlayers);
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.AMBIENCE_STATE,
                (client, handler, buf, responseSender) -> {
                    int zoneId = buf.readInt();
                    int priority = buf.readInt();
                    // Three strings are read and discarded so that the fade ticks and the layers
                    // are read from the correct position.
                    buf.method_19772();
                    buf.method_19772();
                    buf.method_19772();
                    int fadeTicks = buf.readInt();
                    // Each layer is read as two strings and a float, in that order, as many times
                    // as the decoded count.
                    int layerCount = buf.method_10816();
                    java.util.List<AmbientSoundController.Layer> layers =
                            new ArrayList<>(layerCount);
                    for (int i = 0; i < layerCount; i++) {
                        layers.add(new AmbientSoundController.Layer(
                                buf.method_19772(),
                                buf.method_19772(),
                                buf.readFloat()
                        ));
                    }
                    // The zone id, priority, fade duration and layer list are applied together on
                    // the client thread.
                    client.execute(() -> AmbientSoundController.apply(
                            client, zoneId, priority, fadeTicks, layers));
                });

        // The render sync buffers are handed directly to each renderer's readSync inside the
        // network callback, with no client.execute.
        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.BUNTING_SYNC,
                (client, handler, buf, responseSender) -> BuntingClientRenderer.readSync(buf));

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.FIXED_LIGHT_SYNC,
                (client, handler, buf, responseSender) -> FixedLightClientRenderer.readSync(buf));

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.DECORATIVE_PORTAL_SYNC,
                (client, handler, buf, responseSender) -> DecorativePortalClientRenderer.readSync(buf));

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.RAYON_RENDER_SYNC,
                (client, handler, buf, responseSender) -> RayonTeleportClientRenderer.readSync(buf));

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.DISCREET_RAY_RENDER_SYNC,
                (client, handler, buf, responseSender) -> DiscreetRayClientRenderer.readSync(buf));

        // The biome refresh request carries no payload and runs on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.BIOME_RENDER_REFRESH,
                (client, handler, buf, responseSender) ->
                        client.execute(ClientRenderStabilizer::requestBiomeRefresh));

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.BOUNDARY_WALL_EFFECT,
                (client, handler, buf, responseSender) ->
                        client.execute(BoundaryWallClientEffect::trigger));

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.DEATH_STATE,
                (client, handler, buf, responseSender) -> {
                    boolean active = buf.readBoolean();
                    long remainingMillis = buf.readLong();
                    boolean staffAccount = buf.readBoolean();
                    client.execute(() -> {
                        // An active death state first stops any boat cinematic and closes its
                        // screen, so the downed handling in the tick callback does not compete
                        // with it. The death state is updated afterwards.
                        if (active) {
                            BoatCinematicState.stop();
                            if (client.field_1755 instanceof BoatCinematicScreen) client.method_1507(null);
                        }
                        DeathClientState.update(active, remainingMillis, staffAccount);
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.STAMINA_STATE,
                (client, handler, buf, responseSender) -> {
                    int stamina = buf.readInt();
                    boolean exhausted = buf.readBoolean();
                    // Stamina and the exhausted flag are stored together. The tick callback reads
                    // only the flag to block the two values it resets.
                    client.execute(() -> ClientStaminaState.update(stamina, exhausted));
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.BOAT_CINEMATIC_START,
                (client, handler, buf, responseSender) -> {
                    long duration = buf.readLong();
                    String direction = buf.method_10800(64);
                    // At most five points are read: a decoded count of 9 reads 5, and a negative
                    // count reads none.
                    int count = Math.min(5, Math.max(0, buf.method_10816()));
                    List<BoatCinematicState.Point> points = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) {
                        // Each point is read as a flag, a world string, x, y and z, then two
                        // floats, in argument order.
                        points.add(new BoatCinematicState.Point(
                                buf.readBoolean(), buf.method_10800(128),
                                new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                                buf.readFloat(), buf.readFloat()));
                    }
                    client.execute(() -> {
                        // The cinematic screen opens only when BoatCinematicState.start accepts
                        // the points and duration; a refused start leaves the current screen
                        // untouched.
                        if (BoatCinematicState.start(points, duration)) {
                            client.method_1507(new BoatCinematicScreen(direction));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(RenrenixPackets.BOAT_CINEMATIC_STOP,
                (client, handler, buf, responseSender) -> client.execute(() -> {
                    // Stopping is idempotent here: the state is stopped and a BoatCinematicScreen
                    // is closed only if it is the screen showing.
                    BoatCinematicState.stop();
                    if (client.field_1755 instanceof BoatCinematicScreen) client.method_1507(null);
                }));
    }

    /**
     * Reads one intro point as a flag, a world string, three doubles and two floats. The Java
     * argument order makes the doubles x, y and z in wire order, and OPEN_INTRO calls this exactly
     * four times in sequence.
     */
    private static IntroCinematicState.Point readIntroPoint(class_2540 buf) {
        boolean enabled = buf.readBoolean();
        String world = buf.method_10800(128);
        class_243 position = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
        float yaw = buf.readFloat();
        float pitch = buf.readFloat();
        return new IntroCinematicState.Point(enabled, world, position, yaw, pitch);
    }

}
