package fr.renrenix.rp.items;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Source injectable indiquant si les sorts de l'Éther peuvent être lus. */
public final class MagicGrimoireViewAccess {
    /**
     * Until a supplier is installed, Ether spells read as unreadable.
     */
    private static BooleanSupplier viewer = () -> false;

    private MagicGrimoireViewAccess() {}

    /**
     * A null supplier throws here, so ether() always has one to call.
     */
    public static void viewer(BooleanSupplier access) {
        viewer = Objects.requireNonNull(access);
    }

    public static boolean ether() {
        return viewer.getAsBoolean();
    }
}
