// Stand-in for the game (Yarn: util.InvalidIdentifierException), written from the mod's callers.
package net.minecraft;

public class class_151 extends RuntimeException {
    public class_151(java.lang.String message) { super(message); }
}
