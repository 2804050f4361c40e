/*
 * Builds the Brigadier command trees that turn an NPC into a blacksmith counter and manage it.
 * Staff can create or attach the counter, toggle and move it, list sell and buy offers from the
 * held item, set repair tariffs, and price each job's first outfit and weapons. quickBranch is a
 * short "forge" setup path and branch is the full "pnj" tree; both resolve the "pnj" argument
 * through id. Most per-NPC handlers first call configured, which rejects NPCs that have no
 * blacksmith service. Outcomes go through result, which shows a success or error message,
 * audit-logs only successes and returns 1 or 0.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.jobs.forge.BlacksmithRepairPolicy;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** Commandes de gestion du comptoir d'un forgeron RP. */
public final class BlacksmithNpcCommands {

    /**
     * Only static builders and helpers live here, so the private constructor keeps the class from
     * being instantiated.
     */
    private BlacksmithNpcCommands() {
    }

    /** Branche `forge` de la mise en route rapide des services du comptoir. */
    public static LiteralArgumentBuilder<class_2168> quickBranch() {
        // Suggestions show the management label of each configured counter, while the argument
        // itself takes a management number that id later resolves to the internal NPC id.
        var pnj = class_2170.method_9244("pnj", ManagementNumberArgumentType.number())
                .suggests((context, builder) -> class_2172.method_9264(
                        BlacksmithNpcManager.configured(context.getSource().method_9211()).stream()
                                .map(id -> NpcManager.managementLabel(context.getSource().method_9211(), id)),
                        builder));
        // A bare number prints the status and then the setup guide. status returns 0 for an NPC
        // that is not a counter, so the guide is skipped in that case.
        pnj.executes(context -> {
            int result = status(context);
            if (result > 0)
                showQuickSetup(context.getSource(), id(context));
            return result;
        });

        // One loop builds both the "vente" and "rachat" nodes; each lambda captures its own mode
        // string, and only "rachat" creates a buy offer.
        for (String mode : List.of("vente", "rachat")) {
            pnj.then(class_2170.method_9247(mode).then(class_2170.method_9244("prix_argent", IntegerArgumentType.integer(1, 999999))
                    .executes(context -> quickOffer(context, mode.equals("rachat")))));
        }
        // Sets the counter's general repair price in silver coins per item, from 1 to 999999. The
        // confirmation message echoes the price back to staff.
        pnj.then(class_2170.method_9247("reparation").then(class_2170.method_9244("prix_argent", IntegerArgumentType.integer(1, 999999))
                .executes(context -> {
                    if (!configured(context))
                        return 0;
                    int price = IntegerArgumentType.getInteger(context, "prix_argent");
                    return result(context.getSource(), BlacksmithNpcManager.repairPrice(context.getSource().method_9211(), id(context), price),
                            "Réparation complète : " + price + " pièces d’argent par équipement. "
                                    + "Les tarifs particuliers déjà définis restent prioritaires."); })));
        // The offer is deleted only when it exists and belongs to this NPC. Short-circuit
        // evaluation means delete is never called for an unknown offer number or another NPC's
        // offer, and both cases report a failure.
        pnj.then(class_2170.method_9247("retirer-offre").then(class_2170.method_9244("offre", IntegerArgumentType.integer(1)).executes(context -> {
            if (!configured(context))
                return 0;
            NpcTradeManager.TradeOffer offer = NpcTradeManager.get(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "offre"));
            return result(context.getSource(), offer != null && offer.npcId == id(context) && NpcTradeManager.delete(context.getSource().method_9211(), offer.id),
                    "Offre retirée."); })));
        return class_2170.method_9247("forge").then(pnj);
    }

    /**
     * Quick offers always use silver ("argent") and take the whole held stack as the lot, with its
     * display name as the label. Holding 16 items and typing "vente 40" creates a sell offer of 16
     * for 40 silver. The checks run in order: counter exists, hand not empty, offer cap not
     * reached.
     */
    private static int quickOffer(CommandContext<class_2168> context, boolean buying) throws CommandSyntaxException {
        if (!configured(context))
            return 0;
        class_1799 stack = context.getSource().method_9207().method_6047();
        if (stack.method_7960())
            return result(context.getSource(), false, "Tenez le lot d’armes, d’armures ou d’objets à proposer.");
        // The cap counts every offer of this NPC, so a counter can hold at most 256 offers; the
        // 257th is refused before anything is created.
        if (NpcTradeManager.listAll(context.getSource().method_9211(), id(context)).size() >= 256)
            return result(context.getSource(), false, "Ce comptoir possède déjà 256 offres.");
        int price = IntegerArgumentType.getInteger(context, "prix_argent");
        NpcTradeManager.TradeOffer offer = buying
                ? NpcTradeManager.createBuyOffer(context.getSource().method_9211(), id(context), stack.method_7972(), stack.method_7947(), "argent", price, stack.method_7964().getString())
                : NpcTradeManager.createSellOffer(context.getSource().method_9211(), id(context), stack.method_7972(), stack.method_7947(), "argent", price, stack.method_7964().getString());
        // A null offer from the trade manager is treated as a failed save, and the message then
        // carries no offer number.
        return result(context.getSource(), offer != null, offer == null ? "L’offre n’a pas pu être enregistrée."
                : "Offre #" + offer.id + " : " + offer.itemText() + " · " + offer.priceText());
    }

    /** Grimoire court de mise en route du comptoir. */
    public static void showQuickSetup(class_2168 source, int npc) {
        // Prints the shared management-number help, then one clickable link for each quick
        // subcommand. Each link's command ends with a space so the price can be typed straight
        // after it.
        CommandSupport.managementNumberHelp(source);
        source.method_9226(() -> RpText.info("Tenez votre lot pour l’ajouter ; choisissez son prix en pièces d’argent. Aucun objet ni tarif n’est imposé."), false);
        setupLink(source, "Ajouter une vente", "/pnj forge " + npc + " vente ");
        setupLink(source, "Ajouter un rachat", "/pnj forge " + npc + " rachat ");
        setupLink(source, "Tarif de réparation", "/pnj forge " + npc + " reparation ");
        source.method_9226(() -> RpText.info("Premières tenues et armes : /jobadmin. Détail des tarifs : /forgeron pnj " + npc + ". Les voix sont prêtes."), false);
    }

    /**
     * Sends a bracketed, colored label whose click event carries the given command text and whose
     * hover text tells staff to click and then type the price.
     */
    private static void setupLink(class_2168 source, String label, String command) {
        source.method_9226(() -> class_2561.method_43470("[" + label + "]").method_27692(class_124.field_1065)
                .method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11745, command))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Cliquez, puis saisissez le prix.")))), false);
    }

    /**
     * The full tree is rooted at the literal "pnj". Both the bare root and "aide" print the same
     * help text.
     */
    public static LiteralArgumentBuilder<class_2168> branch() {
        var root = class_2170.method_9247("pnj").executes(context -> help(context.getSource()));
        root.then(class_2170.method_9247("aide").executes(context -> help(context.getSource())));
        // The greedy string takes the rest of the input, spaces included, as the counter's name.
        // The counter is created for the executing player; a null result means creation was not
        // confirmed, and staff are told to check the list before retrying.
        root.then(class_2170.method_9247("creer").then(class_2170.method_9244("nom", StringArgumentType.greedyString()).executes(context -> {
            class_3222 player = context.getSource().method_9207();
            NpcManager.Npc npc = BlacksmithNpcManager.create(player, StringArgumentType.getString(context, "nom"));
            return result(context.getSource(), npc != null, npc == null
                    ? "La création du comptoir n'a pas pu être confirmée. Vérifiez la liste des forgerons avant de recommencer."
                    : "Forgeron " + NpcManager.managementLabel(context.getSource().method_9211(), npc.id) + " créé ici. Aucun prix ni article n'est ajouté automatiquement.");
        })));
        // Prints the configured collection in its default string form and always returns 1, even
        // when no counter exists.
        root.then(class_2170.method_9247("liste").executes(context -> { context.getSource().method_9226(() -> RpText.info("Forgerons : " + BlacksmithNpcManager.configured(context.getSource().method_9211())), false); return 1; }));
        // Attaching resolves the number directly instead of calling configured, because the target
        // is not yet a counter. Success or refusal depends only on adopt's boolean result.
        root.then(class_2170.method_9247("rattacher")
                .then(class_2170.method_9244("pnj", ManagementNumberArgumentType.number()).executes(context -> {
                    int target = NpcManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "pnj"));
                    boolean adopted = BlacksmithNpcManager.adopt(context.getSource().method_9211(), target);
                    return result(context.getSource(), adopted,
                            adopted
                                    ? "Forgeron " + NpcManager.managementLabel(context.getSource().method_9211(), target)
                                    + " rattaché au comptoir. Ses offres et prix sont conservés ; aucun tarif de réparation n'est ajouté."
                                    : "Rattachement refusé ou non enregistré : choisissez un PNJ actif, vendeur ou acheteur, de métier forgeron, sans autre service. Un comptoir déjà enregistré, même désactivé, n'est jamais remplacé.");
                })));

        // The per-NPC node runs status both when given alone and through "statut", so the two
        // forms print the same report.
        var npc = class_2170.method_9244("pnj", ManagementNumberArgumentType.number())
                .suggests((context, builder) -> class_2172.method_9264(BlacksmithNpcManager.configured(context.getSource().method_9211()).stream().map(id -> NpcManager.managementLabel(context.getSource().method_9211(), id)), builder))
                .executes(BlacksmithNpcCommands::status);
        npc.then(class_2170.method_9247("statut").executes(BlacksmithNpcCommands::status));
        // The availability toggle skips configured, so its success depends only on what enabled
        // returns for the resolved id.
        npc.then(class_2170.method_9247("actif").then(class_2170.method_9244("actif", BoolArgumentType.bool()).executes(context -> result(context.getSource(),
                BlacksmithNpcManager.enabled(context.getSource().method_9211(), id(context), BoolArgumentType.getBool(context, "actif")), "Disponibilité du comptoir enregistrée."))));
        // Moves the counter to the executing player's position in that player's world. A null
        // result from move is reported as a failure.
        npc.then(class_2170.method_9247("deplacer-ici").executes(context -> {
            class_3222 player = context.getSource().method_9207();
            if (!configured(context)) return 0;
            return result(context.getSource(), NpcManager.move(player.method_51469(), id(context), player.method_19538()) != null, "Forgeron déplacé ici.");
        }));
        // Trade branches differ only in the buying flag. In the equipment branches the weapon flag
        // adds the "main" and "retirer" subcommands, and the secondary slot is detected from the
        // branch name "secondaire".
        npc.then(tradeBranch("vente", false));
        npc.then(tradeBranch("rachat", true));
        npc.then(firstEquipmentBranch("tenue", false));
        npc.then(firstEquipmentBranch("arme", true));
        npc.then(firstEquipmentBranch("secondaire", true));
        // Works the same as the quick "retirer-offre": an offer is removed only when it belongs to
        // this NPC.
        npc.then(class_2170.method_9247("retirer-offre").then(class_2170.method_9244("offre", IntegerArgumentType.integer(1)).executes(context -> {
            if (!configured(context)) return 0;
            NpcTradeManager.TradeOffer offer = NpcTradeManager.get(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "offre"));
            return result(context.getSource(), offer != null && offer.npcId == id(context) && NpcTradeManager.delete(context.getSource().method_9211(), offer.id), "Offre retirée du comptoir.");
        })));
        // Removes the per-item rule keyed by the held item's registry id by passing a null rule.
        // An empty hand short-circuits, so rule is not called and the command fails.
        npc.then(class_2170.method_9247("retirer-tarif").executes(context -> {
            if (!configured(context)) return 0; class_1799 stack = context.getSource().method_9207().method_6047();
            return result(context.getSource(), !stack.method_7960() && BlacksmithNpcManager.rule(context.getSource().method_9211(), id(context), class_7923.field_41178.method_10221(stack.method_7909()).toString(), null), "Tarif de cet équipement retiré.");
        }));
        // Argument chain for "tarif <monnaie> <pieces_fixes> <pieces_par_100> [ressource
        // <ressources_fixes> <ressources_par_100>]". Stopping after the coin amounts calls tariff
        // without resources, and the full form calls it with them. Coins range from 0 to 999999
        // and resource quantities from 0 to 4096.
        var variableCoins = class_2170.method_9244("pieces_par_100", IntegerArgumentType.integer(0, 999999)).executes(context -> tariff(context, false));
        // Resource suggestions list every registered item id, but the word is not checked here; it
        // is passed unchanged into the rule.
        variableCoins.then(class_2170.method_9244("ressource", StringArgumentType.word()).suggests((context, builder) -> class_2172.method_9270(class_7923.field_41178.method_10235(), builder))
                .then(class_2170.method_9244("ressources_fixes", IntegerArgumentType.integer(0, 4096)).then(class_2170.method_9244("ressources_par_100", IntegerArgumentType.integer(0, 4096)).executes(context -> tariff(context, true)))));
        // Only "or" and "argent" are suggested, but any word is accepted. An
        // IllegalArgumentException thrown while tariff builds the rule is reported as an error
        // with its message.
        npc.then(class_2170.method_9247("tarif").then(class_2170.method_9244("monnaie", StringArgumentType.word()).suggests((context, builder) -> class_2172.method_9265(List.of("or", "argent"), builder))
                .then(class_2170.method_9244("pieces_fixes", IntegerArgumentType.integer(0, 999999)).then(variableCoins))));
        return root.then(npc);
    }

    /**
     * The job word is free text with suggestions. JobLoadoutManager's UpdateResult decides success
     * and supplies the message, so bad job names are handled there.
     */
    private static LiteralArgumentBuilder<class_2168> firstEquipmentBranch(String name, boolean weapon) {
        // The secondary check comes first: "secondaire" is also passed with weapon true, and
        // without this flag it would be routed to the main-weapon setters.
        boolean secondary = "secondaire".equals(name);
        var job = class_2170.method_9244("metier", StringArgumentType.word()).suggests((context, builder) -> class_2172.method_9265(
                List.of("chevalier", "paladin", "cuirasse", "archer", "alchimiste", "mage", "chaman"), builder));
        // First-equipment prices range from 0 to 2304 silver coins; the help text describes 0 as
        // free.
        job.then(class_2170.method_9247("prix").then(class_2170.method_9244("pieces_argent", IntegerArgumentType.integer(0, 2304)).executes(context -> {
            if (!configured(context)) return 0;
            String target = StringArgumentType.getString(context, "metier"); int amount = IntegerArgumentType.getInteger(context, "pieces_argent");
            JobLoadoutManager.UpdateResult update = secondary ? JobLoadoutManager.setSecondaryWeaponPrice(context.getSource().method_9211(), target, amount)
                    : weapon ? JobLoadoutManager.setWeaponPrice(context.getSource().method_9211(), target, amount)
                    : JobLoadoutManager.setOutfitPrice(context.getSource().method_9211(), target, amount);
            return result(context.getSource(), update.success(), update.message());
        })));
        // Only weapon branches get "main" and "retirer"; the outfit branch accepts a price only.
        if (weapon) {
            job.then(class_2170.method_9247("main").executes(context -> {
                if (!configured(context)) return 0;
                // "main" passes the held stack to the loadout manager, which decides whether it is
                // acceptable as the job's weapon.
                JobLoadoutManager.UpdateResult update = secondary
                        ? JobLoadoutManager.setSecondaryWeaponFromHand(context.getSource().method_9211(), StringArgumentType.getString(context, "metier"), context.getSource().method_9207().method_6047())
                        : JobLoadoutManager.setWeaponFromHand(context.getSource().method_9211(), StringArgumentType.getString(context, "metier"), context.getSource().method_9207().method_6047());
                return result(context.getSource(), update.success(), update.message());
            }));
            job.then(class_2170.method_9247("retirer").executes(context -> {
                if (!configured(context)) return 0;
                JobLoadoutManager.UpdateResult update = secondary
                        ? JobLoadoutManager.removeSecondaryWeapon(context.getSource().method_9211(), StringArgumentType.getString(context, "metier"))
                        : JobLoadoutManager.removeWeapon(context.getSource().method_9211(), StringArgumentType.getString(context, "metier"));
                return result(context.getSource(), update.success(), update.message());
            }));
        }
        return class_2170.method_9247(name).then(job);
    }

    /**
     * Unlike the quick path, this form takes an explicit quantity (1 to 64), a currency and a
     * price for the whole lot.
     */
    private static LiteralArgumentBuilder<class_2168> tradeBranch(String name, boolean buying) {
        return class_2170.method_9247(name).then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64)).then(class_2170.method_9244("monnaie", StringArgumentType.word())
                .suggests((context, builder) -> class_2172.method_9265(List.of("or", "argent"), builder))
                .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999999)).executes(context -> {
            if (!configured(context)) return 0;
            class_1799 stack = context.getSource().method_9207().method_6047(); int count = IntegerArgumentType.getInteger(context, "quantite"); String coin = StringArgumentType.getString(context, "monnaie");
            // The quantity must not exceed the held item's own stack limit, so quantity 2 is
            // refused while holding an item that stacks to 1. The coin word must also pass
            // MoneyManager.isValidCoinType.
            if (stack.method_7960() || count > stack.method_7914() || !MoneyManager.isValidCoinType(coin))
                return result(context.getSource(), false, "Tenez un objet valide ; la quantité doit tenir dans une pile et la monnaie être or ou argent.");
            // The same 256-offer cap as the quick path, checked before any offer is created.
            if (NpcTradeManager.listAll(context.getSource().method_9211(), id(context)).size() >= 256)
                return result(context.getSource(), false, "Ce comptoir possède déjà 256 offres.");
            NpcTradeManager.TradeOffer offer = buying
                    ? NpcTradeManager.createBuyOffer(context.getSource().method_9211(), id(context), stack.method_7972(), count, coin, IntegerArgumentType.getInteger(context, "prix"), stack.method_7964().getString())
                    : NpcTradeManager.createSellOffer(context.getSource().method_9211(), id(context), stack.method_7972(), count, coin, IntegerArgumentType.getInteger(context, "prix"), stack.method_7964().getString());
            return result(context.getSource(), offer != null, offer == null ? "L'offre n'a pas pu être enregistrée." : "Offre #" + offer.id + " enregistrée : " + offer.itemText() + " · " + offer.priceText());
        }))));
    }

    /**
     * Builds and stores a repair rule for the held item. The item must be damageable, so a
     * non-repairable item fails before any argument is read.
     */
    private static int tariff(CommandContext<class_2168> context, boolean resources) throws CommandSyntaxException {
        if (!configured(context)) return 0; class_1799 stack = context.getSource().method_9207().method_6047();
        if (stack.method_7960() || !stack.method_7963()) return result(context.getSource(), false, "Tenez l'équipement réparable dont vous définissez le tarif.");
        try {
            // The rule is keyed by the item's registry id string, the same key retirer-tarif uses,
            // so the two commands address the same entry.
            String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            // When the resource arguments are absent, the rule gets an empty resource name and
            // zero fixed and per-100 quantities.
            BlacksmithRepairPolicy.Rule rule = new BlacksmithRepairPolicy.Rule(item, StringArgumentType.getString(context, "monnaie"), IntegerArgumentType.getInteger(context, "pieces_fixes"), IntegerArgumentType.getInteger(context, "pieces_par_100"),
                    resources ? StringArgumentType.getString(context, "ressource") : "", resources ? IntegerArgumentType.getInteger(context, "ressources_fixes") : 0, resources ? IntegerArgumentType.getInteger(context, "ressources_par_100") : 0);
            return result(context.getSource(), BlacksmithNpcManager.rule(context.getSource().method_9211(), id(context), item, rule), "Tarif enregistré pour " + stack.method_7964().getString() + " : " + rule);
        } catch (IllegalArgumentException failure) { return result(context.getSource(), false, failure.getMessage()); }
    }

    /**
     * Prints the counter header, the general repair price (any value below 1 is shown as not set),
     * the per-item rules, each offer, and then one line per job with outfit, weapon and
     * secondary-weapon prices. Returns 0 only when the NPC is not a counter.
     */
    private static int status(CommandContext<class_2168> context) {
        if (!configured(context)) return 0;
        // configured has just checked the same id, so the service is expected to be non-null here.
        BlacksmithNpcManager.Service service = BlacksmithNpcManager.service(context.getSource().method_9211(), id(context));
        context.getSource().method_9226(() -> RpText.info("Forgeron " + NpcManager.managementLabel(context.getSource().method_9211(), id(context))
                + " · " + (service.enabled ? "actif" : "désactivé") + "\nRéparation générale : "
                + (service.repairPriceSilver < 1 ? "prix à définir" : (service.repairPriceSilver + " PA")) + "\nTarifs particuliers : " + service.repairs.values()), false);
        // Offers whose mode is "buy" are labeled as buybacks; every other mode is shown as a sale.
        for (NpcTradeManager.TradeOffer offer : NpcTradeManager.listAll(context.getSource().method_9211(), id(context)))
            context.getSource().method_9226(() -> RpText.info("#" + offer.id + " " + (offer.mode.equals("buy") ? "Rachat" : "Vente") + " · " + offer.itemText() + " · " + offer.priceText()), false);
        // Same job list as the suggestions in firstEquipmentBranch, so a job added in one place
        // should be added in the other.
        for (String job : List.of("chevalier", "paladin", "cuirasse", "archer", "alchimiste", "mage", "chaman")) {
            JobLoadoutManager.WeaponOffer weapon = JobLoadoutManager.weaponOffer(context.getSource().method_9211(), job);
            JobLoadoutManager.WeaponOffer secondary = JobLoadoutManager.secondaryWeaponOffer(context.getSource().method_9211(), job);
            int outfitPrice = JobLoadoutManager.outfitPriceSilverCoins(context.getSource().method_9211(), job);
            // A negative price means not set, and an empty weapon stack means no weapon chosen.
            // The secondary weapon is described as optional when it is empty.
            context.getSource().method_9226(() -> RpText.info(JobType.visibleName(job) + " · tenue : " + (outfitPrice < 0 ? "prix à définir" : outfitPrice + " PA") + " · arme : "
                    + (weapon.weapon().method_7960() ? "à définir" : weapon.weapon().method_7964().getString()) + " · "
                    + (weapon.silverCoins() < 0 ? "prix à définir" : weapon.silverCoins() + " PA")
                    + " · secondaire : " + (secondary.weapon().method_7960() ? "non définie (facultative)" : secondary.weapon().method_7964().getString()) + " · "
                    + (secondary.silverCoins() < 0 ? "prix à définir" : secondary.silverCoins() + " PA")), false);
        }
        return 1;
    }

    /**
     * Sends the error message itself so callers can just return 0. Because the failure goes
     * through result, it is not audit-logged.
     */
    private static boolean configured(CommandContext<class_2168> context) {
        if (BlacksmithNpcManager.service(context.getSource().method_9211(), id(context)) != null) return true;
        result(context.getSource(), false, "Ce PNJ n'est pas un comptoir de forgeron."); return false;
    }
    /**
     * Resolves the typed management number to the internal NPC id on every call; most handlers
     * call it several times per command.
     */
    private static int id(CommandContext<class_2168> context) { return NpcManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "pnj")); }
    /**
     * Shared outcome helper: success sends success-styled text and writes an audit entry with the
     * source's name and the message, failure sends error text only. The 1 or 0 it returns is the
     * Brigadier command result.
     */
    private static int result(class_2168 source, boolean success, String message) { source.method_9226(() -> success ? RpText.success(message) : RpText.error(message), false); if (success) StaffAuditLogger.log(source.method_9211(), source.method_9214(), "forgeron pnj : " + message); return success ? 1 : 0; }

    /**
     * Prints two help messages, first-equipment pricing and then counter management, and always
     * returns 1.
     */
    private static int help(class_2168 source) {
        source.method_9226(() -> RpText.info("Premier équipement (réglages partagés avec /jobadmin) :\n" +
                "/forgeron pnj <id> tenue <chevalier|paladin|cuirasse> prix <pièces_argent>\n" +
                "/forgeron pnj <id> arme <métier> main|retirer\n" +
                "/forgeron pnj <id> arme <métier> prix <pièces_argent>\n" +
                "/forgeron pnj <id> secondaire <métier> main|retirer\n" +
                "/forgeron pnj <id> secondaire <métier> prix <pièces_argent>\n" +
                "Prix séparés de 0 à 2304 PA ; 0 signifie gratuit. Définissez les quatre pièces et activez la dotation dans /jobadmin."), false);
        source.method_9226(() -> RpText.info("/forgeron pnj creer <nom> · /forgeron pnj liste\n" +
                "/forgeron pnj rattacher <pnj> : ancien forgeron actif, vendeur ou acheteur, sans autre service ; conserve ses offres et prix.\n" +
                "/forgeron pnj <id> statut|deplacer-ici|actif <true/false>\n" +
                "Objet tenu : <id> vente|rachat <quantité> <or/argent> <prix du lot>\n" +
                "Équipement tenu : <id> tarif <monnaie> <pièces fixes> <pièces par 100 points usés> [ressource <quantité fixe> <quantité par 100>]\n" +
                "<id> retirer-offre <offre> · <id> retirer-tarif (objet tenu)\n" +
                "Chaque tranche de 100 points commencée est facturée. Aucun tarif par défaut. " +
                "Les matériaux doivent être bruts, sans NBT et hors monnaie.\n" +
                "Voix : /pnj voix · Secours de forge : /pnj secours aide"), false);
        return 1;
    }
}
