// Stand-in for the game (Yarn: command.argument.RegistryEntryArgumentType), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

/** A registered value typed by its id, looked up in the given registry. */
public class class_7733<T> implements ArgumentType<class_6880.class_6883<T>> {
    public static final Dynamic2CommandExceptionType field_40401 = new Dynamic2CommandExceptionType((id, registry) -> class_2561.method_43469("argument.resource.not_found", id, registry)); // NOT_FOUND_EXCEPTION
    private static final Dynamic2CommandExceptionType INVALID_TYPE_EXCEPTION = new Dynamic2CommandExceptionType((id, registry) -> class_2561.method_43469("argument.resource.invalid_type", id, registry));
    final class_5321<? extends class_2378<T>> registryRef;
    private final class_7225<T> registryWrapper;

    public class_7733(class_7157 registryAccess, class_5321<? extends class_2378<T>> registryRef) {
        this.registryRef = registryRef;
        this.registryWrapper = registryAccess.method_41699(registryRef);
    }

    public static <T> class_7733<T> method_45603(class_7157 registryAccess, class_5321<? extends class_2378<T>> registryRef) { return new class_7733<>(registryAccess, registryRef); } // registryEntry

    @SuppressWarnings("unchecked")
    public static <T> class_6880.class_6883<T> method_45602(CommandContext<class_2168> context, String name, class_5321<class_2378<T>> registryRef) throws CommandSyntaxException { // getRegistryEntry
        class_6880.class_6883<T> reference = context.getArgument(name, class_6880.class_6883.class);
        class_5321<?> key = reference.method_40237();
        if (!key.method_31163(registryRef)) throw INVALID_TYPE_EXCEPTION.create(key.method_29177(), registryRef.method_29177());
        return reference;
    }

    /**
     * This stub overrides only parse, so Brigadier's default gives no suggestions for this
     * argument, unlike the game, which suggests the ids of the registry's entries.
     */
    @Override
    public class_6880.class_6883<T> parse(StringReader reader) throws CommandSyntaxException {
        class_2960 id = class_2960.method_12835(reader);
        class_5321<T> key = class_5321.method_29179(registryRef, id);
        return registryWrapper.method_46746(key).orElseThrow(() -> field_40401.create(id, registryRef.method_29177()));
    }
}
