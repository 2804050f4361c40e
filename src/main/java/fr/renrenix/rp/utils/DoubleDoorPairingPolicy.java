/*
 * Finds the other leaf of a double door only when the choice is unambiguous. It looks at the two
 * horizontal neighbours across the door's face: x±1 for NORTH/SOUTH and z±1 for EAST/WEST, with y
 * unchanged. A neighbour qualifies only with the same blockId, the same facing and the opposite
 * hinge. Exactly one neighbour may qualify, and the check is then repeated from that neighbour,
 * which must point back to the origin. All positions and doors come from the caller through
 * DoorLookup.
 */
package fr.renrenix.rp.utils;

import java.util.Objects;

/**
 * Résout sans jamais deviner la seconde moitié d'une porte double. Deux
 * portes voisines ne sont associées que si les positions, le même modèle,
 * la même orientation et deux gonds opposés confirment une paire
 * mutuelle. Une configuration ambiguë ne produit aucun résultat.
 */
final class DoubleDoorPairingPolicy {
    private DoubleDoorPairingPolicy() {
    }

    static Door findMutualPair(Door origin, DoorLookup lookup) {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(lookup, "lookup");

        Door candidate = findUniqueCandidate(origin, lookup);
        if (candidate == null) return null;

        Door reverse = findUniqueCandidate(candidate, lookup);
        // The reverse check rejects chains. Take A, B and C in a row where B has compatible doors
        // on both sides: from A, B is the only candidate, but from B the search is ambiguous and
        // returns null, so A gets no partner.
        return reverse != null && reverse.position().equals(origin.position())
            ? candidate
            : null;
    }

    private static Door findUniqueCandidate(Door origin, DoorLookup lookup) {
        Coordinate first;
        Coordinate second;
        if (origin.facing() == Facing.NORTH || origin.facing() == Facing.SOUTH) {
            first = origin.position().offset(1, 0, 0);
            second = origin.position().offset(-1, 0, 0);
        } else {
            first = origin.position().offset(0, 0, 1);
            second = origin.position().offset(0, 0, -1);
        }

        Door firstCandidate = compatible(origin, lookup.at(first));
        Door secondCandidate = compatible(origin, lookup.at(second));
        // The test is true when both neighbours qualify or neither does, and both cases return
        // null. For example, a door at x=0 facing NORTH with compatible doors at x=1 and x=-1 has
        // no pair.
        if ((firstCandidate == null) == (secondCandidate == null)) return null;
        return firstCandidate != null ? firstCandidate : secondCandidate;
    }

    private static Door compatible(Door origin, Door candidate) {
        // Having opposite hinges is what separates two leaves that meet in the middle from two
        // identical doors placed side by side.
        return candidate != null
            && origin.blockId().equals(candidate.blockId())
            && origin.facing() == candidate.facing()
            && origin.hinge() != candidate.hinge()
            ? candidate
            : null;
    }

    @FunctionalInterface
    interface DoorLookup {
        Door at(Coordinate position);
    }

    record Coordinate(int x, int y, int z) {
        Coordinate offset(int offsetX, int offsetY, int offsetZ) {
            return new Coordinate(x + offsetX, y + offsetY, z + offsetZ);
        }
    }

    enum Facing { NORTH, SOUTH, EAST, WEST }

    enum Hinge { LEFT, RIGHT }

    /**
     * Doors are compared by record equality elsewhere, so every field takes part, and the
     * constructor rejects null components.
     */
    record Door(Coordinate position, String blockId, Facing facing, Hinge hinge) {
        Door {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(blockId, "blockId");
            Objects.requireNonNull(facing, "facing");
            Objects.requireNonNull(hinge, "hinge");
        }
    }
}
