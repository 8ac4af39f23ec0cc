package com.obvero.lattedoom.net;

import com.obvero.lattedoom.engine.WorldSnapshot;
import com.obvero.lattedoom.play.LevelItems;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The mod's networking and server hooks: the Doom level dimension, the snapshot payload sent
 * to guests and its wire codec.
 */
public final class LatteNet {

    private static final String MOD_ID = "lattedoom";

    /** The dimension that holds the Doom level. */
    public static final ResourceKey<Level> DOOM_LEVEL_DIM =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(MOD_ID, "doom_level"));

    /** One world snapshot on the wire, server to client. */
    public record SnapPayload(WorldSnapshot snap) implements CustomPacketPayload {
        public static final Type<SnapPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath(MOD_ID, "snapshot"));
        public static final StreamCodec<FriendlyByteBuf, SnapPayload> CODEC = StreamCodec.of(
                (buf, p) -> writeSnap(buf, p.snap()), buf -> new SnapPayload(readSnap(buf)));

        @Override
        public Type<SnapPayload> type() {
            return TYPE;
        }
    }

    /**
     * Called once by the common initializer: registers the snapshot payload and the server
     * hooks that nothing else starts.
     */
    public static void initCommon() {
        // Registered for server to client only.
        PayloadTypeRegistry.playS2C().register(SnapPayload.TYPE, SnapPayload.CODEC);
        LevelItems.registerItemCounter();
        // Each call adds another tick listener, so this must run only once.
        ServerTickEvents.END_SERVER_TICK.register(LevelItems::serverTick);
    }

    /**
     * Writes a snapshot: heights as whole numbers, light clamped to 0..255, positions in 1/16
     * steps. A null roster counts as empty; null shootable and translucency as false and 0.
     */
    public static void writeSnap(FriendlyByteBuf buf, WorldSnapshot s) {
        // readSnap reads these fields in exactly this order, so both must change together. map,
        // levelEpoch, angles, px, py and weaponSprite are not sent.
        buf.writeInt(s.tic);
        buf.writeInt(s.floorH.length);
        for (int i = 0; i < s.floorH.length; i++) {
            // Rounded to whole units with Math.round: 12.5 becomes 13 and -12.5 becomes -12.
            buf.writeInt((int) Math.round(s.floorH[i]));
            buf.writeInt((int) Math.round(s.ceilH[i]));
            // Sent as one unsigned byte, so the clamp keeps the value readable: 300 arrives as 255
            // and -5 as 0.
            buf.writeByte(Math.max(0, Math.min(255, s.light[i])));
        }
        // readSnap always builds the roster arrays, empty when none were sent.
        int bindings = s.rbMobjId != null ? s.rbMobjId.length : 0;
        buf.writeInt(bindings);
        for (int i = 0; i < bindings; i++) {
            buf.writeLong(s.rbUuidMost[i]);
            buf.writeLong(s.rbUuidLeast[i]);
            buf.writeInt(s.rbMobjId[i]);
        }
        buf.writeInt(s.mobjCount);
        // Sent as is, -1 included.
        buf.writeInt(s.playerMobj);
        for (int i = 0; i < s.mobjCount; i++) {
            buf.writeInt(s.mId[i]);
            // Positions go in 1/16-unit steps: 10.53 becomes 168 and reads back as 10.5.
            buf.writeInt(Math.round(s.mx[i] * 16));
            buf.writeInt(Math.round(s.my[i] * 16));
            buf.writeInt(Math.round(s.mz[i] * 16));
            buf.writeInt(s.mSprite[i]);
            buf.writeInt(s.mFrame[i]);
            buf.writeBoolean(s.mSolid[i]);
            // readSnap always fills both arrays, so a null array arrives as false and 0 for each
            // mobj.
            buf.writeBoolean(s.mShootable != null && s.mShootable[i]);
            buf.writeInt(s.mTrans != null ? s.mTrans[i] : 0);
        }
    }

    /** Reads what {@link #writeSnap} wrote; the fields it does not carry stay at their defaults. */
    public static WorldSnapshot readSnap(FriendlyByteBuf buf) {
        // Fields not on the wire keep WorldSnapshot's defaults: weaponSprite -1, mAngleDeg null,
        // and map, levelEpoch, px and py 0.
        WorldSnapshot s = new WorldSnapshot();
        s.tic = buf.readInt();
        int sectors = buf.readInt();
        s.floorH = new double[sectors];
        s.ceilH = new double[sectors];
        s.light = new int[sectors];
        for (int i = 0; i < sectors; i++) {
            s.floorH[i] = buf.readInt();
            s.ceilH[i] = buf.readInt();
            s.light[i] = buf.readUnsignedByte();
        }
        int bindings = buf.readInt();
        s.rbUuidMost = new long[bindings];
        s.rbUuidLeast = new long[bindings];
        s.rbMobjId = new int[bindings];
        for (int i = 0; i < bindings; i++) {
            s.rbUuidMost[i] = buf.readLong();
            s.rbUuidLeast[i] = buf.readLong();
            s.rbMobjId[i] = buf.readInt();
        }
        int n = buf.readInt();
        s.mobjCount = n;
        s.playerMobj = buf.readInt();
        s.mId = new int[n];
        s.mx = new float[n];
        s.my = new float[n];
        s.mz = new float[n];
        s.mSprite = new int[n];
        s.mFrame = new int[n];
        s.mSolid = new boolean[n];
        s.mShootable = new boolean[n];
        s.mTrans = new int[n];
        for (int i = 0; i < n; i++) {
            s.mId[i] = buf.readInt();
            s.mx[i] = buf.readInt() / 16f;
            s.my[i] = buf.readInt() / 16f;
            s.mz[i] = buf.readInt() / 16f;
            s.mSprite[i] = buf.readInt();
            s.mFrame[i] = buf.readInt();
            s.mSolid[i] = buf.readBoolean();
            s.mShootable[i] = buf.readBoolean();
            s.mTrans[i] = buf.readInt();
        }
        return s;
    }

    private LatteNet() {}
}
