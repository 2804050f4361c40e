// Stand-in for the Fabric loader (net.fabricmc.api.EnvType), written from the mod's callers.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
