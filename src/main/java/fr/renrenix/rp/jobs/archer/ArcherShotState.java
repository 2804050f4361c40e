/*
 * Holds the parameters of one archer shot and round-trips them through class_2487 tags. The
 * constructor bounds damage, velocity, range and penetration, and fromNbt builds through the same
 * constructor, so loaded values pass the same bounds; applied and recoil are mutable and set after
 * construction.
 */
package fr.renrenix.rp.jobs.archer;

import net.minecraft.class_243;
import net.minecraft.class_2487;

public final class ArcherShotState {
    public final String skill;
    public final double damage, velocity, range;
    public final int penetration;
    public final class_243 origin, rainCenter;
    public boolean applied;
    public double recoil;

    public ArcherShotState(String skill, double damage, double velocity, double range, int penetration,
                           class_243 origin, class_243 rainCenter) {
        this.skill = skill;
        // bound receives the ranges 0.25 to 3 for damage, 0.5 to 2.5 for velocity and 6 to 64 for
        // range, with 1, 1 and 32 as its fourth argument.
        this.damage = ArcherWeaponSettings.bound(damage, 0.25, 3.0, 1.0);
        this.velocity = ArcherWeaponSettings.bound(velocity, 0.5, 2.5, 1.0);
        this.range = ArcherWeaponSettings.bound(range, 6.0, 64.0, 32.0);
        // Penetration is clamped to 0 to 5, so 7 becomes 5 and -2 becomes 0.
        this.penetration = Math.max(0, Math.min(5, penetration));
        this.origin = origin;
        this.rainCenter = rainCenter;
    }

    public class_2487 toNbt() {
        var tag = new class_2487();
        tag.method_10582("skill", skill); tag.method_10549("damage", damage); tag.method_10549("velocity", velocity);
        tag.method_10549("range", range); tag.method_10549("recoil", recoil); tag.method_10569("penetration", penetration); tag.method_10556("applied", applied);
        // Each vector takes three keys, such as originX, originY, originZ and rainX, rainY, rainZ.
        write(tag, "origin", origin); write(tag, "rain", rainCenter);
        return tag;
    }

    public static ArcherShotState fromNbt(class_2487 tag) {
        String skill = tag.method_10558("skill");
        // Only skills in ArcherWeaponSettings.SKILLS or rain-arrow load; anything else gives null.
        if (!ArcherWeaponSettings.SKILLS.contains(skill) && !skill.equals("rain-arrow")) return null;
        class_243 origin = read(tag, "origin"), rain = read(tag, "rain");
        if (origin == null || rain == null) return null;
        var state = new ArcherShotState(skill, tag.method_10574("damage"), tag.method_10574("velocity"),
                tag.method_10574("range"), tag.method_10550("penetration"), origin, rain);
        state.applied = tag.method_10577("applied");
        // Recoil is bounded again to 0 to 0.6 on load, while applied is taken as stored.
        state.recoil = ArcherWeaponSettings.bound(tag.method_10574("recoil"), 0, 0.6, 0);
        return state;
    }

    private static void write(class_2487 tag, String key, class_243 vec) {
        tag.method_10549(key + "X", vec.field_1352); tag.method_10549(key + "Y", vec.field_1351); tag.method_10549(key + "Z", vec.field_1350);
    }

    private static class_243 read(class_2487 tag, String key) {
        double x = tag.method_10574(key + "X"), y = tag.method_10574(key + "Y"), z = tag.method_10574(key + "Z");
        // A vector is rejected when any component is not finite or when x or z exceeds 30,000,000
        // in magnitude; y is only checked for being finite.
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Math.abs(x) <= 30_000_000 && Math.abs(z) <= 30_000_000 ? new class_243(x, y, z) : null;
    }
}
