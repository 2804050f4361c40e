/*
 * Registers the mod's objects while the class loads: each static field is built through register,
 * which puts the instance into class_7923.field_41178 under a renrenix_rp id and returns it with
 * its own type, and the fields run top to bottom. Outfit pieces come from OutfitCatalog through
 * registerOutfits, and three of them are then looked up by id with requireOutfit. Three groups are
 * then put into class_7923.field_44687, each with an icon supplier, a translation key and an
 * entries lambda that lists stacks from the fields above, from ModBlocks, from MagicSpells or from
 * RegenerativeMineCreativeCatalog. The empty register() method lets other code start this loading
 * with a plain call.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.items.outfit.OutfitArmorItem;
import fr.renrenix.rp.items.outfit.OutfitCatalog;
import fr.renrenix.rp.jobs.alchemist.AlchemyPreparationType;
import fr.renrenix.rp.jobs.archer.ArcherArrowType;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;
import fr.renrenix.rp.magic.MagicSpells;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_124;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Holds every item of the renrenix_rp namespace. Fields initialize in the order written, so a
 * field may only read fields declared above it.
 */
public final class ModItems {
    /**
     * Ids for the three groups registered near the end of the class. They are built with a
     * constructor, so they are not compile-time constants and must stay above the group fields
     * that read them.
     */
    static final class_2960 RENRENIX_GROUP_ID = new class_2960("renrenix_rp", "renrenix");
    static final class_2960 OUTFITS_GROUP_ID = new class_2960("renrenix_rp", "outfits");
    static final class_2960 MINING_ORES_GROUP_ID = new class_2960("renrenix_rp", "resources_ores");

    /**
     * Both gold coin fields pass the same value 20, colour class_124.field_1065 and label, but
     * they are separate instances under different ids. Only PIECE_OR_ASTRAKANIEN is added to
     * RENRENIX_GROUP, and it is also that group's icon.
     */
    public static final class_1792 PIECE_RENRENIX = register(
            "piece_renrenix",
            new RenrenixCoinItem(new class_1792.class_1793(), 20, class_124.field_1065, "Pièce d'or astrakanienne")
    );
    public static final class_1792 PIECE_OR_ASTRAKANIEN = register(
            "piece_or_astrakanien",
            new RenrenixCoinItem(new class_1792.class_1793(), 20, class_124.field_1065, "Pièce d'or astrakanienne")
    );
    /**
     * The silver coin passes 5 where the gold coins pass 20, with class_124.field_1080 as its
     * colour.
     */
    public static final class_1792 PIECE_ARGENT_ASTRAKANIEN = register(
            "piece_argent_astrakanien",
            new RenrenixCoinItem(new class_1792.class_1793(), 5, class_124.field_1080, "Pièce d'argent astrakanienne")
    );
    /**
     * PLAQUETTE and CARTE_GUILDE_LEGACY are both GuildCardItem instances under two ids. The
     * creative tab adds neither directly and instead adds the seven stacks from
     * GuildCardItem.createCreativeVariant.
     */
    public static final class_1792 PLAQUETTE = register("plaquette", new GuildCardItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 CARTE_GUILDE_LEGACY = register("carte_guilde", new GuildCardItem(new class_1792.class_1793().method_7889(1)));
    /**
     * An alias and not a new registration: it holds the very instance stored in PLAQUETTE, so an
     * identity comparison against either field matches the same object.
     */
    @Deprecated
    public static final class_1792 CARTE_GUILDE = PLAQUETTE;
    public static final class_1792 DOCUMENT_RP = register("document_rp", new RpDocumentItem(new class_1792.class_1793().method_7889(16)));
    /**
     * A plain class_1792 with default settings and no subclass.
     */
    public static final class_1792 PREUVE_BOSS_DONJON = register("preuve_boss_donjon", new class_1792(new class_1792.class_1793()));
    /**
     * CLE and CLE_GUILDE are two GuildKeyItem instances under different ids. Only CLE_GUILDE is
     * added to RENRENIX_GROUP.
     */
    public static final class_1792 CLE = register("cle", new GuildKeyItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 CLE_CHAMBRE = register("cle_chambre", new RoomKeyItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 CLE_PROPRIETE = register("cle_propriete", new PropertyKeyItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 CLE_GUILDE = register("cle_guilde", new GuildKeyItem(new class_1792.class_1793().method_7889(1)));
    /**
     * CROCHETEUR and BATON_RENRENIX configure their settings with method_7895 (3 and 2400) instead
     * of method_7889.
     */
    public static final class_1792 CROCHETEUR = register("crocheteur", new LockpickItem(new class_1792.class_1793().method_7895(3)));
    public static final class_1792 GRIMOIRE_REANIMATION = register("grimoire_reanimation", new ReviveItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 BATON_RENRENIX = register("baton_renrenix", new MagicWandItem(new class_1792.class_1793().method_7895(2400)));
    public static final class_1792 GRIMOIRE_SORT = register("grimoire_sort", new SpellBookItem(new class_1792.class_1793().method_7889(1)));
    /**
     * Built through the static factory ManaRestorationItem.sacred rather than a constructor. The
     * settings object is still created here and passed in.
     */
    public static final class_1792 FIOLE_MANA_CONSACREE = register("fiole_mana_consacree", ManaRestorationItem.sacred(new class_1792.class_1793().method_7889(16)));
    /**
     * The six preparations share AlchemyPreparationItem and differ only by their
     * AlchemyPreparationType constant. A new preparation needs both a field here and its own
     * entries line in RENRENIX_GROUP to appear in that group.
     */
    public static final class_1792 FIOLE_INCENDIAIRE = register("fiole_incendiaire", new AlchemyPreparationItem(AlchemyPreparationType.INCENDIARY, new class_1792.class_1793().method_7889(16)));
    public static final class_1792 FIOLE_CRYOGENIQUE = register("fiole_cryogenique", new AlchemyPreparationItem(AlchemyPreparationType.CRYOGENIC, new class_1792.class_1793().method_7889(16)));
    public static final class_1792 FIOLE_CORROSIVE = register("fiole_corrosive", new AlchemyPreparationItem(AlchemyPreparationType.CORROSIVE, new class_1792.class_1793().method_7889(16)));
    public static final class_1792 FIOLE_TOXIQUE = register("fiole_toxique", new AlchemyPreparationItem(AlchemyPreparationType.TOXIC, new class_1792.class_1793().method_7889(16)));
    public static final class_1792 TONIQUE_STIMULANT = register("tonique_stimulant", new AlchemyPreparationItem(AlchemyPreparationType.STIMULANT, new class_1792.class_1793().method_7889(16)));
    public static final class_1792 SUBSTANCE_INSTABLE = register("substance_instable", new AlchemyPreparationItem(AlchemyPreparationType.UNSTABLE, new class_1792.class_1793().method_7889(16)));
    public static final class_1792 CRISTAL_MANA = register("cristal_mana", new ManaCrystalItem(new class_1792.class_1793().method_7889(16)));
    public static final class_1792 TOME_MAITRISE_MAGIQUE = register("tome_maitrise_magique", new MagicMasteryTomeItem(new class_1792.class_1793().method_7889(16)));
    /**
     * Three ChippedAnvilRepairMaterialItem instances with identical settings, distinguished only
     * by their registry ids.
     */
    public static final class_1792 PIERRE_DE_FORGE = register("pierre_de_forge", new ChippedAnvilRepairMaterialItem(new class_1792.class_1793().method_7889(16)));
    public static final class_1792 CORDE_REPARATION = register("corde_reparation", new ChippedAnvilRepairMaterialItem(new class_1792.class_1793().method_7889(16)));
    public static final class_1792 PIERRE_ARCANIQUE = register("pierre_arcanique", new ChippedAnvilRepairMaterialItem(new class_1792.class_1793().method_7889(16)));
    public static final class_1792 SHAMAN_FOCUS = register("focus_chamanique", new ShamanFocusItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 SHAMAN_ETHER_RELIC = register("relique_premier_lien", new ShamanEtherRelicItem(new class_1792.class_1793().method_7889(1)));
    /**
     * The eternal relic passes null as its ShamanSpiritType, while the five relics below each pass
     * one spirit constant.
     */
    public static final class_1792 SHAMAN_ETERNAL_RELIC = register("relique_lien_eternel", new ShamanLinkRelicItem(new class_1792.class_1793().method_7889(1), null));
    public static final class_1792 SHAMAN_HEALING_RELIC = register("relique_esprit_soin", new ShamanLinkRelicItem(new class_1792.class_1793().method_7889(1), ShamanSpiritType.HEALING));
    public static final class_1792 SHAMAN_FIRE_RELIC = register("relique_esprit_feu", new ShamanLinkRelicItem(new class_1792.class_1793().method_7889(1), ShamanSpiritType.FIRE));
    public static final class_1792 SHAMAN_WATER_RELIC = register("relique_esprit_eau", new ShamanLinkRelicItem(new class_1792.class_1793().method_7889(1), ShamanSpiritType.WATER));
    public static final class_1792 SHAMAN_EARTH_RELIC = register("relique_esprit_terre", new ShamanLinkRelicItem(new class_1792.class_1793().method_7889(1), ShamanSpiritType.EARTH));
    public static final class_1792 SHAMAN_LIGHTNING_RELIC = register("relique_esprit_foudre", new ShamanLinkRelicItem(new class_1792.class_1793().method_7889(1), ShamanSpiritType.LIGHTNING));
    public static final class_1792 CAHIER_RECETTE = register("cahier_recette", new AlchemyRecipeManuscriptItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 FLECHE_ALCHIMIQUE = register("fleche_alchimique", new AlchemySpecialArrowItem(new class_1792.class_1793()));
    public static final class_1792 PRODUIT_TAVERNIER = register("produit_tavernier", new TavernProductItem(new class_1792.class_1793()));
    /**
     * Registers every outfit piece at this point, so outfit ids enter the registry after the items
     * above and before the arrows below. It must stay above the three requireOutfit fields: they
     * read OUTFIT_ITEMS, which would still be null if it were declared later, causing a
     * NullPointerException while the class loads.
     */
    public static final List<OutfitArmorItem> OUTFIT_ITEMS = registerOutfits();
    /**
     * Each lookup throws IllegalStateException when OutfitCatalog has no piece with that id.
     * Thrown during static initialization, it surfaces as ExceptionInInitializerError and ModItems
     * fails to load. GUILD_MASTER_TOP is also the OUTFITS_GROUP icon.
     */
    public static final OutfitArmorItem GUILD_MASTER_TOP = requireOutfit("guild_master_top");
    public static final OutfitArmorItem GUILD_MASTER_LEGS = requireOutfit("guild_master_legs");
    public static final OutfitArmorItem GUILD_MASTER_BOOTS = requireOutfit("guild_master_boots");

    /**
     * Another alias: it holds the GRIMOIRE_REANIMATION instance, with no second registration.
     */
    @Deprecated
    public static final class_1792 TROUSSE_REANIMATION = GRIMOIRE_REANIMATION;
    /**
     * All arrows share ArcherArrowItem with method_7889(64) and differ only by ArcherArrowType.
     * Ids and constants are not word-for-word matches: fleche_dissipation uses ABSORB, fleche_feu
     * uses INFERNO, and FIRE goes to fleche_incendiaire.
     */
    public static final class_1792 FLECHE_BARBELEE = register("fleche_barbelee", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.BARBED));
    public static final class_1792 FLECHE_REPERAGE = register("fleche_reperage", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.MARK));
    public static final class_1792 FLECHE_ENTRAVANTE = register("fleche_entravante", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.SNARE));
    public static final class_1792 FLECHE_INCENDIAIRE = register("fleche_incendiaire", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.FIRE));
    public static final class_1792 FLECHE_RUPTURE = register("fleche_rupture", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.RUPTURE));
    public static final class_1792 FLECHE_CHOC = register("fleche_choc", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.SHOCK));
    public static final class_1792 FLECHE_ARGENTEE = register("fleche_argentee", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.SILVER));
    public static final class_1792 FLECHE_EXTINCTION = register("fleche_extinction", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.QUENCH));
    public static final class_1792 FLECHE_POINTE_LOURDE = register("fleche_pointe_lourde", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.HEAVY));
    public static final class_1792 FLECHE_PERTURBATRICE = register("fleche_perturbatrice", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.DISRUPT));
    public static final class_1792 FLECHE_DISSIPATION = register("fleche_dissipation", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.ABSORB));
    public static final class_1792 FLECHE_CROCHET = register("fleche_crochet", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.HOOK));
    public static final class_1792 FLECHE_TERRE = register("fleche_terre", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.EARTH));
    public static final class_1792 FLECHE_EAU = register("fleche_eau", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.WATER));
    public static final class_1792 FLECHE_FOUDRE = register("fleche_foudre", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.LIGHTNING));
    public static final class_1792 FLECHE_FEU = register("fleche_feu", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.INFERNO));
    public static final class_1792 FLECHE_TENEBRES = register("fleche_tenebres", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.DARKNESS));
    public static final class_1792 FLECHE_LUMIERE = register("fleche_lumiere", new ArcherArrowItem(new class_1792.class_1793().method_7889(64), ArcherArrowType.LIGHT));

    /**
     * Declared after every item field, so the icon supplier and the entries lambda refer to fields
     * that are already set. The lambda reads them each time it runs, not when the builder is
     * created.
     */
    public static final class_1761 RENRENIX_GROUP = class_2378.method_10230(
            class_7923.field_44687,
            RENRENIX_GROUP_ID,
            FabricItemGroup.builder()
                    .method_47320(() -> new class_1799(PIECE_OR_ASTRAKANIEN))
                    .method_47321(class_2561.method_43471("itemGroup.renrenix_rp.renrenix"))
                    .method_47317((context, entries) -> {
                        // Only PIECE_OR_ASTRAKANIEN and the silver coin are added. PIECE_RENRENIX,
                        // CLE, PLAQUETTE, CARTE_GUILDE_LEGACY, CAHIER_RECETTE, FLECHE_ALCHIMIQUE
                        // and PRODUIT_TAVERNIER are not listed in this group, and the outfits go
                        // to OUTFITS_GROUP instead.
                        entries.method_45421(PIECE_OR_ASTRAKANIEN);
                        entries.method_45421(PIECE_ARGENT_ASTRAKANIEN);
                        // Variants run from 1 to 7 inclusive, giving seven stacks. A different
                        // number of card variants needs a different bound here.
                        for (int variant = 1; variant <= 7; variant++) {
                            entries.method_45420(GuildCardItem.createCreativeVariant(variant));
                        }
                        entries.method_45421(DOCUMENT_RP);
                        entries.method_45421(PREUVE_BOSS_DONJON);
                        entries.method_45421(CLE_CHAMBRE);
                        entries.method_45421(CLE_PROPRIETE);
                        entries.method_45421(CLE_GUILDE);
                        entries.method_45421(CROCHETEUR);
                        entries.method_45421(SHAMAN_FOCUS);
                        entries.method_45421(SHAMAN_ETHER_RELIC);
                        entries.method_45421(SHAMAN_ETERNAL_RELIC);
                        entries.method_45421(SHAMAN_HEALING_RELIC);
                        entries.method_45421(SHAMAN_FIRE_RELIC);
                        entries.method_45421(SHAMAN_WATER_RELIC);
                        entries.method_45421(SHAMAN_EARTH_RELIC);
                        entries.method_45421(SHAMAN_LIGHTNING_RELIC);
                        entries.method_45421(GRIMOIRE_REANIMATION);
                        entries.method_45421(BATON_RENRENIX);
                        entries.method_45421(GRIMOIRE_SORT);
                        // Adds one stack per spell returned by MagicSpells.creativeTabSpells, each
                        // built by SpellBookItem.create from the spell id, right after the bare
                        // GRIMOIRE_SORT. The count follows that list each time the lambda runs.
                        MagicSpells.creativeTabSpells().forEach(spell -> entries.method_45420(SpellBookItem.create(spell.id())));
                        entries.method_45421(FLECHE_BARBELEE);
                        entries.method_45421(FLECHE_REPERAGE);
                        entries.method_45421(FLECHE_ENTRAVANTE);
                        entries.method_45421(FLECHE_INCENDIAIRE);
                        entries.method_45421(FLECHE_RUPTURE);
                        entries.method_45421(FLECHE_CHOC);
                        entries.method_45421(FLECHE_ARGENTEE);
                        entries.method_45421(FLECHE_EXTINCTION);
                        entries.method_45421(FLECHE_POINTE_LOURDE);
                        entries.method_45421(FLECHE_PERTURBATRICE);
                        entries.method_45421(FLECHE_DISSIPATION);
                        entries.method_45421(FLECHE_CROCHET);
                        entries.method_45421(FLECHE_TERRE);
                        entries.method_45421(FLECHE_EAU);
                        entries.method_45421(FLECHE_FOUDRE);
                        entries.method_45421(FLECHE_FEU);
                        entries.method_45421(FLECHE_TENEBRES);
                        entries.method_45421(FLECHE_LUMIERE);
                        // The alchemy preparations, the mana crystal, the sacred vial and the tome
                        // come after the arrows here, in a different order from their field
                        // declarations.
                        entries.method_45421(FIOLE_INCENDIAIRE);
                        entries.method_45421(FIOLE_CRYOGENIQUE);
                        entries.method_45421(FIOLE_CORROSIVE);
                        entries.method_45421(FIOLE_TOXIQUE);
                        entries.method_45421(TONIQUE_STIMULANT);
                        entries.method_45421(SUBSTANCE_INSTABLE);
                        entries.method_45421(CRISTAL_MANA);
                        entries.method_45421(FIOLE_MANA_CONSACREE);
                        entries.method_45421(TOME_MAITRISE_MAGIQUE);
                        entries.method_45421(PIERRE_DE_FORGE);
                        entries.method_45421(CORDE_REPARATION);
                        entries.method_45421(PIERRE_ARCANIQUE);
                        // These block items are read from ModBlocks. If ModBlocks has not been
                        // initialized yet, this first static field access initializes it.
                        entries.method_45421(ModBlocks.BANC_RENRENIX_ITEM);
                        entries.method_45421(ModBlocks.BOITE_AUX_LETTRES_ITEM);
                        entries.method_45421(ModBlocks.FORGE_RENRENIX_ITEM);
                        entries.method_45421(ModBlocks.ALAMBIC_RENRENIX_ITEM);
                        entries.method_45421(ModBlocks.TABLE_MAGIQUE_ITEM);
                        entries.method_45421(ModBlocks.TABLEAU_QUETES_ITEM);
                        entries.method_45421(ModBlocks.COFFRE_FORT_GUILDE_ITEM);
                    })
                    .method_47324()
    );
    /**
     * Lists OUTFIT_ITEMS in list order, which is the order registerOutfits walked the catalog:
     * each set, then its pieces.
     */
    public static final class_1761 OUTFITS_GROUP = class_2378.method_10230(
            class_7923.field_44687,
            OUTFITS_GROUP_ID,
            FabricItemGroup.builder()
                    .method_47320(() -> new class_1799(GUILD_MASTER_TOP))
                    .method_47321(class_2561.method_43471("itemGroup.renrenix_rp.outfits"))
                    .method_47317((context, entries) -> OUTFIT_ITEMS.forEach(entries::method_45421))
                    .method_47324()
    );
    /**
     * Its icon is a class_2246 field rather than an object from this class, and its contents come
     * entirely from RegenerativeMineCreativeCatalog.populate.
     */
    public static final class_1761 MINING_ORES_GROUP = class_2378.method_10230(
            class_7923.field_44687,
            MINING_ORES_GROUP_ID,
            FabricItemGroup.builder()
                    .method_47320(() -> new class_1799(class_2246.field_10442))
                    .method_47321(class_2561.method_43471("itemGroup.renrenix_rp.mining_ores"))
                    .method_47317((context, entries) -> RegenerativeMineCreativeCatalog.populate(entries))
                    .method_47324()
    );

    /**
     * Private, so the class is never instantiated; all members are static.
     */
    private ModItems() {
    }

    /**
     * The body is empty. Calling this static method makes Java initialize ModItems, which runs
     * every field initializer above exactly once. Later calls do nothing.
     */
    public static void register() {
    }

    /**
     * Walks every set and each of its pieces in catalog order, registering each piece under its
     * registryId. One HashSet spans all sets, so a repeated id throws even when it appears in a
     * different set. Example: set A with pieces x and y, then set B with x, registers x and y and
     * throws on B's x.
     */
    private static List<OutfitArmorItem> registerOutfits() {
        List<OutfitArmorItem> items = new ArrayList<>();
        Set<String> registryIds = new HashSet<>();
        for (OutfitCatalog.SetDefinition set : OutfitCatalog.sets()) {
            for (OutfitCatalog.PieceDefinition piece : set.pieces()) {
                // add returns false for an id already seen, so the check runs before register. The
                // duplicate is never registered, but pieces before it stay in the registry.
                if (!registryIds.add(piece.registryId())) {
                    throw new IllegalStateException("Duplicate outfit item id: " + piece.registryId());
                }
                items.add(register(piece.registryId(), new OutfitArmorItem(set, piece, new class_1792.class_1793())));
            }
        }
        // List.copyOf returns an unmodifiable list, so callers cannot add to or remove from
        // OUTFIT_ITEMS.
        return List.copyOf(items);
    }

    /**
     * Linear scan of OUTFIT_ITEMS comparing each registryId with equals, returning the first
     * match. Because registerOutfits rejects duplicate ids, at most one piece can match.
     */
    private static OutfitArmorItem requireOutfit(String registryId) {
        return OUTFIT_ITEMS.stream()
                .filter(item -> item.outfitPiece().registryId().equals(registryId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing required outfit item: " + registryId));
    }

    /**
     * Every id goes under the "renrenix_rp" namespace. The item comes back with its own subtype
     * T, so fields such as OUTFIT_ITEMS entries keep their specific type.
     */
    private static <T extends class_1792> T register(String id, T item) {
        // No duplicate check is made here. Only registerOutfits checks ids, and only among outfit
        // pieces.
        return class_2378.method_10230(class_7923.field_41178, new class_2960("renrenix_rp", id), item);
    }
}
