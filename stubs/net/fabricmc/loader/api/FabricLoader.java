// Stand-in for Fabric's loader (net.fabricmc.loader.api.FabricLoader): the side it runs on, a
// server, as the host example stands up.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return EnvType.SERVER;
    }
}
