/*
 * Pure rules for Ether spirit combat: whether a target counts as a boss, how much damage an Ether
 * ability may deal, whether a target is supported and in reach, and whether the spirit chooses to
 * use an ability. Every method takes plain values and holds no state. Any configured number that
 * is NaN or infinite falls back, through finiteClamp, to a fixed default; finite ones are clamped
 * into a fixed range.
 */
package fr.renrenix.rp.jobs.shaman;

public final class ShamanEtherCombatPolicy {
    public static final int MAX_TARGETS=3;
    public static final double OWNER_RANGE=24.0;
    public static final double GROUP_RADIUS=5.0;
    public static final double EFFECT_RANGE=30.0;
    private ShamanEtherCombatPolicy(){}
    /**
     * The threshold is clamped to 60..1000, and a NaN threshold means 100. A target whose max
     * health is not finite always counts as a boss. Example: a threshold of 50 becomes 60, so a
     * mob with 80 max health is a boss.
     */
    public static boolean boss(boolean vanilla,boolean declared,double maxHealth,double configuredThreshold){double t=finiteClamp(configuredThreshold,60.0,1_000.0,100.0);return vanilla||declared||!Double.isFinite(maxHealth)||maxHealth>=t;}
    public static float budget(ShamanSpiritAbility ability,int mastery,double aptitude,boolean player,boolean boss,float maxHealth,double bossFraction,double bossCap){
        if(ability==null||!ability.isEther()||!Float.isFinite(maxHealth)||maxHealth<=0) return 0;
        // Mastery outside 1..20 is clamped. Example: ETHER_SENTENCE at mastery 11 gives a base of
        // 160 + 10 × 3 = 190 before aptitude, which is clamped to 0..4 with a default of 1.
        int level=Math.max(1,Math.min(20,mastery));
        double base=switch(ability){case ETHER_REND->52.0+(level-1)*1.2;case ETHER_BINDINGS->88.0+(level-1)*1.4;case ETHER_SENTENCE->160.0+(level-1)*3.0;default->0.0;};
        base*=finiteClamp(aptitude,0.0,4.0,1.0);
        // Against players the budget is capped at 4, whatever the base.
        if(player) return (float)Math.min(4.0,base);
        // For bosses the budget is the smallest of three values: the base, a share of max health
        // (share clamped to 0.05..0.35, default 0.24), and a flat cap (clamped to 32..500, default
        // 240). Example: base 190 and max health 300 give 300 × 0.24 = 72, so 72 is returned.
        if(boss) return (float)Math.min(base,Math.min(maxHealth*finiteClamp(bossFraction,0.05,0.35,0.24),finiteClamp(bossCap,32.0,500.0,240.0)));
        return (float)Math.min(500.0,base);
    }
    public static boolean supportedTarget(boolean mobOrPlayer,boolean declaredBoss,boolean decoration){return !decoration&&(mobOrPlayer||declaredBoss);}
    public static boolean eligible(boolean supported,boolean ownerValid,boolean state,boolean bond,boolean cooldown,boolean target,boolean los,double distanceSquared){
        // All flags must agree, and the squared distance is compared with 24² = 576, so no square
        // root is needed. A NaN or negative distance fails.
        return supported&&ownerValid&&state&&bond&&!cooldown&&target&&los&&Double.isFinite(distanceSquared)&&distanceSquared>=0&&distanceSquared<=OWNER_RANGE*OWNER_RANGE;
    }
    public static boolean use(ShamanSpiritAbility ability,boolean voluntary,boolean boss,int enemies,boolean commanded){
        if(ability==null||!ability.isEther()||!voluntary) return false;
        // Rend is used whenever voluntary. Bindings needs a boss or at least 2 enemies. Sentence
        // needs a command, a boss or at least 3 enemies.
        return switch(ability){case ETHER_REND->true;case ETHER_BINDINGS->boss||enemies>=2;case ETHER_SENTENCE->commanded||boss||enemies>=3;default->false;};
    }
    private static double finiteClamp(double value,double min,double max,double fallback){return Double.isFinite(value)?Math.max(min,Math.min(max,value)):fallback;}
}
