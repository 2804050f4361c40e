package fr.renrenix.rp.network;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.data.PlayerShopManager;
import fr.renrenix.rp.data.PropertyChestSummary;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.PropertyMenuPagePolicy;
import fr.renrenix.rp.data.PropertyProtectedChestService;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.documents.DocumentProvenance;
import fr.renrenix.rp.documents.DocumentSealHistory;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.npc.NpcMerchantMetadata;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.permissions.RankAccessDeniedNotifier;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class RenrenixPackets {
    public static final class_2960 OPEN_BANK_MENU = new class_2960("renrenix_rp", "open_bank_menu");
    public static final class_2960 OPEN_MERCHANT_MENU = new class_2960("renrenix_rp", "open_merchant_menu");
    public static final class_2960 OPEN_PLAYER_SHOP = new class_2960("renrenix_rp", "open_player_shop");
    public static final class_2960 OPEN_INN_MENU = new class_2960("renrenix_rp", "open_inn_menu");
    public static final class_2960 OPEN_JUSTICE_BOARD = new class_2960("renrenix_rp", "open_justice_board");
    public static final class_2960 OPEN_DOCUMENT_SCRIBE = new class_2960("renrenix_rp", "open_document_scribe");
    public static final class_2960 OPEN_DOCUMENT_READ = new class_2960("renrenix_rp", "open_document_read");
    public static final class_2960 OPEN_PROPERTY_SALE = new class_2960("renrenix_rp", "open_property_sale");
    public static final class_2960 OPEN_PROPERTY_MENU = new class_2960("renrenix_rp", "open_property_menu");

    /**
     * At most one bank context per player, keyed by UUID. Each open attempt removes it first, so a
     * refused or failed attempt never leaves the previous context in place.
     */
    private static final Map<UUID, BankContext> BANK_CONTEXTS = new HashMap<>();

    private enum BankKind { PERSONAL, GUILD }

    // Where a bank menu was opened from; valid for 30 seconds after opening.
    private record BankContext(
            BankKind kind,
            BankSource source,
            int npcId,
            String dimension,
            double sourceX,
            double sourceY,
            double sourceZ,
            class_2338 blockPos,
            long expiresAtNanos
    ) {
        private static BankContext forNpc(BankKind kind, NpcManager.Npc npc, class_243 position) {
            return new BankContext(
                    kind,
                    BankSource.NPC,
                    npc.id,
                    npc.world,
                    position.field_1352,
                    position.field_1351,
                    position.field_1350,
                    null,
                    System.nanoTime() + 30_000_000_000L
            );
        }

        private static BankContext forBlock(String dimension, class_2338 pos) {
            return new BankContext(
                    BankKind.GUILD,
                    BankSource.BLOCK,
                    0,
                    dimension,
                    pos.method_10263() + 0.5D,
                    pos.method_10264() + 0.5D,
                    pos.method_10260() + 0.5D,
                    pos.method_10062(),
                    System.nanoTime() + 30_000_000_000L
            );
        }

        /**
         * Compares the difference rather than the two raw values, so the test stays correct if
         * System.nanoTime() wraps. It is true from the expiry instant onward.
         */
        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    public static void openBankMenu(class_3222 player, NpcManager.Npc npc) {
        // Cleared before any check so every early return below leaves the player with no bank
        // context.
        BANK_CONTEXTS.remove(player.method_5667());
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        // The NPC is looked up again by id on the server rather than trusting the passed object. A
        // null NPC or an id of 0 or less is refused.
        NpcManager.Npc authoritativeNpc = npc != null && npc.id > 0 ? NpcManager.get(player.method_5682(), npc.id) : null;
        if (authoritativeNpc == null || !isBankNpc(authoritativeNpc) || !Boolean.TRUE.equals(authoritativeNpc.active)
                || !isNearNpc(player, authoritativeNpc)) {
            player.method_7353(RpText.error("Vous devez rester près d'un guichet bancaire actif."), false);
            return;
        }

        // Role "coffrebanque" selects the guild bank and needs guild management rights. Any other
        // bank NPC needs personal banking rights.
        boolean guildBank = "coffrebanque".equals(authoritativeNpc.role);
        if (guildBank && !RenrenixPermissions.canManageGuild(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if (!guildBank && !canUsePersonalBanking(player)) {
            player.method_7353(RpText.error("Vous devez appartenir à la Guilde d'Renrenix pour utiliser cette banque."), false);
            return;
        }
        // A client that cannot receive the menu gets the balance as a chat line instead. No
        // context is stored in that case.
        if (!ServerPlayNetworking.canSend(player, OPEN_BANK_MENU)) {
            long balance = guildBank ? EconomyManager.getGuildBank(player.method_5682()) : RpDataManager.get(player).getBank();
            player.method_7353(RpText.coin((guildBank ? "Banque de Guilde : " : "Banque : ") + MoneyManager.describeValue(balance) + "."), false);
            return;
        }

        MoneyManager.sync(player);
        RpProfile profile = RpDataManager.get(player);
        long balance = guildBank ? EconomyManager.getGuildBank(player.method_5682()) : profile.getBank();
        class_243 position = NpcManager.livePosition(player.method_5682(), authoritativeNpc);
        // Without a live NPC position there is nothing to anchor the context to, so the menu is
        // not opened and no message is sent.
        if (position == null) {
            return;
        }
        // The context is stored before the packet is sent, so it exists by the time the client can
        // act on the menu.
        BANK_CONTEXTS.put(
                player.method_5667(),
                BankContext.forNpc(guildBank ? BankKind.GUILD : BankKind.PERSONAL, authoritativeNpc, position)
        );

        // Field order is name, bank balance, carried balance, guild flag. The client must read in
        // this same order.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(authoritativeNpc.name);
        buf.writeLong(balance);
        buf.writeLong(MoneyManager.getBalance(player));
        buf.writeBoolean(guildBank);
        ServerPlayNetworking.send(player, OPEN_BANK_MENU, buf);
    }

    public static void openGuildBankMenu(
            class_3222 player,
            class_3218 world,
            class_2338 pos,
            String name
    ) {
        BANK_CONTEXTS.remove(player.method_5667());
        class_2338 sourcePos = pos == null ? null : pos.method_10062();
        // The world must belong to the player's own server, and the block must still be a guild
        // bank block within reach.
        if (world == null || sourcePos == null || world.method_8503() != player.method_5682()
                || !isValidGuildBankBlock(world, sourcePos)
                || !isNearBankBlock(player, world, sourcePos)) {
            player.method_7353(RpText.error("Vous devez rester près du coffre de Banque de Guilde."), false);
            return;
        }
        if (!RenrenixPermissions.canManageGuild(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_BANK_MENU)) {
            long balance = EconomyManager.getGuildBank(player.method_5682());
            player.method_7353(RpText.coin("Banque de Guilde : " + MoneyManager.describeValue(balance) + "."), false);
            return;
        }

        MoneyManager.sync(player);
        long balance = EconomyManager.getGuildBank(player.method_5682());
        String dimension = world.method_27983().method_29177().toString();
        BANK_CONTEXTS.put(player.method_5667(), BankContext.forBlock(dimension, sourcePos));
        class_2540 buf = new class_2540(Unpooled.buffer());
        // A null or blank name falls back to the default chest title.
        buf.method_10814(name == null || name.isBlank() ? "Coffre de Banque de Guilde" : name);
        buf.writeLong(balance);
        buf.writeLong(MoneyManager.getBalance(player));
        // Always true here: this path only opens the guild bank.
        buf.writeBoolean(true);
        ServerPlayNetworking.send(player, OPEN_BANK_MENU, buf);
    }

    public static void openMerchantMenu(class_3222 player, NpcManager.Npc npc) {
        // The silent refusal runs before the identity check, so a refused player gets no identity
        // prompt. The npc must not be null, since its id is read below.
        if (BlacksmithNpcManager.silentEquipmentRefusal(player, npc)) {
            return;
        }
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        // When the blacksmith handles the interaction, the trade menu is not opened.
        if (BlacksmithNpcManager.interact(player, npc)) {
            return;
        }
        List<NpcTradeManager.TradeOffer> offers = NpcTradeManager.listFor(player, npc.id);
        if (!ServerPlayNetworking.canSend(player, OPEN_MERCHANT_MENU)) {
            player.method_7353(RpText.header(npc.name), false);
            player.method_7353(RpText.info(NpcTradeManager.reputationLine(player, npc)), false);
            if (offers.isEmpty()) {
                player.method_7353(RpText.info("Ce marchand n'a aucune offre pour le moment."), false);
            } else {
                for (NpcTradeManager.TradeOffer offer : offers) {
                    player.method_7353(RpText.coin(offer.format() + " - Prix proposé : "
                            + NpcTradeManager.priceTextFor(player, offer)), false);
                }
            }
            return;
        }

        // Per offer: id, mode, display name, item stack, amount, price text. The merchant metadata
        // follows the offer list, so the client reads it after every offer.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(npcImportantTitle(npc));
        buf.method_10814(npc.role);
        buf.method_10814(NpcTradeManager.reputationLine(player, npc));
        buf.writeInt(offers.size());
        for (NpcTradeManager.TradeOffer offer : offers) {
            buf.writeInt(offer.id);
            buf.method_10814(offer.mode);
            buf.method_10814(offer.displayName);
            buf.method_10793(offer.toStack());
            buf.writeInt(offer.itemAmount);
            buf.method_10814(NpcTradeManager.priceTextFor(player, offer));
        }
        NpcMerchantMetadata.write(buf, player, offers);

        ServerPlayNetworking.send(player, OPEN_MERCHANT_MENU, buf);
    }

    public static void openPlayerShopBoard(class_3222 player, NpcManager.Npc npc) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        if (!RenrenixConfig.get(player.method_5682()).moneyEnabled) {
            player.method_7353(RpText.error("Le marché d'Renrenix est momentanément fermé."), false);
            return;
        }
        NpcManager.Npc authoritativeNpc = npc != null && npc.id > 0
                ? NpcManager.get(player.method_5682(), npc.id)
                : null;
        // Accepts an active NPC whose role is "boutique" or whose job is "boutiquier", and only
        // while the player is near it.
        if (authoritativeNpc == null || !Boolean.TRUE.equals(authoritativeNpc.active)
                || (!"boutique".equals(authoritativeNpc.role) && !"boutiquier".equals(authoritativeNpc.job))
                || !isNearNpc(player, authoritativeNpc)) {
            player.method_7353(RpText.error("Vous devez rester près d'un boutiquier actif."), false);
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        List<PlayerShopManager.ShopOffer> offers = PlayerShopManager.listActive(player.method_5682());
        List<PlayerShopManager.PurchaseRequest> requests = PlayerShopManager.listBuyRequestsFor(player);
        if (!ServerPlayNetworking.canSend(player, OPEN_PLAYER_SHOP)) {
            player.method_7353(RpText.header(authoritativeNpc.name), false);
            if (offers.isEmpty()) {
                player.method_7353(RpText.info("Aucune offre disponible pour le moment."), false);
            } else {
                for (PlayerShopManager.ShopOffer offer : offers) {
                    player.method_7353(RpText.coin(PlayerShopManager.summary(offer)), false);
                }
            }
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(authoritativeNpc.name);
        buf.writeInt(offers.size());
        for (PlayerShopManager.ShopOffer offer : offers) {
            buf.writeInt(offer.id);
            buf.method_10814(offer.title);
            buf.method_10814(FrenchItemNames.name(offer.toStack(), offer.itemName));
            buf.writeInt(offer.itemAmount);
            buf.method_10814(offer.priceText());
            buf.method_10814(offer.sellerName);
            buf.writeInt(offer.sellerCode);
            // Ownership needs a positive player code. This keeps a player with code 0 from
            // matching offers whose seller code is also 0.
            buf.writeBoolean(profile.getPlayerCode() > 0 && offer.sellerCode == profile.getPlayerCode());
        }
        buf.writeInt(requests.size());
        for (PlayerShopManager.PurchaseRequest request : requests) {
            buf.method_10814(request.id);
            buf.method_10814(request.title);
            buf.method_10814(FrenchItemNames.name(request.toStack(), request.itemName));
            buf.writeInt(request.itemAmount);
            buf.method_10814(request.priceText());
            buf.method_10814(request.requesterName);
            buf.method_10814(request.status);
            buf.method_10814(request.serviceProfession);
            buf.method_10814(request.purpose);
            // True only for the player's own purchase requests, compared by UUID.
            buf.writeBoolean(player.method_5845().equals(request.requesterUuid));
        }
        ServerPlayNetworking.send(player, OPEN_PLAYER_SHOP, buf);
    }

    public static void openInnMenu(class_3222 player, NpcManager.Npc npc) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        // The npc must not be null. The room list is fetched before the capability check, but it
        // is only used for the menu.
        List<InnRoomManager.Room> rooms = InnRoomManager.roomsForNpc(player.method_5682(), npc.id);
        if (!ServerPlayNetworking.canSend(player, OPEN_INN_MENU)) {
            InnRoomManager.offerRoom(player, npc);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(npc.importantNameOr("AUBERGE D'RENRENIX"));
        buf.writeInt(rooms.size());
        // One timestamp for the whole loop, so every room is judged at the same instant.
        long now = System.currentTimeMillis();
        for (InnRoomManager.Room room : rooms) {
            // A room is free only when its time has run out and it has no occupant recorded.
            boolean available = !room.isOccupied(now) && !room.hasOccupant();
            // Renewal is offered only on a taken room that the player occupies. Such a room shows
            // the renewal price and the remaining time instead of the normal price.
            boolean renewable = !available && room.isOccupant(player);
            String status = available ? "Libre" : renewable
                    ? "Votre chambre - Temps restant : " + room.remainingText(now)
                    : "Occupée";
            buf.writeInt(room.id);
            buf.method_10814(room.name);
            buf.method_10814(renewable ? room.renewalPriceText() : room.priceText());
            buf.writeInt(room.durationMinutes);
            buf.writeBoolean(available);
            buf.writeBoolean(renewable);
            buf.method_10814(status);
        }
        ServerPlayNetworking.send(player, OPEN_INN_MENU, buf);
    }

    public static void openJusticeBoard(class_3222 player, NpcManager.Npc npc) {
        // NPC desks go through JusticeDeskPackets. The private overload below serves the staff
        // path only.
        JusticeDeskPackets.open(player, npc);
    }

    public static void openStaffJusticeBoard(class_3222 player) {
        openJusticeBoard(player, "Bureau de justice", true);
    }

    private static void openJusticeBoard(
            class_3222 player,
            String sourceName,
            boolean returnToStaffHub
    ) {
        if (!RenrenixConfig.get(player.method_5682()).justiceEnabled) {
            player.method_7353(RpText.error("La justice RP est désactivée."), false);
            return;
        }
        // The board is staff-only even when justice is enabled.
        if (!RenrenixPermissions.isStaff(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        List<JusticeManager.CriminalRecord> records = JusticeManager.listWanted(player.method_5682());
        if (!ServerPlayNetworking.canSend(player, OPEN_JUSTICE_BOARD)) {
            player.method_7353(RpText.header("Avis de Recherche"), false);
            if (records.isEmpty()) {
                player.method_7353(RpText.success("Aucun avis de recherche actif."), false);
            } else {
                for (JusticeManager.CriminalRecord record : records) {
                    player.method_7353(RpText.staff(formatJusticeRecord(record)), false);
                }
            }
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(sourceName);
        buf.writeInt(records.size());
        for (JusticeManager.CriminalRecord record : records) {
            // Player codes are zero-padded to four digits: 7 becomes "0007".
            buf.method_10814(String.format("%04d", record.playerCode));
            buf.method_10814(record.playerName);
            // A record that is not wanted is shown as a bounty.
            buf.method_10814(record.wanted ? "Recherché" : "Prime");
            buf.method_10814(justiceAmountText(record));
            buf.method_10814(record.wanted ? "Avis de recherche actif" : "Prime active");
            buf.method_10814(justiceReasonText(record));
            buf.method_10814("Non précisé");
        }
        List<JusticeManager.JailZone> jails = JusticeManager.listJails(player.method_5682());
        buf.writeInt(jails.size());
        for (JusticeManager.JailZone jail : jails) {
            buf.writeInt(jail.id);
            buf.method_10814(jail.prisonName);
            buf.method_10814(jail.cellName);
            buf.method_10814(jail.world);
            // Jail bounds are shown as two corners, e.g. "[0 60 0] à [10 70 10]".
            buf.method_10814("[" + jail.minX + " " + jail.minY + " " + jail.minZ + "] à ["
                    + jail.maxX + " " + jail.maxY + " " + jail.maxZ + "]");
        }
        // Written last. It tells the client whether closing the board returns to the staff hub.
        buf.writeBoolean(returnToStaffHub);
        ServerPlayNetworking.send(player, OPEN_JUSTICE_BOARD, buf);
    }

    public static void openDocumentScribe(class_3222 player, NpcManager.Npc npc) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        if (!RenrenixConfig.get(player.method_5682()).documentsEnabled) {
            player.method_7353(RpText.error("Les Documents RP sont désactivés."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_DOCUMENT_SCRIBE)) {
            player.method_7353(RpText.info(npc.name + " : créez un document avec /document create."), false);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(npc.id);
        buf.method_10814(npc.name);
        ServerPlayNetworking.send(player, OPEN_DOCUMENT_SCRIBE, buf);
    }

    public static boolean openDocumentRead(class_3222 player, class_2487 nbt) {
        // Returns false when there is no NBT or the client cannot receive the menu. The caller can
        // then fall back to another display.
        if (nbt == null || !ServerPlayNetworking.canSend(player, OPEN_DOCUMENT_READ)) {
            return false;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        // The shown type is resolved from both the "DocumentType" and "Type" keys.
        buf.method_10814(DocumentReadTypeResolver.resolve(
                nbt.method_10558("DocumentType"),
                nbt.method_10558("Type")
        ));
        buf.method_10814(nbt.method_10558("Title"));
        buf.method_10814(nbt.method_10558("Content"));
        buf.method_10814(DocumentProvenance.displayAuthor(nbt));
        buf.method_10814(RpDocumentItem.displayDate(nbt.method_10558("CreatedAt")));
        buf.method_10814(DocumentProvenance.displaySignatures(nbt));
        buf.method_10814(DocumentSealHistory.display(nbt));
        ServerPlayNetworking.send(player, OPEN_DOCUMENT_READ, buf);
        return true;
    }

    public static void openPropertySale(class_3222 player, PropertyManager.Property property) {
        if (!ServerPlayNetworking.canSend(player, OPEN_PROPERTY_SALE)) {
            // Clients without the menu get the equivalent command, with the property id filled in.
            player.method_7353(RpText.info("Vente de propriété : utilisez /propriete vendre "
                    + property.id + " <code>."), false);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(property.id);
        buf.method_10814(PropertyManager.publicName(player.method_5682(), property));
        buf.method_10814(property.displayType());
        buf.method_10814(property.salePriceText());
        buf.writeLong(MoneyManager.getBalance(player));
        ServerPlayNetworking.send(player, OPEN_PROPERTY_SALE, buf);
    }

    public static void openPropertyMenu(class_3222 player, PropertyManager.Property property) {
        // -1 requests no particular page, so the page policy chooses the first page.
        openPropertyMenu(player, property, -1);
    }

    public static void openPropertyMenu(class_3222 player, PropertyManager.Property property,
                                        int requestedPage) {
        if (property == null) return;
        // The proximity check runs before the capability check and before any rights are
        // evaluated.
        if (!isNearActivePropertyNpc(player, property)) {
            player.method_7353(RpText.error("Vous devez rester près du registre actif lié à cette propriété."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_PROPERTY_MENU)) {
            player.method_7353(RpText.info("Gestion de propriété : utilisez /propriete habitant add "
                    + property.id + " <code> ou /propriete habitant remove "
                    + property.id + " <code>."), false);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        FactionManager.Faction faction = FactionManager.findByProperty(player.method_5682(), property.id);
        boolean hasGuild = faction != null;
        boolean canManageResidents = PropertyManager.canUse(player, property);
        boolean canViewBank = PropertyManager.canViewLinkedFactionBank(player, property);
        boolean canManageBank = PropertyManager.canManageLinkedFactionBank(player, property);
        // The menu opens if the player can reach the physical chests or can view the linked bank.
        // Lacking both, the player gets the rank-denied notice.
        if (!PropertyManager.canAccessPhysicalChests(player, property)
                && !canViewBank) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        PropertyProtectedChestService.Access chestAccess =
                PropertyProtectedChestService.inspect(player, property);
        // The requested page is only a request. The policy may replace it based on guild link,
        // resident rights, bank visibility, registered chests and property type.
        int initialPage = PropertyMenuPagePolicy.resolve(
                requestedPage,
                hasGuild,
                canManageResidents,
                canViewBank,
                chestAccess.hasRegistered(),
                PropertyMenuPagePolicy.isGuildType(property.type)
        );
        buf.writeInt(property.id);
        buf.method_10814(PropertyManager.publicName(player.method_5682(), property));
        buf.method_10814(property.displayType());
        buf.method_10814(faction == null ? property.occupantsText() : faction.membersText());
        buf.writeInt(property.authorizedCount());
        buf.writeInt(3);
        buf.method_10814(ownerDisplay(player, property));
        buf.writeBoolean(hasGuild);
        buf.method_10814(faction == null ? "Aucune miniguilde liée" : faction.name);
        // The bank balance is sent as 0 unless a faction is linked and the player may view its
        // bank.
        buf.writeLong(faction != null && canViewBank ? faction.bankBalance : 0L);
        buf.writeBoolean(canManageResidents);
        buf.writeBoolean(canViewBank);
        buf.writeBoolean(canManageBank);
        // With no linked faction the member count is 0 and the occupant text comes from the
        // property itself.
        buf.writeInt(faction == null ? 0 : faction.members.size());
        buf.method_10814(FactionManager.diplomacyText(player.method_5682(), faction));
        buf.method_10814(FactionManager.diplomacyTargetNames(player.method_5682(), faction));
        buf.writeBoolean(faction != null && !faction.allianceRequests.isEmpty());
        buf.writeInt(initialPage);
        // The chest status message and the chest summary travel as one string separated by a blank
        // line.
        buf.method_10814(chestAccess.message()
                + "\n\n" + PropertyChestSummary.describe(player.method_5682(), property));
        buf.writeBoolean(chestAccess.hasRegistered());
        buf.writeBoolean(chestAccess.canOpen());
        ServerPlayNetworking.send(player, OPEN_PROPERTY_MENU, buf);
    }

}
