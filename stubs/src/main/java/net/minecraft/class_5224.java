// Stand-in for the game (Yarn: text.CharacterVisitor), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
