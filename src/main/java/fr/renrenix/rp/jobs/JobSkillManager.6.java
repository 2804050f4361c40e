package fr.renrenix.rp.jobs;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.damage.CustomMagicProtection;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import java.util.List;
import java.util.Optional;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * Static skill helpers. Most return true only when the skill had an effect, while several
 * ultimates return true unconditionally.
 */
public final class JobSkillManager {
    private static boolean dash(class_3218 world, class_3222 player, double distance, class_2400 particle, class_3414 sound, String source) {
        class_243 direction = horizontalFacing(player);
        // No particles or sound are played when the move fails.
        if (!movePlayerSafely(world, player, direction.method_1021(distance), SecurityCapability.DASH, source)) return false;
        particles(world, particle, player.method_19538(), 24, 0.45);
        sound(world, player.method_19538(), sound, 0.55F, 1.35F);
        return true;
    }

    private static boolean backwardDash(class_3218 world, class_3222 player, double distance, boolean speed) {
        return backwardDash(world, player, distance, speed, SecurityCapability.DASH, "renrenix_rp:job_skill_dash");
    }

    private static boolean backwardDash(class_3218 world, class_3222 player, double distance, boolean speed, SecurityCapability capability, String source) {
        class_243 direction = horizontalFacing(player);
        if (!movePlayerSafely(world, player, direction.method_1021(-distance), capability, source)) return false;
        if (speed) {
            // The speed grant lasts 4500 ms, half a second longer than the 80-tick (4 s) effect
            // applied next.
            RenrenixSecurity.grantScalar(player, SecurityCapability.MOVEMENT_SPEED, source, 2.0, 4500L);
            player.method_6092(new class_1293(class_1294.field_5904, 80, 1));
        }
        particles(world, class_2398.field_11204, player.method_19538(), 28, 0.55);
        sound(world, player.method_19538(), class_3417.field_14613, 0.7F, 1.3F);
        return true;
    }

    private static boolean dodgeBackward(class_3218 world, class_3222 player, double distance) {
        class_243 direction = horizontalFacing(player);
        if (!movePlayerSafely(world, player, direction.method_1021(-distance), SecurityCapability.DODGE,
                "renrenix_rp:job_skill_dodge")) return false;
        particles(world, class_2398.field_11204, player.method_19538(), 28, 0.55);
        sound(world, player.method_19538(), class_3417.field_14879, 0.55F, 1.35F);
        return true;
    }

    private static boolean dodgeSideways(class_3218 world, class_3222 player, double distance) {
        class_243 forward = horizontalFacing(player);
        // Perpendiculaire horizontale à la direction du regard.
        class_243 right = new class_243(
                -forward.field_1350,
                0.0,
                forward.field_1352
        );
        class_243 velocity = player.method_18798();
        // Dot product of the current velocity with the right vector. A negative value means the
        // player is already drifting to the left.
        double lateralMovement = velocity.field_1352 * right.field_1352 + velocity.field_1350 * right.field_1350;
        // Only drift beyond -0.025 flips the dodge to the left. A player standing still, or
        // drifting right, dodges right.
        double side = lateralMovement < -0.025 ? -1.0 : 1.0;
        class_243 direction = right.method_1021(side);
        if (!movePlayerSafely(world, player, direction.method_1021(distance), SecurityCapability.DODGE,
                "renrenix_rp:job_skill_dodge")) return false;
        particles(world, class_2398.field_11204, player.method_19538(), 28, 0.55);
        sound(world, player.method_19538(), class_3417.field_14879, 0.55F, 1.35F);
        return true;
    }

    private static boolean movePlayerSafely(class_3218 world, class_3222 player, class_243 offset) {
        return movePlayerSafely(world, player, offset, SecurityCapability.SPECIAL_MOVEMENT, "renrenix_rp:job_skill_movement");
    }

    /**
     * Only the horizontal part of the offset is used, so a skill can never lift or drop the
     * player. The path is probed in 0.25-block steps, and it stops at the first step whose shifted
     * bounding box is not free, so the move cannot pass through a wall.
     */
    private static boolean movePlayerSafely(class_3218 world, class_3222 player, class_243 offset, SecurityCapability capability, String source) {
        class_243 horizontal = new class_243(offset.field_1352, 0.0, offset.field_1350);
        double distance = horizontal.method_1033();
        // Offsets shorter than 0.1, including a purely vertical one, fail early and change
        // nothing.
        if (distance < 0.1) return false;
        class_243 direction = horizontal.method_1029();
        double safeDistance = 0.0;
        // Only whole quarter steps are probed. For an offset of length 1.1 the steps are 0.25,
        // 0.5, 0.75 and 1.0; 1.25 exceeds 1.101, so the move is at most 1.0. The 0.001 margin
        // keeps the last step when the sum lands just past the distance.
        for (double step = 0.25; step <= distance + 0.001; step += 0.25) {
            double checkedDistance = Math.min(step, distance);
            class_243 checkedOffset = direction.method_1021(checkedDistance);
            if (!world.method_8587(player, player.method_5829().method_997(checkedOffset))) break;
            safeDistance = checkedDistance;
        }
        // If the very first 0.25 step is blocked, safeDistance stays 0. The call then fails
        // without any grant or teleport.
        if (safeDistance < 0.1) return false;

        class_243 safeOffset = direction.method_1021(safeDistance);
        class_243 destination = player.method_19538().method_1019(safeOffset);
        // The position grant, with a 0.75 tolerance for 1000 ms, is recorded before the teleport,
        // so it already covers the destination when the player moves.
        RenrenixSecurity.grantPosition(player, capability, source, world, destination, 0.75, 1000L);
        player.method_5859(destination.field_1352, destination.field_1351, destination.field_1350);
        return true;
    }

    private static String skillSource(String skillId) {
        String normalized = normalize(skillId);
        // A blank normalized id falls back to the generic source with no suffix.
        return normalized.isBlank() ? "renrenix_rp:job_skill" : "renrenix_rp:job_skill/" + normalized;
    }

    private static class_243 horizontalFacing(class_3222 player) {
        class_243 view = player.method_5828(1.0F);
        class_243 horizontal = new class_243(view.field_1352, 0.0, view.field_1350);
        // Looking almost straight up or down leaves a near-zero horizontal vector that cannot be
        // normalized. In that case the yaw is used instead.
        if (horizontal.method_1027() > 1.0E-6) return horizontal.method_1029();

        double yaw = Math.toRadians(player.method_36454());
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        return new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    private static boolean selfBuff(class_3218 world, class_3222 player, class_1291 effect, int duration, int amplifier, class_2400 particle) {
        player.method_6092(new class_1293(effect, effectiveDuration(player, duration), amplifier));
        particles(world, particle, player.method_19538(), 36, 0.9);
        sound(world, player.method_19538(), class_3417.field_14891, 0.65F, 1.2F);
        return true;
    }

    private static boolean multiSelfBuff(class_3218 world, class_3222 player, int duration, class_1291 first, class_1291 second) {
        int effectiveDuration = effectiveDuration(player, duration);
        player.method_6092(new class_1293(first, effectiveDuration, 1));
        player.method_6092(new class_1293(second, effectiveDuration, 0));
        particles(world, class_2398.field_11215, player.method_19538(), 55, 1.0);
        sound(world, player.method_19538(), class_3417.field_15119, 0.75F, 1.1F);
        return true;
    }

    private static boolean buffArea(class_3218 world, class_3222 player, double radius, class_1291 effect, int duration, int amplifier, class_2400 particle) {
        double adjustedRadius = effectiveSupportRadius(player, radius);
        int adjustedDuration = effectiveDuration(player, duration);
        // Distances are compared squared to avoid a square root. Allies must also be in the
        // caster's line of sight. This always returns true, even when nobody was buffed.
        for (class_3222 ally : world.method_18766(ally -> JobCombatSupport.allies(player, ally)
                && player.method_6057(ally)
                && ally.method_5858(player) <= adjustedRadius * adjustedRadius)) {
            ally.method_6092(new class_1293(effect, adjustedDuration, amplifier));
        }
        particles(world, particle, player.method_19538(), 72, adjustedRadius * 0.45);
        sound(world, player.method_19538(), class_3417.field_14703, 0.8F, 1.05F);
        return true;
    }

    private static boolean debuffArea(class_3218 world, class_3222 player, double radius, class_1291 effect, int duration, int amplifier, class_2400 particle) {
        double adjustedRadius = effectiveSupportRadius(player, radius);
        int adjustedDuration = effectiveDuration(player, duration);
        int affected = 0;
        for (class_1309 entity : hostiles(world, player, adjustedRadius)) {
            entity.method_6092(new class_1293(effect, adjustedDuration, amplifier));
            affected++;
        }
        particles(world, particle, player.method_19538(), 64, adjustedRadius * 0.45);
        sound(world, player.method_19538(), class_3417.field_14908, 0.8F, 0.85F);
        // Particles and sound play even when no hostile was found, but the skill reports failure.
        return affected > 0;
    }

    private static boolean damageArea(class_3218 world, class_3222 player, double radius, float damage, double knockback, class_1291 effect, int duration, int amplifier) {
        return damageArea(world, player, radius, damage, knockback, effect, duration, amplifier, false);
    }

    private static boolean physicalDamageArea(class_3218 world, class_3222 player, double radius, float damage, double knockback, class_1291 effect, int duration, int amplifier) {
        return damageArea(world, player, radius, damage, knockback, effect, duration, amplifier, true);
    }

    private static boolean damageArea(class_3218 world, class_3222 player, double radius, float damage, double knockback, class_1291 effect, int duration, int amplifier, boolean physical) {
        int hit = 0;
        for (class_1309 entity : hostiles(world, player, radius)) {
            // A target whose damage call reports no hit gets no effect and no knockback, and it is
            // not counted.
            if (!applySkillDamage(world, player, entity, damage, physical)) continue;
            if (effect != null) entity.method_6092(new class_1293(effect, effectiveDuration(player, duration), amplifier));
            if (knockback > 0.0) {
                // The push points away from the caster with a fixed upward 0.25. If the target
                // sits exactly on the caster, the normalized vector is zero and there is no
                // horizontal push.
                class_243 direction = entity.method_19538().method_1020(player.method_19538()).method_1029().method_1021(knockback);
                entity.method_5762(direction.field_1352, 0.25, direction.field_1350);
                // Flagging the velocity as changed makes the new velocity reach the client.
                entity.field_6037 = true;
            }
            hit++;
        }
        return hit > 0;
    }

    private static List<class_1309> hostiles(class_3218 world, class_3222 player, double radius) {
        // The box is expanded by radius and then trimmed to a sphere by comparing squared
        // distances, so targets in the box corners are left out. Targets also need line of sight
        // from the caster.
        class_238 box = player.method_5829().method_1014(radius);
        return world.method_8390(class_1309.class, box, entity -> JobCombatSupport.validHostile(player, entity)
                && entity.method_5858(player) <= radius * radius
                && player.method_6057(entity));
    }

    private static boolean healArea(class_3218 world, class_3222 player, double radius, float amount, boolean self) {
        double adjustedRadius = effectiveSupportRadius(player, radius);
        float adjustedAmount = effectiveHealing(player, amount);
        int affected = 0;
        for (class_3222 ally : world.method_18766(ally -> JobCombatSupport.allies(player, ally)
                && player.method_6057(ally)
                && ally.method_5858(player) <= adjustedRadius * adjustedRadius)) {
            // With self false, the caster is skipped even when counted as an ally. Return false
            // when nobody was healed.
            if (!self && ally == player) continue;
            ally.method_6025(adjustedAmount);
            ally.method_6092(new class_1293(class_1294.field_5924, effectiveDuration(player, 80), 0));
            affected++;
        }
        particles(world, class_2398.field_11201, player.method_19538(), 44, adjustedRadius * 0.35);
        sound(world, player.method_19538(), class_3417.field_26980, 0.8F, 1.35F);
        return affected > 0;
    }

    private static boolean trapTarget(class_3218 world, class_3222 player, double range, class_1291 effect, int duration, int amplifier) {
        java.util.Optional<class_1309> target = findTarget(world, player, range);
        if (target.isEmpty()) return false;
        target.get().method_6092(new class_1293(effect, effectiveDuration(player, duration), amplifier));
        particles(world, class_2398.field_11204, target.get().method_19538(), 42, 0.8);
        sound(world, target.get().method_19538(), class_3417.field_15037, 1.0F, 0.65F);
        return true;
    }

    private static boolean fireArea(class_3218 world, class_3222 player, double radius, float damage, int seconds) {
        int hit = 0;
        for (class_1309 entity : hostiles(world, player, radius)) {
            if (!applySkillDamage(world, player, entity, damage, false)) continue;
            // The fire duration is given in seconds, and only targets that actually took damage
            // catch fire.
            entity.method_5639(seconds);
            hit++;
        }
        particles(world, class_2398.field_11240, player.method_19538(), 90, radius * 0.55);
        sound(world, player.method_19538(), class_3417.field_15013, 1.1F, 0.8F);
        return hit > 0;
    }

    private static boolean holySmite(class_3218 world, class_3222 player) {
        java.util.Optional<class_1309> target = findTarget(world, player, 12.0);
        if (target.isEmpty()) return false;
        class_1309 entity = target.get();
        world.method_14199(class_2398.field_11207, entity.method_23317(), entity.method_23318() + 1.0, entity.method_23321(), 70, 0.5, 1.2, 0.5, 0.08);
        // This calls the damage method directly, so equipped magic protection is not applied. The
        // 160-tick effect is not scaled by effectiveDuration.
        entity.method_5643(world.method_48963().method_48831(), effectiveSkillDamage(player, entity, 12.0F));
        entity.method_6092(new class_1293(class_1294.field_5912, 160, 0));
        sound(world, entity.method_19538(), class_3417.field_14896, 0.85F, 1.35F);
        return true;
    }

    private static boolean bannerUltimate(class_3218 world, class_3222 player) {
        // Always succeeds, even if no ally or hostile was in range.
        buffArea(world, player, 12.0, class_1294.field_5910, 360, 1, class_2398.field_11211);
        buffArea(world, player, 12.0, class_1294.field_5907, 360, 1, class_2398.field_11205);
        physicalDamageArea(world, player, 9.0, 10.0F, 1.2, class_1294.field_5911, 160, 1);
        sound(world, player.method_19538(), class_3417.field_14703, 0.8F, 0.9F);
        return true;
    }

    private static boolean fortressUltimate(class_3218 world, class_3222 player) {
        // These durations are fixed and are not passed through effectiveDuration.
        player.method_6092(new class_1293(class_1294.field_5907, 420, 3));
        player.method_6092(new class_1293(class_1294.field_5898, 420, 3));
        player.method_6092(new class_1293(class_1294.field_5909, 420, 1));
        buffArea(world, player, 7.0, class_1294.field_5907, 320, 1, class_2398.field_11204);
        sound(world, player.method_19538(), class_3417.field_14833, 1.4F, 0.6F);
        return true;
    }

    private static boolean sanctuaryUltimate(class_3218 world, class_3222 player) {
        healArea(world, player, 11.0, 12.0F, true);
        buffArea(world, player, 11.0, class_1294.field_5907, 360, 1, class_2398.field_11207);
        // 121.0 is 11 squared, the same radius given to healArea above, taken unscaled.
        for (class_3222 ally : world.method_18766(ally -> ally.method_5858(player) <= 121.0)) {
            ally.method_6016(class_1294.field_5899);
            ally.method_6016(class_1294.field_5920);
            ally.method_6016(class_1294.field_5911);
        }
        sound(world, player.method_19538(), class_3417.field_26980, 0.85F, 1.25F);
        return true;
    }

    private static boolean decisiveUltimate(class_3218 world, class_3222 player) {
        class_243 start = player.method_19538();
        dash(world, player, 7.0, class_2398.field_11227, class_3417.field_14706);
        // The centre is taken from the start position, 4 blocks along the look vector including
        // pitch, so it does not depend on where the dash stopped.
        damageAt(world, player, start.method_1019(player.method_5828(1.0F).method_1021(4.0)), 6.0, 19.0F, 0.4, false);
        return true;
    }

    private static boolean volleyUltimate(class_3218 world, class_3222 player) {
        java.util.Optional<class_1309> target = findTarget(world, player, 28.0);
        // Without a target within 28 blocks, the volley lands 12 blocks along the look direction.
        // It always reports success.
        class_243 center = target.map(class_1297::method_19538).orElse(player.method_19538().method_1019(player.method_5828(1.0F).method_1021(12.0)));
        world.method_14199(class_2398.field_11205, center.field_1352, center.field_1351 + 5.0, center.field_1350, 220, 4.0, 3.0, 4.0, 0.08);
        physicalDamageAt(world, player, center, 8.0, 14.0F, 0.2, false);
        sound(world, center, class_3417.field_14600, 1.4F, 0.65F);
        return true;
    }

    private static boolean cleanseAndHeal(class_3218 world, class_3222 player) {
        player.method_6016(class_1294.field_5899);
        player.method_6016(class_1294.field_5920);
        player.method_6016(class_1294.field_5911);
        player.method_6016(class_1294.field_5916);
        player.method_6025(effectiveHealing(player, 5.0F));
        particles(world, class_2398.field_11211, player.method_19538(), 38, 0.8);
        sound(world, player.method_19538(), class_3417.field_14565, 0.8F, 1.25F);
        return true;
    }

    private static boolean solidarityUltimate(class_3218 world, class_3222 player) {
        healArea(world, player, 8.0, 6.0F, true);
        buffArea(world, player, 8.0, class_1294.field_5907, 220, 0, class_2398.field_11211);
        sound(world, player.method_19538(), class_3417.field_26980, 0.65F, 1.35F);
        return true;
    }

    private static boolean smokeEscape(class_3218 world, class_3222 player) {
        player.method_6092(new class_1293(class_1294.field_5905, 100, 0));
        // The dash result is ignored. Invisibility and smoke are applied even when the player
        // could not move.
        backwardDash(world, player, 4.5, true);
        particles(world, class_2398.field_11237, player.method_19538(), 100, 2.0);
        return true;
    }

    private static boolean banditUltimate(class_3218 world, class_3222 player) {
        player.method_6092(new class_1293(class_1294.field_5905, 140, 0));
        player.method_6092(new class_1293(class_1294.field_5904, 180, 2));
        damageArea(world, player, 6.0, 12.0F, 0.8, class_1294.field_5919, 120, 0);
        particles(world, class_2398.field_11237, player.method_19538(), 130, 4.0);
        sound(world, player.method_19538(), class_3417.field_14545, 1.1F, 0.8F);
        return true;
    }

    private static boolean killerUltimate(class_3218 world, class_3222 player) {
        java.util.Optional<class_1309> target = findTarget(world, player, 8.0);
        if (target.isEmpty()) return false;
        class_1309 entity = target.get();
        // The higher base applies below 35% of max health. With 20 max health, that means under 7
        // health.
        float damage = entity.method_6032() < entity.method_6063() * 0.35F ? 24.0F : 14.0F;
        entity.method_5643(world.method_48963().method_48831(), effectiveSkillDamage(player, entity, damage));
        particles(world, class_2398.field_11205, entity.method_19538(), 110, 1.2);
        sound(world, entity.method_19538(), class_3417.field_15236, 1.0F, 1.15F);
        return true;
    }

    private static boolean revealArea(class_3218 world, class_3222 player, double radius) {
        // The passive widens the radius by a flat 8 blocks and lengthens the effect from 260 to
        // 400 ticks. The support radius scaling is not applied here.
        boolean remembersTracks = hasPassive(progressFor(player), "memoire-traces");
        double adjustedRadius = remembersTracks ? radius + 8.0 : radius;
        int duration = remembersTracks ? 400 : 260;
        int found = 0;
        for (class_1309 entity : hostiles(world, player, adjustedRadius)) {
            entity.method_6092(new class_1293(class_1294.field_5912, duration, 0));
            found++;
        }
        particles(world, class_2398.field_11211, player.method_19538(), 48, 1.2);
        sound(world, player.method_19538(), class_3417.field_26972, 0.8F, 1.1F);
        return found > 0;
    }

    private static boolean hunterUltimate(class_3218 world, class_3222 player) {
        revealArea(world, player, 28.0);
        player.method_6092(new class_1293(class_1294.field_5904, 320, 2));
        player.method_6092(new class_1293(class_1294.field_5910, 320, 1));
        particles(world, class_2398.field_11215, player.method_19538(), 160, 5.0);
        sound(world, player.method_19538(), class_3417.field_14891, 0.75F, 1.2F);
        return true;
    }

    private static void damageAt(class_3218 world, class_3222 player, class_243 center, double radius, float damage, double knockback, boolean fire) {
        damageAt(world, player, center, radius, damage, knockback, fire, false);
    }

    private static void physicalDamageAt(class_3218 world, class_3222 player, class_243 center, double radius, float damage, double knockback, boolean fire) {
        damageAt(world, player, center, radius, damage, knockback, fire, true);
    }

    private static void damageAt(class_3218 world, class_3222 player, class_243 center, double radius, float damage, double knockback, boolean fire, boolean physical) {
        // The cube has an edge of 2 × radius around the point and has no sphere or line-of-sight
        // filter. A radius of 6 therefore reaches about 8.5 blocks along the cube diagonal.
        class_238 box = new class_238(center, center).method_1014(radius);
        for (class_1309 entity : world.method_8390(class_1309.class, box, entity -> JobCombatSupport.validHostile(player, entity))) {
            if (!applySkillDamage(world, player, entity, damage, physical)) continue;
            if (fire) entity.method_5639(6);
            if (knockback > 0.0) {
                class_243 direction = entity.method_19538().method_1020(center).method_1029().method_1021(knockback);
                // The vertical push here is 0.35, higher than the 0.25 used in damageArea.
                entity.method_5762(direction.field_1352, 0.35, direction.field_1350);
                entity.field_6037 = true;
            }
        }
    }

    /**
     * Non-physical damage is reduced by equipped magic protection and uses an indirect magic
     * source. Physical damage uses a player attack source with no such reduction. The return value
     * tells callers whether the hit landed.
     */
    private static boolean applySkillDamage(class_3218 world, class_3222 player, class_1309 target, float damage, boolean physical) {
        float effectiveDamage = effectiveSkillDamage(player, target, damage);
        if (!physical) return target.method_5643(world.method_48963().method_48815(player, player), CustomMagicProtection.reduceEquipped(target, effectiveDamage));

        class_1282 source = world.method_48963().method_48802(player);
        // The scope is open only around the damage call, and try-with-resources closes it even if
        // the call throws.
        try (JobSkillPhysicalDamageContext.Scope ignored = JobSkillPhysicalDamageContext.open(source)) {
            return target.method_5643(source, effectiveDamage);
        }
    }

    private static void particles(class_3218 world, class_2400 particle, class_243 center, int count, double spread) {
        // Particles spawn one block above the centre. Vertical spread is a quarter of the
        // horizontal spread, but never below 0.35; a spread of 2.0 gives 0.5.
        world.method_14199(particle, center.field_1352, center.field_1351 + 1.0, center.field_1350, count, spread, Math.max(0.35, spread * 0.25), spread, 0.03);
    }
    private static void playSkillVisual(class_3222 player, SkillDefinition definition, boolean equipped) {
        // Visuals are only spawned on a server world. Otherwise the method does nothing.
        if (!(player.method_37908() instanceof class_3218 world)) return;
        // The switch has no default, so adding a SkillKind constant will not compile until it is
        // handled here.
        class_2400 kindParticle = switch (definition.kind()) {
            case PASSIVE, MODIFIER -> class_2398.field_11215;
            case DODGE -> class_2398.field_11204;
            case BUFF -> class_2398.field_11211;
            case UTILITY -> class_2398.field_11207;
            case ULTIMATE -> class_2398.field_11220;
            case ACTIVE -> class_2398.field_11205;
        };
        class_2400 jobParticle = switch (JobType.normalize(definition.job())) {
            case "civil", "tavernier" -> class_2398.field_11211;
            case "paladin" -> class_2398.field_11207;
            case "cuirasse" -> class_2398.field_11204;
            case "mage" -> class_2398.field_11215;
            case "alchimiste" -> class_2398.field_11249;
            case "chaman" -> class_2398.field_22246;
            case "bandit" -> class_2398.field_11237;
            case "traqueur" -> class_2398.field_17741;
            default -> class_2398.field_11205;
        };
        boolean ultimate = definition.kind() == SkillKind.ULTIMATE;
        // Equipping shows no ring and a tighter burst of 2 particles. Ultimates use 12 ring points
        // at radius 1.25 with 8 particles, and other kinds use 4 points at 0.65 with 3 particles.
        int ringPoints = equipped ? 0 : ultimate ? 12 : 4;
        double radius = equipped ? 0.40 : ultimate ? 1.25 : 0.65;
        particleRing(world, player.method_19538().method_1031(0.0, 0.18, 0.0), radius, kindParticle, ringPoints);
        world.method_14199(
                jobParticle,
                player.method_23317(), player.method_23318() + 1.05, player.method_23321(),
                equipped ? 2 : ultimate ? 8 : 3,
                radius * 0.35,
                equipped ? 0.35 : 0.55,
                radius * 0.35,
                0.015
        );
    }

    public enum SkillKind { ACTIVE, PASSIVE, DODGE, BUFF, UTILITY, ULTIMATE, MODIFIER }
    public record SkillDefinition(
            String id,
            String job,
            SkillKind kind,
            String branch,
            String name,
            String description,
            int requiredMastery,
            int cost,
            int cooldownSeconds,
            int resourceCost,
            List<String> prerequisites
    ) {
    }

}
