package fr.renrenix.rp.magic;

/** Profession-level gate for arcane and ongoing magic. */
public final class MagicProfessionPolicy {private MagicProfessionPolicy(){}public static boolean allowsArcaneMagic(String combatJob,boolean otherwiseAuthorized){return !PaladinMagicPolicy.authorized(combatJob)&&otherwiseAuthorized;}public static boolean allowsOngoingSpell(String combatJob,String spellId,MagicElement element){if(!PaladinMagicPolicy.authorized(combatJob))return !MagicSpells.sacred(spellId);return spellId!=null&&element!=null&&element.canonical()==MagicElement.LUMIERE&&PaladinMagicPolicy.allows(spellId);}}
