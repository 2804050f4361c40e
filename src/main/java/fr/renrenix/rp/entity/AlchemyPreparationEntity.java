/*
 * A thrown alchemy preparation that reports its lifecycle to AlchemyCombatManager and shows item
 * class_1802.field_8469. Where field_9236 is false, each method_5773 call first checks that the
 * owner is a class_3222 still accepted by validProjectile, that field_6012 has not passed 80, and
 * that the block one velocity step ahead passes method_22340. If any check fails, it reports
 * projectileFinished and removes itself. Where field_9236 is true, it leaves a trail tinted by the
 * preparation's color. In method_7488 it applies the impact, then reports completion before
 * removal.
 */
package fr.renrenix.rp.entity;

import fr.renrenix.rp.items.AlchemyPreparationItem;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_3222;
import net.minecraft.class_3857;

import org.joml.Vector3f;

public final class AlchemyPreparationEntity extends class_3857 {
    public AlchemyPreparationEntity(class_1299<? extends AlchemyPreparationEntity> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected class_1792 method_16942() { return class_1802.field_8469; }

    @Override
    protected float method_7490() { return 0.04F; }

    @Override
    public void method_5773() {
        // The guard runs before super, so a rejected projectile never moves or collides that call.
        // Position plus velocity is the point it would reach next.
        if (!method_37908().field_9236 && (!(method_24921() instanceof class_3222 shooter)
                || !AlchemyCombatManager.validProjectile(shooter, this) || field_6012 > 80
                || !method_37908().method_22340(class_2338.method_49638(method_19538().method_1019(method_18798()))))) {
            // The owner is checked again because the guard also fires when there is no class_3222
            // owner. projectileFinished is only reported when a player UUID exists to key it.
            if (method_24921() instanceof class_3222 resolved) {
                AlchemyCombatManager.projectileFinished(resolved.method_5667(), method_5667());
            }
            method_31472();
            return;
        }
        super.method_5773();
        // This is client-only and skipped once the entity is removed. field_6012 % 3 == 0 emits
        // one particle at ages 0, 3, 6 and so on.
        if (method_37908().field_9236 && !method_31481() && field_6012 % 3 == 0
                && method_7495().method_7909() instanceof AlchemyPreparationItem item) {
            int color = item.preparationType().color();
            // Unpacks a 0xRRGGBB int into 0..1 channels. For example, 0xFF8000 gives red 255/255 =
            // 1.0, green 128/255 ≈ 0.502 and blue 0.
            class_2390 particle = new class_2390(new Vector3f(((color >> 16) & 0xFF) / 255F,
                    ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F), 0.85F);
            method_37908().method_8406(particle, method_23317(), method_23318(), method_23321(), 0D, -0.01D, 0D);
        }
    }

    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);
        // Only the side where field_9236 is false acts. method_31481 stops a second impact once
        // the entity has already been removed.
        if (method_37908().field_9236 || method_31481()) return;
        if (method_24921() instanceof class_3222 shooter
                && method_7495().method_7909() instanceof AlchemyPreparationItem item) {
            // The effect is applied at method_17784, the point of the hit result, not at the
            // entity's own position.
            AlchemyCombatManager.impact(shooter, this, item.preparationType(), hitResult.method_17784());
        }
        // Completion is reported even when the stack is not an AlchemyPreparationItem, so the
        // manager hears about every finished projectile that a player owns.
        if (method_24921() instanceof class_3222 shooter) {
            AlchemyCombatManager.projectileFinished(shooter.method_5667(), method_5667());
        }
        method_31472();
    }
}
