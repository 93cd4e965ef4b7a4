package com.melrorel.client;

import com.melrorel.client.screen.BankScreen;
import com.melrorel.client.screen.BuyConfirmScreen;
import com.melrorel.client.screen.CreateListingScreen;
import com.melrorel.client.screen.HubScreen;
import com.melrorel.client.screen.InboxScreen;
import com.melrorel.client.screen.SellItemScreen;
import com.melrorel.client.screen.ShopScreen;
import com.melrorel.gui.ModMenuTypes;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side only setup: registers the keybind and the screen factories for each menu type.
 */
@Mod.EventBusSubscriber(modid = "melrorel", bus = Mod.EventBusSubscriber.Bus.MOD,
                        value = Dist.CLIENT)
public class ClientSetup {

    /**
     * Hub keybind — default key code 74 (GLFW J).
     */
    public static final KeyMapping KEY_OPEN_HUB = new KeyMapping(
            "key.melrorel.open_hub",
            InputConstants.Type.KEYSYM,
            74,
            "key.categories.melrorel"
    );

    // ── Key register ──────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The mapping reaches the controls list and key handling only once it is registered
        // through this event.
        event.register(KEY_OPEN_HUB);
    }

    // ── Screen register ───────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup handlers may run off the main thread. enqueueWork defers screen
        // registration to the main thread, and by then the menu type registry objects are
        // populated.
        event.enqueueWork(() -> {
            // Each factory takes the menu class its type creates, so a type pairs only with its
            // own screen. A menu type with no entry here opens no screen on the client.
            MenuScreens.m_96206_(ModMenuTypes.HUB_MENU.get(),
                (menu, inventory, title) -> new HubScreen(menu, inventory, title));

            MenuScreens.m_96206_(ModMenuTypes.BANK_MENU.get(),
                (menu, inventory, title) -> new BankScreen(menu, inventory, title));

            MenuScreens.m_96206_(ModMenuTypes.INBOX_MENU.get(),
                (menu, inventory, title) -> new InboxScreen(menu, inventory, title));

            MenuScreens.m_96206_(ModMenuTypes.CREATE_LISTING_MENU.get(),
                (menu, inventory, title) -> new CreateListingScreen(menu, inventory, title));

            MenuScreens.m_96206_(ModMenuTypes.BUY_CONFIRM_MENU.get(),
                (menu, inventory, title) -> new BuyConfirmScreen(menu, inventory, title));

            MenuScreens.m_96206_(ModMenuTypes.SHOP_MENU.get(),
                (menu, inventory, title) -> new ShopScreen(menu, inventory, title));

            MenuScreens.m_96206_(ModMenuTypes.SELL_ITEM_MENU.get(),
                (menu, inventory, title) -> new SellItemScreen(menu, inventory, title));
        });
    }
}
