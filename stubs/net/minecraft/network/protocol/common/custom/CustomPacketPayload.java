// Stand-in for Minecraft's custom payload (net.minecraft.network.protocol.common.custom
// .CustomPacketPayload): a payload names its type by id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
