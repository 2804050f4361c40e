/*
 * Recognises door-like blocks and the property that holds their open state. From that it derives
 * whether a change is a door movement, what the closed state looks like, and one key per door.
 * Openables come through OpenableBlockSupport. Blocks from the conquest and dawnoftimebuilder
 * namespaces are matched by namespace and by class or superclass name, and are accepted only when
 * their property has exactly the expected values. motion returns null for anything else, and every
 * other method here builds on it.
 */
package fr.renrenix.rp.interaction;

import fr.renrenix.rp.utils.OpenableBlockSupport;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

final class DoorInteractionState {
    private DoorInteractionState() {
    }

    static class_2769<?> motion(class_2680 state) {
        if (state == null) {
            return null;
        }
        if (OpenableBlockSupport.isDoorLike(state)) {
            return class_2741.field_12537;
        }
        if (named(state, "conquest", "com.conquestrefabricated.content.blocks.block.decor.SmallDoor")) {
            // A small door must expose an integer toggle property with exactly the values 1 and 2;
            // otherwise it is not a door here.
            return toggle(state, Set.of(1, 2));
        }
        if (named(
            state,
            "conquest",
            "com.conquestrefabricated.content.blocks.block.decor.Shutters",
            "com.conquestrefabricated.content.blocks.block.decor.ShuttersLarge",
            "com.conquestrefabricated.content.blocks.block.decor.Cabinets"
        )) {
            return toggle(state, Set.of(1, 2, 3));
        }
        if (named(state, "dawnoftimebuilder", "org.dawnoftime.dawnoftime.block.templates.SmallShutterBlock")) {
            class_2769<?> property = state.method_26204()
                .method_9595()
                .method_11663("open_position");
            // Accepted only when the value names of open_position are exactly closed, half and
            // full.
            return property != null && names(property).equals(Set.of("closed", "half", "full"))
                ? property
                : null;
        }
        // The property test runs before named, so the class walk only happens for states that
        // carry that property.
        if (state.method_28498(class_2741.field_12537) && named(
            state,
            "dawnoftimebuilder",
            "org.dawnoftime.dawnoftime.block.japanese.CharredSpruceShuttersBlock",
            "org.dawnoftime.dawnoftime.block.japanese.CharredSpruceTallShuttersBlock",
            "org.dawnoftime.dawnoftime.block.templates.PortcullisBlock"
        )) {
            return class_2741.field_12537;
        }
        return null;
    }

    static boolean changed(class_2680 before, class_2680 after) {
        // A block replaced by a different block is not a movement, even if both carry the
        // property.
        if (before.method_26204() != after.method_26204()) {
            return false;
        }
        class_2769<?> motion = motion(after);
        // before must carry the property too, since its value is read next.
        return motion != null
            && before.method_28498(motion)
            && !value(before, motion).equals(value(after, motion));
    }

    static class_2680 closed(class_2680 state) {
        class_2769<?> motion = motion(state);
        // The closed value depends on the property: field_12537 becomes false, toggle becomes 1,
        // and open_position becomes closed. withValue throws if the name does not parse.
        return motion == null
            ? state
            : withValue(state, motion, motion == class_2741.field_12537
                ? "false"
                : motion.method_11899().equals("toggle") ? "1" : "closed");
    }

    static class_2338 key(class_3218 world, class_2338 position, class_2680 state) {
        // For a state whose method_11654(field_12533) is field_12609, with the same block directly
        // below, the key is the position below so both halves share one key. Every other state
        // uses its own position.
        if (state.method_28498(class_2741.field_12533)
            && state.method_11654(class_2741.field_12533) == class_2756.field_12609
            && world.method_22340(position.method_10074())
            && world.method_8320(position.method_10074()).method_26204() == state.method_26204()) {
            return position.method_10074();
        }
        return position.method_10062();
    }

    private static class_2769<?> toggle(class_2680 state, Set<Integer> expected) {
        class_2769<?> property = state.method_26204()
            .method_9595()
            .method_11663("toggle");
        // Set.copyOf drops order, so only the set of values has to match.
        return property instanceof class_2758 integer
            && Set.copyOf(integer.method_11898()).equals(expected)
            ? property
            : null;
    }

    private static boolean named(class_2680 state, String namespace, String... classNames) {
        // The block's registry namespace must match first. Then the class and each superclass are
        // compared by full name, so subclasses of the listed classes match too.
        if (!class_7923.field_41175.method_10221(state.method_26204()).method_12836().equals(namespace)) {
            return false;
        }
        for (Class<?> type = state.method_26204().getClass(); type != null; type = type.getSuperclass()) {
            for (String expected : classNames) {
                if (type.getName().equals(expected)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends Comparable<T>> Set<String> names(class_2769<T> property) {
        return property.method_11898().stream().map(property::method_11901).collect(Collectors.toSet());
    }

    private static <T extends Comparable<T>> T value(
        class_2680 state,
        class_2769<T> property
    ) {
        return state.method_11654(property);
    }

    private static <T extends Comparable<T>> class_2680 withValue(
        class_2680 state,
        class_2769<T> property,
        String name
    ) {
        return state.method_11657(property, property.method_11900(name).orElseThrow());
    }
}
