package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

/**
 * Holds the brigadier tree for the role-play magic commands. Every handler lambda here only
 * unpacks parsed arguments and hands them to a static method, so the argument names in the tree
 * must match the names read back with getString, getInteger and the player getter.
 */
public final class RpCommands {
    /**
     * Points at the shared provider in CommandSuggestions, so coin-type completions stay the same
     * across every command class that uses them.
     */
    private static final SuggestionProvider<class_2168> COIN_TYPE_SUGGESTIONS = CommandSuggestions.COIN_TYPE_SUGGESTIONS;
    /**
     * The lambda calls MagicSpells.ids() on each completion request, so the list follows whatever
     * spells exist at that moment. Suggestions are only hints: brigadier still accepts any word in
     * the "sort" argument, so the handlers must reject unknown spell ids themselves.
     */
    private static final SuggestionProvider<class_2168> SPELL_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicSpells.ids(), builder);
    /**
     * Offers the fixed MagicTier.IDS set for every "rang" argument. A typed value outside that set
     * still parses as a word and reaches the handler, so the handler must validate it.
     */
    private static final SuggestionProvider<class_2168> MAGIC_TIER_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicTier.IDS, builder);
    /**
     * Offers MagicElement.IDS for every "element" argument. As with tiers, nothing here restricts
     * input to these values.
     */
    private static final SuggestionProvider<class_2168> MAGIC_ELEMENT_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicElement.IDS, builder);
    /**
     * Shared offer-id completions, used by "pnj retirer". That argument takes an offer id, not a
     * merchant id.
     */
    private static final SuggestionProvider<class_2168> NPC_TRADE_ID_SUGGESTIONS = CommandSuggestions.NPC_TRADE_ID_SUGGESTIONS;

    /**
     * Registers four root commands. "sorts", "mana" and "maitrises" have no requirement, so any
     * command source can run them. Everything under "magie" is gated by the staff check.
     */
    private static void registerMagic(CommandDispatcher<class_2168> dispatcher) {
        // Lists the caller's spells. The text comes from MagicManager.spellList and is sent back
        // to the same source that ran the command.
        dispatcher.register(class_2170.method_9247("sorts")
                .executes(context -> {
                    // The player is taken from the command source, not from an argument, so a
                    // caller can only ever query their own data here.
                    class_3222 player = context.getSource().method_44023();
                    reply(context.getSource(), MagicManager.spellList(player));
                    // Always returns 1 to brigadier, whatever text MagicManager produced, so
                    // callers that read the result see success even when there is nothing to list.
                    return 1;
                }));

        // Shows the caller's own mana. It has no arguments and no permission requirement.
        dispatcher.register(class_2170.method_9247("mana")
                .executes(context -> {
                    // Same pattern as "sorts": the data shown belongs to whoever runs the command.
                    class_3222 player = context.getSource().method_44023();
                    reply(context.getSource(), MagicManager.manaText(player));
                    // Result is 1 regardless of the mana value shown.
                    return 1;
                }));

        // Shows the caller's own mastery text, built by MagicManager.masteryText.
        dispatcher.register(class_2170.method_9247("maitrises")
                .executes(context -> {
                    // The player comes from the source, as in the other self-service commands.
                    class_3222 player = context.getSource().method_44023();
                    reply(context.getSource(), MagicManager.masteryText(player));
                    // Result is 1 regardless of content.
                    return 1;
                }));

        dispatcher.register(class_2170.method_9247("magie")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> showMagicHelp(context.getSource()))
                .then(class_2170.method_9247("list")
                        .executes(context -> showMagicHelp(context.getSource())))
                .then(class_2170.method_9247("pnj")
                        .executes(context -> showMagicNpcHelp(context.getSource()))
                        .then(class_2170.method_9247("aide")
                                .executes(context -> showMagicNpcHelp(context.getSource())))
                        .then(class_2170.method_9247("creer")
                                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                        .executes(context -> createMagicMerchant(context.getSource(), StringArgumentType.getString(context, "nom")))))
                        .then(class_2170.method_9247("liste")
                                .executes(context -> listMagicMerchants(context.getSource())))
                        .then(class_2170.method_9247("info")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .executes(context -> showMagicMerchant(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                        .then(class_2170.method_9247("baton")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("element", StringArgumentType.word())
                                                .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                                        .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                                .suggests(COIN_TYPE_SUGGESTIONS)
                                                                .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                                                                        .executes(context -> addMagicWandOffer(
                                                                                context.getSource(),
                                                                                IntegerArgumentType.getInteger(context, "id"),
                                                                                StringArgumentType.getString(context, "element"),
                                                                                StringArgumentType.getString(context, "rang"),
                                                                                StringArgumentType.getString(context, "piece"),
                                                                                IntegerArgumentType.getInteger(context, "prix")))))))))
                        .then(class_2170.method_9247("sort")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("sort", StringArgumentType.word())
                                                .suggests(SPELL_SUGGESTIONS)
                                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                        .suggests(COIN_TYPE_SUGGESTIONS)
                                                        .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                                                                .executes(context -> addMagicSpellOffer(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context, "id"),
                                                                        StringArgumentType.getString(context, "sort"),
                                                                        StringArgumentType.getString(context, "piece"),
                                                                        IntegerArgumentType.getInteger(context, "prix"))))))))
                        .then(class_2170.method_9247("cristal")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                        .suggests(COIN_TYPE_SUGGESTIONS)
                                                        .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                                                                .executes(context -> addMagicComponentOffer(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context, "id"),
                                                                        ModItems.CRISTAL_MANA,
                                                                        IntegerArgumentType.getInteger(context, "quantite"),
                                                                        StringArgumentType.getString(context, "piece"),
                                                                        IntegerArgumentType.getInteger(context, "prix"),
                                                                        "Cristal de mana")))))))
                        .then(class_2170.method_9247("tome")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                        .suggests(COIN_TYPE_SUGGESTIONS)
                                                        .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                                                                .executes(context -> addMagicComponentOffer(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context, "id"),
                                                                        ModItems.TOME_MAITRISE_MAGIQUE,
                                                                        IntegerArgumentType.getInteger(context, "quantite"),
                                                                        StringArgumentType.getString(context, "piece"),
                                                                        IntegerArgumentType.getInteger(context, "prix"),
                                                                        "Tome de maîtrise magique")))))))
                        .then(class_2170.method_9247("retirer")
                                .then(class_2170.method_9244("offre", IntegerArgumentType.integer(1))
                                        .suggests(NPC_TRADE_ID_SUGGESTIONS)
                                        .executes(context -> removeMagicMerchantOffer(context.getSource(), IntegerArgumentType.getInteger(context, "offre"))))))
                .then(class_2170.method_9247("profil")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> showMagicProfile(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("givebaton")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> giveMagicWand(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("setup")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> setupMage(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("kit")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> giveMagicKit(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("givesort")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("sort", StringArgumentType.word())
                                        .suggests(SPELL_SUGGESTIONS)
                                        .executes(context -> giveSpellBook(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "sort"))))))
                .then(class_2170.method_9247("giveall")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> giveAllSpellBooks(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("giveelement")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> giveElementSpellBooks(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("giverang")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> giveUpToSpellBooks(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("giveecole")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> giveElementUpToSpellBooks(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("randomsort")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> giveRandomSpellBook(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("catalogue")
                        .then(class_2170.method_9244("element", StringArgumentType.word())
                                .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> showSpellCatalogue(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "element"),
                                                StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("sort", StringArgumentType.word())
                                .suggests(SPELL_SUGGESTIONS)
                                .executes(context -> showSpellInfo(context.getSource(), StringArgumentType.getString(context, "sort")))))
                .then(class_2170.method_9247("learn")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("sort", StringArgumentType.word())
                                        .suggests(SPELL_SUGGESTIONS)
                                        .executes(context -> learnSpell(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "sort"))))))
                .then(class_2170.method_9247("learnall")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> learnAllSpells(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("learnelement")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> learnElementSpells(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("learnrang")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> learnUpToSpells(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("learnecole")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> learnElementUpToSpells(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("removesort")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("sort", StringArgumentType.word())
                                        .suggests(SPELL_SUGGESTIONS)
                                        .executes(context -> removeSpell(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "sort"))))))
                .then(class_2170.method_9247("clearsorts")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> clearSpells(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(MagicWandSlotCommands.branch())
                .then(class_2170.method_9247("bindbest")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> bindBestMagicSpells(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("upgrade")
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                .executes(context -> upgradeHeldWand(context.getSource(), StringArgumentType.getString(context, "rang")))))
                .then(class_2170.method_9247("element")
                        .then(class_2170.method_9244("element", StringArgumentType.word())
                                .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                .executes(context -> setHeldWandElement(context.getSource(), StringArgumentType.getString(context, "element")))))
                .then(class_2170.method_9247("recharge")
                        .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 1_000))
                                .executes(context -> rechargeHeldWand(context.getSource(), IntegerArgumentType.getInteger(context, "montant")))))
                .then(class_2170.method_9247("refill")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> refillMana(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("setcharge")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 100))
                                        .executes(context -> setMagicCharge(
                                                context.getSource(),
                                                class_2186.method_9315(context, "joueur"),
                                                IntegerArgumentType.getInteger(context, "montant"))))))
                .then(class_2170.method_9247("rechargejoueur")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 5_000))
                                        .executes(context -> rechargePlayerHeldWand(
                                                context.getSource(),
                                                class_2186.method_9315(context, "joueur"),
                                                IntegerArgumentType.getInteger(context, "montant"))))))
                .then(class_2170.method_9247("givecristal")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> giveManaCrystals(context.getSource(), class_2186.method_9315(context, "joueur"), IntegerArgumentType.getInteger(context, "quantite"))))))
                .then(class_2170.method_9247("givetome")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> giveMagicMasteryTomes(context.getSource(), class_2186.method_9315(context, "joueur"), IntegerArgumentType.getInteger(context, "quantite"))))))
                .then(class_2170.method_9247("progress")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 5_000))
                                        .executes(context -> addMagicWandProgress(context.getSource(), class_2186.method_9315(context, "joueur"), IntegerArgumentType.getInteger(context, "montant"))))))
                .then(class_2170.method_9247("resetbaton")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> resetHeldMagicWand(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("resetprofil")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> resetMagicProfile(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("resetcooldown")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> resetMagicCooldowns(context.getSource(), class_2186.method_9315(context, "joueur"))))));
    }

}
