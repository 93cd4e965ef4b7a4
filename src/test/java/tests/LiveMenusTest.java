/*
 * Drives one player through the hub, Shop, Sell, Create Listing and Bank menus to check that open
 * menus update on their own. The border item in slot 0 changes over time, and inventory changes
 * appear without reopening a menu. A repeated click inside the debounce window is dropped, and a
 * closed menu stops receiving tab changes.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrorel.gui.BaseMenu;
import com.melrorel.gui.GuiManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J17: live menus. */
class LiveMenusTest {

    @Test
    void j17_menusAnimateFollowTheInventoryDropFastClicksAndAreForgottenOnClose() {
        ServerPlayer sue = Host.join("J17Sue");
        Host.openHub("J17Sue");
        // The first wait lets the border leave its starting item, and the second shows that it
        // keeps changing after that.
        Host.await("the border is drawn", () -> Host.clientItem(sue, 0) != Items.f_42191_);
        Item first = Host.clientItem(sue, 0);
        Host.await("the border turns", () -> Host.clientItem(sue, 0) != first);

        // One accepted click moves the filter one step, and the command click right after it is
        // dropped, so the label shows the first step; the next accepted click moves it to the
        // second.
        Host.click("J17Sue", 13);
        Host.cmd("click J17Sue 13"); // within 200 ms: ignored
        assertEquals("⚙ Filter: Cheapest", Host.slotName("J17Sue", 13));
        Host.click("J17Sue", 13);
        assertEquals("⚙ Filter: Priciest", Host.slotName("J17Sue", 13));

        Host.click("J17Sue", 10); // Create Listing
        Host.cmd("give J17Sue emerald 5");
        Host.await("Create Listing shows the new stack", () -> Host.slot("J17Sue", 0).equals("5x Emerald"));

        Host.press("J17Sue", 52); // back to the hub
        Host.awaitHub("J17Sue");
        Host.click("J17Sue", 12); // Shop
        Host.click("J17Sue", 24); // Emerald
        // The quantity counts every emerald held: 5 at first, then 5 + 3 = 8 once more are given
        // while the menu stays open.
        assertEquals("Qty: 0 / 5", Host.slotName("J17Sue", 39));
        Host.cmd("give J17Sue emerald 3");
        Host.await("Sell counts the new stack", () -> Host.slotName("J17Sue", 39).equals("Qty: 0 / 8"));

        // The menu object is kept before closing, so the tab check reads the closed menu and not
        // whatever the player opens next.
        BaseMenu sell = (BaseMenu) sue.containerMenu;
        Host.cmd("close J17Sue");
        Host.get().onServer(() -> GuiManager.setTab(sue.m_20148_(), 1));
        assertEquals(0, sell.getTab(), "a closed menu is no longer registered");

        BankTest.openBank("J17Sue");
        BankTest.tab("J17Sue", 1);
        Host.click("J17Sue", 53);
        Host.awaitChat(sue, "Select a player first.");
        Host.await("the border flashes red", () -> Host.clientItem(sue, 0) == Items.f_42190_);
        assertTrue(Host.show("J17Sue").startsWith("Bank [tab 1]"));
    }
}
