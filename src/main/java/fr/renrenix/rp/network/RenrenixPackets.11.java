package fr.renrenix.rp.network;
import fr.renrenix.rp.blocks.GuildVaultBlock;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.data.PlayerShopManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.documents.ShopReceiptText;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.permissions.RankAccessDeniedNotifier;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import fr.renrenix.rp.utils.StaffAuditLogger;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class RenrenixPackets {

    private enum BankKind { PERSONAL, GUILD }
    private enum BankSource { NPC, BLOCK }
    private record BankContext(
        BankKind kind, BankSource source, int npcId, String dimension,
        double sourceX, double sourceY, double sourceZ, class_2338 blockPos, long expiresAtNanos
    ) {
        private static BankContext forNpc(BankKind kind, NpcManager.Npc npc, class_243 position) {
            return new BankContext(kind, BankSource.NPC, npc.id, npc.world,
                position.field_1352, position.field_1351, position.field_1350, null, System.nanoTime() + 30_000_000_000L);
        }
        private static BankContext forBlock(String dimension, class_2338 pos) {
            return new BankContext(BankKind.GUILD, BankSource.BLOCK, 0, dimension,
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, pos.method_10062(),
                System.nanoTime() + 30_000_000_000L);
        }
        /**
         * The subtraction form keeps the comparison correct even if System.nanoTime() wraps
         * around, which a direct expiresAtNanos comparison would not. Contexts from both factories
         * expire 30 seconds (30_000_000_000 ns) after creation.
         */
        private boolean expired() { return System.nanoTime() - expiresAtNanos >= 0; }
    }

    private static boolean isValidBankContext(class_3222 player, BankContext context) {
        if (context == null || context.expired()) return false;
        String currentDimension = player.method_37908().method_27983().method_29177().toString();
        if (!currentDimension.equals(context.dimension())) return false;
        if (context.source() == BankSource.NPC) {
            NpcManager.Npc npc = NpcManager.get(player.method_5682(), context.npcId());
            // The NPC must still exist, be active, sit in the same dimension and keep a role that
            // fits the bank kind. A guild context needs "coffrebanque" and a personal one needs
            // "banque", so one kind of screen cannot act on the other kind's account.
            if (npc == null || !Boolean.TRUE.equals(npc.active)
                    || !context.dimension().equals(npc.world) || !bankRoleMatches(context.kind(), npc.role)) {
                return false;
            }
            class_243 currentPosition = NpcManager.livePosition(player.method_5682(), npc);
            // An NPC without a live position cannot be checked for movement, so the context counts
            // as invalid.
            if (currentPosition == null) return false;
            // The NPC must not have moved since the bank screen was opened
            double dx = currentPosition.field_1352 - context.sourceX();
            double dy = currentPosition.field_1351 - context.sourceY();
            double dz = currentPosition.field_1350 - context.sourceZ();
            // The tolerance is compared squared: 0.25 * 0.25 = 0.0625, so the NPC may drift at
            // most a quarter block from where the screen was opened. The player must also still be
            // near it.
            return dx * dx + dy * dy + dz * dz <= 0.25 * 0.25 && isNearNpc(player, npc);
        }
        // Block contexts exist only for guild banks. The block must still be a vault, or a
        // registered guild chest with a class_1263 block entity, and the player must be within
        // reach in the same world.
        return context.kind() == BankKind.GUILD
            && context.blockPos() != null
            && player.method_37908() instanceof class_3218 world
            && isValidGuildBankBlock(world, context.blockPos())
            && isNearBankBlock(player, world, context.blockPos());
    }

    private static boolean isBankNpc(NpcManager.Npc npc) {
        // Accepts either bank role, whatever the kind.
        return npc != null && ("banque".equals(npc.role) || "coffrebanque".equals(npc.role));
    }
    private static boolean bankRoleMatches(BankKind kind, String role) {
        return kind == BankKind.GUILD ? "coffrebanque".equals(role) : "banque".equals(role);
    }

    private static boolean isValidGuildBankBlock(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) return false;
        class_2680 state = world.method_8320(pos);
        // A vault block qualifies by its block type alone. A chest qualifies only if
        // EconomyManager registered it and it still has an inventory block entity.
        return state.method_26204() instanceof GuildVaultBlock
            || (EconomyManager.isGuildBankChest(world, pos)
                && world.method_8321(pos) instanceof class_1263);
    }
    private static boolean isNearBankBlock(class_3222 player, class_3218 world, class_2338 pos) {
        return player.method_37908() == world
            && player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 8.0 * 8.0;
    }

    private static void handlePersonalBankAction(class_3222 player, String action, int amount) {
        if (!canUsePersonalBanking(player)) {
            player.method_7353(RpText.error("Vous devez appartenir à la Guilde d'Renrenix pour déposer ou retirer de l'argent."), false);
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        if ("withdraw".equals(action)) {
            // The request is clamped to the bank balance. For example, asking 500 with 120 in the
            // bank gives wanted = 120. Zero or negative requests stop here.
            int wanted = (int) Math.min(amount, profile.getBank());
            if (wanted <= 0) {
                player.method_7353(RpText.error("Votre banque ne contient pas assez de monnaie Astrakanienne."), false);
                return;
            }
            // payableValue may lower the amount to what coins can represent. The message branches
            // below tell apart a shortfall from a full purse and a shortfall from an
            // unrepresentable remainder.
            int withdrawable = MoneyManager.payableValue(wanted);
            if (withdrawable <= 0) {
                player.method_7353(RpText.error("Montant minimum retirable : 5 valeurs astrakaniennes."), false);
                return;
            }
            // Coins go into the inventory before the bank is debited. Only the inserted value is
            // withdrawn, so nothing is lost when the purse fills up.
            int inserted = MoneyManager.giveToInventory(player, withdrawable);
            if (inserted <= 0) {
                player.method_7353(RpText.error("Bourse pleine : aucune monnaie n'a été retirée de la banque."), false);
                return;
            }
            profile.withdrawBank(inserted);
            RpDataManager.save(player);
            if (inserted < withdrawable) {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée. Le reste est resté en banque faute de place."), false);
            } else if (withdrawable < wanted) {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée. Le reste ne correspond à aucune pièce et reste en banque."), false);
            } else {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée."), false);
            }
            StaffAuditLogger.log(player.method_5682(), "economie", bankActor(player), "Banque personnelle : retrait de " + MoneyManager.describeValue(inserted));
            return;
        }
        // Deposits must be whole multiples of 5. For example, 35 is accepted and 37 is refused
        // before any coins are taken.
        if (amount % 5 != 0) {
            player.method_7353(RpText.error("Le montant doit être un multiple de 5 valeurs astrakaniennes."), false);
            return;
        }
        // Coins are taken first and the bank is credited only if the take succeeded.
        if (!MoneyManager.take(player, amount)) {
            player.method_7353(RpText.error("Vous n'avez pas assez de monnaie Astrakanienne."), false);
            return;
        }
        profile.depositBank(amount);
        RpDataManager.save(player);
        StaffAuditLogger.log(player.method_5682(), "economie", bankActor(player), "Banque personnelle : dépôt de " + MoneyManager.describeValue(amount));
        player.method_7353(RpText.coin(MoneyManager.describeValue(amount) + " déposée."), false);
    }

    private static void handleGuildBankAction(class_3222 player, String action, int amount) {
        if (!RenrenixPermissions.canManageGuild(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if ("withdraw".equals(action)) {
            long guildBank = EconomyManager.getGuildBank(player.method_5682());
            int wanted = (int) Math.min(amount, guildBank);
            if (wanted <= 0) {
                player.method_7353(RpText.error("La Banque de Guilde ne contient pas assez de monnaie Astrakanienne."), false);
                return;
            }
            int withdrawable = MoneyManager.payableValue(wanted);
            if (withdrawable <= 0) {
                player.method_7353(RpText.error("Montant minimum retirable : 5 valeurs astrakaniennes."), false);
                return;
            }
            MoneyManager.MoneySnapshot withdrawalBefore = MoneyManager.snapshot(player);
            // The inventory is snapshotted before coins are handed out. If the guild debit then
            // fails because the balance changed, the inventory is rolled back and no coins are
            // created.
            int inserted = MoneyManager.giveToInventory(player, withdrawable);
            if (inserted <= 0) {
                player.method_7353(RpText.error("Bourse pleine : aucune monnaie n'a été retirée de la Banque de Guilde."), false);
                return;
            }
            // The guild bank is debited by the amount actually inserted, not the amount requested,
            // so a partly full purse leaves the rest in the vault.
            if (!EconomyManager.withdrawGuildBank(player.method_5682(), inserted, bankActor(player))) {
                MoneyManager.restore(player, withdrawalBefore);
                player.method_7353(RpText.error("La Banque de Guilde ne contient plus assez de monnaie Astrakanienne."), false);
                return;
            }
            if (inserted < withdrawable) {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée de la Banque de Guilde. Le reste est resté dans le coffre faute de place."), false);
            } else if (withdrawable < wanted) {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée de la Banque de Guilde. Le reste ne correspond à aucune pièce et reste dans le coffre."), false);
            } else {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée de la Banque de Guilde."), false);
            }
            StaffAuditLogger.log(player.method_5682(), "economie", bankActor(player), "Banque de Guilde : retrait de " + MoneyManager.describeValue(inserted));
            return;
        }
        if (amount % 5 != 0) {
            player.method_7353(RpText.error("Le montant doit être un multiple de 5 valeurs astrakaniennes."), false);
            return;
        }
        // Coins leave the inventory before the guild bank is credited. The credit call returns the
        // new balance, which is shown to the player.
        if (!MoneyManager.take(player, amount)) {
            player.method_7353(RpText.error("Vous n'avez pas assez de monnaie Astrakanienne."), false);
            return;
        }
        long balance = EconomyManager.depositGuildBank(player.method_5682(), amount, bankActor(player));
        StaffAuditLogger.log(player.method_5682(), "economie", bankActor(player), "Banque de Guilde : dépôt de " + MoneyManager.describeValue(amount));
        player.method_7353(RpText.coin(MoneyManager.describeValue(amount) + " déposée dans la Banque de Guilde."), false);
        player.method_7353(RpText.coin("Banque de Guilde : " + MoneyManager.describeValue(balance) + "."), false);
    }

    private static String bankActor(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        return profile.getDisplayName(player.method_5477().getString());
    }

    /**
     * Unlike bankActor, audit lines add the character code when one is assigned (code > 0) and
     * always append the account name, so staff can trace the real account.
     */
    private static String auditActor(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        String base = profile.getDisplayName(player.method_5477().getString());
        String code = profile.getPlayerCode() > 0 ? " • code " + profile.getFormattedCode() : "";
        return base + code + " • compte " + player.method_5477().getString();
    }

    private static boolean canUsePersonalBanking(class_3222 player) {
        // Staff bypass the guild card requirement. Everyone else needs a completed first join and
        // a guild card.
        if (RenrenixPermissions.isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted() && profile.hasGuildCard();
    }

    private static void handleMerchantAction(class_3222 player, String action, int offerId) {
        if (!NpcServiceAccess.requireIdentity(player)) return;
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (!config.moneyEnabled || !config.npcsEnabled) {
            player.method_7353(RpText.error("Le commerce PNJ est desactive."), false);
            return;
        }
        if ("trade".equals(action)) {
            NpcTradeManager.TradeOffer offer = NpcTradeManager.get(player.method_5682(), offerId);
            if (offer == null) {
                player.method_7353(RpText.error("Offre introuvable."), false);
                return;
            }
            NpcManager.Npc npc = NpcManager.get(player.method_5682(), offer.npcId);
            // The NPC is taken from the offer itself, so the player must stand near the NPC that
            // owns this particular offer.
            if (npc == null || !isNearNpc(player, npc)) {
                player.method_7353(RpText.error("Vous devez rester près du PNJ pour commercer."), false);
                return;
            }
            // Blacksmith NPCs are refused here, and their orders must be confirmed through their
            // own counter.
            if (BlacksmithNpcManager.manages(player.method_5682(), npc)) {
                player.method_7353(RpText.error("Rouvrez le comptoir de cet artisan pour confirmer votre commande."), false);
                return;
            }
            NpcTradeManager.TradeResult result = NpcTradeManager.trade(player, offerId);
            GameplayFeedback.result(player, result.success,
                result.offer != null && "buy".equals(result.offer.mode) ? GameplayNotice.Kind.SALE : GameplayNotice.Kind.PURCHASE,
                result.message, false);
            if (result.success && result.offer != null) {
                String type = "buy".equals(result.offer.mode) ? "vente au PNJ" : "achat au PNJ";
                StaffAuditLogger.log(player.method_5682(), "achat", auditActor(player),
                    type + " • offre #" + result.offer.id
                        + " • PNJ #" + result.offer.npcId
                        + " • " + result.offer.itemText()
                        + " • " + result.message);
            }
            return;
        }
        player.method_7353(RpText.error("Action de commerce inconnue."), false);
    }

    private static void handlePlayerShopAction(class_3222 player, String action, int offerId, String requestId, String coinType, int price, int amount, String title, String serviceProfession, String purpose) {
        if (!NpcServiceAccess.requireIdentity(player)) return;
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (!config.moneyEnabled || !config.npcsEnabled) {
            player.method_7353(RpText.error("Le marché d'Renrenix est momentanément fermé."), false);
            return;
        }
        // The action name is checked against the whitelist before any NPC lookup, so unknown
        // actions fail without touching shop state.
        if (!Set.of("buy", "create", "cancel", "request_create", "request_fulfill", "request_cancel", "request_claim").contains(action)) {
            player.method_7353(RpText.error("Action de boutique inconnue."), false);
            return;
        }
        NpcManager.Npc npc = nearbyPlayerShopNpc(player);
        if (npc == null) {
            player.method_7353(RpText.error("Vous devez rester près du boutiquier."), false);
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        // Shop actions need a completed first join and a positive player code, because offers and
        // receipts record the code.
        if (!profile.isFirstJoinCompleted() || profile.getPlayerCode() <= 0) {
            player.method_7353(RpText.error("Vous devez avoir un personnage RP pour acheter une offre."), false);
            openPlayerShopBoard(player, npc);
            return;
        }
        if ("create".equals(action)) {
            createPlayerShopOffer(player, coinType, price, amount, title);
            openPlayerShopBoard(player, npc);
            return;
        }
        if ("request_create".equals(action)) {
            createPlayerShopRequest(player, coinType, price, amount, title, serviceProfession, purpose);
            openPlayerShopBoard(player, npc);
            return;
        }
        // Request actions need a valid UUID. A malformed id is refused without reopening the
        // board.
        if ("request_fulfill".equals(action) || "request_cancel".equals(action) || "request_claim".equals(action)) {
            UUID requestUuid;
            try {
                requestUuid = UUID.fromString(requestId);
            } catch (IllegalArgumentException exception) {
                player.method_7353(RpText.error("Identifiant de demande invalide."), false);
                return;
            }
            PlayerShopManager.BuyRequestResult requestResult = switch (action) {
                case "request_fulfill" -> PlayerShopManager.fulfillBuyRequest(player, requestUuid);
                case "request_cancel" -> PlayerShopManager.cancelBuyRequest(player, requestUuid);
                case "request_claim" -> PlayerShopManager.claimBuyRequest(player, requestUuid);
                default -> PlayerShopManager.BuyRequestResult.errorResult("Action inconnue.");
            };
            player.method_7353(requestResult.success() ? RpText.success(requestResult.message())
                : requestResult.pending() ? RpText.info(requestResult.message()) : RpText.error(requestResult.message()), false);
            openPlayerShopBoard(player, npc);
            return;
        }
        if ("cancel".equals(action)) {
            PlayerShopManager.ShopResult result = PlayerShopManager.cancelOwn(player, offerId);
            player.method_7353(result.success() ? RpText.success(result.message()) : RpText.error(result.message()), false);
            if (result.success() && result.offer() != null) {
                StaffAuditLogger.log(player.method_5682(), "economie", auditActor(player),
                    "retrait offre boutique #" + result.offer().id + " • " + result.offer().title + " • " + result.offer().itemName + " x" + result.offer().itemAmount);
            }
            openPlayerShopBoard(player, npc);
            return;
        }
        // The offer is read before buy runs, and the receipt name is resolved from its stack at
        // that point. If the offer is not found, the receipt later falls back to the offer's plain
        // itemName.
        PlayerShopManager.ShopOffer beforePurchase = PlayerShopManager.get(player.method_5682(), offerId);
        String receiptItemName = beforePurchase == null
            ? null
            : FrenchItemNames.name(beforePurchase.toStack(), beforePurchase.itemName);
        // Every other action has already returned, and the whitelist allows nothing else, so this
        // path is always "buy".
        PlayerShopManager.ShopResult result = PlayerShopManager.buy(player, offerId);
        if (!result.success()) {
            player.method_7353(RpText.error(result.message()), false);
            openPlayerShopBoard(player, npc);
            return;
        }
        GameplayFeedback.send(player, GameplayNotice.Kind.PURCHASE, result.message());
        PlayerShopManager.ShopOffer shopOffer = result.offer();
        if (shopOffer != null) {
            StaffAuditLogger.log(player.method_5682(), "achat", auditActor(player),
                "achat boutique #" + shopOffer.id + " • vendeur " + shopOffer.sellerName
                    + " (code " + String.format(Locale.ROOT, "%04d", shopOffer.sellerCode) + ")"
                    + " • " + shopOffer.itemName + " x" + shopOffer.itemAmount
                    + " • " + shopOffer.priceText());
        }
        giveShopReceipt(player, result.offer(), receiptItemName);
        openPlayerShopBoard(player, npc);
    }

    private static void createPlayerShopOffer(class_3222 player, String coinType, int price, int amount, String title) {
        if (!MoneyManager.isValidCoinType(coinType)) {
            player.method_7353(RpText.error("Type de pièce invalide. Choisissez or ou argent."), false);
            return;
        }
        // The title is trimmed to 64 characters before validation. Longer input is therefore cut,
        // not refused, and only bad content fails.
        String cleanTitle = RpValidation.trim(title, 64);
        if (!RpValidation.isCleanText(cleanTitle, 64)) {
            player.method_7353(RpText.error("Nom d'offre invalide ou trop long."), false);
            return;
        }
        // The offer is built from the item in the main hand, so an empty hand is refused before
        // create is called.
        if (player.method_6047().method_7960()) {
            player.method_7353(RpText.error("Tenez l'objet à vendre dans votre main."), false);
            return;
        }
        PlayerShopManager.ShopOffer offer = PlayerShopManager.create(
            player, coinType, price, amount, cleanTitle
        );
        if (offer == null) {
            player.method_7353(RpText.error("Impossible de créer l'offre : vérifiez l'objet et la quantité."), false);
            return;
        }
        player.method_7353(RpText.success("Offre créée : #" + offer.id + " " + offer.title + " - " + offer.priceText() + "."), false);
        StaffAuditLogger.log(player.method_5682(), "economie", auditActor(player),
            "création offre boutique #" + offer.id + " • " + offer.title + " • " + offer.itemName + " x" + offer.itemAmount + " • " + offer.priceText());
    }


    private static void createPlayerShopRequest(class_3222 player, String coinType, int price, int amount, String title, String serviceProfession, String purpose) {
        if (!MoneyManager.isValidCoinType(coinType) || player.method_6047().method_7960()) {
            player.method_7353(RpText.error("Tenez le modèle exact recherché et choisissez une monnaie valide."), false);
            return;
        }
        // Buy request titles allow 80 characters, unlike the 64 allowed for offer titles.
        String cleanTitle = RpValidation.trim(title, 80);
        if (!RpValidation.isCleanText(cleanTitle, 80)) {
            player.method_7353(RpText.error("Titre de demande invalide ou trop long."), false);
            return;
        }
        PlayerShopManager.BuyRequestResult result = PlayerShopManager.createBuyRequest(
            player, player.method_6047(), amount, coinType, price, cleanTitle, serviceProfession, purpose
        );
        player.method_7353(result.success() ? RpText.success(result.message())
            : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()), false);
    }
    private static NpcManager.Npc nearbyPlayerShopNpc(class_3222 player) {
        // Returns the first active NPC in list order that is near the player and has role
        // "boutique" or job "boutiquier". Returns null when none qualifies.
        for (NpcManager.Npc npc : NpcManager.list(player.method_5682())) {
            if (Boolean.TRUE.equals(npc.active)
                && ("boutique".equals(npc.role) || "boutiquier".equals(npc.job))
                && isNearNpc(player, npc)) {
                return npc;
            }
        }
        return null;
    }

    private static void giveShopReceipt(class_3222 buyer,
            PlayerShopManager.ShopOffer offer, String receiptItemName) {
        // No receipt is made when the purchase yielded no offer or when documents are disabled.
        if (offer == null || !RenrenixConfig.get(buyer.method_5682()).documentsEnabled) return;
        RpProfile ownProfile = RpDataManager.get(buyer);
        String buyerName = ownProfile.getDisplayName(buyer.method_5477().getString());
        ShopReceiptText text = ShopReceiptText.forPurchase(
            buyerName, ownProfile.getFormattedCode(), offer.title,
            receiptItemName == null ? offer.itemName : receiptItemName, offer.itemAmount,
            offer.sellerName, offer.sellerCode, offer.priceText()
        );
        class_1799 receipt = RpDocumentItem.create("recu", text.title(), text.content(), "Registre des Boutiques");
        RpDocumentItem.seal(receipt, "Guilde d'Renrenix");
        // When the inventory has no room, the receipt is dropped entirely. Nothing is spawned on
        // the ground, and the player is only told.
        if (!buyer.method_31548().method_7394(receipt)) {
            buyer.method_7353(RpText.info("Inventaire plein : aucun reçu secondaire n'a été créé au sol."), false);
        }
    }

}
