// Stand-in for Fabric's side (net.fabricmc.api.EnvType).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
