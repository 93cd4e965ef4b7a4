// Stand-in for Minecraft's net.minecraft.world.level.Level: its side and its game time, which is
// the server's tick count.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public class Level {
    private final boolean clientSide;
    private final MinecraftServer server;

    public Level(boolean clientSide, MinecraftServer server) {
        this.clientSide = clientSide;
        this.server = server;
    }

    /** isClientSide */
    public boolean m_5776_() { return clientSide; }

    /** getGameTime */
    public long m_46467_() { return server.getTickCount(); }
}
