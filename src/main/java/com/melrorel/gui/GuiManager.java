/*
 * Keeps one open menu per player and builds each kind of menu for a server player. Each open
 * method passes m_5893_ an anonymous MenuProvider. Its m_5446_ gives the title text, and its
 * m_7208_ builds the menu for the given id, registers it under the player's m_20148_ value and
 * calls refresh before returning it. If any exception is thrown along the way, it is logged and
 * null is returned. tickAll and setTab reach a menu only through that registry, so a menu they
 * should drive must have been registered first.
 */
package com.melrorel.gui;

import com.melrorel.MelroRel;
import com.melrorel.auction.AuctionListing;
import com.melrorel.database.DatabaseManager;
import com.melrorel.shop.ShopItem;

import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Central GUI factory and registry.
 */
public class GuiManager {

    /**
     * Player key to that player's current menu. The concurrent map lets tickAll iterate while
     * entries are put or removed, without a ConcurrentModificationException.
     */
    private static final Map<UUID, BaseMenu> OPEN_MENUS = new ConcurrentHashMap<>();

    /**
     * put overwrites, so opening a second menu for the same player replaces the first in tickAll
     * and setTab.
     */
    public static void register(UUID uuid, BaseMenu menu)   { OPEN_MENUS.put(uuid, menu); }
    /**
     * Removing a key that is not present does nothing.
     */
    public static void unregister(UUID uuid)                { OPEN_MENUS.remove(uuid); }

    /** Called every tick to update animations across all open menus. */
    public static void tickAll() {
        // The values view is weakly consistent, so menus registered or removed during the loop may
        // or may not be visited.
        for (BaseMenu menu : OPEN_MENUS.values()) {
            // Only these five menu types get a tick call. Any other registered menu is skipped by
            // the chain.
            if (menu instanceof HubMenu h)              h.tick();
            else if (menu instanceof BankMenu b)        b.tick();
            else if (menu instanceof InboxMenu i)       i.tick();
            else if (menu instanceof CreateListingMenu c) c.tick();
            else if (menu instanceof SellItemMenu s)    s.tick();
        }
    }

    /** Switch the active tab of a player's open menu and repaint it. */
    public static void setTab(UUID uuid, int tab) {
        // A player with no registered menu gets no tab change and no repaint.
        BaseMenu menu = OPEN_MENUS.get(uuid);
        if (menu == null) return;
        // setTab runs before refresh so that the repaint sees the new tab. For HubMenu it also
        // resets the page to 0.
        menu.setTab(tab);
        menu.refresh();
    }

    // ── Factory methods ───────────────────────────────────────────────────────

    public static OptionalInt openHub(ServerPlayer player) {
        // The OptionalInt from m_5893_ is returned unchanged. The provider's m_7208_ runs with the
        // window id and the two arguments given to it.
        return player.m_5893_(new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237113_("Auction House"); }
            @Nullable @Override public AbstractContainerMenu m_7208_(
                    int id, @Nonnull Inventory inv, @Nonnull Player p) {
                // The catch keeps a failed constructor or refresh from propagating. The provider
                // returns null instead, as its @Nullable allows.
                try {
                    HubMenu m = new HubMenu(id, inv, player);
                    // The key comes from the ServerPlayer captured by openHub, not from the Player
                    // argument p. The same holds in every factory below.
                    register(player.m_20148_(), m);
                    m.refresh();
                    return m;
                } catch (Exception e) {
                    MelroRel.LOGGER.error("Failed to create HubMenu", e);
                    return null;
                }
            }
        });
    }

    /**
     * Same flow as openHub, building a BankMenu with the "Bank" title.
     */
    public static OptionalInt openBank(ServerPlayer player) {
        return player.m_5893_(new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237113_("Bank"); }

            @Nullable @Override public AbstractContainerMenu m_7208_(
                    int id, @Nonnull Inventory inv, @Nonnull Player p) {
                try {
                    BankMenu m = new BankMenu(id, inv, player);
                    register(player.m_20148_(), m);
                    m.refresh();
                    return m;
                } catch (Exception e) {
                    MelroRel.LOGGER.error("Failed to create BankMenu", e);
                    return null;
                }
            }
        });
    }

    public static OptionalInt openInbox(ServerPlayer player) {
        // The database is fetched once, when openInbox is called, and captured by the provider for
        // use when the menu is built.
        DatabaseManager db = MelroRel.getDatabase();
        return player.m_5893_(new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237113_("Inbox"); }

            @Nullable @Override public AbstractContainerMenu m_7208_(
                    int id, @Nonnull Inventory inv, @Nonnull Player p) {
                try {
                    InboxMenu m = new InboxMenu(id, inv, player);
                    // initDb must run before refresh. InboxMenu.refresh only starts loading
                    // entries when its database field is non-null.
                    m.initDb(db);
                    register(player.m_20148_(), m);
                    m.refresh();
                    return m;
                } catch (Exception e) {
                    MelroRel.LOGGER.error("Failed to create InboxMenu", e);
                    return null;
                }
            }
        });
    }

    /**
     * The ShopItem is captured and handed straight to the SellItemMenu constructor.
     */
    public static OptionalInt openSellItem(ServerPlayer player, ShopItem item) {
        return player.m_5893_(new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237113_("Sell Item"); }
            @Nullable @Override public AbstractContainerMenu m_7208_(
                    int id, @Nonnull Inventory inv, @Nonnull Player p) {
                try {
                    SellItemMenu m = new SellItemMenu(id, inv, player, item);
                    register(player.m_20148_(), m);
                    m.refresh();
                    return m;
                } catch (Exception e) {
                    MelroRel.LOGGER.error("Failed to create SellItemMenu", e);
                    return null;
                }
            }
        });
    }

    /**
     * ShopMenu is registered like the others, but tickAll's type chain never ticks it.
     */
    public static OptionalInt openShop(ServerPlayer player) {
        return player.m_5893_(new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237113_("Shop"); }
            @Nullable @Override public AbstractContainerMenu m_7208_(
                    int id, @Nonnull Inventory inv, @Nonnull Player p) {
                try {
                    ShopMenu m = new ShopMenu(id, inv, player);
                    register(player.m_20148_(), m);
                    m.refresh();
                    return m;
                } catch (Exception e) {
                    MelroRel.LOGGER.error("Failed to create ShopMenu", e);
                    return null;
                }
            }
        });
    }

    /**
     * The listing is captured by the provider and passed to BuyConfirmMenu as is.
     */
    public static OptionalInt openBuyConfirm(ServerPlayer player, AuctionListing listing) {
        return player.m_5893_(new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237113_("Buy Item"); }

            @Nullable @Override public AbstractContainerMenu m_7208_(
                    int id, @Nonnull Inventory inv, @Nonnull Player p) {
                try {
                    BuyConfirmMenu m = new BuyConfirmMenu(id, inv, player, listing);
                    register(player.m_20148_(), m);
                    m.refresh();
                    return m;
                } catch (Exception e) {
                    MelroRel.LOGGER.error("Failed to create BuyConfirmMenu", e);
                    return null;
                }
            }
        });
    }

    /**
     * Same flow as openHub, building a CreateListingMenu titled "Create Listing".
     */
    public static OptionalInt openCreateListing(ServerPlayer player) {
        return player.m_5893_(new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237113_("Create Listing"); }

            @Nullable @Override public AbstractContainerMenu m_7208_(
                    int id, @Nonnull Inventory inv, @Nonnull Player p) {
                try {
                    CreateListingMenu m = new CreateListingMenu(id, inv, player);
                    register(player.m_20148_(), m);
                    m.refresh();
                    return m;
                } catch (Exception e) {
                    MelroRel.LOGGER.error("Failed to create CreateListingMenu", e);
                    return null;
                }
            }
        });
    }
}
