/*
 * A RenrenixNpcEntity subclass that serves as a practice target that neither keeps damage nor
 * moves. Its hit handler runs the superclass pipeline inside a TrainingDummyDamageContext scope,
 * so the damage is reported to TrainingDummyManager.recordFinalDamage, then puts back every value
 * the hit touched. The tick and restoreAnchor snap the dummy back to the position and rotation
 * captured by anchorAtCurrentPosition. TrainingDummyManager.create calls that method after placing
 * the dummy.
 */
package fr.renrenix.rp.entity;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_243;

public final class TrainingDummyEntity extends RenrenixNpcEntity {
    /**
     * anchored stays false until anchorAtCurrentPosition runs. Until then, restoreAnchor only
     * zeroes velocity.
     */
    private boolean anchored;
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    private float anchorYaw;
    private float anchorPitch;

    public TrainingDummyEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected boolean allowsDamagePipeline() {
        return true;
    }

    public void anchorAtCurrentPosition() {
        this.anchorX = this.method_23317();
        this.anchorY = this.method_23318();
        this.anchorZ = this.method_23321();
        this.anchorYaw = this.method_36454();
        this.anchorPitch = this.method_36455();
        this.anchored = true;
        this.method_18799(class_243.field_1353);
    }

    @Override
    public void method_6033(float health) {
        // Inside an open scope for this dummy, preserveHealth replaces the requested value with
        // the current health. Outside a scope, the request passes through unchanged.
        super.method_6033(TrainingDummyDamageContext.preserveHealth(this, this.method_6032(), health));
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // When method_37908().field_9236 is set, the hit is refused before any state is saved or
        // any scope is opened.
        if (this.method_37908().field_9236) {
            return false;
        }

        // These values are captured before the fields are reset, so the finally block can restore
        // exactly them.
        float healthBefore = this.method_6032();
        float absorptionBefore = this.method_6067();
        boolean invulnerableBefore = this.method_5655();
        // Clearing these values before the super call makes every hit start from the same state
        // rather than one left by an earlier hit.
        this.field_6008 = 0;
        this.field_6253 = 0.0f;
        this.method_5684(false);
        // The scope must be open while super runs, because the setter reports damage only when the
        // top frame targets this dummy. Try-with-resources closes the scope before finally runs,
        // so the method_6033(healthBefore) call there passes straight through.
        try (TrainingDummyDamageContext.Scope ignored = TrainingDummyDamageContext.open(
            this,
            damage -> TrainingDummyManager.recordFinalDamage(this, source, damage))) {
            return super.method_5643(source, amount);
        } finally {
            // The dummy never keeps any damage state: restore everything the hit could have changed.
            this.method_6033(healthBefore);
            this.method_6073(absorptionBefore);
            this.method_5684(invulnerableBefore);
            this.field_6008 = 0;
            this.field_6253 = 0.0f;
            this.field_6235 = 0;
            this.field_6254 = 0;
            this.field_6213 = 0;
            this.field_6017 = 0.0f;
            this.method_18799(class_243.field_1353);
            this.restoreAnchor();
        }
    }

    @Override
    public void method_5773() {
        // restoreAnchor runs both before and after super, so each tick starts and ends at the
        // anchor.
        this.restoreAnchor();
        this.method_18799(class_243.field_1353);
        super.method_5773();
        this.restoreAnchor();
        this.field_6017 = 0.0f;
        this.method_5646();
        this.method_6012();
        // Any difference from method_6063, the value create also assigns, is reset every tick, but
        // only when field_9236 is not set.
        if (!this.method_37908().field_9236 && this.method_6032() != this.method_6063()) {
            this.method_6033(this.method_6063());
        }
    }

    public boolean method_31746() {
        return false;
    }

    private void restoreAnchor() {
        this.method_18799(class_243.field_1353);
        // Velocity is zeroed in every case. Only the position and rotation reset depends on the
        // anchor and on field_9236.
        if (!this.anchored || this.method_37908().field_9236) {
            return;
        }
        double dx = this.method_23317() - this.anchorX;
        double dy = this.method_23318() - this.anchorY;
        double dz = this.method_23321() - this.anchorZ;
        // The squared threshold 1.0e-10 means a drift of more than 1.0e-5 along one axis triggers
        // a snap. Each angle has its own tolerance of 1.0e-4.
        boolean displaced = dx * dx + dy * dy + dz * dz > 1.0e-10;
        boolean rotated = Math.abs(this.method_36454() - this.anchorYaw) > 1.0e-4F
            || Math.abs(this.method_36455() - this.anchorPitch) > 1.0e-4F;
        if (displaced || rotated) {
            this.method_5808(this.anchorX, this.anchorY, this.anchorZ, this.anchorYaw, this.anchorPitch);
        }
    }
}
