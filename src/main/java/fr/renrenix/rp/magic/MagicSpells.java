/*
 * Builds a read-only spell registry once, when the class initialises. The spell catalogue JSON on
 * the classpath is parsed and checked into DEFINITIONS, a legacy alias table is then checked
 * against those definitions, and SPELLS is built from DEFINITIONS in the same order. Lookups first
 * pass any id through canonicalId, which trims, lowercases and follows at most one alias, and only
 * then read either map. The listing methods drop ids with the sacre_ prefix and, where asked,
 * ether spells. Any load or validation failure throws during class initialisation, so the class
 * fails to initialise rather than running with a partial registry.
 */
package fr.renrenix.rp.magic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Registre unique et fail-fast des incantations. */
public final class MagicSpells {
    /**
     * Default Gson shared by both loaders; parsing happens only inside the static initialisers.
     */
    private static final Gson GSON = new Gson();
    /**
     * Static fields initialise in textual order: DEFINITIONS must come first because loadAliases
     * checks every alias against it, and SPELLS is built from it.
     */
    private static final Map<String, SpellDefinition> DEFINITIONS = loadDefinitions();
    private static final Map<String, String> ALIASES = loadAliases();
    /**
     * The constants at the end of the class call get, which reads ALIASES and SPELLS, so they must
     * stay below these three fields; placed earlier, they would see null maps and class
     * initialisation would fail.
     */
    private static final Map<String, MagicSpell> SPELLS = buildSpells();

    private MagicSpells() {}

    /**
     * Shape of the catalogue JSON: Gson matches these component names against the keys
     * schemaVersion and spells.
     */
    private record Catalogue(int schemaVersion, List<SpellDefinition> spells) {}

    /**
     * Trims and lowercases with Locale.ROOT, so " Flamme_Breve " becomes "flamme_breve", then
     * replaces the result with its alias target if it is an alias key. One step is enough because
     * loadAliases requires every target to be a definition id and no key to be one. An id that is
     * neither comes back normalised but otherwise unchanged.
     */
    public static String canonicalId(String id) {
        if (id == null) return "";
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        return ALIASES.getOrDefault(normalized, normalized);
    }
    /**
     * Returns null for an id that is neither a definition nor an alias, since Map.get yields null
     * for a missing key.
     */
    public static MagicSpell get(String id) { return SPELLS.get(canonicalId(id)); }
    /**
     * Checks the prefix after canonicalId, so an alias whose target starts with sacre_ also counts
     * as sacred; null is never sacred.
     */
    public static boolean sacred(String id) { return id != null && canonicalId(id).startsWith("sacre_"); }

    /**
     * Same lookup as get, but returns the raw definition, or null for an unknown id.
     */
    public static SpellDefinition definition(String id) { return DEFINITIONS.get(canonicalId(id)); }

    /**
     * Despite its name, returns only non-sacred spells, with ether spells included.
     */
    public static java.util.Collection<MagicSpell> all() { return visibleSpells(true); }
    /**
     * Unlike the spell lists, this includes sacred definitions, in catalogue order, as a read-only
     * view.
     */
    public static java.util.Collection<SpellDefinition> definitions() { return DEFINITIONS.values(); }
    /**
     * Maps each alias key to its canonical id, read-only, in the order of the JSON file.
     */
    public static java.util.Map<String, String> legacyAliases() { return ALIASES; }
    /**
     * Keeps catalogue order and drops sacred ids; unless etherUnlocked is true, it also drops
     * every spell of the ETHER element. Stream.toList gives an unmodifiable list.
     */
    public static List<MagicSpell> visibleSpells(boolean etherUnlocked) {
        return SPELLS.values().stream()
                .filter(spell -> !sacred(spell.id()))
                .filter(spell -> etherUnlocked || spell.element() != MagicElement.ETHER)
                .toList();
    }
    /**
     * Uses the same sacred filter but keeps ether spells, and sorts by tier rank, then element
     * declaration order, then chat-safe display name in String order. Two NOVICE spells of the
     * same element therefore end up ordered alphabetically by name, with capitals before
     * lowercase.
     */
    public static List<MagicSpell> creativeTabSpells() {
        return SPELLS.values().stream()
                .filter(spell -> !sacred(spell.id()))
                .sorted(Comparator.comparingInt((MagicSpell spell) -> spell.tier().progressionRank())
                        .thenComparingInt(spell -> spell.element().ordinal())
                        .thenComparing(MagicSpell::displayName))
                .toList();
    }
    /**
     * Returns the ids of the visible spells in catalogue order, with ether spells always left out.
     */
    public static List<String> ids() { return visibleSpells(false).stream().map(MagicSpell::id).toList(); }

    public static void playCasterFlourish(MagicCastContext casterPoint) { /* intentionnellement nul */ }

    /**
     * Loads the bundled catalogue. It requires schemaVersion 1 and between 1 and 128 spells, and
     * it rejects null entries and repeated ids. Every failure, including parse and I/O errors, is
     * rethrown as one IllegalStateException with the original as its cause, so the specific
     * message sits in the cause.
     */
    private static Map<String, SpellDefinition> loadDefinitions() {
        try (InputStream stream = MagicSpells.class.getResourceAsStream("/data/renrenix_rp/magic/spells.json")) {
            if (stream == null) throw new IllegalStateException("Missing spell catalogue");
            Catalogue catalogue = GSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Catalogue.class);
            // For example, a catalogue with schemaVersion 2, an empty spells list or 129 entries
            // stops here.
            if (catalogue == null || catalogue.schemaVersion != 1 || catalogue.spells == null || catalogue.spells.isEmpty() || catalogue.spells.size() > 128) {
                throw new IllegalStateException("Invalid spell catalogue version or size");
            }
            Map<String, SpellDefinition> result = new LinkedHashMap<>();
            // putIfAbsent returns the earlier definition when an id repeats, so a second
            // "etincelle" entry throws instead of replacing the first.
            for (SpellDefinition definition : catalogue.spells) if (definition == null || result.putIfAbsent(definition.id(), definition) != null) {
                throw new IllegalStateException("Duplicate or null spell definition");
            }
            // The LinkedHashMap keeps the JSON order, which SPELLS and every listing method
            // inherit.
            return Collections.unmodifiableMap(result);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load magic definitions safely", error);
        }
    }

    /**
     * Loads the legacy alias table and validates each entry against DEFINITIONS, which must
     * already be set. As in loadDefinitions, any failure is wrapped in one IllegalStateException.
     */
    private static Map<String, String> loadAliases() {
        try (InputStream stream = MagicSpells.class.getResourceAsStream("/data/renrenix_rp/magic/legacy_aliases.json")) {
            if (stream == null) throw new IllegalStateException("Missing magic migration table");
            Map<String, String> aliases = GSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, String>>() {}.getType());
            if (aliases == null) throw new IllegalStateException("Null magic migration table");
            for (Map.Entry<String, String> entry : aliases.entrySet()) {
                // An alias key may not be a real spell id, so it can never hide one, and its
                // target must be a real spell id. The key must be a lowercase letter followed by 1
                // to 63 lowercase letters, digits or underscores, so 2 to 64 characters in all.
                // "a" or "Feu" fails, which matters because canonicalId only ever looks up
                // lowercased input.
                if (DEFINITIONS.containsKey(entry.getKey()) || !DEFINITIONS.containsKey(entry.getValue())
                        || !entry.getKey().matches("[a-z][a-z0-9_]{1,63}")) {
                    throw new IllegalStateException("Invalid legacy spell alias: " + entry.getKey());
                }
            }
            return Collections.unmodifiableMap(aliases);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load magic migration safely", error);
        }
    }

    /**
     * Turns each definition into a MagicSpell with asSpell, keyed by the same id and in the same
     * order, so SPELLS and DEFINITIONS share their keys.
     */
    private static Map<String, MagicSpell> buildSpells() {
        Map<String, MagicSpell> result = new LinkedHashMap<>();
        DEFINITIONS.forEach((id, definition) -> result.put(id, definition.asSpell()));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Each constant is resolved through get during class initialisation, after the maps exist. An
     * id that neither the catalogue nor the alias table knows leaves its constant null instead of
     * failing.
     */
    public static final MagicSpell TRAIT_ASTRAL = get("trait_astral");
    public static final MagicSpell FLAMME_BREVE = get("flamme_breve");
    public static final MagicSpell SOIN_MINEUR = get("soin_mineur");
    public static final MagicSpell GIVRE_LENT = get("givre_lent");
    public static final MagicSpell ETINCELLE = get("etincelle");
    public static final MagicSpell LUEUR_ASTRALE = get("lueur_astrale");
    public static final MagicSpell TOUCHER_FUNESTE = get("toucher_funeste");
    public static final MagicSpell ECLAT_ROCHEUX = get("eclat_rocheux");
    public static final MagicSpell MALEFICE_MINEUR = get("malefice_mineur");
    public static final MagicSpell RACINES = get("racines");
    public static final MagicSpell DRAIN_VITAL = get("drain_vital");
    public static final MagicSpell BOUCLIER_ARCANE = get("bouclier_arcane");
    public static final MagicSpell ARC_VOLTAIQUE = get("arc_voltaique");
    public static final MagicSpell ORBE_INCANDESCENTE = get("orbe_incandescente");
    public static final MagicSpell ECLAT_DE_GIVRE = get("eclat_de_givre");
    public static final MagicSpell LIEN_SORCIER = get("lien_sorcier");
    public static final MagicSpell SOIN_RENFORCE = get("soin_renforce");
    public static final MagicSpell ONDE_ARCANIQUE = get("onde_arcanique");
    public static final MagicSpell CERCLE_DE_BRAISES = get("cercle_de_braises");
    public static final MagicSpell ENTRAVES_SPECTRALES = get("entraves_spectrales");
    public static final MagicSpell REMPART_DE_PIERRE = get("rempart_de_pierre");
    public static final MagicSpell CERCLE_DE_VIE = get("cercle_de_vie");
    public static final MagicSpell CHAINE_FOUDROYANTE = get("chaine_foudroyante");
    public static final MagicSpell NOVA_GLACE = get("nova_glace");
    public static final MagicSpell MARQUE_SORCIERE = get("marque_sorciere");
    public static final MagicSpell JUGEMENT_SOLEIL = get("jugement_soleil");
    public static final MagicSpell TEMPETE_FOUDROYANTE = get("tempete_foudroyante");
    public static final MagicSpell BRASIER_ASTRAL = get("brasier_astral");
    public static final MagicSpell SANCTUAIRE_PRETRESSE = get("sanctuaire_pretresse");
    public static final MagicSpell COLERE_CHAMAN = get("colere_chaman");
    public static final MagicSpell LANCE_NEANT = get("lance_neant");
    public static final MagicSpell PRISON_CRISTAL = get("prison_cristal");
    public static final MagicSpell FAILLE_ARCANIQUE = get("faille_arcanique");
    public static final MagicSpell PACTE_SORCIER = get("pacte_sorcier");
    public static final MagicSpell PAS_ASTRAL = get("pas_astral");
    /**
     * Constant names need not match their ids: this one looks up mur_de_ronces, and its value is
     * whatever that string resolves to.
     */
    public static final MagicSpell MUR_RONCES = get("mur_de_ronces");
    public static final MagicSpell ONDE_LUNAIRE = get("onde_lunaire");
    public static final MagicSpell METEORITE_ASTRALE = get("meteorite_astrale");
    public static final MagicSpell COURONNE_FOUDRE = get("couronne_foudre");
    public static final MagicSpell BLIZZARD_ROYAUME = get("blizzard_royaume");
    public static final MagicSpell EGIDE_PRETRESSE = get("egide_pretresse");
    public static final MagicSpell TOTEM_CHAMANIQUE = get("totem_chamanique");
    public static final MagicSpell MOISSON_AMES = get("moisson_ames");
    public static final MagicSpell SCEAU_SILENCE = get("sceau_silence");
    public static final MagicSpell RUPTURE_ARCANE = get("rupture_arcane");
    public static final MagicSpell JUGEMENT_RENRENIX = get("jugement_renrenix");
    public static final MagicSpell LAMES_DE_GIVRE = get("lames_de_givre");
    public static final MagicSpell FOUET_DE_FOUDRE = get("fouet_de_foudre");
    public static final MagicSpell VOILE_SORCIER = get("voile_sorcier");
    public static final MagicSpell SERMENT_LUMIERE = get("serment_lumiere");
    public static final MagicSpell SEISME_RUNIQUE = get("seisme_runique");
    public static final MagicSpell INFERNO_DRACONIQUE = get("inferno_draconique");
    public static final MagicSpell TEMPETE_STELLAIRE = get("tempete_stellaire");
    public static final MagicSpell MALEDICTION_REINE = get("malediction_reine");
    /**
     * sacred tests only the sacre_ prefix, so verdict_sacre here, like etincelle_sacree below, is
     * not hidden by the listing filters.
     */
    public static final MagicSpell VERDICT_SACRE = get("verdict_sacre");
    public static final MagicSpell ORAGE_ANCIEN = get("orage_ancien");
    public static final MagicSpell TOMBEAU_HIVER = get("tombeau_hiver");
    public static final MagicSpell SIPHON_ABYSSAL = get("siphon_abyssal");
    public static final MagicSpell SOLEIL_INFERNAL = get("soleil_infernal");
    public static final MagicSpell MANDAT_ORAGE = get("mandat_orage");
    public static final MagicSpell CATASTROPHE_TELLURIQUE = get("catastrophe_tellurique");
    public static final MagicSpell TEMPLE_PRETRESSE = get("temple_pretresse");
    public static final MagicSpell ECLIPSE_ABYSSALE = get("eclipse_abyssale");
    public static final MagicSpell MIROIR_SORCIER = get("miroir_sorcier");
    public static final MagicSpell RITUEL_CHAMAN = get("rituel_chaman");
    public static final MagicSpell LAME_SERAPHIQUE = get("lame_seraphique");
    public static final MagicSpell CATACLYSME_VOLCANIQUE = get("cataclysme_volcanique");
    public static final MagicSpell ORAGE_CELESTE = get("orage_celeste");
    public static final MagicSpell GLACIATION_ROYALE = get("glaciation_royale");
    public static final MagicSpell FAILLE_PRIMORDIALE = get("faille_primordiale");
    public static final MagicSpell COLOSSE_TELLURIQUE = get("colosse_tellurique");
    public static final MagicSpell ECLAT_SERAPHIQUE = get("eclat_seraphique");
    public static final MagicSpell COURONNE_ABYSSALE = get("couronne_abyssale");
    public static final MagicSpell PACTE_CHAMANIQUE = get("pacte_chamanique");
    public static final MagicSpell DOMINATION_ARCANIQUE = get("domination_arcane");
    public static final MagicSpell TEMPETE_DU_DRAGON = get("tempete_du_dragon");
    public static final MagicSpell SERMENT_DES_ETOILES = get("serment_des_etoiles");
    public static final MagicSpell VERDICT_DES_ANCETRES = get("verdict_des_ancetres");
    public static final MagicSpell ECLIPSE_SANGUINE = get("eclipse_sanguine");
    public static final MagicSpell MASQUE_DU_CONCLAVE = get("masque_du_conclave");
    public static final MagicSpell MARTEAU_DU_CIEL = get("marteau_du_ciel");
    public static final MagicSpell CERCLE_DES_RUNES = get("cercle_des_runes");
    public static final MagicSpell SINGULARITE_ASTRALE = get("singularite_astrale");
    public static final MagicSpell COURONNE_DU_PHOENIX = get("couronne_du_phoenix");
    public static final MagicSpell JUGEMENT_DU_GIVRE = get("jugement_du_givre");
    public static final MagicSpell PARATONNERRE_CELESTE = get("paratonnerre_celeste");
    public static final MagicSpell MARCHE_DES_AMES = get("marche_des_ames");
    public static final MagicSpell MURAILLE_VIVANTE = get("muraille_vivante");
    public static final MagicSpell MALEDICTION_DE_LA_REINE = get("malediction_de_la_reine");
    public static final MagicSpell BENEDICTION_DU_SANCTUAIRE = get("benediction_du_sanctuaire");
    public static final MagicSpell ORAGE_D_RENRENIX = get("orage_d_renrenix");
    public static final MagicSpell FAILLE_D_ASTRALOR = get("faille_d_astralor");
    public static final MagicSpell PRISON_DE_GIVRE = get("prison_de_givre");
    public static final MagicSpell BRASIER_ROYAL = get("brasier_royal");
    public static final MagicSpell RITUEL_DES_AMES = get("rituel_des_ames");
    public static final MagicSpell LUMIERE_DE_LA_PRETRESSE = get("lumiere_de_la_pretresse");
    public static final MagicSpell LAME_DU_VIDE = get("lame_du_vide");
    public static final MagicSpell COURROUX_ELEMENTAIRE = get("courroux_elementaire");
    public static final MagicSpell SERAPHIN_DU_SANCTUAIRE = get("seraphin_du_sanctuaire");
    public static final MagicSpell ZERO_ABSOLU = get("zero_absolu");
    public static final MagicSpell PYRE_ASTRAL = get("pyre_astral");
    public static final MagicSpell TEMPLE_DE_FOUDRE = get("temple_de_foudre");
    public static final MagicSpell MANDALA_ARCANIQUE = get("mandala_arcanique");
    public static final MagicSpell CATHEDRALE_DES_AMES = get("cathedrale_des_ames");
    public static final MagicSpell SANCTUAIRE_PRIMORDIAL = get("sanctuaire_primordial");
    public static final MagicSpell CHOEUR_SERAPHIQUE = get("choeur_seraphique");
    public static final MagicSpell NUIT_DU_CONCLAVE = get("nuit_du_conclave");
    /**
     * Only the string passed to get counts: JET_D_EAU resolves jet_eau, either as a catalogue id
     * or through an alias.
     */
    public static final MagicSpell JET_D_EAU = get("jet_eau");
    public static final MagicSpell VAGUE_MAREE = get("vague_maree");
    public static final MagicSpell PRISON_MAREES = get("prison_marees");
    public static final MagicSpell PLUIE_REVIGORANTE = get("pluie_revigorante");
    public static final MagicSpell LEVIATHAN_ASTRAL = get("leviathan_astral");
    public static final MagicSpell ETINCELLE_SACREE = get("etincelle_sacree");
    public static final MagicSpell MUR_LUMIERE = get("mur_lumiere");
    public static final MagicSpell LANCE_SOLAIRE = get("lance_solaire");
    public static final MagicSpell AUBE_SERAPHIQUE = get("aube_seraphique");
    public static final MagicSpell JUGEMENT_D_ASTRALOR_LUMIERE = get("jugement_astralor_lumiere");
    public static final MagicSpell VOILE_OMBRE = get("voile_ombre");
    public static final MagicSpell CHAINE_NOIRE = get("chaine_noire");
    public static final MagicSpell PUITS_D_OMBRE = get("puits_ombre");
    public static final MagicSpell MAIN_DU_NEANT = get("main_du_neant");
    public static final MagicSpell TRONE_TENEBRES = get("trone_tenebres");
    public static final MagicSpell BULLE_PROTECTRICE = get("bulle_protectrice");
    public static final MagicSpell BRUME_DES_RIVES = get("brume_des_rives");
    public static final MagicSpell LANCE_DE_CORAIL = get("lance_de_corail");
    public static final MagicSpell CASCADE_ECRASANTE = get("cascade_ecrasante");
    public static final MagicSpell RAZ_DE_MAREE_ROYAL = get("raz_de_maree_royal");
    public static final MagicSpell HALO_DU_GUETTEUR = get("halo_du_guetteur");
    public static final MagicSpell PURIFICATION = get("purification");
    public static final MagicSpell CHAINE_DE_GRACE = get("chaine_de_grace");
    public static final MagicSpell PILIER_DE_L_AUBE = get("pilier_de_l_aube");
    public static final MagicSpell COURONNE_DU_ZENITH = get("couronne_du_zenith");
    public static final MagicSpell MORSURE_D_OMBRE = get("morsure_d_ombre");
    public static final MagicSpell PAS_DU_NEANT = get("pas_du_neant");
    public static final MagicSpell SILENCE_OBSCUR = get("silence_obscur");
    public static final MagicSpell FAUCHEUSE_NOCTURNE = get("faucheuse_nocturne");
    public static final MagicSpell NUIT_SANS_LUNE = get("nuit_sans_lune");
    /**
     * No code here treats the ultime_ prefix specially; these spells pass the same sacred and
     * ether filters as any other.
     */
    public static final MagicSpell ULTIME_HORLOGE_ASTRALE = get("ultime_horloge_astrale");
    public static final MagicSpell ULTIME_SOLEIL_ROYAL = get("ultime_soleil_royal");
    public static final MagicSpell ULTIME_HIVER_ETERNEL = get("ultime_hiver_eternel");
    public static final MagicSpell ULTIME_APPEL_ORAGE = get("ultime_appel_orage");
    public static final MagicSpell ULTIME_REQUIEM_AMES = get("ultime_requiem_ames");
    public static final MagicSpell ULTIME_RACINES_MONDE = get("ultime_racines_monde");
    public static final MagicSpell ULTIME_VOILE_CONCLAVE = get("ultime_voile_conclave");
    public static final MagicSpell ULTIME_MIRACLE_RENRENIX = get("ultime_miracle_renrenix");
    public static final MagicSpell ULTIME_MAREE_CELESTE = get("ultime_maree_celeste");
    public static final MagicSpell ULTIME_PURIFICATION_AUBE = get("ultime_purification_aube");
    public static final MagicSpell ULTIME_ECLIPSE_NOIRE = get("ultime_eclipse_noire");
}
