// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.exceptions;

/** Marks a kind of command error. */
public interface CommandExceptionType {
}
