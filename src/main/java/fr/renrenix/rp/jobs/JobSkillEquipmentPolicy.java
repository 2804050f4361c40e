/*
 * Decides what equipment a job skill needs and whether a player or a snapshot meets it.
 * requirement maps a normalized job and skill id to a Requirement through two fixed sets.
 * isSatisfied then checks either an EquipmentSnapshot or the live player, and deniedMessage
 * supplies the refusal text. Normalization strips accents and unifies case, spaces and
 * underscores, so "Chevalier" and "Brise_garde" still match.
 */
package fr.renrenix.rp.jobs;

import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.magic.PaladinSacredMagic;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

/** Skill-use equipment requirements. */
public final class JobSkillEquipmentPolicy {
    public static final String SWORD_AND_SHIELD_MESSAGE =
            "Cette compétence exige une épée autorisée en main principale et un bouclier en main secondaire.";

    /**
     * Ids are stored in normalized form, and they require a sword and a shield only when the job
     * is chevalier.
     */
    private static final java.util.Set<String> CHEVALIER_MARTIAL_SKILLS = java.util.Set.of(
            "coup-de-garde", "charge-du-chevalier", "frappe-disciplinee",
            "brise-garde", "cri-de-ralliement", "banniere-renrenix");
    /**
     * Paladin skills need only an allowed sword, with no shield.
     */
    private static final java.util.Set<String> PALADIN_MARTIAL_SKILLS = java.util.Set.of(
            "lame-consacree", "chatiment", "bouclier-de-foi",
            "imposition-des-mains", "benediction-gardien", "sanctuaire",
            "jugement-divin", "cathedrale-sacree");

    private JobSkillEquipmentPolicy() {
    }

    public enum Requirement { NONE, SWORD, SWORD_AND_SHIELD }

    /** Immutable snapshot of the equipment relevant to a skill requirement. */
    public record EquipmentSnapshot(
            RoleEquipmentRules.WeaponCategory mainHandCategory,
            boolean mainHandUseAllowed,
            boolean offHandShield) {
    }

    /**
     * Example: ("Paladin", "Jugement Divin") normalizes to "paladin" and "jugement-divin" and
     * gives SWORD, while a chevalier skill id under the paladin job gives NONE.
     */
    public static Requirement requirement(String job, String skillId) {
        String normalizedJob = normalize(job);
        String normalizedSkill = normalize(skillId);
        if ("chevalier".equals(normalizedJob) && CHEVALIER_MARTIAL_SKILLS.contains(normalizedSkill)) {
            return Requirement.SWORD_AND_SHIELD;
        }
        if ("paladin".equals(normalizedJob) && PALADIN_MARTIAL_SKILLS.contains(normalizedSkill)) {
            return Requirement.SWORD;
        }
        return Requirement.NONE;
    }

    /** Equipment predicate for a skill requirement. */
    public static boolean isSatisfied(Requirement requirement, EquipmentSnapshot equipment) {
        // A null requirement is treated like NONE and always passes.
        if (requirement == null || requirement == Requirement.NONE) {
            return true;
        }
        if (equipment == null) {
            return false;
        }
        // The main hand must hold a sword that may be used, and the off-hand shield is only
        // demanded for SWORD_AND_SHIELD.
        return equipment.mainHandCategory() == RoleEquipmentRules.WeaponCategory.SWORD
                && equipment.mainHandUseAllowed()
                && (requirement == Requirement.SWORD || equipment.offHandShield());
    }

    public static boolean isSatisfied(class_3222 player, String job, String skillId) {
        Requirement requirement = requirement(job, skillId);
        if (requirement == Requirement.NONE) {
            return true;
        }
        if (player == null) {
            return false;
        }
        // For SWORD, the item comes from PaladinSacredMagic.heldSword and is only checked for
        // being non-empty and not forbidden for attacking; no SWORD classification is tested on
        // this path.
        if (requirement == Requirement.SWORD) {
            class_1799 sword = PaladinSacredMagic.heldSword(player);
            return !sword.method_7960()
                    && !RoleEquipmentRules.isForbidden(
                            player, sword, RoleEquipmentRules.UseContext.ATTACK_ENTITY);
        }

        // The item in mainHand is classified and checked against the attack rule, the other held
        // item is tested as a shield, and the snapshot overload makes the decision.
        class_1799 mainHand = player.method_6047();
        EquipmentSnapshot equipment = new EquipmentSnapshot(
                RoleEquipmentRules.classify(mainHand),
                !RoleEquipmentRules.isForbidden(
                        player, mainHand, RoleEquipmentRules.UseContext.ATTACK_ENTITY),
                RoleEquipmentRules.isShield(player.method_6079()));
        return isSatisfied(requirement, equipment);
    }

    /**
     * Both NONE and null yield an empty message.
     */
    public static String deniedMessage(Requirement requirement) {
        return requirement == Requirement.SWORD
                ? "Cette technique exige une épée autorisée tenue en main."
                : requirement == Requirement.SWORD_AND_SHIELD
                ? SWORD_AND_SHIELD_MESSAGE
                : "";
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex drops,
     * e.g. "Châtiment" → "chatiment". Null becomes "", which matches no set.
     */
    private static String normalize(String value) {
        String plain = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return plain.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
    }
}
