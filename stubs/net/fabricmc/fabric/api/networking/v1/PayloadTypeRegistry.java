// Stand-in for Fabric API's payload registry
// (net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry): payload types with their codecs,
// server to client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> PLAY_S2C = new PayloadTypeRegistry<>();

    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<FriendlyByteBuf> playS2C() {
        return PLAY_S2C;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        // Registering a type twice quietly replaces its codec in this stub, unlike Fabric, which
        // throws.
        codecs.put(type, codec);
        return type;
    }
}
