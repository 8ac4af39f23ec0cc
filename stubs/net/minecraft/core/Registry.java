// Stand-in for Minecraft's registry type (net.minecraft.core.Registry); only named by keys.
package net.minecraft.core;

public interface Registry<T> {
}
