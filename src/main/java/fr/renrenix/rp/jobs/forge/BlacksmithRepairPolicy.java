/*
 * Prices a repair from a rule with a base charge plus a charge per started 100 points of damage.
 * Refusals are returned as a reason with all amounts at zero.
 */
package fr.renrenix.rp.jobs.forge;

/** Tariff and refusal rules for the forgeron repair counter. */
public final class BlacksmithRepairPolicy {
    public static final int MAX_COST=999_999;
    public static final int MAX_RESOURCE_COST=4096;
    private BlacksmithRepairPolicy() {}

    public record Rule(String itemId,String coinType,int baseCoins,int coinsPerHundred,String resourceId,int baseResources,int resourcesPerHundred){
        /**
         * Null ids become "" after trimming. A resource id is required exactly when some resource
         * cost is set, and a rule that costs nothing at all is rejected.
         */
        public Rule{
            itemId=itemId==null?"":itemId.trim();coinType=coinType==null?"":coinType.trim();resourceId=resourceId==null?"":resourceId.trim();
            if(itemId.isBlank()||!(coinType.equals("or")||coinType.equals("argent"))
                    ||baseCoins<0||baseCoins>MAX_COST||coinsPerHundred<0||coinsPerHundred>MAX_COST
                    ||baseResources<0||baseResources>MAX_RESOURCE_COST||resourcesPerHundred<0||resourcesPerHundred>MAX_RESOURCE_COST
                    ||resourceId.isEmpty()!=(baseResources==0&&resourcesPerHundred==0)||(baseCoins==0&&coinsPerHundred==0&&baseResources==0&&resourcesPerHundred==0))
                throw new IllegalArgumentException("Tarif de réparation invalide ou gratuit.");
        }
    }

    public enum Refusal{NONE,UNCONFIGURED,INCOMPATIBLE,INTACT,COST_TOO_HIGH}
    public record Quote(Refusal refusal,int damage,int coins,int resources){public boolean allowed(){return refusal==Refusal.NONE;}}

    public static Quote quote(Rule rule,String itemId,int count,boolean damageable,int damage,int maximumDamage){
        if(rule==null)return refused(Refusal.UNCONFIGURED);
        // A stack of more than one item, or damage outside 0..maximumDamage, counts as
        // incompatible.
        if(!rule.itemId().equals(itemId)||count!=1||!damageable||maximumDamage<=0||damage>maximumDamage||damage<0)return refused(Refusal.INCOMPATIBLE);
        if(damage==0)return refused(Refusal.INTACT);
        // Damage is rounded up to whole hundreds: 250 damage gives 3 units, so a base of 10 plus 5
        // per hundred costs 25 coins. The math is done in long because the caps multiplied by
        // units can exceed int.
        long units=(damage+99L)/100L;
        long coins=rule.baseCoins()+units*rule.coinsPerHundred();
        long resources=rule.baseResources()+units*rule.resourcesPerHundred();
        if(coins>MAX_COST||resources>MAX_RESOURCE_COST)return refused(Refusal.COST_TOO_HIGH);
        return new Quote(Refusal.NONE,damage,(int)coins,(int)resources);
    }

    private static Quote refused(Refusal refusal){return new Quote(refusal,0,0,0);}
}
