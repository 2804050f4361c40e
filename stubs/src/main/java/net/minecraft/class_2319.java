// Stand-in for the game (Yarn: command.argument.serialize.ConstantArgumentSerializer), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import java.util.function.Supplier;

/** How an argument type without properties is sent to clients: it is rebuilt from the supplier. */
public class class_2319<A extends ArgumentType<?>> {
    private final Supplier<A> typeSupplier;

    private class_2319(Supplier<A> typeSupplier) { this.typeSupplier = typeSupplier; }

    public static <T extends ArgumentType<?>> class_2319<T> method_41999(Supplier<T> typeSupplier) { return new class_2319<>(typeSupplier); } // of

    public A create() { return typeSupplier.get(); }
}
