/*
 * Sorts block states into families that open and close. A family is identified by its registry
 * namespace, by exact class names in the block's class hierarchy, and by the exact value set of
 * its pose properties. Each family's properties are then mapped to a numeric openness, an ordered
 * list of pose states, a closed or open variant, a motion axis and a rotation sign. Methods test
 * the families in a fixed order and fall back to a toggle property read as values 1 and 2 when
 * nothing earlier matches. supports, specialized and hinged combine the checks for callers.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.utils.OpenableBlockSupport;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2750;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_7923;

/** Conservative classification of compatible close/open blockstate families. */
final class OpenableStates {

    private OpenableStates() {
    }

    /**
     * True only when the namespace of the block's registry id equals namespace and the block's
     * class, or any superclass, has one of the exact binary names given. Classes are compared by
     * name, so subclasses match and the named classes never have to be loaded here.
     */
    private static boolean namedClass(class_2680 state, String namespace, String... classNames) {
        if (state == null || !class_7923.field_41175.method_10221(state.method_26204()).method_12836().equals(namespace)) {
            return false;
        }
        for (Class<?> type = state.method_26204().getClass(); type != null; type = type.getSuperclass()) {
            for (String className : classNames) {
                if (type.getName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean toggleSchema(class_2680 state, Set<Integer> values) {
        // Requires a property named toggle of type class_2758 whose full set of allowed values
        // equals values, in any order. A toggle allowing 1 to 4 therefore fails a 1 to 3 check,
        // and a missing property fails the instanceof test.
        return state.method_26204().method_9595().method_11663("toggle") instanceof class_2758 property
                && Set.copyOf(property.method_11898()).equals(values);
    }

    static boolean isConquestSmallDoor(class_2680 state) {
        return namedClass(state, "conquest",
                "com.conquestrefabricated.content.blocks.block.decor.SmallDoor")
                && toggleSchema(state, Set.of(1, 2));
    }

    /** The standard Conquest thin-shutter schema with toggle values 1, 2 and 3. */
    static boolean isConquestShutter(class_2680 state) {
        // Cabinets is listed here too, so every state isConquestCabinet accepts also passes this
        // check.
        return namedClass(state, "conquest",
                "com.conquestrefabricated.content.blocks.block.decor.Shutters",
                "com.conquestrefabricated.content.blocks.block.decor.ShuttersLarge",
                "com.conquestrefabricated.content.blocks.block.decor.Cabinets")
                && toggleSchema(state, Set.of(1, 2, 3));
    }

    /** The Conquest cabinet tri-state schema. */
    static boolean isConquestCabinet(class_2680 state) {
        return namedClass(state, "conquest",
                "com.conquestrefabricated.content.blocks.block.decor.Cabinets")
                && toggleSchema(state, Set.of(1, 2, 3));
    }

    /** Dawn of Time's small shutter with closed, half and full positions and a hinge side. */
    static boolean isDawnPositionShutter(class_2680 state) {
        if (!namedClass(state, "dawnoftimebuilder",
                "org.dawnoftime.dawnoftime.block.templates.SmallShutterBlock")) {
            return false;
        }
        class_2769<?> property = state.method_26204().method_9595().method_11663("open_position");
        // The names must match exactly, so an extra pose name rejects the block.
        return property != null
                && names(property).equals(Set.of("closed", "half", "full"))
                && state.method_28498(class_2741.field_12520);
    }

    /** Dawn of Time's lifting wall-shutter family. */
    static boolean isDawnLiftingShutter(class_2680 state) {
        return namedClass(state, "dawnoftimebuilder",
                "org.dawnoftime.dawnoftime.block.japanese.CharredSpruceShuttersBlock",
                "org.dawnoftime.dawnoftime.block.japanese.CharredSpruceTallShuttersBlock")
                && state.method_28498(class_2741.field_12537);
    }

    /** Dawn of Time's portcullis with its vertical connection property. */
    static boolean isDawnPortcullis(class_2680 state) {
        // Both boolean properties must be present before the connection property is examined.
        if (!namedClass(state, "dawnoftimebuilder",
                "org.dawnoftime.dawnoftime.block.templates.PortcullisBlock")
                || !state.method_28498(class_2741.field_12537)
                || !state.method_28498(class_2741.field_12529)) {
            return false;
        }
        class_2769<?> property = state.method_26204().method_9595().method_11663("vertical_connection");
        return property != null
                && names(property).equals(Set.of("above", "both", "under", "none"));
    }

    static boolean isFenceGate(class_2680 state) {
        // Needs a class_2349 block that has both field_12537 and field_12481.
        return state != null
                && state.method_26204() instanceof class_2349
                && state.method_28498(class_2741.field_12537)
                && state.method_28498(class_2741.field_12481);
    }

    /**
     * The state must have a vertical_connection property, as every state accepted by
     * isDawnPortcullis does.
     */
    static String portcullisConnection(class_2680 state) {
        return name(state, state.method_26204().method_9595().method_11663("vertical_connection"));
    }

    static class_2680 withPortcullisConnection(class_2680 state, String connection) {
        // Throws IllegalArgumentException when connection is not one of the property's value
        // names.
        return value(state, state.method_26204().method_9595().method_11663("vertical_connection"), connection);
    }

    static boolean hasOrientation(class_2680 state) {
        return state.method_28498(class_2741.field_12481)
                || isDawnPortcullis(state);
    }

    /**
     * Collects the serialized name of every allowed value, so schemas can be compared by name
     * regardless of the value type.
     */
    private static <T extends Comparable<T>> Set<String> names(class_2769<T> property) {
        return property.method_11898().stream()
                .map(property::method_11901)
                .collect(Collectors.toSet());
    }

    private static <T extends Comparable<T>> String name(class_2680 state, class_2769<T> property) {
        return property.method_11901(state.method_11654(property));
    }

    /**
     * Parses name into the property's value and throws IllegalArgumentException when it is not one
     * of them.
     */
    private static <T extends Comparable<T>> class_2680 value(class_2680 state, class_2769<T> property, String name) {
        return state.method_11657(property, property.method_11900(name)
                .orElseThrow(() -> new IllegalArgumentException("Unsupported opening pose " + name)));
    }

    static boolean specialized(class_2680 state) {
        // Leaves out small doors and blocks that only carry the plain boolean property; supports
        // adds those.
        return state != null && (isFenceGate(state)
                || isConquestShutter(state) || isDawnPositionShutter(state) || isDawnLiftingShutter(state)
                || isDawnPortcullis(state));
    }

    static boolean supports(class_2680 state) {
        return state != null && (state.method_28498(class_2741.field_12537)
                || isConquestSmallDoor(state) || specialized(state));
    }

    /**
     * The state must satisfy supports, because the later branches cast the toggle property without
     * checking it. The boolean field_12537 is tested first, so it decides openness for any state
     * that has it. Shutter toggles 1, 2 and 3 map to 0, 0.5 and 1 through (toggle - 1) * 0.5.
     */
    static float openness(class_2680 state) {
        if (state.method_28498(class_2741.field_12537)) {
            return state.method_11654(class_2741.field_12537) ? 1f : 0f;
        }
        if (isConquestShutter(state)) {
            int toggle = state.method_11654((class_2758) state.method_26204().method_9595().method_11663("toggle"));
            return (toggle - 1) * 0.5f;
        }
        if (isDawnPositionShutter(state)) {
            String position = name(state,
                    state.method_26204().method_9595().method_11663("open_position"));
            return switch (position) {
                case "closed" -> 0f;
                case "half" -> 0.5f;
                case "full" -> 1f;
                default -> throw new IllegalStateException("Unexpected Dawn shutter pose");
            };
        }
        // Fallback for toggle-only states such as small doors: 2 is open, and 1 or any other value
        // is closed.
        int toggle = state.method_11654((class_2758) state.method_26204().method_9595().method_11663("toggle"));
        return toggle == 2 ? 1f : 0f;
    }

    static boolean isOpen(class_2680 state) {
        // A half-open pose counts as open.
        return openness(state) > 0f;
    }

    static boolean sameStructure(class_2680 expected, class_2680 actual) {
        // Compares the closed variants with ==, so a match depends on both states resolving to the
        // same instance. States of one block that differ only in openness match, while any other
        // property difference does not.
        return expected.method_26204() == actual.method_26204()
                && supports(actual)
                && withOpen(expected, false) == withOpen(actual, false);
    }

    /**
     * Unlike openness, the multi-pose families are tested before the boolean property here. Open
     * maps to their last pose, full or toggle 3, so the half pose is never produced by this
     * method.
     */
    static class_2680 withOpen(class_2680 state, boolean open) {
        if (isDawnPositionShutter(state)) {
            return value(state, state.method_26204().method_9595().method_11663("open_position"),
                    open ? "full" : "closed");
        }
        if (isConquestShutter(state)) {
            return state.method_11657(
                    (class_2758) state.method_26204().method_9595().method_11663("toggle"),
                    open ? 3 : 1);
        }
        if (state.method_28498(class_2741.field_12537)) {
            return state.method_11657(class_2741.field_12537, open);
        }
        return state.method_11657(
                (class_2758) state.method_26204().method_9595().method_11663("toggle"),
                open ? 2 : 1);
    }

    /** Authoritative visual states in ascending open progress. */
    static List<class_2680> poseStates(class_2680 state) {
        if (isConquestShutter(state)) {
            class_2758 toggle = (class_2758) state.method_26204()
                    .method_9595().method_11663("toggle");
            return List.of(state.method_11657(toggle, 1), state.method_11657(toggle, 2),
                    state.method_11657(toggle, 3));
        }
        if (isDawnPositionShutter(state)) {
            class_2769<?> position = state.method_26204().method_9595().method_11663("open_position");
            return List.of(value(state, position, "closed"),
                    value(state, position, "half"),
                    value(state, position, "full"));
        }
        // Two-pose families list the closed state before the open state.
        return List.of(withOpen(state, false), withOpen(state, true));
    }

    static OpenableAnimationMath.Axis motionAxis(class_2680 state) {
        // Lifting shutters slide sideways: along X when the field_12481 value's axis is
        // class_2351.field_11051, otherwise along Z. Every other family moves around Y.
        if (isDawnLiftingShutter(state)) {
            return state.method_11654(class_2741.field_12481)
                    .method_10166() == class_2350.class_2351.field_11051
                    ? OpenableAnimationMath.Axis.X
                    : OpenableAnimationMath.Axis.Z;
        }
        return OpenableAnimationMath.Axis.Y;
    }

    /** The hinge side picks the rotation direction; Dawn position shutters turn the other way. */
    static float preferredRotationSign(class_2680 state) {
        // The sign is -1 only when field_12520 exists and equals class_2750.field_12586; a missing
        // property gives 1.
        float sign = state.method_28498(class_2741.field_12520)
                && state.method_11654(class_2741.field_12520) == class_2750.field_12586
                ? -1f : 1f;
        return isDawnPositionShutter(state) ? -sign : sign;
    }

    static boolean hinged(class_2680 state) {
        // && binds tighter than ||, so the third case needs specialized and hasOrientation
        // together, and the last needs a small door with both field_12481 and field_12520.
        return OpenableBlockSupport.isHingedDoor(state)
                || RefurbishedCabinetRenderCompat.supports(state)
                || specialized(state) && hasOrientation(state)
                || isConquestSmallDoor(state)
                        && state.method_28498(class_2741.field_12481)
                        && state.method_28498(class_2741.field_12520);
    }
}
