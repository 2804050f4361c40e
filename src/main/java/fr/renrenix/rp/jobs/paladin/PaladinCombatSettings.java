package fr.renrenix.rp.jobs.paladin;

/**
 * Holds the tunable paladin combat values with their defaults, and normalize clamps each one into
 * a fixed range.
 */
public final class PaladinCombatSettings {
    public int manaRestored=40, potionCooldownSeconds=20, potionUseTicks=32;
    public int fervorPerBlock=8, fervorPerHit=6, fervorPerHeal=5, fervorGainCooldownTicks=40;
    public float judgementDamage=10, sentenceDamage=22;
    public int aegisSeconds=8, consecrationSeconds=10, sanctuarySeconds=14;
    public double aegisReduction=0.40; public float aegisBudget=24;
    /**
     * Integers are clamped. finite replaces a non-finite float with its default rather than a
     * bound, so a judgementDamage of 50 becomes 40 while NaN becomes 10. A non-finite
     * aegisReduction becomes 0.40.
     */
    public void normalize(){manaRestored=Math.max(1,Math.min(100,manaRestored));potionCooldownSeconds=Math.max(5,Math.min(300,potionCooldownSeconds));potionUseTicks=Math.max(16,Math.min(100,potionUseTicks));fervorPerBlock=Math.max(0,Math.min(15,fervorPerBlock));fervorPerHit=Math.max(0,Math.min(15,fervorPerHit));fervorPerHeal=Math.max(0,Math.min(15,fervorPerHeal));fervorGainCooldownTicks=Math.max(20,Math.min(200,fervorGainCooldownTicks));judgementDamage=finite(judgementDamage,10,2,40);sentenceDamage=finite(sentenceDamage,22,5,70);aegisSeconds=Math.max(3,Math.min(20,aegisSeconds));consecrationSeconds=Math.max(4,Math.min(30,consecrationSeconds));sanctuarySeconds=Math.max(6,Math.min(30,sanctuarySeconds));aegisReduction=Double.isFinite(aegisReduction)?Math.max(0.10,Math.min(0.60,aegisReduction)):0.40;aegisBudget=finite(aegisBudget,24,5,60);}private static float finite(float n,float fallback,float lo,float hi){return Float.isFinite(n)?Math.max(lo,Math.min(hi,n)):fallback;}
}
