// Stand-in for the game (Yarn: util.StringIdentifiable), written from the mod's callers.
package net.minecraft;

public interface class_3542 {
    java.lang.String method_15434(); // asString
}
