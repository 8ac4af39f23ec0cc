// Stand-in for Fabric's loader (net.fabricmc.loader.api.FabricLoader): the side it runs on, a
// server unless the launch sets another (the host example launches a client).
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile EnvType side = EnvType.SERVER;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return side;
    }

    /** Set by the launch before the mod starts. */
    public void setEnvironmentType(EnvType side) {
        this.side = side;
    }
}
