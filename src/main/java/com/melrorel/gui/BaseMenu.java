package com.melrorel.gui;

import com.melrorel.listeners.MenuClickListener;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Base class shared by all Auction Bank GUIs.
 *
 * All GUIs are 54-slot (6×9) chest-style menus whose slots are display-only;
 * clicks are forwarded to {@link #onSlotClicked(int, boolean)}.
 *
 * The current tab index is kept in a ContainerData field so it is synced
 * with the client.
 */
public abstract class BaseMenu extends AbstractContainerMenu {

    public static final int TAB_H = 22;
    public static final int IMG_W = 176;
    public static final int IMG_H = 154;

    protected static final int ROWS  = 6;
    protected static final int COLS  = 9;
    /**
     * Slots in SIZE are the container; slot ids at or above it are outside the handled range.
     */
    protected static final int SIZE  = ROWS * COLS; // 54

    protected final SimpleContainer inv = new SimpleContainer(SIZE);

    protected final ServerPlayer player;

    protected final AnimationEngine anim = AnimationEngine.get();

    private int currentTab = 0;

    /** Syncs currentTab to the client. */
    private final ContainerData tabData = new ContainerData() {
        // Only index 0 exists; any other index reads 0 and ignores writes.
        @Override public int m_6413_(int i)   { return i == 0 ? currentTab : 0; }
        @Override public void m_8050_(int i, int v) { if (i == 0) currentTab = v; }
        @Override public int m_6499_()               { return 1; }
    };

    protected BaseMenu(MenuType<?> type, int id, Inventory playerInv, ServerPlayer player) {
        super(type, id);
        this.player = player;
        setupSlots();
        // Registering tabData is what carries currentTab to the client.
        m_38884_(tabData);
    }

    /** Client-side constructor; player will be null. */
    protected BaseMenu(MenuType<?> type, int id, Inventory playerInv,
                       FriendlyByteBuf buf) {
        super(type, id);
        this.player = null;
        setupSlots();
        m_38884_(tabData);
    }

    private void setupSlots() {
        // All 54 slots are standard item slots — subclasses use what they need.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // Row-major index, e.g. row 2, col 4 gives 22.
                int idx = row * COLS + col;
                // Chest-like layout: 18px slot pitch, start at x=8
                m_38897_(new Slot(inv, idx,
                    8  + col * 18,   // x
                    39 + row * 18    // y
                ));
            }
        }
    }

    public int  getTab()       { return currentTab; }
    public void setTab(int tab){ currentTab = tab; }

    public abstract void refresh();

    /** Handles a click on one of the container's slots. */
    protected abstract void onSlotClicked(int slot, boolean rightClick);

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player clicker) {
        // Only process on server
        if (clicker.m_9236_().m_5776_()) return;

        // Block all container slot interactions — GUI is display-only
        if (slotId >= 0 && slotId < SIZE) {
            // Ignore clicks the listener rejects
            if (!MenuClickListener.allowClick(clicker.m_20148_())) return;
            // Button 1 is treated as a right click.
            onSlotClicked(slotId, button == 1);
        }
        // Never call super — we never want items leaving the container
    }

    @Override
    public ItemStack m_7648_(Player p, int i) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(Player p) { return true; }

    protected static ItemStack glassPane(Item type, String name) {
        ItemStack s = new ItemStack(type);
        s.m_41714_(Component.m_237113_(name));
        return s;
    }

    protected static void lore(ItemStack stack, List<Component> lines) {
        // Writes Lore under the display tag as serialized JSON strings, replacing any existing
        // lore.
        CompoundTag d = stack.m_41698_("display");
        ListTag l = new ListTag();
        for (Component c : lines)
            l.add(StringTag.m_129297_(Component.Serializer.m_130703_(c)));
        d.m_128365_("Lore", l);
    }

    protected static ItemStack named(ItemStack s, String n) {
        s.m_41714_(Component.m_237113_(n));
        return s;
    }
}
