/*
 * Signals the server to open the hub GUI for the sending player. The packet has no payload, so
 * encode writes nothing and decode builds a fresh instance. handle defers the work to the server
 * thread through enqueueWork and opens the hub only once MelroRel reports ready. An empty result,
 * any exception, or the not-ready state is sent back to the player as an error message.
 */
package com.melrorel.network;

import com.melrorel.MelroRel;
import com.melrorel.gui.GuiManager;
import com.melrorel.util.TextUtil;

import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the client to ask the server to open the hub container GUI.
 */
public class C2SOpenHubPacket {

    public static void encode(C2SOpenHubPacket pkt, FriendlyByteBuf buf) {
        // No data needed — signal only
    }

    public static C2SOpenHubPacket decode(FriendlyByteBuf buf) {
        return new C2SOpenHubPacket();
    }

    public static void handle(C2SOpenHubPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is null when no server player sent the packet, and the queued work then
            // does nothing.
            if (player == null) return;

            MelroRel.LOGGER.info("C2SOpenHubPacket received from {}, ready={}", player.m_7755_().getString(), MelroRel.isReady());

            if (MelroRel.isReady()) {
                try {
                    OptionalInt result = GuiManager.openHub(player);
                    MelroRel.LOGGER.info("openHub result for {}: {}", player.m_7755_().getString(), result);
                    // An empty OptionalInt from openHub means no container was opened, so the
                    // player is told instead of seeing nothing happen.
                    if (result.isEmpty()) {
                        player.m_213846_(TextUtil.error("GUI failed to open (createMenu returned null)."));
                    }
                } catch (Exception e) {
                    MelroRel.LOGGER.error("Exception in openHub for " + player.m_7755_().getString(), e);
                    player.m_213846_(TextUtil.error("GUI error: " + e.getClass().getSimpleName() + ": " + e.getMessage()));
                }
            } else {
                player.m_213846_(TextUtil.error("Economy not ready yet \u2014 check server logs."));
            }
        });
        // Marked handled immediately, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
