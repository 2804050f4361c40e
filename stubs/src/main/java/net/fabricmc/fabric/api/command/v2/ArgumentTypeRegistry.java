// Stand-in for Fabric API (fabric-command-api-v2: ArgumentTypeRegistry), written from the mod's callers.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.arguments.ArgumentType;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2319;
import net.minecraft.class_2960;

public final class ArgumentTypeRegistry {
    /** Registered argument classes by id. */
    public static final Map<class_2960, Class<?>> REGISTERED = new LinkedHashMap<>();

    private ArgumentTypeRegistry() {
    }

    public static <A extends ArgumentType<?>> void registerArgumentType(class_2960 id, Class<? extends A> clazz,
            class_2319 serializer) {
        if (REGISTERED.putIfAbsent(id, clazz) != null) {
            throw new IllegalArgumentException("Argument type " + id + " is already registered");
        }
    }
}
