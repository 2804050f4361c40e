/*
 * Builds the French reference text that the book shows for one spell, from the spell, its
 * definition and the server's magic combat settings. describe gathers the sections in a fixed
 * order and joins them with blank lines. The private helpers pick their wording from the behavior
 * string and, for a few spells, from the spell id. Numeric limits, durations and pulse splits come
 * from MagicCombatPolicy, MagicCastTimingPolicy and MagicUltimatePolicy. time and number format
 * ticks and amounts with a comma as the decimal separator. Apart from the constant STATIONARY, the
 * class holds no state.
 */
package fr.renrenix.rp.magic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SpellReferenceContent {
    /**
     * Behaviors that persistent() treats as lasting zones whatever their duration, damage or
     * radius.
     */
    private static final Set<String> STATIONARY = Set.of("ZONE", "WALL", "RIFT");

    private SpellReferenceContent() {}

    /**
     * A disabled spell only gets an extra notice, and every value is still computed from the
     * catalogue and the given rules. The combat rules section is added only for spells that deal
     * direct damage without healing, or whose behavior counts as hostile control.
     */
    public static String describe(MagicSpell spell, MagicCombatPolicy.Settings rules, boolean enabled) {
        SpellDefinition d = spell.definition();
        List<String> sections = new ArrayList<>();
        sections.add(spell.displayName() + "\nÉlément : " + d.school().displayName()
            + "\nRang requis : " + spell.tier().displayName());
        if (!enabled) {
            sections.add("Ce sort est désactivé sur ce serveur. Les valeurs ci-dessous décrivent son catalogue.");
        }
        sections.add(d.rpDescription());
        sections.add("Effet\n" + explanation(d));
        // The radius shown is the catalogue radius capped by the server maximum. For example,
        // radius 8 with a maximum of 6 prints "6 blocs", and a radius of 0 leaves the phrase out.
        double radius = Math.min(d.radius(), rules.maximumRadius);
        sections.add("Visée et cibles\n" + targets(d)
            + "\nPortée : " + spell.range() + " blocs."
            + (radius > 0 ? " Rayon : " + number(radius) + " blocs." : "")
            + (isArea(d) ? "\nAu plus " + rules.maximumTargets + " cibles sont évaluées par pulsation ou impact." : ""));
        sections.add(power(d, rules));
        sections.add("Temps et charge\nCoût de base : " + spell.manaCost() + " points de charge."
            + "\nIncantation : " + time(d.castTimeTicks()) + "."
            + "\nRécupération du sort : " + time(MagicCastTimingPolicy.effectiveBaseCooldownTicks(spell)) + "."
            + "\nRécupération commune : " + time(MagicCastTimingPolicy.sharedCooldownTicks(spell.tier())) + "."
            + "\n" + duration(d, rules)
            + "\nUn autre élément reste autorisé : hors affinité, puissance des dégâts et soins −20 %, "
            + "coût +12 %. Affinité adaptée : coût −15 % et récupération −10 %. L’Arcane reste neutre.");
        // effectDescription throws IllegalArgumentException for a status it does not list, so
        // describe fails for any definition that carries such a status.
        if (!d.effects().isEmpty()) {
            sections.add("Effets associés\n" + String.join("\n", d.effects().stream()
                .map(effect -> effectDescription(d, effect, rules)).toList()));
        }
        sections.add("Conditions de lancement\nPouvoir utiliser un bâton magique avec son métier, "
            + "connaître le sort et le lier à un emplacement actif. Le bâton doit atteindre le rang "
            + "requis et contenir assez de charge.\nRester vivant, hors état d’agonie et hors mode "
            + "spectateur. Garder le même bâton en main et dans la même dimension pendant l’incantation. "
            + "Attendre la fin des deux récupérations."
            + (d.restricted() ? "\nCette magie exige en plus une autorisation d’Éther personnelle. "
            + "Le livre ne l’accorde pas." : "")
            + "\nLe livre sert uniquement à consulter le sort ; il ne l’apprend pas et ne le lance pas.");
        // && binds tighter than ||, so a healing spell with damage still gets this section when
        // its behavior is in isHostileControl's set.
        if ((d.damage() > 0 && !d.healing()) || isHostileControl(d)) {
            sections.add("Règles de combat\nLes obstacles et la ligne de vue sont vérifiés. "
                + "Les PNJ protégés ne sont pas des cibles de combat.\nCombat entre joueurs : "
                + (rules.playerCombat
                ? "autorisé uniquement si le PvP du serveur l’est aussi."
                : "désactivé par les règles de magie.") + " Alliés : "
                + (rules.friendlyFire ? "tir allié autorisé par ces règles." : "protégés.")
                + " Les joueurs créatifs, spectateurs ou à terre restent exclus.\n"
                + "Les résistances et protections peuvent diminuer les dégâts réellement reçus.");
        }
        return String.join("\n\n", sections);
    }

    /**
     * Public so that other code can show the effect text alone. DISPEL gets fixed wording, and
     * every other behavior falls back to the definition's own gameplay description.
     */
    public static String explanation(SpellDefinition d) {
        if (d.behavior().equals("DISPEL")) {
            return "Visez le centre du groupe adverse ou d’une construction magique temporaire, "
                + "par exemple un mur, une zone persistante ou une faille. Nullification dissipe d’abord "
                + "Résistance, Absorption, Résistance au feu et Invisibilité temporaires, puis inflige une "
                + "attaque d’Éther aux cibles hostiles admissibles. Elle supprime aussi les effets "
                + "stationnaires dont le centre se trouve dans son rayon et reste visible depuis vous.\n"
                + "Elle peut dissiper vos propres constructions et celles d’un adversaire que les règles "
                + "de combat vous autorisent à affecter.\n"
                + "Elle ne détruit aucun bloc, ne retire aucun sort appris et conserve les armures, leurs "
                + "attributs et les projectiles en vol. L’attaque fonctionne même sans construction "
                + "magique préalable.\nSi aucune cible hostile ni protection admissible n’est présente, "
                + "aucune charge n’est consommée.";
        }
        return d.gameplayDescription();
    }

    /**
     * The id checks run before the behavior switch, so these spells never receive the generic
     * wording for their behavior. The anomaly spells are recognised through
     * EtherAnomalyPolicy.IDS.
     */
    private static String targets(SpellDefinition d) {
        if ("ether_horizon_brise".equals(d.id())) return "Jusqu’à huit adversaires distincts dans la "
            + "zone initiale, reliés par des sauts de dix blocs au plus. Chaque lien exige une ligne de "
            + "vue. Une seule frappe par cible ; alliés et PNJ protégés exclus.";
        if (EtherAnomalyPolicy.IDS.contains(d.id())) return "Cibles hostiles autorisées dans le rayon "
            + "et en ligne de vue. Les déplacements forcés visent uniquement les monstres ordinaires ; "
            + "aucun joueur n’est téléporté ou aspiré. PNJ, boss, créatures nommées, apprivoisées ou "
            + "montées restent protégés. Les mannequins permettent de mesurer les dégâts. Au plus 16 "
            + "cibles par pulsation, sans charger de nouveaux chunks ni modifier le terrain.";
        if ("ether_faille_temporelle".equals(d.id())) return "Créatures ordinaires en ligne de vue au "
            + "sol, sous un ciel dégagé. Aucun joueur n’est aspiré ni blessé. PNJ protégés, boss, "
            + "marchands, créatures nommées, apprivoisées ou montées sont exclus. Les créatures "
            + "atteignant le centre céleste sont tuées ; les règles habituelles de butin s’appliquent. "
            + "Le terrain reste intact.";
        return switch (d.behavior()) {
            case "RAY" -> "La créature que vous visez, visible et autorisée au combat. Le rayon "
                + "instantané ne traverse pas les obstacles.";
            case "DISPEL" -> "Cibles hostiles et constructions magiques stationnaires autour du point "
                + "visé, dans le rayon et en ligne de vue. Les alliés et PNJ protégés restent exclus "
                + "de l’attaque.";
            case "PROJECTILE" -> "Première créature admissible touchée par le projectile ; un bloc ou "
                + "un mur magique peut l’intercepter."
                + (d.radius() > 0 ? " L’impact affecte aussi les cibles admissibles dans son rayon." : "");
            case "CONE", "PUSH" -> "Créatures admissibles dans le cône devant vous, en ligne de vue.";
            // The distance quoted comes from MagicCombatPolicy.movementRange rather than the
            // spell's range.
            case "DASH", "BLINK" -> "Vous-même, vers une position libre et visible avec un appui au sol. "
                + "Distance de déplacement limitée à " + MagicCombatPolicy.movementRange(d)
                + " blocs ; pas de passage à travers un mur ou un liquide, ni de déplacement monté ou en vol.";
            case "HEAL", "CLEANSE", "SHIELD", "PHASE", "LIGHT" -> "Allié de votre équipe ou faction, "
                + "ou créature vivante non hostile visée ; à défaut, vous-même."
                + (d.radius() > 0 ? " Les bénéficiaires proches et visibles peuvent recevoir le soutien." : "")
                + " Les joueurs adverses ou sans alliance reconnue ne reçoivent pas le soutien. Aucun "
                + "soin ne ressuscite un personnage.";
            case "DETECT" -> "Créatures admissibles visibles autour de vous, dans la portée.";
            case "MARK" -> "Une créature admissible directement visée.";
            // A LIFT with both range and radius at 0 can only target the caster. duration() uses
            // the same test for its personal wording.
            case "LIFT" -> d.range() == 0 && d.radius() == 0 ? "Vous-même."
                : "Créatures admissibles autour du point visé.";
            default -> "Créatures admissibles et visibles autour du point visé. Aucun bloc du terrain "
                + "n’est modifié.";
        };
    }

    /**
     * The limit is the healing or the damage cap for the spell's rank, and total is the base
     * amount bounded by it. Hearts are half the points, so a total of 9 prints "9 PV (4,5 cœurs)".
     * The player line recomputes the bound with damageLimit's extra true argument.
     */
    private static String power(SpellDefinition d, MagicCombatPolicy.Settings rules) {
        if ("ether_faille_temporelle".equals(d.id())) return "Puissance\nMort des créatures absorbées "
            + "au centre de la faille. Au plus " + Math.min(16, rules.maximumTargets)
            + " créatures capturées sur l’ensemble du lancement. Aucun effet sur les joueurs.";
        if (d.damage() <= 0) return "Puissance\nAucun dégât direct. "
            + (d.healing() ? "Seuls les effets de soutien décrits s’appliquent."
            : "L’utilité du sort vient de ses effets décrits ci-dessus.");
        float limit = d.healing() ? MagicCombatPolicy.healingLimit(d.rank(), rules)
            : MagicCombatPolicy.damageLimit(d.rank(), rules);
        float total = MagicCombatPolicy.boundedAmount(d.damage(), limit);
        String result = "Puissance\n" + (d.healing() ? "Soin" : "Dégâts") + " de base : "
            + number(d.damage()) + " PV.\nBudget maximal du sort par cible : " + number(total)
            + " PV (" + number(total / 2.0) + " cœurs)." + (d.healing()
            ? " Ce total couvre toutes les pulsations du soin." : " Ce total n’est pas infligé à "
            + "chaque pulsation.");
        // Healing spells get no player line.
        if (!d.healing()) result += "\nSur joueur : au plus " + number(MagicCombatPolicy.boundedAmount(
            d.damage(), MagicCombatPolicy.damageLimit(d.rank(), rules, true))) + " PV avant les protections.";
        if ("ether_memoire_du_monde".equals(d.id())) {
            result += "\nLes souvenirs disponibles se partagent 75 % du budget ; l’onde finale utilise les "
                + "25 % restants. En l’absence de souvenirs admissibles, les 75 % ne sont pas convertis "
                + "en dégâts supplémentaires.";
        } else if (MagicCombatPolicy.pulsedDamage(d)) {
            // Ultimates count their active pulses through MagicUltimatePolicy. Other spells derive
            // the count from the effective duration. The first contact's share is pulse index 0
            // times 100, shown as a percentage.
            int pulses = MagicUltimatePolicy.ultimate(d.id())
                ? MagicUltimatePolicy.activePulses(d.id(), MagicCombatPolicy.durationTicks(d, rules))
                : MagicCombatPolicy.pulseCount(MagicCombatPolicy.durationTicks(d, rules));
            result += "\nPremier contact : "
                + number(MagicUltimatePolicy.pulseShare(d.id(), pulses, 0) * 100.0)
                + " % du budget, avant réduction." + (pulses > 1
                ? " Le reste se répartit sur les contacts suivants, espacés d’une seconde au minimum."
                : "");
        } else if (d.behavior().equals("SHIELD")) {
            result += "\nL’aura riposte uniquement après un coup "
                + "hostile réellement reçu ; elle ne frappe pas les voisins au repos.";
        } else if (persistent(d)) {
            // Reached only by persistent spells that are not pulsed, not SHIELD and not the memory
            // spell. The sentence is appended without a newline, so it continues the budget
            // paragraph.
            result += " Les pulsations se partagent ce budget pendant toute la durée de la zone.";
        }
        if (isArea(d) && !d.healing()) result += "\nLa distance au centre et le nombre de cibles réduisent "
            + "la puissance ; les protections s’appliquent ensuite.";
        if (d.healing()) result += "\nUn soin de groupe subit un coefficient de 75 % avant le bonus "
            + "de soutien, sans dépasser le budget ni la vie maximale.";
        if (d.hasEffect("burn")) result += "\nLa brûlure partage le budget de dégâts, sans incendier "
            + "les constructions. L’eau ou un effet Humide l’arrête.";
        return result;
    }

    /**
     * persistent() is tested first, so a damaging DASH or BLINK gets the zone wording even though
     * BLINK also appears in the instant set further down.
     */
    private static String duration(SpellDefinition d, MagicCombatPolicy.Settings rules) {
        if (persistent(d)) {
            return "Zone active : " + time(MagicCombatPolicy.zoneDurationTicks(d.durationTicks(), rules)) + "."
                + (d.behavior().equals("PULL") ? " L’attraction d’un joueur est limitée à "
                + time(rules.playerControlTicks) + " après son premier contact ; la zone peut subsister ensuite." : "");
        }
        if (d.behavior().equals("PHASE")) return "Invisibilité de phase : "
            + time(MagicCombatPolicy.durationTicks(d, rules)) + ". Elle ne permet pas de traverser les constructions.";
        if (d.behavior().equals("LIFT")) {
            int ticks = MagicCombatPolicy.durationTicks(d, rules);
            // Against other creatures, lift on players is capped by playerControlTicks. For
            // example, 200 ticks with a cap of 60 prints "3 s sur joueur, 10 s sur créature".
            return d.range() == 0 && d.radius() == 0 ? "Lévitation personnelle : " + time(ticks) + "."
                : "Lévitation : " + time(Math.min(ticks, rules.playerControlTicks))
                + " sur joueur, " + time(ticks) + " sur créature.";
        }
        if (d.behavior().equals("DISPEL")
            || Set.of("BLINK", "BURST", "CONE", "PUSH", "MARK", "ECHO", "CLEANSE").contains(d.behavior())) {
            return "Application ponctuelle ; la durée des effets associés figure ci-dessous.";
        }
        if (d.behavior().equals("PROJECTILE"))
            return "Le projectile disparaît à l’impact ou à portée maximale. Les états ont leur propre durée.";
        return MagicCombatPolicy.durationTicks(d, rules) > 0
            ? "Durée effective : " + time(MagicCombatPolicy.durationTicks(d, rules))
                + " ; les durées des états sont précisées ci-dessous."
            : "Effet immédiat après l’incantation.";
    }

    /**
     * Both durations are computed before the status check. burn and drain print no duration at
     * all. The player and creature values collapse into one when they are equal.
     */
    private static String effectDescription(SpellDefinition d, SpellDefinition.Effect effect,
            MagicCombatPolicy.Settings rules) {
        int playerTicks = MagicCombatPolicy.effectDurationTicks(d, effect, true, rules);
        int creatureTicks = MagicCombatPolicy.effectDurationTicks(d, effect, false, rules);
        String text = switch (effect.status()) {
            case "wet" -> "Humide : éteint la cible, supprime la brûlure et renforce le ralentissement de Givre";
            case "frost" -> "Givre : ralentit la cible ; plus fort si elle est Humide";
            case "slow" -> "Ralentissement : réduit la vitesse de déplacement";
            case "burn" -> "Brûlure : dégâts différés inclus dans le budget, annulés par Humide ou l’eau";
            case "electrified" -> "Électrifié : souligne la silhouette de la cible";
            case "shadow" -> "Obscurcissement : assombrit la vision";
            case "weakness" -> "Affaiblissement : réduit la puissance des attaques physiques";
            case "protection" -> "Protection : résistance I, sans invulnérabilité";
            case "veil" -> "Voile : invisibilité temporaire";
            case "drain" -> "Absorption : soigne le lanceur blessé d’au plus 1 PV lorsque l’impact fait des dégâts";
            case "mark" -> "Marque : souligne la silhouette de la cible";
            case "light" -> "Vision nocturne : facilite la vision dans l’obscurité";
            default -> throw new IllegalArgumentException("Unknown effect " + effect.status());
        };
        if (Set.of("burn", "drain").contains(effect.status())) return text + ".";
        return text + " — " + time(playerTicks)
            + (playerTicks != creatureTicks ? " sur joueur, " + time(creatureTicks) + " sur créature" : "")
            + ".";
    }

    /**
     * Each clause is independent because && binds tighter than ||. HEAL and PULL need more than 20
     * ticks, SHIELD needs damage and a radius, and DASH and BLINK need damage.
     */
    public static boolean persistent(SpellDefinition d) {
        return STATIONARY.contains(d.behavior())
            || Set.of("HEAL", "PULL").contains(d.behavior()) && d.durationTicks() > 20
            || d.behavior().equals("SHIELD") && d.damage() > 0 && d.radius() > 0
            || Set.of("DASH", "BLINK").contains(d.behavior()) && d.damage() > 0;
    }

    /**
     * Any positive catalogue radius counts as an area, as do CONE, PUSH and DETECT.
     */
    private static boolean isArea(SpellDefinition d) {
        return d.radius() > 0 || Set.of("CONE", "PUSH", "DETECT").contains(d.behavior());
    }

    private static boolean isHostileControl(SpellDefinition d) {
        return Set.of("MARK", "PUSH", "PULL", "LIFT", "DETECT", "DISPEL").contains(d.behavior());
    }

    /**
     * Negative ticks clamp to zero, and the value is divided by 20 ticks per second, so 30 gives
     * "1,5 s".
     */
    public static String time(int ticks) {
        return number(Math.max(0, ticks) / 20.0) + " s";
    }

    /**
     * Rounds half up to two decimals, strips trailing zeros and swaps the dot for a comma: 2.345
     * gives "2,35" and 4.0 gives "4". toPlainString keeps a stripped 100 from printing as 1E+2.
     */
    private static String number(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
