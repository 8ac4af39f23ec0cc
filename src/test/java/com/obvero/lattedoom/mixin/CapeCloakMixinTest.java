package com.obvero.lattedoom.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.net.LatteNet;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteWorld;
import com.obvero.lattedoom.render.WadFile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AccessorAvatarState;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class CapeCloakMixinTest {

    private static void set(Class<?> owner, Object on, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(on, value);
    }

    @Test
    void cloakIsLeashedInsideTheLevelEnvelopeOnly(@TempDir Path dir) throws Exception {
        Class<?> c = Woven.load(CapeCloakMixin.class, "net/minecraft/client/player/AbstractClientPlayer");
        Method tick = c.getDeclaredMethod("lattedoom$doomCape", CallbackInfo.class);
        tick.setAccessible(true);
        AbstractClientPlayer player = (AbstractClientPlayer) Woven.allocate(c);
        AccessorAvatarState st = new AccessorAvatarState();
        set(AbstractClientPlayer.class, player, "avatarState", st);
        set(Entity.class, player, "level", new Level(LatteNet.DOOM_LEVEL_DIM, true));
        player.xo = -0.5; // half a block east since the last tick
        st.setXCloak(3);  // 5 blocks off horizontally, 2 up
        st.setYCloak(2);
        st.setZCloak(4);
        st.setXCloakO(-1); // within the leash of the last position
        Minecraft.getInstance().player = player;
        try {
            tick.invoke(player, new CallbackInfo());
            assertEquals(3, st.getXCloak(), "no level shown: the vanilla cape");
            LatteWorld.show(DoomMap.loadFromWad(WadFile.read(Files.write(dir.resolve("l.wad"), LedgeWad.build(false))), "MAP01"));
            tick.invoke(player, new CallbackInfo());
        } finally {
            LatteWorld.show(null);
            Minecraft.getInstance().player = null;
        }
        assertEquals(0.69, st.getXCloak(), 1e-9);
        assertEquals(0.6, st.getYCloak(), 1e-9);
        assertEquals(0.92, st.getZCloak(), 1e-9);
        assertEquals(-1, st.getXCloakO());
        assertEquals(0.17f, st.getWalkDist(), "0.3 of a step, capped");
    }
}
