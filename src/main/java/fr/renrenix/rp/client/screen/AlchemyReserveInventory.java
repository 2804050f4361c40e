/*
 * Opens the player's inventory over the alchemy laboratory screen and brings that laboratory back
 * when the inventory closes. open checks the client state, then shows the Creative or the Survival
 * subclass depending on field_1761.method_2914(). Both subclasses keep the laboratory they were
 * opened from and expose it through ReturnToLaboratory. On close, each calls returnTo, which
 * re-shows the laboratory and asks it to refresh.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.mixin.CreativeInventoryScreenAccessor;

import net.minecraft.class_1761;
import net.minecraft.class_310;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_746;
import net.minecraft.class_7923;

public final class AlchemyReserveInventory {
    private AlchemyReserveInventory() {
    }

    /**
     * Returns false without changing the screen when the client, player, world or field_1761 is
     * missing. The Creative constructor reads field_1687 directly, so the world check must pass
     * first.
     */
    public static boolean open(AlchemyHtmlScreen laboratory) {
        var minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1724 == null || minecraft.field_1687 == null || minecraft.field_1761 == null) return false;
        if (minecraft.field_1761.method_2914()) minecraft.method_1507(new Creative(minecraft.field_1724, laboratory));
        else minecraft.method_1507(new Survival(minecraft.field_1724, laboratory));
        return true;
    }

    /**
     * Marks inventory screens opened from the laboratory; closing them returns
     * to that laboratory screen.
     */
    public interface ReturnToLaboratory {
        AlchemyHtmlScreen laboratory();
    }

    private static void returnTo(AlchemyHtmlScreen laboratory) {
        var minecraft = class_310.method_1551();
        // Returns without switching if the player, world or method_1562() is gone, leaving the
        // screen as the inherited close left it.
        if (minecraft.field_1724 == null || minecraft.field_1687 == null || minecraft.method_1562() == null) return;
        minecraft.method_1507(laboratory);
        laboratory.refreshAfterReserve();
    }

    private static final class Survival extends class_490 implements ReturnToLaboratory {
        private final AlchemyHtmlScreen laboratory;

        Survival(class_746 player, AlchemyHtmlScreen laboratory) {
            super(player);
            this.laboratory = laboratory;
        }

        @Override
        public AlchemyHtmlScreen laboratory() {
            return laboratory;
        }

        @Override
        public void method_25419() {
            super.method_25419();
            // returnTo runs after the inherited close, so its switch to the laboratory is the last
            // screen change made here.
            returnTo(laboratory);
        }
    }

    private static final class Creative extends class_481 implements ReturnToLaboratory {
        private final AlchemyHtmlScreen laboratory;

        Creative(class_746 player, AlchemyHtmlScreen laboratory) {
            super(player,
                    class_310.method_1551().field_1687.method_45162(),
                    class_310.method_1551().field_1690.method_47395().method_41753());
            this.laboratory = laboratory;
        }

        @Override
        protected void method_25426() {
            super.method_25426();
            // After the standard init, picks the first registered group whose method_47312()
            // equals class_7916.field_41053 and selects it through the mixin accessor. If none
            // matches, the default tab stays.
            class_7923.field_44687.method_10220()
                    .filter(group -> group.method_47312() == class_1761.class_7916.field_41053)
                    .findFirst()
                    .ifPresent(group -> ((CreativeInventoryScreenAccessor) (Object) this).renrenixRp$selectInventoryTab(group));
        }

        @Override
        public AlchemyHtmlScreen laboratory() {
            return laboratory;
        }

        @Override
        public void method_25419() {
            super.method_25419();
            returnTo(laboratory);
        }
    }
}
