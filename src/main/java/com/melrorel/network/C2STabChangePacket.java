/*
 * Carries the tab number the client selected to the server, where it becomes the sender's active
 * tab in GuiManager. The value is written with m_130130_ and read back with m_130242_, so these
 * two calls must stay a matching pair. The update runs as enqueued work and is skipped when there
 * is no sender.
 */
package com.melrorel.network;

import com.melrorel.gui.GuiManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the client when the player changes tab.
 * Updates the player's active tab on the server side.
 */
public class C2STabChangePacket {

    private final int tab;

    public C2STabChangePacket(int tab) { this.tab = tab; }

    public static void encode(C2STabChangePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.tab);
    }

    public static C2STabChangePacket decode(FriendlyByteBuf buf) {
        return new C2STabChangePacket(buf.m_130242_());
    }

    public static void handle(C2STabChangePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A null sender means there is no server player whose tab could be set.
            if (player == null) return;
            GuiManager.setTab(player.m_20148_(), pkt.tab);
        });
        ctx.get().setPacketHandled(true);
    }
}
