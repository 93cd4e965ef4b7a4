// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: the id, name, level and
// inventory a menu asks of the player who clicks it.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final UUID uuid;
    private final String name;
    private final Level level;
    private final MinecraftServer server;
    private final Inventory inventory = new Inventory(this);

    protected Player(MinecraftServer server, Level level, String name) {
        this.server = server;
        this.level = level;
        this.name = name;
        // offline-mode id, taken from the name
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** getName */
    public Component m_7755_() { return Component.m_237113_(name); }

    /** level */
    public Level m_9236_() { return level; }

    /** getServer */
    public MinecraftServer m_20194_() { return server; }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }
}
