/*
 * Runs on both client and server at mod start: it registers the shared networking through
 * LatteNet.initCommon, then logs which environment type the Fabric loader reports.
 */
package com.obvero.lattedoom;

import com.obvero.lattedoom.net.LatteNet;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common (client + server) initializer.
 */
public final class LatteDoomCommon implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("lattedoom");

    @Override
    public void onInitialize() {
        LatteNet.initCommon();
        LOGGER.info("Latte Doom server logic ready ({} environment)",
                FabricLoader.getInstance().getEnvironmentType());
    }
}
