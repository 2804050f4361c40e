/*
 * Inventory slot bound to one of ten quiver storage positions; it accepts only arrows that
 * ArcherQuiverStorage allows, and only while ArcherQuiverAccess reports the owner's quiver as
 * enabled.
 */
package fr.renrenix.rp.inventory;

import fr.renrenix.rp.data.ArcherQuiverStorage;
import fr.renrenix.rp.jobs.archer.ArcherQuiverAccess;

import java.util.Objects;

import net.minecraft.class_1657;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

public final class ArcherQuiverSlot extends class_1735 {
    private final class_1657 owner;

    public ArcherQuiverSlot(ArcherQuiverStorage inventory, int index, int x, int y, class_1657 owner) {
        // Objects.checkIndex throws IndexOutOfBoundsException for any index outside 0 to 9, so a
        // slot can never be built past the tenth position.
        super(inventory, Objects.checkIndex(index, 10), x, y);
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    public boolean accessible() {
        return ArcherQuiverAccess.enabled(this.owner);
    }

    @Override
    public boolean method_7680(class_1799 stack) {
        return this.accessible() && ArcherQuiverStorage.isAcceptedArrow(stack);
    }

    @Override
    public boolean method_7674(class_1657 player) {
        // Taking needs the same player object as the owner, enabled access and a current stack
        // that is itself an accepted arrow; a slot holding anything else cannot be emptied through
        // this check.
        return player == this.owner && this.accessible() && ArcherQuiverStorage.isAcceptedArrow(this.method_7677());
    }
}
