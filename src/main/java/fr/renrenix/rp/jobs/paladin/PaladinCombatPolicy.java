package fr.renrenix.rp.jobs.paladin;

/**
 * Holds pure formulas for paladin scaling, ward absorption, sacred fervor per spell and mana cost
 * per skill. An unknown id returns 0 from both lookups.
 */
public final class PaladinCombatPolicy {
    private PaladinCombatPolicy(){}
    /**
     * Mastery is clamped to 1..20. For example, mastery 11 gives a factor of 1.4, so a base of 10
     * becomes 14, and mastery 25 caps at 1.76.
     */
    public static float scaled(float base,int mastery){return base*(1f+(Math.max(1,Math.min(20,mastery))-1)*0.04f);}
    /**
     * Non-finite input absorbs nothing. The fraction caps at 0.60 and the result at the remaining
     * budget. For example, 10 incoming at 0.9 gives 6, or 2 if only 2 remain.
     */
    public static float absorbed(float incoming,double fraction,float remaining){if(!Float.isFinite(incoming)||!Double.isFinite(fraction)||!Float.isFinite(remaining))return 0;return Math.max(0,Math.min(Math.max(0,remaining),Math.max(0,incoming)*(float)Math.min(0.60,Math.max(0,fraction))));}
    public static int sacredFervor(String spell){return switch(spell){case "lance_solaire"->4;case "mur_lumiere"->6;case "cercle_de_vie"->8;case "egide_pretresse"->10;case "aube_seraphique"->18;default->0;};}
    public static int manaCost(String skill){return switch(skill){case"lame-consacree"->10;case"chatiment"->20;case"bouclier-de-foi"->16;case"imposition-des-mains"->20;case"benediction-gardien"->28;case"sanctuaire"->50;default->0;};}
}
