/*
 * Shared helpers for craft-job mastery skills: they gate a player on their current job, clamp a
 * skill rank to 0–3, shorten timers by a capped fraction, roll a chance to save one item, and send
 * success or failure feedback.
 */
package fr.renrenix.rp.jobs.craft;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1268;
import net.minecraft.class_2398;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

public final class ArtisanMastery {
    private ArtisanMastery() {}
    /**
     * The rank is 0 for a null player or when the player's current job is not this job, and
     * otherwise is clamped to 0..3. The job argument must be non-null.
     */
    public static int rank(class_3222 player, String job, String nodeId) { return player != null && job.equals(JobSkillManager.currentJob(RpDataManager.get(player))) ? Math.max(0, Math.min(3, JobSkillManager.skillRank(player, nodeId))) : 0; }
    public static boolean available(class_3222 player, String job) { return player != null && player.method_5682() != null && player.method_5682().method_18854() && player.method_5805() && !player.method_7325() && !DeathManager.isDowned(player) && job.equals(JobSkillManager.currentJob(RpDataManager.get(player))); }
    /**
     * The reduction is clamped to 0..0.60, and a non-finite reduction counts as 0. The base is
     * raised to at least 1000 ms. For example, base 5000 with 0.30 gives ceil(3500) = 3500, and
     * the result is never below 1000.
     */
    public static long duration(long base,double reduction){double safe=Double.isFinite(reduction)?Math.max(0,Math.min(.60D,reduction)):0D;return Math.max(1000L,(long)Math.ceil(Math.max(1000L,base)*(1D-safe)));}
    /**
     * The reduction is 0.10 plus 0.10 per rank, capped at rank 3. For rank 2 with 10000 ms left,
     * the reduction is 0.30 and the new ready time is now + 7000. Timers that are already due, or
     * have 1000 ms or less left, are returned unchanged.
     */
    public static long accelerate(long ready,long now,int rank){if(ready<=now||rank<1)return ready;long remaining=ready-now;if(remaining<=1000L)return ready;return now+duration(remaining,.10D+.10D*Math.min(3,rank));}
    /**
     * The chance is 8% per rank, up to 24%. Rank 2 saves when roll is at least 0 and below 0.16.
     */
    public static boolean savesOne(int rank,float roll){return rank>0&&Float.isFinite(roll)&&roll>=0F&&roll<.08D*Math.min(3,rank);}
    public static int economicalCount(int count,boolean protectedSource){return count>1&&!protectedSource?count-1:count;}
    public static void feedback(class_3222 player,String message,class_3414 sound){player.method_23667(class_1268.field_5808,true);player.method_17356(sound,class_3419.field_15248,.45F,1F);player.method_51469().method_14199(class_2398.field_11211,player.method_23317(),player.method_23318()+1D,player.method_23321(),4,.25D,.20D,.25D,0D);player.method_7353(RpText.info(message),true);}
    /**
     * Returns false so that callers can write `return fail(...)`.
     */
    public static boolean fail(class_3222 player,String message){player.method_7353(RpText.error(message),true);return false;}
}
