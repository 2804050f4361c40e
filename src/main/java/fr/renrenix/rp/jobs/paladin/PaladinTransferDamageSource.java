/*
 * Wraps the original damage source, copying its type, entities and both positions, while
 * method_5514 always returns false for the redirected hit.
 */
package fr.renrenix.rp.jobs.paladin;

import net.minecraft.class_1282;
import net.minecraft.class_243;

final class PaladinTransferDamageSource extends class_1282 {
    private final class_1282 original;

    PaladinTransferDamageSource(class_1282 original) {
        super(original.method_48793(), original.method_5526(), original.method_5529());
        this.original = original;
    }

    public boolean method_5514() {
        return false;
    }

    @Override
    public class_243 method_5510() {
        return original.method_5510();
    }

    @Override
    public class_243 method_48791() {
        return original.method_48791();
    }
}
