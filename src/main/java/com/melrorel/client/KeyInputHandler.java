package com.melrorel.client;

import com.melrorel.network.C2SOpenHubPacket;
import com.melrorel.network.ModNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side key handling: each press of the hub key asks the server to open the hub.
 */
@Mod.EventBusSubscriber(modid = "melrorel", bus = Mod.EventBusSubscriber.Bus.FORGE,
                        value = Dist.CLIENT)
public class KeyInputHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // One packet per click, so presses made between two ticks are not lost.
        while (ClientSetup.KEY_OPEN_HUB.m_90859_()) {
            ModNetwork.CHANNEL.sendToServer(new C2SOpenHubPacket());
        }
    }
}
