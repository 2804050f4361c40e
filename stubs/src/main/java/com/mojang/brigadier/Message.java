// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier;

/** A text shown to the user: an error, a tooltip. */
public interface Message {
    String getString();
}
