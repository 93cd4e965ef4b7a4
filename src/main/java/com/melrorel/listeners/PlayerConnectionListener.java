/*
 * Creates an economy account entry for each player who logs in on the server side. It passes the
 * player's m_20148_() value and m_7755_() text to EconomyCore.ensureAccount, and prints any
 * failure of the returned future instead of passing it to the login event.
 */
package com.melrorel.listeners;

import com.melrorel.economy.EconomyCore;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles auto-account creation when players join.
 */
@Mod.EventBusSubscriber(modid = "melrorel")
public class PlayerConnectionListener {

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Make sure the joining player has an account
        EconomyCore.get()
                .ensureAccount(sp.m_20148_(), sp.m_7755_().getString())
                .exceptionally(ex -> { ex.printStackTrace(); return null; });
    }
}
