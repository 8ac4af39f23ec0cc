package com.obvero.lattedoom.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvero.lattedoom.play.MarineRoster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ItemEntityMixinTest {

    /**
     * No Mixin runtime here: the mixin class is loaded with ItemEntity as its superclass and
     * without its abstract flag, so its handler runs with {@code this} an item, as once merged.
     */
    private static Class<?> woven() throws IOException {
        byte[] bytes;
        try (InputStream in = ItemEntityMixin.class.getResourceAsStream("ItemEntityMixin.class")) {
            bytes = in.readAllBytes();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeLong(in.readLong()); // magic and version
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            if (tag == 1) {
                String s = in.readUTF();
                out.writeUTF(s.equals("java/lang/Object") ? "net/minecraft/world/entity/item/ItemEntity" : s);
                continue;
            }
            out.write(in.readNBytes(switch (tag) {
                case 3, 4, 9, 10, 11, 12, 17, 18 -> 4;
                case 5, 6 -> 8;
                case 15 -> 3;
                default -> 2;
            }));
            if (tag == 5 || tag == 6) i++;
        }
        out.writeShort(in.readUnsignedShort() & ~0x0400);
        out.write(in.readAllBytes());
        byte[] w = buf.toByteArray();
        return new ClassLoader(ItemEntityMixinTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(ItemEntityMixin.class.getName(), w, 0, w.length);
            }
        }.define();
    }

    private static boolean pickupCancelled(Method touch, ItemEntity item, Player player) throws Exception {
        CallbackInfo ci = new CallbackInfo();
        touch.invoke(item, player, ci);
        return ci.isCancelled();
    }

    @Test
    void marinesLeaveLootButKeepWhatTheyThrew() throws Exception {
        Class<?> c = woven();
        Method touch = c.getDeclaredMethod("lattedoom$marineLeavesLoot", Player.class, CallbackInfo.class);
        touch.setAccessible(true);
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        ItemEntity thrown = (ItemEntity) unsafe.allocateInstance(c);
        ItemEntity ownerless = (ItemEntity) unsafe.allocateInstance(c);
        Player marine = new Player(null);
        Player other = new Player(null);
        thrown.setThrower(other);

        assertEquals(false, pickupCancelled(touch, thrown, marine), "off the roster everyone picks up");
        MarineRoster.SERVER.bind(marine.getUUID(), 7);
        try {
            assertEquals(true, pickupCancelled(touch, thrown, marine));
            assertEquals(true, pickupCancelled(touch, ownerless, marine), "no owner counts as foreign");
            thrown.setThrower(marine);
            assertEquals(false, pickupCancelled(touch, thrown, marine));
            assertEquals(false, pickupCancelled(touch, thrown, other));
        } finally {
            MarineRoster.SERVER.unbind(marine.getUUID());
        }
    }
}
