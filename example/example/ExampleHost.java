// The example: does the host's part for the mod. It loads the mod as FML would, starts the server
// in a folder, and then reads one command a line from standard input (see README); end of input
// stops the server. It adds no behaviour of the mod's own.
package example;

import com.melrorel.gui.BaseMenu;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Holds the loaded mod and its running server. command splits a console line into words and, apart
 * from wait and join, runs all of its work as one action through onServer.
 */
public class ExampleHost {
    /** GLFW key code of J. */
    public static final int KEY_J = 74;

    public final ModLoader mods;
    public final MinecraftServer server;

    private ExampleHost(ModLoader mods, MinecraftServer server) {
        this.mods = mods;
        this.server = server;
    }

    /** Loads the mod and starts its server in the folder. */
    public static ExampleHost start(File dir) throws Exception {
        // Set before ModLoader.load, so the mod's messages while loading already pass at INFO.
        Configurator.setRootLevel(Level.INFO);
        ModLoader mods = ModLoader.load("com.melrorel");
        MinecraftServer server = new MinecraftServer(dir);
        server.start();
        return new ExampleHost(mods, server);
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = start(new File(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The # check is made on the untrimmed line, so " # x" is not skipped and runs as a
            // command.
            if (line.isBlank() || line.startsWith("#")) continue;
            // Only a line that is exactly stop after trimming ends the loop early; otherwise it
            // ends when readLine returns null at end of input.
            if (line.trim().equals("stop")) break;
            try {
                String out = host.command(line.trim());
                if (!out.isEmpty()) System.out.println(out);
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
        }
        host.server.stop();
    }

    /** Carries out one console command; returns what it prints. */
    public String command(String line) throws Exception {
        // Callers pass a trimmed line: " join x" would split to "", "join", "x", moving every word
        // one place right.
        String[] a = line.split("\\s+");
        // Any command may end in right; for "click Ann 13 right" this gives button 1 instead of 0,
        // and only click and mouse read it.
        boolean right = a[a.length - 1].equals("right");
        // wait and join are handled before the player lookup because wait names no player and
        // join's player is not online yet.
        switch (a[0]) {
            case "wait" -> { Thread.sleep(Long.parseLong(a[1])); return ""; }
            case "join" -> { onServer(() -> server.m_6846_().placeNewPlayer(new ServerPlayer(server, a[1]))); return ""; }
            default -> { }
        }
        // Looked up before the switch, so an offline name fails with "not online" even when the
        // command word is unknown.
        ServerPlayer p = player(a[1]);
        StringBuilder out = new StringBuilder();
        onServer(() -> {
            switch (a[0]) {
                case "leave" -> server.m_6846_().remove(p);
                case "give" -> give(p, a[2], Integer.parseInt(a[3]));
                case "inv" -> out.append(inventory(p));
                case "key" -> pressKey(p, KEY_J);
                // The click goes to the server-side menu under its current containerId as a PICKUP
                // click; menu throws when none is open.
                case "click" -> p.handleContainerClick(menu(p).containerId, Integer.parseInt(a[2]), right ? 1 : 0, ClickType.PICKUP);
                // mouse and scroll act on the client screen after screen has made that player's
                // client current; coordinates are GUI points, e.g. "mouse J12Oz 240 245".
                case "mouse" -> screen(p).m_6375_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), right ? 1 : 0);
                case "scroll" -> screen(p).m_6050_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                case "screen" -> draw(p, new File(a[2]));
                case "show" -> out.append(show(p));
                case "close" -> p.closeContainer();
                default -> throw new IllegalArgumentException("Unknown command " + a[0]);
            }
        });
        return out.toString();
    }

    /** Runs the action on the server thread, as the game runs packets, and waits for it. */
    public void onServer(Runnable action) { server.runAndWait(action); }

    public ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static AbstractContainerMenu menu(ServerPlayer p) {
        if (p.containerMenu == null) throw new IllegalStateException(p.m_7755_().getString() + " has no menu open");
        return p.containerMenu;
    }

    /** The player's screen, with their client the one at the keyboard. */
    private static AbstractContainerScreen<?> screen(ServerPlayer p) {
        if (p.client.screen == null) throw new IllegalStateException(p.m_7755_().getString() + " has no screen open");
        // makeCurrent comes before any call on the returned screen, so input goes to this player's
        // client.
        p.client.makeCurrent();
        return p.client.screen;
    }

    private static void give(ServerPlayer p, String id, int count) {
        Item item = Item.byId(id.contains(":") ? id : "minecraft:" + id);
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        // When m_36054_ returns false, this note goes straight to standard output and not into the
        // command's result.
        if (!p.m_150109_().m_36054_(new ItemStack(item, count))) System.out.println("(inventory full)");
    }

    /** The player presses the key: their client becomes the current one and runs one tick. */
    private void pressKey(ServerPlayer p, int keyCode) {
        // Made current first, so the mappings and tick handlers act for this player's client.
        p.client.makeCurrent();
        // Clicks each of the mod's mappings bound to keyCode; with none bound, the tick that
        // follows finds nothing to do.
        for (KeyMapping k : mods.getKeyMappings()) if (k.getKeyCode() == keyCode) k.click();
        // START then END make one client tick; KeyInputHandler acts only in the END phase, where
        // it drains the clicks made above.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void draw(ServerPlayer p, File file) {
        // Called only for its check and makeCurrent; with no screen open it throws before an image
        // is made.
        screen(p);
        int s = GuiGraphics.SCALE;
        // The tests read this image as 960 pixels wide and find GUI point (95,1) at pixel (190,2).
        BufferedImage image = new BufferedImage(Minecraft.GUI_WIDTH * s, Minecraft.GUI_HEIGHT * s, BufferedImage.TYPE_INT_ARGB);
        p.client.renderFrame(image);
        try {
            ImageIO.write(image, "png", file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String inventory(ServerPlayer p) {
        StringBuilder sb = new StringBuilder();
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_()) sb.append(i).append(": ").append(s.m_41613_()).append("x ").append(s.m_41720_().id()).append('\n');
        }
        for (ItemStack s : p.dropped) sb.append("dropped: ").append(s.m_41613_()).append("x ").append(s.m_41720_().id()).append('\n');
        return sb.length() == 0 ? "(empty)" : sb.toString().stripTrailing();
    }

    /** The open menu as the player's client has it: title, tab, and each slot with a name. */
    public static String show(ServerPlayer p) {
        if (p.client.screen == null) return "(no menu open)";
        AbstractContainerMenu m = p.client.screen.m_6330_();
        StringBuilder sb = new StringBuilder(strip(p.client.screen.getTitle().getString()));
        if (m instanceof BaseMenu b) sb.append(" [tab ").append(b.getTab()).append(']');
        for (Slot slot : m.f_38839_) {
            ItemStack s = slot.m_7993_();
            String name = strip(s.m_41786_().getString()).trim();
            // Empty slots and slots whose name is blank after stripping are left out, so tests
            // read "" for them.
            if (s.m_41619_() || name.isEmpty()) continue;
            sb.append('\n').append(slot.index).append(": ").append(s.m_41613_()).append("x ").append(name);
            CompoundTag display = s.m_41737_("display");
            ListTag lore = display == null ? new ListTag() : display.m_128437_("Lore", 8);
            // Each lore entry is turned into a Component by Component.Serializer.m_130701_,
            // stripped and appended after " | ", giving lines such as "19: 3x Emerald | Seller:
            // J5Eve | ...".
            for (int i = 0; i < lore.size(); i++)
                sb.append(" | ").append(strip(Component.Serializer.m_130701_(lore.m_128778_(i)).getString()).trim());
        }
        return sb.toString();
    }

    /**
     * Removes each § and the one character after it: "§6Gold §lBar" becomes "Gold Bar".
     */
    private static String strip(String s) { return s.replaceAll("§.", ""); }
}
