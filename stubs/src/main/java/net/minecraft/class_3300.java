// Stand-in for the game (Yarn: resource.ResourceManager), written from the mod's callers.
package net.minecraft;

/** Resources by id; the client's and the server's managers say where they look. */
public abstract class class_3300 implements class_5912 {
    public java.util.Set<java.lang.String> method_14487() { return java.util.Set.of(); } // getAllNamespaces
}
