package fr.renrenix.rp.jobs;

import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/**
 * Registers each job's skills by job id. Trailing string arguments name ids of skills from the
 * same job, so renaming an id means updating every call that refers to it.
 */
public final class JobSkillManager {
    public enum SkillKind { ACTIVE, PASSIVE, DODGE, BUFF, UTILITY, ULTIMATE, MODIFIER }

    /**
     * Spreads `points` particles evenly on a horizontal circle of `radius` blocks around `center`.
     * A count of zero or less spawns nothing.
     */
    private static void particleRing(class_3218 world, class_243 center, double radius, class_2400 particle, int points) {
        for (int i = 0; i < points; i++) {
            // With points = 8, consecutive angles differ by PI/4. The angle runs from 0 up to just
            // below 2*PI, so the last point never overlaps the first.
            double a = Math.PI*2*i/Math.max(1,points);
            double x = center.field_1352 + Math.cos(a)*radius;
            double z = center.field_1350 + Math.sin(a)*radius;
            // slight vertical wave around the ring
            double y = center.field_1351 + 0.08*Math.sin(a*2);
            // One particle per point with a 0.01 spread and zero speed keeps each point tight on
            // the ring.
            world.method_14199(particle, x,y,z,1,0.01,0.01,0.01,0.0);
        }
    }

    /**
     * Draws `steps + 1` particles spaced evenly from `start` to `end`, both ends included.
     */
    private static void lineParticles(class_3218 world, class_243 start, class_243 end, class_2400 particle, int steps) {
        class_243 delta = end.method_1020(start);
        // The inclusive bound places the last particle exactly on `end`. With steps = 4, t takes
        // 0, 0.25, 0.5, 0.75 and 1.
        for (int i = 0; i <= steps; i++) {
            // With steps = 0, the divisor becomes 1 and a single particle is drawn at `start`.
            // With a negative step count, the loop does not run.
            double t = i / (double) Math.max(1, steps);
            // Linear interpolation: start + (end - start) * t.
            class_243 point = start.method_1019(delta.method_1021(t));
            world.method_14199(particle, point.field_1352, point.field_1351, point.field_1350, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private static void sound(class_3218 world, class_243 position, class_3414 sound, float volume, float pitch) {
        // A null source player means no listener is excluded from hearing the sound.
        world.method_43128(null, position.field_1352, position.field_1351, position.field_1350, sound, class_3419.field_15248, volume, pitch);
    }

    private static void registerCivil() {
        add("civil", SkillKind.ACTIVE, "Service", "elan-civil", "Élan", "Accorde une brève accélération.", 1, 1, 12, 15);
        add("civil", SkillKind.UTILITY, "Service", "entraide", "Entraide", "Apporte un soutien léger aux proches.", 4, 1, 20, 20);
        passive("civil", "Service", "bonne-volonte", "Bonne volonté", "Augmente de 15 % toute expérience de métier gagnée.", 6);
        dodge("civil", "esquive-civil", "Pas prudent", 2);
        // "entraide" refers to the utility skill added above for this job.
        ultimate("civil", "Service", "solidarite", "Solidarité", "Rassemble les civils autour d'un effort commun.", 20, "entraide");
    }

    private static void registerChevalier() {
        add("chevalier", SkillKind.ACTIVE, "Garde", "coup-de-garde", "Coup de garde", "Avec épée et bouclier, contrôle la cible et affaiblit son attaque.", 1, 1, 7, 18);
        // The last argument, "coup-de-garde", is the id of the first chevalier skill. Shown names
        // differ from ids, and references always use the id.
        add("chevalier", SkillKind.ACTIVE, "Assaut", "charge-du-chevalier", "Fente", "Avance de 2,25 blocs au plus puis frappe devant vous. Épée et bouclier requis ; collisions respectées.", 4, 1, 14, 28, "coup-de-garde");
        add("chevalier", SkillKind.ACTIVE, "Assaut", "frappe-disciplinee", "Riposte", "Après une parade parfaite, frappe renforcée sur le même assaillant dans les 2 secondes. Une seule riposte par ouverture.", 8, 1, 10, 24, "coup-de-garde");
        add("chevalier", SkillKind.ACTIVE, "Assaut", "brise-garde", "Brise-garde", "Un coup lourd interrompt l’utilisation d’un objet et déséquilibre la cible après un impact accepté.", 14, 1, 22, 36, "frappe-disciplinee");
        passive("chevalier", "Garde", "garde-renforcee", "Garde renforcée", "Réduit de 8 % les dégâts frontaux lorsque votre bouclier est réellement levé.", 2);
        passive("chevalier", "Garde", "maitrise-bouclier", "Maîtrise du bouclier", "Prolonge de 2 ticks la fenêtre de parade parfaite. Le bouclier maintenu ne répète pas les parades.", 6, "garde-renforcee");
        passive("chevalier", "Discipline", "posture-militaire", "Posture militaire", "Réduit de 15 % le délai de récupération des compétences.", 10);
        passive("chevalier", "Discipline", "second-souffle", "Second souffle", "Une parade parfaite rend 3 PV sous 35 % de vie, au plus une fois toutes les 30 secondes.", 15, "posture-militaire");
        add("chevalier", SkillKind.BUFF, "Commandement", "cri-de-ralliement", "Cri de ralliement", "Avec épée et bouclier, renforce les alliés proches sans magie.", 10, 1, 38, 40, "garde-renforcee");
        dodge("chevalier", "esquive-chevalier", "Pas de côté", 2);
        ultimate("chevalier", "Commandement", "banniere-renrenix", "Maître d’Armes", "Pendant 12 secondes, fenêtres de parade améliorées et enchaînements renforcés entre techniques différentes.", 20, "cri-de-ralliement");
    }

    /**
     * Several ids here do not match their shown names ("defi" is shown as "Charge blindée").
     * Cross-references such as "provocation" and "plaques-renforcees" use the ids.
     */
    private static void registerCuirasse() {
        add("cuirasse", SkillKind.ACTIVE, "Contrôle", "provocation", "Provocation", "Attire pendant quelques secondes l’attention de huit menaces visibles proches. Leur IA reprend ensuite son cours.", 1, 1, 16, 22);
        add("cuirasse", SkillKind.ACTIVE, "Contrôle", "defi", "Charge blindée", "Avance au bouclier jusqu’à 2,75 blocs ; frappe et repousse les menaces devant vous. Aucune épée requise.", 4, 1, 12, 24, "provocation");
        add("cuirasse", SkillKind.UTILITY, "Protection", "protection-rapprochee", "Mur d’Acier", "Pendant 9 secondes, couvrez les alliés réellement derrière votre bouclier face aux attaques frontales. Les impacts dépensent votre Stabilité.", 8, 1, 28, 20);
        add("cuirasse", SkillKind.ACTIVE, "Ancrage", "ancrage-au-sol", "Ancrage", "Pendant 8 secondes, résistance au recul et défense frontale au bouclier, au prix de votre mobilité et de la Stabilité.", 12, 1, 32, 18);
        passive("cuirasse", "Armure", "habitude-du-poids", "Habitude du poids", "Réduit légèrement le recul subi avec l'armure lourde.", 2);
        passive("cuirasse", "Armure", "plaques-renforcees", "Plaques renforcées", "Ajoute 5 points de réduction frontale pendant une posture défensive, dans le plafond commun.", 6, "habitude-du-poids");
        passive("cuirasse", "Ancrage", "pieds-fermes", "Pieds fermes", "Régénère 2 Stabilité supplémentaires par seconde après une seconde au sol, immobile et bouclier levé.", 10);
        passive("cuirasse", "Ancrage", "inebranlable", "Inébranlable", "Ajoute 5 points de réduction frontale en posture sous 40 % PV, dans le plafond commun.", 15, "pieds-fermes");
        add("cuirasse", SkillKind.BUFF, "Protection", "posture-forteresse", "Forteresse", "Pendant 11 secondes, posture lourde et défense frontale renforcée. Les impacts dépensent votre Stabilité.", 10, 1, 45, 22, "plaques-renforcees");
        dodge("cuirasse", "esquive-cuirasse", "Repli lourd", 3);
        ultimate("cuirasse", "Protection", "dernier-rempart", "Bastion", "Pendant 10 secondes, forte défense frontale et couverture des alliés derrière vous. Mobilité réduite ; aucune immunité.", 20, "posture-forteresse");
    }

    private static void registerPaladin() {
        add("paladin", SkillKind.ACTIVE, "Lumière", "lame-consacree", "Jugement", "Un trait sacré frappe la cible visée à 12 blocs. Coûte aussi 10 mana ; puissance accrue avec la maîtrise.", 1, 1, 8, 18);
        add("paladin", SkillKind.ACTIVE, "Lumière", "chatiment", "Sentence", "Une sentence lumineuse frappe à 16 blocs. Coûte aussi 20 mana ; puissance accrue avec la maîtrise.", 5, 1, 18, 30, "lame-consacree");
        add("paladin", SkillKind.UTILITY, "Protection", "bouclier-de-foi", "Égide", "Protège l'allié visé, ou vous-même, pendant 8 s : absorbe 40 % des impacts dans une réserve limitée. Coûte aussi 16 mana.", 8, 1, 28, 32);
        add("paladin", SkillKind.UTILITY, "Protection", "imposition-des-mains", "Imposition des mains", "Soigne l'allié blessé visé ou vous-même. Coûte aussi 20 mana ; aucun coût si personne n'est blessé.", 12, 1, 32, 38, "bouclier-de-foi");
        passive("paladin", "Foi", "aura-protectrice", "Aura protectrice", "Résistance I pour vous et vos alliés visibles à 6 blocs.", 2);
        passive("paladin", "Foi", "ferveur-renforcee", "Ferveur renforcée", "Augmente la réserve de Ferveur de 20. La Ferveur se gagne par les actions utiles en combat.", 6);
        passive("paladin", "Foi", "resistance-corruption", "Résistance à la corruption", "Dissipe Faiblesse et Wither.", 10);
        passive("paladin", "Foi", "derniere-priere", "Dernière prière", "Régénération I sous 35 % de vie.", 15, "ferveur-renforcee");
        add("paladin", SkillKind.BUFF, "Protection", "benediction-gardien", "Consécration", "Consacre le sol pendant 10 s : soin des alliés, résistance et brûlure des ennemis. Coûte aussi 28 mana.", 10, 1, 44, 42, "aura-protectrice");
        dodge("paladin", "esquive-paladin", "Pas du gardien", 3);
        ultimate("paladin", "Protection", "sanctuaire", "Sanctuaire", "Un sanctuaire de 7 blocs dure 14 s, soigne et protège les alliés et frappe les ennemis. Coûte aussi 50 mana.", 20, "benediction-gardien");
        // The text states mastery 18 and a 10-minute cooldown, which match the 18 and 600 passed
        // here (600 s = 10 min). Keep text and numbers in step when changing either.
        add("paladin", SkillKind.ULTIMATE, "Lumière", "jugement-divin", "Jugement divin", "À l'épée, forme une colonne sacrée pendant 2 s, puis frappe les créatures hostiles visibles à 50 blocs. Les créatures ordinaires succombent ; les êtres puissants encaissent un choc limité. 150 mana, récupération 10 min. Maîtrise 18.", 18, 2, 600, 0, "chatiment");
        // Two trailing ids are passed, "jugement-divin" and "benediction-gardien". The text's 15
        // minutes matches 900 (900 s). Mastery 20 matches the ultimates of the other jobs.
        add("paladin", SkillKind.ULTIMATE, "Lumière", "cathedrale-sacree", "Cathédrale sacrée", "Une cathédrale de lumière apparaît derrière vous pendant 30 s. Après 2 s de formation, six rayons frappent les mobs visibles à 50 blocs toutes les 2 s. 180 mana, récupération 15 min. Aucun bloc posé.", 20, 2, 900, 0, "jugement-divin", "benediction-gardien");
    }

    private static void registerMage() {
        // Mage descriptions are not written inline but read from the linked spell. The text is
        // fixed when this method runs, so the spell registry is read at that moment.
        add("mage", SkillKind.ACTIVE, "Lumière", "projectile-arcanique", "Projectile lumineux", mageSpellDescription("projectile-arcanique"), 1, 1, 3, 12);
        add("mage", SkillKind.UTILITY, "Protection", "barriere-arcanique", "Barrière lumineuse", mageSpellDescription("barriere-arcanique"), 4, 1, 13, 30);
        add("mage", SkillKind.ACTIVE, "Contrôle", "lenteur-etherique", "Entrave aqueuse", mageSpellDescription("lenteur-etherique"), 7, 1, 6, 16);
        add("mage", SkillKind.ACTIVE, "Contrôle", "rupture-incantation", "Entraves spectrales", mageSpellDescription("rupture-incantation"), 12, 1, 18, 52, "projectile-arcanique");
        passive("mage", "Charge arcanique", "reserve-de-mana", "Canal arcanique", "Réduit de 10 % le coût en charge arcanique des compétences.", 2);
        passive("mage", "Charge arcanique", "regeneration-mana", "Régénération arcanique", "Ajoute 2 points de charge arcanique régénérés par seconde.", 6, "reserve-de-mana");
        passive("mage", "Maîtrise", "reduction-cout", "Économie arcanique", "Réduit de 20 % le coût en charge arcanique des compétences.", 10);
        passive("mage", "Maîtrise", "incantation-rapide", "Incantation rapide", "Réduit de 20 % le délai de récupération.", 15, "reduction-cout");
        // "surcharge" is the id named by all four mage ultimates below. Renaming it affects each
        // of them.
        add("mage", SkillKind.BUFF, "Charge arcanique", "surcharge", "Surcharge", "Libère un flux offensif bref.", 10, 1, 42, 45, "regeneration-mana");
        dodge("mage", "esquive-mage", "Pas du vent", 3);
        // The four ultimates share mastery 20, the 2 in the second numeric slot and the same
        // "surcharge" reference, and differ only in their last two numbers.
        add("mage", SkillKind.ULTIMATE, "Feu", "meteore", "Pluie ardente", mageSpellDescription("meteore"), 20, 2, 60, 180, "surcharge");
        add("mage", SkillKind.ULTIMATE, "Eau", "tempete-hivernale", "Tempête glaciale", mageSpellDescription("tempete-hivernale"), 20, 2, 50, 145, "surcharge");
        add("mage", SkillKind.ULTIMATE, "Air", "orage-arcanique", "Tempête foudroyante", mageSpellDescription("orage-arcanique"), 20, 2, 40, 145, "surcharge");
        add("mage", SkillKind.ULTIMATE, "Ténèbres", "rupture-espace", "Abîme", mageSpellDescription("rupture-espace"), 20, 2, 40, 165, "surcharge");
    }

    // Mage skill descriptions are taken from the spell linked to the skill.
    private static String mageSpellDescription(String skillId) {
        // The skill id is mapped to a spell id first, so skill ids and spell ids need not be
        // equal.
        MagicSpell spell = MagicSpells.get(mageSpellId(skillId));
        return MageSkillSpellBridge.description(spell);
    }

    private static void registerSamurai() {
        add("samurai", SkillKind.ACTIVE, "Iaï", "degaine-rapide", "Dégainé rapide", "Traverse et frappe en un mouvement.", 1, 1, 7, 18);
        add("samurai", SkillKind.ACTIVE, "Puissance", "frappe-chargee", "Frappe chargée", "Concentre une coupe lourde.", 5, 1, 14, 28, "degaine-rapide");
        add("samurai", SkillKind.UTILITY, "Parade", "parade-precise", "Parade précise", "Oppose une défense brève et mobile.", 8, 1, 18, 24);
        add("samurai", SkillKind.ACTIVE, "Iaï", "coupe-decisive", "Coupe décisive", "Porte une coupe exigeante et puissante.", 14, 1, 24, 38, "frappe-chargee");
        passive("samurai", "Concentration", "concentration-accrue", "Concentration accrue", "Accorde Célérité I et réduit les délais de 15 %.", 2);
        passive("samurai", "Endurance", "endurance-maitrisee", "Endurance maîtrisée", "Accorde Vitesse I.", 6);
        passive("samurai", "Iaï", "premier-coup-renforce", "Premier coup renforcé", "Inflige 30 % de dégâts supplémentaires aux cibles presque indemnes.", 10);
        passive("samurai", "Discipline", "resistance-peur", "Résistance à la peur", "Dissipe Obscurité, Cécité et Nausée.", 15);
        add("samurai", SkillKind.BUFF, "Concentration", "concentration-absolue", "Concentration absolue", "Accélère et renforce les gestes.", 10, 1, 40, 42, "concentration-accrue");
        dodge("samurai", "esquive-samurai", "Pas du duel", 2);
        ultimate("samurai", "Iaï", "instant-decisif", "Instant décisif", "Une traversée fulgurante conclut l'affrontement.", 20, "coupe-decisive");
    }

    private static void registerArcher() {
        // Display text mentions mastery 12 for extra arrow types. The numbers passed here do not
        // include 12, so that threshold lives elsewhere and the text must be kept consistent by
        // hand.
        add("archer", SkillKind.ACTIVE, "Précision", "tir-charge", "Tir perforant", "Prépare votre prochain tir natif : sa charge améliore dégâts, vitesse et pénétration selon l’arme tenue. Munitions nécessaires. Autorise les flèches barbelées, puis de rupture à la maîtrise 12.", 1, 1, 8, 16);
        add("archer", SkillKind.ACTIVE, "Repérage", "fleche-reperage", "Marque du Chasseur", "Prépare votre prochain trait : un impact confirmé marque la cible visible pendant 12 s. Les flèches suivantes gagnent 15 % de dégâts contre les mobs marqués. Autorise les flèches de repérage.", 4, 1, 15, 20);
        add("archer", SkillKind.UTILITY, "Contrôle", "piege-ralentissant", "Tir de suppression", "Le prochain projectile inflige moins de dégâts mais ralentit la cible après impact réel. Autorise les flèches entravantes.", 8, 1, 24, 28);
        add("archer", SkillKind.ACTIVE, "Mobilité", "repli-rapide", "Tir réflexe", "Prépare un tir réactif de courte portée. Plus efficace avec un arc léger ; consommation de munition native. Autorise les flèches de choc à la maîtrise 16.", 12, 1, 18, 24);
        passive("archer", "Précision", "tir-stable", "Tir stable", "Inflige 20 % de dégâts supplémentaires à l'arrêt.", 2);
        passive("archer", "Mobilité", "tir-en-mouvement", "Tir en mouvement", "Accorde Vitesse I.", 6);
        passive("archer", "Repérage", "detection-points-faibles", "Détection des points faibles", "Inflige 25 % de dégâts supplémentaires aux cibles sous 40 % de vie.", 10);
        passive("archer", "Position", "position-avantageuse", "Position avantageuse", "Inflige 20 % de dégâts supplémentaires depuis une hauteur.", 15);
        add("archer", SkillKind.BUFF, "Précision", "concentration", "Pluie de flèches", "Visez le terrain, activez puis tirez vers le ciel : de vraies flèches pleuvent sur la zone. Les flèches créées ne se ramassent pas. Autorise les flèches incendiaires ; la pluie conserve leur effet.", 10, 1, 38, 38, "tir-stable");
        dodge("archer", "esquive-archer", "Pas du Faucon", 2);
        // "tir-charge" is the first archer skill, added above with mastery 1.
        ultimate("archer", "Précision", "volee-celeste", "Dernier Trait", "Prépare un tir exceptionnel : forte vitesse, pénétration et impact plafonné. Chargez puis tirez avec la même arme.", 20, "tir-charge");
    }
}
