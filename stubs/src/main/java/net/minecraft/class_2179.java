// Stand-in for the game (Yarn: command.argument.NbtCompoundArgumentType), written from the mod's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A compound tag in its text form ({CustomName:'"Bob"'}); here it is always a command's last argument. */
public class class_2179 implements ArgumentType<class_2487> {
    public static class_2179 method_9284() { return new class_2179(); } // nbtCompound

    public static class_2487 method_9285(CommandContext<class_2168> context, String name) { return context.getArgument(name, class_2487.class); } // getNbtCompound

    @Override
    public class_2487 parse(StringReader reader) throws CommandSyntaxException {
        class_2487 nbt = class_2522.method_10718(reader.getRemaining());
        reader.setCursor(reader.getTotalLength());
        return nbt;
    }
}
