// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: chat, dropping, the open menu
// and, as the game's client would, that menu's client copy and screen.
package net.minecraft.server.level;

import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** The game client this player plays through. */
    public final Minecraft client;
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    public final List<ItemStack> dropped = new CopyOnWriteArrayList<>();
    /** The open menu, null when none is open. */
    public AbstractContainerMenu containerMenu;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, String name) {
        super(server, server.overworld(), name);
        this.f_8924_ = server;
        this.client = new Minecraft(this, new Level(true, server));
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        chat.add(message);
        System.out.println("[" + m_7755_().getString() + "] " + message.getString().replaceAll("§.", ""));
    }

    /** drop */
    public void m_36176_(ItemStack stack, boolean traceItem) { dropped.add(stack); }

    /**
     * openMenu: closes the open menu, asks the provider for the new one; the client then builds
     * its copy and the screen registered for the menu's type.
     */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menu.remote = menu.getType().create(menu.containerId, m_150109_(), new FriendlyByteBuf());
        client.screen = MenuScreens.create(menu.getType(), menu.remote, m_150109_(), provider.m_5446_());
        if (client.screen != null) client.screen.init(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        menu.m_38946_();
        return OptionalInt.of(menu.containerId);
    }

    /** A click of this player's client on a slot of the open menu, as the server receives it. */
    public void handleContainerClick(int containerId, int slotId, int button, ClickType type) {
        if (containerMenu == null || containerMenu.containerId != containerId) return;
        containerMenu.m_150399_(slotId, button, type, this);
        if (containerMenu != null) containerMenu.m_38946_();
    }

    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        if (menu == null) return;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
        containerMenu = null;
        client.screen = null;
    }
}
