package com.melrorel.listeners;

import com.melrorel.gui.GuiManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Unregisters a player's GUI state when a container closes.
 * Also provides a per-player click cooldown check.
 */
@Mod.EventBusSubscriber(modid = "melrorel")
public class MenuClickListener {

    // Tracks the last click time (ms) per player for debounce
    private static final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();
    /**
     * Only allowed clicks update the timestamp, so the gap is measured from the last allowed
     * click. With clicks every 150 ms, the ones at 0 and 300 pass and the one at 150 is rejected.
     */
    private static final long COOLDOWN_MS = 200L;

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        // Only server players hold GUI state; closes by any other entity are ignored.
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Remove the GUI player state when the player closes any container
            GuiManager.unregister(sp.m_20148_());
        }
    }

    /**
     * Returns true if the player is allowed to click (not on cooldown).
     */
    public static boolean allowClick(UUID uuid) {
        long now = System.currentTimeMillis();
        Long last = lastClick.get(uuid);
        if (last != null && now - last < COOLDOWN_MS) return false;
        lastClick.put(uuid, now);
        return true;
    }
}
