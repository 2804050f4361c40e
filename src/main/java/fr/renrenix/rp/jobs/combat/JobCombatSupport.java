/*
 * Shared helpers that job skills use to check a caster, pick hostile targets, deal damage, dash,
 * and send sound or particle packets to nearby viewers. Eligibility in active and passive reads
 * the profile's current job through RpDataManager and JobSkillManager. Targeting goes through
 * validHostile and the sight test delegated to ShamanSpiritCombat, so hostility and alliance
 * follow that class's rules. hit is the damage path: it scales by aptitude, picks a physical or
 * magic source, and reports success only when the target's totals actually drop. move probes the
 * path in quarter-block steps, grants the position to the security layer, and only then teleports.
 */
package fr.renrenix.rp.jobs.combat;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.damage.CustomMagicProtection;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobSkillPhysicalDamageContext;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritCombat;

import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2767;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class JobCombatSupport {
  private JobCombatSupport() { }

  /**
   * True only when the player is alive, passes the method_7325 check, is not downed, and the
   * profile's current job equals job. job must be non-null because equals is called on it.
   */
  public static boolean active(class_3222 p, String job) { return p != null && p.method_5805() && !p.method_7325() && !DeathManager.isDowned(p) && job.equals(JobSkillManager.currentJob(RpDataManager.get(p))); }
  public static RpProfile.JobSkillProgress progress(class_3222 p) { var profile = RpDataManager.get(p); return profile.getJobSkillProgress(JobSkillManager.currentJob(profile)); }
  /**
   * A passive counts only if it is learned, currently equipped, and defined for the current job
   * with a required mastery no higher than the player's mastery level. An unknown skill id gives
   * false through orElse.
   */
  public static boolean passive(class_3222 p, String id) { var progress = progress(p); return progress.hasSkill(id) && progress.getEquippedPassiveSkills().contains(id) && JobSkillManager.skill(JobSkillManager.currentJob(RpDataManager.get(p)), id).map(s -> progress.getMasteryLevel() >= s.requiredMastery()).orElse(false); }
  /**
   * Allies must be in the very same world instance (reference comparison), alive, and not downed
   * before ShamanSpiritCombat decides the alliance itself.
   */
  public static boolean allies(class_3222 owner, class_3222 target) { return owner != null && target != null && target.method_5805() && !target.method_7325() && !DeathManager.isDowned(target) && owner.method_37908() == target.method_37908() && ShamanSpiritCombat.allies(owner, target); }
  /**
   * Targets of the owner's own class are never hostile. A training dummy qualifies after canHarm
   * alone, while any other target must also be a class_1308 that ShamanSpiritCombat allows to be
   * marked.
   */
  public static boolean validHostile(class_3222 owner, class_1309 target) { return owner != null && target != null && !(target instanceof class_3222) && ShamanSpiritCombat.canHarm(owner, target) && (TrainingDummyManager.isDummy(target) || target instanceof class_1308 && ShamanSpiritCombat.canMark(owner, target)); }
  public static boolean visible(class_3222 owner, class_243 origin, class_1309 target) { return ShamanSpiritCombat.visible(owner, origin, target); }
  /**
   * Radius is clamped to 0..64 and max to 0..32. The box is twice the radius wide, and the
   * squared-distance filter trims it to a sphere. Sight is checked from one block above center,
   * and results are sorted nearest first. Example: radius 100 and max 50 give a 128-wide box, a 64
   * sphere and at most 32 results.
   */
  public static List<class_1309> targets(class_3222 owner, class_243 center, double radius, int max) { double bounded = Math.max(0D, Math.min(64D, radius)); return owner.method_51469().method_8390(class_1309.class, class_238.method_30048(center, bounded * 2D, bounded * 2D, bounded * 2D), e -> validHostile(owner, e) && e.method_5707(center) <= bounded * bounded && visible(owner, center.method_1031(0D, 1D, 0D), e)).stream().sorted(Comparator.comparingDouble(e -> e.method_5707(center))).limit(Math.max(0, Math.min(32, max))).toList(); }
  /**
   * Keeps candidates whose direction from the eye has a dot product above 0.92 with the normalised
   * look vector, which is about a 23 degree half-angle. Sight is re-tested from the eye because
   * targets tested it from one block above the eye. Returns the nearest match, or null when none
   * remain.
   */
  public static class_1309 target(class_3222 owner, double range) { class_243 look = owner.method_5828(1F).method_1029(); return targets(owner, owner.method_33571(), range, 32).stream().filter(e -> visible(owner, owner.method_33571(), e)).filter(e -> look.method_1026(e.method_33571().method_1020(owner.method_33571()).method_1029()) > .92D).min(Comparator.comparingDouble(e -> e.method_5858(owner))).orElse(null); }

  public static boolean hit(class_3222 owner, class_1309 target, float amount, boolean physical) {
    // Refuses non-hostile targets and non-finite, zero or negative amounts before any scaling.
    if (!validHostile(owner, target) || !Float.isFinite(amount) || amount <= 0F) return false;
    amount = (float) (amount * JobSkillManager.aptitudeDamageMultiplier(owner));
    class_1282 source = physical ? owner.method_48923().method_48802(owner) : owner.method_48923().method_48815(owner, owner);
    // Only magic damage is reduced by the target's equipped custom magic protection.
    if (!physical) amount = CustomMagicProtection.reduceEquipped(target, amount);
    // Health plus the method_6067 value is taken before damage, so the hit can be confirmed
    // afterwards.
    float before = target.method_6032() + target.method_6067();
    // The context stays open around method_5643 and is closed by try-with-resources even if the
    // call throws. A dummy counts as hit whenever the damage call accepts, whatever its totals do.
    try (var ignored = JobSkillPhysicalDamageContext.open(source)) { return target.method_5643(source, amount) && (TrainingDummyManager.isDummy(target) || target.method_6032() + target.method_6067() < before); }
  }

  public static boolean move(class_3222 p, class_243 direction, double distance, String skillId) {
    class_3218 world = p.method_51469();
    // The vertical part is dropped and the rest normalised. A purely vertical or zero direction
    // ends shorter than 0.5 and is refused.
    direction = new class_243(direction.field_1352, 0D, direction.field_1350).method_1029();
    if (direction.method_1027() < .5D || !Double.isFinite(distance)) return false;
    double safe = 0D;
    // Steps out 0.25 at a time up to min(5, distance), and the 0.001 slack keeps the last exact
    // step despite rounding. The scan stops at the first unloaded block, box outside the world
    // border, or collision. Example: distance 2.25 checks nine steps from 0.25 to 2.25.
    for (double step = .25D; step <= Math.min(5D, distance) + .001D; step += .25D) {
      class_243 offset = direction.method_1021(step); class_243 point = p.method_19538().method_1019(offset);
      if (!world.method_22340(class_2338.method_49638(point)) || !world.method_8621().method_11966(p.method_5829().method_997(offset)) || !world.method_8587(p, p.method_5829().method_997(offset))) break;
      safe = step;
    }
    // Without even one clear quarter-block step, the player is not moved.
    if (safe < .25D) return false;
    class_243 destination = p.method_19538().method_1019(direction.method_1021(safe));
    // The destination is granted under the DASH capability, keyed by the skill id, before the
    // teleport, so the grant exists when the position changes.
    RenrenixSecurity.grantPosition(p, SecurityCapability.DASH, "renrenix_rp:job_skill/" + skillId, world, destination, .75D, 1000L);
    p.method_5859(destination.field_1352, destination.field_1351, destination.field_1350); return true;
  }

  /**
   * Sends only to players within 30 blocks (squared 900), with volume clamped to 0..1.8 and a seed
   * taken from w.field_9229.
   */
  public static void sound(class_3218 w, class_243 p, class_3414 s, float v, float pitch) { for (class_3222 near : w.method_18766(x -> x.method_5707(p) <= 900D)) near.field_13987.method_14364(new class_2767(class_7923.field_41172.method_47983(s), class_3419.field_15248, p.field_1352, p.field_1351, p.field_1350, Math.max(0F, Math.min(1.8F, v)), pitch, w.field_9229.method_43055())); }
  /**
   * Particles go to each player within 48 blocks (squared 2304), with count clamped to 0..64, the
   * same spread on all three axes and speed 0.025.
   */
  public static <T extends class_2394> void particles(class_3218 world, T type, class_243 p, int count, double spread) { for (class_3222 near : world.method_18766(x -> x.method_5707(p) <= 2304D)) world.method_14166(near, type, true, p.field_1352, p.field_1351, p.field_1350, Math.min(64, Math.max(0, count)), spread, spread, spread, .025D); }
}
