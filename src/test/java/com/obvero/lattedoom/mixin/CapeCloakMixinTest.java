/*
 * Checks that the cape mixin changes a client player's cloak only while LatteWorld shows a Doom
 * level. A tick with no level leaves the cloak where it was, and a second tick from the same start
 * with the ledge map shown pulls it in. The environment type, the shown level and Minecraft's
 * current player are global, so they are set before the ticks and restored in the finally block
 * for later tests in the same JVM.
 */
package com.obvero.lattedoom.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.net.LatteNet;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteWorld;
import com.obvero.lattedoom.render.WadFile;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.Mixins;

class CapeCloakMixinTest {

    @Test
    void cloakIsLeashedInsideTheLevelEnvelopeOnly(@TempDir Path dir) throws Exception {
        FabricLoader.getInstance().setEnvironmentType(EnvType.CLIENT);
        Mixins.addConfiguration("lattedoom.mixins.json");
        AbstractClientPlayer player = new AbstractClientPlayer(new Level(LatteNet.DOOM_LEVEL_DIM));
        ClientAvatarStateAccessor st = (ClientAvatarStateAccessor) player.avatarState();
        player.setDeltaMovement(new Vec3(0.5, 0, 0)); // half a block east each tick, to x = 0
        player.setPos(-0.5, 0, 0);
        st.setXCloak(3);  // 5 blocks off horizontally, 2 up
        st.setYCloak(2);
        st.setZCloak(4);
        st.setXCloakO(-1); // within the leash of the last position
        Minecraft.getInstance().player = player;
        try {
            player.tick();
            assertEquals(3, st.getXCloak(), "no level shown: the vanilla cape");
            LatteWorld.show(DoomMap.loadFromWad(WadFile.read(Files.write(dir.resolve("l.wad"), LedgeWad.build(false))), "MAP01"));
            // The first tick moved the player to x = 0, so the start is reset to give the second
            // tick the same move.
            player.setPos(-0.5, 0, 0);
            player.tick();
        } finally {
            LatteWorld.show(null);
            Minecraft.getInstance().player = null;
            FabricLoader.getInstance().setEnvironmentType(EnvType.SERVER);
        }
        assertEquals(0.69, st.getXCloak(), 1e-9);
        assertEquals(0.6, st.getYCloak(), 1e-9);
        assertEquals(0.92, st.getZCloak(), 1e-9);
        // Only the current cloak is pulled in; the old x cloak keeps its -1.
        assertEquals(-1, st.getXCloakO());
        assertEquals(0.17f, st.getWalkDist(), "0.3 of a step, capped");
    }
}
